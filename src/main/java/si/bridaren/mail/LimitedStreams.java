/*
 * Reads an InputStream fully into memory under a byte limit, closing it afterwards and stopping if
 * the thread is interrupted. MAX_BYTES bounds every caller's limit by the heap size.
 */
package si.bridaren.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import si.bridaren.messages.Messages;

/** Bounded, cancellable stream reads. */
public final class LimitedStreams {
    /** Default cap: 256 MiB or an eighth of the maximum heap, whichever is smaller. */
    public static final int MAX_BYTES = (int) Math.min(
            256L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8);

    private LimitedStreams() {}

    /** Closes the stream and rejects payloads above limitBytes (capped by MAX_BYTES). */
    public static byte[] readLimited(InputStream input, int limitBytes) throws IOException {
        final int limit = Math.min(limitBytes, MAX_BYTES);
        // A negative limit is rejected before reading, while a limit of zero accepts only an empty
        // stream.
        if (limit < 0) throw new Limits.TooLargeException();
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream(
                     Math.min(limit, 8 * 1024))) {
            final byte[] buffer = new byte[8 * 1024];
            int total = 0;
            while (true) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException(Messages.get("security.read-cancelled"));
                // At most limit - total + 1 bytes are requested, so one extra byte is enough to
                // detect an overflow; for example, with limit 10 and total 8, three bytes are
                // asked for, and if all three arrive, total becomes 11 and the read fails; long
                // math avoids overflow near Integer.MAX_VALUE.
                int chunk = source.read(buffer, 0, (int) Math.min(buffer.length, (long) limit - total + 1));
                if (chunk < 0) return output.toByteArray();
                if ((total += chunk) > limit) throw new Limits.TooLargeException();
                output.write(buffer, 0, chunk);
            }
        }
    }
}
