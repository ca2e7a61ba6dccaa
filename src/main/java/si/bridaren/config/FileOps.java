/*
 * Creates directories and files that only their owner can use, and replaces files atomically.
 * Every path goes through restrict. Where the default file system supports POSIX it sets
 * permission bits; otherwise it replaces the ACL with one allow-all entry for the file's owner,
 * and with neither it changes nothing. writeAtomically ties these together: it ensures the parent
 * directory, writes a restricted temp file beside the target and moves it into place.
 */
package si.bridaren.config;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;

/** Owner-only directories and files: POSIX rwx------ / rw-------, or an owner-only ACL on Windows. */
public final class FileOps {
    /**
     * Checked once, against the default file system, and used for every path this class handles.
     */
    private static final boolean POSIX = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    private FileOps() {
    }

    /** Creates the directory when missing, then leaves it to its owner alone. */
    public static void restrictPrivate(Path dir) throws IOException {
        Files.createDirectories(dir);
        // Unlike ensureDirectory, this resets the rights even when the directory already exists.
        restrict(dir, "rwx------");
    }

    public static void ensureDirectory(Path dir) throws IOException {
        // An existing directory keeps whatever rights it already has.
        if (!Files.isDirectory(dir)) {
            Files.createDirectories(dir);
            restrict(dir, "rwx------");
        }
    }

    public static void createDirectories(Path dir) throws IOException {
        ensureDirectory(dir);
    }

    /** A file that does not exist yet is left alone; the stores call this before SQLite makes it. */
    public static void secureFile(Path file) throws IOException {
        if (Files.exists(file)) {
            restrict(file, "rw-------");
        }
    }

    public static void restrictAccess(Path file) throws IOException {
        secureFile(file);
    }

    /** Writes through an owner-only temp file and a move, so readers never see half a file. */
    public static void writeAtomically(Path file, byte[] content) throws IOException {
        // toAbsolutePath makes getParent non-null even for a bare file name.
        Path dir = file.toAbsolutePath().getParent();
        ensureDirectory(dir);
        // The temp file sits in the target's own directory so the move stays on one file system
        // and can be atomic; the target name as prefix keeps it recognisable.
        Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            // Restricted before any content is written to it.
            secureFile(temp);
            Files.write(temp, content);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
                // Falls back to a plain replacing move where an atomic rename is unavailable.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path is already gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temp);
        }
        // Applied again on the final name, so the target ends up owner-only whichever move ran.
        secureFile(file);
    }

    private static void restrict(Path path, String posixRights) throws IOException {
        if (POSIX) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(posixRights));
            return;
        }
        // The view is null when the file system has no ACL support, and the path is then left
        // unchanged.
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        if (view == null) {
            return;
        }
        UserPrincipal owner = Files.getOwner(path);
        AclEntry entry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .build();
        // setAcl replaces the whole list, so inherited entries and other users' entries are
        // removed and only the owner keeps access.
        view.setAcl(List.of(entry));
    }
}
