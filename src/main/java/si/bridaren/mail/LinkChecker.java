/*
 * Validates a link's URL and marks its host with warning flags. check returns an invalid result,
 * with an empty host and no flags, for a URL that is null, longer than MAX_LENGTH, contains
 * control or bidi characters (directly or inside percent escapes), fails URI parsing, is not http
 * or https, has no host, or carries user info. Otherwise it converts the host to lowercase ASCII
 * and tests for plain http, IP form, local names, explicit ports and punycode labels. When visible
 * text is given, check also tests whether that text names a different host; the text goes through
 * check again with no text, so the recursion stops after one level.
 */
package si.bridaren.mail;

import java.net.IDN;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class LinkChecker {

    public enum LinkFlag {
        HTTP, IP_ADDRESS, LOCALHOST, LOCAL_NAME, NON_STANDARD_PORT, PUNYCODE, VISIBLE_HOST_MISMATCH
    }

    public record LinkCheck(boolean valid, String url, String host, List<LinkFlag> flags) {
        /**
         * The flags are copied into an immutable list and a null list becomes empty, so hasFlag
         * never meets null.
         */
        public LinkCheck { flags = List.copyOf(flags == null ? List.of() : flags); }

        public boolean hasFlag(LinkFlag flag) { return flags.contains(flag); }
    }

    private static final int MAX_LENGTH = 8192;
    private static final Pattern IPV4_PATTERN = Pattern.compile("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}");
    /**
     * Matches bare host text such as "docs.example.org/page". It needs one or more dot-ended
     * labels of letters, digits and inner hyphens, then a final label of two or more letters.
     * Optional text may follow if it starts with a port, path, query or fragment sign. "localhost"
     * fails because it has no dot.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "(?i)^(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}(?:[:/?#].*)?$");
    private static final Set<Integer> BIDI_CONTROLS = Set.of(
            0x061C, 0x200E, 0x200F, 0x202A, 0x202B, 0x202C, 0x202D, 0x202E,
            0x2066, 0x2067, 0x2068, 0x2069);

    private LinkChecker() {}

    public static LinkCheck check(String url) {
        return check(url, null);
    }

    public static LinkCheck check(String url, String visibleText) {
        if (url == null || url.length() > MAX_LENGTH || hasControlChars(url)
                || hasBidiControls(url) || hasSuspiciousEncoding(url)) {
            return invalid(url);
        }

        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            return invalid(url);
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                || uri.getRawUserInfo() != null) {
            return invalid(url);
        }

        String ascii;
        try {
            // With STD3 rules IDN.toASCII throws on labels holding characters other than letters,
            // digits and hyphens, so such hosts are rejected. Lowercasing here makes every later
            // host comparison case-insensitive.
            ascii = IDN.toASCII(stripBrackets(host), IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ex) {
            return invalid(url);
        }
        if (ascii.isBlank()) return invalid(url);

        var flags = EnumSet.noneOf(LinkFlag.class);
        if (scheme.equalsIgnoreCase("http")) flags.add(LinkFlag.HTTP);
        if (isIpAddress(ascii)) flags.add(LinkFlag.IP_ADDRESS);

        // Trailing dots are dropped only for the local and visible-host comparisons, so
        // "localhost." counts as localhost while the returned host keeps the dot.
        String hostForLocalChecks = stripTrailingDots(ascii);
        if (hostForLocalChecks.equals("localhost")) flags.add(LinkFlag.LOCALHOST);
        // Any other name with no dot, such as "intranet", or ending in ".local", such as
        // "printer.local", gets LOCAL_NAME, so LOCALHOST and LOCAL_NAME never occur together.
        if (!hostForLocalChecks.equals("localhost")
                && (!hostForLocalChecks.contains(".") || hostForLocalChecks.endsWith(".local"))) {
            flags.add(LinkFlag.LOCAL_NAME);
        }

        int port = uri.getPort();
        int defaultPort = scheme.equalsIgnoreCase("https") ? 443 : 80;
        if (port != -1 && port != defaultPort) flags.add(LinkFlag.NON_STANDARD_PORT);
        if (hasPunycodeLabel(ascii)) flags.add(LinkFlag.PUNYCODE);

        String visibleHost = normalizeUrl(visibleText);
        if (visibleHost != null && !stripTrailingDots(visibleHost).equals(hostForLocalChecks)) {
            flags.add(LinkFlag.VISIBLE_HOST_MISMATCH);
        }
        return new LinkCheck(true, url, ascii, toFlagList(flags));
    }

    public static boolean hasUnsafeCharacters(String url) {
        return url != null && (hasBidiControls(url) || hasSuspiciousEncoding(url));
    }

    /**
     * Accepts bracketed, mixed-case or dot-ended input, so "[::1]" (through its colon) and
     * "10.0.0.1." both count as IP literals.
     */
    public static boolean isIpLiteral(String host) {
        return host != null && isIpAddress(stripTrailingDots(stripBrackets(host).toLowerCase(Locale.ROOT)));
    }

    private static LinkCheck invalid(String url) {
        return new LinkCheck(false, url, "", List.of());
    }

    /**
     * The list follows the enum's declaration order, because EnumSet iterates in that order.
     */
    private static List<LinkFlag> toFlagList(EnumSet<LinkFlag> flags) {
        return new ArrayList<>(flags);
    }

    private static boolean hasControlChars(String value) {
        return value.chars().anyMatch(c -> c < 0x20 || c == 0x7F);
    }

    private static boolean hasBidiControls(String value) {
        return value.codePoints().anyMatch(BIDI_CONTROLS::contains);
    }

    // Decodes each run of percent escapes as UTF-8 and looks for bidi controls in it.
    private static boolean hasSuspiciousEncoding(String url) {
        // A run is a sequence of "%" followed by two hex digits. A "%" without two valid hex
        // digits after it leaves end equal to i and is passed over.
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) != '%') continue;
            int end = i;
            while (end + 2 < url.length() && url.charAt(end) == '%'
                    && hexValue(url.charAt(end + 1)) >= 0
                    && hexValue(url.charAt(end + 2)) >= 0) {
                end += 3;
            }
            if (end != i) {
                // Each escape spans three characters, so "%41%42%43" covers nine characters and
                // yields three bytes.
                byte[] encoded = new byte[(end - i) / 3];
                for (int j = 0; j < encoded.length; j++) {
                    int start = i + (j * 3);
                    encoded[j] = (byte) ((hexValue(url.charAt(start + 1)) << 4)
                            | hexValue(url.charAt(start + 2)));
                }
                try {
                    // REPORT makes malformed or unmappable bytes throw instead of becoming
                    // replacement characters, so only well-formed UTF-8 is inspected.
                    String decoded = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(encoded))
                            .toString();
                    if (hasBidiControls(decoded)) {
                        return true;
                    }
                } catch (CharacterCodingException ignored) {
                    // Runs that are not valid UTF-8 are skipped.
                }
                // Setting i to end - 1 lets the loop's i++ resume at the first character after the
                // run, so no escape is decoded twice.
                i = end - 1;
            }
        }
        return false;
    }

    /**
     * Returns 0 to 15 for a hex digit of either case and -1 otherwise; the run scan uses -1 as its
     * stop test.
     */
    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static String normalizeUrl(String value) {
        if (value == null) return null;
        String candidate = value.strip();
        if (candidate.isEmpty() || candidate.chars().anyMatch(Character::isWhitespace)) {
            return null;
        }
        if (!candidate.regionMatches(true, 0, "http://", 0, 7)
                && !candidate.regionMatches(true, 0, "https://", 0, 8)) {
            if (candidate.regionMatches(true, 0, "www.", 0, 4) || HOST_PATTERN.matcher(candidate).matches()) {
                candidate = "https://" + candidate;
            } else {
                return null;
            }
        }
        // The candidate is checked without visible text, and only a valid result's ASCII host is
        // returned.
        LinkCheck check = check(candidate, null);
        return check.valid() ? check.host() : null;
    }

    private static boolean isIpAddress(String host) {
        if (host.contains(":")) return true;
        if (!IPV4_PATTERN.matcher(host).matches()) return false;
        for (String part : host.split("\\.")) {
            try {
                if (Integer.parseInt(part) > 255) return false;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasPunycodeLabel(String host) {
        // The host comes from IDN.toASCII, so a host typed with non-ASCII letters also ends up
        // with an "xn--" label and is flagged.
        for (String label : host.split("\\.")) {
            if (label.startsWith("xn--")) return true;
        }
        return false;
    }

    private static String stripBrackets(String host) {
        return host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']'
                ? host.substring(1, host.length() - 1)
                : host;
    }

    /**
     * "a.example.." becomes "a.example", and "..." becomes an empty string.
     */
    private static String stripTrailingDots(String host) {
        int end = host.length();
        while (end > 0 && host.charAt(end - 1) == '.') end--;
        return host.substring(0, end);
    }
}
