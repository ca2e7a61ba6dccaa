/*
 * Shared harness for MailWindow tests, plus tests of its mail jobs: reading, deleting, replying,
 * forwarding, threads, drafts, snoozing, stars, local folders, encryption and queued sending. The
 * static helpers startWithAna, open, closeWindows, edt and waitFor are reused by
 * MailWindowSettingsTest. Before each test a GreenMail server starts, one message is delivered to
 * the test account and a window opens, so most tests begin with delivered() waiting for that
 * single row. edt runs work on the event dispatch thread and rethrows its exception on the test
 * thread; waitFor polls a condition there. Private MailWindow fields and methods are reached by
 * reflection, so renaming them breaks these tests at run time.
 */
package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import si.bridaren.config.CertificateStore;
import si.bridaren.crypto.Account;
import si.bridaren.crypto.MessageEncryptor;
import si.bridaren.mail.AccountSync;
import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

/** The main window's mail jobs against GreenMail on loopback (run under xvfb). */
@Timeout(120)
class MailWindowTest {
    private GreenMail mail;
    private MailAccount account;
    private AccountSync server;
    private MailWindow window;

    @BeforeEach
    void start() throws Exception {
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        account = startWithAna(mail);
        server = new AccountSync(account);
        // Sent before the window opens, so the first load lists exactly this one message.
        GreenMailUtil.sendTextEmail("ana@example.com", "Bor <bor@example.com>", "Kosilo jutri", "Ob dvanajstih?",
                mail.getSmtp().getServerSetup());
        window = open(account);
    }

    /** Starts GreenMail with Ana's mailbox and returns her account on it. */
    static MailAccount startWithAna(GreenMail mail) {
        // The server has to be running before the mailbox user is added.
        mail.start();
        mail.setUser("ana@example.com", "ana@example.com", "secret");
        // The nanoTime id keeps accounts apart in stores that persist from one test to the next,
        // such as the cache's marks.
        return new MailAccount("acc-" + System.nanoTime(), "Ana", "ana@example.com", "secret", "127.0.0.1",
                mail.getImap().getPort(), "127.0.0.1", mail.getSmtp().getPort(), "none", 0, false);
    }

    static MailWindow open(MailAccount... accounts) throws Exception {
        // Built on the EDT, then shown with invokeAndWait, so the window is showing by the time
        // open returns.
        MailWindow w = edt(() -> new MailWindow(true, List.of(accounts), List.of()));
        SwingUtilities.invokeAndWait(() -> w.refreshAndShow(false, false));
        return w;
    }

    @AfterEach
    void stop() throws Exception {
        closeWindows();
        server.close();
        mail.stop();
    }

    /**
     * Disposes every window and stops each main window's queue timer and scheduled sender, which
     * would otherwise keep running the shared queue for an account a later test does not have, and
     * closes its accounts, whose IDLE watch would keep trying the stopped server.
     */
    @SuppressWarnings("unchecked")
    static void closeWindows() throws Exception {
        // The private fields are looked up once, outside the EDT loop.
        Field timer = MailWindow.class.getDeclaredField("pendingTimer");
        Field sender = MailWindow.class.getDeclaredField("scheduledSender");
        Field syncs = MailWindow.class.getDeclaredField("syncs");
        timer.setAccessible(true);
        sender.setAccessible(true);
        syncs.setAccessible(true);
        // Syncs are gathered on the EDT but closed afterwards on the calling thread, so closing
        // connections does not hold up the EDT.
        List<AccountSync> open = new java.util.ArrayList<>();
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof MailWindow main) {
                    // Either may be null when a window never started its timer or sender.
                    if (timer.get(main) != null) ((javax.swing.Timer) timer.get(main)).stop();
                    if (sender.get(main) != null) ((si.bridaren.schedule.ScheduledSender) sender.get(main)).stop();
                    open.addAll(((Map<String, AccountSync>) syncs.get(main)).values());
                }
                // Every window is disposed, dialogs included, not only main windows.
                w.dispose();
            }
            return null;
        });
        open.forEach(AccountSync::close);
    }

    /**
     * One-element arrays carry the result and the exception out of the lambda. An exception,
     * checked or not, is rethrown unchanged on the caller's thread. invokeAndWait throws if called
     * from the EDT itself, so this is for the test thread only.
     */
    static <T> T edt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /**
     * The condition is always tried at least once, and each try runs on the EDT. The 30-second
     * deadline is checked only after a false result, so a timeout fails through assertTrue, well
     * inside the class's 120-second limit.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!edt(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field f = MailWindow.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(window);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the window's queue timer runs. */
    private void runDueOperations() throws Exception {
        // Runs the queue step at once, so tests need not wait for the timer.
        java.lang.reflect.Method run = MailWindow.class.getDeclaredMethod("runDueOperations");
        run.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                run.invoke(window);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private List<si.bridaren.config.LocalMailCache.MessageMarks> marks(si.bridaren.config.LocalMailCache cache) {
        try {
            // Filtered to this test's account because the cache is shared. An IOException reads as
            // no marks, so waitFor keeps polling.
            return cache.listMarks().stream().filter(m -> m.accountId().equals(account.id())).toList();
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    private MailMessage delivered() throws Exception {
        // Exactly one row is expected, the message sent in start.
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 1);
        return edt(() -> this.<List<MailMessage>>field("currentMessages").get(0));
    }

    private String readerSubject() {
        MailMessage shown = this.<MessageView2>field("reader").getCurrentMessage();
        // Null when the reader shows nothing.
        return shown == null ? null : shown.subject();
    }

    private static ComposeDialog composer() {
        for (Window w : Window.getWindows()) {
            if (w instanceof ComposeDialog dialog && w.isShowing()) return dialog;
        }
        return null;
    }

    /**
     * Unlike the list-returning search in MailWindowSettingsTest, this returns the first
     * depth-first match or null.
     */
    private static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens a composer by the job, presses Send and waits until GreenMail holds the subject for the recipients. */
    private void sendComposed(Runnable job, String subject, String recipients) throws Exception {
        // The job opens the composer, so it runs later. Send is also pressed later, because it may
        // block the EDT.
        SwingUtilities.invokeLater(job);
        waitFor(() -> composer() != null);
        SwingUtilities.invokeLater(() -> find(composer(), AbstractButton.class,
                b -> Messages.get("compose.send").equals(b.getText())).doClick());
        waitFor(() -> Arrays.stream(mail.getReceivedMessages()).anyMatch(m -> {
            try {
                return m.getSubject().equals(subject) && Arrays.toString(m.getAllRecipients()).equals(recipients);
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    void inboxListsTheMessageTheReaderShowsItAndDeleteMovesItToTrash() throws Exception {
        MailMessage message = delivered();
        SwingUtilities.invokeAndWait(() -> {
            // Selecting the row and calling onSingleSelected together stand in for a user's click.
            this.<MailView>field("list").selectMessage(message);
            window.onSingleSelected(message);
        });
        waitFor(() -> "Kosilo jutri".equals(readerSubject()));
        waitFor(() -> this.<MailView>field("list").getSelectedMessages().stream().allMatch(MailMessage::read));
        // "Check mail" reloads the folder and leaves the message in the reader.
        int generation = field("folderGeneration");
        java.lang.reflect.Method syncNow = MailWindow.class.getDeclaredMethod("syncNow");
        syncNow.setAccessible(true);
        // Invoked from the test thread, not the EDT.
        syncNow.invoke(window);
        waitFor(() -> this.<Integer>field("folderGeneration") > generation);
        assertEquals("Kosilo jutri", edt(this::readerSubject));
        SwingUtilities.invokeAndWait(() -> window.delete(message));
        waitFor(() -> {
            try {
                // Deleting is expected to move the message to Trash, not remove it outright.
                return server.loadMessages("INBOX", 10).isEmpty() && server.loadMessages("Trash", 10).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void aDeleteThatCannotReachTheServerLeavesTheMessageListed() throws Exception {
        MailMessage message = delivered();
        // With the server stopped, the delete's move cannot succeed.
        mail.stop();
        SwingUtilities.invokeAndWait(() -> window.delete(message));
        // The failed move puts the row back, and the reload that cannot reach the server keeps it.
        Field shown = ImportantMessageButton.class.getDeclaredField("messages");
        shown.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> errors = (Map<String, String>) shown.get(field("important"));
        waitFor(() -> errors.containsKey("mutation") && errors.containsKey(account.id()));
        // Half a second lets the failed move and the reload settle before the toast and the list
        // are checked.
        Thread.sleep(500);
        assertTrue(edt(() -> !this.<ToastPanel>field("toast").undo()), "the move's toast is gone");
        assertEquals(List.of(message.subject()),
                edt(() -> this.<List<MailMessage>>field("currentMessages").stream().map(MailMessage::subject).toList()));
    }

    @Test
    void aDraftIsListedOnceWhileTheServersDraftsCannotBeLoaded() throws Exception {
        delivered();
        server.createFolder("Drafts");
        si.bridaren.config.LocalMailCache cache = field("cache");
        cache.saveDraft(new si.bridaren.config.LocalMailCache.ComposeDraft("c1", "bor@example.com", "", "", "Osnutek",
                "Telo", account.id(), account.email(), "Ana", System.currentTimeMillis(), List.of(), null));
        try {
            // The folders are listed again, now with Drafts.
            edt(() -> this.<Map<String, ?>>field("fetchedFolders").remove(account.id()));
            SwingUtilities.invokeAndWait(() -> window.onFolderSelected("DRAFTS"));
            Map<String, List<MailMessage>> loads = field("folderCache");
            waitFor(() -> loads.containsKey("DRAFTS"));
            List<MailMessage> before = edt(() -> loads.get("DRAFTS"));
            mail.stop();
            SwingUtilities.invokeAndWait(() -> window.onFolderSelected("DRAFTS"));
            // Compared by identity, so any newly stored list counts as a finished reload, even one
            // with equal contents.
            waitFor(() -> loads.get("DRAFTS") != before);
            // The local draft must appear once, not once from the cache and again from the server.
            assertEquals(List.of("Osnutek"), edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                    .map(MailMessage::subject).toList()));
        } finally {
            // The cache is shared by the tests that follow.
            cache.deleteDraft("c1");
        }
    }

    @Test
    void aReplyReachesTheSender() throws Exception {
        // A mailbox for the recipient, so GreenMail accepts and keeps the reply.
        mail.setUser("bor@example.com", "bor@example.com", "secret");
        MailMessage message = delivered();
        sendComposed(() -> window.reply(message), "Re: Kosilo jutri", "[bor@example.com]");
        // The first received message is the one delivered in start.
        MimeMessage original = mail.getReceivedMessages()[0];
        MimeMessage reply = Arrays.stream(mail.getReceivedMessages())
                .filter(m -> GreenMailUtil.getHeaders(m).contains("In-Reply-To")).findFirst().orElseThrow();
        assertEquals(original.getMessageID(), reply.getHeader("In-Reply-To")[0]);
        assertEquals("Ana <ana@example.com>", reply.getFrom()[0].toString());
        waitFor(() -> {
            try {
                return server.loadMessages("Sent", 10).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The copy filed in Sent must be marked read.
        assertTrue(server.loadMessages("Sent", 10).get(0).read());
    }

    @Test
    void aSelectedReplyShowsItsThreadWithEveryBody() throws Exception {
        delivered();
        String first = mail.getReceivedMessages()[0].getMessageID();
        // r2 lists the original and r1 in References, so all three messages form one thread.
        server.append("INBOX", ("From: bor@example.com\r\nSubject: Re: Kosilo jutri\r\nMessage-ID: <r1@example.com>\r\n"
                + "In-Reply-To: " + first + "\r\n\r\nVelja.\r\n").getBytes(), false);
        server.append("INBOX", ("From: ana@example.com\r\nSubject: Re: Kosilo jutri\r\nMessage-ID: <r2@example.com>\r\n"
                + "In-Reply-To: <r1@example.com>\r\nReferences: " + first + " <r1@example.com>\r\n\r\nDogovorjeno.\r\n")
                .getBytes(), false);
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 3);
        MailMessage last = edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .filter(m -> m.messageId().contains("r2@")).findFirst().orElseThrow());
        SwingUtilities.invokeAndWait(() -> {
            this.<MailView>field("list").selectMessage(last);
            window.onSingleSelected(last);
        });
        waitFor(() -> find(window, javax.swing.JLabel.class,
                l -> Messages.get("messageview.thread-count", 3).equals(l.getText())) != null);
        Field shown = MessageView2.class.getDeclaredField("threadMessages");
        shown.setAccessible(true);
        List<?> thread = edt(() -> (List<?>) shown.get(field("reader")));
        // Every thread member's body must be loaded, not only the selected one.
        assertTrue(thread.stream().allMatch(m -> ((MailMessage) m).plainBody() != null), thread.toString());
    }

    @Test
    void aThreadMemberRemovedElsewhereLeavesTheSelectedReplyReadable() throws Exception {
        MailMessage original = delivered();
        server.append("INBOX", ("From: bor@example.com\r\nSubject: Re: Kosilo jutri\r\nIn-Reply-To: "
                + mail.getReceivedMessages()[0].getMessageID() + "\r\n\r\nVelja.\r\n").getBytes(), false);
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 2);
        MailMessage reply = edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .filter(m -> m.subject().startsWith("Re:")).findFirst().orElseThrow());
        // The original disappears from the server after the window listed it but before the reply
        // is opened.
        server.delete(List.of(original));
        SwingUtilities.invokeAndWait(() -> {
            this.<MailView>field("list").selectMessage(reply);
            window.onSingleSelected(reply);
        });
        waitFor(() -> {
            MailMessage shown = this.<MessageView2>field("reader").getCurrentMessage();
            return shown != null && shown.plainBody() != null && shown.plainBody().contains("Velja.");
        });
    }

    /** Adds Bor's account beside Ana's, files the mail in Ana's or Bor's INBOX and opens the window on both. */
    private MailMessage besideBor(boolean forBor, String raw, String subject) throws Exception {
        delivered();
        mail.setUser("bor@example.com", "bor@example.com", "secret");
        // A fixed id is enough here because this account exists only within this test.
        MailAccount bor = new MailAccount("acc-bor", "Bor", "bor@example.com", "secret", "127.0.0.1",
                mail.getImap().getPort(), "127.0.0.1", mail.getSmtp().getPort(), "none", 0, false);
        // A new sync is opened for the second mailbox and closed right after; the shared one stays
        // open for stop().
        AccountSync inbox = forBor ? new AccountSync(bor) : server;
        inbox.append("INBOX", raw.getBytes(), false);
        if (forBor) inbox.close();
        // Closes the window from start so a new one can open on both accounts.
        closeWindows();
        window = open(account, bor);
        // One message from each account's INBOX is expected in the list.
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 2);
        return edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .filter(m -> m.subject().equals(subject)).findFirst().orElseThrow());
    }

    @Test
    void replyAllSendsAsPrefilledAndKeepsAnotherAccountsAddress() throws Exception {
        MailMessage trip = besideBor(false, "From: Cene Kranjc <cene@example.com>\r\nTo: Ana <ana@example.com>\r\n"
                + "Cc: Bor <bor@example.com>\r\nSubject: Izlet\r\n\r\nGremo?\r\n", "Izlet");
        // Reply-all goes to the sender and the Cc, and keeps the second account's address although
        // that account is open in the same window.
        sendComposed(() -> window.replyAll(trip), "Re: Izlet", "[cene@example.com, bor@example.com]");
    }

    @Test
    void aForwardGoesFromTheReceivingAccountWithTheOriginalsAttachment() throws Exception {
        MailMessage menu = besideBor(true, "From: cene@example.com\r\nTo: bor@example.com\r\nSubject: Jedilnik\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nV prilogi.\r\n"
                + "--b\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=j.pdf\r\n\r\nPDF\r\n"
                + "--b--\r\n", "Jedilnik");
        // The expected subject comes from the forward prefix message.
        String subject = Messages.get("compose.fwd-prefix", "Jedilnik");
        SwingUtilities.invokeLater(() -> window.forward(menu));
        waitFor(() -> composer() != null);
        // A forward opens with no recipient, so one is set before sending.
        SwingUtilities.invokeAndWait(() -> composer().setToAddress("cene@example.com"));
        // The composer is already open, so the job does nothing.
        sendComposed(() -> { }, subject, "[cene@example.com]");
        MimeMessage sent = Arrays.stream(mail.getReceivedMessages())
                .filter(m -> GreenMailUtil.getWholeMessage(m).contains(subject)).findFirst().orElseThrow();
        // It must go out from the account that received the original.
        assertEquals("Bor <bor@example.com>", sent.getFrom()[0].toString());
        assertTrue(GreenMailUtil.getWholeMessage(sent).contains("filename=j.pdf"));
    }

    @Test
    void messagesWithTheSameServerIdBothReachTheLocalFolder() throws Exception {
        // Folders made in the same second share a UIDVALIDITY, so both first messages are "uidValidity:1";
        // these two are made early in a second.
        while (System.currentTimeMillis() % 1000 > 700) Thread.sleep(10);
        server.createFolder("A");
        server.createFolder("B");
        server.append("A", "From: cene@example.com\r\nSubject: Prvo\r\n\r\nBesedilo.\r\n".getBytes(), false);
        server.append("B", "From: cene@example.com\r\nSubject: Drugo\r\n\r\nBesedilo.\r\n".getBytes(), false);
        List<MailMessage> both = List.of(server.loadMessages("A", 1).get(0), server.loadMessages("B", 1).get(0));
        // Confirms the premise: both messages carry the same id.
        assertEquals(both.get(0).id(), both.get(1).id());
        SwingUtilities.invokeAndWait(() -> window.moveAllToLocal(both));
        si.bridaren.config.LocalMailCache cache = field("cache");
        String local = edt(() -> this.<List<si.bridaren.mail.MailFolder>>field("folders").stream()
                .filter(si.bridaren.mail.MailFolder::isLocal).findFirst().orElseThrow().getKey());
        waitFor(() -> {
            try {
                // Both subjects must arrive, so the second message must not be dropped as a
                // duplicate of the first.
                return cache.loadLocalMessages(local).stream().map(MailMessage::subject).sorted().toList()
                        .equals(List.of("Drugo", "Prvo"));
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    void aSnoozedMessageWakesBackIntoTheInboxWithoutItsMark() throws Exception {
        MailMessage message = delivered();
        server.append("INBOX", "From: cene@example.com\r\nSubject: Drugo\r\n\r\nBesedilo.\r\n".getBytes(), false);
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 2);
        MailMessage other = edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .filter(m -> m.subject().equals("Drugo")).findFirst().orElseThrow());
        // Snoozed for an hour, so only the forced wake below can bring it back.
        SwingUtilities.invokeAndWait(() -> window.snooze(message, System.currentTimeMillis() + 3_600_000));
        SwingUtilities.invokeAndWait(() -> {
            // Another message goes into the reader, so the test can check that the wake leaves it
            // there.
            this.<MailView>field("list").selectMessage(other);
            window.onSingleSelected(other);
        });
        si.bridaren.config.LocalMailCache cache = field("cache");
        // The snoozed message leaves the list and its mark is stored.
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 1 && !marks(cache).isEmpty());
        // Its wake time comes.
        cache.setSnooze(account.id(), message.folderPath(), message.id(), System.currentTimeMillis() - 1);
        // Runs the queue step directly, instead of waiting for the timer, now that the wake time
        // has passed.
        runDueOperations();
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 2 && marks(cache).isEmpty());
        // The wake reloads the folder and leaves the message being read in the reader.
        assertEquals("Drugo", readerSubject());
        // Once nothing is snoozed, the snoozed row must leave the sidebar.
        waitFor(() -> this.<List<si.bridaren.mail.MailFolder2>>field("sidebarRows").stream()
                .noneMatch(row -> si.bridaren.mail.FolderEntry.SNOOZED_ID.equals(row.path())));
    }

    @Test
    void aStarColourFollowsItsMessageToTheArchiveAndBack() throws Exception {
        MailMessage message = delivered();
        SwingUtilities.invokeAndWait(() -> window.onStarColorSet(message, "blue"));
        si.bridaren.config.LocalMailCache cache = field("cache");
        waitFor(() -> marks(cache).size() == 1);
        SwingUtilities.invokeAndWait(() -> window.archive(message));
        // The single mark now names Archive, so it moved with the message instead of being copied.
        waitFor(() -> marks(cache).size() == 1 && marks(cache).get(0).folder().equals("Archive"));
        // Undoing the archive through the toast brings the message back.
        SwingUtilities.invokeAndWait(() -> this.<ToastPanel>field("toast").undo());
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .anyMatch(m -> "blue".equals(m.previewText())) && marks(cache).size() == 1);
    }

    @Test
    void mailtoOpensAPrefilledComposer() throws Exception {
        delivered();
        // The command is "MAILTO:" followed by the mailto URI itself.
        window.handleCommand("MAILTO:mailto:cene@example.com?subject=Izlet");
        waitFor(() -> composer() != null);
        waitFor(() -> find(composer(), JTextField.class, f -> "Izlet".equals(f.getText())) != null
                && find(composer(), JTextField.class, f -> f.getText().contains("cene@example.com")) != null);
    }

    @Test
    void aSignedMessageInTheReaderTeachesItsKeyAndTheNoticeTrustsIt() throws Exception {
        delivered();
        // A new sender identity with a unique address, so earlier runs' stored keys cannot
        // interfere.
        Account bor = Account.create("Bor", "bor-" + System.nanoTime() + "@example.com");
        // The body is the encryptor's output for the sender's own key.
        GreenMailUtil.sendTextEmail("ana@example.com", bor.address(), "Podpisano",
                MessageEncryptor.encrypt(bor, List.of(bor.rsaPublicKey()), "", "Zdravo", null, List.of()),
                mail.getSmtp().getServerSetup());
        waitFor(() -> this.<List<MailMessage>>field("currentMessages").size() == 2);
        MailMessage signed = edt(() -> this.<List<MailMessage>>field("currentMessages").stream()
                .filter(m -> m.sender().contains(bor.address())).findFirst().orElseThrow());
        SwingUtilities.invokeAndWait(() -> {
            this.<MailView>field("list").selectMessage(signed);
            window.onSingleSelected(signed);
        });
        waitFor(() -> CertificateStore.findContact(bor.address()) != null);
        // Opening the message stores its key without pinning it, so the key is learned but not yet
        // trusted.
        assertNull(CertificateStore.pinnedSignerKey(bor.address()));
        waitFor(() -> find(window, AbstractButton.class,
                b -> Messages.get("messageview.key.confirm").equals(b.getText())) != null);
        SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class,
                b -> Messages.get("messageview.key.confirm").equals(b.getText())).doClick());
        // Pressing confirm pins exactly the sender's public key.
        assertEquals(bor.rsaPublicKey(), CertificateStore.pinnedSignerKey(bor.address()));
    }

    @Test
    void anEmlFileOpensInTheReader(@TempDir Path dir) throws Exception {
        Path eml = dir.resolve("pismo.eml");
        Files.writeString(eml, "From: Cene <cene@example.com>\r\nTo: ana@example.com\r\nSubject: Iz datoteke\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nVsebina.\r\n");
        // The command is "OPEN:" followed by the file path.
        window.handleCommand("OPEN:" + eml);
        waitFor(() -> "Iz datoteke".equals(readerSubject()));
    }

    @Test
    void aMessageSentLaterIsQueuedAndGoesOutWhenDue() throws Exception {
        delivered();
        window.handleCommand("MAILTO:mailto:cene@example.com");
        waitFor(() -> composer() != null);
        ComposeDialog dialog = edt(MailWindowTest::composer);
        // The send listener is called directly with a due time, bypassing the composer's controls.
        Field listener = ComposeDialog.class.getDeclaredField("sendListener");
        listener.setAccessible(true);
        // Due one and a half seconds from now, so it has to wait in the queue first.
        long due = System.currentTimeMillis() + 1500;
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((ComposeDialog.SendListener) listener.get(dialog)).onSend("cene@example.com", "", "", "Pozneje",
                        "Besedilo", List.of(), account.id(), account.email(), "Ana", due, false, null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        si.bridaren.config.LocalMailCache cache = field("cache");
        waitFor(() -> {
            try {
                // The queued send is stored as one operation in the cache.
                return cache.listOperations().size() == 1;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // Only the message from start has arrived so far; nothing was sent early.
        assertEquals(1, mail.getReceivedMessages().length);
        // Sleeps until 200 ms past the due time, then runs the queue directly.
        Thread.sleep(Math.max(0, due - System.currentTimeMillis()) + 200);
        runDueOperations();
        waitFor(() -> Arrays.stream(mail.getReceivedMessages()).anyMatch(m -> {
            try {
                return "Pozneje".equals(m.getSubject());
            } catch (Exception e) {
                return false;
            }
        }));
        // A send that went out must also leave the queue.
        waitFor(() -> {
            try {
                return cache.listOperations().isEmpty();
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
