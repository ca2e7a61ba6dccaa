/*
 * Replaces emoji in a jsoup node tree with img elements whose src is an SVG data URI read from
 * classpath resources. A trie keyed by code point is built once from an index resource.
 * replaceEmojis walks the text nodes, skipping style and script elements, and splitByEmoji cuts
 * each text into plain text and image nodes using the longest valid trie match at each position.
 * Data URIs are kept in an access-ordered map bounded by total characters and guarded by
 * synchronizing on that map.
 */
package si.bridaren.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class TwemojiReplacer {
    private static final String TWEMOJI_INDEX_PATH = "/twemoji/index.txt";
    private static final String TWEMOJI_SVG_DIR = "/twemoji/svg/";
    private static final String DATA_URI_PREFIX = "data:image/svg+xml;base64,";
    private static final int MAX_SEQUENCE_LENGTH = 32;
    /**
     * The cache bound counts characters of the data URIs, not entries. cachedChars holds the
     * current total and changes only under the svgCache lock.
     */
    private static final int MAX_CACHE_CHARS = 4194304;
    /**
     * ROOT must be built before ENTRY_COUNT, and static initializers run in textual order. A
     * missing or unreadable index gives an empty trie and a count of 0.
     */
    private static final EmojiTrieNode ROOT = TwemojiReplacer.loadEmojiTrie();
    private static final int ENTRY_COUNT = TwemojiReplacer.countTrieNodes(ROOT);
    /**
     * The true flag orders iteration from least recently accessed to most, which the eviction loop
     * relies on.
     */
    private static final Map<String, String> svgCache = new LinkedHashMap<String, String>(64, 0.75f, true);
    private static int cachedChars = 0;

    private TwemojiReplacer() {
    }

    static int getEntryCount() {
        return ENTRY_COUNT;
    }

    static void replaceEmojis(Node node) {
        TwemojiReplacer.replaceInNodes(node);
    }

    private static void replaceInNodes(Node parent) {
        // Iterates over a copy because replacing a text node inserts and removes siblings in the
        // live child list.
        for (Node child : new ArrayList<Node>(parent.childNodes())) {
            if (child instanceof TextNode) {
                TwemojiReplacer.replaceInTextNode((TextNode)child);
                continue;
            }
            if (!(child instanceof Element)) continue;
            Element element = (Element)child;
            if (element.normalName().equals("style") || element.normalName().equals("script")) continue;
            TwemojiReplacer.replaceInNodes(element);
        }
    }

    private static void replaceInTextNode(TextNode node) {
        String text = node.getWholeText();
        List<Node> replacement = TwemojiReplacer.splitByEmoji(text);
        // A single text node means nothing was replaced, so the original node stays in place.
        if (replacement.size() == 1 && replacement.get(0) instanceof TextNode) {
            return;
        }
        for (Node part : replacement) {
            // Inserting each part before the old node in turn keeps the parts in order. The old
            // node is removed last.
            node.before(part);
        }
        node.remove();
    }

    private static List<Node> splitByEmoji(String text) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        int index = 0;
        int start = 0;
        while (index < text.length()) {
            EmojiMatch match = TwemojiReplacer.findEmojiAt(text, index);
            if (match == null) {
                // With no match, the scan advances by one code point rather than one char, so a
                // surrogate pair is never split. The skipped text stays in the pending run that
                // starts at start.
                index += Character.charCount(text.codePointAt(index));
                continue;
            }
            String emoji = text.substring(index, match.end);
            String dataUri = TwemojiReplacer.loadSvgDataUri(match.entry);
            // A matched emoji whose SVG cannot be loaded is kept as plain text, and the scan moves
            // on by one code point.
            if (dataUri == null) {
                index += Character.charCount(text.codePointAt(index));
                continue;
            }
            if (start < index) {
                nodes.add(new TextNode(text.substring(start, index)));
            }
            Element image = new Element("img");
            // alt keeps the matched characters, including any absorbed selector.
            image.attr("class", "bridaren-emoji").attr("data-bridaren-emoji", "true").attr("src", dataUri).attr("alt", emoji).attr("draggable", "false");
            nodes.add(image);
            index = match.end;
            start = index;
        }
        if (start < text.length()) {
            nodes.add(new TextNode(text.substring(start)));
        }
        // Only reached for empty text, which yields one empty text node so that replaceInTextNode
        // always gets at least one node.
        if (nodes.isEmpty()) {
            nodes.add(new TextNode(text));
        }
        return nodes;
    }

    // Tries the sequence both as written and with U+FE0F selectors skipped, keeping the longer match.
    private static EmojiMatch findEmojiAt(String text, int start) {
        EmojiMatch bare = TwemojiReplacer.findEmojiMatch(text, start, false);
        EmojiMatch selector = TwemojiReplacer.findEmojiMatch(text, start, true);
        if (bare == null) {
            return selector;
        }
        // Ties go to the bare match. If stripping selectors reaches index 5 and the bare walk
        // reaches 3, the stripped result is returned.
        if (selector != null && bare.end < selector.end) {
            return selector;
        }
        return bare;
    }

    private static EmojiMatch findEmojiMatch(String text, int start, boolean allowSelectorStrip) {
        EmojiTrieNode node = ROOT;
        int index = start;
        int visited = 0;
        EmojiMatch bestMatch = null;
        boolean sawSelector = false;
        // The walk covers at most 32 code points, counting skipped selectors. It keeps the last,
        // and therefore longest, valid entry passed along the way instead of stopping at the
        // first.
        while (index < text.length() && visited++ < MAX_SEQUENCE_LENGTH) {
            int codePoint = text.codePointAt(index);
            int nextIndex = index + Character.charCount(codePoint);
            // In stripping mode a U+FE0F is consumed without moving in the trie, so an index
            // sequence without selectors can match text that contains them.
            if (codePoint == 65039 && allowSelectorStrip) {
                sawSelector = true;
                index = nextIndex;
                continue;
            }
            EmojiTrieNode child = node.children.get(codePoint);
            if (child == null) break;
            node = child;
            index = nextIndex;
            sawSelector |= codePoint == 65039;
            EmojiEntry entry = node.entry;
            if (entry == null) continue;
            int matchEnd = index;
            // An entry that is not bare absorbs one following U+FE0F into the match, so the
            // selector is not left behind as stray text.
            if (!entry.bare && matchEnd < text.length() && text.codePointAt(matchEnd) == 65039) {
                matchEnd += Character.charCount(65039);
                sawSelector = true;
            }
            // An invalid prefix does not end the walk, because a longer sequence further down the
            // trie may still match.
            if (!TwemojiReplacer.isValidMatch(text, start, matchEnd, entry, sawSelector)) continue;
            bestMatch = new EmojiMatch(matchEnd, entry);
        }
        return bestMatch;
    }

    private static boolean isValidMatch(String text, int start, int end, EmojiEntry entry, boolean sawSelector) {
        // The code point 65038 at the start, or directly after the end, rejects the match and
        // leaves those characters as text.
        if (start >= end) return false;
        if (text.codePointAt(start) == 65038) {
            return false;
        }
        if (end < text.length() && text.codePointAt(end) == 65038) {
            return false;
        }
        // A bare entry needs no selector. A selector entry needs one seen in the text, either
        // inside the walk or absorbed after it.
        if (entry.bare) return true;
        return sawSelector;
    }

    private static String loadSvgDataUri(EmojiEntry entry) {
        // Lookup, load and insertion all happen under one lock, which keeps cachedChars consistent
        // with the map. The get call also refreshes the entry's access order.
        synchronized (svgCache) {
            String cached = svgCache.get(entry.fileName);
            if (cached != null) {
                return cached;
            }
            try {
                try (InputStream input = TwemojiReplacer.class.getResourceAsStream(TWEMOJI_SVG_DIR + entry.fileName);){
                    if (input == null) {
                        return null;
                    }
                    byte[] bytes = input.readAllBytes();
                    String dataUri = DATA_URI_PREFIX + Base64.getEncoder().encodeToString(bytes);
                    // Evict least recently used entries until the new one fits.
                    while (cachedChars + dataUri.length() > MAX_CACHE_CHARS && !svgCache.isEmpty()) {
                        String eldestKey = svgCache.keySet().iterator().next();
                        String eldestValue = svgCache.remove(eldestKey);
                        cachedChars -= eldestValue.length();
                    }
                    // A URI longer than the whole limit is returned but not cached; by this point
                    // the loop has already emptied the cache.
                    if (dataUri.length() <= MAX_CACHE_CHARS) {
                        svgCache.put(entry.fileName, dataUri);
                        cachedChars += dataUri.length();
                    }
                    return dataUri;
                }
            }
            catch (IOException | RuntimeException e) {
                // Any read or encoding failure returns null, which splitByEmoji treats as no
                // match.
                return null;
            }
        }
    }

    private static EmojiTrieNode loadEmojiTrie() {
        EmojiTrieNode root = new EmojiTrieNode();
        try (InputStream input = TwemojiReplacer.class.getResourceAsStream(TWEMOJI_INDEX_PATH);){
            if (input == null) {
                return root;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));){
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts;
                    // Each index line must have three |-separated fields: a sequence, a lowercase
                    // hex-and-dash .svg file name, and either bare or selector in the third field.
                    // Blank lines, # lines and any other line are skipped.
                    if (line.isBlank() || line.startsWith("#") || (parts = line.split("\\|", -1)).length != 3 || !parts[1].matches("[0-9a-f-]+\\.svg")) continue;
                    boolean bare = parts[2].equals("bare");
                    if (!bare && !parts[2].equals("selector")) continue;
                    EmojiTrieNode node = root;
                    boolean hasSelector = false;
                    boolean valid = true;
                    // The first field holds dash-separated hex code points that form the trie
                    // path. One unparsable or out-of-range component drops the whole line, but
                    // trie nodes already created for it remain, without an entry.
                    String[] hexComponents = parts[0].split("-");
                    int componentCount = hexComponents.length;
                    int componentIndex = 0;
                    while (componentIndex < componentCount) {
                        String component = hexComponents[componentIndex];
                        try {
                            int codePoint = Integer.parseInt(component, 16);
                            if (!Character.isValidCodePoint(codePoint)) {
                                valid = false;
                                break;
                            }
                            hasSelector |= codePoint == 65039;
                            node = node.children.computeIfAbsent(codePoint, ignored -> new EmojiTrieNode());
                        }
                        catch (NumberFormatException ex) {
                            valid = false;
                            break;
                        }
                        ++componentIndex;
                    }
                    if (!valid) continue;
                    // A later line with the same sequence replaces the earlier entry.
                    node.entry = new EmojiEntry(parts[1], bare, hasSelector);
                }
            }
            return root;
        }
        catch (IOException | RuntimeException e) {
            return new EmojiTrieNode();
        }
    }

    /**
     * Counts only nodes that carry an entry, so the result is the number of distinct sequences
     * loaded, not the number of nodes.
     */
    private static int countTrieNodes(EmojiTrieNode node) {
        int count = node.entry == null ? 0 : 1;
        for (EmojiTrieNode child : node.children.values()) {
            count += TwemojiReplacer.countTrieNodes(child);
        }
        return count;
    }

    private record EmojiEntry(String fileName, boolean bare, boolean hasVariationSelector) {
    }

    private static final class EmojiTrieNode {
        private final Map<Integer, EmojiTrieNode> children = new HashMap<Integer, EmojiTrieNode>();
        private EmojiEntry entry;
    }

    private record EmojiMatch(int end, EmojiEntry entry) {
    }
}
