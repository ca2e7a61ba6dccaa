/*
 * Turns a mail thread into a length-bounded excerpt for the AI. build removes duplicates, sorts by
 * date and renders each message as a From/Date/body block. It then picks blocks newest first until
 * the budget is spent, always keeping the current message. It returns every message with an
 * included flag, the joined excerpt with a truncated flag, and a SHA-256 hex digest over all
 * messages.
 */
package si.bridaren.ai;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import si.bridaren.mail.MailMessage;

/**
 * A conversation thread prepared for the AI: its messages in date order, the excerpt sent in
 * summary mode, and a digest that changes whenever the thread does.
 */
public record ThreadContext(List<ThreadEntry> messages, TruncatedContext excerpt, String digest) {

    /** One thread message and whether it fitted into the excerpt. */
    public record ThreadEntry(MailMessage message, boolean included) {}

    private static final String SEPARATOR = "\n\n---\n\n";

    /**
     * The current message is always part of the thread and of the excerpt. The other messages are
     * added newest first while they fit within the body limit; older ones that do not fit are left
     * out.
     */
    public static ThreadContext build(List<MailMessage> thread, MailMessage current) {
        Map<String, MailMessage> unique = new LinkedHashMap<>();
        // The current message goes in first, so a thread copy with the same key never replaces it.
        unique.put(key(current), current);
        if (thread != null) {
            for (MailMessage message : thread) {
                if (message != null) {
                    unique.putIfAbsent(key(message), message);
                }
            }
        }
        List<MailMessage> ordered = new ArrayList<>(unique.values());
        // Undated messages sort first, and equal dates keep their insertion order because
        // List.sort is stable.
        ordered.sort(Comparator.comparing(MailMessage::date, Comparator.nullsFirst(Comparator.naturalOrder())));

        Map<MailMessage, String> blocks = new LinkedHashMap<>();
        for (MailMessage message : ordered) {
            Instant date = message.date();
            blocks.put(message, "From: " + message.senderName() + "\nDate: " + (date == null ? "" : date)
                    + "\n\n" + TruncatedContext.fromMessage(message).body());
        }
        Set<MailMessage> included = new HashSet<>();
        included.add(current);
        // The current block is charged without a separator, while every other block costs its
        // length plus 7, matching what String.join adds. Example: with a 600-character current
        // block and a 1000 limit, a 300-character block costs 307 and fits (907), but a
        // 200-character block then costs 207 and is skipped.
        int used = blocks.get(current).length();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            MailMessage message = ordered.get(i);
            int length = blocks.get(message).length() + SEPARATOR.length();
            // A miss does not end the loop, so a smaller older block can still fit after a larger
            // one was skipped; the current block stays even if it alone exceeds the limit.
            if (message != current && used + length <= TruncatedContext.MAX_BODY_LENGTH) {
                included.add(message);
                used += length;
            }
        }

        List<ThreadEntry> entries = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        MessageDigest digest = sha256();
        for (MailMessage message : ordered) {
            boolean in = included.contains(message);
            entries.add(new ThreadEntry(message, in));
            if (in) {
                parts.add(blocks.get(message));
            }
            // Every message feeds the digest, included or not, so adding, removing or redating
            // one, or changing its rendered text, changes the digest.
            digest.update((key(message) + "|" + message.date() + "|" + blocks.get(message).hashCode() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        TruncatedContext excerpt = new TruncatedContext(current.displayedSubject(),
                String.join(SEPARATOR, parts), included.size() < ordered.size());
        return new ThreadContext(List.copyOf(entries), excerpt,
                java.util.HexFormat.of().formatHex(digest.digest()));
    }

    private static String key(MailMessage message) {
        // Messages without an id are keyed by identity, so two distinct id-less objects are never
        // merged.
        return message.id() == null ? "@" + System.identityHashCode(message) : message.id();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
