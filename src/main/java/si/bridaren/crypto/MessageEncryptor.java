/*
 * Turns a composed message into a text block that carries only ciphertext. encryptBody gathers
 * public keys from the key store and calls encrypt. encrypt serializes the content with
 * innerMessage and encrypts it once under a fresh session key. It then wraps that key for each
 * public key, signs, and writes the header lines, the marker and the payload.
 */
package si.bridaren.crypto;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import si.bridaren.config.CertificateStore;
import si.bridaren.mail.Attachment;
import si.bridaren.messages.Messages;

/**
 * Builds the encrypted body of an outgoing message, the inverse of MessageDecryptor (version 2):
 * the subject, text, HTML and attachments go into an inner RFC 822 message under a random
 * AES-256-GCM session key, wrapped with RSA-OAEP for every recipient and for the sender (so the
 * sent copy stays readable) and signed with the sender's RSA-PSS key.
 */
public final class MessageEncryptor {
    public static final String MARKER = "-----BRIDAREN-ENCRYPTED-DATA-----";
    private static final int VERSION = 2;

    private MessageEncryptor() {}

    /**
     * The body to send in place of the plain one. The sender's own key pair is created at the first
     * encrypted send; every recipient needs a known key in the key store.
     */
    public static String encryptBody(String fromName, String fromAddress, List<String> recipients,
            String subject, String body, String htmlBody, List<Attachment> attachments) throws Exception {
        // Resolved before the recipients. Its public key is always appended last to keys, which is
        // what lets the sender read the sent copy.
        Account sender = CertificateStore.ownAccount(fromName, Contact.extractAddress(fromAddress));
        List<String> keys = new ArrayList<>();
        for (String recipient : recipients) {
            String address = Contact.extractAddress(recipient);
            // Entries with no address are skipped. Any other recipient without a stored public key
            // aborts the whole send with a localized error naming that address, before anything is
            // encrypted.
            if (address.isBlank()) continue;
            Contact contact = CertificateStore.findContact(address);
            if (contact == null || contact.publicKey() == null || contact.publicKey().isBlank()) {
                throw new IllegalStateException(Messages.get("compose.encrypt.missing", address));
            }
            keys.add(contact.publicKey());
        }
        keys.add(sender.rsaPublicKey());
        return encrypt(sender, keys, subject, body, htmlBody, attachments);
    }

    /** Encrypts for the given RSA public keys and signs with the sender's key. */
    public static String encrypt(Account sender, List<String> recipientKeys, String subject,
            String body, String htmlBody, List<Attachment> attachments) throws Exception {
        // One session key per message: the payload is encrypted once, and only the key is wrapped
        // per recipient.
        byte[] sessionKey = CryptoUtil.newRandomKey();
        String payload = CryptoUtil.aesGcmEncrypt(innerMessage(subject, body, htmlBody, attachments), sessionKey);
        List<String> wrapped = new ArrayList<>();
        for (String key : recipientKeys) {
            String line = CryptoUtil.rsaEncrypt(sessionKey, CryptoUtil.decodeRsaPublicKey(key));
            if (!wrapped.contains(line)) wrapped.add(line);
        }
        PrivateKey signingKey = CryptoUtil.decodeRsaPrivateKey(sender.rsaPrivateKey());
        String signature = CryptoUtil.sign(
                CryptoUtil.buildSignedCoreWithField(VERSION, null, wrapped, payload), signingKey);
        // Output layout: a "v2" line, one tab-separated "key" line per wrapped key, then signer,
        // signerkey and signature lines, the marker, and finally the payload.
        StringBuilder out = new StringBuilder("v").append(VERSION).append('\n');
        for (String line : wrapped) out.append("key\t").append(line).append('\n');
        out.append("signer\t").append(sender.address()).append('\n');
        out.append("signerkey\t").append(sender.rsaPublicKey()).append('\n');
        out.append("signature\t").append(signature).append('\n');
        out.append(MARKER).append('\n');
        // The payload is cut into 76-character lines, so a 200-character payload gives lines of
        // 76, 76 and 48.
        for (int i = 0; i < payload.length(); i += 76) {
            out.append(payload, i, Math.min(i + 76, payload.length())).append('\n');
        }
        return out.toString();
    }

    /**
     * Builds the plaintext RFC 822 bytes. The body is a text part, or a text/HTML alternative when
     * HTML is present, and it is wrapped in multipart/mixed with the attachments when there are
     * any.
     */
    private static byte[] innerMessage(String subject, String body, String htmlBody,
            List<Attachment> attachments) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setSubject(subject == null ? "" : subject, "UTF-8");
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body == null ? "" : body, "UTF-8");
        MimeMultipart content;
        // A blank HTML body counts as absent. The content is then a default (mixed) multipart
        // holding only the text part.
        if (htmlBody != null && !htmlBody.isBlank()) {
            content = new MimeMultipart("alternative");
            content.addBodyPart(text);
            MimeBodyPart html = new MimeBodyPart();
            html.setText(htmlBody, "UTF-8", "html");
            content.addBodyPart(html);
        } else {
            content = new MimeMultipart();
            content.addBodyPart(text);
        }
        if (attachments != null && !attachments.isEmpty()) {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart first = new MimeBodyPart();
            first.setContent(content);
            mixed.addBodyPart(first);
            for (Attachment attachment : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                // MessageDecryptor takes every text part for the body and refuses a nested message,
                // so those files go as plain bytes under their own names.
                String type = attachment.mimeType() == null || attachment.mimeType().isBlank()
                        || attachment.mimeType().startsWith("text/") || attachment.mimeType().startsWith("message/")
                        ? "application/octet-stream" : attachment.mimeType();
                // Null data becomes an empty attachment rather than an error.
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(
                        attachment.data() == null ? new byte[0] : attachment.data(), type)));
                part.setFileName(attachment.fileName());
                mixed.addBodyPart(part);
            }
            content = mixed;
        }
        message.setContent(content);
        // saveChanges derives the MIME headers from the content before writeTo serializes the
        // message.
        message.saveChanges();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        return bytes.toByteArray();
    }
}
