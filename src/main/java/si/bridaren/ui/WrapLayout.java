/*
 * Measures a flow container by replaying FlowLayout's row wrapping against the container's current
 * width. This lets a parent layout reserve height for every wrapped row, while FlowLayout still
 * places the components.
 */
package si.bridaren.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

// A FlowLayout whose preferred size counts the rows it wraps into at the container's width.
public class WrapLayout extends FlowLayout {

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        // Uses minimum sizes in place of preferred ones, with the same wrapping width.
        return layoutSize(target, false);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        // Holds the AWT tree lock so the component list and sizes cannot change while being
        // measured.
        synchronized (target.getTreeLock()) {
            // Before the first layout the width is 0: lay out as one row.
            int targetWidth = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            // Subtracts the insets and the hgap FlowLayout leaves at each edge; a 400-pixel-wide
            // container with no insets and hgap 5 gets 390.
            int maxWidth = targetWidth == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : targetWidth - insets.left - insets.right - hgap * 2;
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component component : target.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension size = preferred ? component.getPreferredSize() : component.getMinimumSize();
                // The rowWidth > 0 guard keeps a component wider than maxWidth on a row of its
                // own, never behind an empty row. With maxWidth 390 and hgap 5, a 300-wide row
                // followed by a 100-wide component needs 405, so it wraps.
                if (rowWidth > 0 && rowWidth + hgap + size.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? hgap : 0) + size.width;
                rowHeight = Math.max(rowHeight, size.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            // Adds back the insets and the gaps on both edges; a container with no visible
            // components measures only those.
            return new Dimension(width + insets.left + insets.right + hgap * 2,
                    height + insets.top + insets.bottom + vgap * 2);
        }
    }
}
