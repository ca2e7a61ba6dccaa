/*
 * Holds one message as an immutable value and derives display text from it. The compact
 * constructor turns null arrays and lists into empty ones, clones the recipient arrays, maps a
 * null encryption to VerifyResult.NONE, and forces hasAttachments true whenever attachments exist.
 * Every convenience constructor fills in defaults and ends in that constructor. The with methods
 * rebuild the record with one group of fields changed, and most of them return the same instance
 * when nothing would change. visibleAttachments uses HtmlSanitizer to hide images that the HTML
 * body already shows inline through a cid reference.
 */
package si.bridaren.mail;

import si.bridaren.crypto.MessageEncryptor;
import si.bridaren.crypto.VerifyResult;
import si.bridaren.messages.Messages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record MailMessage(
        String id,
        String accountId,
        String sender,
        String[] recipients,
        String[] copyRecipients,
        String subject,
        String plainBody,
        String htmlBody,
        Instant date,
        boolean read,
        boolean flagged,
        String previewText,
        List<Attachment> attachments,
        boolean hasAttachments,
        boolean important,
        String messageId,
        String inReplyTo,
        String references,
        String folderPath,
        String body,
        VerifyResult encryption,
        String encryptionDetail) {

    public MailMessage {
        recipients = recipients == null ? new String[0] : recipients.clone();
        copyRecipients = copyRecipients == null ? new String[0] : copyRecipients.clone();
        attachments = attachments == null ? Collections.emptyList() : Collections.unmodifiableList(attachments);
        // A message with attachments therefore never reports hasAttachments false, while a caller
        // may still pass true with an empty list.
        hasAttachments = hasAttachments || !attachments.isEmpty();
        encryption = encryption == null ? VerifyResult.NONE : encryption;
    }

    /**
     * hasAttachments is derived from the list here, so a null or empty list gives false.
     */
    public MailMessage(String id, String accountId, String sender,
                       String[] recipients, String[] copyRecipients, String subject,
                       String plainBody, String htmlBody, Instant date, boolean read, boolean flagged,
                       String previewText, List<Attachment> attachments, boolean important,
                       String messageId, String inReplyTo, String references, String folderPath, String body,
                       VerifyResult encryption, String encryptionDetail) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, attachments != null && !attachments.isEmpty(),
                important, messageId, inReplyTo, references, folderPath, body, encryption,
                encryptionDetail);
    }

    /**
     * Encryption defaults to VerifyResult.NONE with a null detail.
     */
    public MailMessage(String id, String accountId, String sender,
                       String[] recipients, String[] copyRecipients, String subject,
                       String plainBody, String htmlBody, Instant date, boolean read, boolean flagged,
                       String previewText, List<Attachment> attachments, boolean important,
                       String messageId, String inReplyTo, String references, String folderPath, String body) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, important, messageId, inReplyTo, references,
                folderPath, body, VerifyResult.NONE, null);
    }

    /**
     * body is null, and encryption is NONE with a null detail.
     */
    public MailMessage(String id, String accountId, String sender,
                       String[] recipients, String[] copyRecipients, String subject,
                       String plainBody, String htmlBody, Instant date, boolean read, boolean flagged,
                       String previewText, List<Attachment> attachments, boolean important,
                       String messageId, String inReplyTo, String references, String folderPath) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, attachments != null && !attachments.isEmpty(),
                important, messageId, inReplyTo, references, folderPath, null,
                VerifyResult.NONE, null);
    }

    /**
     * The short form sets accountId, preview, thread headers, folder and body to null, and flagged and
     * important to false.
     */
    public MailMessage(String id, String sender, String[] recipients, String[] copyRecipients,
                       String subject, String plainBody, String htmlBody, Instant date,
                       boolean read, List<Attachment> attachments) {
        this(id, null, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, false, null, attachments,
                false, null, null, null, null, null);
    }

    public MailMessage(String id, String accountId, String sender, String[] recipients,
                       String[] copyRecipients, String subject, String plainBody, String htmlBody,
                       Instant date, boolean read, boolean flagged, String previewText,
                       List<Attachment> attachments, boolean important) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, important, null, null, null, null, null);
    }

    /**
     * Thread headers are kept; folder and body are null.
     */
    public MailMessage(String id, String accountId, String sender, String[] recipients,
                       String[] copyRecipients, String subject, String plainBody, String htmlBody,
                       Instant date, boolean read, boolean flagged, String previewText,
                       List<Attachment> attachments, boolean important, String messageId,
                       String inReplyTo, String references) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, important, messageId, inReplyTo, references,
                null, null);
    }

    public MailMessage(String id, String accountId, String sender,
                       String[] recipients, String[] copyRecipients, String subject,
                       String plainBody, String htmlBody, Instant date, boolean read, boolean flagged,
                       String previewText, List<Attachment> attachments) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, previewText, attachments, false, null, null, null, null, null);
    }

    /**
     * previewText is null and important is false.
     */
    public MailMessage(String id, String accountId, String sender,
                       String[] recipients, String[] copyRecipients, String subject,
                       String plainBody, String htmlBody, Instant date, boolean read, boolean flagged,
                       List<Attachment> attachments) {
        this(id, accountId, sender, recipients, copyRecipients, subject, plainBody, htmlBody, date,
                read, flagged, null, attachments);
    }

    public MailMessage withImportant(boolean newImportant) {
        // When the flag already matches, the same instance is returned and nothing is allocated.
        if (important == newImportant) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments, newImportant, messageId,
                inReplyTo, references, folderPath, body, encryption, encryptionDetail);
    }

    public MailMessage withThreadHeaders(String newMessageId, String newInReplyTo, String newReferences) {
        // All three headers must match, compared with Objects.equals so a null matches a null,
        // before the same instance is returned.
        if (Objects.equals(messageId, newMessageId)
                && Objects.equals(inReplyTo, newInReplyTo)
                && Objects.equals(references, newReferences)) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments, important, newMessageId,
                newInReplyTo, newReferences, folderPath, body, encryption, encryptionDetail);
    }

    public MailMessage withFolderPath(String newFolderPath) {
        if (Objects.equals(folderPath, newFolderPath)) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments, important, messageId, inReplyTo,
                references, newFolderPath, body, encryption, encryptionDetail);
    }

    public MailMessage withReadState(boolean newRead, boolean newFlagged, String newPreviewText) {
        // This always builds a new record, even when read, flagged and preview are unchanged.
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, newRead, newFlagged, newPreviewText, attachments, hasAttachments,
                important, messageId, inReplyTo, references, folderPath, body, encryption, encryptionDetail);
    }

    /**
     * Replaces the id component. accountId is kept.
     */
    public MailMessage withId(String newId) {
        return new MailMessage(newId, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments,
                important, messageId, inReplyTo, references, folderPath, body, encryption, encryptionDetail);
    }

    public MailMessage withBody(String newBody) {
        if (Objects.equals(body, newBody)) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments,
                important, messageId, inReplyTo, references, folderPath, newBody, encryption, encryptionDetail);
    }

    public MailMessage withBodiesAndAttachments(String newPlainBody, String newHtmlBody,
                                                List<Attachment> newAttachments) {
        // The old hasAttachments is passed on and the compact constructor ORs in the new list, so
        // the flag can turn on here but not off; an old true with an empty new list stays true.
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject,
                newPlainBody, newHtmlBody, date, read, flagged, previewText, newAttachments,
                hasAttachments, important, messageId, inReplyTo, references, folderPath, body,
                encryption, encryptionDetail);
    }

    public MailMessage withSubject(String newSubject) {
        if (Objects.equals(subject, newSubject)) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, newSubject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments,
                important, messageId, inReplyTo, references, folderPath, body, encryption, encryptionDetail);
    }

    public MailMessage withEncryption(VerifyResult newEncryption, String newDetail) {
        // Null is mapped to NONE before comparing, so withEncryption(null, null) on a message with
        // NONE and a null detail returns this; encryption is compared with ==.
        VerifyResult normalized = newEncryption == null ? VerifyResult.NONE : newEncryption;
        if (encryption == normalized && Objects.equals(encryptionDetail, newDetail)) return this;
        return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                htmlBody, date, read, flagged, previewText, attachments, hasAttachments,
                important, messageId, inReplyTo, references, folderPath, body, normalized, newDetail);
    }

    public MailMessage withHasAttachments(boolean newHasAttachments) {
        if (hasAttachments == newHasAttachments) return this;
        // Asking for false while attachments exist returns this, since the compact constructor
        // would force the flag back to true. Asking for true with an empty list stores true.
        if (newHasAttachments || attachments.isEmpty()) {
            return new MailMessage(id, accountId, sender, recipients, copyRecipients, subject, plainBody,
                    htmlBody, date, read, flagged, previewText, attachments, newHasAttachments,
                    important, messageId, inReplyTo, references, folderPath, body, encryption,
                    encryptionDetail);
        }
        return this;
    }

    public boolean hasBody() {
        // Only body is checked, not plainBody or htmlBody, and whitespace-only text counts as no
        // body.
        return body != null && !body.isBlank();
    }

    public boolean isEncrypted() {
        // Only body is searched for MessageEncryptor.MARKER, so a null body means not encrypted.
        return body != null && body.contains(MessageEncryptor.MARKER);
    }

    public String senderName() {
        if (sender == null || sender.isBlank()) return Messages.get("mail.unknown-sender");
        int angle = sender.indexOf('<');
        int close = sender.indexOf('>');
        if (angle >= 0 && close > angle) return collapseWhitespace(sender.substring(0, angle));
        return collapseWhitespace(sender);
    }

    public String displayedSubject() {
        if (subject == null || subject.isBlank()) return Messages.get("mail.no-subject");
        // Whitespace is collapsed, so "Re:\n  hello" shows as "Re: hello".
        return collapseWhitespace(subject);
    }

    public String shortSubject() {
        String displayed = displayedSubject();
        // Subjects over 80 characters keep their first 77 and gain an ellipsis, 78 in all; an
        // 80-character subject is returned whole.
        return displayed.length() > 80 ? displayed.substring(0, 77) + "\u2026" : displayed;
    }

    public List<Attachment> visibleAttachments() {
        // The list is returned unfiltered when it is empty, when the HTML has no cid reference, or
        // when no cid can be extracted. Otherwise an attachment is hidden only if it is an inline
        // image for one of those cids and has at least one byte of data; a referenced image with
        // null or empty data stays listed.
        if (attachments.isEmpty()) return attachments;
        if (!HtmlSanitizer.hasCidReference(htmlBody)) return attachments;
        Set<String> cids = HtmlSanitizer.extractCids(htmlBody);
        if (cids.isEmpty()) return attachments;
        List<Attachment> visible = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            if (!isInlineImageReference(attachment, cids) || attachment.getData() == null || attachment.getData().length <= 0) {
                visible.add(attachment);
            }
        }
        return visible.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(visible);
    }

    private boolean isInlineImageReference(Attachment attachment, Set<String> cids) {
        // An attachment counts as inline only when a cid in the HTML matches its content id
        // through sameCidOrAddress and exactly one image attachment matches that cid. If two
        // images share a cid, neither is hidden for that cid.
        if (attachment.getContentId() == null || !isImage(attachment)) return false;
        for (String cid : cids) {
            if (!HtmlSanitizer.sameCidOrAddress(cid, attachment.getContentId())) continue;
            // The whole attachment list is rescanned for each matching cid, so the cost grows with
            // cids times attachments.
            long imageAttachments = attachments.stream()
                    .filter(a -> a.getContentId() != null && isImage(a))
                    .filter(a -> HtmlSanitizer.sameCidOrAddress(cid, a.getContentId()))
                    .count();
            if (imageAttachments == 1L) return true;
        }
        return false;
    }

    private static boolean isImage(Attachment attachment) {
        // A MIME type starting with "image/" decides first. Otherwise one of six file extensions
        // decides, ignoring case, so "photo.JPG" with a null type counts as an image.
        String mimeType = attachment.getMimeType() == null ? "" : attachment.getMimeType().toLowerCase(Locale.ROOT);
        if (mimeType.startsWith("image/")) return true;
        String fileName = attachment.getFileName() == null ? "" : attachment.getFileName().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
                || fileName.endsWith(".gif") || fileName.endsWith(".webp") || fileName.endsWith(".bmp");
    }

    public String senderAddress() {
        // Returns the whole sender with whitespace collapsed, and "" for null, without extracting
        // the address from angle brackets.
        return collapseWhitespace(sender);
    }

    private static String collapseWhitespace(String value) {
        return value == null ? "" : value.strip().replaceAll("\\s+", " ");
    }
}
