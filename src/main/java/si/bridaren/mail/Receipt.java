package si.bridaren.mail;

import java.util.UUID;

public record Receipt(
        String id,
        String category,
        String value,
        String detail
) {
    public static Receipt create(String category, String value, String detail) {
        return new Receipt(UUID.randomUUID().toString(), category, value, detail);
    }
}
