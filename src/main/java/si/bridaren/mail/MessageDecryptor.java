/*
 * Opens messages marked as encrypted: the body is split at MessageEncryptor.MARKER into a
 * tab-separated header and a base64 payload. The signature is checked against the sender's pinned
 * key, and the session key is unwrapped with the user's own account keys by a scheme chosen from
 * the header version. The payload is AES-GCM decrypted into an RFC 822 message whose MIME parts
 * become text, HTML and attachments. Any failure returns the input message, or the input with only
 * the verification result and signer fingerprint attached. Each parse uses its own ParsedMessage,
 * which carries the part count and a byte budget shared by all parts.
 */
package si.bridaren.mail;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import si.bridaren.config.CertificateStore;
import si.bridaren.crypto.Account;
import si.bridaren.crypto.Contact;
import si.bridaren.crypto.CryptoUtil;
import si.bridaren.crypto.MessageEncryptor;
import si.bridaren.crypto.VerifyResult;
import si.bridaren.messages.Messages;

/** Odšifrira BridaRen prejeta sporočila. */
public final class MessageDecryptor {
    private static final Logger LOG = Logger.getLogger(MessageDecryptor.class.getName());
    /**
     * The cap is the smaller of 128 MiB and one sixteenth of the maximum heap; with a 1 GiB heap
     * that is 64 MiB.
     */
    private static final int MAX_ENCRYPTED_BYTES =
            (int) Math.min(128L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16);
    private static final int MAX_PART_DEPTH = 24;
    private static final int MAX_PART_COUNT = 512;
    private static final int MAX_HEADER_BYTES = 1024 * 1024;
    private static final int MAX_HEADER_LINES = 256;
    /**
     * Header keys are lowercased before the switch, so this constant must be lowercase to match.
     */
    private static final String SIGNER_KEY_HEADER = "signerkey";

    private MessageDecryptor() {}

    /** Šifrirano sporočilo poskusi odšifrirati z lastnimi ključi; sicer ga vrne nespremenjenega. */
    public static MailMessage decryptIfEncrypted(MailMessage m) {
        if (m == null || !m.hasBody()) return m;
        // A message that already has a plain or HTML body is returned untouched, so only messages
        // that carry nothing but the encrypted body get here.
        if (hasPlainContent(m)) return m;
        if (!isEligible(m)) return m;

        List<Account> accounts = List.of();
        // If the accounts cannot be read the list stays empty, and decryptMessage can then only
        // attach the signature result.
        try { accounts = CertificateStore.loadAccounts(CertificateStore.defaultStore()); }
        catch (Exception e) { LOG.log(Level.FINE, "Lastnih ključev za dešifriranje ni bilo mogoče prebrati", e); }
        String pinned = null;
        // A failed lookup leaves pinned null, which verifySignature treats as having no known key.
        try { pinned = CertificateStore.pinnedSignerKey(Contact.extractAddress(m.sender())); }
        catch (Exception e) {
            LOG.log(Level.FINE, "Znanega ključa pošiljatelja ni bilo mogoče prebrati", e);
        }
        return decryptMessage(m, accounts, pinned);
    }

    /** Odšifrira z danimi računi in znanim ključem pošiljatelja. */
    static MailMessage decryptMessage(
            MailMessage m, List<Account> accounts, String pinnedSignerKey) {
        if (m == null || !m.hasBody()) return m;
        if (hasPlainContent(m)) return m;

        String body = m.body();
        // Three bytes encode to four base64 characters, so (MAX + 2) / 3 * 4 is the longest
        // encoding of the cap, plus room for the header. The 2L keeps the arithmetic in long.
        if (body == null || body.length() > (MAX_ENCRYPTED_BYTES + 2L) / 3 * 4 + MAX_HEADER_BYTES) return m;
        String marker = MessageEncryptor.MARKER;
        int idx = body.indexOf(marker);
        if (idx < 0) return m;

        EncryptionHeader header;
        String payload;
        try {
            header = parseHeader(body.substring(0, idx).strip());
            // All whitespace is removed so base64 that has been wrapped across lines still decodes
            // as one string.
            payload = body.substring(idx + marker.length()).replaceAll("\\s+", "");
        } catch (Exception e) {
            return m;
        }
        // The fingerprint of the claimed signer key is kept whatever the verification result. It
        // is null when the key is blank or cannot be parsed.
        String observedSigner = normalizeFingerprint(header.signerKey);
        // Verification runs before unwrapping, so its result is available even when none of the
        // user's keys opens the message.
        VerifyResult verification = verifySignature(header, payload, pinnedSignerKey);
        byte[] sessionKey;
        try { sessionKey = unwrapSessionKey(header, accounts == null ? List.of() : accounts); }
        catch (Exception e) { sessionKey = null; }
        if (sessionKey == null) {
            // Brez sejnega ključa vrne le rezultat preverjanja podpisa.
            return m.withEncryption(verification, observedSigner);
        }

        try {
            byte[] rfc822 = CryptoUtil.aesGcmDecrypt(payload, sessionKey);
            ParsedMessage decoded = parseMessage(rfc822);
            MailMessage plain = m.withBodiesAndAttachments(
                    decoded.plainText, decoded.htmlText, decoded.attachments);
            plain = plain.withEncryption(verification, observedSigner);
            // The outer subject is replaced only by a non-blank inner one.
            if (decoded.subject != null && !decoded.subject.isBlank()) {
                plain = plain.withSubject(decoded.subject);
            }
            return plain;
        } catch (Exception e) {
            LOG.log(Level.FINE, "Šifriranega telesa ni bilo mogoče odpreti", e);
            return m.withEncryption(verification, observedSigner);
        }
    }

    /** Ali je sejni ključ sporočila mogoče odpreti z lastnimi ključi. */
    public static boolean canDecrypt(MailMessage message) {
        if (message == null || !message.hasBody() || !isEligible(message)) return false;
        try {
            List<Account> accounts = CertificateStore.loadAccounts(CertificateStore.defaultStore());
            // With no marker, indexOf gives -1 and substring throws, which the catch turns into
            // false.
            int markerIndex = message.body().indexOf(MessageEncryptor.MARKER);
            EncryptionHeader header = parseHeader(
                    message.body().substring(0, markerIndex).strip());
            return unwrapSessionKey(header, accounts) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasPlainContent(MailMessage message) {
        return (message.plainBody() != null && !message.plainBody().isBlank())
                || (message.htmlBody() != null && !message.htmlBody().isBlank());
    }

    private static boolean isEligible(MailMessage message) {
        return message.isEncrypted();
    }

    /**
     * The first non-blank line may be "vN" and sets the version; an overflowing number such as
     * v99999999999 falls back to 1. The other lines are key TAB value: "key" lines accumulate, the
     * other known keys keep the last value, and unknown keys go lowercased into extras. So
     * "v3\nkey\tA\nephemeral\tB" gives version 3, keys [A] and ephemeral B. Exceeding the size or
     * line limits throws IllegalArgumentException.
     */
    private static EncryptionHeader parseHeader(String headerText) {
        if (headerText.length() > MAX_HEADER_BYTES) throw new IllegalArgumentException();
        EncryptionHeader h = new EncryptionHeader();
        boolean first = true;
        int lineCount = 0;
        for (String line : headerText.split("\n")) {
            if (++lineCount > MAX_HEADER_LINES || line.length() > 16 * 1024) {
                throw new IllegalArgumentException();
            }
            String trimmed = line.strip();
            if (trimmed.isEmpty()) continue;
            if (first) {
                first = false;
                String v = trimmed.toLowerCase(Locale.ROOT);
                if (v.matches("v\\d+")) {
                    try { h.version = Integer.parseInt(v.substring(1)); }
                    catch (NumberFormatException ignored) { h.version = 1; }
                    continue;
                }
            }
            int tab = trimmed.indexOf('\t');
            // Lines with no tab, or with a tab in the first position, are skipped.
            if (tab <= 0) continue;
            String key = trimmed.substring(0, tab).strip().toLowerCase(Locale.ROOT);
            String value = trimmed.substring(tab + 1).strip();
            switch (key) {
                case "key" -> h.keys.add(value);
                case "signer" -> h.signer = value;
                case SIGNER_KEY_HEADER -> h.signerKey = value;
                case "signature" -> h.signature = value;
                case "ephemeral" -> h.ephemeralKey = value;
                default -> h.extras.put(key, value);
            }
        }
        return h;
    }

    /**
     * Version 3 and above combine the ephemeral X25519 key with each account's X25519 private key.
     * Version 2 uses each account's RSA key. Every wrapped key is tried against every usable
     * account, and the first one that decrypts wins. Version 1 looks the wrapped key up in extras
     * under the account address.
     */
    private static byte[] unwrapSessionKey(EncryptionHeader h, List<Account> accounts) throws Exception {
        // A header with neither wrapped keys nor extra fields cannot hold a session key.
        if (h.keys.isEmpty() && h.extras.isEmpty()) return null;
        if (h.version >= 3) {
            if (h.ephemeralKey == null || h.ephemeralKey.isBlank()) return null;
            PublicKey ephemeral = CryptoUtil.decodeX25519PublicKey(h.ephemeralKey);
            for (Account acct : accounts) {
                if (!acct.hasEcdhKeys()) continue;
                PrivateKey privateKey;
                try { privateKey = CryptoUtil.decodeX25519PrivateKey(acct.ecdhPrivateKey()); }
                catch (Exception e) { continue; }
                for (String wrapped : h.keys) {
                    try { return CryptoUtil.decryptSessionMessage(wrapped, privateKey, ephemeral); }
                    catch (Exception ignored) {}
                }
            }
            return null;
        }
        if (h.version >= 2) {
            for (Account acct : accounts) {
                PrivateKey privateKey;
                try { privateKey = CryptoUtil.decodeRsaPrivateKey(acct.rsaPrivateKey()); }
                catch (Exception e) { continue; }
                for (String wrapped : h.keys) {
                    try { return CryptoUtil.rsaDecrypt(wrapped, privateKey); }
                    catch (Exception ignored) {}
                }
            }
            return null;
        }
        for (Account acct : accounts) {
            String wrapped = h.extras.get(acct.address());
            if (wrapped == null) continue;
            try {
                PrivateKey privateKey = CryptoUtil.decodeRsaPrivateKey(acct.rsaPrivateKey());
                return CryptoUtil.rsaDecrypt(wrapped, privateKey);
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static VerifyResult verifySignature(
            EncryptionHeader h, String payloadBase64, String pinnedSignerKey) {
        // Version 1 has no signature, so the result is NONE without a pinned key and INVALID with
        // one.
        if (h.version < 2) {
            return pinnedSignerKey == null || pinnedSignerKey.isBlank()
                    ? VerifyResult.NONE : VerifyResult.INVALID;
        }
        boolean malformed = h.signature == null || h.signature.isBlank()
                || h.signerKey == null || h.signerKey.isBlank();
        if (malformed) {
            // A header with no signature or no signer key gives NONE when no key is pinned, and
            // INVALID otherwise.
            return pinnedSignerKey == null ? VerifyResult.NONE : VerifyResult.INVALID;
        }
        PublicKey pub;
        try { pub = CryptoUtil.decodeRsaPublicKey(h.signerKey); }
        catch (Exception e) { return VerifyResult.INVALID; }
        boolean valid = false;
        try {
            // The signed core is rebuilt from the version, the ephemeral key, the wrapped keys and
            // the payload. Any exception while building or checking it counts as an invalid
            // signature.
            byte[] core = CryptoUtil.buildSignedCoreWithField(
                    h.version, h.ephemeralKey, h.keys, payloadBase64);
            valid = CryptoUtil.verifySignature(core, h.signature, pub);
        } catch (Exception ignored) {}
        if (!valid) return VerifyResult.INVALID;
        // A valid signature without a pinned key gives UNKNOWN_KEY; with one, the result is VALID
        // only if the fingerprints match.
        if (pinnedSignerKey == null || pinnedSignerKey.isBlank()) return VerifyResult.UNKNOWN_KEY;
        return sameFingerprint(h.signerKey, pinnedSignerKey)
                ? VerifyResult.VALID : VerifyResult.INVALID;
    }

    private static String normalizeFingerprint(String keyOrFingerprint) {
        if (keyOrFingerprint == null || keyOrFingerprint.isBlank()) return null;
        try { return CryptoUtil.base64Fingerprint(keyOrFingerprint); }
        catch (Exception e) { return null; }
    }

    private static boolean sameFingerprint(String signerKey, String pinnedSignerKey) {
        String observed = normalizeFingerprint(signerKey);
        String pinned = normalizeFingerprint(pinnedSignerKey);
        // Both values are reduced to fingerprints and compared ignoring spaces and case; either
        // one being unparsable means no match.
        return observed != null && pinned != null
                && observed.replace(" ", "").equalsIgnoreCase(pinned.replace(" ", ""));
    }

    private static ParsedMessage parseMessage(byte[] rfc822) throws Exception {
        Properties props = new Properties();
        Session session = Session.getInstance(props);
        MimeMessage msg = new MimeMessage(session, new ByteArrayInputStream(rfc822));
        ParsedMessage parsed = new ParsedMessage();
        try {
            String subject = msg.getSubject();
            if (subject != null) parsed.subject = MimeUtility.decodeText(subject);
        }
        catch (Exception ignored) {}

        collectParts(msg, parsed, 0);
        // When only HTML was found, the plain text is derived from it.
        if (parsed.plainText.isEmpty() && !parsed.htmlText.isEmpty()) {
            parsed.plainText = HtmlSanitizer.toPlainText(parsed.htmlText);
        }
        return parsed;
    }

    private static void collectParts(Part part, ParsedMessage out, int depth) throws Exception {
        // The counter rises for every part, multipart containers included. Exceeding the depth or
        // count throws, and decryptMessage catches that and returns the verification-only message.
        if (depth > MAX_PART_DEPTH || ++out.partCount > MAX_PART_COUNT) {
            throw new MimeParser.UnsupportedStructureException();
        }
        if (part.isMimeType("multipart/*")) {
            Object content = part.getContent();
            // A multipart part whose content is not a Multipart contributes nothing.
            if (content instanceof Multipart mp) {
                for (int i = 0; i < mp.getCount(); i++) collectParts(mp.getBodyPart(i), out, depth + 1);
            }
            return;
        }
        if (part.isMimeType("text/html")) {
            String text = readTextPart(part, out);
            // Only the first HTML part is kept; later ones are still read and use up the byte
            // budget.
            if (out.htmlText.isEmpty()) out.htmlText = text;
            return;
        }
        if (part.isMimeType("text/plain")) {
            String text = readTextPart(part, out);
            if (out.plainText.isEmpty()) out.plainText = text;
            return;
        }
        // Nested messages are rejected outright, not stored as attachments.
        if (part.isMimeType("message/rfc822")) throw new MimeParser.UnsupportedStructureException();

        String fileName = part.getFileName();
        if (fileName == null || fileName.isBlank()) {
            fileName = Messages.format("encrypted.attachment-name", new Object[0]);
        }
        // Attachments draw on the same remaining budget as text parts, so the total read never
        // exceeds MAX_ENCRYPTED_BYTES.
        byte[] data = readLimited(part.getInputStream(), out.remainingBytes);
        out.remainingBytes -= data.length;
        // The recorded size is the number of bytes actually read, not a size given in a header.
        out.attachments.add(new Attachment(fileName, part.getContentType(), data.length, data, null, null));
    }

    private static String readTextPart(Part part, ParsedMessage out) throws Exception {
        // Text parts are also capped at MAX_TEXT_BYTES each.
        byte[] data = readLimited(part.getInputStream(),
                Math.min(out.remainingBytes, ContentValidator.MAX_TEXT_BYTES));
        out.remainingBytes -= data.length;
        String contentType = part.getContentType();
        // A missing charset, or one that Charset.forName rejects with an IllegalArgumentException
        // subtype, falls back to UTF-8.
        String charset = new ContentType(contentType).getParameter("charset");
        Charset c = StandardCharsets.UTF_8;
        if (charset != null) {
            try { c = Charset.forName(charset); }
            catch (IllegalArgumentException ignored) {}
        }
        return new String(data, c);
    }

    private static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
        return LimitedStreams.readLimited(input, maxBytes);
    }

    /**
     * Filled in by parseHeader; version stays 1 when the header has no "vN" line.
     */
    private static final class EncryptionHeader {
        int version = 1; String signer; String signerKey; String signature; String ephemeralKey;
        final List<String> keys = new ArrayList<>();
        final Map<String, String> extras = new HashMap<>();
    }
    private static final class ParsedMessage {
        private int partCount;
        /**
         * The budget starts at the same cap that bounds the encrypted body, and each part read is
         * subtracted from it.
         */
        private int remainingBytes = MAX_ENCRYPTED_BYTES;
        private String subject = "";
        private String plainText = "";
        private String htmlText = "";
        private final List<Attachment> attachments = new ArrayList<>();
    }
}
