/*
 * A scroll bar look with no arrow buttons and no track, only a thin rounded thumb in the theme's
 * caret color. The thumb grows thicker and more opaque while hovered or dragged. The bar's
 * cross-axis size is fixed at a scaled 12 pixels, and the thumb has a minimum scaled size of 9 by
 * 36.
 */
package si.bridaren.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class ThemedScrollBarUI extends BasicScrollBarUI {
    private final Theme theme;

    public ThemedScrollBarUI(Theme theme) {
        this.theme = theme;
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // The bar is non-opaque because the track is not painted, so the content behind it shows
        // through.
        scrollbar.setOpaque(false);
        scrollbar.setBackground(theme.background);
        scrollbar.setForeground(theme.caret);
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        // A zero-size button takes no space in BasicScrollBarUI's layout, so the whole length goes
        // to the thumb's range.
        return createHiddenButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createHiddenButton();
    }

    /**
     * Intentionally paints nothing, leaving the track transparent.
     */
    @Override
    protected void paintTrack(Graphics graphics, JComponent component, Rectangle trackBounds) {
    }

    @Override
    protected void paintThumb(Graphics graphics, JComponent component, Rectangle thumbBounds) {
        // Nothing is drawn for empty bounds or a disabled bar.
        if (thumbBounds.isEmpty() || !component.isEnabled()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color caret = theme.caret;
        // The thumb is drawn at alpha 220 and a scaled 7 pixels thick while hovered or dragged,
        // and at alpha 125 and 5 pixels otherwise.
        int alpha = isDragging || isThumbRollover() ? 220 : 125;
        g2.setColor(new Color(caret.getRed(), caret.getGreen(), caret.getBlue(), alpha));
        int thickness = UiStyles.scale(isDragging || isThumbRollover() ? 7 : 5);
        if (((JScrollBar) component).getOrientation() == JScrollBar.VERTICAL) {
            // The thumb is centered across the bar. For example, a width of 12 and a thickness of
            // 5 give an offset of (12 - 5) / 2 = 3. An arc equal to the thickness makes the ends
            // fully round.
            int drawnWidth = Math.min(thickness, thumbBounds.width);
            g2.fillRoundRect(thumbBounds.x + (thumbBounds.width - drawnWidth) / 2, thumbBounds.y,
                    drawnWidth, thumbBounds.height, drawnWidth, drawnWidth);
        } else {
            int drawnHeight = Math.min(thickness, thumbBounds.height);
            g2.fillRoundRect(thumbBounds.x, thumbBounds.y + (thumbBounds.height - drawnHeight) / 2,
                    thumbBounds.width, drawnHeight, drawnHeight, drawnHeight);
        }
        g2.dispose();
    }

    @Override
    public Dimension getPreferredSize(JComponent component) {
        // Only the cross-axis size is fixed at scale(12). The length comes from the base class.
        return ((JScrollBar) component).getOrientation() == JScrollBar.VERTICAL
                ? new Dimension(UiStyles.scale(12), super.getPreferredSize(component).height)
                : new Dimension(super.getPreferredSize(component).width, UiStyles.scale(12));
    }

    @Override
    protected Dimension getMinimumThumbSize() {
        // Keeps the thumb at least 36 scaled pixels long, so it stays easy to grab on very long
        // content.
        return scrollbar.getOrientation() == JScrollBar.VERTICAL
                ? new Dimension(UiStyles.scale(9), UiStyles.scale(36))
                : new Dimension(UiStyles.scale(36), UiStyles.scale(9));
    }

    /**
     * A zero-size, unpainted button, used for both arrow slots.
     */
    private static JButton createHiddenButton() {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        return button;
    }
}
