/*
 * Paints a rounded square card in the theme's colours with one text glyph centred on it, sized
 * from the component's shorter side.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

// A square rounded card with one glyph in its middle, for empty states.
public class GlyphBadge extends JComponent {
    private final Theme theme;
    private final String glyph;

    public GlyphBadge(Theme theme, String glyph, int size) {
        this.theme = theme;
        this.glyph = glyph;
        Dimension dimension = new Dimension(size, size);
        setPreferredSize(dimension);
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        setOpaque(false);
        setFocusable(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The square uses the shorter side and is centred; the corner arc is a quarter of the
            // side, for example 10 at 40 pixels.
            int size = Math.min(getWidth(), getHeight());
            int x = (getWidth() - size) / 2;
            int y = (getHeight() - size) / 2;
            int arc = size / 4;
            g2.setColor(theme.surfaceAlt);
            // The fill is inset one pixel on each side. The outline is one pixel narrower because
            // drawRoundRect covers width plus one pixel.
            g2.fillRoundRect(x + 1, y + 1, size - 2, size - 2, arc, arc);
            g2.setColor(theme.border);
            g2.setStroke(new BasicStroke(1.2f));
            g2.drawRoundRect(x + 1, y + 1, size - 3, size - 3, arc, arc);
            g2.setColor(theme.caret);
            // The font size is 45% of the side and at least 1: a 40-pixel badge uses 18.
            g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(1, Math.round(size * 0.45f))));
            FontMetrics metrics = g2.getFontMetrics();
            int textX = x + (size - metrics.stringWidth(glyph)) / 2;
            // Centres the font's line box vertically, then moves down by the ascent to reach the
            // baseline.
            int textY = y + (size - metrics.getHeight()) / 2 + metrics.getAscent();
            g2.drawString(glyph, textX, textY);
        } finally {
            g2.dispose();
        }
    }
}
