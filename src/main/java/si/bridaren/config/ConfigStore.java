/*
 * Loads and saves the AI settings as one pretty-printed JSON file in the app data directory, and
 * encrypts each profile's API key with AES-GCM under a raw key held in a second file. save creates
 * that key file on first use, then writes the config through FileOps.writeAtomically. load reads
 * the JSON into StoredConfig, decrypts each key and rebuilds AiConfig, turning any key it cannot
 * open into a blank string instead of failing; needsRecoveryKey reports when that will happen.
 * load, save and needsRecoveryKey are synchronized on the class, so a save cannot interleave with
 * a read.
 */
package si.bridaren.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import si.bridaren.ai.AiConfig;
import si.bridaren.ai.ProviderConfig;
import si.bridaren.crypto.CryptoUtil;

/**
 * AI settings in ai-config.json. API keys are stored AES-GCM encrypted under a random key kept in
 * ai-key.bin beside it; without that key file the stored keys cannot be read back.
 */
public final class ConfigStore {
    private static final String CONFIG_FILE = "ai-config.json";
    private static final String KEY_FILE = "ai-key.bin";
    /**
     * Gson writes record components by name, so renaming a component changes its JSON key, and
     * files written under the old name then load that field as null or zero.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigStore() {
    }

    /** The stored form: ProviderConfig with its apiKey encrypted. */
    private record StoredProfile(String name, String host, String model, String apiKey, String baseUrl,
                                 int maxChars, int timeoutSeconds, String label) {}

    /**
     * enabled is a boxed Boolean so that a file written without it reads as null rather than
     * false.
     */
    private record StoredConfig(String activeProfileId, List<StoredProfile> profiles,
                                List<String> contextNotes, String language, Boolean enabled) {}

    /** A missing file gives the defaults; a profile whose URL is no longer accepted is dropped. */
    public static synchronized AiConfig load() throws IOException {
        // A file that exists but is malformed reaches the caller as IOException from readStored,
        // not as the defaults.
        StoredConfig stored = readStored();
        if (stored == null) {
            return AiConfig.defaults();
        }
        // May be null; decrypt then yields blank keys, so the profiles still load and only their
        // keys need entering again.
        byte[] key = readKey();
        List<ProviderConfig> profiles = new ArrayList<>();
        // A missing profiles array reads as an empty list, and null entries in the array are
        // skipped.
        for (StoredProfile p : stored.profiles() == null ? List.<StoredProfile>of() : stored.profiles()) {
            if (p == null) {
                continue;
            }
            try {
                // Any IllegalArgumentException while building the profile drops just that profile.
                profiles.add(new ProviderConfig(p.name(), p.host(), p.model(), decrypt(p.apiKey(), key),
                        p.baseUrl(), p.maxChars(), p.timeoutSeconds(), p.label()));
            } catch (IllegalArgumentException e) {
                // Skipped, so one stale profile does not hide the others.
            }
        }
        // A null enabled flag, as in a file written without it, loads as true.
        return new AiConfig(stored.activeProfileId(), profiles, stored.contextNotes(), stored.language(),
                stored.enabled() == null || stored.enabled());
    }

    public static synchronized void save(AiConfig config) throws IOException {
        // The existing key is reused so that stored ciphertexts stay readable. The key file is
        // written before the config, so a failure between the two never leaves ciphertext whose
        // key was not saved.
        byte[] key = readKey();
        if (key == null) {
            key = CryptoUtil.newRandomKey();
            FileOps.writeAtomically(keyPath(), key);
        }
        List<StoredProfile> profiles = new ArrayList<>();
        for (ProviderConfig p : config.profiles()) {
            String apiKey;
            try {
                // Blank keys are stored as empty strings, which decrypt and needsRecoveryKey both
                // treat as no key.
                apiKey = p.apiKey().isBlank() ? ""
                        : CryptoUtil.aesGcmEncrypt(p.apiKey().getBytes(StandardCharsets.UTF_8), key);
            } catch (Exception e) {
                // Encryption failures are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            profiles.add(new StoredProfile(p.name(), p.providerId(), p.model(), apiKey, p.baseUrl(), p.maxTokens(),
                    p.timeoutSeconds(), p.label()));
        }
        // Written last and atomically, so a reader sees either the previous file or the new one.
        FileOps.writeAtomically(configPath(), GSON.toJson(new StoredConfig(config.activeProfileId(), profiles,
                config.contextNotes(), config.language(), config.enabled())).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Delegates to load, including its class-level locking.
     */
    public static AiConfig loadAiConfig() throws IOException {
        return load();
    }

    /**
     * Delegates to save, including its class-level locking.
     */
    public static void saveAiConfig(AiConfig config) throws IOException {
        save(config);
    }

    /** True when encrypted keys are stored but the key file that opens them is missing or unreadable. */
    public static synchronized boolean needsRecoveryKey() {
        try {
            StoredConfig stored = readStored();
            // Only non-blank stored keys count: a config whose keys are all blank needs no
            // recovery, even without the key file.
            return stored != null && stored.profiles() != null && readKey() == null
                    && stored.profiles().stream().anyMatch(p -> p != null && p.apiKey() != null && !p.apiKey().isBlank());
        } catch (IOException | RuntimeException e) {
            // Any read or parse problem answers false, so this check never throws.
            return false;
        }
    }

    private static StoredConfig readStored() throws IOException {
        try {
            // Gson returns null for empty input, so an empty file is handled like a missing one.
            return GSON.fromJson(Files.readString(configPath(), StandardCharsets.UTF_8), StoredConfig.class);
        } catch (NoSuchFileException e) {
            return null;
        } catch (RuntimeException e) {
            // Malformed JSON surfaces from Gson as a RuntimeException and is wrapped here, so a
            // corrupt file fails load instead of quietly giving defaults.
            throw new IOException(e);
        }
    }

    /** Null when the key file is missing, unreadable or not a 32-byte key. */
    private static byte[] readKey() {
        try {
            byte[] key = Files.readAllBytes(keyPath());
            // A key of any other length is treated as absent and is never passed to the cipher.
            return key.length == CryptoUtil.KEY_BYTES ? key : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A key that cannot be opened loads blank, to be entered again. */
    private static String decrypt(String stored, byte[] key) {
        // Blank stored values and a missing key both map to blank without attempting decryption.
        if (stored == null || stored.isBlank() || key == null) {
            return "";
        }
        try {
            return new String(CryptoUtil.aesGcmDecrypt(stored, key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as an authentication-tag mismatch under a different key, yields
            // blank instead of throwing.
            return "";
        }
    }

    private static Path configPath() {
        return AppDirs.dataDirectory().resolve(CONFIG_FILE);
    }

    private static Path keyPath() {
        return AppDirs.dataDirectory().resolve(KEY_FILE);
    }
}
