/*
 * Keeps the mail client's local state in one SQLite file whose tables ensureSchema creates on
 * first use; every data method calls it before opening a connection. Most writes go through update
 * and bind, which turn an argument list into positional parameters, while reads build records
 * straight from result rows. The pending-operation queue is a status cycle on pending_ops. enqueue
 * adds a pending row, failures count attempts and set a retry time, dueOperations filters by that
 * time and by a pause flag in cache_settings, and success deletes the row. A marks row exists only
 * while at least one of its marks is set.
 */
package si.bridaren.config;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import si.bridaren.mail.Attachment;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.MimeParser;
import si.bridaren.messages.Messages;

/**
 * SQLite-backed local mail cache: compose drafts, local folders and their messages, parts saved
 * for offline use, per-message marks (star colour, important, snooze, follow-up) and the
 * pending-operation queue. Every public method is synchronized on the instance and opens its own
 * short-lived connection. SQL and I/O errors reach callers only as IOException.
 */
public final class LocalMailCache implements PendingOperations {
    private static final int SCHEMA_VERSION = 1;
    /**
     * Key of the cache_settings row that holds the pause flag as the text true or false.
     */
    private static final String PAUSED_KEY = "pending_ops_paused";

    private final Path databasePath;
    /**
     * Set only after all DDL succeeds; every read and write of it happens inside methods
     * synchronized on this instance.
     */
    private boolean schemaReady;

    /** Slot names follow ComposeDialog: id is the compose id, savedAt epoch milliseconds. */
    public record ComposeDraft(String id, String recipientsTo, String recipientsCc,
                               String recipientsBcc, String subject, String body, String fromId,
                               String fromEmail, String fromName, long savedAt,
                               List<Attachment> attachments, String bodyHtml) {
    }

    /**
     * Local marks of one message. followUpDone is null without a follow-up, false while open and
     * true when done; snoozeUntil is epoch milliseconds or null.
     */
    public record MessageMarks(String accountId, String folder, String messageId, String starColor,
                               boolean important, Long snoozeUntil, Boolean followUpDone) {
    }

    public LocalMailCache(Path databasePath) {
        // Absolute, so getParent() is never null.
        this.databasePath = databasePath.toAbsolutePath().normalize();
    }

    /**
     * The cache file sits in the same app data directory as the files of ConfigStore.
     */
    public static Path defaultDatabasePath() {
        return AppDirs.dataDirectory().resolve("mail-cache.sqlite3");
    }

    /** Idempotent; the DDL runs until one pass succeeds on this instance. */
    public synchronized void ensureSchema() throws IOException {
        // Directory and file rights are checked on every call, even once the schema is ready, so
        // files SQLite has created since the last call get restricted too.
        FileOps.createDirectories(databasePath.getParent());
        FileOps.secureFile(databasePath);
        // WAL mode keeps these sidecar files next to the database; they hold database content as
        // well, so they get the same rights once they exist.
        FileOps.secureFile(databasePath.resolveSibling(databasePath.getFileName() + "-wal"));
        FileOps.secureFile(databasePath.resolveSibling(databasePath.getFileName() + "-shm"));
        try {
            // Loading the driver class registers it with DriverManager; a missing driver becomes a
            // localized IOException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IOException(Messages.get("mailcache.error.sqlite-driver"), e);
        }
        // Later calls stop here, so after the first success each data method pays only for the
        // file checks above.
        if (schemaReady) return;
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            int version = SchemaVersions.userVersion(connection);
            // A database marked by a newer schema is refused before any DDL touches it.
            if (version > SCHEMA_VERSION) {
                throw new IOException(Messages.get("mailcache.error.newer-schema", version, SCHEMA_VERSION));
            }
            // CREATE TABLE IF NOT EXISTS leaves existing tables alone, which is what lets this run
            // again on every new instance.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS drafts (
                        id TEXT PRIMARY KEY,
                        recipients_to TEXT, recipients_cc TEXT, recipients_bcc TEXT,
                        subject TEXT, body TEXT, from_id TEXT, from_email TEXT, from_name TEXT,
                        saved_at INTEGER NOT NULL, body_html TEXT
                    )""");
            // ON DELETE CASCADE only acts because openConnection enables foreign_keys on each
            // connection; deleting a draft then drops its attachments.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS draft_attachments (
                        draft_id TEXT NOT NULL REFERENCES drafts(id) ON DELETE CASCADE,
                        position INTEGER NOT NULL,
                        file_name TEXT, mime_type TEXT, size_bytes INTEGER NOT NULL,
                        data BLOB, content_id TEXT,
                        PRIMARY KEY (draft_id, position)
                    )""");
            // Keyed by folder key and message id, so the same message id may sit in several local
            // folders.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS local_messages (
                        folder_key TEXT NOT NULL,
                        message_id TEXT NOT NULL,
                        account_id TEXT,
                        source BLOB NOT NULL,
                        read INTEGER NOT NULL DEFAULT 0,
                        flagged INTEGER NOT NULL DEFAULT 0,
                        saved_at INTEGER NOT NULL,
                        PRIMARY KEY (folder_key, message_id)
                    )""");
            // part_path holds the dotted form from partKey; account and folder are stored as empty
            // strings rather than NULL.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS offline_parts (
                        account_id TEXT NOT NULL, folder TEXT NOT NULL, message_id TEXT NOT NULL,
                        part_path TEXT NOT NULL, data BLOB NOT NULL,
                        PRIMARY KEY (account_id, folder, message_id, part_path)
                    )""");
            // One row per message with any mark; the cleanup in upsertMark removes rows whose
            // columns are all back at their defaults.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS message_marks (
                        account_id TEXT NOT NULL, folder TEXT NOT NULL, message_id TEXT NOT NULL,
                        star_color TEXT, important INTEGER NOT NULL DEFAULT 0,
                        snooze_until INTEGER, follow_up_done INTEGER,
                        PRIMARY KEY (account_id, folder, message_id)
                    )""");
            // AUTOINCREMENT keeps ids rising and never reused, so ORDER BY id in readOperations is
            // enqueue order.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS pending_ops (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        account_id TEXT, op_type TEXT NOT NULL, folder TEXT, message_uid TEXT,
                        target_folder TEXT, status TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0,
                        next_attempt_at INTEGER, error TEXT, payload TEXT, created_at INTEGER NOT NULL
                    )""");
            // The only key written here is PAUSED_KEY.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS cache_settings (
                        key TEXT PRIMARY KEY, value TEXT
                    )""");
            // Set last, so the version number is only recorded after every table statement has
            // succeeded.
            statement.execute("PRAGMA user_version = " + SCHEMA_VERSION);
            schemaReady = true;
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.prepare-database"), e);
        }
    }

    // Drafts

    /** Replaces any draft with the same id, attachments included. */
    public synchronized void saveDraft(ComposeDraft draft) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection()) {
            // One transaction, so the delete, the new row and its attachments appear together or
            // not at all.
            connection.setAutoCommit(false);
            try {
                // Deleting first cascades to the old attachments, so positions left over from a
                // longer previous list do not survive.
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM drafts WHERE id = ?")) {
                    delete.setString(1, draft.id());
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO drafts (id, recipients_to, recipients_cc, recipients_bcc, subject, body,"
                                + " from_id, from_email, from_name, saved_at, body_html)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    insert.setString(1, draft.id());
                    insert.setString(2, draft.recipientsTo());
                    insert.setString(3, draft.recipientsCc());
                    insert.setString(4, draft.recipientsBcc());
                    insert.setString(5, draft.subject());
                    insert.setString(6, draft.body());
                    insert.setString(7, draft.fromId());
                    insert.setString(8, draft.fromEmail());
                    insert.setString(9, draft.fromName());
                    insert.setLong(10, draft.savedAt());
                    insert.setString(11, draft.bodyHtml());
                    insert.executeUpdate();
                }
                // A null list stores no attachments; positions are list indexes, which readDrafts
                // uses to restore the order.
                List<Attachment> attachments = draft.attachments() == null ? List.of() : draft.attachments();
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO draft_attachments (draft_id, position, file_name, mime_type, size_bytes,"
                                + " data, content_id) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (int i = 0; i < attachments.size(); i++) {
                        Attachment attachment = attachments.get(i);
                        insert.setString(1, draft.id());
                        insert.setInt(2, i);
                        insert.setString(3, attachment.fileName());
                        insert.setString(4, attachment.mimeType());
                        insert.setLong(5, attachment.sizeBytes());
                        insert.setBytes(6, attachment.data());
                        insert.setString(7, attachment.contentId());
                        insert.addBatch();
                    }
                    insert.executeBatch();
                }
                connection.commit();
            } catch (SQLException e) {
                // A rollback error is attached to the original exception instead of replacing it.
                rollbackQuietly(connection, e);
                throw e;
            }
        } catch (SQLException e) {
            // Both the rethrown inner failure and failures opening the connection end here as one
            // localized IOException.
            throw new IOException(Messages.get("mailcache.error.drafts"), e);
        }
    }

    /** The draft with this id, or null. */
    public synchronized ComposeDraft loadDraft(String id) throws IOException {
        // The filter is on the primary key, so the list holds at most one draft.
        List<ComposeDraft> drafts = readDrafts("WHERE id = ?", id);
        return drafts.isEmpty() ? null : drafts.get(0);
    }

    /** All drafts, newest first. */
    public synchronized List<ComposeDraft> listDrafts() throws IOException {
        // An empty where clause and a null id leave the query without parameters.
        return readDrafts("", null);
    }

    public synchronized void deleteDraft(String composeId) throws IOException {
        // The draft's attachments go with it through the cascade.
        update("mailcache.error.drafts", "DELETE FROM drafts WHERE id = ?", composeId);
    }

    /**
     * where is spliced in as SQL text and may hold at most one placeholder, bound to id when id is
     * not null; the callers above pass fixed strings.
     */
    private List<ComposeDraft> readDrafts(String where, String id) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT id, recipients_to, recipients_cc, recipients_bcc, subject, body, from_id,"
                             + " from_email, from_name, saved_at, body_html FROM drafts " + where
                             + " ORDER BY saved_at DESC");
             PreparedStatement parts = connection.prepareStatement(
                     "SELECT file_name, mime_type, size_bytes, data, content_id FROM draft_attachments"
                             + " WHERE draft_id = ? ORDER BY position")) {
            if (id != null) select.setString(1, id);
            List<ComposeDraft> drafts = new ArrayList<>();
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    List<Attachment> attachments = new ArrayList<>();
                    // The attachment query runs on the same connection while the outer result set
                    // is still open.
                    parts.setString(1, rows.getString(1));
                    try (ResultSet partRows = parts.executeQuery()) {
                        while (partRows.next()) {
                            // The fifth Attachment argument has no column in draft_attachments, so
                            // loaded attachments always get null there.
                            attachments.add(new Attachment(partRows.getString(1), partRows.getString(2),
                                    partRows.getLong(3), partRows.getBytes(4), null, partRows.getString(5)));
                        }
                    }
                    drafts.add(new ComposeDraft(rows.getString(1), rows.getString(2), rows.getString(3),
                            rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                            rows.getString(8), rows.getString(9), rows.getLong(10), attachments,
                            rows.getString(11)));
                }
            }
            return drafts;
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.drafts"), e);
        }
    }

    // Local folders

    /** Stores the raw message in a local folder, replacing one with the same id there. */
    public synchronized void saveLocalMessage(String folderKey, String accountId, String messageId,
                                              byte[] rfc822, boolean read, boolean flagged) throws IOException {
        // INSERT OR REPLACE on (folder_key, message_id) also resets saved_at to now, so a message
        // saved again moves to the end of its folder's order.
        update("mailcache.error.local-messages",
                "INSERT OR REPLACE INTO local_messages (folder_key, message_id, account_id, source, read,"
                        + " flagged, saved_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                folderKey, messageId, accountId, rfc822, read ? 1 : 0, flagged ? 1 : 0,
                System.currentTimeMillis());
    }

    /** The folder's messages, parsed, oldest saved first; folderPath() is the folder key. */
    public synchronized List<MailMessage> loadLocalMessages(String folderKey) throws IOException {
        return readLocalMessages("WHERE folder_key = ?", folderKey);
    }

    /** Every local folder's messages by folder key, for FolderEntry.buildFoldersWithAccounts. */
    public synchronized Map<String, List<MailMessage>> localMessagesByFolder() throws IOException {
        // groupingBy into a LinkedHashMap keeps each folder in the order its first message appears
        // in the saved_at ordering.
        return readLocalMessages("", null).stream().collect(Collectors.groupingBy(
                MailMessage::folderPath, LinkedHashMap::new, Collectors.toList()));
    }

    /** The raw message, or null. */
    public synchronized byte[] loadLocalSource(String folderKey, String messageId) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT source FROM local_messages WHERE folder_key = ? AND message_id = ?")) {
            select.setString(1, folderKey);
            select.setString(2, messageId);
            try (ResultSet rows = select.executeQuery()) {
                return rows.next() ? rows.getBytes(1) : null;
            }
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.local-messages"), e);
        }
    }

    public synchronized void setLocalFlags(String folderKey, String messageId, boolean read, boolean flagged)
            throws IOException {
        // A message that is not there changes no row and raises no error.
        update("mailcache.error.local-messages",
                "UPDATE local_messages SET read = ?, flagged = ? WHERE folder_key = ? AND message_id = ?",
                read ? 1 : 0, flagged ? 1 : 0, folderKey, messageId);
    }

    public synchronized void deleteLocalMessage(String folderKey, String messageId) throws IOException {
        // Deleting a message that is not there changes nothing and raises no error.
        update("mailcache.error.local-messages",
                "DELETE FROM local_messages WHERE folder_key = ? AND message_id = ?", folderKey, messageId);
    }

    private List<MailMessage> readLocalMessages(String where, String folderKey) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT folder_key, message_id, account_id, source, read, flagged FROM local_messages "
                             + where + " ORDER BY saved_at, rowid")) {
            if (folderKey != null) select.setString(1, folderKey);
            List<MailMessage> messages = new ArrayList<>();
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    // MimeParser gets the stored bytes, message id, account id and folder key; the
                    // read and flagged columns then replace whatever state the parsed message
                    // carries.
                    MailMessage message = MimeParser.parse(rows.getBytes(4), rows.getString(2),
                            rows.getString(3), rows.getString(1));
                    messages.add(message.withReadState(rows.getInt(5) != 0, rows.getInt(6) != 0,
                            message.previewText()));
                }
            }
            return messages;
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.local-messages"), e);
        }
    }

    // Offline parts

    /** Keeps a part's bytes; the message is keyed by account (accountId()), folder and id. */
    public synchronized void saveOfflinePart(MailMessage message, List<Integer> pathToPart, byte[] data)
            throws IOException {
        // Null account and folder become empty strings because those key columns are NOT NULL;
        // loadOfflinePart maps them the same way, so both sides address the same row.
        update("mailcache.error.offline-parts",
                "INSERT OR REPLACE INTO offline_parts (account_id, folder, message_id, part_path, data)"
                        + " VALUES (?, ?, ?, ?, ?)",
                nullToEmpty(message.accountId()), nullToEmpty(message.folderPath()), message.id(),
                partKey(pathToPart), data);
    }

    /** The saved part, or null. */
    public synchronized byte[] loadOfflinePart(MailMessage message, List<Integer> pathToPart) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT data FROM offline_parts WHERE account_id = ? AND folder = ? AND message_id = ?"
                             + " AND part_path = ?")) {
            select.setString(1, nullToEmpty(message.accountId()));
            select.setString(2, nullToEmpty(message.folderPath()));
            // The message id is bound as is, so a null id matches no row.
            select.setString(3, message.id());
            select.setString(4, partKey(pathToPart));
            try (ResultSet rows = select.executeQuery()) {
                return rows.next() ? rows.getBytes(1) : null;
            }
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.offline-parts"), e);
        }
    }

    private static String partKey(List<Integer> pathToPart) {
        // Joins the indexes with dots, so [1, 0, 2] gives "1.0.2"; a null path and an empty list
        // both give the empty string.
        return pathToPart == null ? "" : pathToPart.stream().map(String::valueOf).collect(Collectors.joining("."));
    }

    // Marks

    /** A null colour removes the star colour. */
    public synchronized void setStarColor(String accountId, String folder, String messageId, String color)
            throws IOException {
        upsertMark(accountId, folder, messageId, "star_color", color);
    }

    /** A null time ends the snooze. */
    public synchronized void setSnooze(String accountId, String folder, String messageId, Long wakeAtMillis)
            throws IOException {
        upsertMark(accountId, folder, messageId, "snooze_until", wakeAtMillis);
    }

    /** Null removes the follow-up; false marks it open, true done. */
    public synchronized void setFollowUp(String accountId, String folder, String messageId, Boolean done)
            throws IOException {
        // Stored as 1 for done, 0 for open and NULL for none, matching how listMarks reads it
        // back.
        upsertMark(accountId, folder, messageId, "follow_up_done", done == null ? null : done ? 1 : 0);
    }

    /** The message's marks follow it to its new folder and id after a move. */
    public synchronized void moveMarks(String accountId, String folder, String messageId, String newFolder,
                                       String newMessageId) throws IOException {
        // UPDATE OR REPLACE deletes any marks row already at the new key, so the moved marks win
        // over marks that were there.
        update("mailcache.error.marks", "UPDATE OR REPLACE message_marks SET folder = ?, message_id = ?"
                        + " WHERE account_id = ? AND folder = ? AND message_id = ?",
                nullToEmpty(newFolder), newMessageId, nullToEmpty(accountId), nullToEmpty(folder), messageId);
    }

    /** Every message with a mark. */
    public synchronized List<MessageMarks> listMarks() throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT account_id, folder, message_id, star_color, important, snooze_until, follow_up_done"
                             + " FROM message_marks");
             ResultSet rows = select.executeQuery()) {
            List<MessageMarks> marks = new ArrayList<>();
            while (rows.next()) {
                // getLong returns 0 for SQL NULL, so wasNull is what tells an unset snooze apart
                // from epoch zero.
                long snooze = rows.getLong(6);
                Long snoozeUntil = rows.wasNull() ? null : snooze;
                int followUp = rows.getInt(7);
                Boolean followUpDone = rows.wasNull() ? null : followUp != 0;
                marks.add(new MessageMarks(rows.getString(1), rows.getString(2), rows.getString(3),
                        rows.getString(4), rows.getInt(5) != 0, snoozeUntil, followUpDone));
            }
            return marks;
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.marks"), e);
        }
    }

    /**
     * Inserts a row with just this column set, or updates only this column when the message
     * already has a row, leaving its other marks untouched.
     */
    private void upsertMark(String accountId, String folder, String messageId, String column, Object value)
            throws IOException {
        // column is one of the fixed names above, never user input.
        update("mailcache.error.marks",
                "INSERT INTO message_marks (account_id, folder, message_id, " + column + ") VALUES (?, ?, ?, ?)"
                        + " ON CONFLICT (account_id, folder, message_id) DO UPDATE SET " + column
                        + " = excluded." + column,
                nullToEmpty(accountId), nullToEmpty(folder), messageId, value);
        // Runs after every mark change and removes every row, for any message, whose marks are all
        // cleared; this is how clearing the last mark deletes the row.
        update("mailcache.error.marks",
                "DELETE FROM message_marks WHERE star_color IS NULL AND important = 0 AND snooze_until IS NULL"
                        + " AND follow_up_done IS NULL");
    }

    // Pending operations

    @Override
    public synchronized long enqueue(String accountId, PendingOperationType type, String folder, String messageUid,
                                     String targetFolder, Long dueAt, String payload) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO pending_ops (account_id, op_type, folder, message_uid, target_folder, status,"
                             + " next_attempt_at, payload, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            // A null dueAt makes the operation due at once, since dueOperations selects rows with
            // no next_attempt_at.
            bind(insert, accountId, type.name(), folder, messageUid, targetFolder, STATUS_PENDING, dueAt,
                    payload, System.currentTimeMillis());
            insert.executeUpdate();
            // RETURN_GENERATED_KEYS exposes the AUTOINCREMENT id of the new row; a missing key
            // becomes an SQLException and so the usual IOException.
            try (ResultSet keys = insert.getGeneratedKeys()) {
                if (!keys.next()) throw new SQLException("No id");
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.pending-ops"), e);
        }
    }

    @Override
    public synchronized List<PendingOperation> listOperations() throws IOException {
        return readOperations("", null);
    }

    @Override
    public synchronized List<PendingOperation> dueOperations(long nowMillis) throws IOException {
        // A paused queue reports nothing due, although listOperations still shows every row.
        if (isPaused()) return List.of();
        // Due means no retry time or one at or before nowMillis; status is not filtered, so failed
        // rows come back once their time arrives.
        return readOperations("WHERE next_attempt_at IS NULL OR next_attempt_at <= ?", nowMillis);
    }

    @Override
    public synchronized void markLocalCopyReady(long id) throws IOException {
        update("mailcache.error.pending-ops", "UPDATE pending_ops SET status = ? WHERE id = ?",
                STATUS_LOCAL_COPY_READY, id);
    }

    @Override
    public synchronized void markDone(long id) throws IOException {
        // Finished operations are deleted rather than kept with a status.
        discard(id);
    }

    /**
     * attempts counts failures; a null nextAttemptAt makes the row due again on the next
     * dueOperations call.
     */
    @Override
    public synchronized void markFailed(long id, String error, Long nextAttemptAt) throws IOException {
        // A ready local copy stays ready, so the message is not shown twice while the remote
        // delete waits.
        update("mailcache.error.pending-ops",
                "UPDATE pending_ops SET attempts = attempts + 1, error = ?, next_attempt_at = ?,"
                        + " status = CASE WHEN status = ? THEN status ELSE ? END WHERE id = ?",
                error, nextAttemptAt, STATUS_LOCAL_COPY_READY, STATUS_FAILED, id);
    }

    @Override
    public synchronized boolean isPaused() throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement("SELECT value FROM cache_settings WHERE key = ?")) {
            select.setString(1, PAUSED_KEY);
            try (ResultSet rows = select.executeQuery()) {
                // No row, or any value other than true, means not paused.
                return rows.next() && "true".equals(rows.getString(1));
            }
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.pending-ops"), e);
        }
    }

    @Override
    public synchronized void setPaused(boolean paused) throws IOException {
        // INSERT OR REPLACE on the key keeps a single row for the flag.
        update("mailcache.error.pending-ops", "INSERT OR REPLACE INTO cache_settings (key, value) VALUES (?, ?)",
                PAUSED_KEY, String.valueOf(paused));
    }

    @Override
    public synchronized void retryNow() throws IOException {
        // Only rows that have failed at least once are touched: their retry time is cleared so
        // they are due immediately, failed rows return to pending, and a ready local copy keeps
        // its status.
        update("mailcache.error.pending-ops",
                "UPDATE pending_ops SET next_attempt_at = NULL,"
                        + " status = CASE WHEN status = ? THEN ? ELSE status END WHERE attempts > 0",
                STATUS_FAILED, STATUS_PENDING);
    }

    @Override
    public synchronized void discard(long id) throws IOException {
        // Deleting an id that no longer exists does nothing.
        update("mailcache.error.pending-ops", "DELETE FROM pending_ops WHERE id = ?", id);
    }

    /**
     * Same pattern as readDrafts: where holds at most one placeholder, bound as a long when value
     * is not null.
     */
    private List<PendingOperation> readOperations(String where, Long value) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection();
             PreparedStatement select = connection.prepareStatement(
                     "SELECT id, account_id, op_type, folder, message_uid, target_folder, status, attempts,"
                             + " next_attempt_at, error, payload FROM pending_ops " + where + " ORDER BY id")) {
            if (value != null) select.setLong(1, value);
            List<PendingOperation> operations = new ArrayList<>();
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    PendingOperationType type;
                    try {
                        // valueOf throws on an unknown name; that row then loads with a null type
                        // instead of failing the whole list.
                        type = PendingOperationType.valueOf(rows.getString(3));
                    } catch (IllegalArgumentException unknown) {
                        // A type from a newer version shows as unknown.
                        type = null;
                    }
                    // wasNull separates an unset retry time from zero, as in listMarks.
                    long next = rows.getLong(9);
                    Long nextAttemptAt = rows.wasNull() ? null : next;
                    operations.add(new PendingOperation(rows.getLong(1), rows.getString(2), type,
                            rows.getString(4), rows.getString(5), rows.getString(6), rows.getString(7),
                            rows.getInt(8), nextAttemptAt, rows.getString(10), rows.getString(11)));
                }
            }
            return operations;
        } catch (SQLException e) {
            throw new IOException(Messages.get("mailcache.error.pending-ops"), e);
        }
    }

    /**
     * Every write helper ensures the schema first; errorKey picks the localized message for the
     * wrapped exception.
     */
    private void update(String errorKey, String sql, Object... values) throws IOException {
        ensureSchema();
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IOException(Messages.get(errorKey), e);
        }
    }

    /**
     * Parameters are 1-based. Byte arrays go through setBytes so they are stored as BLOBs, and
     * nulls are bound explicitly with setNull.
     */
    private static void bind(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) statement.setNull(i + 1, Types.NULL);
            else if (value instanceof byte[] bytes) statement.setBytes(i + 1, bytes);
            else statement.setObject(i + 1, value);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Returns a fresh connection that the caller must close. */
    private Connection openConnection() throws SQLException {
        // SQLite creates the file on open when it is missing, which is why its rights are applied
        // straight after.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
        try {
            FileOps.secureFile(databasePath);
        } catch (IOException e) {
            // Closed here before rethrowing, because the caller never receives this connection to
            // close it.
            connection.close();
            throw new SQLException(e);
        }
        try (Statement statement = connection.createStatement()) {
            // foreign_keys and busy_timeout are per-connection settings, so every new connection
            // sets them: one for the draft attachment cascade, the other to wait up to five
            // seconds on a lock held by another connection instead of failing at once.
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA busy_timeout = 5000");
            // WAL mode is what produces the -wal and -shm files that ensureSchema restricts.
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
        }
        return connection;
    }

    private static void rollbackQuietly(Connection connection, Exception reason) {
        try {
            connection.rollback();
        } catch (SQLException rollbackError) {
            reason.addSuppressed(rollbackError);
        }
    }
}
