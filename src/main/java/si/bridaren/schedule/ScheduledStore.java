/*
 * Keeps scheduled messages, a per-message delivery log and per-recipient retry rows in one SQLite
 * file, and opens a fresh connection for each operation. Every public instance method is
 * synchronized on the store. Database work is preceded by initialize, which checks the directory,
 * file permissions and driver on every call but builds the schema only once per instance.
 * claimMessage advances a due message's schedule with a conditional update. recordSuccess,
 * recordFailure and recordDeliveryWithRetries then log an outcome, and the last of these turns
 * failed recipients into retry rows. Retry rows move through loadDueRetries and claimRetry, then
 * completeRetry, deferRetry, postponeRetry or logUnknownDelivery, and a next_attempt_at of NEVER
 * hides a row from loading.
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import si.bridaren.config.AppDirs;
import si.bridaren.config.FileOps;
import si.bridaren.config.SchemaVersions;
import si.bridaren.messages.Messages;

/**
 * SQLite persistence for scheduled messages, their send log and pending
 * recipient retries.
 *
 * <ul>
 *   <li>{@code initialize()} is idempotent and called before every use</li>
 *   <li>{@code claimMessage()} uses an atomic update to authorize a single
 *       delivery and advance the schedule</li>
 *   <li>recipients are stored as a compact JSON array with no external JSON
 *       library</li>
 * </ul>
 */
public final class ScheduledStore {
    private static final int SCHEMA_VERSION = 2;
    /**
     * Sentinel next_attempt_at for retry rows. Every retry query selects rows with next_attempt_at
     * <= now, so a row holding Long.MAX_VALUE is never due until another update replaces the
     * value.
     */
    private static final long NEVER = Long.MAX_VALUE;
    private static final Logger LOG = Logger.getLogger(ScheduledStore.class.getName());
    private final Path databasePath;
    /**
     * Set only after the whole schema script succeeds, so a failed attempt is repeated on the next
     * call. The flag is per instance, so two stores on the same file each run the idempotent
     * script once.
     */
    private boolean schemaReady;

    /**
     * Default location inside the application data directory; the SQLite driver creates the file
     * itself on the first connection.
     */
    public static Path defaultDatabasePath() {
        return AppDirs.dataDirectory().resolve("scheduled.sqlite3");
    }

    public ScheduledStore(Path databasePath) {
        // Made absolute and normalized so that getParent in initialize yields a real directory
        // even for a bare file name. The -wal and -shm sibling paths and the JDBC URL then all
        // name the same file.
        this.databasePath = databasePath.toAbsolutePath().normalize();
    }

    public synchronized void initialize() throws IOException {
        // Runs on every call, not only the first, so the directory and the permissions of the
        // database and its WAL and shared-memory side files are reapplied before each operation.
        FileOps.createDirectories(databasePath.getParent());
        FileOps.restrictAccess(databasePath);
        FileOps.restrictAccess(databasePath.resolveSibling(databasePath.getFileName() + "-wal"));
        FileOps.restrictAccess(databasePath.resolveSibling(databasePath.getFileName() + "-shm"));
        try {
            // Loading the driver class registers it with DriverManager, which openConnection
            // depends on. A missing driver becomes an IOException with a localized message instead
            // of a later SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException exception) {
            throw new IOException(Messages.get("scheduledstore.error.sqlite-driver"), exception);
        }
        // Everything below runs once per instance; later calls return here after the checks above.
        if (schemaReady) return;
        checkSchemaVersion();
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            // Integer time columns hold epoch milliseconds, matching the System.currentTimeMillis
            // values the writers use. schedule_type holds a Recurrence enum name, and
            // recipient_contact_ids holds the array text written by toJsonArray.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS scheduled_messages (
                    id TEXT PRIMARY KEY,
                    template_name TEXT NOT NULL DEFAULT '',
                    recipient_contact_ids TEXT NOT NULL DEFAULT '[]',
                    account_id TEXT NOT NULL DEFAULT '',
                    from_email TEXT NOT NULL DEFAULT '',
                    subject TEXT NOT NULL,
                    body TEXT NOT NULL,
                    schedule_type TEXT NOT NULL,
                    schedule_time TEXT NOT NULL DEFAULT '09:00',
                    schedule_day INTEGER,
                    schedule_month INTEGER,
                    next_run_at INTEGER,
                    last_run_at INTEGER,
                    is_enabled INTEGER NOT NULL DEFAULT 1,
                    created_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL
                )
                """);
            // One row per recorded outcome. The methods of this class write status as SUCCESS,
            // PARTIAL, FAILED, UNKNOWN or RETRIED, and recipient_count carries whichever count the
            // writing method chooses.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS scheduled_message_log (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    scheduled_message_id TEXT NOT NULL,
                    sent_at INTEGER NOT NULL,
                    recipient_count INTEGER NOT NULL,
                    status TEXT NOT NULL,
                    error_message TEXT DEFAULT '',
                    FOREIGN KEY (scheduled_message_id) REFERENCES scheduled_messages(id) ON DELETE CASCADE
                )
                """);
            // The next_run_at index serves the due-message query, the ordering by next run and the
            // day-range count in countToday.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_scheduled_messages_next ON scheduled_messages(next_run_at)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_scheduled_messages_enabled ON scheduled_messages(is_enabled)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_scheduled_log_message ON scheduled_message_log(scheduled_message_id)");
            // One row per recipient to be sent again. Subject, body, account and sender are copied
            // from the message at failure time, so a retry sends the text as it was then even if
            // the message is later edited.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS scheduled_recipient_retries (
                    id TEXT PRIMARY KEY,
                    scheduled_message_id TEXT NOT NULL,
                    account_id TEXT NOT NULL,
                    from_email TEXT NOT NULL,
                    recipient_email TEXT NOT NULL,
                    subject TEXT NOT NULL,
                    body TEXT NOT NULL,
                    attempt_count INTEGER NOT NULL DEFAULT 0,
                    next_attempt_at INTEGER NOT NULL,
                    last_error TEXT NOT NULL DEFAULT '',
                    created_at INTEGER NOT NULL,
                    FOREIGN KEY (scheduled_message_id) REFERENCES scheduled_messages(id)
                        ON DELETE CASCADE
                )
                """);
            // Supports the range test on next_attempt_at and the ordering in loadRetries.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_scheduled_retries_next ON scheduled_recipient_retries(next_attempt_at)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_scheduled_retries_message ON scheduled_recipient_retries(scheduled_message_id)");
            // Stamped last, after all tables and indexes exist. A failure before this point leaves
            // user_version unchanged and schemaReady false.
            statement.execute("PRAGMA user_version = " + SCHEMA_VERSION);
            schemaReady = true;
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.prepare-database"), exception);
        }
    }

    public synchronized void saveMessage(ScheduledMessage message) throws IOException {
        // A message without an id is ignored silently, because the id is the primary key the
        // upsert depends on.
        if (message == null || message.getId() == null || message.getId().isBlank()) return;
        initialize();
        // Upsert: an existing row with the same id gets every column replaced except created_at,
        // so the original creation time survives repeated saves.
        String sql = """
            INSERT INTO scheduled_messages(id, template_name, recipient_contact_ids,
                                           account_id, from_email, subject, body,
                                           schedule_type, schedule_time, schedule_day,
                                           schedule_month, next_run_at, last_run_at,
                                           is_enabled, created_at, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                template_name = excluded.template_name,
                recipient_contact_ids = excluded.recipient_contact_ids,
                account_id = excluded.account_id,
                from_email = excluded.from_email,
                subject = excluded.subject,
                body = excluded.body,
                schedule_type = excluded.schedule_type,
                schedule_time = excluded.schedule_time,
                schedule_day = excluded.schedule_day,
                schedule_month = excluded.schedule_month,
                next_run_at = excluded.next_run_at,
                last_run_at = excluded.last_run_at,
                is_enabled = excluded.is_enabled,
                updated_at = excluded.updated_at
            """;
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, orEmpty(message.getId()));
            statement.setString(2, orEmpty(message.getTemplateName()));
            // Recipients are stored as array text, e.g. ids c1 and c2 become ["c1","c2"], and
            // parseRecipients reads them back.
            statement.setString(3, toJsonArray(message.getRecipients()));
            statement.setString(4, orEmpty(message.getAccountId()));
            statement.setString(5, orEmpty(message.getFromEmail()));
            statement.setString(6, orEmpty(message.getSubject()));
            statement.setString(7, orEmpty(message.getBody()));
            // The enum name is stored so that readMessage can restore it with Recurrence.valueOf.
            statement.setString(8, message.getRecurrence().name());
            statement.setString(9, orEmpty(message.getTime()));
            // Optional integers are written as SQL NULL rather than 0, so readMessage can tell an
            // unset value from a real zero. A NULL next_run_at also counts as due in
            // loadDueMessages and claimMessage.
            if (message.getDay() != null) statement.setInt(10, message.getDay());
            else statement.setNull(10, java.sql.Types.INTEGER);
            if (message.getMonth() != null) statement.setInt(11, message.getMonth());
            else statement.setNull(11, java.sql.Types.INTEGER);
            if (message.getNextRun() != null) statement.setLong(12, message.getNextRun());
            else statement.setNull(12, java.sql.Types.INTEGER);
            if (message.getLastSent() != null) statement.setLong(13, message.getLastSent());
            else statement.setNull(13, java.sql.Types.INTEGER);
            statement.setInt(14, message.isEnabled() ? 1 : 0);
            statement.setLong(15, message.getCreated());
            statement.setLong(16, message.getModified());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.save-message"), exception);
        }
    }

    private void checkSchemaVersion() throws IOException {
        // Uses its own connection before any table is created; SchemaVersions.userVersion supplies
        // the stored schema number.
        try (Connection connection = openConnection()) {
            int current = SchemaVersions.userVersion(connection);
            // Only a newer schema is refused. For example, current 3 against SCHEMA_VERSION 2
            // throws, while equal or lower numbers pass.
            if (current > SCHEMA_VERSION)
                throw new IOException(Messages.get("scheduledstore.error.newer-schema", current, SCHEMA_VERSION));
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.read-schema-version"), exception);
        }
    }

    public synchronized void deleteMessage(String id) throws IOException {
        if (id == null || id.isBlank()) return;
        initialize();
        try (Connection connection = openConnection()) {
            // Manual commit makes the two deletes one unit, so a failure in either rolls both
            // back. Retry rows are not deleted by name: the ON DELETE CASCADE on
            // scheduled_recipient_retries removes them, because openConnection enables
            // foreign_keys.
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM scheduled_message_log WHERE scheduled_message_id = ?")) {
                    statement.setString(1, id);
                    statement.executeUpdate();
                }
                try (PreparedStatement statement = connection.prepareStatement(
                        "DELETE FROM scheduled_messages WHERE id = ?")) {
                    statement.setString(1, id);
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                // Rolls back before rethrowing so the connection does not close with half the work
                // pending; the outer catch then wraps the error.
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.delete-message"), exception);
        }
    }

    public synchronized List<ScheduledMessage> loadMessages() throws IOException {
        initialize();
        List<ScheduledMessage> result = new ArrayList<>();
        // SQLite sorts NULLs first under ASC, so messages with no next run lead the list.
        String sql = "SELECT * FROM scheduled_messages ORDER BY next_run_at ASC";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                result.add(readMessage(resultSet));
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.load-messages"), exception);
        }
        // Returned as an unmodifiable snapshot taken while holding the lock, so callers cannot
        // change the store's list.
        return List.copyOf(result);
    }

    public synchronized List<ScheduledMessage> loadDueMessages() throws IOException {
        initialize();
        // A single timestamp is taken before the query, so a message that comes due during the
        // query waits for the next call.
        long now = System.currentTimeMillis();
        List<ScheduledMessage> due = new ArrayList<>();
        // A NULL next_run_at counts as due. This matches the condition in claimMessage, so a
        // message returned here passes the same test there if nothing changed in between.
        String sql = "SELECT * FROM scheduled_messages WHERE is_enabled = 1 "
                + "AND (next_run_at <= ? OR next_run_at IS NULL) ORDER BY next_run_at ASC";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, now);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    due.add(readMessage(resultSet));
                }
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.load-messages"), exception);
        }
        return List.copyOf(due);
    }

    /**
     * Atomically claims the next run of one message. Only succeeds if
     * {@code is_enabled} is still true and {@code next_run_at <= now} (or unset),
     * so concurrent claims of the same run cannot both succeed.
     *
     * @return true if delivery was claimed, false if already claimed or not due
     */
    public synchronized boolean claimMessage(String id) throws IOException {
        if (id == null || id.isBlank()) return false;
        initialize();
        // The message is read first to compute its following run and to learn its recurrence. The
        // read and the update use separate connections, so the WHERE clause of the update, not
        // this read, decides the claim.
        ScheduledMessage due = findMessage(id);
        // A missing or disabled message is rejected without writing anything.
        if (due == null || !due.isEnabled()) return false;
        long now = System.currentTimeMillis();
        // Computed from the current state before the update; a null result is written as SQL NULL.
        Long nextRun = nextRun(due, now);
        // The update repeats the due condition. A second claimer, here or in another process on
        // the same file, matches no row once the first claim has disabled the message or moved
        // next_run_at past now, and so it gets false.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE scheduled_messages SET last_run_at = ?, next_run_at = ?, " +
                     "is_enabled = ?, updated_at = ? WHERE id = ? AND is_enabled = 1 " +
                     "AND (next_run_at <= ? OR next_run_at IS NULL)")) {
            statement.setLong(1, now);
            if (nextRun != null) statement.setLong(2, nextRun); else statement.setNull(2, java.sql.Types.INTEGER);
            // A one-time message is disabled by its own claim, so it cannot be claimed again even
            // when its next run is null.
            statement.setInt(3, due.getRecurrence() == ScheduledMessage.Recurrence.ONCE ? 0 : 1);
            statement.setLong(4, now);
            statement.setString(5, id);
            statement.setLong(6, now);
            // Exactly one changed row means this call won. Zero means the id is unknown, the
            // message was not due or not enabled, or the run was already taken.
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.claim-message"), exception);
        }
    }

    /**
     * Writes back the run times and enabled flag of a message, for example to
     * undo a claim.
     */
    public synchronized void updateSchedule(ScheduledMessage message) throws IOException {
        // Unlike claimMessage, the update is unconditional by id, so it overwrites whatever a
        // concurrent claim wrote. An unknown id changes nothing and raises no error.
        if (message == null || message.getId() == null || message.getId().isBlank()) return;
        initialize();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE scheduled_messages SET next_run_at = ?, last_run_at = ?, " +
                     "is_enabled = ?, updated_at = ? WHERE id = ?")) {
            if (message.getNextRun() != null) statement.setLong(1, message.getNextRun());
            else statement.setNull(1, java.sql.Types.INTEGER);
            if (message.getLastSent() != null) statement.setLong(2, message.getLastSent());
            else statement.setNull(2, java.sql.Types.INTEGER);
            statement.setInt(3, message.isEnabled() ? 1 : 0);
            // updated_at takes the current clock rather than message.getModified().
            statement.setLong(4, System.currentTimeMillis());
            statement.setString(5, message.getId());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.rollback-claim"), exception);
        }
    }

    /**
     * Counts enabled messages whose next run falls on the current local
     * calendar day.
     */
    public synchronized int countToday() throws IOException {
        initialize();
        // Today is taken in the JVM's default zone. Rows with a NULL next_run_at fail both
        // comparisons and are not counted.
        long[] today = dayBounds(System.currentTimeMillis(), ZoneId.systemDefault());
        String sql = "SELECT COUNT(*) FROM scheduled_messages WHERE is_enabled = 1 "
                + "AND next_run_at >= ? AND next_run_at < ?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, today[0]);
            statement.setLong(2, today[1]);
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) without GROUP BY yields one row; the 0 fallback only covers an empty
                // result.
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.today-count"), exception);
        }
    }

    /** Returns [start-of-day, start-of-next-day) for the given instant and zone. */
    public static long[] dayBounds(long millis, ZoneId zone) {
        // The instant is turned into a local date first, so the bounds follow that zone's
        // calendar. In UTC, millis 90_000_000 gives start 86_400_000 and end 172_800_000.
        LocalDate day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
        long start = day.atStartOfDay(zone).toInstant().toEpochMilli();
        // The end is the next day's start rather than start plus 24 hours, so a day shortened or
        // lengthened by a daylight-saving change keeps its real length. atStartOfDay moves to the
        // first valid time when midnight falls in a gap.
        long end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return new long[] { start, end };
    }

    /** Records a successful run and disables one-time messages after sending. */
    public synchronized void recordSuccess(String id, int recipientCount) throws IOException {
        if (id == null || id.isBlank()) return;
        initialize();
        // An unknown id returns silently after the lookup, so no log row is written for it.
        ScheduledMessage message = findMessage(id);
        if (message == null) return;
        long now = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            // Disabling and logging commit together; if the log insert fails, the one-time message
            // stays enabled.
            connection.setAutoCommit(false);
            try {
                // Only ONCE messages are changed; the next run of a repeating message is not
                // touched here.
                if (message.getRecurrence() == ScheduledMessage.Recurrence.ONCE) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE scheduled_messages SET is_enabled = 0, updated_at = ? WHERE id = ?")) {
                        statement.setLong(1, now);
                        statement.setString(2, id);
                        statement.executeUpdate();
                    }
                }
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO scheduled_message_log(scheduled_message_id, sent_at, recipient_count, status) VALUES (?, ?, ?, 'SUCCESS')")) {
                    statement.setString(1, id);
                    statement.setLong(2, now);
                    statement.setInt(3, recipientCount);
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.update-status"), exception);
        }
    }

    /**
     * Records a partial or failed run and queues the failed recipients for
     * another attempt.
     */
    public synchronized void recordDelivery(ScheduledMessage message,
            int successCount, List<String> failedRecipients, String warning) throws IOException {
        // Delegates with no unknown recipients, so every listed recipient becomes a retry due one
        // minute later, and the status is PARTIAL or FAILED.
        recordDeliveryWithRetries(message, successCount, failedRecipients, List.of(), warning);
    }

    /**
     * Records ordinary unsent failures and unknown delivery outcomes. Unknown
     * recipients are stored with a next attempt that never comes due, so they
     * are not retried automatically.
     */
    public synchronized void recordDeliveryWithRetries(ScheduledMessage message,
            int successCount, List<String> failedRecipients,
            List<String> unknownRecipients, String warning) throws IOException {
        // Failed and unknown recipients are merged for the retry insert. If both lists are empty,
        // or the message is null, nothing is disabled, logged or queued.
        List<String> recipients = new ArrayList<>(failedRecipients);
        recipients.addAll(unknownRecipients);
        if (message == null || recipients.isEmpty()) return;
        initialize();
        long now = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                // A one-time message is disabled even though some recipients failed. Its retry
                // rows still load, because loadRetries does not check is_enabled.
                if (message.getRecurrence() == ScheduledMessage.Recurrence.ONCE) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE scheduled_messages SET is_enabled = 0, updated_at = ? WHERE id = ?")) {
                        statement.setLong(1, now);
                        statement.setString(2, message.getId());
                        statement.executeUpdate();
                    }
                }
                // Precedence: any unknown recipient gives UNKNOWN, otherwise a positive
                // successCount gives PARTIAL, otherwise FAILED. For example, 3 delivered and 2
                // failed gives PARTIAL, and 3 delivered with 1 unknown gives UNKNOWN.
                String status = !unknownRecipients.isEmpty() ? "UNKNOWN"
                        : successCount > 0 ? "PARTIAL" : "FAILED";
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO scheduled_message_log(scheduled_message_id, sent_at, recipient_count, status, error_message) VALUES (?, ?, ?, ?, ?)")) {
                    statement.setString(1, message.getId());
                    statement.setLong(2, now);
                    // recipient_count records only the successes, e.g. 3 in the PARTIAL example,
                    // while the failures appear as retry rows.
                    statement.setInt(3, successCount);
                    statement.setString(4, status);
                    statement.setString(5, orEmpty(warning));
                    statement.executeUpdate();
                }
                // All retry rows share one prepared statement and are sent in one batch inside the
                // transaction. Either every recipient is queued together with the log row, or none
                // is.
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO scheduled_recipient_retries(" +
                        "id, scheduled_message_id, account_id, from_email, " +
                        "recipient_email, subject, body, attempt_count, " +
                        "next_attempt_at, last_error, created_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?)")) {
                    for (String recipient : recipients) {
                        // Each row gets a fresh random id, so a recipient listed twice produces
                        // two independent retry rows.
                        statement.setString(1, UUID.randomUUID().toString());
                        statement.setString(2, message.getId());
                        statement.setString(3, orEmpty(message.getAccountId()));
                        statement.setString(4, orEmpty(message.getFromEmail()));
                        statement.setString(5, orEmpty(recipient));
                        statement.setString(6, orEmpty(message.getSubject()));
                        statement.setString(7, orEmpty(message.getBody()));
                        // Unknown outcomes get NEVER, so loadRetries never returns them. Failed
                        // recipients come due one minute later, e.g. now = 1_000_000 gives
                        // 1_060_000.
                        statement.setLong(8, unknownRecipients.contains(recipient)
                                ? NEVER : now + 60_000);
                        // The caller's warning becomes last_error, so the retry starts out
                        // carrying the error of the original run.
                        statement.setString(9, orEmpty(warning));
                        statement.setLong(10, now);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.save-partial"), exception);
        }
    }

    /** Returns recipient retries that are due according to their backoff state. */
    public synchronized List<RetryItem> loadDueRetries(int limit) throws IOException {
        // Same as loadRetries using the current clock; loadRetries raises the limit to at least 1.
        return loadRetries(limit, System.currentTimeMillis());
    }

    /** Atomically claims one retry item so only one scheduler cycle can send it. */
    public synchronized boolean claimRetry(RetryItem item) throws IOException {
        // Delegates with the current clock as the backoff cutoff.
        return claimRetry(item, System.currentTimeMillis());
    }

    /** Atomically claims one retry item if its backoff has expired at {@code now}. */
    synchronized boolean claimRetry(RetryItem item, long now) throws IOException {
        // A null item, or one without an id, cannot be claimed.
        if (item == null || item.id() == null || item.id().isBlank()) return false;
        initialize();
        // The WHERE clause is an optimistic check against the values the item was loaded with. If
        // another cycle has claimed it (next_attempt_at is now NEVER) or deferred it
        // (attempt_count raised), no row matches. For example, an item loaded with attemptCount 2
        // fails once deferRetry has stored 3.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE scheduled_recipient_retries SET next_attempt_at = ? "
                             + "WHERE id = ? AND attempt_count = ? AND next_attempt_at <= ?")) {
            // Keep a claimed item out of normal backoff retrieval.
            statement.setLong(1, NEVER);
            statement.setString(2, item.id());
            statement.setInt(3, item.attemptCount());
            statement.setLong(4, now);
            // True only when this call changed the row. The claimed row stays hidden until
            // deferRetry or postponeRetry sets a new time, or completeRetry or abandonment deletes
            // it; logUnknownDelivery leaves it hidden.
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.claim-retry"), exception);
        }
    }

    /**
     * Package-private, with an explicit now supplied by the caller as the due cutoff.
     */
    synchronized List<RetryItem> loadRetries(int limit, long now) throws IOException {
        initialize();
        List<RetryItem> retries = new ArrayList<>();
        // Rows at attempt_count 5 or above are never returned, which matches the cutoff in
        // deferRetry. Rows at NEVER, whether claimed or of unknown outcome, fail the time test.
        // The earliest due rows come first, with ties broken by creation time.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, scheduled_message_id, account_id, from_email, "
                     + "recipient_email, subject, body, attempt_count "
                     + "FROM scheduled_recipient_retries "
                     + "WHERE next_attempt_at <= ? AND attempt_count < 5 "
                     + "ORDER BY next_attempt_at, created_at "
                     + "LIMIT ?")) {
            statement.setLong(1, now);
            // The limit is raised to at least 1, so 0 or -5 both load one row.
            statement.setInt(2, Math.max(1, limit));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    retries.add(new RetryItem(resultSet.getString("id"),
                            resultSet.getString("scheduled_message_id"),
                            resultSet.getString("account_id"),
                            resultSet.getString("from_email"),
                            resultSet.getString("recipient_email"),
                            resultSet.getString("subject"), resultSet.getString("body"),
                            resultSet.getInt("attempt_count")));
                }
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.load-retries"), exception);
        }
        // Unmodifiable snapshot.
        return List.copyOf(retries);
    }

    /** Removes a retry item and records the final successful delivery attempt. */
    public synchronized void completeRetry(RetryItem retry) throws IOException {
        // A null retry is ignored.
        if (retry == null) return;
        initialize();
        // The delete and the RETRIED log row commit together, so a successful retry is never
        // logged without leaving the queue, or the reverse. recipient_count is 1 because each row
        // is one recipient.
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM scheduled_recipient_retries WHERE id = ?")) {
                    delete.setString(1, retry.id());
                    delete.executeUpdate();
                }
                try (PreparedStatement log = connection.prepareStatement(
                        "INSERT INTO scheduled_message_log(scheduled_message_id, "
                        + "sent_at, recipient_count, status, error_message) "
                        + "VALUES (?, ?, 1, 'RETRIED', '')")) {
                    log.setString(1, retry.scheduledMessageId());
                    log.setLong(2, System.currentTimeMillis());
                    log.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.complete-retry"), exception);
        }
    }

    /** Schedules another attempt with exponential backoff, capped at 60 minutes. */
    public synchronized void deferRetry(RetryItem retry, String error) throws IOException {
        if (retry == null) return;
        initialize();
        // Attempts count from 0. attemptCount 3 gives nextAttempt 4; attemptCount 4 gives 5, which
        // abandons the retry.
        int nextAttempt = retry.attemptCount() + 1;
        if (nextAttempt >= 5) {
            // Out of attempts: drop the retry and log it as failed.
            abandonRetry(retry, error);
            return;
        }
        // The backoff doubles with each attempt: nextAttempt 1, 2, 3 and 4 give 2, 4, 8 and 16
        // minutes. The inner min limits the shift to 6, and the outer min bounds the result at 60
        // minutes.
        long delayMinutes = Math.min(60L, 1L << Math.min(nextAttempt, 6));
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE scheduled_recipient_retries SET attempt_count = ?, "
                     + "next_attempt_at = ?, last_error = ? WHERE id = ?")) {
            statement.setInt(1, nextAttempt);
            // Overwrites next_attempt_at, including a NEVER set by claimRetry, so the row becomes
            // due again after the delay. The raised attempt_count makes any copy loaded before
            // this call fail claimRetry.
            statement.setLong(2, System.currentTimeMillis() + delayMinutes * 60_000L);
            statement.setString(3, orEmpty(error));
            statement.setString(4, retry.id());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.defer-retry"), exception);
        }
    }

    /** Logs a retry attempt whose delivery outcome is unknown. */
    public synchronized void logUnknownDelivery(RetryItem retry) throws IOException {
        // Only a log row is added and the retry row is left as it is. A row claimed earlier
        // therefore keeps next_attempt_at at NEVER and is not loaded again.
        initialize();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO scheduled_message_log(scheduled_message_id, "
                     + "sent_at, recipient_count, status, error_message) "
                     + "VALUES (?, ?, 1, 'UNKNOWN', ?)")) {
            statement.setString(1, retry.scheduledMessageId());
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, Messages.get("scheduled.error.delivery-unknown"));
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.defer-retry"), exception);
        }
    }

    /**
     * Called only from deferRetry, which has already run initialize. The delete and the FAILED log
     * row commit together.
     */
    private void abandonRetry(RetryItem retry, String error) throws IOException {
        long now = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM scheduled_recipient_retries WHERE id = ?")) {
                    delete.setString(1, retry.id());
                    delete.executeUpdate();
                }
                try (PreparedStatement log = connection.prepareStatement(
                        "INSERT INTO scheduled_message_log(scheduled_message_id, "
                        + "sent_at, recipient_count, status, error_message) "
                        + "VALUES (?, ?, 1, 'FAILED', ?)")) {
                    log.setString(1, retry.scheduledMessageId());
                    log.setLong(2, now);
                    log.setString(3, Messages.get("scheduled.error.retry-exhausted"));
                    log.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.abandon-retry"), exception);
        }
    }

    /** Pushes a retry to a later cycle without increasing the attempt count. */
    public synchronized void postponeRetry(RetryItem retry) throws IOException {
        if (retry == null) return;
        initialize();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE scheduled_recipient_retries SET next_attempt_at = ? WHERE id = ?")) {
            // Sets the row due one minute from now, e.g. now 5_000_000 gives 5_060_000.
            // attempt_count is unchanged, so this delay does not count toward the limit of 5, and
            // a claimed row at NEVER becomes due again.
            statement.setLong(1, System.currentTimeMillis() + 60_000L);
            statement.setString(2, retry.id());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.defer-retry"), exception);
        }
    }

    /**
     * Recomputes the next run of enabled messages whose stored next run no
     * longer falls on their configured time of day.
     */
    public synchronized void reconcileSchedules(long now) throws IOException {
        initialize();
        // loadMessages re-enters the lock this thread already holds, which Java monitors allow;
        // the loop then works on that snapshot.
        for (ScheduledMessage message : loadMessages()) {
            // Messages with no stored next run are skipped, because the check compares that time.
            if (!message.isEnabled() || message.getNextRun() == null) continue;
            // Only a message whose next run does not land on its configured hour and minute is
            // recomputed, e.g. time "09:00" with a next run at 08:30 local time.
            if (isAtScheduledTime(message)) continue;
            // The replacement comes from the message's own recurrence, time, day and month, using
            // the caller's now. A null result leaves the stored next run unchanged.
            Long recalculatedNextRun = ScheduledMessage.computeNextRun(
                    message.getRecurrence(), message.getTime(),
                    message.getDay(), message.getMonth(), now);
            if (recalculatedNextRun == null) continue;
            // Each changed message is updated on its own connection without a surrounding
            // transaction, so a failure partway through keeps the updates already made.
            try (Connection connection = openConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "UPDATE scheduled_messages SET next_run_at = ?, updated_at = ? WHERE id = ?")) {
                statement.setLong(1, recalculatedNextRun);
                statement.setLong(2, now);
                statement.setString(3, message.getId());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw wrap(Messages.get("scheduledstore.error.reconcile-schedule"), exception);
            }
            LOG.info("Termin načrtovanega sporočila '" + message.getTemplateName()
                    + "' usklajen s spremenjenim urnikom");
        }
    }

    private boolean isAtScheduledTime(ScheduledMessage message) {
        // The 09:00 defaults match the schedule_time column default. They apply whenever time is
        // null or has no colon, and per part when a part does not parse.
        int scheduledHour = 9;
        int scheduledMinute = 0;
        if (message.getTime() != null && message.getTime().contains(":")) {
            // The -1 limit keeps trailing empty parts, so "09:" yields an empty second element
            // that falls back to minute 0. Likewise "14:xx" gives 14:00, ":30" gives 09:30 and
            // "7:5" gives 07:05.
            String[] parts = message.getTime().split(":", -1);
            try {
                scheduledHour = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {
            }
            try {
                scheduledMinute = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Compared in the JVM's default zone, the same zone countToday uses. Seconds are ignored,
        // so a next run at 09:00:30 still matches 09:00. The caller has already ruled out a null
        // next run.
        LocalDateTime nextRun = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(message.getNextRun()), ZoneId.systemDefault());
        return nextRun.getHour() == scheduledHour
                && nextRun.getMinute() == scheduledMinute;
    }

    public synchronized List<LogEntry> loadLog(String messageId) throws IOException {
        // A blank id returns an empty list before initialize, so it touches neither the file nor
        // the schema.
        if (messageId == null || messageId.isBlank()) return List.of();
        initialize();
        List<LogEntry> entries = new ArrayList<>();
        // Newest entries first, by sent_at.
        String sql = "SELECT sent_at, recipient_count, status, error_message FROM scheduled_message_log WHERE scheduled_message_id = ? ORDER BY sent_at DESC";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, messageId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(new LogEntry(
                            resultSet.getLong("sent_at"),
                            resultSet.getInt("recipient_count"),
                            resultSet.getString("status"),
                            resultSet.getString("error_message")
                    ));
                }
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.load-log"), exception);
        }
        return List.copyOf(entries);
    }

    public synchronized void recordFailure(String id, int failedRecipients, String error) throws IOException {
        if (id == null || id.isBlank()) return;
        initialize();
        // Unlike recordSuccess, a missing message does not stop the method; only the disabling
        // step is skipped.
        ScheduledMessage message = findMessage(id);
        long now = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try {
                if (message != null && message.getRecurrence() == ScheduledMessage.Recurrence.ONCE) {
                    try (PreparedStatement statement = connection.prepareStatement(
                            "UPDATE scheduled_messages SET is_enabled = 0, updated_at = ? WHERE id = ?")) {
                        statement.setLong(1, now);
                        statement.setString(2, id);
                        statement.executeUpdate();
                    }
                }
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO scheduled_message_log(scheduled_message_id, sent_at, recipient_count, status, error_message) VALUES (?, ?, ?, 'FAILED', ?)")) {
                    statement.setString(1, id);
                    statement.setLong(2, now);
                    // Here recipient_count carries the caller's number of failed recipients.
                    statement.setInt(3, failedRecipients);
                    statement.setString(4, orEmpty(error));
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.record-failure"), exception);
        }
    }

    public synchronized ScheduledMessage findMessage(String id) throws IOException {
        // Returns null for a blank id or when no row matches.
        if (id == null || id.isBlank()) return null;
        initialize();
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM scheduled_messages WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) return null;
                return readMessage(resultSet);
            }
        } catch (SQLException exception) {
            throw wrap(Messages.get("scheduledstore.error.read-message"), exception);
        }
    }

    private Long nextRun(ScheduledMessage message, long now) {
        // Delegates the calculation to ScheduledMessage.computeNextRun with the message and the
        // given time.
        return ScheduledMessage.computeNextRun(message, now);
    }

    // ── Serialization helpers ──────────────────────────────────────

    private ScheduledMessage readMessage(ResultSet resultSet) throws SQLException {
        // Nullable integer columns are tested with getObject first, because getInt and getLong
        // return 0 for SQL NULL. An unknown schedule_type makes Recurrence.valueOf throw
        // IllegalArgumentException.
        return new ScheduledMessage(
                resultSet.getString("id"),
                resultSet.getString("template_name"),
                parseRecipients(resultSet.getString("recipient_contact_ids")),
                resultSet.getString("account_id"),
                resultSet.getString("from_email"),
                resultSet.getString("subject"),
                resultSet.getString("body"),
                ScheduledMessage.Recurrence.valueOf(resultSet.getString("schedule_type")),
                resultSet.getString("schedule_time"),
                resultSet.getObject("schedule_day") != null ? resultSet.getInt("schedule_day") : null,
                resultSet.getObject("schedule_month") != null ? resultSet.getInt("schedule_month") : null,
                resultSet.getObject("last_run_at") != null ? resultSet.getLong("last_run_at") : null,
                resultSet.getObject("next_run_at") != null ? resultSet.getLong("next_run_at") : null,
                resultSet.getInt("is_enabled") == 1,
                resultSet.getLong("created_at"),
                resultSet.getLong("updated_at")
        );
    }

    private static String toJsonArray(List<String> ids) {
        // A null or empty list becomes "[]", the column default. Each id is wrapped in double
        // quotes with embedded quotes backslash-escaped, e.g. ids a and b become ["a","b"].
        if (ids == null || ids.isEmpty()) return "[]";
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < ids.size(); index++) {
            if (index > 0) builder.append(",");
            builder.append("\"").append(ids.get(index).replace("\"", "\\\"")).append("\"");
        }
        builder.append("]");
        return builder.toString();
    }

    private static List<String> parseRecipients(String json) {
        // Parses without a JSON library: it removes every bracket, splits on commas and strips
        // every double quote. For example, ["a", "b"] gives a and b, and empty pieces, as in [,a],
        // are dropped.
        if (json == null || json.isBlank() || "[]".equals(json.strip())) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        String cleaned = json.strip().replace("[", "").replace("]", "");
        for (String part : cleaned.split(",")) {
            String value = part.strip().replace("\"", "").trim();
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return List.copyOf(result);
    }

    private static String orEmpty(String value) {
        // NOT NULL text columns receive an empty string instead of null.
        return value == null ? "" : value;
    }

    private Connection openConnection() throws SQLException {
        // A new connection on each call; every caller closes it with try-with-resources.
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath);
        try {
            // Permissions are restricted after opening because opening can create the database
            // file. On failure the connection is closed here, since the caller never receives it,
            // and the IOException travels inside a SQLException so callers' handlers report it.
            FileOps.restrictAccess(databasePath);
        } catch (IOException exception) {
            connection.close();
            throw new SQLException(exception);
        }
        try (Statement statement = connection.createStatement()) {
            // foreign_keys is a per-connection setting in SQLite, so the ON DELETE CASCADE clauses
            // act only because every connection sets it. busy_timeout waits up to 5000 ms for a
            // lock instead of failing at once.
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA busy_timeout = 5000");
            // WAL mode is stored in the database file and lets readers proceed during a write. It
            // creates the -wal and -shm files whose permissions initialize restricts.
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
        }
        return connection;
    }

    private static IOException wrap(String message, SQLException exception) {
        // Every database error leaves the class as an IOException with a localized message and the
        // SQLException as its cause.
        return new IOException(message, exception);
    }

    // ── Log entries and retry items ───────────────────────────────

    public record LogEntry(
            long sentAt, int recipientCount, String status, String errorMessage
    ) {}

    /**
     * Snapshot of one retry row. attemptCount is the value at load time, and claimRetry uses it as
     * its optimistic check.
     */
    public record RetryItem(String id, String scheduledMessageId, String accountId,
            String fromEmail, String recipientEmail, String subject, String body,
            int attemptCount) {}
}
