package si.bridaren.mail;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Groups loaded messages into threads by linked message-id headers. */
public final class MessageThreads {
    /**
     * Captures the text between one pair of angle brackets. Whitespace or a nested bracket ends
     * the match, so "<a b>" yields nothing.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("<([^<>\\s]+)>");

    private MessageThreads() {}

    /** Finds the thread containing a message, falling back to a single-message thread. */
    public static List<MailMessage> findThread(MailMessage anchor, Collection<MailMessage> messages) {
        if (anchor == null) return List.of();
        for (List<MailMessage> thread : groupThreads(messages)) {
            // Membership is decided by equal id() and accountId(), not by identity, so an equal
            // copy of a loaded message still finds its thread.
            if (thread.stream().anyMatch(message -> sameThread(message, anchor))) return thread;
        }
        // Reached when nothing in the collection matches, including for a null or empty
        // collection.
        return List.of(anchor);
    }

    /** Groups messages sharing the same accountId() key by linked message-ids, each thread sorted by date. */
    public static List<List<MailMessage>> groupThreads(Collection<MailMessage> input) {
        if (input == null || input.isEmpty()) return List.of();
        List<MailMessage> messages = new ArrayList<>();
        for (MailMessage message : input) {
            // Null entries are dropped, and every index below refers to this compacted list.
            if (message != null) messages.add(message);
        }
        if (messages.isEmpty()) return List.of();

        UnionFind groups = new UnionFind(messages.size());
        Map<String, List<Integer>> byMessageId = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            // Each Message-ID is stored under accountId(), a NUL and the id, so only messages with
            // equal accountId() values can link.
            for (String messageId : parseMessageIds(messages.get(i).messageId())) {
                byMessageId.computeIfAbsent(accountKey(messages.get(i)) + '\0' + messageId, key -> new ArrayList<>()).add(i);
            }
        }

        for (int i = 0; i < messages.size(); i++) {
            MailMessage message = messages.get(i);
            // A message joins every message whose messageId holds an id from its inReplyTo or
            // references. Union makes the links symmetric, so message order does not matter.
            if (message.inReplyTo() != null) linkByMessageIds(groups, byMessageId, messages.get(i), i, message.inReplyTo());
            if (message.references() != null) linkByMessageIds(groups, byMessageId, messages.get(i), i, message.references());
        }

        Map<String, List<MailMessage>> byGroup = new LinkedHashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            MailMessage message = messages.get(i);
            // LinkedHashMap keeps first-seen group order. Because List.sort is stable, that order
            // breaks ties between equal first dates.
            byGroup.computeIfAbsent(accountKey(message) + '\0' + groups.find(i), key -> new ArrayList<>()).add(message);
        }

        List<List<MailMessage>> threads = new ArrayList<>();
        for (List<MailMessage> group : byGroup.values()) {
            // Null dates sort last. Ties fall back to the text of id(), so "10" sorts before "9"
            // and a null id compares as "null".
            group.sort(Comparator.comparing(MailMessage::date, Comparator.nullsLast(Comparator.<Instant>naturalOrder()))
                    .thenComparing(message -> String.valueOf(message.id())));
            threads.add(List.copyOf(group));
        }
        // Threads are ordered by their earliest message, and threads whose earliest date is null
        // come last.
        threads.sort(Comparator.comparing(group -> group.get(0).date(), Comparator.nullsLast(Comparator.<Instant>naturalOrder())));
        return List.copyOf(threads);
    }

    /** Builds a References header from the target's References ids followed by the first id of its Message-ID. */
    public static String referencesHeader(MailMessage target) {
        if (target == null) return null;
        // Example: references "<A@x> <b@x>" and messageId "<c@x>" give "<a@x> <b@x> <c@x>".
        List<String> ids = new ArrayList<>(parseMessageIds(target.references()));
        String identityRoot = firstMessageId(target.messageId());
        if (identityRoot != null && !ids.contains(identityRoot)) ids.add(identityRoot);
        return ids.isEmpty() ? null : joinMessageIds(ids);
    }

    /** Builds an In-Reply-To header from the first id of the target's Message-ID. */
    public static String inReplyToHeader(MailMessage target) {
        String root = target == null ? null : firstMessageId(target.messageId());
        return root == null ? null : joinMessageIds(List.of(root));
    }

    /** Returns the normalized first <message-id> in a header-like value. */
    public static String firstMessageId(String value) {
        List<String> ids = parseMessageIds(value);
        return ids.isEmpty() ? null : ids.get(0);
    }

    private static void linkByMessageIds(UnionFind groups, Map<String, List<Integer>> byMessageId, MailMessage message, int index, String header) {
        for (String messageId : parseMessageIds(header)) {
            List<Integer> linked = byMessageId.get(accountKey(message) + '\0' + messageId);
            if (linked == null) continue;
            for (Integer related : linked) groups.union(index, related);
        }
    }

    private static List<String> parseMessageIds(String header) {
        if (header == null || header.isBlank()) return List.of();
        List<String> ids = new ArrayList<>();
        Matcher matcher = ID_PATTERN.matcher(header);
        while (matcher.find()) addMessageId(ids, matcher.group(1));
        // The bare-token fallback runs only when no bracketed id was found, so in "<a@x> b@x" the
        // b@x is ignored.
        if (ids.isEmpty()) {
            // Fall back to whitespace-separated values without angle brackets.
            String[] values = header.strip().split("\\s+");
            for (String value : values) {
                addMessageId(ids, value.strip().replaceAll("^[<]+|[>]+$", ""));
            }
        }
        return ids;
    }

    private static void addMessageId(List<String> ids, String raw) {
        if (raw == null || raw.isBlank()) return;
        // Ids compare case-insensitively, and Locale.ROOT keeps the lowercasing independent of the
        // default locale. A duplicate keeps its first position.
        String normalized = raw.strip().toLowerCase(Locale.ROOT);
        if (!ids.contains(normalized)) ids.add(normalized);
    }

    private static String joinMessageIds(List<String> ids) {
        return ids.stream().map(id -> '<' + id + '>').reduce((a, b) -> a + ' ' + b).orElse("");
    }

    private static boolean sameThread(MailMessage left, MailMessage right) {
        return Objects.equals(left.id(), right.id()) && Objects.equals(left.accountId(), right.accountId());
    }

    private static String accountKey(MailMessage message) {
        // Messages with a null accountId() all share the empty key and can link with each other.
        return message.accountId() == null ? "" : message.accountId();
    }

    /** Union-find over message indexes with path compression and union by rank. */
    private static final class UnionFind {
        /**
         * Rank grows only when two equal ranks merge, so rank r needs at least 2^r members and
         * stays far below the byte limit.
         */
        private final int[] parent; private final byte[] rank;
        private UnionFind(int size) { parent = new int[size]; rank = new byte[size]; for (int i = 0; i < size; i++) parent[i] = i; }
        /**
         * The first pass finds the root, and the second points every node on the walked path
         * straight at it.
         */
        private int find(int value) { int root = value; while (parent[root] != root) root = parent[root]; while (parent[value] != value) { int next = parent[value]; parent[value] = root; value = next; } return root; }
        private void union(int left, int right) { left = find(left); right = find(right); if (left == right) return; if (rank[left] < rank[right]) parent[left] = right; else if (rank[left] > rank[right]) parent[right] = left; else { parent[right] = left; rank[left]++; } }
    }
}
