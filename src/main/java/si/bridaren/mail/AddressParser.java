/*
 * Static helpers that split a sender or recipient string such as "Name" <address> into a name and
 * an email using one shared regex. parseAddressList cuts a list at commas and semicolons that sit
 * outside quotes and angle brackets, hands each piece to parseAddress and keeps only entries with
 * a non-blank email. No state is shared between calls.
 */
package si.bridaren.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Robustno razčlenjevanje naslovov pošiljateljev in prejemnikov. */
public final class AddressParser {

    private static final Pattern ADDRESS_PATTERN =
            Pattern.compile("^\"?([^\"<]*?)\"?\\s*<\\s*([^<>\\s]+)\\s*>$");

    private AddressParser() {}

    /** Iz "Ime" &lt;naslov&gt; vrne naslov, sicer obrezan vhod. */
    public static String extractEmail(String raw) {
        if (raw == null) return "";
        String trimmed = raw.strip();
        Matcher m = ADDRESS_PATTERN.matcher(trimmed);
        if (m.matches()) return m.group(2).strip();
        return trimmed;
    }

    /** Razčleni naslov na ime in e-pošto. */
    public static MailAddress parseAddress(String raw) {
        if (raw == null) return new MailAddress("", "");
        String trimmed = raw.strip();
        Matcher m = ADDRESS_PATTERN.matcher(trimmed);
        if (m.matches()) {
            String name = m.group(1).strip();
            String email = m.group(2).strip();
            return new MailAddress(name, email);
        }
        return new MailAddress("", trimmed);
    }

    /** Razčleni seznam naslovov (ločenih z vejico ali podpičjem). */
    public static List<MailAddress> parseAddressList(String raw) {
        List<MailAddress> result = new ArrayList<>();
        if (raw == null || raw.isBlank()) return result;

        // Razdeli po vejici ali podpičju, ki nista znotraj oklepajev < > ali narekovajev
        int depth = 0;
        boolean inQuotes = false;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') inQuotes = !inQuotes;
            else if (c == '<') depth++;
            else if (c == '>') depth--;
            if ((c == ',' || c == ';') && depth == 0 && !inQuotes) {
                MailAddress addr = parseAddress(current.toString());
                if (!addr.email().isBlank()) result.add(addr);
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        MailAddress addr = parseAddress(current.toString());
        if (!addr.email().isBlank()) result.add(addr);
        return result;
    }

    /** Preveri, ali je e-poštni naslov veljaven. */
    public static boolean isValidEmail(String email) {
        if (email == null || email.isBlank()) return false;
        return email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    }

    /** Normalizira naslov (odstrani presledke, lowercase e-poštni del). */
    public static String normalizeEmail(String raw) {
        if (raw == null) return "";
        String email = extractEmail(raw);
        // The whole address is lowercased, the local part as well as the domain.
        return email.toLowerCase(java.util.Locale.ROOT).strip();
    }

    public record MailAddress(String name, String email) {}
}
