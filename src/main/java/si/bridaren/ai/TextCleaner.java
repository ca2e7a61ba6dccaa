/*
 * Turns text that may hold HTML or Markdown into plain text for prompts. Line endings are unified
 * first, and HtmlSanitizer converts the text when it looks like HTML. Regex passes then remove
 * images, link targets, URLs, bare domains and leftover tags, and finally whitespace is tidied.
 * Null or blank input gives an empty string.
 */
package si.bridaren.ai;

import java.util.regex.Pattern;
import si.bridaren.mail.HtmlSanitizer;

final class TextCleaner {

    private static final Pattern IMAGE_PATTERN =
            Pattern.compile("!\\[[^\\]]*]\\(\\s*[^)]*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MARKDOWN_LINK_PATTERN = Pattern.compile(
            "\\[([^\\]]+)]\\(\\s*(?:<[^>]*>|[^\\s)]+)(?:\\s+[\\\"'][^\\\"']*[\\\"'])?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ANGLE_URL_PATTERN = Pattern.compile(
            "<\\s*(?:https?|ftp|file|mailto|cid|data|blob|javascript|vbscript|about):[^>]+>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_URL_PATTERN = Pattern.compile(
            "(?i)(?<![\\p{L}\\d])(?:https?|ftp|file|mailto|cid|data|blob|javascript|vbscript|about):[^\\s<>()\\[\\]{}\\\"']+");
    private static final Pattern BARE_DOMAIN_PATTERN = Pattern.compile(
            "(?i)(?<![@\\p{L}\\d])(?:www\\.)?(?:[a-z0-9-]+\\.)+[a-z]{2,}(?::\\d+)?(?:/[^\\s<>()\\[\\]{}\\\"']*)?");
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("(?is)<[^>]+>");
    private static final Pattern SPACES_PATTERN = Pattern.compile("[ \\t]{2,}");
    private static final Pattern BLANK_LINES_PATTERN = Pattern.compile("\\n{3,}");

    private TextCleaner() {
    }

    static String toPlainText(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // CRLF is replaced first, so each Windows line ending becomes one newline instead of two.
        String text = value.replace("\r\n", "\n").replace('\r', '\n');
        if (HtmlSanitizer.looksLikeHtml(text)) {
            text = HtmlSanitizer.toPlainText(text);
        }
        // Drop images, link targets, URLs, bare domains and leftover tags.
        text = IMAGE_PATTERN.matcher(text).replaceAll("");
        text = MARKDOWN_LINK_PATTERN.matcher(text).replaceAll("$1");
        text = ANGLE_URL_PATTERN.matcher(text).replaceAll("");
        text = BARE_URL_PATTERN.matcher(text).replaceAll("");
        // Runs after the URL passes, so a full URL has already been removed whole. The lookbehind
        // stops a match from starting inside a word or right after "@".
        text = BARE_DOMAIN_PATTERN.matcher(text).replaceAll("");
        text = HTML_TAG_PATTERN.matcher(text).replaceAll("");
        // Runs of two or more spaces or tabs become one space, then blanks before a newline are
        // removed. After that, three or more newlines collapse to one blank line and the result is
        // stripped.
        text = SPACES_PATTERN.matcher(text).replaceAll(" ")
                .replaceAll("(?m)[ \\t]+\\n", "\n");
        return BLANK_LINES_PATTERN.matcher(text).replaceAll("\n\n").strip();
    }

}
