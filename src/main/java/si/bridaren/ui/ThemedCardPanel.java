/*
 * Draws a small mock of the application layout in a theme's colors. It shows a rounded card with
 * the shared background image, a sidebar with an accent bar and three items, a list column with a
 * selected row and text lines, and a content column with text lines.
 */
package si.bridaren.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

final class ThemedCardPanel extends JPanel {
    private final Theme theme;

    ThemedCardPanel(Theme theme) {
        this.theme = theme;
        setOpaque(false);
        // The preferred width is a fixed 360, while heights go through UiStyles.scale. The maximum
        // size lets the card stretch only horizontally.
        setPreferredSize(new Dimension(360, UiStyles.scale(150)));
        setMinimumSize(new Dimension(0, UiStyles.scale(100)));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, UiStyles.scale(150)));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            int pad = UiStyles.scale(10);
            int radius = UiStyles.scale(16);
            // Each column is at least three pads wide. With pad 10 and width 360 the sidebar is
            // 72, the list 120 and the content column 360 - 72 - 120 - 10 = 158.
            int sideWidth = Math.max(pad * 3, width / 5);
            int listWidth = Math.max(pad * 3, width / 3);

            g.setColor(theme.background);
            g.fillRoundRect(0, 0, width, height, radius, radius);
            // Clipping to the rounded shape keeps the background image inside the card's corners.
            g.clip(new RoundRectangle2D.Double(0, 0, width, height, radius, radius));
            BackgroundImages.paintBackground(g, width, height);

            g.setColor(theme.accent);
            g.fillRoundRect(pad, pad, sideWidth - pad * 2, pad * 2, pad, pad);
            for (int index = 0; index < 3; index++) {
                // Items start four pads down and step three pads, below the accent bar. The first
                // item uses the separator color to mark it as selected.
                int y = pad * 4 + index * pad * 3;
                g.setColor(index == 0 ? theme.separator : theme.surface);
                g.fillRoundRect(pad, y, sideWidth - pad * 2, pad * 2, pad, pad);
            }

            g.setColor(theme.surface);
            g.fillRoundRect(sideWidth, pad, listWidth - pad, height - pad * 2, radius, radius);
            g.fillRoundRect(sideWidth + listWidth, pad, Math.max(0, width - sideWidth - listWidth - pad),
                    height - pad * 2, radius, radius);
            g.setColor(theme.separator);
            g.fillRoundRect(sideWidth + pad, pad * 2, Math.max(0, listWidth - pad * 3), pad * 3, pad, pad);
            g.setColor(theme.textMuted);
            for (int row = 0; row < 3; row++) {
                g.fillRoundRect(sideWidth + pad * 2, pad * (3 + row * 3),
                        Math.max(0, listWidth - pad * 6), UiStyles.scale(3), 3, 3);
                // Each content line is one pad shorter than the line above, so the lines read as
                // ragged text.
                g.fillRoundRect(sideWidth + listWidth + pad * 2, pad * (3 + row * 2),
                        Math.max(0, width - sideWidth - listWidth - pad * (5 + row)), UiStyles.scale(3), 3, 3);
            }
        } finally {
            g.dispose();
        }
    }
}
