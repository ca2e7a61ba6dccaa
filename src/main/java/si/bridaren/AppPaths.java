/*
 * Finds the running jar, the current JVM's java launchers and the Windows AppData folders, and
 * quotes values for shell and PowerShell command text. A caller builds a launch command from
 * jarPath and javaExecutable, quotes each part with the quoter for its target shell, and on
 * Windows can pass a script to runPowerShell. The data command is tested with isDataCommand before
 * runDataCommand prints AppDirs.dataDirectory.
 */
package si.bridaren;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Locale;

import si.bridaren.config.AppDirs;
import si.bridaren.messages.Messages;

/**
 * Where the program and its platform folders are, quoting for launch commands, and the data
 * command: `--data-dir` alone prints the data directory.
 */
public final class AppPaths {
    private static final String DATA_DIR_OPTION = "--data-dir";

    private AppPaths() {
    }

    /**
     * Only a list of exactly one argument equal to --data-dir counts; null, empty or extra
     * arguments do not.
     */
    public static boolean isDataCommand(String[] args) {
        return args != null && args.length == 1 && DATA_DIR_OPTION.equals(args[0]);
    }

    public static int runDataCommand(String[] args) {
        if (!isDataCommand(args)) {
            // Exit status 2 marks arguments that are not the data command.
            return 2;
        }
        System.out.println(AppDirs.dataDirectory());
        return 0;
    }

    /** The running jar. Run from a classes folder, there is no jar to start, which is an error. */
    public static Path jarPath() throws IOException, URISyntaxException {
        CodeSource source = AppPaths.class.getProtectionDomain().getCodeSource();
        Path location = source == null ? null : Path.of(source.getLocation().toURI());
        // A null code source also ends here, as does any location that is not a regular file.
        if (location == null || !Files.isRegularFile(location)) {
            throw new IOException(Messages.get("apppaths.error.not-a-jar"));
        }
        return location.toAbsolutePath().normalize();
    }

    public static Path javaExecutable() {
        // java.home is the running JVM, so a relaunch uses the same runtime.
        return Path.of(System.getProperty("java.home"), "bin", isWindows() ? "java.exe" : "java");
    }

    public static Path javawExecutable() {
        return Path.of(System.getProperty("java.home"), "bin", "javaw.exe");
    }

    public static Path roamingAppDataDir() {
        return envDir("APPDATA", "Roaming");
    }

    public static Path localAppDataDir() {
        return envDir("LOCALAPPDATA", "Local");
    }

    /** POSIX single quotes, as desktop-entry Exec lines are split shell-style. */
    public static String shellQuote(String value) {
        // Each quote closes the string, adds an escaped quote and reopens it: it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String powershellQuote(String value) {
        // Inside PowerShell single quotes a quote is doubled: it's becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    /** Runs the script and waits; a non-zero exit is an IOException. */
    public static void runPowerShell(String script) throws IOException {
        // Output and errors share one discarded stream, so the child never blocks on a full pipe
        // while waitFor runs.
        Process process = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            int code = process.waitFor();
            if (code != 0) {
                throw new IOException(Messages.get("apppaths.error.powershell", code));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and stops the child before the interruption is reported
            // as an IOException.
            Thread.currentThread().interrupt();
            process.destroy();
            throw new IOException(ex);
        }
    }

    private static Path envDir(String variable, String fallback) {
        String value = System.getenv(variable);
        // A variable that is set but blank falls back to the user.home path, just as an unset one
        // does.
        if (value != null && !value.isBlank()) {
            return Path.of(value);
        }
        return Path.of(System.getProperty("user.home"), "AppData", fallback);
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
