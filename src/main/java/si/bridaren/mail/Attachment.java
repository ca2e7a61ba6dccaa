/*
 * Holds an email attachment's file name, MIME type, declared size, bytes, the message it came from
 * and a content id, copying the byte array when it is built. The shorter constructors leave source
 * and contentId null, and formatSize works from the stored sizeBytes, not from the length of data.
 */
package si.bridaren.mail;

/** Email attachment with binary content. */
public record Attachment(String fileName, String mimeType, long sizeBytes, byte[] data,
                         MailMessage source, String contentId) {
    /** Copies the mutable byte array so callers cannot alter the attachment later. */
    public Attachment {
        // A null array stays null instead of failing, and a non-null one is cloned.
        data = data == null ? null : data.clone();
    }

    public Attachment(String fileName, String mimeType, long sizeBytes, byte[] data) {
        this(fileName, mimeType, sizeBytes, data, null, null);
    }

    public Attachment(String fileName, String mimeType, long sizeBytes, byte[] data, MailMessage source) {
        this(fileName, mimeType, sizeBytes, data, source, null);
    }

    public String getFileName() { return fileName; }
    public String getMimeType() { return mimeType; }
    public long getSizeBytes() { return sizeBytes; }
    public byte[] getData() { return data; }
    public MailMessage getSource() { return source; }
    public String getContentId() { return contentId; }

    /** Formats file size in human-readable format. */
    public String formatSize() {
        // For example, 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB", and 1048576 bytes
        // falls through to the MB branch; String.format uses the default locale, so the decimal
        // mark can vary.
        if (sizeBytes < 1024) return sizeBytes + " B";
        if (sizeBytes < 1024 * 1024) return String.format("%.1f KB", sizeBytes / 1024.0);
        return String.format("%.1f MB", sizeBytes / (1024.0 * 1024));
    }
}
