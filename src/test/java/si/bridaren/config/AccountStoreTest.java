/*
 * Tests AccountStore's JSON persistence of accounts, folders, settings and recent addresses. It
 * covers recovery from a damaged file through a recovery copy, a missing file treated as a first
 * start, and whether the error keys exist in both message bundles. A last test checks that a
 * bounded executor from ThreadPools rejects work once it is full.
 */
package si.bridaren.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailFolder;

import static org.junit.jupiter.api.Assertions.*;

class AccountStoreTest {
    @TempDir
    Path dir;

    @Test
    void accountsAndFoldersRoundTripAndRecover() throws IOException {
        Path file = dir.resolve("accounts.json");
        MailAccount account = MailAccount.forEmail("ana@example.org", "secret", 2);
        MailFolder folder = MailFolder.remoteFolder(account.id(), "INBOX", "Inbox");
        AccountStore.saveAccounts(file, List.of(account), List.of(folder));
        assertEquals(List.of(account), AccountStore.loadAccounts(file));
        assertEquals(List.of(folder), AccountStore.loadFolders(file));

        // Truncating the file after a good save gives a recoverable error, and the recovery copy
        // still holds the account from the earlier save.
        Files.writeString(file, "{\"accounts\": [");
        IOException broken = assertThrows(IOException.class, () -> AccountStore.loadAccounts(file));
        assertTrue(AccountStore.isRecoverable(broken));
        Path copy = AccountStore.recoveryPath(file);
        assertEquals(List.of(account), AccountStore.loadAccounts(copy));

        // Once the recovery copy is empty as well, the error is no longer recoverable, and
        // errorMessage returns a message key for it.
        Files.writeString(copy, "");
        IOException both = assertThrows(IOException.class, () -> AccountStore.loadFolders(copy));
        assertFalse(AccountStore.isRecoverable(both));
        String key = AccountStore.errorMessage(both);
        // The key must be present in both the Slovenian and the English bundle, which are read
        // straight from the class path as properties files.
        for (String language : List.of("sl", "en")) {
            Properties bundle = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/si/bridaren/messages/messages_" + language + ".properties")) {
                bundle.load(in);
            }
            assertTrue(bundle.containsKey(key), key + " in " + language);
        }
    }

    @Test
    void missingFileIsAFirstStart() throws IOException {
        assertTrue(AccountStore.loadAccounts(dir.resolve("none.json")).isEmpty());
    }

    @Test
    void settingsRoundTrip() throws IOException {
        Path file = dir.resolve("settings.json");
        // Each call reads and writes the same file, so the language, the remembered choice and the
        // recent list must all survive one another's writes.
        AccountStore.saveSettings(file, AccountStore.loadSettings(file).withLanguage("en"));
        AccountStore.updateSettings(file, s -> s.withRemembered("compose.empty-subject", true));
        AccountStore.saveRecents(file, List.of("a@example.org"));
        AccountStore.Settings loaded = AccountStore.loadSettings(file);
        assertEquals("en", AccountStore.readLocale(file));
        assertTrue(AccountStore.isRemembered(loaded, "compose.empty-subject"));
        assertFalse(AccountStore.isRemembered(loaded, "other"));
        assertEquals(List.of("a@example.org"), AccountStore.loadRecents(file));
        // For a file that does not exist, readWindowTestArgs falls back to dark and blue.
        assertArrayEquals(new String[] {"dark", "blue"}, AccountStore.readWindowTestArgs(dir.resolve("absent.json")));
    }

    @Test
    void threadPoolRefusesPastItsQueue() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        // With both limits at 1, two blocked tasks are accepted while the latch is closed, and a
        // third is refused.
        ExecutorService pool = ThreadPools.newBoundedExecutor(1, 1, Thread::new);
        try {
            Runnable blocked = () -> {
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            };
            pool.execute(blocked);
            pool.execute(blocked);
            assertThrows(RejectedExecutionException.class, () -> pool.execute(blocked));
        } finally {
            // Opening the latch before shutdown lets the two blocked tasks finish, so their
            // threads are not left waiting after the test.
            release.countDown();
            pool.shutdown();
        }
    }
}
