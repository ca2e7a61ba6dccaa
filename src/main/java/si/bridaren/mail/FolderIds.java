/*
 * Builds and reads folder ids of the form "uidValidity:uid", where both parts are positive longs,
 * so that a stored id can be checked against the folder's current UID validity before its uid is
 * used. Every failure surfaces as the same FolderException, whose message text comes from
 * Messages.
 */
package si.bridaren.mail;

import jakarta.mail.MessagingException;
import si.bridaren.messages.Messages;

public final class FolderIds {
    private FolderIds() { }

    /**
     * Returns the part before the first ':' as a number. It gives 0 when the id is null, has no
     * ':', starts with ':' or has a non-numeric first part. Long.parseLong also accepts a sign, so
     * "-5:1" gives -5.
     */
    public static long parseUidValidity(String folderId) {
        if (folderId == null || folderId.indexOf(':') <= 0) {
            return 0;
        }
        try {
            return Long.parseLong(folderId.substring(0, folderId.indexOf(':')));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public static String formatFolderId(long uidValidity, long uid) throws MessagingException {
        if (uidValidity <= 0 || uid <= 0) {
            throw folderError();
        }
        return uidValidity + ":" + uid;
    }

    /**
     * For example, "7:42" with expected 7 returns 42, while "8:42" and "7:0" throw. Everything
     * after the first ':' must parse, so "7:42:1" throws as well.
     */
    public static long parseFolderId(String folderId, long expectedUidValidity) throws MessagingException {
        if (folderId == null || expectedUidValidity <= 0) {
            throw folderError();
        }
        var separator = folderId.indexOf(':');
        if (separator <= 0) {
            throw folderError();
        }
        try {
            var uidValidity = Long.parseLong(folderId.substring(0, separator));
            var uid = Long.parseLong(folderId.substring(separator + 1));
            if (uidValidity != expectedUidValidity || uid <= 0) {
                throw folderError();
            }
            return uid;
        } catch (NumberFormatException exception) {
            throw folderError();
        }
    }

    private static MessagingException folderError() {
        return new FolderException();
    }

    /**
     * The constructor is private, so instances come only from folderError.
     */
    public static final class FolderException extends MessagingException {
        private FolderException() {
            super(Messages.get("mailclient.error.folder-generation"));
        }
    }
}
