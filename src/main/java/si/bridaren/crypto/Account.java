/*
 * Builds the local user's identity record: create generates fresh RSA and X25519 key pairs through
 * CryptoUtil and stores them as Base64 strings, while every constructor path routes through the
 * compact constructor so the address is always normalized and the ECDH fields are never null.
 * Copies such as withEcdhKeys go through the same constructor and so get the same normalization.
 */
package si.bridaren.crypto;

import java.security.KeyPair;
import java.util.Locale;
import java.util.UUID;

/**
 * Local account profile with RSA keys and X25519 (ECDH) keys for session-key agreement.
 */
public record Account(
        String id,
        String name,
        String address,
        String rsaPublicKey,
        String rsaPrivateKey,
        long createdAt,
        String ecdhPublicKey,
        String ecdhPrivateKey
) {
    // Compact constructor normalizes the address and defaults null ECDH keys to empty strings.
    public Account {
        address = normalizeAddress(address);
        // Replacing null with empty strings lets hasEcdhKeys call isBlank without a null check, so
        // an account built by the 6-argument constructor reports no ECDH keys.
        if (ecdhPublicKey == null) ecdhPublicKey = "";
        if (ecdhPrivateKey == null) ecdhPrivateKey = "";
    }

    /** 6-arg constructor: ECDH keys default to empty strings. */
    public Account(String id, String name, String address,
            String rsaPublicKey, String rsaPrivateKey, long createdAt) {
        this(id, name, address, rsaPublicKey, rsaPrivateKey, createdAt, "", "");
    }

    /**
     * Throws if either key generator is unavailable; the id is a random UUID and createdAt is
     * epoch milliseconds.
     */
    public static Account create(String name, String address) throws Exception {
        KeyPair rsaPair = CryptoUtil.generateRsaKeyPair();
        KeyPair ecdhPair = CryptoUtil.generateX25519KeyPair();
        return new Account(
                UUID.randomUUID().toString(),
                name,
                address,
                CryptoUtil.encodeRsaPublicKey(rsaPair.getPublic()),
                CryptoUtil.encodeRsaPrivateKey(rsaPair.getPrivate()),
                System.currentTimeMillis(),
                CryptoUtil.encodeX25519PublicKey(ecdhPair.getPublic()),
                CryptoUtil.encodeX25519PrivateKey(ecdhPair.getPrivate())
        );
    }

    public Account withEcdhKeys(String newEcdhPublicKey, String newEcdhPrivateKey) {
        return new Account(id, name, address, rsaPublicKey, rsaPrivateKey, createdAt,
                newEcdhPublicKey, newEcdhPrivateKey);
    }

    public boolean hasEcdhKeys() {
        // Both halves must be present; a public key without its private key counts as missing.
        return !ecdhPublicKey.isBlank() && !ecdhPrivateKey.isBlank();
    }

    public String rsaFingerprint() {
        try {
            // A malformed Base64 key yields an empty string instead of an exception.
            return CryptoUtil.base64Fingerprint(rsaPublicKey);
        } catch (Exception e) {
            return "";
        }
    }

    public static String normalizeAddress(String address) {
        return address == null ? "" : address.strip().toLowerCase(Locale.ROOT);
    }
}
