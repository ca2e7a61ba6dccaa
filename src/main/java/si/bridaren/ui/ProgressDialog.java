/*
 * Shows a modeless, themed dialog that reports a long-running step and then its outcome, and can
 * be reused across calls. showProgress puts it in the running state with an indeterminate bar and,
 * only when a task is given, a cancel button that runs that task. showFinished switches it to a
 * result message with an OK button and repacks it. The finished flag decides what the button, the
 * window's close control and the close keys do: while running they call cancelTask, and once
 * finished they dispose the dialog. closeDialog disposes it from either state.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import si.bridaren.messages.Messages;

/** Non-blocking themed progress dialog for update tasks. */
public final class ProgressDialog extends JDialog {
    /**
     * Used as a wrapping, read-only label: not editable, not focusable and transparent over the
     * themed background.
     */
    private final JTextArea messageArea = new JTextArea();
    private final JProgressBar progressBar = new JProgressBar();
    private final ThemedButton actionButton;
    /**
     * Cancel callback for the current running stage, or null when the stage cannot be cancelled.
     * showFinished and closeDialog clear it, so a finished dialog never runs it.
     */
    private Runnable pendingAction;
    /**
     * False while a step is running and true after showFinished or closeDialog; every close path
     * branches on it.
     */
    private boolean finished;

    public ProgressDialog(Window owner, Theme palette) {
        super(owner, Messages.get("update.progress-title"), Dialog.ModalityType.MODELESS);
        // Closing goes through the window listener below instead, so while a step runs without a
        // cancel task the window simply stays open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(palette.surface);
        titleBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, palette.border),
                BorderFactory.createEmptyBorder(8, 14, 8, 8)));
        JLabel title = new JLabel(Messages.get("update.progress-title"));
        title.setForeground(palette.text);
        title.setFont(UiStyles.titleFont);
        titleBar.add(title, BorderLayout.WEST);

        JPanel content = new JPanel(new BorderLayout(0, 16));
        content.setOpaque(true);
        content.setBackground(palette.background);
        content.setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));
        messageArea.setEditable(false);
        messageArea.setFocusable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setOpaque(false);
        messageArea.setForeground(palette.text);
        messageArea.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 13));
        messageArea.setRows(4);
        messageArea.setColumns(34);
        content.add(messageArea, BorderLayout.CENTER);
        progressBar.setIndeterminate(true);
        progressBar.setBorderPainted(false);
        progressBar.setForeground(palette.caret);
        progressBar.setBackground(palette.fieldBackground);
        content.add(progressBar, BorderLayout.SOUTH);

        actionButton = new ThemedButton(Messages.get("update.cancel"), palette, false);
        // Same branching as handleClose: once finished the click disposes, otherwise it cancels.
        actionButton.addActionListener(e -> {
            if (finished) {
                dispose();
            } else {
                cancelTask();
            }
        });
        // Stays hidden until showProgress receives a task or showFinished turns it into OK.
        actionButton.setVisible(false);
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(true);
        buttons.setBackground(palette.background);
        buttons.setBorder(BorderFactory.createEmptyBorder());
        JPanel buttonInset = new JPanel(new BorderLayout());
        buttonInset.setOpaque(false);
        buttonInset.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
        buttonInset.add(actionButton, BorderLayout.WEST);
        buttons.add(buttonInset, BorderLayout.EAST);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(true);
        body.setBackground(palette.background);
        body.add(titleBar, BorderLayout.NORTH);
        body.add(content, BorderLayout.CENTER);
        body.add(buttons, BorderLayout.SOUTH);
        setContentPane(body);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                handleClose();
            }
        });
        // Escape and the platform menu shortcut with W follow the same close rules as the window's
        // close control.
        UiStyles.bindCloseKeys(this, this::handleClose);
        WindowChrome.decorateHeader(this, palette, false, true, titleBar);

        setMinimumSize(new Dimension(380, 215));
        setSize(new Dimension(440, 230));
        setLocationRelativeTo(owner);
    }

    public void showProgress(String message) {
        showProgress(message, null);
    }

    public void showProgress(String message, Runnable task) {
        // Resets every piece of state that showFinished changed, so the same dialog can go back
        // from a result to a new running step.
        finished = false;
        pendingAction = task;
        actionButton.setText(Messages.get("update.cancel"));
        actionButton.setVisible(task != null);
        actionButton.setEnabled(task != null);
        // Restores the four-row area that showFinished shrank to two.
        messageArea.setRows(4);
        messageArea.setText(message);
        progressBar.setVisible(true);
        revalidate();
        repaint();
        // setVisible is called only the first time; later calls just update the text and raise the
        // window.
        if (!isVisible()) {
            setVisible(true);
        }
        toFront();
    }

    public void showFinished(String message) {
        finished = true;
        pendingAction = null;
        actionButton.setText(Messages.get("dialogs.ok"));
        actionButton.setVisible(true);
        actionButton.setEnabled(true);
        // Two rows plus pack() shrink the window to fit the short result. The dialog is then
        // recentred because pack changes its size.
        messageArea.setRows(2);
        messageArea.setText(message);
        progressBar.setVisible(false);
        pack();
        setLocationRelativeTo(getOwner());
        revalidate();
        repaint();
    }

    public void showMessage(String message) {
        showFinished(message);
    }

    /**
     * Clearing the task and setting finished means any later handleClose or button click disposes
     * instead of cancelling.
     */
    public void closeDialog() {
        finished = true;
        pendingAction = null;
        dispose();
    }

    private void handleClose() {
        if (finished) {
            dispose();
        } else {
            cancelTask();
        }
    }

    private void cancelTask() {
        Runnable task = pendingAction;
        if (task == null) {
            return;
        }
        // Disabled before the task runs so a second click cannot start it again. The dialog stays
        // in the running state until the caller reports the outcome with showFinished or
        // closeDialog.
        actionButton.setEnabled(false);
        task.run();
    }
}
