/*
 * Tests ScheduledMessage.computeNextRun and drives ScheduledSender.pollDue against a local
 * GreenMail SMTP server. Recipients come from a ContactStore; schedules, retry rows and the send
 * log live in a ScheduledStore; the sender resolves account ids through a map lookup, so replacing
 * the map entry switches the SMTP server between polls. The sequence shows that a first failure
 * against a port with no listener queues each recipient for retry, that due retries send one
 * message per recipient, and that a ONCE schedule is disabled after it has sent.
 */
package si.bridaren.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import si.bridaren.mail.AccountSync;
import si.bridaren.mail.MailAccount;

class ScheduledSenderTest {

    /**
     * Epoch milliseconds for a local time on the given day of a fixed month in the system zone;
     * the assertions hold only if computeNextRun reads its HH:mm times in the same zone.
     */
    private static long at(int day, int hour, int minute) {
        return LocalDateTime.of(2026, 3, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void dailyAndOnceSchedulesAreComputed() {
        ScheduledMessage.Recurrence daily = ScheduledMessage.Recurrence.DAILY;
        // At 08:00 a daily 09:00 schedule next runs the same day at 09:00.
        assertEquals(at(10, 9, 0), ScheduledMessage.computeNextRun(daily, "09:00", null, null, at(10, 8, 0)));
        // A ONCE schedule asked at 10:00, after its 09:00 time, returns the current instant rather
        // than a time on the next day.
        assertEquals(at(10, 10, 0), ScheduledMessage.computeNextRun(ScheduledMessage.Recurrence.ONCE, "09:00", null, null, at(10, 10, 0)));
        ScheduledMessage sent = new ScheduledMessage("m", "", List.of(), "", "", "", "", daily, "09:00",
                null, null, null, null, true, 0, 0);
        // Asked exactly at 09:00 on day 10, the record form gives day 11 at 09:00, so the
        // scheduled instant itself is not run twice.
        assertEquals(at(11, 9, 0), ScheduledMessage.computeNextRun(sent, at(10, 9, 0)));
        // A fresh create() gives no next run, shown by null.
        assertNull(ScheduledMessage.computeNextRun(ScheduledMessage.create(), at(10, 9, 0)));
    }

    private static MailAccount account(int smtpPort) {
        // Only the SMTP port differs between the accounts built below.
        return new MailAccount("acc", "Me", "me@example.org", "secret", "127.0.0.1", 1, "127.0.0.1", smtpPort, "none", 0);
    }

    @Test
    void dueMessageGoesOnceToEachRecipientAndFailuresAreRetried(@TempDir Path dir) throws Exception {
        // Port 0 with dynamicPort lets GreenMail pick a free port, read back later through
        // getSmtp().getPort().
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        // A socket bound to a free loopback port and closed at once leaves a port with nothing
        // listening, so the first send attempt fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            mail.setUser("me@example.org", "me@example.org", "secret");
            int downPort = closed.getLocalPort();
            closed.close();
            ContactStore contacts = new ContactStore(dir.resolve("contacts.sqlite3"));
            Contact a = ContactStoreTest.sample();
            Contact b = Contact.create();
            b = new Contact(b.id(), "Bor", "", "", "", List.of("bor@example.org"), List.of(), List.of(), List.of(),
                    b.timeZone(), List.of(), List.of(), "", "", "", "", "", "", "", "", b.createdAt(), b.updatedAt());
            contacts.saveContact(a);
            contacts.saveContact(b);
            ScheduledStore store = new ScheduledStore(dir.resolve("scheduled.sqlite3"));
            long now = System.currentTimeMillis();
            store.saveMessage(new ScheduledMessage("daily", "Daily", List.of(a.getId(), b.getId()), "acc",
                    "me@example.org", "Report", "Body", ScheduledMessage.Recurrence.DAILY, "00:00", null, null, null,
                    ScheduledMessage.computeNextRun(ScheduledMessage.Recurrence.DAILY, "00:00", null, null, now), true, now, now));

            Map<String, AccountSync> accounts = new HashMap<>();
            // The sender looks up accounts through accounts::get on each poll, so the entry
            // replaced below is seen by the next pollDue.
            accounts.put("acc", new AccountSync(account(downPort)));
            List<String> events = new ArrayList<>();
            ScheduledSender sender = new ScheduledSender(store, contacts, accounts::get, new ScheduledSender.SendListener() {
                public void onSent(ScheduledMessage m, int n) { events.add("sent " + m.getId() + " " + n); }
                public void onFailed(ScheduledMessage m, int n, String error) { events.add("failed " + m.getId() + " " + n); }
                public void onPartial(ScheduledMessage m, int sent, int failed) { events.add("partial"); }
            });

            sender.pollDue();
            // Both recipients failed against the closed port, and the failure is reported once
            // with a count of 2.
            assertEquals(List.of("failed daily 2"), events);
            accounts.put("acc", new AccountSync(account(mail.getSmtp().getPort())));
            sender.pollDue();
            // Moving to the live server alone sends nothing, because the failed recipients still
            // wait out their retry backoff.
            assertEquals(0, mail.getReceivedMessages().length);

            // The two retries come due (their backoff is moved into the past).
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("scheduled.sqlite3"))) {
                // Setting next_attempt_at to 0 makes every queued retry due.
                c.createStatement().executeUpdate("UPDATE scheduled_recipient_retries SET next_attempt_at = 0");
            }
            sender.pollDue();
            // Together the two polls deliver the two queued retries, one message per recipient.
            sender.pollDue();
            assertEquals(2, mail.getReceivedMessages().length);
            // The first-attempt FAILED entry comes last, so loadLog lists the newest entries
            // first.
            assertEquals(List.of("RETRIED", "RETRIED", "FAILED"),
                    store.loadLog("daily").stream().map(ScheduledStore.LogEntry::status).toList());

            store.saveMessage(new ScheduledMessage("once", "Once", List.of(a.getId(), b.getId()), "acc",
                    "me@example.org", "Hello", "Body", ScheduledMessage.Recurrence.ONCE, "09:00",
                    null, null, null, null, true, now, now));
            // A ONCE schedule with no next run set counts as due; after these polls the server
            // holds four messages in all.
            sender.pollDue();
            sender.pollDue();
            assertEquals(4, mail.getReceivedMessages().length);
            assertEquals("sent once 2", events.get(events.size() - 1));
            // One message per recipient: each got the report and the greeting, each addressed alone.
            for (String to : List.of("ana@example.org", "bor@example.org")) {
                List<String> subjects = new ArrayList<>();
                for (jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages()) {
                    // Only messages with exactly one recipient count, so each recipient must have
                    // received mail addressed to them alone.
                    if (m.getAllRecipients().length == 1 && m.getAllRecipients()[0].toString().equals(to)) subjects.add(m.getSubject());
                }
                assertEquals(List.of("Hello", "Report"), subjects.stream().sorted().toList());
            }
            // A ONCE schedule is switched off once it has sent.
            assertFalse(store.findMessage("once").isEnabled());
        } finally {
            mail.stop();
        }
    }
}
