/*
 * Turns a mailto URI string into an immutable compose request, or an empty Optional when any part
 * fails. parse checks the string with ContentValidator, splits the raw scheme-specific part at the
 * first '?', decodes each piece and routes to, cc and bcc values through parseAddresses, which
 * validates each address with AddressParser. A bad recipient throws IllegalArgumentException,
 * which parse catches and turns into an empty result.
 */
package si.bridaren.mail;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Strictly parsed mailto compose request from an untrusted mailto URI. */
public record MailtoUri(List<String> to, List<String> cc, List<String> bcc, String subject, String body) {
    /**
     * Null lists become empty lists and null strings become empty strings, so callers never see
     * null fields.
     */
    public MailtoUri {
        to = List.copyOf(to == null ? List.of() : to); cc = List.copyOf(cc == null ? List.of() : cc); bcc = List.copyOf(bcc == null ? List.of() : bcc);
        subject = subject == null ? "" : subject; body = body == null ? "" : body;
    }

    /** Parses mailto URIs, accepting only recipients, subject and body. */
    public static Optional<MailtoUri> parse(String value) {
        if (!ContentValidator.isMailtoUrl(value)) return Optional.empty();
        // URI.create and URLDecoder throw IllegalArgumentException on bad syntax or bad percent
        // escapes, and the catch below turns those into an empty result too.
        try {
            String rest = URI.create(value).getRawSchemeSpecificPart();
            int question = rest.indexOf('?');
            String address = question < 0 ? rest : rest.substring(0, question);
            String query = question < 0 ? "" : rest.substring(question + 1);
            List<String> to = new ArrayList<>(parseAddresses(decodeComponent(address)));
            List<String> cc = new ArrayList<>();
            List<String> bcc = new ArrayList<>();
            String subject = ""; String body = "";
            // The -1 limit keeps trailing empty parts, which the next line skips;
            // "subject=Hi&&body=x" gives three parts, and the middle one is ignored.
            for (String part : query.split("&", -1)) {
                if (part.isEmpty()) continue;
                int separator = part.indexOf('=');
                String name = decodeComponent(separator < 0 ? part : part.substring(0, separator)).toLowerCase(Locale.ROOT);
                String data = decodeComponent(separator < 0 ? "" : part.substring(separator + 1));
                switch (name) {
                    case "to" -> addRecipients(to, data);
                    case "cc" -> addRecipients(cc, data);
                    case "bcc" -> addRecipients(bcc, data);
                    // Only a second non-empty value rejects the URI, so "subject=&subject=x" is
                    // accepted with subject "x".
                    case "subject" -> { if (!subject.isEmpty()) return Optional.empty(); subject = data; }
                    case "body" -> { if (!body.isEmpty()) return Optional.empty(); body = data; }
                    default -> { /* Other parameters are ignored. */ }
                }
            }
            // The subject allows no control characters, while the body keeps CR, LF and tab for
            // line breaks.
            if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty() || hasControlChars(subject) || hasUnsafeControlChars(body)) return Optional.empty();
            return Optional.of(new MailtoUri(to, cc, bcc, subject, body));
        } catch (IllegalArgumentException unavailable) { return Optional.empty(); }
    }

    private static void addRecipients(List<String> target, String raw) {
        List<String> parsed = parseAddresses(raw);
        // An explicit to, cc or bcc parameter with a blank value is rejected, unlike a blank
        // address part, which just adds no recipients.
        if (parsed.isEmpty()) throw new IllegalArgumentException("Invalid mailto recipient");
        target.addAll(parsed);
    }

    private static List<String> parseAddresses(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        List<String> result = new ArrayList<>();
        for (AddressParser.MailAddress parsed : AddressParser.parseAddressList(raw)) {
            if (!AddressParser.isValidEmail(parsed.email())) throw new IllegalArgumentException("Invalid mailto recipient");
            result.add(parsed.email());
        }
        return List.copyOf(result);
    }

    /**
     * '+' is escaped first so URLDecoder keeps it instead of turning it into a space; "a+b%40x"
     * decodes to "a+b@x".
     */
    private static String decodeComponent(String raw) { return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8); }
    private static boolean hasControlChars(String value) { return value.chars().anyMatch(codepoint -> codepoint < 32 || codepoint == 127); }
    private static boolean hasUnsafeControlChars(String value) { return value.chars().anyMatch(codepoint -> (codepoint < 32 && codepoint != '\r' && codepoint != '\n' && codepoint != '\t') || codepoint == 127); }
}
