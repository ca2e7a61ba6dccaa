/*
 * Checks that ThreadContext.build keeps the current message while leaving out an older one when
 * the bodies are too large, and marks the excerpt as truncated. It also checks that a null thread
 * gives just the current message and that the digest changes when the thread changes.
 */
package si.bridaren.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.Test;
import si.bridaren.mail.MailMessage;

class ThreadContextTest {
    /**
     * Timestamps are whole days from the epoch, so the day argument alone orders the messages: day
     * 1 is older than day 2.
     */
    private static MailMessage mail(String id, long day, String body) {
        return new MailMessage(id, "Ana <ana@example.org>", new String[0], new String[0], "Plan",
                body, null, Instant.ofEpochSecond(day * 86_400), true, List.of());
    }

    @Test
    void keepsTheCurrentMessageAndTrimsOlderOnes() {
        // Each body is about 40,000 characters (8,000 repeats of five characters), so the three
        // messages together do not all fit.
        String big = "word ".repeat(8_000);
        MailMessage oldest = mail("1", 1, "oldest " + big);
        MailMessage current = mail("2", 2, "current " + big);
        MailMessage newer = mail("3", 3, "newer " + big);
        ThreadContext context = ThreadContext.build(List.of(oldest, newer), current);

        // Exactly one of the three entries, the first, is left out of the context.
        assertEquals(List.of(false, true, true),
                context.messages().stream().map(ThreadContext.ThreadEntry::included).toList());
        assertTrue(context.excerpt().truncated());
        assertTrue(context.excerpt().body().startsWith("From: Ana"));
        assertTrue(context.excerpt().body().contains("current word"));
        assertEquals(1, ThreadContext.build(null, current).messages().size());
        assertNotEquals(context.digest(), ThreadContext.build(List.of(newer), current).digest());
    }
}
