/*
 * Overlays a stack of timed notifications, each with one action button (undo by default) and a
 * close button, and draws only the newest one near the lower right corner. Each call pushes a
 * record with an absolute expiry time onto the deque. refresh drops expired entries, rebuilds the
 * visible toast from the newest entry and schedules a one-shot timer that pops it when it runs
 * out, after which the next older entry reappears with whatever time it has left. undo runs the
 * newest action, the close button discards it, and clear empties everything. The panel has no
 * layout manager and claims mouse hits only inside the toast.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import si.bridaren.messages.Messages;

/** Bottom-right undo toast. */
public final class ToastPanel extends JPanel {
    /**
     * Gap kept from the right edge, and also the smallest gap allowed from the left edge.
     * BOTTOM_OFFSET lifts the toast above the panel's bottom.
     */
    private static final int EDGE_MARGIN = 18;
    private static final int BOTTOM_OFFSET = 48;
    private static final int MIN_HEIGHT = 46;

    /**
     * expiresAt is a wall-clock millisecond time, compared with System.currentTimeMillis.
     */
    private record Toast(String message, String actionLabel, Runnable action, long expiresAt) {
    }

    private Theme palette;
    private JPanel toastPanel;
    private JLabel messageLabel;
    /**
     * The newest toast is at the tail; only the tail is shown, timed and acted on.
     */
    private final Deque<Toast> toasts = new ArrayDeque<>();
    /**
     * One-shot timer for the shown toast. refresh replaces it each time and hideToast stops it.
     */
    private Timer expiryTimer;

    public ToastPanel(Theme palette) {
        this.palette = palette;
        setOpaque(false);
        // With a null layout, layoutToast sets the toast's bounds directly.
        setLayout(null);
    }

    public void show(String message, Runnable undoTask, int timeoutSeconds) {
        showWithAction(message, Messages.get("toast.undo"), undoTask, timeoutSeconds);
    }

    public void showWithAction(String message, String actionLabel, Runnable actionTask, int timeoutSeconds) {
        // Timeouts below one second are raised to one, so 0 gives an expiry 1000 ms from now. The
        // long multiplier keeps the product out of int overflow.
        long expiresAt = System.currentTimeMillis() + Math.max(1, timeoutSeconds) * 1000L;
        toasts.addLast(new Toast(message, actionLabel, actionTask, expiresAt));
        refresh();
    }

    public boolean undo() {
        removeExpired();
        // Expired entries are dropped first, so undo never runs an action whose toast has already
        // run out. It returns false when nothing is left.
        Toast toast = toasts.pollLast();
        if (toast == null) {
            return false;
        }
        // Refreshing before running the action means the toast is already gone when the action
        // starts. Any toast the action shows itself lands on top.
        refresh();
        toast.action().run();
        return true;
    }

    public void setPalette(Theme palette) {
        this.palette = palette;
        // The visible toast is rebuilt because label and button colours are fixed when it is
        // built. With no toasts there is nothing to redraw.
        if (!toasts.isEmpty()) {
            refresh();
        }
    }

    public void clear() {
        toasts.clear();
        hideToast();
    }

    private void refresh() {
        removeExpired();
        if (toasts.isEmpty()) {
            hideToast();
            return;
        }
        Toast toast = toasts.peekLast();
        // Stops the timer of the previously shown toast, which may be an older entry now covered
        // by a newer one.
        if (expiryTimer != null) {
            expiryTimer.stop();
        }
        buildToast(toast.message(), toast.actionLabel());
        setVisible(true);
        layoutToast();
        revalidate();
        repaint();
        // Remaining time, at least 1 ms and capped to int range for the Timer; for example, 2500
        // ms left gives a 2500 ms delay.
        long delay = Math.max(1L, toast.expiresAt() - System.currentTimeMillis());
        expiryTimer = new Timer((int) Math.min(Integer.MAX_VALUE, delay), event -> {
            // Pops the tail, which is the toast this timer was made for: every later push, undo,
            // dismiss or clear stops or replaces the timer first.
            toasts.pollLast();
            refresh();
        });
        expiryTimer.setRepeats(false);
        expiryTimer.start();
    }

    /**
     * Removes every expired entry anywhere in the deque, not just at the tail, so older toasts
     * that ran out while covered are never shown again.
     */
    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Toast> iterator = toasts.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().expiresAt() <= now) {
                iterator.remove();
            }
        }
    }

    private void buildToast(String message, String actionLabel) {
        // The whole toast is rebuilt on each refresh, so its text, label and colours match the
        // current entry and palette.
        if (toastPanel != null) {
            remove(toastPanel);
        }
        toastPanel = new JPanel(new BorderLayout(12, 0)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                // Paints a rounded surface with a 1.4 px accent outline on a copy of the graphics.
                // super.paintComponent adds no background of its own because the panel is not
                // opaque.
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int radius = 14;
                g2.setColor(palette.surface);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
                g2.setColor(palette.accent);
                g2.setStroke(new BasicStroke(1.4f));
                g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, radius, radius);
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        toastPanel.setOpaque(false);
        toastPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 8));
        messageLabel = new JLabel(message);
        messageLabel.setForeground(palette.text);
        messageLabel.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 13));
        toastPanel.add(messageLabel, BorderLayout.CENTER);

        JPanel actionsPanel = new JPanel(new GridBagLayout());
        actionsPanel.setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        // Leaves five pixels between the action and close buttons, then resets so the close button
        // has no trailing gap.
        constraints.insets = new Insets(0, 0, 0, 5);
        actionsPanel.add(createActionButton(actionLabel), constraints);
        constraints.insets = new Insets(0, 0, 0, 0);
        actionsPanel.add(createCloseButton(), constraints);
        toastPanel.add(actionsPanel, BorderLayout.EAST);
        add(toastPanel);
    }

    private JButton createActionButton(String actionLabel) {
        // Paints a rounded accent tint only while hovered or pressed, darker when pressed.
        // Content-area filling is turned off below, so the look and feel adds no background.
        JButton actionButton = new JButton(actionLabel) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (getModel().isPressed()) {
                    g2.setColor(palette.accentTint.darker());
                } else if (getModel().isRollover()) {
                    g2.setColor(palette.accentTint);
                }
                if (getModel().isPressed() || getModel().isRollover()) {
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                }
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        actionButton.setForeground(palette.selection);
        actionButton.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 12));
        actionButton.setBorderPainted(false);
        actionButton.setContentAreaFilled(false);
        actionButton.setFocusPainted(false);
        actionButton.setOpaque(false);
        actionButton.setBorder(BorderFactory.createEmptyBorder(5, 11, 5, 11));
        actionButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Goes through undo, so expiry is checked again at click time.
        actionButton.addActionListener(e -> undo());
        return actionButton;
    }

    private JButton createCloseButton() {
        // Draws only a cross with 5 px arms in each direction from the centre, over a tinted
        // circle when hovered or pressed. super.paintComponent is not called, so nothing else is
        // painted.
        JButton closeButton = new JButton() {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean hot = getModel().isRollover() || getModel().isPressed();
                if (hot) {
                    g2.setColor(palette.accentTint);
                    g2.fillOval(0, 0, getWidth(), getHeight());
                }
                g2.setColor(hot ? palette.selection : palette.textMuted);
                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                int r = 5;
                g2.drawLine(cx - r, cy - r, cx + r, cy + r);
                g2.drawLine(cx - r, cy + r, cx + r, cy - r);
                g2.dispose();
            }
        };
        closeButton.setBorderPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setFocusPainted(false);
        closeButton.setOpaque(false);
        closeButton.setPreferredSize(new Dimension(24, 24));
        closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeButton.setToolTipText(Messages.get("toast.close"));
        closeButton.addActionListener(e -> dismissLatest());
        return closeButton;
    }

    /** Drops the top toast without invoking its action. */
    private void dismissLatest() {
        removeExpired();
        if (!toasts.isEmpty()) {
            toasts.pollLast();
        }
        // Shows the next older toast, or hides the panel when none remain.
        refresh();
    }

    private void layoutToast() {
        // Skipped until the panel has a size; doLayout calls it again once the panel is laid out.
        if (toastPanel == null || getWidth() <= 0) {
            return;
        }
        Dimension size = toastPanel.getPreferredSize();
        // For example, a 600x400 panel and a toast preferring 300x30 give width min(316, 564) =
        // 316, height max(46, 42) = 46, and location (266, 306).
        int maxWidth = getWidth() - 2 * EDGE_MARGIN;
        int width = Math.min(size.width + 16, maxWidth);
        int height = Math.max(MIN_HEIGHT, size.height + 12);
        toastPanel.setSize(width, height);
        int x = getWidth() - width - EDGE_MARGIN;
        int y = getHeight() - height - BOTTOM_OFFSET;
        toastPanel.setLocation(x, y);
    }

    @Override
    public void doLayout() {
        layoutToast();
        super.doLayout();
    }

    @Override
    public boolean contains(int x, int y) {
        return toastPanel != null && toastPanel.isVisible() && toastPanel.getBounds().contains(x, y);
    }

    private void hideToast() {
        // The timer is nulled so refresh has no stale timer to stop. With toastPanel null,
        // contains reports no hits.
        if (expiryTimer != null) {
            expiryTimer.stop();
            expiryTimer = null;
        }
        if (toastPanel != null) {
            remove(toastPanel);
            toastPanel = null;
        }
        setVisible(false);
        repaint();
    }
}
