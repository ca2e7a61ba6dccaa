/*
 * Builds a new Swing document line by line. Fence lines switch a code mode on and off and are
 * dropped. Every other line is checked for a heading, then a bullet, then treated as plain, and
 * its text is split by one inline regex into plain, bold, italic and code runs. Every run goes
 * through append at the document's end, so the runs keep their source order.
 */
package si.bridaren.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Renders the little Markdown the AI is asked to use: bold, italic, code, headings, bullets and
 * fenced code. The font comes from the text pane; the document sets only attributes.
 */
final class MarkdownRenderer {
    /**
     * Alternatives are tried left to right at each position, so ** and __ win over a single * or
     * _. Single-asterisk italics must not start with whitespace, so "a * b * c" stays literal. The
     * underscore form must not touch a letter or digit on either side, so snake_case_names are
     * left alone.
     */
    private static final Pattern INLINE = Pattern.compile(
            "\\*\\*(.+?)\\*\\*|__(.+?)__|`([^`]+)`|\\*([^*\\s][^*]*?)\\*|(?<![\\p{L}\\d])_([^_\\s][^_]*?)_(?![\\p{L}\\d])");
    /**
     * One to six hashes must be followed by whitespace, so "#tag" is not a heading.
     */
    private static final Pattern HEADING = Pattern.compile("^#{1,6}\\s+(.*)$");
    /**
     * Group 1 keeps the indentation. The marker must be followed by whitespace, so "*italic* text"
     * is not taken as a bullet.
     */
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");

    private MarkdownRenderer() {
    }

    static StyledDocument render(String text, Theme theme, boolean markdown) {
        DefaultStyledDocument document = new DefaultStyledDocument();
        SimpleAttributeSet plain = new SimpleAttributeSet();
        StyleConstants.setForeground(plain, theme.text);
        // A null text renders as an empty document.
        String value = text == null ? "" : text;
        try {
            if (!markdown) {
                document.insertString(0, value, plain);
                return document;
            }
            SimpleAttributeSet code = new SimpleAttributeSet(plain);
            StyleConstants.setFontFamily(code, "Monospaced");
            StyleConstants.setBackground(code, theme.fieldBackground);
            boolean fenced = false;
            // The -1 limit keeps trailing empty pieces: "a\n" splits into "a" and "", so the final
            // newline survives as the end of the first line.
            String[] lines = value.replace("\r\n", "\n").split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String end = i < lines.length - 1 ? "\n" : "";
                // A fence line is dropped along with its newline. An unclosed fence renders every
                // later line as code.
                if (line.strip().startsWith("```")) {
                    fenced = !fenced;
                    continue;
                }
                if (fenced) {
                    append(document, line + end, code);
                    continue;
                }
                Matcher heading = HEADING.matcher(line);
                Matcher bullet = BULLET.matcher(line);
                if (heading.matches()) {
                    SimpleAttributeSet bold = new SimpleAttributeSet(plain);
                    StyleConstants.setBold(bold, true);
                    // Backtick spans in a heading use the shared code style, which is built from
                    // plain and so is not bold.
                    appendInline(document, heading.group(1), bold, code);
                } else if (bullet.matches()) {
                    append(document, bullet.group(1) + "• ", plain);
                    appendInline(document, bullet.group(2), plain, code);
                } else {
                    appendInline(document, line, plain, code);
                }
                append(document, end, plain);
            }
        } catch (BadLocationException e) {
            // Every insert goes at the current length, so the checked exception is only rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return document;
    }

    private static void appendInline(DefaultStyledDocument document, String line, SimpleAttributeSet base,
                                     SimpleAttributeSet code) throws BadLocationException {
        Matcher matcher = INLINE.matcher(line);
        int last = 0;
        while (matcher.find()) {
            append(document, line.substring(last, matcher.start()), base);
            // A fresh copy for each match keeps bold or italic out of the base set and out of
            // later runs. Italic text inside a bold heading stays bold.
            SimpleAttributeSet style = new SimpleAttributeSet(base);
            String content;
            if (matcher.group(1) != null || matcher.group(2) != null) {
                content = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                StyleConstants.setBold(style, true);
            } else if (matcher.group(3) != null) {
                content = matcher.group(3);
                style = code;
            } else {
                content = matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
                StyleConstants.setItalic(style, true);
            }
            append(document, content, style);
            last = matcher.end();
        }
        append(document, line.substring(last), base);
    }

    private static void append(DefaultStyledDocument document, String text, SimpleAttributeSet style)
            throws BadLocationException {
        // Empty pieces are skipped, such as the text before a match that starts at position 0.
        if (!text.isEmpty()) {
            document.insertString(document.getLength(), text, style);
        }
    }
}
