/*
 * Collects shared Swing styling: font and pixel scaling from a user-set factor, HTML wrapping for
 * labels, themed scroll bars, tooltips, check boxes and switches, and close-key bindings. The
 * scale factor is read lazily from the account settings the first time a font is created. That
 * happens during class initialisation through titleFont, and the value is then shared by
 * createFont, scale and every icon that sizes itself with scale. Styling methods copy a Theme's
 * colours into components or painters; the scroll bar helper also keeps its theme across
 * look-and-feel changes.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.jsoup.nodes.Entities;

import si.bridaren.config.AccountStore;

/** Shared typography, scale and small Swing styling helpers used by the UI. */
public final class UiStyles {
    /**
     * Client-property keys on each styled scroll bar: one for the theme to reapply, one for a
     * marker that its UI listener is already installed.
     */
    private static final String PALETTE_KEY = "bridaren.scrollbar.palette";
    private static final String LISTENER_KEY = "bridaren.scrollbar.listener";

    /**
     * Creating these fonts during class initialisation is what first loads the scale factor.
     */
    public static final Font titleFont = createFont(Font.SANS_SERIF, Font.BOLD, 17);
    public static final Font labelFont = createFont(Font.SANS_SERIF, Font.BOLD, 13);

    /**
     * Has no initializer, so the value set while titleFont was created above is not reset when
     * static initialisation reaches this line. It is null only before that load.
     */
    private static volatile Float scale;
    /**
     * Base label width in pixels, before scaling.
     */
    private static final int WRAP_WIDTH = 320;

    private UiStyles() {
    }

    public static String toHtml(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Escapes markup, turns line breaks into <br> and fixes the body width so Swing wraps the
        // text; at scale 1.25 the width is 400px.
        return "<html><body style='width: " + scale(WRAP_WIDTH) + "px;'>"
                + Entities.escape(value).replace("\n", "<br>") + "</body></html>";
    }

    public static Font createFont(String family, int style, int size) {
        // Double-checked lazy load: the volatile field is read again inside the lock, so settings
        // are loaded only once even when several threads arrive first.
        Float currentScale = scale;
        if (currentScale == null) {
            synchronized (UiStyles.class) {
                currentScale = scale;
                if (currentScale == null) {
                    currentScale = AccountStore.fontScale(AccountStore.currentSettings());
                    scale = currentScale;
                }
            }
        }
        // Rounds the scaled size and keeps it at least 1; for example, 13 at scale 1.5 is 19.5,
        // which rounds to 20.
        return new Font(family, style, Math.max(1, Math.round(size * currentScale)));
    }

    public static int scale(int value) {
        Float currentScale = scale;
        if (currentScale == null) {
            // Loads the factor as a side effect when it is still null.
            createFont(Font.SANS_SERIF, Font.PLAIN, 12);
            currentScale = scale;
        }
        // For example, 34 at scale 1.25 is 42.5, which rounds to 43; results never drop below 1.
        return Math.max(1, Math.round(value * currentScale));
    }

    public static void styleScrollPane(JScrollPane pane, Theme palette) {
        pane.setBackground(palette.background);
        JScrollBar verticalBar = pane.getVerticalScrollBar();
        JScrollBar horizontalBar = pane.getHorizontalScrollBar();
        styleScrollBar(verticalBar, palette);
        styleScrollBar(horizontalBar, palette);
    }

    private static void styleScrollBar(JScrollBar bar, Theme palette) {
        if (bar == null) {
            return;
        }
        // The palette is stored on the bar on every call, so the listener installed below always
        // restores the most recent theme.
        bar.putClientProperty(PALETTE_KEY, palette);
        bar.setUI(new ThemedScrollBarUI(palette));
        bar.setOpaque(false);
        // The marker keeps repeated calls, such as after a theme change, from stacking listeners.
        if (Boolean.TRUE.equals(bar.getClientProperty(LISTENER_KEY))) {
            return;
        }
        bar.putClientProperty(LISTENER_KEY, true);
        bar.addPropertyChangeListener("UI", event -> {
            // When a look-and-feel update replaces the UI, the themed UI is put back. The
            // instanceof check stops the listener's own setUI from triggering it again without
            // end.
            if (!(event.getNewValue() instanceof ThemedScrollBarUI)) {
                bar.setUI(new ThemedScrollBarUI((Theme) bar.getClientProperty(PALETTE_KEY)));
                bar.setOpaque(false);
            }
        });
    }

    public static void applyTooltipStyle(Theme palette) {
        // Sets global UIManager defaults, so they affect tooltips whose UI is installed afterwards
        // rather than one component.
        UIManager.put("ToolTip.background", palette.separator);
        UIManager.put("ToolTip.foreground", palette.text);
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(palette.border, 1));
    }

    public static void styleCheckBox(JCheckBox checkBox, Theme palette, Font font) {
        checkBox.setOpaque(false);
        checkBox.setForeground(palette.text);
        checkBox.setFont(font);
        checkBox.setFocusPainted(false);
        // Uses the same painter for both states, because CheckIcon reads the button's selection
        // when painting.
        checkBox.setIcon(new CheckIcon(palette));
        checkBox.setSelectedIcon(new CheckIcon(palette));
    }

    public static void styleSwitch(JCheckBox checkBox, Theme palette) {
        checkBox.setOpaque(false);
        checkBox.setForeground(palette.text);
        checkBox.setFocusPainted(false);
        checkBox.setIconTextGap(scale(10));
        // One icon serves all four states because it reads selection, enabled state and focus from
        // the check box when painting.
        Icon icon = new Icon() {
            public int getIconWidth() {
                return scale(34);
            }

            public int getIconHeight() {
                return scale(20);
            }

            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int w = getIconWidth();
                    int h = getIconHeight();
                    int pad = scale(3);
                    // At scale 1 the icon is 34 wide and 20 high, with pad 3 and a 14 px knob. The
                    // knob sits at x+17 when on and x+3 when off, and the track is a pill whose
                    // corner arc equals its height.
                    int knob = h - pad * 2;
                    boolean on = checkBox.isSelected();
                    boolean enabled = checkBox.isEnabled();
                    // Disabled switches use the off colours even when selected.
                    g.setColor(enabled && on ? palette.accent : palette.separator);
                    g.fillRoundRect(x, y, w, h, h, h);
                    g.setColor(enabled && on ? palette.onAccent : palette.textMuted);
                    g.fillOval(x + (on ? w - pad - knob : pad), y + pad, knob, knob);
                    if (checkBox.isFocusOwner()) {
                        g.setColor(palette.caret);
                        g.drawRoundRect(x, y, w - 1, h - 1, h, h);
                    }
                } finally {
                    g.dispose();
                }
            }
        };
        checkBox.setIcon(icon);
        checkBox.setSelectedIcon(icon);
        checkBox.setDisabledIcon(icon);
        checkBox.setDisabledSelectedIcon(icon);
    }

    public static void bindCloseKeys(JDialog dialog, Runnable closeAction) {
        JRootPane rootPane = dialog.getRootPane();
        bindKey(rootPane, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-dialog-escape", closeAction);
        bindKey(rootPane, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "close-dialog-window", closeAction);
    }

    public static void bindCloseWindowKey(Window window, JRootPane rootPane) {
        // Sends a synthetic WINDOW_CLOSING event, so the window's own close listeners and default
        // close operation decide what happens.
        bindKey(rootPane, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "close-window", () -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    public static void bindKey(JRootPane rootPane, KeyStroke keyStroke, String actionName, Runnable action) {
        // WHEN_IN_FOCUSED_WINDOW bindings fire whichever child has focus. The menu shortcut mask
        // used by callers is Ctrl or Command depending on the platform.
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();
        // Reusing an actionName replaces the earlier action in this root pane's action map.
        inputMap.put(keyStroke, actionName);
        actionMap.put(actionName, new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Fixed 16 px box that is not scaled, unlike the switch icon.
     */
    private static final class CheckIcon implements Icon {
        private final Theme palette;

        private CheckIcon(Theme palette) {
            this.palette = palette;
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }

        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean enabled = component.isEnabled();
                // Components that are not buttons are never drawn checked.
                boolean selected = component instanceof AbstractButton button && button.isSelected();
                g.setColor(enabled ? palette.fieldBackground : palette.surface);
                // Fills 15x15 but outlines 14x14, because drawRoundRect covers one pixel more than
                // its width and height.
                g.fillRoundRect(x, y, 15, 15, 4, 4);
                g.setColor(enabled ? palette.border : palette.textMuted);
                g.drawRoundRect(x, y, 14, 14, 4, 4);
                if (selected) {
                    g.setColor(enabled ? palette.caret : palette.textMuted);
                    g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawPolyline(new int[]{x + 4, x + 7, x + 12}, new int[]{y + 8, y + 11, y + 4}, 3);
                }
            } finally {
                g.dispose();
            }
        }
    }
}
