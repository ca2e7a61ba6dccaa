/*
 * Converts between HTML and the plain text an editor shows for it, and edits the HTML by offsets
 * in that text. flatten walks the body in document order, appends text-node content plus newlines
 * for br and block boundaries, and records each piece as a Span with its offsets. extractText
 * returns that text. replaceRange maps plain-text offsets back to nodes through the spans, then
 * serializes without pretty printing and passes the result through
 * HtmlSanitizer.sanitizeHtmlForReply.
 */
package si.bridaren.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailDecoder;

final class HtmlText {
    /**
     * Elements with these names add a newline before and after their content, unless the text is
     * empty or already ends in one.
     */
    private static final Set<String> BLOCK_TAGS = Set.of(
            "address", "article", "aside", "blockquote", "div", "dl", "dt", "dd", "fieldset", "figcaption",
            "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "li",
            "main", "nav", "ol", "p", "pre", "section", "table", "tr", "ul");

    private HtmlText() {
    }

    static String toHtmlDocument(String text) {
        // The text is escaped and each newline becomes br inside a minimal document.
        return "<html><head></head><body>" + Entities.escape(MailDecoder.normalize(text)).replace("\n", "<br>") + "</body></html>";
    }

    static String extractText(String html) {
        Document document = Jsoup.parse(html);
        return flatten(document.body()).text();
    }

    static String replaceRange(String html, String replacement, int start, int end, boolean rich) {
        Document document = Jsoup.parse(html);
        Flattened flattened = flatten(document.body());
        int textLength = flattened.text().length();
        // Offsets index the flattened text, with end exclusive; for the text "ab", any 0 <= start
        // <= end <= 2 is accepted.
        if (start < 0 || end < start || end > textLength) {
            throw new IllegalArgumentException("Editor range");
        }
        // Rich replacements keep their parsed body HTML; plain ones are escaped the same way as in
        // toHtmlDocument. The child nodes are copied into a new list because inserting a node
        // elsewhere detaches it from the fragment body.
        String replacementHtml = rich ? Jsoup.parse(replacement).body().html()
                : Entities.escape(MailDecoder.normalize(replacement)).replace("\n", "<br>");
        List<Node> replacementNodes = new ArrayList<>(Jsoup.parseBodyFragment(replacementHtml).body().childNodes());

        // A non-empty range that covers all the text replaces the body contents outright; an empty
        // range at 0 in empty text takes the marker path instead.
        if (start == 0 && end == textLength && end > start) {
            document.body().empty();
            document.body().insertChildren(0, replacementNodes);
        } else {
            // An empty text node marks the insertion point and keeps its place while the deletion
            // pass below edits the nodes around it.
            TextNode insertMarker = new TextNode("");
            // The first text span containing start, with both ends inclusive, is split there; for
            // a span "hello" at 10..15 and start 12, the marker goes between "he" and "llo".
            Span startSpan = flattened.spans().stream()
                    .filter(span -> span.isText() && start >= span.start() && start <= span.end())
                    .findFirst()
                    .orElse(null);
            if (startSpan != null) {
                ((TextNode) startSpan.node()).splitText(start - startSpan.start()).before(insertMarker);
            } else {
                // Otherwise the marker goes before the first span at or after start if that span
                // is text or br, or as the first child of the block element that owns that
                // newline; with no such span it is appended to the body.
                Span before = flattened.spans().stream()
                        .filter(span -> span.start() >= start)
                        .findFirst()
                        .orElse(null);
                if (before == null) {
                    document.body().appendChild(insertMarker);
                } else if (before.node() instanceof TextNode || before.node().nodeName().equals("br")) {
                    before.node().before(insertMarker);
                } else {
                    ((Element) before.node()).prependChild(insertMarker);
                }
            }

            // The spans are rebuilt because the split changed the nodes; the empty marker adds a
            // zero-length span, so the offsets stay the same.
            List<Span> spans = flatten(document.body()).spans();
            for (int i = spans.size() - 1; i >= 0; i--) {
                Span span = spans.get(i);
                if (span.isText()) {
                    // Each text span loses its overlap with start..end; for a span 10..15 and
                    // range 12..20, only its first two characters remain.
                    int trimStart = Math.max(start, span.start()) - span.start();
                    int trimEnd = Math.min(end, span.end()) - span.start();
                    if (trimEnd > trimStart) {
                        TextNode node = (TextNode) span.node();
                        String text = node.getWholeText();
                        node.text(text.substring(0, trimStart) + text.substring(trimEnd));
                    }
                } else if (span.node().nodeName().equals("br") && span.start() >= start && span.end() <= end) {
                    span.node().remove();
                }
            }
            // Replacement nodes go before the marker in their original order, and then the marker
            // is removed.
            for (Node node : replacementNodes) {
                insertMarker.before(node);
            }
            insertMarker.remove();
        }
        document.outputSettings().prettyPrint(false);
        return HtmlSanitizer.sanitizeHtmlForReply(document.outerHtml(), true);
    }

    private static Flattened flatten(Element root) {
        StringBuilder text = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        appendNode(root, text, spans, true);
        // Drop a trailing newline that was added when a block element closed.
        if (!spans.isEmpty()) {
            Span last = spans.get(spans.size() - 1);
            // A trailing br newline is kept; only a block-boundary newline is dropped.
            if (!last.isText() && !last.node().nodeName().equals("br") && last.end() == text.length()) {
                text.setLength(text.length() - 1);
                spans.remove(spans.size() - 1);
            }
        }
        return new Flattened(text.toString(), spans);
    }

    private static void appendNode(Node node, StringBuilder text, List<Span> spans, boolean isRoot) {
        if (node instanceof TextNode textNode) {
            // Blank text with line breaks between tags is layout whitespace, except inside <pre>.
            if (textNode.isBlank()
                    && (textNode.getWholeText().contains("\n") || textNode.getWholeText().contains("\r"))
                    && textNode.parent() != null && textNode.parent().closest("pre") == null) {
                return;
            }
            int start = text.length();
            text.append(textNode.getWholeText());
            spans.add(new Span(node, start, text.length(), true));
            return;
        }
        if (!(node instanceof Element element)) {
            return;
        }
        // Style, script and head subtrees add no text and no spans.
        if (Set.of("style", "script", "head").contains(element.normalName())) {
            return;
        }
        if (element.normalName().equals("br")) {
            appendNewline(node, text, spans, true);
            return;
        }
        // The root element never adds block newlines of its own.
        boolean block = !isRoot && BLOCK_TAGS.contains(element.normalName());
        if (block) {
            appendNewline(node, text, spans, false);
        }
        for (Node child : node.childNodes()) {
            appendNode(child, text, spans, false);
        }
        if (block) {
            appendNewline(node, text, spans, false);
        }
    }

    private static void appendNewline(Node node, StringBuilder text, List<Span> spans, boolean required) {
        // Optional newlines are skipped at the start and after another newline; "<p>a</p><p>b</p>"
        // gives "a\nb\n", and flatten then drops the final newline to give "a\nb".
        if (!required && (text.isEmpty() || text.charAt(text.length() - 1) == '\n')) {
            return;
        }
        int start = text.length();
        text.append('\n');
        spans.add(new Span(node, start, text.length(), false));
    }

    /**
     * end is exclusive; isText is false for the one-character newline spans of br and block
     * elements.
     */
    private record Span(Node node, int start, int end, boolean isText) {
    }

    private record Flattened(String text, List<Span> spans) {
    }
}
