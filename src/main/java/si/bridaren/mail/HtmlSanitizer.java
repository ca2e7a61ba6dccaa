package si.bridaren.mail;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public final class HtmlSanitizer {
    private static final Set<String> blockTags = Set.of("p", "div", "tr", "li",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "hr",
            "section", "article", "header", "footer");

    private static final Pattern whitespaceRun = Pattern.compile("[\\t\\r\\n ]+");
    private static final Pattern whiteSpaceStyle = Pattern.compile(
            "(?i)white-space\\s*:\\s*(?:pre(?:-wrap|-line)?|break-spaces)\\b");
    private static final Pattern htmlTag = Pattern.compile(
            "(?is)<\\s*/?\\s*(?:a|article|aside|blockquote|body|br|div|" +
                    "footer|form|h[1-6]|head|header|hr|html|img|li|link|main|meta|nav|" +
                    "ol|p|pre|section|span|strong|style|table|tbody|td|tfoot|th|thead|" +
                    "title|tr|ul|font|image|picture)(?:\\s[^<>]*?)?/?>");
    private static final Pattern blockOpenTag = Pattern.compile(
            "(?is)<\\s*(?:!doctype|html|body|table|tbody|thead|tfoot|tr|td|th|div|" +
                    "p|br|ul|ol|li|h[1-6]|blockquote|pre|section|article|header|" +
                    "footer)\\b");
    private static final Pattern absoluteUrlStart = Pattern.compile("(?i)^\\s*(?:https?:)?//");
    private static final Pattern anyUrlStart = Pattern.compile("(?i)(?:https?:)?//");
    private static final Pattern cssUrl = Pattern.compile(
            "(?is)(?:url|image)\\s*\\(\\s*['\"]?(?:https?:)?//[^)]*\\)");
    private static final Pattern remoteMedia = Pattern.compile(
            "(?is)<\\s*(?:img|image|picture)\\b|\\bbackground\\s*=|\\bbackground-image\\s*:");
    private static final Pattern remoteSource = Pattern.compile(
            "(?is)<[^>]+\\b(?:src|background)\\s*=\\s*['\"]?\\s*(?:https?:)?//");
    private static final int largeLimit = 21233664;
    private static final Pattern cidReference = Pattern.compile("(?i)\\bcid:([^\"'<>\\s\\)]+)");
    private static final Pattern backgroundImageStyle = Pattern.compile(
            "(?i)(?:^|;)\\s*background-image\\s*:\\s*url\\(\\s*['\"]?([^'\"()\\s]+)['\"]?\\s*\\)\\s*(?=;|$)");

    private HtmlSanitizer() {
    }

    public static String normalizeHtml(String html) {
        if (html == null || html.isBlank()) {
            return "";
        }
        if (looksLikeHtml(html)) {
            return html;
        }
        var unescaped = Entities.unescape(html);
        return !unescaped.equals(html) && looksLikeHtml(unescaped) ? unescaped : "";
    }

    public static boolean looksLikeHtml(String html) {
        if (html == null || html.isBlank() || !htmlTag.matcher(html).find()) {
            return false;
        }
        if (blockOpenTag.matcher(html).find()) {
            return true;
        }
        var body = Jsoup.parseBodyFragment(html).body();
        return body != null && (hasImageReferences(html) || body.getAllElements().size() > 2);
    }

    public static boolean isComplexHtml(String html) {
        if (html != null && html.length() > 131072 && htmlTag.matcher(html).find()) {
            return true;
        }
        if (!looksLikeHtml(html) && !hasImageReferences(html)) {
            return false;
        }
        if (hasImageReferences(html)) {
            return true;
        }
        var document = Jsoup.parse(html);
        if (isTrivialWrapper(document)) {
            return false;
        }
        for (var element : document.getAllElements()) {
            var tagName = element.tagName();
            if ("#root".equals(tagName) || "html".equals(tagName) || "head".equals(tagName) ||
                    "body".equals(tagName) || "br".equals(tagName)) {
                if (("html".equals(tagName) || "body".equals(tagName) || "br".equals(tagName)) &&
                        element.attributesSize() > 0) {
                    return true;
                }
                continue;
            }
            if ("meta".equals(tagName) && element.hasAttr("charset") && element.attributesSize() == 1) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isTrivialWrapper(Document document) {
        int divCount = 0;
        for (var element : document.getAllElements()) {
            var tagName = element.tagName();
            if (!tagName.equals("#root") && !tagName.equals("html") && !tagName.equals("head") &&
                    !tagName.equals("body") && !tagName.equals("meta") && !tagName.equals("title")) {
                if ((tagName.equals("div") || tagName.equals("span")) &&
                        element.attributes().asList().stream().allMatch(attribute -> attribute.getKey()
                                .equalsIgnoreCase("dir") || attribute.getKey()
                                .equalsIgnoreCase("lang"))) {
                    if (tagName.equals("div")) {
                        divCount++;
                    }
                    continue;
                }
                return false;
            }
        }
        return divCount == 1 && document.body() != null && !document.body().text().isBlank();
    }

    public static boolean hasImageReferences(String html) {
        if (html == null || html.isBlank() || !remoteMedia.matcher(html).find()) {
            return false;
        }
        var document = Jsoup.parseBodyFragment(html);
        return !document.select("img, image, picture, [background]").isEmpty() ||
                document.select("[style]").stream().anyMatch(element -> element.attr("style")
                        .matches("(?is).*\\burl\\s*\\(.*"));
    }

    public static String toPlainText(String html) {
        if (html == null || html.isBlank()) {
            return "";
        }
        var document = Jsoup.parse(MailDecoder.normalizeText(html));
        removeHiddenElements(document);
        document.select("script, style, head, meta, link, title").remove();
        var extractor = new TextExtractor(document.body(), document.body().getAllElements().stream()
                .noneMatch(element -> blockTags.contains(element.normalName())));
        NodeTraversor.traverse(extractor, document.body());
        return extractor.text.toString().strip();
    }

    public static String messageToPlainText(MailMessage message) {
        if (message == null) {
            return "";
        }
        return message.htmlBody() != null && !message.htmlBody().isBlank() ?
                toPlainText(message.htmlBody()) : MailDecoder.normalizeText(message.plainBody());
    }

    public static boolean hasRemoteContent(String html) {
        if (html == null || html.isBlank() ||
                !remoteSource.matcher(html).find() && !cssUrl.matcher(html).find()) {
            return false;
        }
        var document = Jsoup.parse(html);
        for (var element : document.getAllElements()) {
            for (var attribute : element.attributes()) {
                var name = attribute.getKey().toLowerCase(Locale.ROOT);
                // Images that are dropped during sanitizing do not count as remote content
                if (name.equals("src") && element.tagName().equals("img") &&
                        HtmlSanitizer2.isTrackingImage(attribute.getValue().strip(), element)) {
                    continue;
                }
                if (isRemoteAttribute(element, name, attribute.getValue()) ||
                        name.equals("style") && cssUrl.matcher(attribute.getValue()).find()) {
                    return true;
                }
            }
        }
        return document.select("style").stream()
                .anyMatch(element -> cssUrl.matcher(element.data()).find());
    }

    public static String sanitizeForDisplay(String html) {
        return sanitizeHtml(html, false);
    }

    public static String sanitizeHtml(String html, boolean allowRemote) {
        return sanitizeHtmlCapped(html, allowRemote, 4194304);
    }

    public static String sanitizeHtmlForReply(String html, boolean allowRemote) {
        return sanitizeHtmlWithLimit(html, allowRemote, 4194304, true);
    }

    public static String sanitizeHtmlForPreview(String html, boolean large) {
        return sanitizeHtmlWithLimit(html, false, large ? largeLimit : 4194304, true);
    }

    public static String sanitizeHtmlLarge(String html) {
        return sanitizeHtmlCapped(html, false, largeLimit);
    }

    private static String sanitizeHtmlCapped(String html, boolean allowRemote, int limit) {
        return sanitizeHtmlWithLimit(html, allowRemote, limit, false);
    }

    private static String sanitizeHtmlWithLimit(String html, boolean allowRemote, int limit, boolean forReply) {
        if (html == null || html.isBlank()) {
            return "";
        }
        if (html.length() > limit) {
            return "<pre>" + Entities.escape(Jsoup.parse(html.substring(0, limit)).text()) + "</pre>";
        }

        var document = Jsoup.parse(html);
        document.select("[hidden]").remove();
        for (var element : document.select("[style]")) {
            var style = element.attr("style");
            if (style.contains("\\") || style.contains("/*")) {
                continue;
            }
            var matcher = backgroundImageStyle.matcher(style);
            if (matcher.find()) {
                var url = matcher.group(1);
                if (ContentValidator.isPublicHttpUrl(url)) {
                    element.attr("background", url);
                    element.attr("style", matcher.replaceAll(";"));
                }
            }
        }
        document.select("script, iframe, object, embed, applet, form, input, button, textarea, " +
                "select, base, link, meta").remove();

        for (var element : document.select("style")) {
            var sanitizedCss = element.data()
                    .replaceAll("(?is)@import\\s+[^;]+;", "")
                    .replaceAll("(?is)expression\\s*\\([^)]*\\)", "")
                    .replaceAll("(?is)url\\s*\\(\\s*['\"]?javascript:[^)]*\\)", "");
            var safeCss = cssUrl.matcher(sanitizedCss).replaceAll("none");
            element.empty().appendChild(new DataNode(safeCss));
        }

        for (var element : document.getAllElements()) {
            for (var attribute : new ArrayList<>(element.attributes().asList())) {
                var name = attribute.getKey().toLowerCase(Locale.ROOT);
                var value = attribute.getValue().strip().toLowerCase(Locale.ROOT);
                if (element.tagName().equals("img") && name.equals("src") &&
                        HtmlSanitizer2.isTrackingImage(attribute.getValue().strip(), element)) {
                    element.remove();
                    break;
                }
                var remote = isRemoteAttribute(element, name, value);
                var allowedRemote = allowRemote && remote && isRemoteLoadingAttribute(element, name) &&
                        ContentValidator.isPublicHttpUrl(attribute.getValue().strip());
                if (remote && !allowedRemote) {
                    element.removeAttr(attribute.getKey());
                    if (element.tagName().equals("img")) {
                        element.attr("data-bridaren-remote-image", "blocked");
                    }
                    continue;
                }
                if (name.startsWith("on") || (name.equals("href") || name.equals("xlink:href") ||
                        name.equals("src")) && value.startsWith("javascript:")) {
                    element.removeAttr(attribute.getKey());
                } else if (name.equals("style")) {
                    var style = attribute.getValue()
                            .replaceAll("(?is)expression\\s*\\([^)]*\\)", "")
                            .replaceAll("(?is)url\\s*\\(\\s*['\"]?javascript:[^)]*\\)", "");
                    var safeStyle = cssUrl.matcher(style).replaceAll("none");
                    element.attr(attribute.getKey(), safeStyle);
                }
            }
        }

        if (allowRemote) {
            for (var element : document.select("img[src]")) {
                element.removeAttr("loading");
                element.attr("referrerpolicy", "no-referrer");
            }
        }

        HtmlSanitizer2.sanitizeDocument(document, allowRemote, forReply);
        document.outputSettings().prettyPrint(false);
        return document.outerHtml();
    }

    private static boolean isAbsoluteHttpUrl(String url) {
        return url != null && absoluteUrlStart.matcher(url).find();
    }

    private static boolean containsRemoteUrl(String css) {
        return css != null && anyUrlStart.matcher(css).find();
    }

    private static boolean isRemoteAttribute(Element element, String name, String value) {
        if (name.equals("srcset")) {
            return containsRemoteUrl(value);
        }
        if (name.equals("src") || name.equals("poster") || name.equals("background")) {
            return isAbsoluteHttpUrl(value);
        }
        if (name.equals("xlink:href")) {
            return isAbsoluteHttpUrl(value);
        }
        return name.equals("href") && (element.tagName().equals("image") ||
                element.tagName().equals("use")) && isAbsoluteHttpUrl(value);
    }

    private static boolean isRemoteLoadingAttribute(Element element, String name) {
        return name.equals("background") ||
                element.tagName().equals("img") && name.equals("src") ||
                element.tagName().equals("image") && (name.equals("href") || name.equals("xlink:href"));
    }

    public static boolean hasCidReference(String html) {
        return html != null && cidReference.matcher(html).find();
    }

    public static String normalizeCid(String cid) {
        if (cid == null) {
            return "";
        }
        var stripped = cid.strip();
        if (stripped.regionMatches(true, 0, "cid:", 0, 4)) {
            stripped = stripped.substring(4).strip();
        }
        return stripped.replaceAll("[<>\"']", "").strip().toLowerCase(Locale.ROOT);
    }

    public static boolean sameCidOrAddress(String cid, String address) {
        var normalizedCid = normalizeCid(cid);
        var normalizedAddress = normalizeCid(address);
        if (normalizedCid.isEmpty() || normalizedAddress.isEmpty()) {
            return false;
        }
        if (normalizedCid.equals(normalizedAddress)) {
            return true;
        }
        return normalizedCid.indexOf('@') < 0 && normalizedAddress.startsWith(normalizedCid + "@");
    }

    public static Set<String> extractCids(String html) {
        var cids = new LinkedHashSet<String>();
        if (html == null || html.isBlank()) {
            return cids;
        }
        var matcher = cidReference.matcher(html);
        while (matcher.find()) {
            var cid = normalizeCid(matcher.group(1));
            if (!cid.isEmpty()) {
                cids.add(cid);
            }
        }
        return cids;
    }

    private static void removeHiddenElements(Document document) {
        document.select("[hidden], [style*=display:none], [style*=display: none], " +
                "[style*=visibility:hidden], [style*=visibility: hidden], " +
                "[style*=opacity:0], [style*=opacity: 0]").remove();
    }

    private static final class TextExtractor implements NodeVisitor {
        private final StringBuilder text = new StringBuilder();
        private final Element root;
        private final boolean preserveSpaces;
        private int preDepth;

        private TextExtractor(Element root, boolean preserveSpaces) {
            this.root = root;
            this.preserveSpaces = preserveSpaces;
        }

        private static boolean isPreformatted(Element element) {
            return element.normalName().equals("pre") ||
                    whiteSpaceStyle.matcher(element.attr("style")).find();
        }

        private void endLine() {
            var length = text.length();
            while (length > 0 && text.charAt(length - 1) == ' ') {
                length--;
            }
            text.setLength(length);
            if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            }
        }

        @Override
        public void head(Node node, int depth) {
            if (node instanceof Element element) {
                if (blockTags.contains(element.normalName())) {
                    endLine();
                }
                if (isPreformatted(element)) {
                    preDepth++;
                }
                if (element.normalName().equals("br")) {
                    text.append('\n');
                }
                if (element.normalName().equals("blockquote")) {
                    text.append("> ");
                }
                return;
            }
            if (!(node instanceof TextNode textNode)) {
                return;
            }
            var wholeText = textNode.getWholeText();
            var rawText = preserveSpaces && textNode.parent() == root &&
                    !textNode.isBlank() && !(textNode.previousSibling() instanceof Element element &&
                    element.normalName().equals("br"));
            if (preDepth > 0 || rawText) {
                text.append(MailDecoder.normalizeRawText(wholeText));
                return;
            }
            var collapsed = whitespaceRun.matcher(wholeText).replaceAll(" ");
            if (collapsed.startsWith(" ") && (text.isEmpty() || text.charAt(text.length() - 1) == '\n' ||
                    text.charAt(text.length() - 1) == ' ')) {
                collapsed = collapsed.substring(1);
            }
            text.append(collapsed);
        }

        @Override
        public void tail(Node node, int depth) {
            if (!(node instanceof Element element)) {
                return;
            }
            if (isPreformatted(element)) {
                preDepth--;
            }
            if (blockTags.contains(element.normalName())) {
                endLine();
            }
        }
    }
}
