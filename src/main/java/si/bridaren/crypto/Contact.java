package si.bridaren.crypto;

import java.util.Locale;
import java.util.UUID;

/**
 * Known recipient/signer.
 */
public record Contact(
        String id,
        String address,
        String publicKey,
        String fingerprint,
        boolean trusted,
        long addedAt,
        String displayName,
        String previousKey,
        String previousFingerprint,
        long updatedAt
) {
    /**
     * Compact constructor that normalises defaults:
     * <ul>
     *   <li>null {@code displayName} → empty string</li>
     *   <li>blank {@code previousKey} or {@code previousFingerprint} → null</li>
     * </ul>
     */
    public Contact {
        // Addresses follow the same rule as Account.normalizeAddress.
        address = normalizeAddress(address);
        if (displayName == null) displayName = "";
        // Blank previous-key values become null, so a blank value passed to withPreviousKey is
        // stored as no previous key.
        if (previousKey != null && previousKey.isBlank()) previousKey = null;
        if (previousFingerprint != null && previousFingerprint.isBlank()) previousFingerprint = null;
    }

    /** 6-arg constructor — no display name, no pending key. */
    public Contact(String id, String address, String publicKey, String fingerprint,
            boolean trusted, long addedAt) {
        // Sets updatedAt to the same 0 that clearPendingKey sets.
        this(id, address, publicKey, fingerprint, trusted, addedAt, "", null, null, 0L);
    }

    /** 9-arg convenience constructor (no displayName). */
    public Contact(String id, String address, String publicKey, String fingerprint,
            boolean trusted, long addedAt, String previousKey,
            String previousFingerprint, long updatedAt) {
        this(id, address, publicKey, fingerprint, trusted, addedAt,
                "", previousKey, previousFingerprint, updatedAt);
    }

    /**
     * The fingerprint is computed here, so a null or non-Base64 publicKey throws.
     */
    public static Contact create(String address, String publicKey, boolean trusted) throws Exception {
        return new Contact(
                UUID.randomUUID().toString(),
                address,
                publicKey,
                CryptoUtil.base64Fingerprint(publicKey),
                trusted,
                System.currentTimeMillis()
        );
    }

    public Contact withTrusted(boolean newTrusted) {
        return new Contact(id, address, publicKey, fingerprint, newTrusted, addedAt,
                displayName, previousKey, previousFingerprint, updatedAt);
    }

    public Contact withDisplayName(String newDisplayName) {
        return new Contact(id, address, publicKey, fingerprint, trusted, addedAt,
                newDisplayName, previousKey, previousFingerprint, updatedAt);
    }

    /** Returns a copy with the previous key and its fingerprint stored. */
    public Contact withPreviousKey(String newPreviousKey, String newPreviousFingerprint, long updated) {
        // Keeps the current key and fingerprint and replaces only the previous-key fields and
        // updatedAt.
        return new Contact(id, address, publicKey, fingerprint, trusted, addedAt,
                displayName, newPreviousKey, newPreviousFingerprint, updated);
    }

    /** Returns a copy with previous-key fields cleared. */
    public Contact clearPendingKey() {
        return new Contact(id, address, publicKey, fingerprint, trusted, addedAt,
                displayName, null, null, 0L);
    }

    public String getAddress() {
        return address;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /** The pending new key's fingerprint, kept in the previous-key fields. */
    public String getNewFingerprint() {
        return previousFingerprint;
    }

    /** Returns {@code true} if a previous key is stored. */
    public boolean hasPreviousKey() {
        return previousKey != null && !previousKey.isBlank();
    }

    /** Returns {@code true} if a display name has been set. */
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isBlank();
    }

    public static String normalizeAddress(String address) {
        return address == null ? "" : address.strip().toLowerCase(Locale.ROOT);
    }

    public static String extractAddress(String value) {
        if (value == null) {
            return "";
        }
        int start = value.lastIndexOf('<');
        int end = value.lastIndexOf('>');
        if (start >= 0 && end > start) {
            return normalizeAddress(value.substring(start + 1, end));
        }
        return normalizeAddress(value);
    }
}
