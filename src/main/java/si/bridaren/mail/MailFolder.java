/*
 * Immutable description of a mail folder: a remote folder is an owner plus a server path, a local
 * folder has a random key. The canonical constructor replaces nulls with defaults, so none of the
 * String accessors return null, and a blank special use is stored as SEPARATOR_SENTINEL, meaning
 * none. specialUseOfAny maps server attributes, or failing those English and Slovene folder names,
 * to a fixed set of special-use names; isSpecialUse and SpecialFolderNames build on it. The with
 * methods return copies through the canonical constructor, which applies the same normalisation
 * again.
 */
package si.bridaren.mail;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import si.bridaren.messages.Messages;

public record MailFolder(
        String key,
        FolderType type,
        String owner,
        String path,
        String displayName,
        String specialUse,
        boolean subscribed,
        String flags
) {

    /**
     * Getter-style aliases of the record accessors.
     */
    public String getKey() { return key; }
    public String getOwner() { return owner; }
    public String getPath() { return path; }
    public String getDisplayName() { return displayName; }
    public String getSpecialUse() { return specialUse; }
    public boolean getSubscribed() { return subscribed; }
    public String getFlags() { return flags; }

    /**
     * Stored as the special use whenever none applies, and returned by the static mappings for
     * unrecognised paths.
     */
    public static final String SEPARATOR_SENTINEL = "__SEPARATE__";
    public static final String STARRED_FOLDER = "STARRED";

    public MailFolder(
            String key,
            FolderType type,
            String owner,
            String path,
            String displayName,
            String specialUse,
            boolean subscribed
    ) {
        // flags defaults to an empty string.
        this(key, type, owner, path, displayName, specialUse, subscribed, "");
    }

    public MailFolder(
            String key,
            FolderType type,
            String owner,
            String path,
            String displayName,
            String specialUse,
            boolean subscribed,
            String flags
    ) {
        if (flags == null) flags = "";
        // A null type counts as REMOTE.
        var safeKey = key == null ? "" : key;
        var safeType = type == null ? FolderType.REMOTE : type;
        var safeOwner = owner == null ? "" : owner;
        var safePath = path == null ? "" : path;
        // A blank display name falls back to the path, or to the localized fallback text when the
        // path is blank too.
        var safeDisplayName = displayName == null || displayName.isBlank()
                ? (safePath.isBlank() ? Messages.get("folder.local-fallback") : safePath)
                : displayName;
        var safeSpecialUse = specialUse == null || specialUse.isBlank() ? SEPARATOR_SENTINEL : specialUse;
        this.key = safeKey;
        this.type = safeType;
        this.owner = safeOwner;
        this.path = safePath;
        this.displayName = safeDisplayName;
        this.specialUse = safeSpecialUse;
        this.subscribed = subscribed;
        this.flags = flags;
    }

    public MailFolder withFlags(String flags) {
        return new MailFolder(key, type, owner, path, displayName, specialUse, subscribed, flags);
    }

    /**
     * The special use is guessed from the path alone, and remote folders start subscribed.
     */
    public static MailFolder remoteFolder(String owner, String path, String displayName) {
        return remoteFolderWithSpecialUse(owner, path, displayName, specialUseOf(path));
    }

    public static MailFolder remoteFolderWithSpecialUse(String owner, String path, String displayName, String specialUse) {
        var safeOwner = owner == null ? "" : owner;
        var safePath = path == null ? "" : path;
        // The key is built from the values after nulls are replaced, so a null owner gives the
        // same key as "".
        return new MailFolder(
                remoteKey(safeOwner, safePath),
                FolderType.REMOTE,
                safeOwner,
                safePath,
                displayName,
                specialUse,
                true
        );
    }

    public static MailFolder localFolder(String displayName) {
        // Each call draws a new UUID, so two local folders with the same name still get distinct
        // keys.
        return new MailFolder(
                "local:" + UUID.randomUUID(),
                FolderType.LOCAL,
                "",
                "",
                displayName,
                SEPARATOR_SENTINEL,
                true
        );
    }

    public static String remoteKey(String owner, String path) {
        // A NUL character separates owner and path; owner "a" with path "INBOX" gives
        // "remote:a\0INBOX".
        return "remote:" + owner + "\0" + path;
    }

    /** Guesses the special use from the folder path alone. */
    public static String specialUseOf(String path) {
        // No attribute values are passed, so only the path heuristic runs.
        return specialUseOfAny(path);
    }

    public static String specialUseOfAny(String path, String... specialUseValues) {
        if (specialUseValues != null) {
            for (var value : specialUseValues) {
                // Attributes are checked in order and the first known one wins. A leading
                // backslash is removed, so "\Sent" and "sent" both give SENT; "\All" and
                // "\Archive" both give ARCHIVE, and "\Flagged" gives STARRED.
                var normalized = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
                if (normalized.startsWith("\\")) {
                    normalized = normalized.substring(1);
                }
                switch (normalized) {
                    case "inbox" -> { return "INBOX"; }
                    case "sent" -> { return "SENT"; }
                    case "drafts" -> { return "DRAFTS"; }
                    case "templates" -> { return "TEMPLATES"; }
                    case "archive", "all" -> { return "ARCHIVE"; }
                    case "junk" -> { return "JUNK"; }
                    case "trash" -> { return "TRASH"; }
                    case "flagged" -> { return "STARRED"; }
                    default -> { }
                }
            }
        }

        // Fallback heuristic (English or Slovene folder names).
        var normalized = path == null ? "" : path.strip().toLowerCase(Locale.ROOT);
        // Only Gmail-style paths are cut at the last '/' or '\'; other paths are compared whole,
        // so "inbox.sent" matches through the ".sent" suffix while "work/sent" matches nothing.
        int lastSep = isGmailPath(normalized) ? Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\')) : -1;
        var leaf = lastSep >= 0 ? normalized.substring(lastSep + 1) : normalized;

        // The tests run in this order and the first hit wins.
        if (leaf.equals("inbox") || leaf.equals("prejeto") || leaf.equals("prejeta")) {
            return "INBOX";
        }
        if (leaf.equals("sent") || leaf.equals("sent messages") || leaf.equals("sent mail")
                || leaf.equals("poslano") || leaf.equals("odposlana")
                || normalized.endsWith(".sent") || normalized.endsWith(".poslano") || normalized.endsWith(".odposlana")) {
            return "SENT";
        }
        if (leaf.equals("draft") || leaf.equals("drafts") || leaf.equals("osnutki")
                || normalized.endsWith(".draft") || normalized.endsWith(".drafts") || normalized.endsWith(".osnutki")) {
            return "DRAFTS";
        }
        if (leaf.equals("template") || leaf.equals("templates") || leaf.equals("predloga") || leaf.equals("predloge")
                || normalized.endsWith(".template") || normalized.endsWith(".templates") || normalized.endsWith(".predloge")) {
            return "TEMPLATES";
        }
        if (leaf.equals("archive") || leaf.equals("all mail") || leaf.equals("arhiv") || leaf.equals("arhivi")
                || normalized.endsWith(".archive") || normalized.endsWith(".arhiv") || normalized.endsWith(".arhivi")) {
            return "ARCHIVE";
        }
        if (leaf.equals("starred") || leaf.equals("z zvezdico")) {
            return "STARRED";
        }
        if (leaf.equals("spam") || leaf.equals("junk") || leaf.equals("junk email") || leaf.equals("junk e-mail")
                || leaf.equals("junk-e-mail") || leaf.equals("neželeno") || leaf.equals("neželena")
                || leaf.equals("neželena pošta") || leaf.equals("nezaželena pošta")
                || normalized.endsWith(".spam") || normalized.endsWith(".junk") || normalized.endsWith(".junk e-mail")) {
            return "JUNK";
        }
        if (leaf.equals("trash") || leaf.equals("bin") || leaf.equals("deleted") || leaf.equals("deleted messages")
                || leaf.equals("deleted items") || leaf.equals("deleted elements")
                || leaf.equals("izbrisane elemente") || leaf.equals("izbrisani elementi")
                || leaf.equals("odpadki") || leaf.equals("koš") || leaf.equals("smetnjak")
                || normalized.endsWith(".trash") || normalized.endsWith(".deleted") || normalized.endsWith(".odpadki")
                || normalized.endsWith(".koš") || normalized.endsWith(".smetnjak") || normalized.endsWith(".deleted items")) {
            return "TRASH";
        }
        return SEPARATOR_SENTINEL;
    }

    public boolean isRemote() {
        return type == FolderType.REMOTE;
    }

    public boolean isLocal() {
        return type == FolderType.LOCAL;
    }

    public boolean isSpecialUse() {
        if (!isRemote()) return false;
        // For non-Gmail paths only the path heuristic counts; the stored specialUse is ignored.
        if (!specialUseOf(path).equals(SEPARATOR_SENTINEL)) {
            return true;
        }
        var normalized = path == null ? "" : path.strip().toLowerCase(Locale.ROOT);
        // Gmail subfolders count only when a special use was assigned explicitly.
        return isGmailPath(normalized) && !specialUse.equals(SEPARATOR_SENTINEL);
    }

    private static boolean isGmailPath(String normalizedPath) {
        // Expects a path that is already stripped and lower-cased.
        return normalizedPath.startsWith("[gmail]/") || normalizedPath.startsWith("gmail/")
                || normalizedPath.startsWith("[google mail]/") || normalizedPath.startsWith("google mail/");
    }

    public MailFolder withDisplayName(String displayName) {
        return new MailFolder(key, type, owner, path, displayName, specialUse, subscribed, flags);
    }

    public MailFolder withSpecialUse(String specialUse) {
        return new MailFolder(key, type, owner, path, displayName, specialUse, subscribed, flags);
    }

    public MailFolder withSubscribed(boolean subscribed) {
        return new MailFolder(key, type, owner, path, displayName, specialUse, subscribed, flags);
    }

    public boolean matchesOwnerPath(String owner, String path) {
        if (!isRemote()) return false;
        // The owner must match exactly, while the path comparison ignores case and treats a null
        // path as ""; local folders never match.
        return Objects.equals(this.owner, owner) && this.path.equalsIgnoreCase(path == null ? "" : path);
    }

    public enum FolderType {
        REMOTE,
        LOCAL
    }
}
