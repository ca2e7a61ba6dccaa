package si.bridaren.mail;

/** Email attachment with binary content. */
public record Attachment(String contentId, String fileName, long sizeBytes, byte[] data,
                         MailMessage source, String mimeType) {
    /** Copies the mutable byte array so callers cannot alter the attachment later. */
    public Attachment {
        // Null data stays null rather than becoming an empty array.
        data = data == null ? null : data.clone();
    }

    public Attachment(String contentId, String fileName, long sizeBytes, byte[] data) {
        this(contentId, fileName, sizeBytes, data, null, null);
    }

    public Attachment(String contentId, String fileName, long sizeBytes, byte[] data, MailMessage source) {
        this(contentId, fileName, sizeBytes, data, source, null);
    }

    /** Formats file size in human-readable format. */
    public String formatSize() {
        if (sizeBytes < 1024) return sizeBytes + " B";
        // Uses the default locale's decimal separator. Example: 1536 bytes gives "1.5 KB", and
        // 1023 bytes stays "1023 B".
        if (sizeBytes < 1024 * 1024) return String.format("%.1f KB", sizeBytes / 1024.0);
        return String.format("%.1f MB", sizeBytes / (1024.0 * 1024));
    }
}
