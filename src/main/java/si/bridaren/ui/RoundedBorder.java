/*
 * A border that draws a 1-pixel antialiased rounded rectangle in a fixed color and reserves 1
 * pixel at the top and bottom and 12 pixels at the left and right.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

public final class RoundedBorder extends AbstractBorder {
    private final Color color;
    private final int radius;

    public RoundedBorder(Color color, int radius) {
        this.color = color;
        this.radius = radius;
    }

    @Override
    public Insets getBorderInsets(Component component) {
        return new Insets(1, 12, 1, 12);
    }

    @Override
    public Insets getBorderInsets(Component component, Insets i) {
        // Fills the given object with the same fixed insets as the other overload, so the two stay
        // in step.
        i.set(1, 12, 1, 12);
        return i;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        // Draws on a copy of the graphics object so the hint and stroke do not carry over to the
        // caller.
        var g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(1f));
        // w - 1 and h - 1 keep the 1-pixel stroke inside the bounds; radius serves as both arc
        // width and arc height.
        g2.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
        g2.dispose();
    }
}
