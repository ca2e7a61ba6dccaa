/*
 * Paints its own rounded background and then lets JPanel paint as usual.
 */
package si.bridaren.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

// A transparent panel that fills a rounded rectangle in one color behind its children.
public class RoundedPanel extends JPanel {
    private final Color fill;
    private final int radius;

    public RoundedPanel(Color fill, int radius) {
        this.fill = fill;
        this.radius = radius;
        // The panel is not opaque, so Swing paints whatever lies behind the corners outside the
        // rounded shape.
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // A copy of the graphics, disposed in finally, keeps the antialiasing hint and fill color
        // away from super.paintComponent and the children.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
        } finally {
            g2.dispose();
        }
        super.paintComponent(graphics);
    }
}
