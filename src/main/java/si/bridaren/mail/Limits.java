/*
 * Defines the size-limit failure as an IOException carrying the localised security.too-large text,
 * so callers handle it with their other I/O errors.
 */
package si.bridaren.mail;

import java.io.IOException;

import si.bridaren.messages.Messages;

/** Size limit failures shared by the stream and fetch helpers. */
public final class Limits {
    private Limits() {}

    /** Thrown when content is larger than the allowed limit. */
    public static final class TooLargeException extends IOException {
        public TooLargeException() {
            super(Messages.get("security.too-large"));
        }
    }
}
