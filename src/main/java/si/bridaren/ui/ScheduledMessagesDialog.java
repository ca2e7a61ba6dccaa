/*
 * Keeps a modeless window in step with the scheduled-message store. While the window is open, a
 * Swing timer calls reload every five seconds. reload reads the messages, their logs and today's
 * count on a SwingWorker thread and applies the result on the event thread, but only if no newer
 * reload has started meanwhile. The applied Snapshot is kept in shown, and showSelected builds the
 * log text from it on every selection change, including the changes reload causes. Edit and delete
 * write to the store on the event thread and then reload, so the list always comes from the store.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import si.bridaren.mail.MailAccount;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;
import si.bridaren.schedule.ContactStore;
import si.bridaren.schedule.ScheduledMessage;
import si.bridaren.schedule.ScheduledMessage.Recurrence;
import si.bridaren.schedule.ScheduledStore;

/**
 * Lists the recurring scheduled messages with their rhythm, last send, next run and log, and
 * creates, edits and deletes them in ScheduledStore; ScheduledSender sends them when due.
 */
public final class ScheduledMessagesDialog extends JDialog {
    /**
     * Day and month have no leading zeros and the hours use a 24-hour clock. format applies the
     * pattern in the system time zone.
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("d. M. yyyy HH:mm");
    /**
     * Monday comes first, and build stores the selected index plus one, so a weekly message saves
     * Monday as 1 and Sunday as 7. Reordering these keys would change the stored days.
     */
    private static final String[] DAY_KEYS = {"scheduled.day.monday", "scheduled.day.tuesday",
            "scheduled.day.wednesday", "scheduled.day.thursday", "scheduled.day.friday",
            "scheduled.day.saturday", "scheduled.day.sunday"};

    /** One load: the messages, each one's log and the count due today. */
    private record Snapshot(List<ScheduledMessage> messages, Map<String, List<ScheduledStore.LogEntry>> logs,
                            int today) {
    }

    private final Theme theme;
    private final ScheduledStore store;
    private final ContactStore contacts;
    private final List<MailAccount> accounts;
    private final DefaultListModel<ScheduledMessage> model = new DefaultListModel<>();
    private final JList<ScheduledMessage> list = new JList<>(model);
    private final JTextArea logArea = new JTextArea(6, 40);
    private final JLabel summaryLabel = new JLabel();
    private final ThemedButton editButton;
    private final ThemedButton deleteButton;
    /**
     * A Swing Timer fires on the event thread, so reload and the generation counter are only
     * touched there. The timer starts in windowOpened and stops in windowClosed.
     */
    private final Timer refreshTimer = new Timer(5000, e -> reload());
    /**
     * The initial value equals an empty load, so a first load with no messages returns early
     * without touching the already empty model.
     */
    private Snapshot shown = new Snapshot(List.of(), Map.of(), 0);
    /** Only the newest load is shown, so a slow earlier one cannot bring back an old list. */
    private int generation;

    public ScheduledMessagesDialog(Window parent, Theme theme, ScheduledStore store, ContactStore contacts,
                                   List<MailAccount> accounts) {
        // Modeless, so the main window stays usable while the list refreshes.
        super(parent, Messages.get("scheduled.list.title"), Dialog.ModalityType.MODELESS);
        this.theme = theme;
        this.store = store;
        this.contacts = contacts;
        this.accounts = accounts;
        editButton = button("scheduled.list.edit");
        deleteButton = button("scheduled.list.delete");
        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout());

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new MessageRow());
        list.setBackground(theme.background);
        // This also fires when reload clears and refills the model, which keeps the log and
        // buttons matched to the current selection.
        list.addListSelectionListener(e -> showSelected());
        logArea.setEditable(false);
        logArea.setBackground(theme.fieldBackground);
        logArea.setForeground(theme.text);
        JLabel logTitle = new JLabel(Messages.get("scheduled.log.title"));
        logTitle.setForeground(theme.textMuted);
        JPanel log = new JPanel(new BorderLayout(0, 4));
        log.setOpaque(false);
        log.add(logTitle, BorderLayout.NORTH);
        log.add(scroll(logArea), BorderLayout.CENTER);
        JPanel center = new JPanel(new BorderLayout(0, 10));
        center.setBackground(theme.background);
        center.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
        center.add(scroll(list), BorderLayout.CENTER);
        center.add(log, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);

        ThemedButton newButton = button("scheduled.list.new");
        ThemedButton closeButton = new ThemedButton(Messages.get("scheduled.list.close"), theme, true);
        newButton.addActionListener(e -> edit(null));
        editButton.addActionListener(e -> edit(list.getSelectedValue()));
        deleteButton.addActionListener(e -> deleteSelected());
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        for (ThemedButton b : new ThemedButton[] {newButton, editButton, deleteButton, closeButton}) buttons.add(b);
        summaryLabel.setForeground(theme.textMuted);
        summaryLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(theme.surface);
        footer.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        footer.add(summaryLabel, BorderLayout.WEST);
        footer.add(buttons, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
        // Nothing is selected yet, so this starts with Edit and Delete disabled and an empty log.
        showSelected();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Every close path ends in dispose, which fires windowClosed and stops the timer.
        UiStyles.bindCloseKeys(this, this::dispose);
        setMinimumSize(new Dimension(620, 420));
        setSize(760, 540);
        WindowChrome.decorateWindow(this, theme, true, true);
        setLocationRelativeTo(parent);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // The sender works in the background, so the list is read again every 5 seconds.
                reload();
                // The timer repeats, so the next read comes five seconds after this first one.
                refreshTimer.start();
            }

            @Override
            public void windowClosed(WindowEvent event) {
                refreshTimer.stop();
            }
        });
    }

    private ThemedButton button(String key) {
        return new ThemedButton(Messages.get(key), theme, false);
    }

    /** A line border, which the window chrome's styling turns into the theme's rounded one. */
    private JScrollPane scroll(JComponent view) {
        JScrollPane pane = new JScrollPane(view);
        pane.setBorder(BorderFactory.createLineBorder(theme.border));
        // The viewport takes the view's color, so the empty area below a short list matches the
        // rows.
        pane.getViewport().setBackground(view.getBackground());
        return pane;
    }

    private void reload() {
        // Each call claims a new number. done compares it with the current counter, so a load that
        // finishes after a newer one began is dropped entirely, including its summary.
        int mine = ++generation;
        new SwingWorker<Snapshot, Void>() {
            @Override
            protected Snapshot doInBackground() throws Exception {
                // The store is read here off the event thread: the messages, then one log per
                // message id, then today's count.
                List<ScheduledMessage> messages = store.loadMessages();
                Map<String, List<ScheduledStore.LogEntry>> logs = new HashMap<>();
                for (ScheduledMessage message : messages) logs.put(message.getId(), store.loadLog(message.getId()));
                return new Snapshot(messages, logs, store.countToday());
            }

            @Override
            protected void done() {
                // A dropped result leaves the screen to the newer load.
                if (mine != generation) return;
                try {
                    // get throws if doInBackground failed. The catch below then shows a load error
                    // and keeps the current list and selection.
                    Snapshot loaded = get();
                    // The summary is refreshed on every accepted load, even when the list itself
                    // is unchanged.
                    summaryLabel.setText(loaded.messages().isEmpty() ? Messages.get("scheduled.list.empty")
                            : Messages.get("scheduled.list.summary", loaded.messages().size(), loaded.today()));
                    // An unchanged load leaves the list alone, so the log being read keeps its place.
                    if (loaded.equals(shown)) return;
                    // The id must be read before model.clear, because clearing empties the
                    // selection.
                    String selected = list.isSelectionEmpty() ? null : list.getSelectedValue().getId();
                    // shown is replaced before the model changes, so the selection events fired by
                    // clear and setSelectedIndex already read the new logs. If the selected
                    // message is gone, no row is reselected and the buttons end up disabled.
                    shown = loaded;
                    model.clear();
                    loaded.messages().forEach(model::addElement);
                    // The selection survives a reload, so its log stays on screen.
                    IntStream.range(0, model.size()).filter(i -> model.get(i).getId().equals(selected))
                            .findFirst().ifPresent(list::setSelectedIndex);
                } catch (Exception e) {
                    summaryLabel.setText(Messages.get("scheduledstore.error.load-messages"));
                }
            }
        }.execute();
    }

    /** Shows the selected message's log and enables the buttons that need a selection. */
    private void showSelected() {
        ScheduledMessage selected = list.getSelectedValue();
        editButton.setEnabled(selected != null);
        deleteButton.setEnabled(selected != null);
        StringBuilder text = new StringBuilder();
        // Without a selection the area is emptied. A selected message with no log entries shows
        // the empty-log text instead.
        for (ScheduledStore.LogEntry entry : selected == null ? List.<ScheduledStore.LogEntry>of()
                : shown.logs().getOrDefault(selected.getId(), List.of())) {
            text.append(Messages.get("scheduled.log.entry", format(entry.sentAt()),
                    Messages.get("scheduled.log.status." + entry.status()), entry.recipientCount()));
            if (entry.errorMessage() != null && !entry.errorMessage().isBlank()) {
                text.append("  ·  ").append(entry.errorMessage());
            }
            text.append('\n');
        }
        logArea.setText(selected != null && text.isEmpty() ? Messages.get("scheduled.log.empty") : text.toString());
        // Each rebuild scrolls back to the first entry.
        logArea.setCaretPosition(0);
    }

    private static String format(long millis) {
        return timeFormat.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Opens the form for a new message (null) or the stored state of an existing one, and saves
     * it with its next run once the time is valid.
     */
    private void edit(ScheduledMessage selected) {
        ScheduledMessage base;
        List<Contact> people;
        try {
            // An existing message is read again from the store by id, so the form starts from its
            // stored state and not from the list row, which can be up to one refresh old.
            base = selected == null ? ScheduledMessage.create() : store.findMessage(selected.getId());
            people = contacts.loadAllContacts();
        } catch (IOException e) {
            Dialogs.showMessage(this, theme, e.getMessage(), getTitle());
            return;
        }
        // A null result means the message is no longer stored. The list is reloaded and no form
        // opens.
        if (base == null) {
            reload();
            return;
        }
        Form form = new Form(base, people);
        String title = Messages.get(selected == null ? "scheduled.form.title.new" : "scheduled.form.title.edit");
        // The same Form instance is shown again after an invalid time, so everything typed is
        // kept. Cancelling ends the loop without saving.
        while (Dialogs.showComponentDialogLabeled(this, theme, form, title, Messages.get("scheduled.form.save"))) {
            String time = form.time.getText().strip();
            if (ScheduledMessage.isValidTime(time)) {
                // The same moment is used both as the base for the next run and as the stored
                // update time.
                ScheduledMessage message = form.build(base, System.currentTimeMillis());
                runThenReload(() -> store.saveMessage(message));
                return;
            }
            Dialogs.showMessage(this, theme, Messages.get("scheduled.form.invalid-time", time), title);
        }
    }

    /**
     * Deletion needs a selection and a yes; the prompt names the message by its template name.
     */
    private void deleteSelected() {
        ScheduledMessage selected = list.getSelectedValue();
        if (selected != null && Dialogs.askYesNo(this, theme,
                Messages.get("scheduled.list.delete-confirm", selected.getTemplateName()), getTitle())) {
            runThenReload(() -> store.deleteMessage(selected.getId()));
        }
    }

    /** Writes to the store (a short local write, like the reads in edit) and reads the list again. */
    private void runThenReload(StoreAction action) {
        // A failed write is reported, but the reload still follows, so the list shows what the
        // store actually holds.
        try {
            action.run();
        } catch (IOException e) {
            Dialogs.showMessage(this, theme, e.getMessage(), getTitle());
        }
        reload();
    }

    /**
     * Like Runnable, but a store write may throw IOException, which runThenReload handles.
     */
    @FunctionalInterface
    private interface StoreAction {
        void run() throws IOException;
    }

    /** A row: the name, then describe(), the last send and the next run. */
    private final class MessageRow extends JPanel implements ListCellRenderer<ScheduledMessage> {
        /**
         * A single MessageRow instance is reused to stamp every row, so each call must set every
         * color and text it uses.
         */
        private final JLabel name = new PlainLabel();
        private final JLabel detail = new PlainLabel();

        MessageRow() {
            super(new GridLayout(2, 1, 0, 2));
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                    BorderFactory.createEmptyBorder(8, 10, 8, 10)));
            name.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
            detail.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
            add(name);
            add(detail);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends ScheduledMessage> owner, ScheduledMessage value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            setBackground(isSelected ? theme.separator : theme.background);
            name.setForeground(isSelected ? theme.caret : theme.text);
            detail.setForeground(isSelected ? theme.caret : theme.textMuted);
            name.setText(value.getTemplateName());
            // Without a last send, the text from formatLastSent is shown on its own, without the
            // last-sent label around it.
            String last = value.getLastSent() == null ? value.formatLastSent()
                    : Messages.get("scheduled.list.last-sent", value.formatLastSent());
            String next = value.getNextRun() == null ? Messages.get("scheduled.list.no-next-run")
                    : Messages.get("scheduled.list.next-run", format(value.getNextRun()));
            detail.setText(value.describe() + "  ·  " + last + "  ·  " + next);
            return this;
        }
    }

    /** The fields a ScheduledMessage holds; recipients are the contacts chosen in the list. */
    final class Form extends JPanel {
        final JTextField name = styled(new JTextField());
        /**
         * Row positions match the people list, and build maps selected indices back to contacts by
         * position, so the two lists must stay in the same order.
         */
        final JList<String> recipients;
        /**
         * Item positions match accounts, which build relies on when it turns the selected index
         * into a MailAccount.
         */
        final JComboBox<String> account = new JComboBox<>(accounts.stream().map(MailAccount::email)
                .toArray(String[]::new));
        final JTextField subject = styled(new JTextField());
        final JTextArea body = styled(new JTextArea(6, 40));
        final JComboBox<Recurrence> recurrence = new JComboBox<>(Recurrence.values());
        final JTextField time = styled(new JTextField());
        final JComboBox<String> day = new JComboBox<>();
        final JComboBox<Integer> month = new JComboBox<>(IntStream.rangeClosed(1, 12).boxed().toArray(Integer[]::new));
        final List<Contact> people;
        private int rows;

        Form(ScheduledMessage message, List<Contact> people) {
            super(new GridBagLayout());
            this.people = people;
            setBackground(theme.background);
            setBorder(BorderFactory.createEmptyBorder(12, 22, 12, 22));
            recipients = new JList<>(people.stream().map(c -> c.resolveDisplayName() + " <" + c.primaryEmail() + ">")
                    .toArray(String[]::new));
            recipients.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            recipients.setVisibleRowCount(4);
            styled(recipients).setCellRenderer(new PlainListCellRenderer());
            recipients.setSelectionBackground(theme.separator);
            recipients.setSelectionForeground(theme.caret);
            // Stored recipients are selected by contact id. build saves exactly the selected
            // contacts, so a stored id with no matching contact is not written back.
            for (int i = 0; i < people.size(); i++) {
                if (message.getRecipients().contains(people.get(i).getId())) recipients.addSelectionInterval(i, i);
            }
            name.setText(message.getTemplateName());
            // indexOf gives -1 for an unknown account id, and Math.max turns that into the first
            // account. With no accounts at all nothing is selected, and build stores empty id and
            // email.
            account.setSelectedIndex(accounts.isEmpty() ? -1 : Math.max(0, accounts.stream().map(MailAccount::id)
                    .toList().indexOf(message.getAccountId())));
            subject.setText(message.getSubject());
            body.setText(message.getBody());
            body.setLineWrap(true);
            body.setWrapStyleWord(true);
            recurrence.setSelectedItem(message.getRecurrence());
            time.setText(message.getTime());
            // The listener is added first, and fitDays is called once directly so that the day
            // list is filled before the stored day is restored.
            recurrence.addActionListener(e -> fitDays());
            fitDays();
            // Stored days are 1-based, and the item count is 7 or 31 depending on the recurrence.
            // For example, weekly day 5 selects index 4, Friday. An out-of-range day keeps the
            // index fitDays chose.
            if (message.getDay() != null && message.getDay() <= day.getItemCount()) {
                day.setSelectedIndex(message.getDay() - 1);
            }
            // The month is restored only for yearly messages. Otherwise the combo keeps its first
            // item, 1, and build ignores it because the box is disabled.
            if (message.getRecurrence() == Recurrence.YEARLY && message.getMonth() != null) {
                month.setSelectedItem(message.getMonth());
            }
            for (JComboBox<?> box : List.of(account, recurrence, day, month)) ComboBoxStyles.styleComboBox(box, theme);
            row(Messages.get("scheduled.form.name"), name, 0);
            // Only the recipients list and the body carry vertical weight, so extra height is
            // split between them in a 0.4 to 0.6 ratio: 100 spare pixels give 40 and 60.
            row(Messages.get("scheduled.form.recipients"), scroll(recipients), 0.4);
            row(Messages.get("scheduled.form.account"), account, 0);
            row(Messages.get("scheduled.form.subject"), subject, 0);
            row(Messages.get("scheduled.form.body"), scroll(body), 0.6);
            row(Messages.get("scheduled.form.recurrence"), recurrence, 0);
            row(Messages.get("scheduled.form.time"), time, 0);
            row(Messages.get("scheduled.form.day"), day, 0);
            row(Messages.get("scheduled.form.month"), month, 0);
            setPreferredSize(new Dimension(560, 520));
        }

        private <T extends JComponent> T styled(T field) {
            field.setBackground(theme.fieldBackground);
            field.setForeground(theme.text);
            field.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
            // Text components get inner padding. Text fields also get a line border around it,
            // while the body area is framed by its scroll pane instead.
            if (field instanceof JTextComponent text) {
                text.setCaretColor(theme.text);
                text.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
            }
            if (field instanceof JTextField) {
                field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(theme.border),
                        field.getBorder()));
            }
            return field;
        }

        private void row(String label, JComponent field, double weight) {
            JLabel text = new JLabel(label);
            text.setForeground(theme.textMuted);
            text.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 11));
            // The label sits in column 0 at its natural size, and the field fills column 1 and
            // takes all spare width. GridBagLayout copies the constraints on add, so changing the
            // object afterwards does not affect the label.
            GridBagConstraints at = new GridBagConstraints(0, rows, 1, 1, 0, weight, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(6, 0, 6, 12), 0, 0);
            add(text, at);
            at.gridx = 1;
            at.weightx = 1;
            at.fill = GridBagConstraints.BOTH;
            at.insets = new Insets(3, 0, 3, 0);
            add(field, at);
            rows++;
        }

        /** Weekly picks a weekday, monthly and yearly a day of the month, yearly also a month. */
        private void fitDays() {
            Recurrence chosen = (Recurrence) recurrence.getSelectedItem();
            // The current position is kept across a switch and clamped to the new list. For
            // example, monthly day 10 (index 9) becomes index 6, Sunday, when switched to weekly.
            // The first call sees an empty combo with index -1 and starts at 0.
            int kept = Math.max(0, day.getSelectedIndex());
            String[] names = chosen == Recurrence.WEEKLY
                    ? java.util.Arrays.stream(DAY_KEYS).map(Messages::get).toArray(String[]::new)
                    : IntStream.rangeClosed(1, 31).mapToObj(String::valueOf).toArray(String[]::new);
            day.setModel(new DefaultComboBoxModel<>(names));
            day.setSelectedIndex(Math.min(kept, names.length - 1));
            // Any other recurrence disables the day box. A disabled day or month box makes build
            // store null for that value.
            day.setEnabled(chosen == Recurrence.WEEKLY || chosen == Recurrence.MONTHLY || chosen == Recurrence.YEARLY);
            month.setEnabled(chosen == Recurrence.YEARLY);
        }

        ScheduledMessage build(ScheduledMessage base, long now) {
            Recurrence chosen = (Recurrence) recurrence.getSelectedItem();
            String at = time.getText().strip();
            // The stored day is the index plus one: a weekday from 1 to 7 for weekly messages,
            // otherwise a day of the month from 1 to 31.
            Integer dayValue = day.isEnabled() ? day.getSelectedIndex() + 1 : null;
            Integer monthValue = month.isEnabled() ? (Integer) month.getSelectedItem() : null;
            MailAccount from = account.getSelectedIndex() < 0 ? null : accounts.get(account.getSelectedIndex());
            List<String> ids = IntStream.of(recipients.getSelectedIndices()).mapToObj(i -> people.get(i).getId()).toList();
            // The id, last send and creation time come from base, so editing keeps the message's
            // history. The name is stripped, but the subject and body are stored exactly as typed.
            return new ScheduledMessage(base.getId(), name.getText().strip(), ids, from == null ? "" : from.id(),
                    from == null ? "" : from.email(), subject.getText(), body.getText(), chosen, at, dayValue,
                    monthValue, base.getLastSent(), ScheduledMessage.computeNextRun(chosen, at, dayValue, monthValue, now),
                    true, base.getCreated(), now);
        }
    }
}
