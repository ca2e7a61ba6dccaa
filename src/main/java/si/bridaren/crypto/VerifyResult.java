package si.bridaren.crypto;

/** Verification status for signed document messages. */
public enum VerifyResult {
    /**
     * Reordering these constants changes their ordinal() values and compareTo order.
     */
    NONE,
    VALID,
    INVALID,
    UNKNOWN_KEY
}
