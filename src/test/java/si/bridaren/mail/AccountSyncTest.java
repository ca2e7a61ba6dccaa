/*
 * Drives AccountSync against an in-process GreenMail SMTP and IMAP server on dynamic loopback
 * ports with plain connections, so mail sent through the account lands in the same user's inbox.
 * Each test gets a fresh server, user and AccountSync, which are closed and stopped afterwards.
 * The tests cover credential checks, loading headers and then the full message, flags, search,
 * move, folder counts, delete, and push notification of new mail. A one-connection fake SMTP
 * server is used to tell a refused send from one whose delivery is unknown.
 */
package si.bridaren.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** AccountSync against GreenMail on loopback (security "none"). */
class AccountSyncTest {
    private GreenMail mail;
    private GreenMailUser user;
    private AccountSync sync;

    @BeforeEach
    void startServer() {
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mail.start();
        user = mail.setUser("ana@example.com", "ana@example.com", "secret");
        sync = new AccountSync(account("secret", mail.getSmtp().getPort()));
    }

    @AfterEach
    void stopServer() {
        sync.close();
        mail.stop();
    }

    /**
     * Only the password and the SMTP port vary. IMAP always points at GreenMail, security is none,
     * and the other values are fixed.
     */
    private MailAccount account(String password, int smtpPort) {
        return new MailAccount("acc-1", "Test", "ana@example.com", password, "127.0.0.1",
                mail.getImap().getPort(), "127.0.0.1", smtpPort, "none", 0, false);
    }

    private void send(String subject, List<Attachment> attachments) throws Exception {
        // The recipient is the account's own address, so every send lands in the GreenMail inbox
        // that the loads read.
        sync.send("Ana <ana@example.com>", "", "", subject, "Zdravo", attachments, "", null);
    }

    @Test
    void testConnectionAcceptsTheRightPasswordOnly() throws Exception {
        // Each check uses a fresh AccountSync built without an account and passes the account to
        // testConnection instead.
        assertTrue(new AccountSync().testConnection(account("secret", mail.getSmtp().getPort())));
        assertFalse(new AccountSync().testConnection(account("wrong", mail.getSmtp().getPort())));
    }

    @Test
    void sentAttachmentIsFoundInInboxThroughTheLoadPath() throws Exception {
        byte[] data = "prva\ndruga\n".getBytes(StandardCharsets.US_ASCII);
        send("Poročilo", List.of(new Attachment("r.txt", "text/plain", data.length, data)));
        // Delivery is asynchronous, so the test waits up to five seconds for one message before
        // reading the inbox.
        assertTrue(mail.waitForIncomingEmail(5000, 1));

        // loadMessages gives headers only: the subject and the attachment flag are filled in, but
        // the plain body stays null until loadMessage fetches the full message.
        MailMessage header = sync.loadMessages("INBOX", 10).get(0);
        assertEquals("acc-1", header.accountId());
        assertEquals("Poročilo", header.subject());
        assertTrue(header.hasAttachments());
        assertNull(header.plainBody());
        MailMessage full = sync.loadMessage(header);
        assertEquals("Zdravo", full.plainBody().strip());
        assertEquals("r.txt", full.attachments().get(0).fileName());
        // The part path List.of(0) leads to the attachment, whose raw bytes must equal the data
        // that was sent.
        assertArrayEquals(data, sync.loadPart(header, List.of(0)));
        // Loading did not mark it read.
        assertFalse(sync.loadMessages("INBOX", 10).get(0).read());
    }

    @Test
    void flagSearchMoveAndDelete() throws Exception {
        // The Archive folder is created directly on the server before the move targets it.
        mail.getManagers().getImapHostManager().createMailbox(user, "Archive");
        send("Alpha", List.of());
        send("Beta", List.of());
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MailMessage alpha = sync.search("INBOX", new SearchFilter("Alpha", "acc-1", "", null, null, null, null, null, null)).get(0);
        assertEquals("Alpha", alpha.subject());
        // The same text with account id acc-2 matches nothing, so the filter's account must match
        // this sync's acc-1.
        assertTrue(sync.search("INBOX", new SearchFilter("Alpha", "acc-2", "", null, null, null, null, null, null)).isEmpty());

        sync.setSeen(List.of(alpha), true);
        sync.setFlagged(List.of(alpha), true);
        // move returns the message as it now stands in Archive. Its id matches what loadMessages
        // reports there, and the seen and flagged flags are carried over.
        MailMessage moved = sync.move(List.of(alpha), "Archive").get(0);
        assertEquals("Archive", moved.folderPath());
        MailMessage archived = sync.loadMessages("Archive", 0).get(0);
        assertEquals(moved.id(), archived.id());
        assertTrue(archived.read() && archived.flagged());

        // Slot 3 is the total, slot 4 the unread count.
        MailFolder2 inbox = sync.listFolders().stream().filter(f -> f.path().equals("INBOX")).findFirst().orElseThrow();
        // Beta is the only message left in INBOX and it is unread, which gives 1 and 1.
        assertEquals(1, inbox.total());
        assertEquals(1, inbox.unread());
        assertEquals("INBOX", inbox.specialUse());

        // Deleting the moved message leaves Archive empty.
        sync.delete(List.of(moved));
        assertTrue(sync.loadMessages("Archive", 0).isEmpty());
    }

    @Test
    void watchReportsNewMail() throws Exception {
        AccountSync.start();
        BlockingQueue<List<MailMessage>> arrived = new LinkedBlockingQueue<>();
        // Each batch of new messages the watcher reports is put on the queue, so the test thread
        // can wait for it with a timeout.
        sync.watch((accountId, folder, messages) -> arrived.add(messages));
        Thread.sleep(1100); // isWatching probes the line only after a quiet second; asking must not end the watch
        assertTrue(sync.isWatching());
        send("Novo", List.of());
        // The test waits up to ten seconds for the push; a null result means nothing arrived in
        // time.
        List<MailMessage> messages = arrived.poll(10, TimeUnit.SECONDS);
        assertNotNull(messages);
        assertEquals("Novo", messages.get(0).subject());
    }

    @Test
    void onlyAFailureAfterDataIsUnknown() throws Exception {
        // A recipient refused with 550 fails before any message data is sent, so the send is known
        // not to have been delivered.
        Exception refused = assertThrows(Exception.class, () -> new AccountSync(account("secret", fakeSmtp(true)))
                .send("bob@example.com", "", "", "S", "B", List.of(), "", null));
        assertFalse(AccountSync.isDeliveryUnknown(refused));
        // Here the server accepts the data and then closes the connection without a final reply,
        // which leaves delivery unknown.
        Exception lost = assertThrows(Exception.class, () -> new AccountSync(account("secret", fakeSmtp(false)))
                .send("bob@example.com", "", "", "S", "B", List.of(), "", null));
        assertTrue(AccountSync.isDeliveryUnknown(lost));
    }

    /** One-connection SMTP server: refuses the recipient, or drops the line after the data. */
    private static int fakeSmtp(boolean refuseRecipient) throws Exception {
        // The server listens on loopback with port 0 and a backlog of 1. The system picks the
        // port, which is returned for use as the account's SMTP port.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // try-with-resources closes both the listening socket and the single accepted
            // connection, so the server serves exactly once.
            try (server; Socket socket = server.accept()) {
                var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = socket.getOutputStream();
                out.write("220 fake\r\n".getBytes(StandardCharsets.ISO_8859_1));
                for (String line; (line = in.readLine()) != null; ) {
                    // Every command is answered with 250, except RCPT when refusing (550) and DATA
                    // (354).
                    String command = line.toUpperCase();
                    String reply = command.startsWith("RCPT") && refuseRecipient ? "550 no such user"
                            : command.startsWith("DATA") ? "354 go on" : "250 ok";
                    out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    if (command.startsWith("DATA")) {
                        // Lines are read up to the lone dot that ends the message. The thread then
                        // returns without a reply, which closes the connection.
                        for (String data; (data = in.readLine()) != null && !data.equals("."); ) { }
                        return;
                    }
                }
            } catch (Exception ignored) {
                // The client has gone.
            }
        });
        // As a daemon, the thread cannot keep the JVM running if no client ever connects.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
