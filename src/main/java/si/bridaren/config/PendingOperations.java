/*
 * Declares the queue of deferred mail operations and its status values. An operation is enqueued
 * with an optional due time and handed out by dueOperations once it is due and the queue is not
 * paused. It ends through markDone (it leaves the queue), markFailed (the attempt is counted and
 * it is retried at nextAttemptAt) or discard. A MOVE_TO_LOCAL passes through markLocalCopyReady
 * between copying the message locally and deleting it remotely, and isLocalCopyReady is the shared
 * test for that middle state.
 */
package si.bridaren.config;

import java.io.IOException;
import java.util.List;

/**
 * The queue of mail operations that wait for the server or for their time. Pausing stops
 * dueOperations from handing anything out; the operations stay queued.
 */
public interface PendingOperations {
    /**
     * Statuses are plain strings in PendingOperation.status and are compared with equals, as
     * isLocalCopyReady does.
     */
    String STATUS_PENDING = "PENDING";
    /** A MOVE_TO_LOCAL whose message is already in the local cache; the remote delete may run. */
    String STATUS_LOCAL_COPY_READY = "LOCAL_COPY_READY";
    String STATUS_FAILED = "FAILED";

    /** Each name needs a pendingops.type.NAME key. */
    enum PendingOperationType {
        MOVE_TO_LOCAL,
        /** A composed message sent when nextAttemptAt is reached; payload holds the message. */
        SEND_LATER
    }

    /** nextAttemptAt is epoch milliseconds, or null when the operation may run at once. */
    record PendingOperation(long id, String accountId, PendingOperationType operationType,
                            String folder, String messageUid, String targetFolder, String status,
                            int attempts, Long nextAttemptAt, String error, String payload) {
    }

    /**
     * Null-safe. Only a MOVE_TO_LOCAL qualifies, so a SEND_LATER carrying the same status string
     * is never treated as ready.
     */
    static boolean isLocalCopyReady(PendingOperation operation) {
        return operation != null
                && operation.operationType() == PendingOperationType.MOVE_TO_LOCAL
                && STATUS_LOCAL_COPY_READY.equals(operation.status());
    }

    /** Queues an operation due at dueAt (null: now) and returns its id. */
    long enqueue(String accountId, PendingOperationType type, String folder, String messageUid,
                 String targetFolder, Long dueAt, String payload) throws IOException;

    /** Every queued operation, oldest first. */
    List<PendingOperation> listOperations() throws IOException;

    /** Operations whose time has come at nowMillis; empty while the queue is paused. */
    List<PendingOperation> dueOperations(long nowMillis) throws IOException;

    void markLocalCopyReady(long id) throws IOException;

    /** A finished operation leaves the queue. */
    void markDone(long id) throws IOException;

    /** Counts the attempt, keeps the error and sets the next attempt (null: at once). */
    void markFailed(long id, String error, Long nextAttemptAt) throws IOException;

    boolean isPaused() throws IOException;

    void setPaused(boolean paused) throws IOException;

    /** Failed operations become due at once. */
    void retryNow() throws IOException;

    void discard(long id) throws IOException;
}
