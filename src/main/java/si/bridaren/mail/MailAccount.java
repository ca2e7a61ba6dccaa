/*
 * Holds one mail account's login and server settings and derives display and login values from
 * them. The create factories give each new account a random UUID as its id. forEmail fills in
 * hosts, ports and security from the address's domain. The password field holds either a plain
 * password or an "oauth2:"-prefixed refresh token, and hasOAuthToken, oauthToken and
 * effectivePassword each check which one it holds before using it.
 */
package si.bridaren.mail;

import si.bridaren.messages.Messages;

import java.util.Locale;
import java.util.UUID;

public record MailAccount(
        String id,
        String name,
        String email,
        String password,
        String imapHost,
        int imapPort,
        String smtpHost,
        int smtpPort,
        String security,
        int sortOrder,
        boolean legacyCompatibility) {

    private static final String OAUTH_PREFIX = "oauth2:";
    private static final String[] ACCENT_COLORS = {"indigo", "ocean", "emerald", "coral", "amber", "plum"};

    /**
     * This constructor stores colorIndex in sortOrder and sets legacyCompatibility to false.
     */
    public MailAccount(String id, String name, String email, String password,
                       String imapHost, int imapPort, String smtpHost, int smtpPort, String security, int colorIndex) {
        this(id, name, email, password, imapHost, imapPort, smtpHost, smtpPort, security, colorIndex, false);
    }

    public static MailAccount create(String name, String email, String password,
                                     String imapHost, int imapPort,
                                     String smtpHost, int smtpPort, String security) {
        return new MailAccount(UUID.randomUUID().toString(), name, email, password,
                imapHost, imapPort, smtpHost, smtpPort, security, 0, false);
    }

    public static MailAccount create(String name, String email, String password,
                                     String imapHost, int imapPort,
                                     String smtpHost, int smtpPort, String security, int colorIndex) {
        return new MailAccount(UUID.randomUUID().toString(), name, email, password,
                imapHost, imapPort, smtpHost, smtpPort, security, colorIndex, false);
    }

    public static MailAccount create(String name, String email, String password,
                                     String imapHost, int imapPort,
                                     String smtpHost, int smtpPort, String security,
                                     int colorIndex, boolean oauth) {
        return new MailAccount(UUID.randomUUID().toString(), name, email, password,
                imapHost, imapPort, smtpHost, smtpPort, security, colorIndex, oauth);
    }

    public String accentColor() {
        // floorMod keeps any order in range: sortOrder 7 gives index 1 ("ocean") and -1 gives
        // index 5 ("plum").
        return ACCENT_COLORS[Math.floorMod(sortOrder, ACCENT_COLORS.length)];
    }

    public boolean isIncomplete() {
        // A password made only of spaces counts as missing, just like a null one.
        return email == null || email.isBlank() || password == null || password.isBlank();
    }

    public boolean isGmail() {
        return isGmailAddress(email);
    }

    public boolean hasOAuthToken() {
        // The prefix alone is not a token; at least one character must follow "oauth2:".
        return password != null && password.startsWith(OAUTH_PREFIX) && password.length() > OAUTH_PREFIX.length();
    }

    public String oauthToken() {
        if (!hasOAuthToken()) return "";
        return password.substring(OAUTH_PREFIX.length());
    }

    /**
     * Surrounding whitespace is stripped before the prefix is added, and null or blank input
     * throws with a localized message.
     */
    public static String oauthPasswordFor(String refreshToken) {
        String token = refreshToken == null ? "" : refreshToken.strip();
        if (token.isEmpty()) {
            throw new IllegalArgumentException(Messages.get("mailaccount.error.missing-refresh-token"));
        }
        return OAUTH_PREFIX + token;
    }

    /**
     * Token-based accounts throw here, so callers must test hasOAuthToken first. For addresses
     * accepted by isGmailAddress every whitespace run is removed, so "abcd efgh" becomes
     * "abcdefgh". A null password becomes "".
     */
    public String effectivePassword() {
        if (hasOAuthToken()) {
            throw new IllegalStateException(Messages.get("mailaccount.error.oauth2-no-password"));
        }
        if (!isGmail()) return password == null ? "" : password;
        return password == null ? "" : password.replaceAll("\\s+", "");
    }

    public static boolean isGmailAddress(String email) {
        return email != null && email.strip().toLowerCase(Locale.ROOT).endsWith("@gmail.com");
    }

    public static int colorCount() {
        return ACCENT_COLORS.length;
    }

    public static MailAccount forEmail(String email, String emailPass, int colorIndex) {
        // The domain is everything after the first "@". With no "@", indexOf gives -1 and the
        // whole lowercased address becomes the domain; a null address throws NullPointerException.
        String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
        return switch (domain) {
            case "gmail.com" -> create("Gmail", email, emailPass, "imap.gmail.com", 993, "smtp.gmail.com", 465, "ssl", colorIndex);
            case "outlook.com", "hotmail.com", "live.com" -> create("Outlook", email, emailPass, "outlook.office365.com", 993, "smtp.office365.com", 587, "starttls", colorIndex);
            case "yahoo.com", "yahoo.co.uk" -> create("Yahoo", email, emailPass, "imap.mail.yahoo.com", 993, "smtp.mail.yahoo.com", 465, "ssl", colorIndex);
            case "aol.com" -> create("AOL", email, emailPass, "imap.aol.com", 993, "smtp.aol.com", 465, "ssl", colorIndex);
            case "icloud.com", "me.com", "mac.com" -> create("iCloud", email, emailPass, "imap.mail.me.com", 993, "smtp.mail.me.com", 587, "starttls", colorIndex);
            // Unknown domains get a guessed setup. For "example.org" the name is "example.org",
            // IMAP is imap.example.org on 993 and SMTP is smtp.example.org on 465, both using
            // "ssl".
            default -> {
                yield create(domain, email, emailPass,
                        "imap." + domain, 993,
                        "smtp." + domain, 465,
                        "ssl", colorIndex);
            }
        };
    }
}
