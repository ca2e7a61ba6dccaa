package si.bridaren.mail;

public record MailFolder2(String path, String label, int unreadCount, int messageCount, String displayName) {

    public MailFolder2(String path, String label, int unreadCount, int messageCount) {
        this(path, label, unreadCount, messageCount, MailFolder.specialUseOf(path));
    }

    /**
     * A null or blank display name falls back to MailFolder.specialUseOf(path).
     */
    public MailFolder2 {
        displayName = displayName == null || displayName.isBlank()
                ? MailFolder.specialUseOf(path)
                : displayName;
    }

    public static MailFolder2 inbox(int unread, int total) {
        return new MailFolder2("INBOX", SpecialFolderNames.localizedFolderName("INBOX"), unread, total);
    }

    /**
     * The total is 0, so the badge shows the unread count.
     */
    public static MailFolder2 sent(int unread) {
        return new MailFolder2("Sent", SpecialFolderNames.localizedFolderName("Sent"), unread, 0);
    }

    public static MailFolder2 drafts(int unread) {
        return new MailFolder2("Drafts", SpecialFolderNames.localizedFolderName("Drafts"), unread, 0);
    }

    public static MailFolder2 trash(int unread) {
        return new MailFolder2("Trash", SpecialFolderNames.localizedFolderName("Trash"), unread, 0);
    }

    /**
     * A positive message count wins over unread. When both are zero or less, the badge is empty.
     */
    public String badgeText() {
        if (messageCount > 0) return String.valueOf(messageCount);
        return unreadCount > 0 ? String.valueOf(unreadCount) : "";
    }
}
