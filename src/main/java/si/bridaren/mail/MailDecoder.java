/*
 * Normalises mail text line endings without failing on null; decode, normalizeText and
 * normalizeRawText all delegate to normalize, and quote builds reply quoting on top of it.
 */
package si.bridaren.mail;

/** Null-safe text normalisation for mail bodies. */
public final class MailDecoder {
    private MailDecoder() {}

    /** Same as normalize; HTML is left as it is. */
    public static String decode(String text) {
        return normalize(text);
    }

    /** Null becomes "", CRLF and CR become LF. */
    public static String normalize(String text) {
        if (text == null) return "";
        // CRLF is replaced first, because replacing lone CR first would turn each CRLF into two
        // line breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public static String normalizeText(String text) {
        return normalize(text);
    }

    /** Line endings only; spaces and tabs are kept. */
    public static String normalizeRawText(String text) {
        return normalize(text);
    }

    /** Prefixes every line, blank ones too, with "> ". */
    public static String quote(String text) {
        String normalized = normalize(text);
        // A final line break ends the last line; it does not start a new one.
        if (normalized.endsWith("\n")) normalized = normalized.substring(0, normalized.length() - 1);
        StringBuilder quoted = new StringBuilder();
        // The -1 limit keeps empty lines, trailing ones included. Example: "a\n\nb\n" gives "> a",
        // "> " and "> b", each ending in a line break; null or empty gives one "> " line.
        for (String line : normalized.split("\n", -1)) {
            quoted.append("> ").append(line).append("\n");
        }
        return quoted.toString();
    }

    public static String quoteLines(String text) {
        return quote(text);
    }
}
