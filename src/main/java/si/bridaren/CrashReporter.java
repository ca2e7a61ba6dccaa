/*
 * Mutes JDK logging and the standard streams, keeping stdout when asked, while holding on to the
 * original stderr. Uncaught exceptions from any thread are then printed there as a class-name and
 * stack-trace chain.
 */
package si.bridaren;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class CrashReporter {
    /**
     * Captured when the class initialises, before silenceOutput swaps System.err, so reports still
     * reach the real error stream. It also serves as the lock that keeps concurrent reports from
     * interleaving.
     */
    private static final PrintStream stderr = System.err;

    private CrashReporter() {
    }

    public static void silenceOutput(boolean keepStdout) {
        LogManager.getLogManager().reset();
        Logger.getLogger("").setLevel(Level.OFF);
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        if (!keepStdout) System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> reportUnhandled(failure));
    }

    public static void reportUnhandled(Throwable failure) {
        synchronized (stderr) {
            stderr.println("bridaRen: unhandled failure");
            printChain(failure, "", Collections.newSetFromMap(new IdentityHashMap<>()));
            stderr.flush();
        }
    }

    /**
     * Prints class names and frames but not exception messages. The identity set stops repeats and
     * cycles: a cause pointing back to an earlier throwable ends the recursion. Suppressed
     * throwables are printed before the cause.
     */
    private static void printChain(Throwable failure, String prefix, Set<Throwable> seen) {
        if (failure == null || !seen.add(failure)) return;
        stderr.println(prefix + failure.getClass().getName());
        for (StackTraceElement element : failure.getStackTrace()) {
            stderr.println("\tat " + element);
        }
        for (Throwable suppressed : failure.getSuppressed()) {
            printChain(suppressed, "Suppressed: ", seen);
        }
        printChain(failure.getCause(), "Caused by: ", seen);
    }
}
