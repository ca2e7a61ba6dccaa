/*
 * Looks up a role by id by scanning a fixed list; the list is empty, so every lookup, null id
 * included, returns null.
 */
package si.bridaren.mail;

import java.util.List;

/**
 * A virtual sidebar role (id, display name, icon). The tree defines none, so roleOf finds
 * nothing until roles are listed here.
 */
public record FolderRoles(String id, String name, String icon) {
    private static final List<FolderRoles> ROLES = List.of();

    /** The role with this id, or null when the id is not a role. */
    public static FolderRoles roleOf(String id) {
        if (id == null) return null;
        for (FolderRoles role : ROLES) {
            if (role.id().equals(id)) return role;
        }
        return null;
    }
}
