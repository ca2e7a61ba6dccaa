/*
 * Parses raw bytes or a loaded Message into a MailMessage by walking the part tree depth first.
 * Multipart containers recurse, the first inline plain and HTML parts become the bodies, nested
 * message/rfc822 parts are parsed again, and every other leaf becomes an attachment. One Budget
 * per top-level parse carries the part count and remaining bytes through all recursion, nested
 * messages included. Header fields are read last, unfolded and decoded into display strings.
 */
package si.bridaren.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import si.bridaren.crypto.VerifyResult;
import si.bridaren.messages.Messages;

/**
 * Turns an RFC 822 message into a MailMessage: the first plain and HTML bodies, other parts as
 * attachments, and nested message/rfc822 parts as attachments whose source is the parsed nested
 * message. Uses the same structure and size limits as MessageDecryptor.
 */
public final class MimeParser {
    private static final int MAX_PART_DEPTH = 24;
    private static final int MAX_PART_COUNT = 512;
    /**
     * A sixteenth of the maximum heap, capped at 128 MiB; with a 1 GiB heap the limit is 64 MiB.
     */
    private static final int MAX_MESSAGE_BYTES =
            (int) Math.min(128L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16);
    /**
     * Text whose presence in the first plain body makes parseMessage move that body into the body
     * field.
     */
    private static final String MARKER = "-----BRIDAREN-ENCRYPTED-DATA-----";

    private MimeParser() {}

    /** Thrown when a message is nested too deep or has too many parts. */
    public static final class UnsupportedStructureException extends IOException {
        public UnsupportedStructureException() {
            super(Messages.get("mail.unsupported-structure"));
        }
    }

    /**
     * Rejects oversized input before any parsing, and rethrows MessagingException as IOException
     * with the same message and cause.
     */
    public static MailMessage parse(byte[] rfc822, String id, String accountId, String folderPath)
            throws IOException {
        if (rfc822 == null) throw new IOException("No message");
        if (rfc822.length > MAX_MESSAGE_BYTES) throw new Limits.TooLargeException();
        try {
            return parse(new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(rfc822)), id, accountId, folderPath);
        } catch (MessagingException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static MailMessage parse(Message message, String id, String accountId, String folderPath)
            throws IOException, MessagingException {
        // A new Budget per call, so separate messages never share limits; nested messages reuse
        // their parent's Budget.
        return parseMessage(message, id, accountId, folderPath, new Budget(), 0);
    }

    private static MailMessage parseMessage(Message message, String id, String accountId,
                                            String folderPath, Budget budget, int depth)
            throws IOException, MessagingException {
        Content content = new Content();
        collectParts(message, content, budget, depth, id, accountId, folderPath);
        String body = null;
        // html is cleared too, even when it came from its own part, so only body holds the
        // content.
        if (content.plain.contains(MARKER)) {
            // Our own encrypted mail: the secure text goes to body so MessageDecryptor opens it.
            body = content.plain;
            content.plain = "";
            content.html = "";
        }
        // Falls back to the received date, so the instant is null only when neither date is
        // present.
        Date sent = message.getSentDate();
        if (sent == null) sent = message.getReceivedDate();
        Flags flags = message.getFlags();
        String subject = message.getSubject();
        return new MailMessage(id, accountId,
                firstAddress(message, "From"),
                addresses(message, "To"),
                addresses(message, "Cc"),
                subject == null ? "" : subject,
                content.plain, content.html,
                sent == null ? null : sent.toInstant(),
                flags != null && flags.contains(Flags.Flag.SEEN),
                flags != null && flags.contains(Flags.Flag.FLAGGED),
                null, content.attachments, !content.attachments.isEmpty(), false,
                header(message, "Message-ID"), header(message, "In-Reply-To"),
                header(message, "References"), folderPath, body, VerifyResult.NONE, null);
    }

    private static void collectParts(Part part, Content out, Budget budget, int depth,
                                     String id, String accountId, String folderPath)
            throws IOException, MessagingException {
        // Every call counts, containers and nested message roots included; a depth over the limit
        // throws before the count changes. Example: one multipart holding two leaves uses three of
        // the 512.
        if (depth > MAX_PART_DEPTH || ++budget.partCount > MAX_PART_COUNT) {
            throw new UnsupportedStructureException();
        }
        if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            // Content that is not a Multipart is dropped without error; the container itself never
            // becomes a body or an attachment.
            if (content instanceof Multipart multipart) {
                for (int i = 0; i < multipart.getCount(); i++) {
                    collectParts(multipart.getBodyPart(i), out, budget, depth + 1, id, accountId, folderPath);
                }
            }
            return;
        }
        // A disposition of attachment or any non-blank file name keeps a text part out of the
        // bodies.
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                || fileName(part) != null;
        // Only the first inline HTML part is taken; a second one finds html non-empty and becomes
        // an attachment.
        if (!attached && part.isMimeType("text/html") && out.html.isEmpty()) {
            out.html = readText(part, budget, Math.min(budget.remaining, ContentValidator.MAX_TEXT_BYTES));
            return;
        }
        // An empty string means no plain body yet, so a first text/plain part that decodes to
        // nothing lets a later one take its place.
        if (!attached && part.isMimeType("text/plain") && out.plain.isEmpty()) {
            // Our encrypted body may be as large as the whole budget; other text keeps the text cap.
            out.plain = readText(part, budget, budget.remaining);
            // The check is on the decoded string's length; text holding the marker may use the
            // whole remaining budget.
            if (out.plain.length() > ContentValidator.MAX_TEXT_BYTES && !out.plain.contains(MARKER)) {
                throw new Limits.TooLargeException();
            }
            return;
        }
        // Handled whether or not the part is marked as an attachment. The raw bytes are kept and
        // also parsed one level deeper with the shared budget.
        if (part.isMimeType("message/rfc822")) {
            byte[] data = read(part.getInputStream(), budget, budget.remaining);
            MailMessage nested;
            try {
                nested = parseMessage(new MimeMessage(Session.getInstance(new Properties()),
                        new ByteArrayInputStream(data)), id, accountId, folderPath, budget, depth + 1);
            } catch (MessagingException e) {
                throw new IOException(e.getMessage(), e);
            }
            String name = fileName(part);
            // Example: a nested message with subject Invoice and no file name becomes Invoice.eml;
            // a blank subject uses the localised attachment name.
            if (name == null) {
                String subject = nested.subject() == null || nested.subject().isBlank()
                        ? Messages.get("mail.attachment-name") : nested.subject();
                name = subject + ".eml";
            }
            out.attachments.add(new Attachment(name, "message/rfc822", data.length, data, nested, null));
            return;
        }
        // Any other leaf, attached text parts included, becomes an attachment with its lowercased
        // base type and its Content-ID for inline references.
        byte[] data = read(part.getInputStream(), budget, budget.remaining);
        String name = fileName(part);
        if (name == null) name = Messages.get("mail.attachment-name");
        out.attachments.add(new Attachment(name, baseType(part), data.length, data, null, contentId(part)));
    }

    private static String readText(Part part, Budget budget, int limit) throws IOException, MessagingException {
        byte[] data = read(part.getInputStream(), budget, limit);
        // UTF-8 is also used when the Content-Type has no charset parameter.
        Charset charset = StandardCharsets.UTF_8;
        try {
            String name = new ContentType(part.getContentType()).getParameter("charset");
            // An unknown or malformed charset name falls back to UTF-8.
            if (name != null) charset = Charset.forName(MimeUtility.javaCharset(name));
        } catch (IllegalArgumentException | MessagingException ignored) {
        }
        return new String(data, charset);
    }

    /** Every part draws on one byte budget for the whole message. */
    private static byte[] read(InputStream input, Budget budget, int limit) throws IOException {
        // Each read lowers the shared allowance, so later parts get smaller limits: after 100 MiB
        // under a 128 MiB budget, 28 MiB remain. A nested message's bytes are drawn once raw and
        // again as its own parts are read.
        byte[] data = LimitedStreams.readLimited(input, limit);
        budget.remaining -= data.length;
        return data;
    }

    private static String baseType(Part part) throws MessagingException {
        try {
            // Example: "Image/PNG; name=a.png" gives image/png; a header that does not parse gives
            // application/octet-stream.
            return new ContentType(part.getContentType()).getBaseType().toLowerCase(Locale.ROOT);
        } catch (MessagingException | RuntimeException e) {
            return "application/octet-stream";
        }
    }

    private static String fileName(Part part) {
        try {
            String name = part.getFileName();
            if (name == null || name.isBlank()) return null;
            // Only names holding an encoded word are decoded. A decode failure counts as no name,
            // so only the disposition can still mark the part as attached.
            return name.contains("=?") ? MimeUtility.decodeText(name) : name;
        } catch (MessagingException | UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String contentId(Part part) throws MessagingException {
        // Only a MimePart has a Content-ID; angle brackets are stripped, so <a1> gives a1, and a
        // blank value gives null.
        if (!(part instanceof MimePart mime)) return null;
        String cid = mime.getContentID();
        if (cid == null) return null;
        cid = cid.strip();
        if (cid.startsWith("<") && cid.endsWith(">")) cid = cid.substring(1, cid.length() - 1);
        return cid.isBlank() ? null : cid;
    }

    private static String header(Message message, String name) throws MessagingException {
        // MimeMessage joins repeated headers with a space, and other messages fall back to the
        // header array joined the same way. The result is unfolded and trimmed; an absent header
        // stays null.
        String value = message instanceof MimeMessage mime ? mime.getHeader(name, " ") : null;
        if (value == null) {
            String[] values = message.getHeader(name);
            value = values == null || values.length == 0 ? null : String.join(" ", values);
        }
        return value == null ? null : MimeUtility.unfold(value).strip();
    }

    private static String firstAddress(Message message, String name) throws MessagingException {
        String[] list = addresses(message, name);
        return list.length == 0 ? "" : list[0];
    }

    /**
     * Decoded "Name <address>". toUnicodeString quotes every name with a letter beyond ASCII, so
     * the quotes are kept only for names whose specials need them, as for ASCII names.
     */
    static String addressText(InternetAddress address) {
        String name = address.getPersonal();
        // The class covers backslash, quote, parentheses, comma, period, colon, semicolon, angle
        // and square brackets and @. Example: Help Desk gives "Help Desk <address>", while "Sales,
        // North" keeps toUnicodeString's quoting.
        if (name == null || name.isBlank() || name.matches(".*[\\\\\"(),.:;<>@\\[\\]].*")) {
            return address.toUnicodeString();
        }
        return name + " <" + address.getAddress() + ">";
    }

    /** Decoded "Name <address>" entries; a header that does not parse is kept as decoded text. */
    private static String[] addresses(Message message, String name) throws MessagingException {
        String value = header(message, name);
        if (value == null || value.isBlank()) return new String[0];
        try {
            // Parsing is non-strict. When even that fails, the whole header becomes one decoded
            // entry, or the raw value if decoding fails.
            InternetAddress[] parsed = InternetAddress.parseHeader(value, false);
            List<String> out = new ArrayList<>(parsed.length);
            for (InternetAddress address : parsed) out.add(addressText(address));
            return out.toArray(new String[0]);
        } catch (AddressException e) {
            try {
                return new String[] {MimeUtility.decodeText(value)};
            } catch (UnsupportedEncodingException ignored) {
                return new String[] {value};
            }
        }
    }

    /**
     * Created per parse and changed only by that parse's recursion.
     */
    private static final class Budget {
        private int partCount;
        private int remaining = MAX_MESSAGE_BYTES;
    }

    /**
     * Collects what the walk finds; plain and html start empty, so an empty string means no body
     * part has been taken yet.
     */
    private static final class Content {
        private String plain = "";
        private String html = "";
        private final List<Attachment> attachments = new ArrayList<>();
    }
}
