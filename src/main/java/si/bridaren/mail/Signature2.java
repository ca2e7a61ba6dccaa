package si.bridaren.mail;

/** A signature owned by an alias or account id; getText is the signature body. */
public record Signature2(String ownerId, String getText) {
    public boolean matches(String id) {
        return ownerId != null && ownerId.equals(id);
    }
}
