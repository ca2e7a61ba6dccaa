/*
 * Modeless dialog that lists the operations a PendingOpsSource reports and lets the user pause or
 * resume the queue, retry now, or discard the selected operation. Every source call runs on a
 * SwingWorker, and the results are applied to the list, summary label and buttons in done() on the
 * event thread. A single busy flag allows only one background task at a time: actions run through
 * runInBackground, which then calls reload. The first load runs when the window opens, and a Swing
 * timer keeps reloading every 5 seconds until the window closes.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import si.bridaren.config.LocalMailCache;
import si.bridaren.messages.Messages;

/**
 * Lists pending operations with their retry state and offers discard,
 * pause/resume and retry actions.
 */
public final class PendingOpsDialog extends JDialog {
    /**
     * Formats the next attempt as day and month numbers followed by 24-hour time in the system
     * time zone.
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("d. M. HH:mm");

    /**
     * One row of the list. nextAttemptAt is epoch milliseconds and may be null, as may error;
     * attempts is shown as given.
     */
    public record PendingOp(long opId, String account, LocalMailCache.PendingOperationType type,
                            String detail, String status, int attempts, Long nextAttemptAt,
                            String error) {
    }

    /** Source of pending operations; its methods are called off the event thread. */
    public interface PendingOpsSource {
        List<PendingOp> listOps() throws Exception;

        boolean isPaused() throws Exception;

        void setPaused(boolean paused) throws Exception;

        void retryNow() throws Exception;

        void discardOp(long opId) throws Exception;
    }

    private final Theme theme;
    private final PendingOpsSource source;
    /**
     * Rebuilt in full by each successful reload; the selection listener and updateButtons read
     * from it.
     */
    private final DefaultListModel<PendingOp> model = new DefaultListModel<>();
    private final JList<PendingOp> list = new JList<>(model);
    private final JLabel summaryLabel = new JLabel();
    private final ThemedButton pauseButton;
    private final ThemedButton retryButton;
    private final ThemedButton discardButton;
    private final Timer refreshTimer;

    /**
     * Last paused state read from the source. It sets the pause button label and the value
     * togglePaused flips, and it changes only after a successful load.
     */
    private boolean paused;
    /**
     * True while any worker is in flight; reload and runInBackground both return at once when it
     * is set, and the buttons are disabled meanwhile.
     */
    private boolean busy;

    public PendingOpsDialog(Window parent, Theme theme, PendingOpsSource source) {
        super(parent, Messages.get("pendingops.title"), Dialog.ModalityType.MODELESS);
        this.theme = theme;
        this.source = source;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout());

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new OpCellRenderer());
        list.setBackground(theme.background);
        list.setSelectionBackground(theme.separator);
        list.setSelectionForeground(theme.caret);
        // Adjusting events are skipped, so the discard button updates once per finished selection
        // change.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateButtons();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        scrollPane.setOpaque(false);
        scrollPane.setBackground(theme.background);
        scrollPane.getViewport().setBackground(theme.background);
        scrollPane.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(scrollPane, theme);
        add(scrollPane, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(true);
        footer.setBackground(theme.surface);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)
        ));
        summaryLabel.setForeground(theme.textMuted);
        summaryLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        footer.add(summaryLabel, BorderLayout.WEST);

        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonsPanel.setOpaque(false);
        pauseButton = new ThemedButton(Messages.get("pendingops.pause"), theme, false);
        retryButton = new ThemedButton(Messages.get("pendingops.retry-now"), theme, false);
        discardButton = new ThemedButton(Messages.get("pendingops.discard"), theme, false);
        ThemedButton closeButton = new ThemedButton(Messages.get("pendingops.close"), theme, true);
        pauseButton.addActionListener(e -> togglePaused());
        // Retry and discard are passed through runInBackground, so each is blocked while another
        // task runs and is followed by a reload.
        retryButton.addActionListener(e -> runInBackground(source::retryNow));
        discardButton.addActionListener(e -> discardSelected());
        closeButton.addActionListener(e -> dispose());
        buttonsPanel.add(pauseButton);
        buttonsPanel.add(retryButton);
        buttonsPanel.add(discardButton);
        buttonsPanel.add(closeButton);
        footer.add(buttonsPanel, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        WindowChrome.decorateWindow(this, theme, true, true);
        setMinimumSize(new Dimension(620, 360));
        setSize(720, 460);
        setLocationRelativeTo(parent);
        UiStyles.bindCloseKeys(this, this::dispose);

        // The timer only calls reload. A tick that lands while a task is busy is dropped by
        // reload's busy check, and the timer is started from reload's done(), so the first tick
        // comes 5 seconds after the first load finishes.
        refreshTimer = new Timer(5000, e -> reload());
        refreshTimer.setInitialDelay(5000);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                reload();
            }

            @Override
            public void windowClosed(WindowEvent event) {
                refreshTimer.stop();
            }
        });
    }

    /** Loads state + ops asynchronously and rebuilds the list; safe to call repeatedly. */
    private void reload() {
        // Skips when a task is running or the dialog has been disposed; this makes timer ticks
        // after closing harmless.
        if (busy || !isDisplayable()) {
            return;
        }
        busy = true;
        updateButtons();
        new SwingWorker<List<PendingOp>, Void>() {
            private boolean pausedNow;

            @Override
            protected List<PendingOp> doInBackground() throws Exception {
                // Both source calls run on the worker thread. pausedNow carries the paused state
                // to done() together with the returned list.
                pausedNow = source.isPaused();
                return source.listOps();
            }

            @Override
            protected void done() {
                // busy is cleared before anything else, so a failed load still re-enables the
                // buttons through updateButtons below.
                busy = false;
                try {
                    List<PendingOp> ops = get();
                    paused = pausedNow;
                    model.clear();
                    for (PendingOp op : ops) {
                        model.addElement(op);
                    }
                    // No operations gives the empty text; otherwise the count goes into the paused
                    // or normal summary. For example, 3 operations while paused give
                    // pendingops.paused with 3.
                    summaryLabel.setText(ops.isEmpty() ? Messages.get("pendingops.empty")
                            : paused ? Messages.get("pendingops.paused", ops.size())
                            : Messages.get("pendingops.summary", ops.size()));
                } catch (Exception ex) {
                    // On failure the previous rows and paused state are kept, and only the summary
                    // text changes.
                    summaryLabel.setText(Messages.get("pendingops.load-failed"));
                }
                updateButtons();
                // After dispose the timer is not started again, so a load that finishes after
                // closing leaves nothing running.
                if (isDisplayable()) {
                    refreshTimer.start();
                }
            }
        }.execute();
    }

    private void togglePaused() {
        // The target is fixed at click time from the last loaded state, so the request sets an
        // explicit value and does not re-read the state in the background.
        boolean target = !paused;
        runInBackground(() -> source.setPaused(target));
    }

    private void discardSelected() {
        // The selected operation is captured on the event thread before the worker starts, so a
        // selection change during the call does not change which id is discarded.
        PendingOp selected = list.getSelectedValue();
        if (selected == null) {
            return;
        }
        runInBackground(() -> source.discardOp(selected.opId()));
    }

    /** Runs one busy-guarded action in the background and reloads afterwards. */
    private void runInBackground(ThrowingRunnable action) {
        if (busy) {
            return;
        }
        busy = true;
        updateButtons();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                action.run();
                return null;
            }

            @Override
            protected void done() {
                // busy must be cleared first, because reload returns at once while the flag is set
                // and the list would not refresh after the action.
                busy = false;
                reload();
            }
        }.execute();
    }

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Called after every change to busy, paused, the model or the selection. Pause is disabled
     * only while busy, retry also needs at least one operation, and discard needs a selected row.
     */
    private void updateButtons() {
        pauseButton.setText(paused ? Messages.get("pendingops.resume") : Messages.get("pendingops.pause"));
        boolean hasOps = !model.isEmpty();
        pauseButton.setEnabled(!busy);
        retryButton.setEnabled(!busy && hasOps);
        discardButton.setEnabled(!busy && list.getSelectedValue() != null);
        revalidate();
        repaint();
    }

    /**
     * Builds a message key from the enum constant name, with UNKNOWN for null, so a type X is
     * looked up as pendingops.type.X.
     */
    private static String typeKey(LocalMailCache.PendingOperationType type) {
        return "pendingops.type." + (type == null ? "UNKNOWN" : type.name());
    }

    /**
     * Uses the raw status string in the key, so each status value the source returns needs its own
     * message entry; null maps to UNKNOWN.
     */
    private static String statusKey(String status) {
        return "pendingops.status." + (status == null ? "UNKNOWN" : status);
    }

    private final class OpCellRenderer implements ListCellRenderer<PendingOp> {
        @Override
        public Component getListCellRendererComponent(JList<? extends PendingOp> uiList, PendingOp value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // Selection colours match those set on the list in the constructor, so the custom cell
            // looks the same as the list's own selection.
            Color background = isSelected ? theme.separator : theme.background;
            Color foreground = isSelected ? theme.caret : theme.text;

            // A new panel is built for every call, with the title line above a smaller subtitle
            // line.
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBackground(background);
            panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                    BorderFactory.createEmptyBorder(8, 10, 8, 10)
            ));

            // A null or blank account is replaced by a placeholder message, so the title never
            // starts with an empty field.
            String account = value.account() == null || value.account().isBlank()
                    ? Messages.get("pendingops.unknown-account") : value.account();
            JLabel title = new JLabel(account + "  ·  " + Messages.get(typeKey(value.type()))
                    + "  ·  " + value.detail());
            title.setForeground(foreground);
            title.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
            title.setAlignmentX(Component.LEFT_ALIGNMENT);

            StringBuilder sub = new StringBuilder();
            sub.append(Messages.get(statusKey(value.status())));
            sub.append("  ·  ").append(Messages.get("pendingops.attempts", value.attempts()));
            // The next-attempt and error parts are added only when present, so a row may show as
            // little as status and attempt count.
            if (value.nextAttemptAt() != null) {
                String when = timeFormat.format(
                        Instant.ofEpochMilli(value.nextAttemptAt()).atZone(ZoneId.systemDefault()));
                sub.append("  ·  ").append(Messages.get("pendingops.next-attempt", when));
            }
            if (value.error() != null && !value.error().isBlank()) {
                sub.append("  ·  ").append(value.error());
            }
            JLabel subtitle = new JLabel(sub.toString());
            subtitle.setForeground(isSelected ? theme.caret : theme.textMuted);
            subtitle.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
            subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);

            panel.add(title);
            panel.add(Box.createVerticalStrut(2));
            panel.add(subtitle);
            return panel;
        }
    }
}
