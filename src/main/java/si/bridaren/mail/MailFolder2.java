package si.bridaren.mail;

public record MailFolder2(String path, String label, int total, int unread, String specialUse) {

    public MailFolder2(String path, String label, int total, int unread) {
        this(path, label, total, unread, MailFolder.specialUseOf(path));
    }

    /**
     * A null or blank special use falls back to MailFolder.specialUseOf(path).
     */
    public MailFolder2 {
        specialUse = specialUse == null || specialUse.isBlank()
                ? MailFolder.specialUseOf(path)
                : specialUse;
    }

    public static MailFolder2 inbox(int total, int unread) {
        return new MailFolder2("INBOX", SpecialFolderNames.localizedFolderName("INBOX"), total, unread);
    }

    /**
     * The unread count is 0, so the badge shows the total.
     */
    public static MailFolder2 sent(int total) {
        return new MailFolder2("Sent", SpecialFolderNames.localizedFolderName("Sent"), total, 0);
    }

    public static MailFolder2 drafts(int total) {
        return new MailFolder2("Drafts", SpecialFolderNames.localizedFolderName("Drafts"), total, 0);
    }

    public static MailFolder2 trash(int total) {
        return new MailFolder2("Trash", SpecialFolderNames.localizedFolderName("Trash"), total, 0);
    }

    /**
     * A positive unread count wins over the total. When both are zero or less, the badge is empty.
     */
    public String badgeText() {
        if (unread > 0) return String.valueOf(unread);
        return total > 0 ? String.valueOf(total) : "";
    }
}
