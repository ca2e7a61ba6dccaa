/*
 * A rounded, theme-colored Swing button that paints its own background, outline and focus ring
 * instead of the look-and-feel's. Colors are chosen at each paint from the theme, the fixed
 * primary flag, the highlighted danger state, borderless mode and the model's pressed and rollover
 * state. setTheme and setHighlighted update the stored state and recompute the text color.
 * setBorderless switches the padding. Sizes pass through UiStyles.scale.
 */
package si.bridaren.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public final class ThemedButton extends JButton {
    private static final int CORNER_RADIUS = 16;

    /**
     * Fixed at construction: primary buttons get a bold font and accent colors.
     */
    private final boolean primary;
    private Theme theme;
    /**
     * When set, the danger background and its contrasting text take precedence over primary and
     * normal colors. It does not apply while the button is disabled or borderless.
     */
    private boolean highlighted;
    private boolean borderless;

    public ThemedButton(String text, Theme theme, boolean primary) {
        super(text);
        this.theme = theme;
        this.primary = primary;
        setFont(UiStyles.createFont(Font.SANS_SERIF, primary ? Font.BOLD : Font.PLAIN, 12));
        setFocusPainted(false);
        // The focus ring is drawn in paintComponent and focus painting is turned off, so focus
        // changes must trigger a repaint or the ring would go stale.
        addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                repaint();
            }
        });
        // Look-and-feel fill and border are turned off and the button is made non-opaque. Only the
        // rounded shape is painted, and the parent shows through the corners.
        setBorderPainted(false);
        setContentAreaFilled(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setBorder(BorderFactory.createEmptyBorder(UiStyles.scale(6), UiStyles.scale(15),
                UiStyles.scale(6), UiStyles.scale(15)));
        setMargin(new Insets(UiStyles.scale(6), UiStyles.scale(15), UiStyles.scale(6), UiStyles.scale(15)));
        // Sets the initial foreground from the theme and the enabled state.
        setTheme(theme);
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
        // A disabled button uses textMuted. Later enabled changes are also handled, because
        // paintComponent recomputes the foreground on every paint.
        setForeground(isEnabled() ? textColor() : this.theme.textMuted);
        repaint();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        setTheme(theme);
    }

    /**
     * Highlighted wins over primary: its text contrasts with the danger color.
     */
    private Color textColor() {
        if (highlighted) {
            return Theme.contrastingText(theme.danger);
        }
        return primary ? theme.onAccent : theme.text;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Keeps the width but raises the height to at least scale(34), so short labels still give
        // a full-height button.
        return new Dimension(size.width, Math.max(UiStyles.scale(34), size.height));
    }

    /**
     * Borderless mode drops all padding. revalidate is needed because the preferred size changes
     * with the border.
     */
    public void setBorderless(boolean borderless) {
        this.borderless = borderless;
        if (borderless) {
            setBorder(BorderFactory.createEmptyBorder());
            setMargin(new Insets(0, 0, 0, 0));
        } else {
            setBorder(BorderFactory.createEmptyBorder(UiStyles.scale(6), UiStyles.scale(15),
                    UiStyles.scale(6), UiStyles.scale(15)));
            setMargin(new Insets(UiStyles.scale(6), UiStyles.scale(15), UiStyles.scale(6), UiStyles.scale(15)));
        }
        revalidate();
        repaint();
    }

    /**
     * Pins the preferred, minimum and maximum sizes to the same scaled value. The getPreferredSize
     * override still lifts the preferred height to at least scale(34).
     */
    public void setFixedSize(int width, int height) {
        Dimension size = new Dimension(UiStyles.scale(width), UiStyles.scale(height));
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Foreground is recomputed on every paint so it follows enable and highlight changes made
        // without calling setTheme.
        setForeground(isEnabled() ? textColor() : theme.textMuted);
        Color background;
        // A borderless button stays transparent except while it is enabled and pressed or hovered,
        // when it gets accentTint.
        if (borderless) {
            if (!isEnabled()) {
                background = new Color(0, 0, 0, 0);
            } else if (getModel().isPressed()) {
                background = theme.accentTint;
            } else if (getModel().isRollover()) {
                background = theme.accentTint;
            } else {
                background = new Color(0, 0, 0, 0);
            }
        } else if (!isEnabled()) {
            background = primary ? theme.accentTint : theme.surface;
        } else if (highlighted) {
            background = theme.danger;
            if (getModel().isPressed()) {
                // A highlighted button goes darker while pressed and brighter while hovered.
                background = background.darker();
            } else if (getModel().isRollover()) {
                background = background.brighter();
            }
        } else if (getModel().isPressed()) {
            background = primary ? theme.accentHover : theme.accentTint;
        } else if (getModel().isRollover()) {
            background = primary ? theme.accentSoft : theme.accentTint;
        } else {
            background = primary ? theme.accent : theme.surfaceAlt;
        }
        g2.setColor(background);
        int radius = UiStyles.scale(CORNER_RADIUS);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
        // Only a secondary, bordered, non-highlighted button gets an outline, and only while it is
        // focused or hovered. The -1 keeps the stroke inside the bounds.
        if (!borderless && !primary && !highlighted && (isFocusOwner() || getModel().isRollover())) {
            g2.setColor(theme.border);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
        }
        // The 2-pixel focus ring is inset by 2 pixels, with its radius reduced by 3 to follow the
        // fill. Math.max keeps the size at least zero on tiny buttons.
        if (isEnabled() && isFocusOwner()) {
            g2.setColor(theme.caret);
            g2.setStroke(new java.awt.BasicStroke(2f));
            g2.drawRoundRect(2, 2, Math.max(0, getWidth() - 5), Math.max(0, getHeight() - 5),
                    radius - 3, radius - 3);
        }
        g2.dispose();
        // Runs after the background so the text and icon are drawn on top. Content-area filling is
        // off, so this call adds no background of its own.
        super.paintComponent(graphics);
    }
}
