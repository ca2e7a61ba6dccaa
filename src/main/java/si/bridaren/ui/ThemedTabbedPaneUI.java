/*
 * A flat BasicTabbedPaneUI in theme colors. Tabs get 3 extra pixels of top inset and 2 of bottom.
 * The selected tab and the hovered tab get rounded fills, other tabs are filled with the
 * background, and tab borders and focus indicators are not painted. paintContentBorder computes
 * the content area next to the tab area, fills it when the pane is opaque and has tabs, and then
 * calls the four edge painters, each of which draws a one-pixel line in the border color.
 */
package si.bridaren.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class ThemedTabbedPaneUI extends BasicTabbedPaneUI {
    private final Theme theme;

    public ThemedTabbedPaneUI(Theme theme) {
        this.theme = theme;
    }

    @Override
    protected Insets getTabInsets(int tabPlacement, int tabIndex) {
        Insets insets = super.getTabInsets(tabPlacement, tabIndex);
        // Example: base insets (1, 4, 1, 4) become (4, 4, 3, 4).
        return new Insets(insets.top + 3, insets.left, insets.bottom + 2, insets.right);
    }

    @Override
    protected void paintContentBorder(Graphics graphics, int tabPlacement, int selectedIndex) {
        int width = this.tabPane.getWidth();
        int height = this.tabPane.getHeight();
        Insets insets = this.tabPane.getInsets();
        int x = insets.left;
        int y = insets.top;
        int horizontal = width - insets.right - insets.left;
        int vertical = height - insets.top - insets.bottom;
        // Removes the tab area from the content rectangle; any placement other than left, right
        // or bottom counts as top. Left and top also shift the origin. For a top pane 300 high
        // with zero insets and a 30px tab area, y is 30 and vertical is 270.
        switch (tabPlacement) {
            case LEFT: {
                // x moves right by the tab-area width, and horizontal shrinks by the same amount,
                // since x - insets.left equals that width.
                x += this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
                horizontal -= x - insets.left;
                break;
            }
            case RIGHT: {
                // Right placement keeps the origin and only narrows the area.
                horizontal -= this.calculateTabAreaWidth(tabPlacement, this.runCount, this.maxTabWidth);
                break;
            }
            case BOTTOM: {
                vertical -= this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
                break;
            }
            default: {
                y += this.calculateTabAreaHeight(tabPlacement, this.runCount, this.maxTabHeight);
                vertical -= y - insets.top;
            }
        }
        // With no tabs, or when the pane is not opaque, the fill is skipped but the border edges
        // are still drawn.
        if (this.tabPane.getTabCount() > 0 && this.tabPane.isOpaque()) {
            graphics.setColor(this.theme.background);
            graphics.fillRect(x, y, horizontal, vertical);
        }
        this.paintContentBorderTopEdge(graphics, tabPlacement, selectedIndex, x, y, horizontal, vertical);
        this.paintContentBorderLeftEdge(graphics, tabPlacement, selectedIndex, x, y, horizontal, vertical);
        this.paintContentBorderBottomEdge(graphics, tabPlacement, selectedIndex, x, y, horizontal, vertical);
        this.paintContentBorderRightEdge(graphics, tabPlacement, selectedIndex, x, y, horizontal, vertical);
    }

    @Override
    protected void paintTabBackground(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Rounded fills are inset 3 pixels on each side, so a 100x30 tab is filled at 94x24
            // with a corner arc of UiStyles.scale(14). A plain tab fills its whole rectangle
            // instead.
            if (isSelected) {
                g2.setColor(this.theme.separator);
                g2.fillRoundRect(x + 3, y + 3, w - 6, h - 6, UiStyles.scale(14), UiStyles.scale(14));
            } else if (tabIndex == this.getRolloverTab()) {
                g2.setColor(this.theme.surface);
                g2.fillRoundRect(x + 3, y + 3, w - 6, h - 6, UiStyles.scale(14), UiStyles.scale(14));
            } else {
                g2.setColor(this.theme.background);
                g2.fillRect(x, y, w, h);
            }
        }
        finally {
            g2.dispose();
        }
    }

    /**
     * Left empty so tabs have no outline; their look comes from paintTabBackground alone.
     */
    @Override
    protected void paintTabBorder(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
    }

    @Override
    protected void paintContentBorderTopEdge(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setColor(this.theme.border);
        g2.fillRect(x, y, w, 1);
        g2.dispose();
    }

    @Override
    protected void paintContentBorderLeftEdge(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setColor(this.theme.border);
        g2.fillRect(x, y, 1, h);
        g2.dispose();
    }

    @Override
    protected void paintContentBorderBottomEdge(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setColor(this.theme.border);
        // y + h - 1 puts the line on the last row inside the area. For y 30 and h 270 it lands on
        // row 299.
        g2.fillRect(x, y + h - 1, w, 1);
        g2.dispose();
    }

    @Override
    protected void paintContentBorderRightEdge(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D)graphics.create();
        g2.setColor(this.theme.border);
        // x + w - 1 puts the line on the last column inside the area, matching the bottom edge.
        g2.fillRect(x + w - 1, y, 1, h);
        g2.dispose();
    }

    /**
     * Left empty, so a focused tab draws no focus indicator.
     */
    @Override
    protected void paintFocusIndicator(Graphics graphics, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    }
}
