/*
 * Maps a folder name to a mailbox path for an account. It returns null for virtual entries (saved
 * searches, starred, newsletters, snoozed) and for names that have a folder role. Subscribed
 * folders are scanned in list order. A local folder matches by key and yields the name itself; a
 * remote folder of the account matches by special use, or by key when the special use is the
 * sentinel, and yields its path. Otherwise the first account folder whose special use equals the
 * name supplies the path.
 */
package si.bridaren.ui;

import java.util.List;

import si.bridaren.mail.MailFolder2;
import si.bridaren.mail.FolderEntry;
import si.bridaren.mail.FolderRoles;
import si.bridaren.mail.MailFolder;

final class MailboxResolver {
    private MailboxResolver() {
    }

    static String resolveMailbox(
            String accountId,
            String folderName,
            List<MailFolder> folders,
            List<MailFolder2> accountFolders) {
        if (folderName == null
                || FolderEntry.isSavedSearch(folderName)
                || FolderEntry.isStarred(folderName)
                || FolderEntry.isNewsletter(folderName)
                || FolderRoles.roleOf(folderName) != null
                || FolderEntry.SNOOZED_ID.equals(folderName)) {
            return null;
        }
        // The first matching subscribed folder wins; unsubscribed folders are never returned from
        // this loop.
        for (MailFolder folder : folders) {
            if (!folder.getSubscribed()) {
                continue;
            }
            if (folder.isLocal() && folder.getKey().equals(folderName)) {
                return folderName;
            }
            if (folder.isRemote()
                    && folder.getOwner().equals(accountId)
                    && (MailFolder.SEPARATOR_SENTINEL.equals(folder.getSpecialUse())
                    ? folder.getKey() : folder.getSpecialUse()).equals(folderName)) {
                return folder.getPath();
            }
        }
        // This fallback does not check subscription.
        return accountFolders.stream()
                .filter(folder -> folder.specialUse().equals(folderName))
                .map(MailFolder2::path)
                .findFirst()
                .orElse(null);
    }
}
