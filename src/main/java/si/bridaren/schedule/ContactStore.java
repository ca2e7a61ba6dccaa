/*
 * Stores contacts in a SQLite file as one contacts row plus six child tables (emails, websites,
 * addresses, phones, special dates, notes), each linked by contact_id. Each instance method that
 * touches the database is synchronized, opens its own connection through openConnection, and turns
 * any SQLException into an IOException carrying a localized message. ensureSchema must succeed
 * before any read or write: it prepares the files, loads the driver, refuses a file stamped with a
 * newer user_version, and creates the tables once per instance. Saving rewrites a contact's row
 * and replaces all its child rows in one transaction, while loading rebuilds a Contact from its
 * row and one query per child table.
 */
package si.bridaren.schedule;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import si.bridaren.config.AppDirs;
import si.bridaren.config.FileOps;
import si.bridaren.config.SchemaVersions;
import si.bridaren.messages.Messages;

public final class ContactStore {
    private static final Logger LOGGER = Logger.getLogger(ContactStore.class.getName());
    /**
     * Written into user_version once the tables exist and compared in checkSchemaVersion: a file
     * stamped 0 or 1 is accepted, a file stamped 2 is refused.
     */
    private static final int SCHEMA_VERSION = 1;

    private final Path databasePath;
    /**
     * Set only after every CREATE statement and the user_version stamp succeed, and touched only
     * inside synchronized methods. It is per instance, so a second ContactStore on the same file
     * runs the schema step again.
     */
    private boolean schemaReady;

    public ContactStore(Path databasePath) {
        // Made absolute so that getParent in ensureSchema yields a directory even when a bare file
        // name is passed; the same path forms the JDBC URL.
        this.databasePath = databasePath.toAbsolutePath().normalize();
    }

    public static Path defaultDatabasePath() {
        return AppDirs.dataDirectory().resolve("contacts.sqlite3");
    }

    /**
     * The file preparation and the driver check run on every call, and schemaReady skips only the
     * version check and the table statements. A failure leaves schemaReady false, so the next call
     * repeats every step, and IF NOT EXISTS keeps those repeats from changing an existing file.
     */
    public synchronized void ensureSchema() throws IOException {
        // The database file and its WAL/SHM companions are prepared before every use.
        FileOps.ensureDirectory(databasePath.getParent());
        FileOps.secureFile(databasePath);
        // Sibling names are built from the database file name, so contacts.sqlite3 yields
        // contacts.sqlite3-wal and contacts.sqlite3-shm, the files SQLite uses in the WAL journal
        // mode set by openConnection.
        FileOps.secureFile(databasePath.resolveSibling(databasePath.getFileName() + "-wal"));
        FileOps.secureFile(databasePath.resolveSibling(databasePath.getFileName() + "-shm"));

        try {
            // Loading the driver class by name registers it with DriverManager; a missing driver
            // becomes an IOException here instead of a failure inside getConnection.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IOException(Messages.get("contactstore.error.sqlite-driver"), e);
        }

        if (schemaReady) return;
        // Runs before any table is created or user_version is rewritten, so a file from a newer
        // schema is refused without being stamped back to this version.
        checkSchemaVersion();
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            // The id is a caller-supplied text key, and the two timestamp columns have no default,
            // so every insert must bind them, as upsertContact does.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contacts (
                        id TEXT PRIMARY KEY,
                        first_name TEXT NOT NULL DEFAULT '',
                        last_name TEXT NOT NULL DEFAULT '',
                        display_name TEXT NOT NULL DEFAULT '',
                        nickname TEXT NOT NULL DEFAULT '',
                        company_name TEXT NOT NULL DEFAULT '',
                        job_title TEXT NOT NULL DEFAULT '',
                        department TEXT NOT NULL DEFAULT '',
                        timezone TEXT NOT NULL DEFAULT 'Europe/Ljubljana',
                        avatar_path TEXT NOT NULL DEFAULT '',
                        custom_field1 TEXT NOT NULL DEFAULT '',
                        custom_field2 TEXT NOT NULL DEFAULT '',
                        custom_field3 TEXT NOT NULL DEFAULT '',
                        custom_field4 TEXT NOT NULL DEFAULT '',
                        created_at INTEGER NOT NULL,
                        updated_at INTEGER NOT NULL
                    )
                    """);

            // Every child table cascades on parent delete, which SQLite applies only when
            // foreign_keys is on; openConnection turns it on for each new connection.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_emails (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        email TEXT NOT NULL,
                        is_primary INTEGER NOT NULL DEFAULT 0,
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_websites (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        url TEXT NOT NULL,
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_addresses (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        street TEXT NOT NULL DEFAULT '',
                        city TEXT NOT NULL DEFAULT '',
                        postal_code TEXT NOT NULL DEFAULT '',
                        country TEXT NOT NULL DEFAULT '',
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            // The type default applies only when the column is left out of an INSERT;
            // insertContactChildren always binds a value, so a null type is stored as an empty
            // string.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_phones (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        number TEXT NOT NULL,
                        type TEXT NOT NULL DEFAULT 'Mobilni',
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            // Month and day are stored as plain integers with no range constraint in the table.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_special_dates (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        type TEXT NOT NULL,
                        month INTEGER NOT NULL,
                        day INTEGER NOT NULL,
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            statement.execute("""
                    CREATE TABLE IF NOT EXISTS contact_notes (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        contact_id TEXT NOT NULL,
                        content TEXT NOT NULL,
                        FOREIGN KEY (contact_id) REFERENCES contacts(id) ON DELETE CASCADE
                    )
                    """);

            // Matches the ORDER BY last_name, first_name used when loading and searching.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_contacts_name ON contacts(last_name, first_name)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_contacts_company ON contacts(company_name)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_contact_emails ON contact_emails(contact_id)");

            // Stamped last, so the file only reports this version after every table and index
            // statement above has succeeded.
            statement.execute("PRAGMA user_version = " + SCHEMA_VERSION);
            schemaReady = true;
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.prepare-database"), e);
        }
    }

    /**
     * A null contact or a blank id returns without error or write. The stored children end up
     * exactly equal to the contact's current lists: a contact stored with three phones and saved
     * with one has one phone row after commit. Any failure rolls back, keeping the previous row
     * and children.
     */
    public synchronized void saveContact(Contact contact) throws IOException {
        if (contact == null || contact.getId() == null || contact.getId().isBlank()) return;
        ensureSchema();
        try (Connection connection = openConnection()) {
            // Auto-commit is off so the upsert, the child delete and the reinsert commit or roll
            // back as one unit.
            connection.setAutoCommit(false);
            try {
                // The parent row must exist before children are inserted, since foreign keys are
                // enforced on this connection.
                upsertContact(connection, contact);
                deleteContactChildren(connection, contact.getId());
                insertContactChildren(connection, contact);
                connection.commit();
            } catch (IOException e) {
                rollbackQuietly(connection, e);
                throw e;
            } catch (SQLException e) {
                // Commit sits inside this try, so a failed commit is rolled back and reported with
                // the save message.
                rollbackQuietly(connection, e);
                throw wrapSqlError(Messages.get("contactstore.error.save-contact"), e);
            }
        } catch (SQLException e) {
            // Reached by SQLExceptions from opening the connection, switching auto-commit or
            // closing; the inner handlers have already turned their errors into IOExceptions,
            // which pass through.
            throw wrapSqlError(Messages.get("contactstore.error.commit-transaction"), e);
        }
    }

    /**
     * A blank id returns quietly, and an unknown id deletes nothing without error. Child rows are
     * removed by the cascade rather than by explicit deletes.
     */
    public synchronized void deleteContact(String contactId) throws IOException {
        if (contactId == null || contactId.isBlank()) return;
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM contacts WHERE id = ?")) {
            statement.setString(1, contactId);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.delete-contact"), e);
        }
    }

    /**
     * Reads the stamp through SchemaVersions on its own connection and rejects only versions
     * strictly above SCHEMA_VERSION; the message gets the found and the supported version, e.g. 2
     * and 1.
     */
    private void checkSchemaVersion() throws IOException {
        try (Connection connection = openConnection()) {
            int version = SchemaVersions.readVersion(connection);
            if (version > SCHEMA_VERSION) {
                throw new IOException(Messages.get("contactstore.error.newer-schema", version, SCHEMA_VERSION));
            }
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.read-schema-version"), e);
        }
    }

    /**
     * Ids are collected first and their result set is closed before readContact runs further
     * queries on the same connection. An empty table gives an empty list.
     */
    public synchronized List<Contact> loadAllContacts() throws IOException {
        ensureSchema();
        List<Contact> contacts = new ArrayList<>();
        try (Connection connection = openConnection()) {
            List<String> ids = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM contacts ORDER BY last_name, first_name");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) ids.add(resultSet.getString(1));
            }
            for (String id : ids) {
                Contact contact = readContact(connection, id);
                // Contacts for which readContact returns null are left out rather than added as
                // null.
                if (contact != null) contacts.add(contact);
            }
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.load-contacts"), e);
        }
        // List.copyOf returns an unmodifiable list, so callers cannot change the result.
        return List.copyOf(contacts);
    }

    /**
     * Returns null both for a blank id and for an id with no stored row.
     */
    public synchronized Contact loadContact(String id) throws IOException {
        if (id == null || id.isBlank()) return null;
        ensureSchema();
        try (Connection connection = openConnection()) {
            return readContact(connection, id);
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.read-contact"), e);
        }
    }

    /**
     * The child queries in readContactRow run while this row's result set is still open on the
     * same connection.
     */
    private Contact readContact(Connection connection, String id) throws SQLException, IOException {
        if (id == null || id.isBlank()) return null;
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM contacts WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return null;

                return readContactRow(connection, resultSet);
            }
        }
    }

    public synchronized List<Contact> searchContacts(String query) throws IOException {
        // A null or blank query returns every contact, in the same order as loadAllContacts.
        if (query == null || query.isBlank()) return loadAllContacts();
        ensureSchema();
        // Lowercased with Locale.ROOT to match LOWER in SQL, then escaped and wrapped: the input
        // 50%_ becomes the pattern %50\%\_% and matches those characters literally anywhere in the
        // field.
        String pattern = "%" + escapeLike(query.toLowerCase(Locale.ROOT)) + "%";
        List<Contact> contacts = new ArrayList<>();
        try (Connection connection = openConnection()) {
            // The set drops ids found by more than one query and keeps first-seen order, so name
            // matches come first, sorted by last and first name.
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // The Java text '\\' reaches SQL as a single backslash, the same escape character
            // escapeLike inserts.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id FROM contacts WHERE LOWER(first_name) LIKE ? ESCAPE '\\' OR LOWER(last_name) LIKE ? ESCAPE '\\' OR LOWER(display_name) LIKE ? ESCAPE '\\' OR LOWER(nickname) LIKE ? ESCAPE '\\' ORDER BY last_name, first_name")) {
                statement.setString(1, pattern);
                statement.setString(2, pattern);
                statement.setString(3, pattern);
                statement.setString(4, pattern);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) ids.add(resultSet.getString(1));
                }
            }

            // Email matches are appended after name matches; DISTINCT removes repeats within this
            // query, and with no ORDER BY their order is whatever SQLite returns.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT DISTINCT contact_id FROM contact_emails WHERE LOWER(email) LIKE ? ESCAPE '\\'")) {
                statement.setString(1, pattern);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) ids.add(resultSet.getString(1));
                }
            }

            // Company matches come last, so a contact found only through its company follows all
            // name and email matches even if its name sorts earlier.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT id FROM contacts WHERE LOWER(company_name) LIKE ? ESCAPE '\\'")) {
                statement.setString(1, pattern);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) ids.add(resultSet.getString(1));
                }
            }

            for (String id : ids) {
                Contact contact = readContact(connection, id);
                if (contact != null) contacts.add(contact);
            }
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.search-contacts"), e);
        }
        return List.copyOf(contacts);
    }

    public synchronized int countContacts() throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM contacts")) {
            // An empty result set yields 0 instead of an exception.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw wrapSqlError(Messages.get("contactstore.error.contact-count"), e);
        }
    }

    /**
     * On an existing id every column except id and created_at is overwritten. A contact first
     * saved with created_at 100 and saved again with created_at 200 keeps 100, while updated_at
     * takes the new value.
     */
    private void upsertContact(Connection connection, Contact contact) throws SQLException, IOException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO contacts(id, first_name, last_name, display_name, nickname,
                                     company_name, job_title, department, timezone, avatar_path,
                                     custom_field1, custom_field2, custom_field3, custom_field4,
                                     created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    first_name = excluded.first_name,
                    last_name = excluded.last_name,
                    display_name = excluded.display_name,
                    nickname = excluded.nickname,
                    company_name = excluded.company_name,
                    job_title = excluded.job_title,
                    department = excluded.department,
                    timezone = excluded.timezone,
                    avatar_path = excluded.avatar_path,
                    custom_field1 = excluded.custom_field1,
                    custom_field2 = excluded.custom_field2,
                    custom_field3 = excluded.custom_field3,
                    custom_field4 = excluded.custom_field4,
                    updated_at = excluded.updated_at
                """)) {
            // Each text value is turned from null into an empty string because the columns are NOT
            // NULL.
            statement.setString(1, nullToEmpty(contact.getId()));
            statement.setString(2, nullToEmpty(contact.getFirstName()));
            statement.setString(3, nullToEmpty(contact.getLastName()));
            statement.setString(4, nullToEmpty(contact.getDisplayName()));
            statement.setString(5, nullToEmpty(contact.getNickname()));
            statement.setString(6, nullToEmpty(contact.getCompany()));
            statement.setString(7, nullToEmpty(contact.getJobTitle()));
            statement.setString(8, nullToEmpty(contact.getDepartment()));
            statement.setString(9, nullToEmpty(contact.getTimeZone()));
            statement.setString(10, nullToEmpty(contact.getAvatarPath()));
            statement.setString(11, nullToEmpty(contact.getCustomField1()));
            statement.setString(12, nullToEmpty(contact.getCustomField2()));
            statement.setString(13, nullToEmpty(contact.getCustomField3()));
            statement.setString(14, nullToEmpty(contact.getCustomField4()));
            statement.setLong(15, contact.getCreatedAt());
            statement.setLong(16, contact.getUpdatedAt());
            statement.executeUpdate();
        }
    }

    /**
     * Table names come from this fixed array and are concatenated because identifiers cannot be
     * bound as parameters; only the contact id is bound.
     */
    private void deleteContactChildren(Connection connection, String contactId) throws SQLException {
        for (String table : new String[]{"contact_emails", "contact_websites", "contact_addresses", "contact_phones", "contact_special_dates", "contact_notes"}) {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE contact_id = ?")) {
                statement.setString(1, contactId);
                statement.executeUpdate();
            }
        }
    }

    /**
     * A null list skips that table entirely. Each list uses one prepared statement whose rows are
     * batched and sent with a single executeBatch.
     */
    private void insertContactChildren(Connection connection, Contact contact) throws SQLException {
        if (contact.getEmails() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_emails(contact_id, email, is_primary) VALUES (?, ?, ?)")) {
                for (int index = 0; index < contact.getEmails().size(); index++) {
                    String email = contact.getEmails().get(index);
                    // The index still advances over skipped entries, so when entry 0 is blank no
                    // address is flagged primary: for an empty string followed by b, b is stored
                    // with is_primary 0.
                    if (email == null || email.isBlank()) continue;
                    statement.setString(1, contact.getId());
                    statement.setString(2, email);
                    // The first entry of the list is the primary address.
                    statement.setInt(3, index == 0 ? 1 : 0);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        if (contact.getWebsites() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_websites(contact_id, url) VALUES (?, ?)")) {
                for (String website : contact.getWebsites()) {
                    if (website == null || website.isBlank()) continue;
                    statement.setString(1, contact.getId());
                    statement.setString(2, website);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        if (contact.getAddresses() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_addresses(contact_id, street, city, postal_code, country) VALUES (?, ?, ?, ?, ?)")) {
                // Addresses are not filtered, so an address with every part null is stored as four
                // empty strings.
                for (Contact.Address address : contact.getAddresses()) {
                    statement.setString(1, contact.getId());
                    statement.setString(2, nullToEmpty(address.getStreet()));
                    statement.setString(3, nullToEmpty(address.getCity()));
                    statement.setString(4, nullToEmpty(address.getPostalCode()));
                    statement.setString(5, nullToEmpty(address.getCountry()));
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        if (contact.getPhones() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_phones(contact_id, number, type) VALUES (?, ?, ?)")) {
                for (Contact.PhoneNumber phone : contact.getPhones()) {
                    // Phones without a number are skipped, while a missing type is stored as an
                    // empty string.
                    if (phone.getNumber() == null || phone.getNumber().isBlank()) continue;
                    statement.setString(1, contact.getId());
                    statement.setString(2, phone.getNumber());
                    statement.setString(3, nullToEmpty(phone.getType()));
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        if (contact.getDates() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_special_dates(contact_id, type, month, day) VALUES (?, ?, ?, ?)")) {
                // Dates are stored as given, with no check on month or day values.
                for (Contact.ImportantDate date : contact.getDates()) {
                    statement.setString(1, contact.getId());
                    statement.setString(2, nullToEmpty(date.getType()));
                    statement.setInt(3, date.getMonth());
                    statement.setInt(4, date.getDay());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }

        if (contact.getNotes() != null) {
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO contact_notes(contact_id, content) VALUES (?, ?)")) {
                for (String note : contact.getNotes()) {
                    if (note == null || note.isBlank()) continue;
                    statement.setString(1, contact.getId());
                    statement.setString(2, note);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        }
    }

    /**
     * Child lists are loaded before the row's own columns are read, and the Contact constructor
     * takes arguments in a different order from the table columns, so both lists must be kept
     * aligned when fields change. The is_primary flag is not read back.
     */
    private Contact readContactRow(Connection connection, ResultSet resultSet) throws SQLException, IOException {
        String id = resultSet.getString("id");
        List<String> emails = loadStrings(connection, "contact_emails", "email", id);
        List<String> websites = loadStrings(connection, "contact_websites", "url", id);
        List<Contact.Address> addresses = loadAddresses(connection, id);
        List<Contact.PhoneNumber> phones = loadPhones(connection, id);
        List<Contact.ImportantDate> dates = loadSpecialDates(connection, id);
        List<String> notes = loadStrings(connection, "contact_notes", "content", id);

        return new Contact(
                id,
                resultSet.getString("first_name"),
                resultSet.getString("last_name"),
                resultSet.getString("display_name"),
                resultSet.getString("nickname"),
                emails,
                websites,
                addresses,
                phones,
                resultSet.getString("timezone"),
                dates,
                notes,
                resultSet.getString("company_name"),
                resultSet.getString("job_title"),
                resultSet.getString("department"),
                resultSet.getString("custom_field1"),
                resultSet.getString("custom_field2"),
                resultSet.getString("custom_field3"),
                resultSet.getString("custom_field4"),
                resultSet.getString("avatar_path"),
                resultSet.getLong("created_at"),
                resultSet.getLong("updated_at")
        );
    }

    /**
     * Table and column names come from fixed literals in readContactRow. Null or blank values are
     * dropped, and with no ORDER BY the list order is whatever SQLite returns.
     */
    private List<String> loadStrings(Connection connection, String table, String column, String contactId) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM " + table + " WHERE contact_id = ?")) {
            statement.setString(1, contactId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String value = resultSet.getString(1);
                    if (value != null && !value.isBlank()) values.add(value);
                }
            }
        }
        return List.copyOf(values);
    }

    /**
     * Address parts are passed through as stored, so parts saved from null come back as empty
     * strings.
     */
    private List<Contact.Address> loadAddresses(Connection connection, String contactId) throws SQLException {
        List<Contact.Address> addresses = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT street, city, postal_code, country FROM contact_addresses WHERE contact_id = ?")) {
            statement.setString(1, contactId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    addresses.add(new Contact.Address(
                            resultSet.getString("street"),
                            resultSet.getString("city"),
                            resultSet.getString("postal_code"),
                            resultSet.getString("country")
                    ));
                }
            }
        }
        return List.copyOf(addresses);
    }

    /**
     * Types saved as empty strings come back empty rather than as the column default.
     */
    private List<Contact.PhoneNumber> loadPhones(Connection connection, String contactId) throws SQLException {
        List<Contact.PhoneNumber> phones = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT number, type FROM contact_phones WHERE contact_id = ?")) {
            statement.setString(1, contactId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    phones.add(new Contact.PhoneNumber(
                            resultSet.getString("number"),
                            resultSet.getString("type")
                    ));
                }
            }
        }
        return List.copyOf(phones);
    }

    /**
     * Month and day are read with getInt as stored, with no validation.
     */
    private List<Contact.ImportantDate> loadSpecialDates(Connection connection, String contactId) throws SQLException {
        List<Contact.ImportantDate> dates = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT type, month, day FROM contact_special_dates WHERE contact_id = ?")) {
            statement.setString(1, contactId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    dates.add(new Contact.ImportantDate(
                            resultSet.getString("type"),
                            resultSet.getInt("month"),
                            resultSet.getInt("day")
                    ));
                }
            }
        }
        return List.copyOf(dates);
    }

    // Escapes LIKE wildcards so the search text is matched literally.
    private static String escapeLike(String input) {
        // Backslashes are doubled first so the escapes added for % and _ are not escaped again:
        // a_b% becomes a\_b\%.
        return input.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
        try {
            FileOps.secureFile(databasePath);
        } catch (IOException e) {
            // The connection is closed before throwing so it is not leaked; the IOException is
            // wrapped in a SQLException to fit this signature, and callers wrap it again into an
            // IOException.
            connection.close();
            throw new SQLException(e);
        }
        try (Statement statement = connection.createStatement()) {
            // Needed on every connection for the ON DELETE CASCADE clauses to remove child rows.
            statement.execute("PRAGMA foreign_keys = ON");
            // A locked database is retried for up to 5000 milliseconds before a statement fails.
            statement.execute("PRAGMA busy_timeout = 5000");
            // WAL mode is what creates the -wal and -shm files that ensureSchema passes to
            // FileOps.
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
        }
        return connection;
    }

    /**
     * A failed rollback is attached as a suppressed exception to the error that caused it, so the
     * original failure is the one thrown.
     */
    private static void rollbackQuietly(Connection connection, Exception reason) {
        try {
            connection.rollback();
        } catch (SQLException rollbackError) {
            reason.addSuppressed(rollbackError);
        }
    }

    /**
     * Keeps the SQLException as the cause beneath the localized message.
     */
    private static IOException wrapSqlError(String message, SQLException cause) {
        return new IOException(message, cause);
    }

}
