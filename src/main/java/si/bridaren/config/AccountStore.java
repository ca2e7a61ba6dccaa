/*
 * Stores local state as JSON in the data directory: accounts and folders with a recovery copy, the
 * settings snapshot, and saved searches. Accounts load strictly. A broken file raises
 * CorruptFileException, which callers test with isRecoverable and turn into a message key with
 * errorMessage. Settings and saved searches load leniently, falling back to defaults or an empty
 * list. Settings changes go through updateSettings, which rereads the file and writes the result
 * under one lock. Every write goes through FileOps.writeAtomically.
 */
package si.bridaren.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailFolder;
import si.bridaren.mail.SearchFilter;

/**
 * Accounts and folders in accounts.json ({accounts, folders}), each save copied to
 * accounts.json.bak for recovery; saved searches in saved-searches.json; everything else in
 * settings.json. All live in the private data directory. A missing file reads as empty lists or default settings.
 */
public final class AccountStore {
    private static final String ACCOUNTS_FILE = "accounts.json";
    private static final String SETTINGS_FILE = "settings.json";
    private static final String SAVED_SEARCHES_FILE = "saved-searches.json";
    private static final String RECOVERY_SUFFIX = ".bak";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Guards settings.json only. Account and saved-search writes lock the class object instead, so
     * the two kinds of write never wait for each other.
     */
    private static final Object SETTINGS_LOCK = new Object();

    private AccountStore() {
    }

    /** What accounts.json holds. */
    private record AccountsFile(List<MailAccount> accounts, List<MailFolder> folders) {
        private AccountsFile {
            // The copies make both lists immutable and turn a missing JSON array into an empty
            // list.
            accounts = accounts == null ? List.of() : List.copyOf(accounts);
            folders = folders == null ? List.of() : List.copyOf(folders);
        }
    }

    /** The file could be read but not parsed; the recovery copy may still help. */
    private static final class CorruptFileException extends IOException {
        /**
         * Kept so isRecoverable can look for the recovery copy of exactly the file that failed.
         */
        private final Path file;

        CorruptFileException(Path file, Throwable cause) {
            super(file.toString(), cause);
            this.file = file;
        }
    }

    /**
     * One snapshot of settings.json. Missing or null values take their defaults, so an old or empty
     * file still gives a whole snapshot.
     */
    public record Settings(
            String language,
            String themeMode,
            String accent,
            Map<String, Boolean> remembered,
            float fontScale,
            boolean readerDarkMode,
            List<String> recentRecipients,
            int composerWidth,
            int composerHeight,
            String autostartMode,
            String updateUrl) {

        /**
         * Blank strings count as missing, and a fontScale of 0 or below becomes 1.0. Composer
         * width and height are kept as given, so defaults() leaves them at 0.
         */
        public Settings {
            language = language == null || language.isBlank() ? "sl" : language;
            themeMode = themeMode == null || themeMode.isBlank() ? "dark" : themeMode;
            accent = accent == null || accent.isBlank() ? "blue" : accent;
            remembered = remembered == null ? Map.of() : Map.copyOf(remembered);
            fontScale = fontScale > 0 ? fontScale : 1.0f;
            recentRecipients = recentRecipients == null ? List.of() : List.copyOf(recentRecipients);
            autostartMode = autostartMode == null || autostartMode.isBlank() ? "none" : autostartMode;
            updateUrl = updateUrl == null ? "" : updateUrl;
        }

        public static Settings defaults() {
            // Every argument is null, zero or false, so each field takes its constructor default:
            // sl, dark, blue, scale 1.0, none and an empty update URL.
            return new Settings(null, null, null, null, 0, false, null, 0, 0, null, null);
        }

        public Settings withLanguage(String value) {
            return new Settings(value, themeMode, accent, remembered, fontScale, readerDarkMode,
                    recentRecipients, composerWidth, composerHeight, autostartMode, updateUrl);
        }

        public Settings withTheme(String mode, String accentName) {
            return new Settings(language, mode, accentName, remembered, fontScale, readerDarkMode,
                    recentRecipients, composerWidth, composerHeight, autostartMode, updateUrl);
        }

        public Settings withRemembered(String key, boolean value) {
            // The stored map is immutable, so the change is made on a copy; the constructor copies
            // it again.
            Map<String, Boolean> choices = new HashMap<>(remembered);
            choices.put(key, value);
            return new Settings(language, themeMode, accent, choices, fontScale, readerDarkMode,
                    recentRecipients, composerWidth, composerHeight, autostartMode, updateUrl);
        }

        public Settings withReaderDarkMode(boolean value) {
            return new Settings(language, themeMode, accent, remembered, fontScale, value,
                    recentRecipients, composerWidth, composerHeight, autostartMode, updateUrl);
        }

        public Settings withRecentRecipients(List<String> value) {
            return new Settings(language, themeMode, accent, remembered, fontScale, readerDarkMode,
                    value, composerWidth, composerHeight, autostartMode, updateUrl);
        }

        public Settings withComposerSize(int width, int height) {
            return new Settings(language, themeMode, accent, remembered, fontScale, readerDarkMode,
                    recentRecipients, width, height, autostartMode, updateUrl);
        }

        public Settings withAutostartMode(String value) {
            return new Settings(language, themeMode, accent, remembered, fontScale, readerDarkMode,
                    recentRecipients, composerWidth, composerHeight, value, updateUrl);
        }
    }

    // ---- accounts and folders ----

    public static Path configDir() {
        return AppDirs.configDirectory();
    }

    public static Path defaultPath() {
        return configDir().resolve(ACCOUNTS_FILE);
    }

    public static Path recoveryPath(Path accountsFile) {
        // Example: /data/accounts.json gives /data/accounts.json.bak.
        return accountsFile.resolveSibling(accountsFile.getFileName() + RECOVERY_SUFFIX);
    }

    public static List<MailAccount> loadAccounts(Path file) throws IOException {
        return readAccountsFile(file).accounts();
    }

    public static List<MailFolder> loadFolders(Path file) throws IOException {
        return readAccountsFile(file).folders();
    }

    /**
     * Writes accounts and folders to the file and the same content to its recovery copy. Both hold
     * passwords, so both are owner-only.
     */
    public static synchronized void saveAccounts(Path file, List<MailAccount> accounts, List<MailFolder> folders)
            throws IOException {
        String json = GSON.toJson(new AccountsFile(accounts, folders));
        // The main file is written first. If writing the copy then fails, the main file already
        // has the new content and the copy keeps the previous save.
        writeAtomically(file, json);
        writeAtomically(recoveryPath(file), json);
    }

    /** Only an unparsable file with a recovery copy beside it can be recovered. */
    public static boolean isRecoverable(IOException error) {
        // A corrupt accounts.json with accounts.json.bak beside it is recoverable. A corrupt
        // accounts.json.bak is not, because its own name already ends in .bak.
        return error instanceof CorruptFileException corrupt
                && !corrupt.file.getFileName().toString().endsWith(RECOVERY_SUFFIX)
                && Files.isRegularFile(recoveryPath(corrupt.file));
    }

    /** The message key for a failed accounts load. */
    public static String errorMessage(IOException error) {
        // Any other IOException, such as a permission error, maps to the read-error key.
        return error instanceof CorruptFileException ? "accountstore.error.corrupt" : "accountstore.error.read";
    }

    private static AccountsFile readAccountsFile(Path file) throws IOException {
        String json;
        try {
            json = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            // A missing file is a first start: no accounts and no folders.
            return new AccountsFile(null, null);
        }
        AccountsFile parsed;
        try {
            parsed = GSON.fromJson(json, AccountsFile.class);
        } catch (RuntimeException ex) {
            // Any Gson failure, whether bad syntax or a type mismatch, is reported as corrupt so
            // the recovery copy can be offered.
            throw new CorruptFileException(file, ex);
        }
        // Gson returns null for empty or whitespace-only text.
        if (parsed == null) {
            // An empty file is a cut-off write, not a first start.
            throw new CorruptFileException(file, null);
        }
        return parsed;
    }

    // ---- settings ----

    public static Path defaultSettingsPath() {
        return configDir().resolve(SETTINGS_FILE);
    }

    public static Path configPath() {
        return defaultSettingsPath();
    }

    public static Path windowTestPath() {
        return defaultSettingsPath();
    }

    /** An unreadable or broken file gives the defaults. */
    public static Settings loadSettings(Path file) {
        try {
            // settingsFile lets the argument be either the directory or the file.
            Settings parsed = GSON.fromJson(Files.readString(settingsFile(file), StandardCharsets.UTF_8), Settings.class);
            // An empty file parses to null and also yields the defaults.
            return parsed == null ? Settings.defaults() : parsed;
        } catch (IOException | RuntimeException ex) {
            // A missing file, a read error and malformed JSON all give the defaults, so reading
            // settings never throws.
            return Settings.defaults();
        }
    }

    public static void saveSettings(Path file, Settings settings) throws IOException {
        synchronized (SETTINGS_LOCK) {
            // Writes the snapshot as given, overwriting any change saved since it was read;
            // updateSettings avoids that by rereading first.
            writeAtomically(settingsFile(file), GSON.toJson(settings));
        }
    }

    /** Applies one change to the file's latest state, so writers from several windows do not undo each other. */
    public static void updateSettings(Path file, UnaryOperator<Settings> change) throws IOException {
        synchronized (SETTINGS_LOCK) {
            // The lock is reentrant, so saveSettings can take it again inside; it serializes
            // threads of this JVM only.
            saveSettings(file, change.apply(loadSettings(file)));
        }
    }

    public static Settings current() {
        return loadSettings(defaultSettingsPath());
    }

    public static Settings currentSettings() {
        return current();
    }

    public static float fontScale(Settings settings) {
        return settings.fontScale();
    }

    public static String languageOf(Settings settings) {
        return settings.language();
    }

    public static String readLocale(Path file) {
        return loadSettings(file).language();
    }

    /** {theme mode, accent}. */
    public static String[] readWindowTestArgs(Path file) {
        Settings settings = loadSettings(file);
        return new String[] {settings.themeMode(), settings.accent()};
    }

    public static boolean isRemembered(Settings settings, String key) {
        // A null key, an absent entry and a stored false all read as not remembered.
        return key != null && Boolean.TRUE.equals(settings.remembered().get(key));
    }

    public static void remember(Settings settings, String key, boolean value) throws IOException {
        // The change is applied to the latest state of the default settings file.
        updateSettings(defaultSettingsPath(), latest -> latest.withRemembered(key, value));
    }

    public static int readWindowWidth(Path file) {
        return loadSettings(file).composerWidth();
    }

    public static int readWindowHeight(Path file) {
        return loadSettings(file).composerHeight();
    }

    public static void saveWindowSize(Path file, int width, int height) throws IOException {
        updateSettings(file, latest -> latest.withComposerSize(width, height));
    }

    public static List<String> loadRecents(Path file) {
        return loadSettings(file).recentRecipients();
    }

    public static void saveRecents(Path file, List<String> recents) throws IOException {
        // The list replaces the stored one as a whole, and the constructor copies it.
        updateSettings(file, latest -> latest.withRecentRecipients(recents));
    }

    public static boolean readDarkMode(Path file) {
        return loadSettings(file).readerDarkMode();
    }

    public static void saveDarkMode(Path file, boolean darkMode) throws IOException {
        updateSettings(file, latest -> latest.withReaderDarkMode(darkMode));
    }

    // ---- saved searches ----

    /** A search kept as a sidebar entry. */
    public record SavedSearch(String id, String name, SearchFilter criteria) {
    }

    public static Path savedSearchesPath() {
        return configDir().resolve(SAVED_SEARCHES_FILE);
    }

    /** A missing or broken file gives no searches. */
    public static List<SavedSearch> loadSavedSearches(Path file) {
        try {
            SavedSearch[] parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SavedSearch[].class);
            // A null entry in the array makes List.of throw, and the catch turns that into no
            // searches as well.
            return parsed == null ? List.of() : List.of(parsed);
        } catch (IOException | RuntimeException ex) {
            return List.of();
        }
    }

    public static synchronized void saveSavedSearches(Path file, List<SavedSearch> searches) throws IOException {
        // Synchronized on the class, like saveAccounts, so writes to the two files are serialized
        // together.
        writeAtomically(file, GSON.toJson(searches));
    }

    /** The reader passes the config directory; that means the settings file in it. */
    private static Path settingsFile(Path path) {
        // Any path that is not an existing directory, a missing one included, is taken as the file
        // itself.
        return Files.isDirectory(path) ? path.resolve(SETTINGS_FILE) : path;
    }

    /** Temp file, then a move, so a crash never leaves half a file. */
    private static void writeAtomically(Path file, String content) throws IOException {
        FileOps.writeAtomically(file, content.getBytes(StandardCharsets.UTF_8));
    }
}
