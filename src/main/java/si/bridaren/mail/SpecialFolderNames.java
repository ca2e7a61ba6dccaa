/*
 * Maps special-use names to localized display names through Messages; localizedFolderName guesses
 * the special use from the path alone and falls back to the path itself.
 */
package si.bridaren.mail;

import java.util.Locale;

import si.bridaren.messages.Messages;

public final class SpecialFolderNames {
    private SpecialFolderNames() {
    }

    public static String localizedSpecialName(String specialUse) {
        // The match ignores case; STARRED, the sentinel, null and unknown values all give null.
        return switch (specialUse == null ? "" : specialUse.toUpperCase(Locale.ROOT)) {
            case "INBOX" -> Messages.get("folder.inbox");
            case "SENT" -> Messages.get("folder.sent");
            case "DRAFTS" -> Messages.get("folder.drafts");
            case "TEMPLATES" -> Messages.get("folder.templates");
            case "ARCHIVE" -> Messages.get("folder.archive");
            case "JUNK" -> Messages.get("folder.junk");
            case "TRASH" -> Messages.get("folder.trash");
            default -> null;
        };
    }

    public static String localizedFolderName(String path) {
        var folderPath = path == null ? "" : path;
        var specialUse = MailFolder.specialUseOf(folderPath);
        var localized = localizedSpecialName(specialUse);
        // "INBOX" gives the localized inbox name, while a starred folder keeps its path as its
        // name.
        return localized != null ? localized : folderPath;
    }
}
