/*
 * Renders a mail envelope glyph into a new ARGB image and can add a round badge at the upper
 * right. All geometry is laid out on a 24-unit square grid, scaled uniformly to the smaller image
 * side and centred along the longer one. The envelope is a rounded rectangle with a stroked
 * V-shaped flap subtracted from it, so the flap shows as a transparent gap. The badge first clears
 * a ring of pixels with a Clear composite and then fills its dot inside that ring.
 */
package si.bridaren.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

final class MailIconFactory {
    private static final float ICON_GRID_SIZE = 24.0f;
    private static final Color DARK_ICON_COLOR = new Color(24, 32, 48);
    private static final Color LIGHT_ICON_COLOR = new Color(242, 246, 252);

    private MailIconFactory() {
    }

    static BufferedImage createMailIcon(Dimension size, boolean dark, boolean showBadge) {
        // Each side is at least 16 pixels, so a 0x0 request still yields a 16x16 image.
        int w = Math.max(16, size.width);
        int h = Math.max(16, size.height);
        // Example: 48x32 gives scale 32/24 ≈ 1.333. The grid then spans 32 pixels, so offsetX is
        // (48 - 32) / 2 = 8 and offsetY is 0.
        float scale = Math.min((float)w, (float)h) / ICON_GRID_SIZE;
        float offsetX = ((float)w - ICON_GRID_SIZE * scale) / 2.0f;
        float offsetY = ((float)h - ICON_GRID_SIZE * scale) / 2.0f;
        // The transparent background lets the flap and the badge ring cut through.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            float envelopeLeft = offsetX + 2.0f * scale;
            float envelopeTop = offsetY + 5.0f * scale;
            float envelopeWidth = 20.0f * scale;
            float envelopeHeight = 14.0f * scale;
            float envelopeRight = envelopeLeft + envelopeWidth;
            Area glyph = new Area(new RoundRectangle2D.Float(envelopeLeft, envelopeTop, envelopeWidth, envelopeHeight, 3.0f * scale, 3.0f * scale));
            Path2D openFlap = new Path2D.Float();
            openFlap.moveTo(envelopeLeft + 1.1f * scale, envelopeTop + 1.4f * scale);
            openFlap.lineTo(offsetX + 12.0f * scale, offsetY + 12.4f * scale);
            openFlap.lineTo(envelopeRight - 1.1f * scale, envelopeTop + 1.4f * scale);
            // The stroke is never thinner than 1.15 pixels. At 16 pixels (scale ≈ 0.667), 1.45 ×
            // scale is about 0.97, so the floor applies.
            float lineWidth = Math.max(1.15f, 1.45f * scale);
            BasicStroke stroke = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            glyph.subtract(new Area(stroke.createStrokedShape(openFlap)));
            g2.setColor(dark ? DARK_ICON_COLOR : LIGHT_ICON_COLOR);
            g2.fill(glyph);
            if (showBadge) {
                // The badge is at least 7 pixels across and is placed from grid coordinates
                // (16.25, 1.25).
                float badgeSize = Math.max(7.0f, 7.5f * scale);
                float badgeX = offsetX + 16.25f * scale;
                float badgeY = offsetY + 1.25f * scale;
                float ringWidth = Math.max(1.2f, 1.35f * scale);
                // Clear erases everything under the enlarged ellipse, including envelope pixels,
                // which leaves a transparent ring of ringWidth around the dot. SrcOver is restored
                // before the dot is drawn so that it blends normally.
                g2.setComposite(AlphaComposite.Clear);
                g2.fill(new Ellipse2D.Float(badgeX - ringWidth, badgeY - ringWidth, badgeSize + 2.0f * ringWidth, badgeSize + 2.0f * ringWidth));
                g2.setComposite(AlphaComposite.SrcOver);
                g2.setColor(new Color(220, 38, 38));
                g2.fill(new Ellipse2D.Float(badgeX, badgeY, badgeSize, badgeSize));
            }
        }
        finally {
            g2.dispose();
        }
        return image;
    }
}
