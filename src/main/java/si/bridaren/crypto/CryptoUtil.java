/*
 * Provides the static cryptography used by the account and contact records: RSA and X25519 key
 * pairs are generated, stored as Base64 of their X.509 or PKCS#8 encodings and decoded back,
 * RSA-OAEP encrypts small payloads, and RSA-PSS signs a length-prefixed signed core. AES-256-GCM
 * protects raw-key payloads, X25519-derived session messages and passphrase-protected private-key
 * exports. All randomness comes from one shared SecureRandom. Each encrypt method has a matching
 * decrypt method that expects the exact byte layout its partner writes, so the constants below fix
 * wire formats and must agree on both sides.
 */
package si.bridaren.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import si.bridaren.messages.Messages;

/**
 * Crypto helpers built on the JCA.
 *
 * <p>RSA-OAEP/SHA-256 for small-payload key transport, RSA-PSS/SHA-256 for signatures,
 * X25519 for session-key agreement, PBKDF2/AES-256-GCM for private-key exports, AES-256-GCM
 * for document encryption, and SHA-256 fingerprints.</p>
 */
public final class CryptoUtil {
    /**
     * A 3072-bit modulus is 384 bytes, so one OAEP/SHA-256 block carries at most 384 - 2*32 - 2 =
     * 318 bytes of plaintext.
     */
    public static final int RSA_KEY_BITS = 3072;
    public static final int AES_KEY_BITS = 256;
    public static final int GCM_TAG_BITS = 128;
    /**
     * A 12-byte IV is the length GCM uses directly; every encryption draws a fresh one, because
     * reusing an IV under the same key breaks GCM.
     */
    public static final int GCM_IV_BYTES = 12;
    public static final int SALT_BYTES = 16;
    /**
     * Changing the iteration count makes existing exports fail to import, since the count is not
     * stored in the export string.
     */
    public static final int PBKDF2_ITERATIONS = 210_000;
    public static final int KEY_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String RSA_OAEP_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String RSA_PSS_ALGORITHM = "RSASSA-PSS";

    // ECDH / session keys
    private static final String XDH_ALGORITHM = "XDH";
    private static final String X25519_CURVE = "X25519";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Mixed into every session-key derivation; changing these bytes changes every derived AES key,
     * so earlier session messages would no longer decrypt.
     */
    private static final byte[] HKDF_INFO = "bridaren-v3-session-wrap".getBytes(StandardCharsets.UTF_8);

    /**
     * Both strings are format markers written into signed data and exports; altering either breaks
     * verification of existing signatures or import of existing exports.
     */
    private static final String SIGNED_CORE_HEADER = "bridaren-signed-core:1\n";
    private static final String KEY_EXPORT_PREFIX = "bridaren-key:v1:";

    /**
     * Explicit parameters pin MGF1 to SHA-256 and use the empty label, so both ends agree
     * regardless of provider defaults.
     */
    private static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
    );

    /**
     * Salt length 32 bytes matches the SHA-256 digest size and trailer field 1 is the standard
     * trailer; verify must use the same values.
     */
    private static final PSSParameterSpec PSS_PARAMS = new PSSParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            32,
            1
    );

    private CryptoUtil() {
    }

    public static KeyPair generateRsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(RSA_KEY_BITS);
        return generator.generateKeyPair();
    }

    public static String encodeRsaPublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String encodeRsaPrivateKey(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey decodeRsaPublicKey(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        // Expects the X.509 SubjectPublicKeyInfo bytes that getEncoded produces in
        // encodeRsaPublicKey.
        return factory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey decodeRsaPrivateKey(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    // -----------------------------------------------------------------------
    // X25519 / ECDH
    // -----------------------------------------------------------------------

    public static KeyPair generateX25519KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(XDH_ALGORITHM);
        // The named curve selects X25519 from the XDH family, so the same algorithm name can
        // decode the keys later.
        generator.initialize(new NamedParameterSpec(X25519_CURVE));
        return generator.generateKeyPair();
    }

    public static String encodeX25519PublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static String encodeX25519PrivateKey(PrivateKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey decodeX25519PublicKey(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        KeyFactory factory = KeyFactory.getInstance(XDH_ALGORITHM);
        return factory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey decodeX25519PrivateKey(String encoded) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        KeyFactory factory = KeyFactory.getInstance(XDH_ALGORITHM);
        return factory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    /**
     * Encrypt arbitrary bytes with an ECDH-derived session key.
     * Layout: base64(salt[16] || iv[12] || AES-GCM(session_key, plaintext))
     * The salt is random per-message and used with HMAC-SHA256 to derive the AES key.
     */
    public static String encryptSessionMessage(byte[] plaintext,
                                               PrivateKey myEcdhPrivate,
                                               PublicKey peerEcdhPublic) throws Exception {
        // X25519 is symmetric: my private key with the peer's public key gives the same secret as
        // the peer's private key with my public key, so decryptSessionMessage recomputes it from
        // the opposite pair.
        byte[] sharedSecret = deriveSharedSecret(myEcdhPrivate, peerEcdhPublic);
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        // A random salt per message yields a different AES key each time even though the shared
        // secret is fixed for a key pair.
        byte[] aesKey = hmacSha256Derive(sharedSecret, salt, HKDF_INFO, KEY_BYTES);
        byte[] iv = new byte[GCM_IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] ct = cipher.doFinal(plaintext);
        // Layout is salt at bytes 0-15, IV at 16-27 and then the ciphertext with its 16-byte GCM
        // tag appended by doFinal.
        byte[] result = new byte[salt.length + iv.length + ct.length];
        System.arraycopy(salt, 0, result, 0, salt.length);
        System.arraycopy(iv, 0, result, salt.length, iv.length);
        System.arraycopy(ct, 0, result, salt.length + iv.length, ct.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Decrypt an ECDH-encrypted session message (inverse of {@link #encryptSessionMessage}).
     */
    public static byte[] decryptSessionMessage(String payload,
                                               PrivateKey myEcdhPrivate,
                                               PublicKey peerEcdhPublic) throws Exception {
        byte[] combined = Base64.getDecoder().decode(payload);
        // Anything of 28 bytes or less has no room for ciphertext after the salt and IV; short but
        // larger inputs still fail later in doFinal when the tag check cannot pass.
        if (combined.length <= SALT_BYTES + GCM_IV_BYTES) {
            throw new IllegalArgumentException(Messages.get("crypto.error.neveljavno-sifrirano-besedilo"));
        }
        byte[] salt = Arrays.copyOfRange(combined, 0, SALT_BYTES);
        byte[] iv = Arrays.copyOfRange(combined, SALT_BYTES, SALT_BYTES + GCM_IV_BYTES);
        byte[] ct = Arrays.copyOfRange(combined, SALT_BYTES + GCM_IV_BYTES, combined.length);
        byte[] sharedSecret = deriveSharedSecret(myEcdhPrivate, peerEcdhPublic);
        byte[] aesKey = hmacSha256Derive(sharedSecret, salt, HKDF_INFO, KEY_BYTES);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // Throws an AEADBadTagException if the key pair, salt, IV or ciphertext do not match what
        // was encrypted.
        return cipher.doFinal(ct);
    }

    private static byte[] deriveSharedSecret(PrivateKey myPrivate, PublicKey peerPublic) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(XDH_ALGORITHM);
        ka.init(myPrivate);
        ka.doPhase(peerPublic, true);
        return ka.generateSecret();
    }

    /** HMAC-SHA256 key derivation: HKDF-style extract followed by a single expand block. */
    private static byte[] hmacSha256Derive(byte[] inputKeyMaterial, byte[] salt, byte[] info, int outputLen)
            throws Exception {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        // Extract step: the salt is the HMAC key and the shared secret the message, giving a
        // 32-byte pseudorandom key.
        mac.init(new SecretKeySpec(salt, HMAC_ALGORITHM));
        byte[] prk = mac.doFinal(inputKeyMaterial);
        mac.init(new SecretKeySpec(prk, HMAC_ALGORITHM));
        mac.update(info);
        // Expand step with counter 1 only, so a single 32-byte block is produced and outputLen is
        // effectively capped at 32.
        mac.update((byte) 0x01);
        byte[] okm = mac.doFinal();
        return Arrays.copyOf(okm, Math.min(outputLen, okm.length));
    }

    public static String base64Fingerprint(String base64PublicKey) throws Exception {
        return fingerprint(Base64.getDecoder().decode(base64PublicKey));
    }

    public static String publicKeyFingerprint(PublicKey publicKey) throws Exception {
        if (publicKey == null) {
            return "";
        }
        return fingerprint(publicKey.getEncoded());
    }

    private static String fingerprint(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        // SHA-256 gives 32 bytes, i.e. 64 uppercase hex characters; the loop splits them into 16
        // groups of four joined by 15 spaces, 79 characters in all.
        String hex = HexFormat.of().withUpperCase().formatHex(hash);
        StringBuilder grouped = new StringBuilder(hex.length() + hex.length() / 4);
        for (int i = 0; i < hex.length(); i += 4) {
            if (i > 0) {
                grouped.append(' ');
            }
            grouped.append(hex, i, Math.min(i + 4, hex.length()));
        }
        return grouped.toString();
    }

    /**
     * 32 bytes match AES_KEY_BITS, so the result fits aesGcmEncrypt as an AES-256 key.
     */
    public static byte[] newRandomKey() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return key;
    }

    public static String rsaEncrypt(byte[] plaintext, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, OAEP_PARAMS);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plaintext));
    }

    public static byte[] rsaDecrypt(String base64Ciphertext, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, OAEP_PARAMS);
        // Fails with an exception when the ciphertext was made for another key or is not valid
        // OAEP padding.
        return cipher.doFinal(Base64.getDecoder().decode(base64Ciphertext));
    }

    public static String sign(byte[] data, PrivateKey privateKey) throws Exception {
        Signature signature = Signature.getInstance(RSA_PSS_ALGORITHM);
        signature.setParameter(PSS_PARAMS);
        // PSS is randomized, so signing the same data twice gives different signatures that both
        // verify.
        signature.initSign(privateKey, RANDOM);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verifySignature(byte[] data, String base64Signature, PublicKey publicKey) throws Exception {
        // Missing inputs and undecodable Base64 return false instead of throwing; errors from the
        // provider, such as an unsuitable key type, still propagate.
        if (data == null || base64Signature == null || base64Signature.isBlank() || publicKey == null) {
            return false;
        }
        final byte[] signatureBytes;
        try {
            signatureBytes = Base64.getDecoder().decode(base64Signature);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        Signature signature = Signature.getInstance(RSA_PSS_ALGORITHM);
        signature.setParameter(PSS_PARAMS);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signatureBytes);
    }

    /**
     * Builds the exact signed payload used for document signatures.
     *
     * <p>Each value is written length-prefixed (UTF-8 byte length, ':', value, newline).</p>
     */
    public static byte[] buildSignedCore(int version, List<String> wrappedKeys, String payload) {
        // A null ephemeralKey is passed, and it is written only for versions 3 and above.
        return buildSignedCoreWithField(version, null, wrappedKeys, payload);
    }

    /**
     * Lengths count UTF-8 bytes, not characters, so a value "č" is written as "2:č\n"; a verifier
     * must rebuild these bytes exactly, including the header line.
     */
    public static byte[] buildSignedCoreWithField(
            int version,
            String ephemeralKey,
            List<String> wrappedKeys,
            String payload
    ) {
        List<String> keys = wrappedKeys == null ? List.of() : wrappedKeys;
        StringBuilder core = new StringBuilder(SIGNED_CORE_HEADER);
        appendLengthPrefixed(core, String.valueOf(version));
        // Versions below 3 leave the ephemeralKey out entirely, so moving this threshold changes the
        // bytes of already signed documents.
        if (version >= 3) {
            appendLengthPrefixed(core, ephemeralKey);
        }
        // The count fixes how many key entries come before the payload. For version 2, keys ["a"]
        // and payload "xyz", the header is followed by "1:2\n1:1\n1:a\n3:xyz\n".
        appendLengthPrefixed(core, String.valueOf(keys.size()));
        for (String key : keys) {
            appendLengthPrefixed(core, key);
        }
        appendLengthPrefixed(core, payload);
        return core.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendLengthPrefixed(StringBuilder out, String value) {
        // A null value is written as "0:\n", the same bytes as an empty string, so the two cannot
        // be told apart after signing.
        String safe = value == null ? "" : value;
        byte[] bytes = safe.getBytes(StandardCharsets.UTF_8);
        out.append(bytes.length).append(':').append(safe).append('\n');
    }

    public static String aesGcmEncrypt(byte[] plaintext, byte[] key) throws Exception {
        byte[] iv = new byte[GCM_IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] combined = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(ciphertext, 0, combined, iv.length, ciphertext.length);
        // Layout is the 12-byte IV followed by ciphertext and tag, the form aesGcmDecrypt splits
        // again.
        return Base64.getEncoder().encodeToString(combined);
    }

    public static byte[] aesGcmDecrypt(String base64Payload, byte[] key) throws Exception {
        // Reject payloads whose decoded size would exceed 128 MiB or a sixteenth of the maximum heap.
        long maxRawBytes = Math.min(128L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 16L);
        // The bound is the Base64 length of maxRawBytes rounded up to whole 4-character groups;
        // with 128 MiB it is ((134217728 + 2) / 3) * 4 = 178956972 characters, and with a 1 GiB
        // heap the limit drops to 64 MiB.
        if (base64Payload == null || base64Payload.length() > ((maxRawBytes + 2L) / 3L) * 4L) {
            throw new IllegalArgumentException(Messages.get("crypto.error.neveljavno-sifrirano-besedilo"));
        }
        byte[] combined = Base64.getDecoder().decode(base64Payload);
        if (combined.length <= GCM_IV_BYTES) {
            throw new IllegalArgumentException(Messages.get("crypto.error.neveljavno-sifrirano-besedilo"));
        }
        byte[] iv = new byte[GCM_IV_BYTES];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // Decrypts in place from offset 12 without copying the ciphertext out of the combined
        // array.
        return cipher.doFinal(combined, GCM_IV_BYTES, combined.length - GCM_IV_BYTES);
    }

    public static String exportPrivateKey(PrivateKey privateKey, char[] passphrase) throws Exception {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] iv = new byte[GCM_IV_BYTES];
        RANDOM.nextBytes(iv);
        // Salt and IV are fresh per export, so exporting the same key twice produces different
        // strings.
        byte[] key = deriveKeyPbkdf2(passphrase, salt);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] ciphertext = cipher.doFinal(privateKey.getEncoded());
        Base64.Encoder encoder = Base64.getEncoder();
        // Standard Base64 has no ':' character, so the three fields can be separated again by
        // splitting on ':'.
        return KEY_EXPORT_PREFIX + encoder.encodeToString(salt) + ":" +
                encoder.encodeToString(iv) + ":" + encoder.encodeToString(ciphertext);
    }

    public static PrivateKey importPrivateKey(String exported, char[] passphrase) throws Exception {
        if (exported == null || !exported.startsWith(KEY_EXPORT_PREFIX)) {
            throw new IllegalArgumentException(Messages.get("crypto.error.neveljaven-izvoz-kljuca"));
        }
        String body = exported.substring(KEY_EXPORT_PREFIX.length());
        // The limit -1 keeps empty trailing fields, so a string with a missing last part is
        // rejected by the count check instead of being shortened.
        String[] parts = body.split(":", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException(Messages.get("crypto.error.neveljaven-izvoz-kljuca"));
        }
        byte[] salt = Base64.getDecoder().decode(parts[0]);
        byte[] iv = Base64.getDecoder().decode(parts[1]);
        byte[] ciphertext = Base64.getDecoder().decode(parts[2]);
        byte[] key = deriveKeyPbkdf2(passphrase, salt);
        Cipher cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // A wrong passphrase gives a different AES key and surfaces here as a tag failure rather
        // than as a garbled key.
        byte[] pkcs8 = cipher.doFinal(ciphertext);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    public static boolean keyPairMatches(PublicKey publicKey, PrivateKey privateKey) {
        try {
            // A fresh random probe is encrypted with the public key and must come back unchanged
            // through the private key; any exception, including non-RSA keys, reports a mismatch.
            byte[] probe = new byte[32];
            RANDOM.nextBytes(probe);
            Cipher encrypt = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
            encrypt.init(Cipher.ENCRYPT_MODE, publicKey, OAEP_PARAMS);
            byte[] encrypted = encrypt.doFinal(probe);

            Cipher decrypt = Cipher.getInstance(RSA_OAEP_TRANSFORMATION);
            decrypt.init(Cipher.DECRYPT_MODE, privateKey, OAEP_PARAMS);
            byte[] decrypted = decrypt.doFinal(encrypted);
            // Compares in constant time.
            return MessageDigest.isEqual(probe, decrypted);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] deriveKeyPbkdf2(char[] passphrase, byte[] salt) throws Exception {
        // The key length requested is 256 bits, giving the 32-byte AES key used by export and
        // import.
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, PBKDF2_ITERATIONS, AES_KEY_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the password copy held by the spec even when derivation fails; the caller's
            // array is left for the caller to clear.
            spec.clearPassword();
        }
    }

    static byte[] utf8Bytes(String value) {
        // Null becomes an empty array rather than an exception.
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }
}
