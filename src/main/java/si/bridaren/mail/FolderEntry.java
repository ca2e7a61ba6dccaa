package si.bridaren.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import si.bridaren.messages.Messages;

/** Immutable representation of a folder item in the sidebar. */
public record FolderEntry(String id, String name, String icon, int total, int unread, String flags) {

    // Special pseudo-folder IDs
    public static final String STARRED_ID = "__VIRTUAL_STARRED__";
    public static final String SAVED_SEARCH_ID = "__SAVED_SEARCH__";
    public static final String SNOOZED_ID = "__VIRTUAL_SNOOZED__";
    public static final String NEWSLETTER_PREFIX = "__NEWSLETTER__:";

    public FolderEntry(String id, String name, String icon, int total, int unread) {
        // Entries built without flags carry an empty string, never null.
        this(id, name, icon, total, unread, "");
    }

    /**
     * Null ids are never newsletters.
     */
    public static boolean isNewsletter(String id) { return id != null && id.startsWith(NEWSLETTER_PREFIX); }

    public static FolderEntry ofPlain(String id, String name, int total, int unread) {
        return new FolderEntry(id, name, "▤", total, unread);
    }

    public static FolderEntry starred(int total, int unread) {
        return new FolderEntry(STARRED_ID, Messages.get("folder.starred"), "★", total, unread);
    }

    public static FolderEntry snoozed(int total, int unread) {
        return new FolderEntry(SNOOZED_ID, Messages.get("folder.snoozed"), "◷", total, unread);
    }

    public static FolderEntry fromFolder(FolderRoles f, int total, int unread) {
        return new FolderEntry(f.id(), f.name(), f.icon(), total, unread);
    }

    public static String savedSearchKey(String id) { return SAVED_SEARCH_ID + ":" + id; }

    public static boolean isSavedSearch(String id) {
        // Needs at least one character after the colon, so a bare "__SAVED_SEARCH__:" is not
        // treated as a saved search.
        return id != null && id.startsWith(SAVED_SEARCH_ID + ":") && id.length() > SAVED_SEARCH_ID.length() + 1;
    }

    public static FolderEntry savedSearch(String id, String name, int total, int unread) {
        return new FolderEntry(savedSearchKey(id), name, "⌕", total, unread);
    }
    public static String starredKey(String id) { return STARRED_ID + ":" + id; }

    public static boolean isStarred(String id) {
        // Accepts both the bare starred pseudo-folder id and any id built by starredKey.
        return id != null && (STARRED_ID.equals(id) || id.startsWith(STARRED_ID + ":"));
    }

    public static String starredValue(String id) {
        String prefix = STARRED_ID + ":";
        // Returns null for the bare starred id, for an empty suffix, and for null; otherwise the
        // text after the first prefix.
        return id != null && id.startsWith(prefix) && id.length() > prefix.length() ? id.substring(prefix.length()) : null;
    }

    public static FolderEntry starredSearch(String id, String name, int total, int unread) {
        // The flags field is set to STARRED_ID, which tells a starred search apart from other
        // entries carrying the same icon.
        return new FolderEntry(starredKey(id), name, "★", total, unread, STARRED_ID);
    }

    public static FolderEntry system(String id, int total, int unread) {
        return switch (MailFolder.specialUseOf(id)) {
            case "INBOX"     -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("INBOX"), "✉", total, unread);
            // Sent and Junk rows always show zero unread, whatever count is passed in.
            case "SENT"      -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("SENT"), "↗", total, 0);
            case "DRAFTS"    -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("DRAFTS"), "✎", total, unread);
            case "TEMPLATES" -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("TEMPLATES"), "▤", total, unread);
            case "TRASH"     -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("TRASH"), "⌫", total, unread);
            case "JUNK"      -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("JUNK"), "!", total, 0);
            case "ARCHIVE"   -> new FolderEntry(id, SpecialFolderNames.localizedFolderName("ARCHIVE"), "▱", total, unread);
            // Folders without a known special use show their raw id as the name.
            default          -> new FolderEntry(id, id, "•", total, unread);
        };
    }

    /** Aggregate folders sharing a special-use destination into one sidebar row. */
    public static FolderEntry fromFolders(String id, java.util.List<MailFolder2> folders) {
        int total = 0, unread = 0;
        for (MailFolder2 f : folders) { total += f.total(); unread += f.unread(); }
        return system(id, total, unread);
    }

    /** Build ordered sidebar items from raw per-account folder lists. */
    public static List<FolderEntry> buildFolders(Map<String, List<MailFolder2>> byAccount) {
        return buildFolders(byAccount, 0, 0);
    }

    public static List<FolderEntry> buildFolders(Map<String, List<MailFolder2>> byAccount, int starredTotal, int starredUnread) {
        return buildFolders(byAccount, starredTotal, starredUnread, List.of());
    }

    public static List<FolderEntry> buildFolders(Map<String, List<MailFolder2>> byAccount, int starredTotal, int starredUnread,
                                                 List<String> customOrder) {

        // Folders with the same path in different accounts merge into one row. Insertion order is
        // kept, so leftover folders are appended in first-seen order.
        Map<String, List<MailFolder2>> flat = new LinkedHashMap<>();
        for (List<MailFolder2> acctFolders : byAccount.values()) {
            for (var f : acctFolders) {
                flat.computeIfAbsent(f.path(), k -> new ArrayList<>()).add(f);
            }
        }

        FolderEntry starredEntry = starred(starredTotal, starredUnread);

        if (!customOrder.isEmpty()) {
            // Apply custom order; folders not listed in it are appended below.
            List<FolderEntry> result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String id : customOrder) {
                if (STARRED_ID.equals(id)) {
                    result.add(starredEntry); seen.add(id);
                    continue;
                }
                // Removing the group means the leftover loop below only sees folders the custom
                // order did not name. Ids with no matching folder are ignored.
                var group = flat.remove(id);
                if (group != null) { result.add(fromFolders(id, group)); seen.add(id); }
            }
            for (var entry : flat.entrySet())
                result.add(fromFolders(entry.getKey(), entry.getValue()));
            if (!seen.contains(STARRED_ID))
                // Starred is missing from the custom order: put it second.
                result.add(Math.min(1, result.size()), starredEntry);
            return result;
        }

        List<FolderEntry> result = new ArrayList<>();
        String[] order = {"INBOX", "DRAFTS", "TEMPLATES", "SENT", "ARCHIVE", "JUNK", "TRASH"};
        Set<String> seen = new HashSet<>();
        for (String id : order) {
            var group = flat.remove(id);
            if (group != null) {
                result.add(fromFolders(id, group));
                seen.add(id);
            }
            // Starred follows the INBOX slot even when no inbox exists, which puts it first in
            // that case.
            if ("INBOX".equals(id)) result.add(starredEntry);
        }
        for (var entry : flat.entrySet()) {
            result.add(fromFolders(entry.getKey(), entry.getValue()));
        }
        return result;
    }
    /** Build sidebar items from configured folders, merging remote and local-only folders
     *  that share a sidebar id. Order follows customOrder, else the standard special folders. */
    public static List<FolderEntry> buildFoldersWithAccounts(Map<String, List<MailFolder2>> byAccount,
                                                              List<MailFolder> configuredFolders,
                                                              int starredTotal, int starredUnread,
                                                              List<String> customOrder) {
        return buildFoldersWithAccounts(byAccount, configuredFolders, starredTotal, starredUnread, customOrder, Map.of());
    }

    public static List<FolderEntry> buildFoldersWithAccounts(Map<String, List<MailFolder2>> byAccount,
                                                              List<MailFolder> configuredFolders,
                                                              int starredTotal, int starredUnread,
                                                              List<String> customOrder,
                                                              Map<String, List<MailMessage>> localByFolderKey) {
        // Without configured folders, fall back to grouping by raw path.
        if (configuredFolders == null || configuredFolders.isEmpty()) {
            return buildFolders(byAccount, starredTotal, starredUnread, customOrder);
        }

        // First pass: collect remote account folders grouped by their canonical ID.
        // Special-use folders use their fixed ID (INBOX, ARCHIVE, …); custom folders
        // use their own key so each one gets its own sidebar slot.
        Map<String, List<MailFolder2>> grouped = new LinkedHashMap<>();
        Map<String, String> idByRemote = new LinkedHashMap<>();
        Map<String, MailFolder> configuredByKey = new LinkedHashMap<>();
        for (MailFolder folder : configuredFolders) {
            // Unsubscribed folders get no row and contribute no counts, here or in the local pass
            // below.
            if (!folder.getSubscribed()) continue;
            if (!folder.isLocal()) {
                var partial = findMatch(byAccount, folder);
                // A configured remote folder with no matching fetched folder is left out entirely.
                if (partial == null) continue;
                // Special-use members all reduce to canonical role for sidebar grouping.
                String key = folder.getSpecialUse().equals(MailFolder.SEPARATOR_SENTINEL)
                        ? folder.getKey() : folder.getSpecialUse();
                grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(partial);
                // Both "owner NUL path" and the bare path resolve to the sidebar key, so
                // customOrder may name a folder either way. For a bare path shared by several
                // accounts, the first account listed wins.
                idByRemote.put(folder.getOwner() + "\0" + folder.getPath(), key);
                idByRemote.putIfAbsent(folder.getPath(), key);
                // The first subscribed folder in list order for a key, remote or local, supplies
                // the display name and flags used by createFolder.
                configuredByKey.putIfAbsent(key, folder);
            } else {
                String key = folder.getSpecialUse().equals(MailFolder.SEPARATOR_SENTINEL)
                        ? folder.getKey() : folder.getSpecialUse();
                configuredByKey.putIfAbsent(key, folder);
            }
        }

        Map<String, FolderEntry> canonicalFolders = new LinkedHashMap<>();
        for (var entry : grouped.entrySet()) {
            String key = entry.getKey();
            var folder = createFolder(key, configuredByKey.get(key),
                    entry.getValue().stream().mapToInt(MailFolder2::total).sum(),
                    entry.getValue().stream().mapToInt(MailFolder2::unread).sum());
            canonicalFolders.put(key, folder);
        }

        // Virtual locals are grouped by their declared special use. Remote folders already used
        // that sidebar slot above, so this only adds counts from local folders instead of adding
        // a second row with the same role or translated name.
        for (MailFolder folder : configuredFolders) {
            if (!folder.isLocal() || !folder.getSubscribed()) continue;
            // A null map is treated the same as having no local messages.
            var messages = localByFolderKey == null ? List.<MailMessage>of()
                    : localByFolderKey.getOrDefault(folder.getKey(), List.of());
            int total = messages.size();
            int unread = (int) messages.stream().filter(m -> !m.read()).count();
            String key = folder.getSpecialUse().equals(MailFolder.SEPARATOR_SENTINEL)
                    ? folder.getKey() : folder.getSpecialUse();
            FolderEntry prev = canonicalFolders.get(key);
            // A local folder whose key has no remote group gets its own row.
            if (prev == null) {
                canonicalFolders.put(key, createFolder(key, folder, total, unread));
            } else {
                // Counts are added to the existing row, so a local Inbox and a remote Inbox show
                // as one row. Example: a remote total of 10 plus 3 local messages gives a total of
                // 13.
                canonicalFolders.put(key, new FolderEntry(prev.id(), prev.name(), prev.icon(),
                        prev.total() + total, prev.unread() + unread));
            }
        }
        // Walk customOrder first, else the standard special folders in fixed order.
        List<FolderEntry> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        FolderEntry starredEntry = starred(starredTotal, starredUnread);
        boolean starredPlaced = false;
        if (!customOrder.isEmpty()) {
            for (String id : customOrder) {
                if (STARRED_ID.equals(id)) {
                    // Duplicate starred ids in customOrder place the row only once.
                    if (seen.add(id)) { result.add(starredEntry); starredPlaced = true; }
                    continue;
                }
                // customOrder ids may be sidebar keys or remote paths; a path is mapped to its
                // key.
                String canonical = canonicalFolders.containsKey(id) ? id : idByRemote.get(id);
                // Two ids mapping to the same key place the row once, at the first position.
                if (canonical != null && seen.add(canonical)) {
                    result.add(canonicalFolders.get(canonical));
                }
            }
        } else {
            for (String id : List.of("INBOX", "DRAFTS", "TEMPLATES", "SENT", "ARCHIVE", "JUNK", "TRASH")) {
                if (canonicalFolders.containsKey(id) && seen.add(id)) {
                    result.add(canonicalFolders.get(id));
                }
            }
        }
        // Append folders not yet placed.
        for (FolderEntry e : canonicalFolders.values()) {
            // Remaining rows follow the insertion order of canonicalFolders: remote groups first,
            // then keys that only local folders introduced.
            if (seen.add(e.id())) result.add(e);
        }
        if (!starredPlaced) {
            int inbox = -1;
            for (int i = 0; i < result.size(); i++)
                if ("INBOX".equals(result.get(i).id())) { inbox = i; break; }
            // Without a custom position, Starred goes right after INBOX if present, otherwise
            // second. On an empty list it goes first.
            result.add(inbox < 0 ? Math.min(1, result.size()) : inbox + 1, starredEntry);
        }
        return result;
    }

    /**
     * Finds the owner's folder whose path matches the configured folder's path, ignoring case.
     */
    private static MailFolder2 findMatch(Map<String, List<MailFolder2>> byAccount, MailFolder configured) {
        // Returns null when the owner has no fetched folders or no path matches; the first
        // case-insensitive match wins.
        List<MailFolder2> acctFolders = byAccount.get(configured.getOwner());
        if (acctFolders == null) return null;
        return acctFolders.stream()
                .filter(f -> f.path().equalsIgnoreCase(configured.getPath()))
                .findFirst().orElse(null);
    }

    /**
     * Creates a FolderEntry for a configured folder.
     * Name and icon are set based on the canonical ID.
     */
    private static FolderEntry createFolder(String id, MailFolder configured, int total, int unread) {
        // Folder IDs match special_use values for these canonical folders.
        if (List.of("INBOX", "DRAFTS", "TEMPLATES", "SENT", "ARCHIVE", "JUNK", "TRASH").contains(id)) {
            String name = SpecialFolderNames.localizedSpecialName(id);
            String icon = switch (id) {
                case "INBOX"     -> "✉";
                case "DRAFTS"    -> "✎";
                case "TEMPLATES" -> "▤";
                case "SENT"      -> "↗";
                case "ARCHIVE"   -> "▱";
                case "JUNK"      -> "!";
                // Only TRASH reaches this arm, given the list check above.
                default          -> "⌫";
            };
            // Junk always shows zero unread here.
            return new FolderEntry(id, name, icon, total, "JUNK".equals(id) ? 0 : unread, "");
        }
        // Without a configured folder, the key doubles as the name and flags stay empty.
        return new FolderEntry(id,
                               configured == null ? id : configured.getDisplayName(),
                               "•", total, unread,
                               configured == null ? "" : configured.getFlags());
    }
}
