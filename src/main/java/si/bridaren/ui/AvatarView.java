/*
 * Draws a fixed-size circular avatar: an image from AvatarCache, keyed by source and size and
 * clipped to a circle over an accent-coloured disc, or a muted envelope outline when no icon is
 * available. The constructor and setSource ask AvatarCache.load for the image and pass repaint as
 * the callback. paintComponent asks the cache for the icon on every paint, so a later paint can
 * show an image that arrives after loading.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

class AvatarView extends JComponent {
    private final int size;
    private final Theme theme;
    String source;

    AvatarView(String source, int size, Theme theme) {
        this.source = source;
        this.size = size;
        this.theme = theme;
        // Preferred, minimum and maximum sizes are all set to size, so layouts keep the component
        // square at that size.
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(new Dimension(size, size));
        setMaximumSize(new Dimension(size, size));
        // Not opaque, so the corners outside the circle show whatever lies behind the component.
        setOpaque(false);
        loadImage();
    }

    void setSource(String source) {
        // An equal source, including null replaced by null, skips both the reload and the repaint.
        if (Objects.equals(this.source, source)) {
            return;
        }
        this.source = source;
        loadImage();
        repaint();
    }

    private void loadImage() {
        // Null or blank sources, and sources AvatarCache reports as missing, request no load.
        if (source == null || source.isBlank() || AvatarCache.isMissing(source)) {
            return;
        }
        AvatarCache.load(source, size, this::repaint);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Painting works on a copy of the graphics, disposed at the end, so the hint, colour,
        // stroke and clip do not carry over to other painting.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The circle uses the shorter side and is centred on the longer one; for example, 40x30
        // gives a diameter of 30 at x=5, y=0.
        int diameter = Math.min(getWidth(), getHeight());
        int x = (getWidth() - diameter) / 2;
        int y = (getHeight() - diameter) / 2;
        ImageIcon icon = source == null || source.isBlank()
                ? null
                : AvatarCache.getIcon(source, size);
        if (icon != null) {
            g.setColor(theme.accent);
            g.fillOval(x, y, diameter, diameter);
            Shape clip = g.getClip();
            g.clip(new Ellipse2D.Float(x, y, diameter, diameter));
            // The icon is centred on the circle by its own size; any part that lies beyond the
            // circle is cut off by the elliptical clip.
            g.drawImage(icon.getImage(), x + (diameter - icon.getIconWidth()) / 2,
                    y + (diameter - icon.getIconHeight()) / 2, null);
            g.setClip(clip);
        } else {
            drawPlaceholder(g, x, y, diameter);
        }
        g.dispose();
    }

    private void drawPlaceholder(Graphics2D g, int x, int y, int diameter) {
        // The envelope is about 55% by 39% of the diameter, with a floor of 14x10; for example, a
        // diameter of 40 gives 22x16.
        int width = Math.max(14, (int) Math.round(diameter * 0.55));
        int height = Math.max(10, (int) Math.round(diameter * 0.39));
        int envelopeX = x + (diameter - width) / 2;
        int envelopeY = y + (diameter - height) / 2;
        g.setColor(theme.textMuted);
        g.setStroke(new BasicStroke(Math.max(1.4f, diameter / 26f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawRoundRect(envelopeX, envelopeY, width, height, 3, 3);
        // The flap lines run from the two top corners to the middle, a third of the height down
        // (at least 3 px); for a height of 16 that is 5 px.
        int fold = envelopeY + Math.max(3, height / 3);
        g.drawLine(envelopeX, envelopeY + 1, envelopeX + width / 2, fold);
        g.drawLine(envelopeX + width, envelopeY + 1, envelopeX + width / 2, fold);
    }
}
