/*
 * Lets the user pick a future date and time in a modal dialog and returns it from choose as epoch
 * milliseconds, or -1. The spinner starts on the next quarter hour that is at least five minutes
 * away. OK, Enter in the field and the default button all call confirm, which accepts only times
 * later than now. Closing the window, the close keys and the Cancel button all go through cancel,
 * which sets -1. choose reads selectedTime after the modal setVisible returns.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;

import si.bridaren.messages.Messages;

public final class ScheduleDialog extends JDialog {
    private static final long QUARTER_HOUR_MILLIS = 15 * 60_000L;
    // Minimum distance between now and the preselected time.
    private static final long MIN_LEAD_MILLIS = 5 * 60_000L;

    private final Theme theme;
    private final JSpinner spinner;
    /**
     * -1 means nothing was chosen; only confirm sets another value.
     */
    private long selectedTime = -1;

    private ScheduleDialog(Window owner, Theme theme) {
        super(owner, Messages.get("compose.custom-title"), Dialog.ModalityType.APPLICATION_MODAL);
        this.theme = theme;
        // Closing the window is routed to cancel, so a closed dialog returns -1.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        getContentPane().setBackground(theme.background);
        getRootPane().setBorder(BorderFactory.createLineBorder(theme.border, 1));

        Date initial = nextQuarterHour();
        // No minimum or maximum; Calendar.MINUTE is the calendar field the model steps by default.
        spinner = new JSpinner(new SpinnerDateModel(initial, null, null, Calendar.MINUTE));
        spinner.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 15));
        // The date pattern comes from the localized messages.
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, Messages.get("compose.custom-pattern"));
        editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
        editor.getTextField().setForeground(theme.text);
        editor.getTextField().setBackground(theme.fieldBackground);
        editor.getTextField().setCaretColor(theme.caret);
        editor.getTextField().addActionListener(event -> confirm());
        spinner.setEditor(editor);
        // The spinner's arrow buttons are found among its children and themed to match the field.
        for (Component component : spinner.getComponents()) {
            if (component instanceof JButton arrow) {
                arrow.setBackground(theme.fieldBackground);
                arrow.setForeground(theme.text);
                arrow.setBorder(BorderFactory.createLineBorder(theme.border));
                arrow.setFocusPainted(false);
            }
        }

        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(18, 22, 14, 22));
        JLabel hint = new JLabel(Messages.get("compose.custom-hint"));
        hint.setForeground(theme.textMuted);
        hint.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        panel.add(hint, BorderLayout.NORTH);
        panel.add(spinner, BorderLayout.CENTER);

        ThemedButton ok = new ThemedButton(Messages.get("compose.custom-ok"), theme, true);
        ok.addActionListener(event -> confirm());
        JButton cancel = new ThemedButton(Messages.get("compose.cancel"), theme, false);
        cancel.addActionListener(event -> cancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(ok);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel, BorderLayout.CENTER);
        getRootPane().setDefaultButton(ok);
        // The close keys cancel, like the Cancel button.
        UiStyles.bindCloseKeys(this, this::cancel);

        WindowChrome.decorate(this, theme, false);
        setResizable(false);
        pack();
        // The size is at least 420x260 (scaled), or larger if pack asked for more.
        setMinimumSize(new Dimension(UiStyles.scale(420), UiStyles.scale(260)));
        setSize(Math.max(UiStyles.scale(420), getWidth()), Math.max(UiStyles.scale(260), getHeight()));
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the picker and returns the chosen instant as epoch milliseconds,
     * or -1 when cancelled.
     */
    public static long choose(Window owner, Theme theme) {
        ScheduleDialog dialog = new ScheduleDialog(owner, theme);
        dialog.setVisible(true);
        return dialog.selectedTime;
    }

    private static Date nextQuarterHour() {
        // Round up to the next :00/:15/:30/:45, at least five minutes ahead.
        long now = System.currentTimeMillis();
        // Ceiling to a quarter-hour boundary of epoch time; for example, 10:07:30 becomes 10:15,
        // while 10:12 first becomes 10:15, only 3 minutes ahead, and so moves to 10:30.
        long time = (now + QUARTER_HOUR_MILLIS - 1) / QUARTER_HOUR_MILLIS * QUARTER_HOUR_MILLIS;
        if (time - now < MIN_LEAD_MILLIS) {
            time += QUARTER_HOUR_MILLIS;
        }
        return new Date(time);
    }

    private void confirm() {
        // A value that is not a Date becomes -1 and fails the check below.
        long chosen = spinner.getValue() instanceof Date date ? date.getTime() : -1;
        // The time is checked against the clock when the user confirms, so a preset time that has
        // passed while the dialog was open is also rejected; the dialog then stays open.
        if (chosen <= System.currentTimeMillis()) {
            Dialogs.showMessage(this, theme, Messages.get("compose.custom-past"),
                    Messages.get("compose.custom-title"));
            return;
        }
        selectedTime = chosen;
        // Disposing ends the modal wait in choose, which then returns selectedTime.
        dispose();
    }

    private void cancel() {
        selectedTime = -1;
        dispose();
    }
}
