/*
 * Paints a scalable picture on a 100-unit grid fitted to the component's square area: a filled
 * disc, an outlined envelope with a curved flap, and two small accents.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JComponent;

// An envelope on a soft disc in the theme's colors, for the "nothing selected" state.
public class EmptyIllustration extends JComponent {
    private final Theme theme;

    /**
     * Preferred, minimum and maximum sizes are equal, so layouts keep it square and fixed; it is
     * transparent so the parent shows around the disc.
     */
    private EmptyIllustration(Theme theme, int size) {
        this.theme = theme;
        Dimension dimension = new Dimension(size, size);
        setPreferredSize(dimension);
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setOpaque(false);
        setFocusable(false);
    }

    public static EmptyIllustration create(Theme theme, int size) {
        return new EmptyIllustration(theme, size);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Drawn on a 100 x 100 grid scaled to the component.
            double size = Math.min(getWidth(), getHeight());
            // Example: at 200 x 120 the side is 120, the grid moves 40 to the right and each unit
            // becomes 1.2 pixels.
            g2.translate((getWidth() - size) / 2.0, (getHeight() - size) / 2.0);
            g2.scale(size / 100.0, size / 100.0);
            g2.setColor(theme.separator);
            g2.fillOval(6, 6, 88, 88);
            g2.setColor(theme.surfaceAlt);
            // The body is filled and then outlined with the same rounded rectangle, spanning 15 to
            // 85 across and 29 to 75 down.
            g2.fillRoundRect(15, 29, 70, 46, 12, 12);
            g2.setColor(theme.textMuted);
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawRoundRect(15, 29, 70, 46, 12, 12);
            Path2D flap = new Path2D.Double();
            flap.moveTo(17.0, 33.0);
            flap.lineTo(46.0, 52.0);
            flap.quadTo(50.0, 55.0, 54.0, 52.0);
            flap.lineTo(83.0, 33.0);
            g2.draw(flap);
            g2.setColor(theme.caret);
            // A small cross centred at (88, 17) and a dot near the lower left, both in the caret
            // colour.
            g2.drawLine(88, 12, 88, 22);
            g2.drawLine(83, 17, 93, 17);
            g2.fillOval(8, 70, 4, 4);
        } finally {
            g2.dispose();
        }
    }
}
