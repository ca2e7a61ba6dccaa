/*
 * Drives a MailWindow on the event dispatch thread against an in-process GreenMail SMTP/IMAP
 * server. It checks that settings, contacts, search, saved searches, drag-and-drop moves, local
 * folders and scheduled messages reach the stores or the server. Each test gets a fresh server on
 * free ports with one mailbox from MailWindowTest.startWithAna, plus its own AccountSync that
 * prepares or inspects the server apart from the window. Helpers walk the Swing component tree and
 * read private fields by reflection. Anything that may open a modal dialog is pressed through
 * invokeLater, so the test thread stays free to poll with waitFor.
 */
package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.bridaren.ui.MailWindowTest.closeWindows;
import static si.bridaren.ui.MailWindowTest.edt;
import static si.bridaren.ui.MailWindowTest.open;
import static si.bridaren.ui.MailWindowTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import si.bridaren.config.AccountStore;
import si.bridaren.config.LocalMailCache;
import si.bridaren.mail.AccountSync;
import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;
import si.bridaren.schedule.ContactStore;
import si.bridaren.schedule.ScheduledMessage;
import si.bridaren.schedule.ScheduledStore;

/** Settings, contacts, search and moves through MailWindow, against GreenMail on loopback (run under xvfb). */
@Timeout(120)
class MailWindowSettingsTest {
    /**
     * A new server for every test, stopped after it, so no mail carries over between tests.
     */
    private GreenMail mail;
    private MailAccount account;
    /**
     * A connection of the test's own, separate from the window's, used to create folders and to
     * check where messages end up.
     */
    private AccountSync server;
    /**
     * Assigned by each test; closeWindows disposes it along with every other window.
     */
    private MailWindow window;

    @BeforeEach
    void start() {
        // Dynamic ports keep concurrent or back-to-back runs from colliding on fixed SMTP and IMAP
        // ports.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        account = MailWindowTest.startWithAna(mail);
        server = new AccountSync(account);
    }

    @AfterEach
    void stop() throws Exception {
        // Windows go first so their timers, scheduled sender and syncs stop before the server they
        // talk to goes away.
        closeWindows();
        server.close();
        mail.stop();
    }

    /**
     * Addressed to the test account, so each call adds one message to its INBOX; the sender is a
     * second address.
     */
    private void deliver(String subject) {
        GreenMailUtil.sendTextEmail("ana@example.com", "bor@example.com", subject, "Zdravo", mail.getSmtp().getServerSetup());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * Depth-first in component order, collecting every match. A matching container is still
     * searched, so nested matches are included too.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) found.add(type.cast(child));
            if (child instanceof Container inner) found.addAll(find(inner, type, test));
        }
        return found;
    }

    /**
     * Returns the first match in the first showing window that has one, or null; windows that are
     * not showing are skipped, so disposed dialogs are never found.
     */
    private static <T extends Component> T findAnywhere(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            List<T> found = find(w, type, test);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /**
     * With several dialogs showing, JDialog.class matches any of them and the first in
     * Window.getWindows order wins.
     */
    private static <T extends Window> T dialog(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) return type.cast(w);
        }
        return null;
    }

    /** Presses a button later, so a modal dialog it opens does not block the test. */
    private static void pressLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Also matches on tooltip, for buttons that show only an icon. When nothing matches, get(0)
     * throws, which fails the test at once instead of waiting.
     */
    private AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) || text.equals(b.getToolTipText())).get(0);
    }

    /** The sidebar row whose label reads text, or null. */
    private static Component row(FolderPanel folders, String text) {
        // Takes the label's parent as the row, so the label must sit directly inside the row
        // component.
        List<javax.swing.JLabel> labels = find(folders, javax.swing.JLabel.class, l -> text.equals(l.getText()));
        return labels.isEmpty() ? null : labels.get(0).getParent();
    }

    /** A mouse press on the row; popup asks for its context menu. */
    private static void press(Component row, boolean popup) {
        // The arguments are time, modifiers, x and y of 1, one click, the popup flag and the
        // button; dispatching the event straight to the row needs no real pointer.
        row.dispatchEvent(new java.awt.event.MouseEvent(row, java.awt.event.MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), popup ? java.awt.event.InputEvent.BUTTON3_DOWN_MASK : 0, 1, 1, 1, popup,
                popup ? java.awt.event.MouseEvent.BUTTON3 : java.awt.event.MouseEvent.NOBUTTON));
    }

    private List<MailMessage> shown() throws Exception {
        // Copied on the EDT so the test can iterate the list while the window goes on replacing
        // it.
        return edt(() -> new ArrayList<>(this.<List<MailMessage>>field(window, "currentMessages")));
    }

    @Test
    void themeChosenInSettingsSurvivesARestart() throws Exception {
        window = open(account);
        // The opposite of the stored mode, so the assertion can only pass if the choice was really
        // saved and not left at its old value.
        String mode = AccountStore.current().themeMode().equals("light") ? "dark" : "light";
        // The settings button opens a modal dialog, so it is pressed later to keep invokeAndWait
        // from blocking.
        pressLater(edt(() -> button(window, Messages.get("tray.settings"))));
        waitFor(() -> findAnywhere(JTabbedPane.class, t -> true) != null);
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = findAnywhere(JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(1);
            // The theme combo is found by its first item being "dark", after switching to the
            // second tab.
            JComboBox<?> box = find(tabs, JComboBox.class, c -> "dark".equals(c.getItemAt(0))).get(0);
            box.setSelectedItem(mode);
            // Disposing the settings dialog and the window, then opening a new one, stands in for
            // a restart, so the mode has to come back from AccountStore.
            SwingUtilities.getWindowAncestor(tabs).dispose();
            window.dispose();
        });
        window = open(account);
        assertEquals(mode, AccountStore.current().themeMode());
        // The reopened window's theme must be the one resolved from the stored mode and accent,
        // not only the stored string.
        assertEquals(Theme.resolve(mode, AccountStore.current().accent()).background,
                this.<Theme>field(window, "theme").background);
    }

    @Test
    void contactAddedOnTheCardIsOfferedByTheComposersPicker() throws Exception {
        window = open(account);
        edt(() -> button(window, Messages.get("contacts.title"))).doClick();
        // Adding opens a modal ContactDialog, hence the delayed press.
        pressLater(edt(() -> button(window, Messages.get("contacts.add"))));
        waitFor(() -> dialog(ContactDialog.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            ContactDialog dialog = dialog(ContactDialog.class);
            // Pressing add-email first creates the email field that emailFields.get(0) reads next.
            button(dialog.getContentPane(), Messages.get("contactdialog.add-email")).doClick();
            try {
                // The checked reflection exception is wrapped because a Runnable cannot throw it.
                this.<JTextField>field(dialog, "firstNameField").setText("Mojca");
                this.<List<JTextField>>field(dialog, "emailFields").get(0).setText("mojca@example.com");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            button(dialog.getContentPane(), Messages.get("contactdialog.save")).doClick();
        });
        // Waits until the saved contact shows up in the window's contactMap before the composer is
        // opened, so its picker can offer it.
        waitFor(() -> this.<Object>fieldQuiet("contactMap").toString().contains("mojca@example.com"));
        pressLater(edt(() -> button(window, Messages.get("compose.title.new"))));
        waitFor(() -> dialog(ComposeDialog.class) != null);
        Thread.sleep(500);
        // The picker button is found by tooltip and pressed later, since it may open a modal
        // chooser.
        SwingUtilities.invokeLater(() -> button(dialog(ComposeDialog.class),
                Messages.get("compose.pick-contact-tip")).doClick());
        // Passes once any showing list holds an entry whose text contains the new address.
        waitFor(() -> findAnywhere(JList.class, l -> java.util.stream.IntStream.range(0, l.getModel().getSize())
                .anyMatch(i -> String.valueOf(l.getModel().getElementAt(i)).contains("mojca@example.com"))) != null);
    }

    /**
     * Wraps reflection failures as unchecked so it can be called inside BooleanSupplier lambdas.
     */
    private <T> T fieldQuiet(String name) {
        try {
            return field(window, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void searchFindsAMessageBySubject() throws Exception {
        deliver("Sestanek v petek");
        deliver("Račun za december");
        window = open(account);
        // The second subject showing up means the first load of the INBOX is done.
        waitFor(() -> fieldQuiet("currentMessages").toString().contains("Račun"));
        MailView list = field(window, "list");
        // The first ClearableTextField inside the list is its search box.
        SwingUtilities.invokeAndWait(() -> find(list, ClearableTextField.class, f -> true).get(0).setText("Sestanek"));
        waitFor(() -> {
            // Selecting everything and reading the selection is how these tests read the visible
            // rows; rows the search filters out are expected to stay unselected.
            list.selectAll();
            List<MailMessage> rows = list.getSelectedMessages();
            return rows.size() == 1 && "Sestanek v petek".equals(rows.get(0).subject());
        });
    }

    @Test
    void dragOntoASidebarFolderMovesTheMessageOnTheServer() throws Exception {
        // Created before the window opens, so the sidebar lists the folder on its first load.
        server.createFolder("Projekti");
        deliver("Načrt");
        window = open(account);
        waitFor(() -> fieldQuiet("currentMessages").toString().contains("Načrt"));
        FolderPanel folders = field(window, "folderPanel");
        waitFor(() -> row(folders, "Projekti") != null);
        List<MailMessage> dragged = shown();
        boolean dropped = edt(() -> {
            Component row = row(folders, "Projekti");
            // Builds the transferable a drag would carry and hands it straight to the row's
            // TransferHandler, with no real drag gesture.
            MessageTransferable payload = new MessageTransferable(field(window, "list"), dragged);
            return ((javax.swing.JComponent) row).getTransferHandler()
                    .importData(new TransferHandler.TransferSupport(row, payload));
        });
        assertTrue(dropped);
        waitFor(() -> {
            try {
                // Both checks are needed: the message must arrive in Projekti and leave INBOX,
                // which tells a move from a copy.
                return server.loadMessages("Projekti", 10).size() == 1 && server.loadMessages("INBOX", 10).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void pendingMoveToALocalFolderCompletesAndRemovingTheFolderMovesItBack() throws Exception {
        deliver("Pogodba");
        window = open(account);
        waitFor(() -> fieldQuiet("currentMessages").toString().contains("Pogodba"));
        MailMessage message = shown().get(0);
        // Opens the default cache database directly, to see what the window wrote to it.
        LocalMailCache cache = new LocalMailCache(LocalMailCache.defaultDatabasePath());
        // The star is set and confirmed stored before the move, so the move has a mark to carry.
        SwingUtilities.invokeAndWait(() -> window.onStarColorSet(message, "red"));
        waitFor(() -> {
            try {
                return cache.listMarks().stream().anyMatch(m -> "red".equals(m.starColor()));
            } catch (java.io.IOException e) {
                return false;
            }
        });
        SwingUtilities.invokeAndWait(() -> window.moveToLocal(message));
        // The star colour follows the message into the local folder.
        waitFor(() -> {
            try {
                return server.loadMessages("INBOX", 10).isEmpty() && cache.localMessagesByFolder().values().stream()
                        .flatMap(List::stream).anyMatch(m -> "Pogodba".equals(m.subject()))
                        && cache.listMarks().stream().anyMatch(m -> m.accountId().equals(account.id())
                        && m.folder().startsWith("local:") && "red".equals(m.starColor()));
            } catch (Exception e) {
                return false;
            }
        });
        // Removing the local folder (its row's context menu) with "move back" puts the message in the Inbox again.
        FolderPanel folders = field(window, "folderPanel");
        String local = Messages.get("folder.local-fallback");
        waitFor(() -> row(folders, local) != null);
        // A popup press on the local folder's row opens its context menu.
        SwingUtilities.invokeAndWait(() -> press(row(folders, local), true));
        waitFor(() -> findAnywhere(javax.swing.JMenuItem.class, m -> true) != null);
        // Takes the first menu item found, which this test expects to be the remove entry; it
        // opens a confirmation dialog, so it is pressed later.
        pressLater(edt(() -> findAnywhere(javax.swing.JMenuItem.class, m -> true)));
        waitFor(() -> dialog(javax.swing.JDialog.class) != null);
        // The button labelled with the remove title is the choice that moves the messages back.
        SwingUtilities.invokeAndWait(() -> button(dialog(javax.swing.JDialog.class), Messages.get("folders.remove-title")).doClick());
        waitFor(() -> {
            try {
                // Back in the Inbox, it is still starred.
                List<MailMessage> inbox = server.loadMessages("INBOX", 10);
                // A flagged message in INBOX shows the star came back with it, and no local folder
                // may remain in the window's list.
                return inbox.size() == 1 && inbox.get(0).flagged() && !this.<List<si.bridaren.mail.MailFolder>>fieldQuiet(
                        "folders").stream().anyMatch(si.bridaren.mail.MailFolder::isLocal);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void scheduledMessageIsSentByTheSenderTheWindowStarts() throws Exception {
        // Contact.create supplies a fresh id, time zone and timestamps, which the full constructor
        // reuses alongside a name and address.
        Contact c = Contact.create();
        Contact bor = new Contact(c.id(), "Bor", "", "", "", List.of("bor@example.org"), List.of(), List.of(),
                List.of(), c.timeZone(), List.of(), List.of(), "", "", "", "", "", "", "", "", c.createdAt(),
                c.updatedAt());
        // Saved before the window opens, so the scheduled message's recipient can be resolved.
        new ContactStore(ContactStore.defaultDatabasePath()).saveContact(bor);
        long now = System.currentTimeMillis();
        // The time in the id keeps it unique in the shared store. A ONCE message at 09:00 is
        // expected to go out as soon as the window starts its sender.
        new ScheduledStore(ScheduledStore.defaultDatabasePath()).saveMessage(new ScheduledMessage("once-" + now,
                "Once", List.of(bor.getId()), account.id(), account.email(), "Poročilo", "Body",
                ScheduledMessage.Recurrence.ONCE, "09:00", null, null, null, null, true, now, now));
        window = open(account);
        // No mail was delivered before this one, so one received message is exactly the scheduled
        // send.
        waitFor(() -> mail.getReceivedMessages().length == 1);
    }

    @Test
    void messageMadeInTheScheduledListIsSavedWithItsNextRunOnceABadTimeIsRefused() throws Exception {
        Contact bor = Contact.create();
        new ContactStore(ContactStore.defaultDatabasePath()).saveContact(bor);
        window = open(account);
        edt(() -> button(window, Messages.get("scheduled.list.title"))).doClick();
        waitFor(() -> dialog(ScheduledMessagesDialog.class) != null);
        pressLater(edt(() -> button(dialog(ScheduledMessagesDialog.class), Messages.get("scheduled.list.new"))));
        waitFor(() -> findAnywhere(ScheduledMessagesDialog.Form.class, f -> true) != null);
        ScheduledMessagesDialog.Form form = edt(() -> findAnywhere(ScheduledMessagesDialog.Form.class, f -> true));
        // The nanoTime suffix keeps the template name unique, because the default ScheduledStore
        // database outlives each test.
        String name = "Dnevno " + System.nanoTime();
        SwingUtilities.invokeAndWait(() -> {
            form.name.setText(name);
            // Selects the row whose index matches the saved contact's place in the form's people
            // list.
            form.recipients.setSelectedIndex(form.people.stream().map(Contact::getId).toList().indexOf(bor.getId()));
            form.recurrence.setSelectedItem(ScheduledMessage.Recurrence.YEARLY);
            // Index 14 picks day 15, the value the assertion expects below.
            form.day.setSelectedIndex(14);
            form.month.setSelectedItem(3);
            // An impossible time first, to check that saving is refused and the form stays open.
            form.time.setText("25:99");
        });
        pressLater(edt(() -> button(SwingUtilities.getWindowAncestor(form), Messages.get("scheduled.form.save"))));
        String refusal = Messages.get("scheduled.form.invalid-time", "25:99");
        waitFor(() -> findAnywhere(javax.swing.JTextArea.class, a -> refusal.equals(a.getText())) != null);
        // Dismissing the error with OK must leave the form showing, as the next wait checks.
        pressLater(edt(() -> findAnywhere(AbstractButton.class, b -> Messages.get("dialogs.ok").equals(b.getText()))));
        waitFor(form::isShowing);
        SwingUtilities.invokeAndWait(() -> form.time.setText("07:30"));
        pressLater(edt(() -> button(SwingUtilities.getWindowAncestor(form), Messages.get("scheduled.form.save"))));
        ScheduledStore store = new ScheduledStore(ScheduledStore.defaultDatabasePath());
        waitFor(() -> findAnywhere(JList.class, l -> java.util.stream.IntStream.range(0, l.getModel().getSize())
                .anyMatch(i -> l.getModel().getElementAt(i) instanceof ScheduledMessage m && name.equals(m.getTemplateName()))) != null);
        // Read back from the store and deleted at once, so the shared database does not keep test
        // entries.
        ScheduledMessage saved = store.loadMessages().stream().filter(m -> name.equals(m.getTemplateName())).findFirst().get();
        store.deleteMessage(saved.getId());
        // Six values in one list give a single assertion that reports every mismatch. The next run
        // is recomputed from the saved modified time, so it must equal what the save computed.
        assertEquals(List.of(List.of(bor.getId()), account.id(), "07:30", 15, 3,
                        ScheduledMessage.computeNextRun(ScheduledMessage.Recurrence.YEARLY, "07:30", 15, 3, saved.getModified())),
                List.of(saved.getRecipients(), saved.getAccountId(), saved.getTime(), saved.getDay(),
                        saved.getMonth(), saved.getNextRun()));
    }

    @Test
    void savedSearchBecomesASidebarEntryThatFindsTheMessage() throws Exception {
        MailView list = searchForSestanek();
        // Saving a search opens a modal dialog that asks for a name.
        pressLater(edt(() -> button(list, Messages.get("messagelist.save-search"))));
        waitFor(() -> dialog(javax.swing.JDialog.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JDialog ask = dialog(javax.swing.JDialog.class);
            find(ask, ClearableTextField.class, f -> true).get(0).setText("Sestanki");
            button(ask, Messages.get("dialogs.yes")).doClick();
        });
        FolderPanel folders = field(window, "folderPanel");
        waitFor(() -> row(folders, "Sestanki") != null);
        // The file is written in the background, after the row appears.
        waitFor(() -> AccountStore.loadSavedSearches(AccountStore.savedSearchesPath()).stream()
                .anyMatch(s -> s.name().equals("Sestanki") && s.criteria().text().equals("Sestanek")));
        // A plain press on the saved search's row opens it in the list.
        SwingUtilities.invokeAndWait(() -> press(row(folders, "Sestanki"), false));
        // Two messages, because the body-only match must be found as well as the subject match.
        waitFor(() -> this.<List<MailMessage>>fieldQuiet("currentMessages").size() == 2);
        // The sorted subject list makes the check independent of row order.
        assertEquals(List.of("Kosilo", "Sestanek v petek"), edt(() -> shown(list)));
        // New mail that matches comes into the open saved search.
        GreenMailUtil.sendTextEmail("ana@example.com", "bor@example.com", "Večerja", "Sestanek se je zavlekel.",
                mail.getSmtp().getServerSetup());
        // New mail that matches only in its body must join the open saved search.
        waitFor(() -> List.of("Kosilo", "Sestanek v petek", "Večerja").equals(shown(list)));
    }

    @Test
    void newMailKeepsTheSearchShowingItsMatches() throws Exception {
        MailView list = searchForSestanek();
        waitFor(() -> List.of("Kosilo", "Sestanek v petek").equals(shown(list)));
        // The new mail reloads the list; it too has the text only in its body.
        GreenMailUtil.sendTextEmail("ana@example.com", "bor@example.com", "Večerja", "Sestanek se je zavlekel.",
                mail.getSmtp().getServerSetup());
        // Four loaded messages show the reload took in the new mail, while the filter still shows
        // only the three matches.
        waitFor(() -> this.<List<MailMessage>>fieldQuiet("currentMessages").size() == 4
                && List.of("Kosilo", "Sestanek v petek", "Večerja").equals(shown(list)));
    }

    /** Opens the window on two messages with "Sestanek" and one without, and types it into the search field. */
    private MailView searchForSestanek() throws Exception {
        // Two subjects, one containing the search text, plus a third message added below.
        deliver("Sestanek v petek");
        deliver("Račun za december");
        // The text is only in this one's body, which the listed headers do not carry.
        GreenMailUtil.sendTextEmail("ana@example.com", "bor@example.com", "Kosilo", "Sestanek je ob desetih.",
                mail.getSmtp().getServerSetup());
        window = open(account);
        // All three must be loaded before the search text is typed.
        waitFor(() -> this.<List<MailMessage>>fieldQuiet("currentMessages").size() == 3);
        MailView list = field(window, "list");
        SwingUtilities.invokeAndWait(() -> find(list, ClearableTextField.class, f -> true).get(0).setText("Sestanek"));
        return list;
    }

    /** The subjects of the list's rows, sorted (on the EDT). */
    private static List<String> shown(MailView list) {
        // Changes the list's selection as a side effect, so callers run it on the EDT.
        list.selectAll();
        return list.getSelectedMessages().stream().map(MailMessage::subject).sorted().toList();
    }
}
