/*
 * Keeps one process-wide in-memory copy of the key-store file and answers every contact and
 * own-key lookup from it. state() loads the file on first use and again whenever the computed path
 * changes, and records whether the read succeeded. saveStore writes the whole copy back only after
 * a successful read. learnSignerKey adds or updates contacts from headers in received encrypted
 * messages, and setTrusted, acceptChangedKey and keepOldKey settle their trust state. Public
 * methods synchronize on the class because all of them share these static fields.
 */
package si.bridaren.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import si.bridaren.crypto.Account;
import si.bridaren.crypto.Contact;
import si.bridaren.crypto.CryptoUtil;
import si.bridaren.mail.MailMessage;

/**
 * Key store: own key pairs (accounts) and correspondents' public keys (contacts), kept in one
 * JSON file in the data directory. The file holds private keys, so it is readable by the owner
 * only. Lookups are served from memory.
 */
public final class CertificateStore {
    private static final Logger LOG = Logger.getLogger(CertificateStore.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String MARKER = "-----BRIDAREN-ENCRYPTED-DATA-----";

    /**
     * Path of the last load; it is null until the first state() call, so that first call always
     * reads.
     */
    private static Path loadedFrom;
    private static Data data = new Data();
    /**
     * False after a failed read, which makes saveStore refuse to write, so an unreadable file is
     * not overwritten with an empty store.
     */
    private static boolean available;

    private CertificateStore() {}

    /** Shape of the file: {accounts:[Account], contacts:[Contact]}. */
    private static final class Data {
        List<Account> accounts = new ArrayList<>();
        List<Contact> contacts = new ArrayList<>();
    }

    public static Path keyStorePath() {
        return AppDirs.dataDirectory().resolve("keys.json");
    }

    public static Path defaultStore() {
        return keyStorePath();
    }

    public static List<Contact> loadContacts(Path path) throws IOException {
        // Returns an immutable snapshot. For the default path it is the cached state, and a failed
        // read of that file raises an IOException.
        return List.copyOf(read(path).contacts);
    }

    public static List<Account> loadAccounts(Path path) throws IOException {
        return List.copyOf(read(path).accounts);
    }

    /** Public key of the trusted current entry for the address, or null. */
    public static synchronized String pinnedSignerKey(String address) {
        Contact contact = findContact(address);
        // An unknown or untrusted contact gives null.
        return contact != null && contact.trusted() ? contact.publicKey() : null;
    }

    public static synchronized Contact findContact(String address) {
        // Only the query is normalized; stored addresses are compared to it by exact equality.
        String normalized = Contact.normalizeAddress(address);
        for (Contact contact : state().contacts) {
            if (contact.address().equals(normalized)) return contact;
        }
        return null;
    }

    /** True when the key store was read without error. */
    public static synchronized boolean isAvailable() {
        state();
        return available;
    }

    public static synchronized void setTrusted(String address, boolean trusted) {
        Contact contact = findContact(address);
        // An unknown address is ignored. The change stays in memory until something calls
        // saveStore.
        if (contact != null) replace(contact, contact.withTrusted(trusted));
    }

    /** Makes the pending new key the current, trusted key. */
    public static synchronized void acceptChangedKey(String address) {
        Contact c = findContact(address);
        if (c == null || !c.hasPreviousKey()) return;
        // learnSignerKey stores a differing key with withPreviousKey, so previousKey and
        // previousFingerprint hold that new key here. The contact is rebuilt around them with
        // trusted set to true, two null values and the current time.
        replace(c, new Contact(c.id(), c.address(), c.previousKey(), c.previousFingerprint(), true,
                c.addedAt(), c.displayName(), null, null, System.currentTimeMillis()));
    }

    /** Drops the pending new key and keeps the current one. */
    public static synchronized void keepOldKey(String address) {
        Contact contact = findContact(address);
        if (contact != null) replace(contact, contact.clearPendingKey());
    }

    /**
     * Learns the signer key of a received encrypted message: an unknown sender's key is stored
     * untrusted (trust on first use), a different key of a known sender is kept as pending until
     * the user accepts it or keeps the old one. Returns true when the store changed.
     */
    public static synchronized boolean learnSignerKey(MailMessage message) {
        if (message == null || message.body() == null) return false;
        // Only the text before the marker is scanned for header lines.
        int idx = message.body().indexOf(MARKER);
        if (idx < 0) return false;
        String key = null;
        for (String line : message.body().substring(0, idx).split("\n")) {
            String trimmed = line.strip();
            // A header is signerkey, a tab and the key, in any letter case; when several appear,
            // the last one wins.
            if (trimmed.toLowerCase(java.util.Locale.ROOT).startsWith("signerkey\t")) {
                key = trimmed.substring(trimmed.indexOf('\t') + 1).strip();
            }
        }
        String address = Contact.extractAddress(message.sender());
        // Without a key header or a sender address there is nothing to learn.
        if (key == null || key.isBlank() || address.isBlank()) return false;
        try {
            String fingerprint = CryptoUtil.base64Fingerprint(key);
            Contact known = findContact(address);
            if (known == null) {
                // The first time a sender is seen, its key is stored but not trusted.
                state().contacts.add(Contact.create(address, key, false));
            } else if (fingerprint.equals(known.fingerprint())
                    || fingerprint.equals(known.previousFingerprint())) {
                // A key that matches either the current or the pending fingerprint changes
                // nothing.
                return false;
            } else {
                // A new key is kept pending beside the current one until the user decides.
                replace(known, known.withPreviousKey(key, fingerprint, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            // A key whose fingerprint cannot be computed is skipped and logged at FINE level.
            LOG.log(Level.FINE, "Ključa podpisnika ni bilo mogoče prebrati", e);
            return false;
        }
        saveStore();
        return true;
    }

    /** The own key pair for the address; one is created and saved when there is none yet. */
    public static synchronized Account ownAccount(String name, String address) throws Exception {
        // Accounts are matched by normalized address, and a new pair is created only when none
        // matches.
        String normalized = Account.normalizeAddress(address);
        for (Account account : state().accounts) {
            if (account.address().equals(normalized)) return account;
        }
        Account account = Account.create(name, address);
        state().accounts.add(account);
        // The new pair is returned even if saving fails, because saveStore only logs its errors.
        saveStore();
        return account;
    }

    public static synchronized void saveStore() {
        try {
            Data current = state();
            if (!available) {
                LOG.warning("Shrambe ključev ni bilo mogoče shraniti");
                return;
            }
            FileOps.writeAtomically(keyStorePath(), GSON.toJson(current).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Shrambe ključev ni bilo mogoče shraniti", e);
        }
    }

    private static void replace(Contact old, Contact updated) {
        List<Contact> contacts = state().contacts;
        // Swaps the entry in place, so the contact keeps its position in the list.
        contacts.set(contacts.indexOf(old), updated);
    }

    /** The in-memory copy of the default file, read again when the data directory changes. */
    private static Data state() {
        Path path = keyStorePath();
        // keyStorePath follows system properties and the environment, so a changed data directory
        // triggers a fresh read and the old copy is dropped.
        if (!path.equals(loadedFrom)) {
            loadedFrom = path;
            try {
                data = readFile(path);
                available = true;
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.WARNING, "Shrambe ključev ni bilo mogoče prebrati", e);
                data = new Data();
                available = false;
            }
        }
        return data;
    }

    private static synchronized Data read(Path path) throws IOException {
        // Reads of the default file go through the cache and so include unsaved changes; any other
        // path is read from disk each time.
        if (path.equals(keyStorePath())) {
            Data current = state();
            if (!available) throw new IOException("Key store could not be read: " + path);
            return current;
        }
        return readFile(path);
    }

    private static Data readFile(Path path) throws IOException {
        // A missing file gives an empty store and counts as a successful read.
        if (!Files.exists(path)) return new Data();
        Data read;
        try {
            read = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Data.class);
        } catch (RuntimeException e) {
            // Malformed JSON becomes an IOException, so state() marks the store unavailable.
            throw new IOException(e);
        }
        if (read == null) return new Data();
        if (read.accounts == null) read.accounts = new ArrayList<>();
        if (read.contacts == null) read.contacts = new ArrayList<>();
        // Copies into fresh ArrayLists so the add and set calls in this class always work on
        // mutable lists.
        read.accounts = new ArrayList<>(read.accounts);
        read.contacts = new ArrayList<>(read.contacts);
        return read;
    }
}
