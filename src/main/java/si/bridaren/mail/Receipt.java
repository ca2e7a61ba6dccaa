/*
 * Holds one receipt entry. create sets a random UUID string as the id and stores the other three
 * components as given.
 */
package si.bridaren.mail;

import java.util.UUID;

public record Receipt(
        String getId,
        String getCategory,
        String getValue,
        String getDetail
) {
    public static Receipt create(String category, String value, String detail) {
        return new Receipt(UUID.randomUUID().toString(), category, value, detail);
    }
}
