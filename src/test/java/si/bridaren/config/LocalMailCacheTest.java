/*
 * Exercises LocalMailCache backed by a SQLite file in a temporary directory. Compose drafts are
 * saved, overwritten, loaded, listed and deleted. Pending operations are queued, marked, paused,
 * retried, made due by time and removed. Each test opens its own cache file, so the tests share no
 * state.
 */
package si.bridaren.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.bridaren.config.LocalMailCache.ComposeDraft;
import si.bridaren.config.PendingOperations.PendingOperation;
import si.bridaren.mail.Attachment;

class LocalMailCacheTest {
    @TempDir
    Path dir;

    @Test
    void draftIsSavedLoadedAndDeleted() throws Exception {
        LocalMailCache cache = new LocalMailCache(dir.resolve("cache.sqlite3"));
        Attachment file = new Attachment("a.txt", "text/plain", 3, new byte[] {1, 2, 3});
        cache.saveDraft(new ComposeDraft("c1", "bor@example.com", "", "", "Zadeva", "Telo", "acc-1",
                "ana@example.com", "Ana", 1000L, List.of(file), "<p>Telo</p>"));
        // Saving again under the same id c1 replaces the first draft, so only one draft is listed
        // and the later subject is the one loaded.
        cache.saveDraft(new ComposeDraft("c1", "bor@example.com", "", "", "Zadeva 2", "Telo", "acc-1",
                "ana@example.com", "Ana", 2000L, List.of(file), "<p>Telo</p>"));

        ComposeDraft loaded = cache.loadDraft("c1");
        assertEquals("Zadeva 2", loaded.subject());
        assertEquals("<p>Telo</p>", loaded.bodyHtml());
        assertEquals("a.txt", loaded.attachments().get(0).fileName());
        // Attachment bytes come back from the database exactly as they were stored.
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.attachments().get(0).data());
        assertEquals(1, cache.listDrafts().size());

        cache.deleteDraft("c1");
        assertNull(cache.loadDraft("c1"));
    }

    @Test
    void moveToLocalIsQueuedListedPausedRetriedAndDiscarded() throws Exception {
        LocalMailCache cache = new LocalMailCache(dir.resolve("cache.sqlite3"));
        // The last two arguments, a time and a payload, are null because a move does not use them;
        // the send-later test passes both.
        long id = cache.enqueue("acc-1", LocalMailCache.PendingOperationType.MOVE_TO_LOCAL, "INBOX", "7:42",
                "local-archive", null, null);
        PendingOperation queued = cache.listOperations().get(0);
        assertEquals(id, queued.id());
        assertFalse(PendingOperations.isLocalCopyReady(queued));

        cache.markLocalCopyReady(id);
        // Failing the operation counts one attempt, and the 5,000 passed here keeps it from being
        // due at time 1,000.
        cache.markFailed(id, "offline", 5_000L);
        PendingOperation failed = cache.listOperations().get(0);
        assertTrue(PendingOperations.isLocalCopyReady(failed));
        assertEquals(1, failed.attempts());
        assertTrue(cache.dueOperations(1_000L).isEmpty());

        cache.setPaused(true);
        assertTrue(cache.isPaused());
        // While the cache is paused nothing is due, even after retryNow. Once the cache is
        // unpaused, the operation is due at 1,000.
        cache.retryNow();
        assertTrue(cache.dueOperations(1_000L).isEmpty());
        cache.setPaused(false);
        assertEquals(id, cache.dueOperations(1_000L).get(0).id());

        cache.discard(id);
        assertTrue(cache.listOperations().isEmpty());
    }

    @Test
    void sendLaterIsDueOnlyAtItsTime() throws Exception {
        LocalMailCache cache = new LocalMailCache(dir.resolve("cache.sqlite3"));
        long id = cache.enqueue("acc-1", LocalMailCache.PendingOperationType.SEND_LATER, null, null, null,
                10_000L, "{\"to\":\"bor@example.com\"}");
        // A send-later operation becomes due at its scheduled time inclusive: 9,999 gives nothing
        // and 10,000 returns it.
        assertTrue(cache.dueOperations(9_999L).isEmpty());
        PendingOperation due = cache.dueOperations(10_000L).get(0);
        assertEquals("{\"to\":\"bor@example.com\"}", due.payload());
        // With a null retry time the operation stays listed in failed status until markDone
        // removes it.
        cache.markFailed(id, "timeout", null);
        assertEquals(PendingOperations.STATUS_FAILED, cache.listOperations().get(0).status());
        cache.markDone(id);
        assertTrue(cache.listOperations().isEmpty());
    }
}
