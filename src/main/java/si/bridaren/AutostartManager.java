/*
 * Installs or removes a per-user login entry that launches the running jar, picking by the os.name
 * property between a Linux autostart desktop file, a Windows Startup-folder shortcut and a macOS
 * LaunchAgent plist. apply reduces the requested mode to window, tray or none, and the platform
 * method then writes the entry (adding -b for tray) or deletes it. Ownership is tracked by a
 * marker: text inside the desktop file or plist, and on Windows a separate marker file. An
 * existing entry without the marker is reported as a conflict and is never overwritten or deleted.
 */
package si.bridaren;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;

import si.bridaren.config.FileOps;
import si.bridaren.messages.Messages;

public final class AutostartManager {
    private static final String NATIVE_ACCESS_ARG = "--enable-native-access=ALL-UNNAMED";
    private static final String LINUX_DESKTOP_FILE = "bridaRen.desktop";
    private static final String DESKTOP_MANAGED_MARKER = "X-bridaRen-Managed=true";
    private static final String WINDOWS_LINK_NAME = "bridaRen-autostart.lnk";
    private static final String WINDOWS_MARKER_FILE = "bridaRen-autostart-managed";
    private static final String MAC_PLIST_FILE = "si.bridaren.autostart.plist";
    private static final String MAC_MANAGED_MARKER = "X-bridaRen-Managed=true";

    private AutostartManager() {
    }

    /**
     * An operating system that matches none of the three checks is accepted only for mode none;
     * for example "tray" there throws the unsupported-autostart IOException.
     */
    public static void apply(String mode) throws IOException, URISyntaxException {
        String normalizedMode = normalizeMode(mode);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("linux")) {
            applyLinux(normalizedMode);
        } else if (os.contains("win")) {
            applyWindows(normalizedMode);
        } else if (os.contains("mac")) {
            applyMac(normalizedMode);
        } else if (!"none".equals(normalizedMode)) {
            throw new IOException(Messages.get("settings.autostart-unsupported"));
        }
    }

    /**
     * The entry lives in $XDG_CONFIG_HOME/autostart, or ~/.config/autostart when that variable is
     * unset. Mode none deletes the file only if it carries the managed marker.
     */
    private static void applyLinux(String mode) throws IOException, URISyntaxException {
        Path desktopFile = userConfigDir().resolve("autostart").resolve(LINUX_DESKTOP_FILE);
        if ("none".equals(mode)) {
            removeIfContains(desktopFile, DESKTOP_MANAGED_MARKER);
            return;
        }
        Path jar = AppPaths.jarPath();
        Path javaBin = AppPaths.javaExecutable();
        // Both paths are shell-quoted so a path containing spaces stays one argument in the Exec
        // line, and the native-access flag goes to the JVM before -jar.
        String command = AppPaths.shellQuote(javaBin.toString()) + " " + NATIVE_ACCESS_ARG
                + " -jar " + AppPaths.shellQuote(jar.toString());
        if ("tray".equals(mode)) {
            command += " -b";
        }
        // The marker line is written into the entry itself, so later runs recognise the file as
        // their own and may replace or delete it.
        String content = "[Desktop Entry]\n"
                + "Type=Application\n"
                + "Name=bridaRen\n"
                + "Exec=" + command + "\n"
                + "Terminal=false\n"
                + "StartupNotify=false\n"
                + "X-GNOME-Autostart-enabled=true\n"
                + DESKTOP_MANAGED_MARKER + "\n";
        writeManagedFile(desktopFile, content, DESKTOP_MANAGED_MARKER);
    }

    /**
     * A binary .lnk cannot hold the text marker, so ownership comes from a marker file under local
     * app data. A marker file beside the shortcut in the Startup folder is also accepted as proof
     * of ownership.
     */
    private static void applyWindows(String mode) throws IOException, URISyntaxException {
        Path startupDir = AppPaths.roamingAppDataDir()
                .resolve("Microsoft/Windows/Start Menu/Programs/Startup");
        Path shortcut = startupDir.resolve(WINDOWS_LINK_NAME);
        Path marker = windowsMarkerPath();
        Path legacyMarker = startupDir.resolve("." + WINDOWS_MARKER_FILE);
        boolean ownedByApplication = hasManagedMarker(marker) || hasManagedMarker(legacyMarker);
        if ("none".equals(mode)) {
            if (ownedByApplication) {
                // A symbolic link in the shortcut's place is left alone even when owned. The
                // Startup-folder marker is then removed whenever it holds the marker text,
                // whatever the mode decided.
                if (!Files.isSymbolicLink(shortcut)) Files.deleteIfExists(shortcut);
                Files.deleteIfExists(marker);
            }
            removeWindowsMarker(legacyMarker);
            return;
        }
        // Both checks are needed because Files.exists follows links and reports false for a
        // dangling link, which would otherwise be overwritten.
        if (Files.exists(shortcut) || Files.isSymbolicLink(shortcut)) {
            if (!ownedByApplication) {
                throw new IOException(Messages.get("settings.autostart-conflict"));
            }
        }
        Path jar = AppPaths.jarPath();
        Path javawBin = AppPaths.javawExecutable();
        Files.createDirectories(startupDir);
        // The jar path is wrapped in double quotes inside Arguments so spaces in it stay one
        // argument. The whole string is then PowerShell-quoted as a single literal.
        String argumentsValue = NATIVE_ACCESS_ARG + " -jar \"" + jar + "\""
                + ("tray".equals(mode) ? " -b" : "");
        // The shortcut is created through the WScript.Shell COM object, and every path or argument
        // inserted into the script passes through powershellQuote.
        String script = "$shell=New-Object -ComObject WScript.Shell;"
                + "$shortcut=$shell.CreateShortcut(" + AppPaths.powershellQuote(shortcut.toString()) + ");"
                + "$shortcut.TargetPath=" + AppPaths.powershellQuote(javawBin.toString()) + ";"
                + "$shortcut.Arguments=" + AppPaths.powershellQuote(argumentsValue) + ";"
                + "$shortcut.WorkingDirectory=" + AppPaths.powershellQuote(jar.getParent().toString()) + ";"
                + "$shortcut.Description='bridaRen automatic startup';"
                + "$shortcut.Save();";
        AppPaths.runPowerShell(script);
        // The marker is written only after runPowerShell returns, so if that call throws, no
        // marker claims a shortcut this run did not create.
        FileOps.writeAtomically(marker, (WINDOWS_MARKER_FILE + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        // Once the local app data marker exists, the Startup-folder marker is dropped so ownership
        // is recorded in one place.
        removeWindowsMarker(legacyMarker);
    }

    private static Path windowsMarkerPath() {
        return AppPaths.localAppDataDir().resolve("bridaRen").resolve("." + WINDOWS_MARKER_FILE);
    }

    /**
     * Deletes the file only when it contains the marker text, so an unrelated file with that name
     * is kept.
     */
    private static void removeWindowsMarker(Path legacyMarker) throws IOException {
        if (hasManagedMarker(legacyMarker)) Files.deleteIfExists(legacyMarker);
    }

    /**
     * The plist goes to ~/Library/LaunchAgents under the user.home property.
     */
    private static void applyMac(String mode) throws IOException, URISyntaxException {
        Path plist = Path.of(System.getProperty("user.home"), "Library", "LaunchAgents", MAC_PLIST_FILE)
                .toAbsolutePath()
                .normalize();
        if ("none".equals(mode)) {
            removeIfContains(plist, MAC_MANAGED_MARKER);
            return;
        }
        Path jar = AppPaths.jarPath();
        Path javaBin = AppPaths.javaExecutable();
        // Each program argument is a separate string element, so only XML escaping is needed and
        // no shell quoting.
        StringBuilder content = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"")
                .append(" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
                .append("<plist version=\"1.0\"><dict>\n")
                .append("<key>Label</key><string>si.bridaren.autostart</string>\n")
                .append("<key>ProgramArguments</key><array>\n")
                .append(xmlEscape(javaBin.toString()))
                .append(xmlEscape(NATIVE_ACCESS_ARG))
                .append(xmlEscape("-jar"))
                .append(xmlEscape(jar.toString()));
        if ("tray".equals(mode)) content.append(xmlEscape("-b"));
        content.append("</array>\n")
                .append("<key>RunAtLoad</key><true/>\n")
                .append("<!-- ").append(MAC_MANAGED_MARKER).append(" -->\n")
                .append("</dict></plist>\n");
        writeManagedFile(plist, content.toString(), MAC_MANAGED_MARKER);
    }

    /**
     * Matching is exact and case-sensitive: null, "Tray" or "" all become none, which removes the
     * entry.
     */
    private static String normalizeMode(String mode) {
        return switch (mode == null ? "" : mode) {
            case "window" -> "window";
            case "tray" -> "tray";
            default -> "none";
        };
    }

    /**
     * Refuses to replace any file or link at the path that lacks the marker. After the atomic
     * write, permissions are set to rw-r--r-- where the file system has a POSIX view;
     * UnsupportedOperationException from that step is ignored.
     */
    private static void writeManagedFile(Path file, String content, String marker) throws IOException {
        if ((Files.exists(file) || Files.isSymbolicLink(file)) && !fileContains(file, marker)) {
            throw new IOException(Messages.get("settings.autostart-conflict"));
        }
        FileOps.writeAtomically(file, content.getBytes(StandardCharsets.UTF_8));
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            try {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
            } catch (UnsupportedOperationException ignored) {
            }
        }
    }

    /**
     * Symbolic links, directories and missing paths count as not containing the marker, and so
     * does a read failure. An unreadable file is therefore treated as foreign: writing over it is
     * a conflict and removal keeps it.
     */
    private static boolean fileContains(Path file, String marker) {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)) return false;
        try {
            return Files.readString(file, StandardCharsets.UTF_8).contains(marker);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void removeIfContains(Path file, String marker) throws IOException {
        if (fileContains(file, marker)) Files.deleteIfExists(file);
    }

    /**
     * Same checks as fileContains, but looks for the text that applyWindows writes into its marker
     * file.
     */
    private static boolean hasManagedMarker(Path file) {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)) return false;
        try {
            return Files.readString(file, StandardCharsets.UTF_8).contains(WINDOWS_MARKER_FILE);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Wraps the value in a plist string element. The ampersand is replaced first so entities added
     * later are not escaped again, e.g. "a<b" becomes "<string>a&lt;b</string>".
     */
    private static String xmlEscape(String value) {
        return "<string>" + value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
                + "</string>\n";
    }

    /**
     * A non-blank XDG_CONFIG_HOME wins; otherwise, with user.home /home/a, the result is
     * /home/a/.config.
     */
    private static Path userConfigDir() {
        String configured = System.getenv("XDG_CONFIG_HOME");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.home"), ".config").toAbsolutePath().normalize();
    }
}
