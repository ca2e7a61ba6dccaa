/*
 * Judges whether mail text is HTML and how elaborate it is, turns HTML into plain text, detects
 * remote content and cid: references, and sanitizes HTML for display, reply and preview.
 * Sanitizing runs in two stages. sanitizeHtmlWithLimit first caps the size, moves public
 * background images into attributes, and strips dangerous elements, remote URLs and script-like
 * attributes. sanitizeDocument then applies the tag, attribute and CSS allow-list.
 * hasRemoteContent mirrors the first stage's decisions, so it treats images the sanitizer would
 * drop as not remote. All shared state is static compiled patterns and sets, and no mutable state
 * is kept between calls.
 */
package si.bridaren.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public final class HtmlSanitizer {
    /**
     * These tags end the current line when they open and when they close in toPlainText. If the
     * body contains none of them, top-level text keeps its own spacing.
     */
    private static final Set<String> blockTags = Set.of("p", "div", "tr", "li",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "hr",
            "section", "article", "header", "footer");

    /**
     * Outside preformatted elements, each run of these characters becomes a single space.
     */
    private static final Pattern whitespaceRun = Pattern.compile("[\\t\\r\\n ]+");
    /**
     * An inline style matching this, such as "white-space: pre-wrap", makes TextExtractor keep the
     * element's text spacing as it would for pre.
     */
    private static final Pattern whiteSpaceStyle = Pattern.compile(
            "(?i)white-space\\s*:\\s*(?:pre(?:-wrap|-line)?|break-spaces)\\b");
    /**
     * This is a cheap gate. At least one of these known tags, opening, closing or self-closing,
     * must occur before any parsing happens, so text like "<foo>" alone is never treated as HTML.
     */
    private static final Pattern htmlTag = Pattern.compile(
            "(?is)<\\s*/?\\s*(?:a|article|aside|blockquote|body|br|div|" +
                    "footer|form|h[1-6]|head|header|hr|html|img|li|link|main|meta|nav|" +
                    "ol|p|pre|section|span|strong|style|table|tbody|td|tfoot|th|thead|" +
                    "title|tr|ul|font|image|picture)(?:\\s[^<>]*?)?/?>");
    /**
     * An opening document or block tag found here is enough for looksLikeHtml to answer true
     * without parsing.
     */
    private static final Pattern blockOpenTag = Pattern.compile(
            "(?is)<\\s*(?:!doctype|html|body|table|tbody|thead|tfoot|tr|td|th|div|" +
                    "p|br|ul|ol|li|h[1-6]|blockquote|pre|section|article|header|" +
                    "footer)\\b");
    private static final Pattern absoluteUrlStart = Pattern.compile("(?i)^\\s*(?:https?:)?//");
    /**
     * This one is unanchored, so a remote candidate later in a srcset list is still found.
     */
    private static final Pattern anyUrlStart = Pattern.compile("(?i)(?:https?:)?//");
    /**
     * Matches url( or image( holding an absolute or protocol-relative URL up to the first ')'.
     * Matches are replaced by "none" in sanitized CSS.
     */
    private static final Pattern cssUrl = Pattern.compile(
            "(?is)(?:url|image)\\s*\\(\\s*['\"]?(?:https?:)?//[^)]*\\)");
    /**
     * Prefilter for hasImageReferences, so text with no image tag, background attribute or
     * background-image is never parsed.
     */
    private static final Pattern remoteMedia = Pattern.compile(
            "(?is)<\\s*(?:img|image|picture)\\b|\\bbackground\\s*=|\\bbackground-image\\s*:");
    /**
     * Prefilter for hasRemoteContent: any tag whose src or background attribute begins with an
     * absolute or protocol-relative URL.
     */
    private static final Pattern remoteSource = Pattern.compile(
            "(?is)<[^>]+\\b(?:src|background)\\s*=\\s*['\"]?\\s*(?:https?:)?//");
    /**
     * Character cap used by sanitizeHtmlLarge and by large previews, in place of 4194304.
     */
    private static final int largeLimit = 21233664;
    /**
     * Group 1 is the id after "cid:". It ends at a quote, angle bracket, whitespace or ')'.
     */
    private static final Pattern cidReference = Pattern.compile("(?i)\\bcid:([^\"'<>\\s\\)]+)");
    private static final Pattern backgroundImageStyle = Pattern.compile(
            "(?i)(?:^|;)\\s*background-image\\s*:\\s*url\\(\\s*['\"]?([^'\"()\\s]+)['\"]?\\s*\\)\\s*(?=;|$)");

    private HtmlSanitizer() {
    }

    /**
     * HTML-like input is returned unchanged. Otherwise one round of entity unescaping is tried, so
     * "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>". Plain text returns "", which marks it as not
     * HTML.
     */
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

    /**
     * Three steps from cheap to costly: a known tag is required, a block tag is sufficient, and
     * otherwise the fragment is parsed. Counting includes body itself, so "<strong>x</strong>"
     * gives 2 and is rejected, while "<span><strong>x</strong></span>" gives 3 and is accepted.
     */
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

    /**
     * The order matters. Input over 131072 characters with any known tag is complex without
     * parsing. Text that is neither HTML nor has images is simple, and images alone make it
     * complex. Otherwise the parsed document is complex when it is more than a single dir/lang div
     * wrapper and holds any element beyond the skeleton and a bare charset meta.
     */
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
            // Jsoup.parse always adds html, head and body, so these are skipped, but attributes on
            // html, body or br still count as formatting.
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

    /**
     * True only when, apart from the skeleton, meta and title, every element is a div or span
     * whose attributes are all dir or lang, there is exactly one div, and the body text is not
     * blank. For example, '<div dir="rtl">Hi</div>' qualifies, but two divs or a p do not.
     */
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

    /**
     * Any img, image or picture element, any element with a background attribute, or an inline
     * style containing url( counts, whether the URL is remote, relative or cid:.
     */
    public static boolean hasImageReferences(String html) {
        if (html == null || html.isBlank() || !remoteMedia.matcher(html).find()) {
            return false;
        }
        var document = Jsoup.parseBodyFragment(html);
        return !document.select("img, image, picture, [background]").isEmpty() ||
                document.select("[style]").stream().anyMatch(element -> element.attr("style")
                        .matches("(?is).*\\burl\\s*\\(.*"));
    }

    /**
     * Text is normalized before parsing. Hidden elements and non-content tags are removed with
     * their text, and TextExtractor then walks the body. preserveSpaces is decided before the
     * walk, from whether any block tag remains.
     */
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

    /**
     * A non-blank HTML body always wins over the plain body.
     */
    public static String messageToPlainText(MailMessage message) {
        if (message == null) {
            return "";
        }
        return message.htmlBody() != null && !message.htmlBody().isBlank() ?
                toPlainText(message.htmlBody()) : MailDecoder.normalizeText(message.plainBody());
    }

    /**
     * After the regex prefilter, the parsed document is checked with the same isRemoteAttribute
     * test the sanitizer uses, plus remote url() in style attributes and style elements. href on a
     * never counts, because isRemoteAttribute treats href as remote only on image and use.
     */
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
                        isTrackingImage(attribute.getValue().strip(), element)) {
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

    /**
     * The first stage ends by handing the document to sanitizeDocument. Input longer than limit
     * skips all of this and becomes the escaped text of its first limit characters inside pre, so
     * no markup from it survives.
     */
    private static String sanitizeHtmlWithLimit(String html, boolean allowRemote, int limit, boolean forReply) {
        if (html == null || html.isBlank()) {
            return "";
        }
        if (html.length() > limit) {
            return "<pre>" + Entities.escape(Jsoup.parse(html.substring(0, limit)).text()) + "</pre>";
        }

        var document = Jsoup.parse(html);
        document.select("[hidden]").remove();
        // Public background images in inline styles are moved into a background attribute, so the
        // attribute loop and sanitizeDocument judge them like any other image URL. Styles with a
        // backslash or comment are left alone here, and sanitizeStyle later empties them.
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
        // These elements are removed together with their content before the attribute pass looks
        // at them.
        document.select("script, iframe, object, embed, applet, form, input, button, textarea, " +
                "select, base, link, meta").remove();

        // @import, expression() and javascript: url() are cut from each style element, and then
        // every remote url() or image() becomes "none". The result is written back as a DataNode
        // so it is emitted as raw CSS.
        for (var element : document.select("style")) {
            var sanitizedCss = element.data()
                    .replaceAll("(?is)@import\\s+[^;]+;", "")
                    .replaceAll("(?is)expression\\s*\\([^)]*\\)", "")
                    .replaceAll("(?is)url\\s*\\(\\s*['\"]?javascript:[^)]*\\)", "");
            var safeCss = cssUrl.matcher(sanitizedCss).replaceAll("none");
            element.empty().appendChild(new DataNode(safeCss));
        }

        for (var element : document.getAllElements()) {
            // Iterates over a copy, because attributes and even the element are removed inside the
            // loop.
            for (var attribute : new ArrayList<>(element.attributes().asList())) {
                var name = attribute.getKey().toLowerCase(Locale.ROOT);
                var value = attribute.getValue().strip().toLowerCase(Locale.ROOT);
                // A tracking image is removed as a whole, and break stops reading attributes of
                // the detached element.
                if (element.tagName().equals("img") && name.equals("src") &&
                        isTrackingImage(attribute.getValue().strip(), element)) {
                    element.remove();
                    break;
                }
                // The remote test uses the lowercased value, while the public-URL check reads the
                // original value. A remote URL survives only if remote content is allowed, the
                // attribute actually loads content, and the URL is public.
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
                // Any attribute whose name starts with "on" goes. href, xlink:href and src go only
                // when their value starts with "javascript:".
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

        // Pretty printing is turned off so the output keeps the source whitespace, which matters
        // inside pre.
        sanitizeDocument(document, allowRemote, forReply);
        document.outputSettings().prettyPrint(false);
        return document.outerHtml();
    }

    private static boolean isAbsoluteHttpUrl(String url) {
        return url != null && absoluteUrlStart.matcher(url).find();
    }

    private static boolean containsRemoteUrl(String css) {
        return css != null && anyUrlStart.matcher(css).find();
    }

    /**
     * srcset is searched anywhere in its list. src, poster, background and xlink:href are remote
     * on any element when they start absolute. Plain href is remote only on image and use.
     */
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

    /**
     * This is the subset of remote attributes that may survive when remote content is allowed.
     * srcset, poster and href on use are always removed when remote.
     */
    private static boolean isRemoteLoadingAttribute(Element element, String name) {
        return name.equals("background") ||
                element.tagName().equals("img") && name.equals("src") ||
                element.tagName().equals("image") && (name.equals("href") || name.equals("xlink:href"));
    }

    public static boolean hasCidReference(String html) {
        return html != null && cidReference.matcher(html).find();
    }

    /**
     * The "cid:" prefix is only stripped when it comes first, before brackets and quotes are
     * removed. "cid:<Part1@Host>" gives "part1@host", while "<cid:x>" keeps its prefix as "cid:x".
     */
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

    /**
     * Besides exact equality, a cid without '@' matches an address with the same local part.
     * "part1" matches "<Part1@host>", but "part1@a" does not match "part1@b". An empty value on
     * either side never matches.
     */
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

    /**
     * Ids keep their first-seen order, and duplicates collapse after normalization, so "cid:A" and
     * "CID:a" give one entry "a".
     */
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

    /**
     * The style selectors are plain substring tests for these exact spellings, so a form such as
     * "display :none" is not removed.
     */
    private static void removeHiddenElements(Document document) {
        document.select("[hidden], [style*=display:none], [style*=display: none], " +
                "[style*=visibility:hidden], [style*=visibility: hidden], " +
                "[style*=opacity:0], [style*=opacity: 0]").remove();
    }

    /**
     * NodeVisitor that builds plain text in document order. preDepth counts open preformatted
     * elements, so nested pre or white-space styles keep spacing until the outermost one closes.
     */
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

        /**
         * Trailing spaces are trimmed and at most one newline is added, so "abc  " becomes
         * "abc\n", "abc\n" stays as it is, and an empty buffer gets no leading newline.
         */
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
            // Raw text applies only without block tags: a non-blank text node directly under body
            // that does not follow a br keeps its own line breaks and spaces.
            var rawText = preserveSpaces && textNode.parent() == root &&
                    !textNode.isBlank() && !(textNode.previousSibling() instanceof Element element &&
                    element.normalName().equals("br"));
            if (preDepth > 0 || rawText) {
                text.append(MailDecoder.normalizeRawText(wholeText));
                return;
            }
            // When collapsed text starts with a space at the start of a line or after a space,
            // that space is dropped, so words are never separated by two spaces.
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

    // The HTML/CSS allow-list sanitizer.
    /**
     * Matches any '@' that does not start the word media. Values and preludes containing one are
     * rejected.
     */
    private static final Pattern NON_MEDIA_AT_PATTERN = Pattern.compile("(?i)@(?!media\\b)");
    /**
     * Template where %s becomes width or height. It matches "width: 1px;" only at the start or
     * after ';' or whitespace, so "max-width:1px" is not read as width.
     */
    private static final Pattern DIMENSION_PATTERN =
            Pattern.compile("(?i)(?:^|[;\\s])%s\\s*:\\s*(\\d+(?:\\.\\d+)?)\\s*(?:px)?(?:\\s*;|\\s*$)");
    /**
     * Tracking words count only between URL punctuation: "/pixel.gif" matches, "/pixelart.png"
     * does not.
     */
    private static final Pattern TRACKING_PIXEL_PATTERN = Pattern.compile(
            "(?i)(?:^|[/_.?&=-])(pixel|tracking|beacon|spacer|transparent|clear(?:\\.gif)?|blank(?:\\.gif)?|open(?:\\.gif)?|1x1)(?:[/_.?&=-]|$)");
        /**
         * Elements outside this set are unwrapped, so the tag goes and its children stay.
         */
        private static final Set<String> ALLOWED_TAGS = Set.of(
            "html", "head", "body", "title", "style",
            "a", "p", "div", "span", "br", "hr", "b", "strong", "i", "em", "u", "s", "del", "small", "big",
            "sub", "sup", "pre", "code", "blockquote", "ul", "ol", "li", "dl", "dt", "dd",
            "h1", "h2", "h3", "h4", "h5", "h6", "table", "thead", "tbody", "tfoot", "tr", "td",
            "th", "caption", "col", "colgroup", "font", "center", "section", "article", "header", "footer", "main", "img");

    static void sanitizeHtml(Document document, boolean allowRemoteImages) {
        sanitizeDocument(document, allowRemoteImages, false);
    }

    static void sanitizeDocument(Document document, boolean allowRemoteImages, boolean qualified) {
        // These are removed together with their content before the allow-list pass, which would
        // otherwise unwrap them and keep their text.
        document.select("script,iframe,frame,frameset,object,embed,applet,svg,math,form,template,noscript,"
                + "video,audio,source,track,canvas,link,meta,base").remove();
        // Budgets for the whole document. At most 64 images are decoded, each at most about 12.6
        // million bytes, which keeps imageBytes within int range.
        int imageBytes = 0;
        long imagePixels = 0;
        int urlCount = 0;
        // Iterates over a copy because unwrap and remove change the tree.
        for (Element element : new ArrayList<>(document.getAllElements())) {
                        // Checked per element so an interrupted thread stops mid-document.
                        checkInterrupted();
            // getAllElements includes the Document itself, whose name is not allowed, so without
            // this skip the whole document would be unwrapped.
            if (element == document) continue;
            // Children of an unwrapped element are still in the copied list and are checked in
            // turn later.
            if (!ALLOWED_TAGS.contains(element.normalName())) { element.unwrap(); continue; }
            if (element.normalName().equals("img") && isTrackingImage(element.attr("src"), element)) {
                element.remove(); continue;
            }
            if (element.normalName().equals("style")) {
                // Written back as a DataNode so the cleaned CSS is emitted as raw text.
                String css = sanitizeStyle(element.data(), qualified);
                element.empty().appendChild(new DataNode(css));
            }
            // A copy again, because attributes are rewritten and removed while looping.
            for (Attribute attribute : new ArrayList<>(element.attributes().asList())) {
                String key = attribute.getKey().toLowerCase(Locale.ROOT);
                String value = attribute.getValue().strip();
                // A style that sanitizes to nothing stays as an empty attribute and is not
                // removed.
                if (key.equals("style")) element.attr(key, sanitizeStyle(value, qualified));
                else if (key.equals("href") && element.normalName().equals("a")) {
                    // The kept href is the stripped value. href on elements other than a reaches
                    // the allow-list check and is removed.
                    if (!ContentValidator.isSafeLink(value)) element.removeAttr(key);
                    else element.attr(key, value);
                } else if (key.equals("src") && element.normalName().equals("img") || key.equals("background")) {
                    // The URL is removed first and restored only by one branch below. src counts
                    // only on img, background on any element.
                    element.removeAttr(key);
                    // Tracking URLs do not use the 64-URL budget. Once the budget is spent, every
                    // later image URL stays removed.
                    if (isTrackingImage(value, element) || ++urlCount > 64) continue;
                    // The "cid:" test is case-sensitive here, so "CID:x" falls through to the data
                    // and remote checks and is dropped.
                    if (value.startsWith("cid:")) element.attr(key, value);
                    else if (allowRemoteImages && ContentValidator.isPublicHttpUrl(value)) element.attr(key, value);
                    else if (value.startsWith("data:image/") && value.length() <= 16_777_344) {
                        // The length cap 16_777_344 is 16_777_216, the base64 length of 12_582_912
                        // bytes, plus 128.
                        try {
                            // A data URL without a comma makes substring throw, and the catch
                            // turns that into removal.
                            int separator = value.indexOf(',');
                            String media = value.substring(0, separator);
                            // The media part must equal one of these strings exactly, so uppercase
                            // or extra parameters such as a charset lead to removal.
                            if (!Set.of("data:image/png;base64","data:image/jpeg;base64","data:image/gif;base64").contains(media)) continue;
                            // The basic decoder throws on line breaks or other non-alphabet
                            // characters, and the catch then drops the image.
                            byte[] bytes = Base64.getDecoder().decode(value.substring(separator + 1));
                            // For example, two data images of 7,000,000 bytes each: the first
                            // brings the total to 7,000,000 and may stay, while the second reaches
                            // 14,000,000, over 12,582,912, and is dropped.
                            imageBytes += bytes.length;
                            // Bytes over the budget stay counted, so every later data image is
                            // dropped as well.
                            if (imageBytes > 12_582_912) continue;
                            ContentValidator.ImageInfo info = ContentValidator.inspectImage(bytes);
                            imagePixels += info.pixels();
                            // The declared type must equal the inspected one. Pixels are counted
                            // even for rejected images.
                            if (imagePixels <= 16_000_000L && media.equals("data:" + info.mimeType() + ";base64")) element.attr(key, value);
                        } catch (IOException | RuntimeException ignored) { /* Malformed images are always removed. */ }
                    }
                } else if (!ALLOWED_ATTRIBUTES.contains(key)) {
                    // The original key is used for removal, since the lowercased key may not match
                    // a differently cased name.
                    element.removeAttr(attribute.getKey());
                }
            }
        }
    }

            /**
             * Only absolute http(s) URLs can be tracking images. A known size of at most 2x2 is
             * enough, while a tracking word counts only when the width or height attribute is
             * blank.
             */
            static boolean isTrackingImage(String src, Element image) {
            if (src == null || image == null
                || src.regionMatches(true, 0, "cid:", 0, 4)
                || !src.matches("(?i)^https?://.*")) return false;
            // Size is checked before the URL, so a 1x1 image is tracking whatever its path.
            if (isTinyImage(image)) return true;
            return TRACKING_PIXEL_PATTERN.matcher(src).find()
                && (image.attr("width").isBlank() || image.attr("height").isBlank() || isTinyImage(image));
            }

            /**
             * For example, width="1" with height="1px" is tiny, but width="3" is not.
             */
            private static boolean isTinyImage(Element image) {
            Double width = parseDimension(image, "width");
            Double height = parseDimension(image, "height");
            // Both dimensions must be known, so an image with only width="1" is not tiny.
            return width != null && height != null && width <= 2 && height <= 2;
            }

            private static Double parseDimension(Element image, String attribute) {
            // The attribute is read first, and the inline style only when it is blank. For
            // example, "1px" gives 1.0, while "50%", negatives, NaN and Infinity give null.
            String value = image.attr(attribute).strip();
            if (value.isBlank()) {
            // The pattern is built for each call by putting the attribute name into the template,
            // so the style "width: 1px; height:1" gives 1.0 for both.
            Matcher matcher = Pattern.compile(String.format(DIMENSION_PATTERN.pattern(), attribute))
                .matcher(image.attr("style"));
            if (!matcher.find()) return null;
            value = matcher.group(1);
            } else if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2).strip();
            }
            try {
            double result = Double.parseDouble(value);
            return Double.isFinite(result) && result >= 0 ? result : null;
            } catch (NumberFormatException ignored) { return null; }
            }

    /** Sanitizes a style sheet or declaration list, keeping only safe rules and @media blocks. */
    private static String sanitizeStyle(String style, boolean qualified) {
        // Any unsafe character discards the whole style, not just one rule.
        if (style == null || containsUnsafeChars(style)) return "";
        // Unqualified styles first lose their width- and orientation-dependent @media blocks.
        String candidate = qualified ? style : filterMediaQueries(style);
        // Without an unquoted '{' the text is a declaration list, such as an inline style
        // attribute.
        if (indexOfUnquoted(candidate,0,'{') < 0) return sanitizeDeclarations(candidate);
        StringBuilder safe = new StringBuilder(candidate.length());
        int cursor = 0;
        while (cursor < candidate.length()) {
            // Each pass reads up to the next '{', ';' or '}' found outside quotes and parentheses.
            // If none is left, the loop ends and any trailing text is dropped.
            int separatorAt = indexOfUnquoted(candidate,cursor,'{',';','}');
            if (separatorAt < 0) break;
            char separator = candidate.charAt(separatorAt);
            String prelude = candidate.substring(cursor,separatorAt).strip();
            if (separator == ';') {
                // Statements ending in ';' survive only as @media, so @import and stray text are
                // dropped.
                String cleanAtRule = filterMediaRule(prelude);
                if (cleanAtRule != null) safe.append(cleanAtRule).append(';');
                cursor = separatorAt + 1;
                continue;
            }
            // A stray '}' is skipped, along with the text before it.
            if (separator == '}') { cursor = separatorAt + 1; continue; }
            // For example, "p{color:red}" gives prelude "p" and body "color:red", and it is kept.
            // "@font-face{...}" is dropped with its body.
            int bodyEnd = findClosingBrace(candidate, separatorAt);
            // An unclosed block or a block without a selector discards the entire sheet.
            if (bodyEnd < 0 || prelude.isEmpty()) return "";
            String body = candidate.substring(separatorAt+1,bodyEnd);
            if (prelude.startsWith("@")) {
                // Only @media blocks are recursed into. Any other at-rule block is dropped with
                // its body.
                if (filterMediaRule(prelude) != null && prelude.regionMatches(true,0,"@media",0,6)) {
                    // The @media body is itself a sheet, so it is cleaned recursively with the
                    // same qualified flag, and empty results are left out.
                    String cleanBody = sanitizeStyle(body, qualified);
                    if (!cleanBody.isEmpty()) safe.append(prelude).append('{').append(cleanBody).append('}');
                }
            } else {
                String declarations = sanitizeDeclarations(body);
                // The selector is kept as written and only its declarations are filtered. Rules
                // left empty vanish.
                if (!declarations.isEmpty()) safe.append(prelude).append('{').append(declarations).append('}');
            }
            cursor = bodyEnd + 1;
        }
        return safe.toString();
    }

    /** Keeps only declarations with valid property names and values without unsafe functions or bindings. */
    private static String sanitizeDeclarations(String declarations) {
        if (containsUnsafeChars(declarations)) return "";
        StringBuilder safe = new StringBuilder();
        int cursor = 0;
        while (cursor < declarations.length()) {
            // Splits only on ';' outside quotes and parentheses, so content:';' stays whole. An
            // unmatched ')' leaves the rest as one declaration.
            int split = indexOfUnquoted(declarations,cursor,';');
            String declaration = declarations.substring(cursor,split < 0 ? declarations.length() : split).strip();
            cursor = split < 0 ? declarations.length() : split+1;
            if (declaration.isEmpty()) continue;
            int separator = indexOfUnquoted(declaration,0,':');
            if (separator <= 0) continue;
            // Names are lowercased, but values keep their case, so "Color: Red" becomes
            // "color:Red".
            String name = declaration.substring(0,separator).strip().toLowerCase(Locale.ROOT);
            String value = declaration.substring(separator + 1).strip();
            // Plain, vendor-prefixed and custom names pass. The result is joined by ';', so
            // "color: red ; ;x" becomes "color:red".
            if (!name.matches("(?:--|-?)[a-z][a-z0-9-]*") || value.isEmpty()
                || isUnsafeDeclaration(name, value)) continue;
            if (!safe.isEmpty()) safe.append(';');
            safe.append(name).append(':').append(value);
        }
        return safe.toString();
    }

    private static boolean isUnsafeDeclaration(String name, String value) {
        String candidate = value.toLowerCase(Locale.ROOT);
        // These are plain substring tests, so a value containing "url" anywhere, even inside a
        // word, is rejected.
        return candidate.contains("url") || candidate.contains("expression")
            || candidate.contains("image-set") || candidate.contains("image(") || candidate.contains("element(")
            || candidate.contains("paint(") || candidate.contains("src(")
            || name.equals("behavior") || name.equals("-moz-binding") || name.equals("binding")
            || NON_MEDIA_AT_PATTERN.matcher(candidate).find();
    }

    private static String filterMediaRule(String prelude) {
        String candidate = prelude.toLowerCase(Locale.ROOT);
        if (!candidate.startsWith("@media") || containsUnsafeChars(prelude)
            || NON_MEDIA_AT_PATTERN.matcher(candidate).find()
            || candidate.matches("(?s).*\\b(?:url|expression|image-set|image|element|paint|src)\\s*\\(.*")) return null;
        return prelude;
    }

    /** Rejects CSS escapes, comments, '<' and control characters other than tab and line breaks. */
    private static boolean containsUnsafeChars(String style) {
        return style.contains("\\") || style.contains("/*") || style.contains("<")
            || style.chars().anyMatch(codepoint -> codepoint < 32 && codepoint != '\n' && codepoint != '\r' && codepoint != '\t');
    }

    /**
     * Targets inside parentheses are skipped, so in "a:rgb(1;2);b" the ';' found is at index 10.
     * An unclosed quote also runs to the end and gives -1.
     */
    private static int indexOfUnquoted(String text, int start, char ... targets) {
        // A quote preceded by a backslash does not close. Targets count only at parenthesis depth
        // 0, and an unmatched ')' returns -1.
        char quote = 0; int functionDepth = 0;
        for (int index = start; index < text.length(); index++) {
            char character = text.charAt(index);
            if (quote != 0) {
                if (character == quote && (index == 0 || text.charAt(index - 1) != '\\')) quote = 0;
                continue;
            }
            if (character == '\'' || character == '"') quote = character;
            else if (character == '(') functionDepth++;
            else if (character == ')') { functionDepth--; if (functionDepth < 0) return -1; }
            else if (functionDepth == 0) for (char target : targets) if (character == target) return index;
        }
        return -1;
    }

    private static int findClosingBrace(String style, int openBrace) {
        // A stray ')' is clamped here rather than ending the search. In "a{b{c}}" the brace at
        // index 1 closes at index 6.
        int depth = 1; char quote = 0; int functionDepth = 0;
        for (int index = openBrace + 1; index < style.length(); index++) {
            char character = style.charAt(index);
            if (quote != 0) {
                if (character == quote && style.charAt(index - 1) != '\\') quote = 0;
                continue;
            }
            if (character == '\'' || character == '"') quote = character;
            else if (character == '(') functionDepth++;
            else if (character == ')') functionDepth = Math.max(0, functionDepth - 1);
            else if (functionDepth == 0 && character == '{') depth++;
            else if (functionDepth == 0 && character == '}' && --depth == 0) return index;
        }
        return -1;
    }

    private static String filterMediaQueries(String style) {
        // "@media (min-width:600px){.a{x:1}}" becomes ".a{x:1}". Max-width or orientation blocks
        // are dropped, and "@media print{...}" is kept.
        Matcher matcher = Pattern.compile("(?i)@media\\b([^{}]*)\\{").matcher(style);
        StringBuilder filtered = new StringBuilder();
        int cursor = 0;
        while (matcher.find(cursor)) {
            checkInterrupted();
            // Quote handling ignores backslashes, which sanitizeStyle has already rejected before
            // calling this.
            int depth = 1; int index = matcher.end(); char quote = 0;
            // The depth count finds the block's own closing brace. If the text ends first, depth
            // stays above 0.
            while (index < style.length() && depth > 0) {
                char character = style.charAt(index++);
                if (quote != 0) { if (character == quote) quote = 0; }
                else if (character == '\'' || character == '"') quote = character;
                else if (character == '{') depth++;
                else if (character == '}') depth--;
            }
            filtered.append(style, cursor, matcher.start());
            String query = matcher.group(1).toLowerCase(Locale.ROOT);
            // An unclosed block runs to the end of the text, and the kept branch then adds no
            // closing brace.
            String body = style.substring(matcher.end(), depth == 0 ? index - 1 : index);
            // For example, "(min-width:600px)" is unwrapped, "(min-width:600px) and
            // (max-width:900px)" is dropped, and "screen" keeps its wrapper.
            if (query.contains("min-width") && !query.contains("max-width") && !query.contains("orientation")) {
                filtered.append(filterMediaQueries(body));
            } else if (query.contains("width") || query.contains("orientation")) {
                // Other width- and orientation-dependent blocks are dropped.
            } else {
                // Remaining queries are kept with their filtered body.
                filtered.append(style, matcher.start(), matcher.end()).append(filterMediaQueries(body));
                if (depth == 0) filtered.append('}');
            }
            cursor = index;
        }
        return filtered.append(style, cursor, style.length()).toString();
    }

    private static void checkInterrupted() {
        // This is unchecked, so it propagates out of sanitizeDocument and leaves the document
        // partly sanitized.
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
    }

    /**
     * Attributes not listed, event handlers among them, are removed unless an earlier branch in
     * sanitizeDocument handled them.
     */
    private static final Set<String> ALLOWED_ATTRIBUTES = Set.of("class", "id", "title", "alt", "dir", "lang",
            "width", "height", "align", "valign", "colspan", "rowspan", "cellpadding", "cellspacing", "border",
            "color", "bgcolor", "face", "size", "start", "type");
}
