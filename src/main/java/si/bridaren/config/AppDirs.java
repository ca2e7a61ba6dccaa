/*
 * Works out the private data directory from os.name, user.home and the platform's environment
 * variable, recomputed on every call so later changes are picked up; the other accessors are
 * aliases.
 */
package si.bridaren.config;

import java.nio.file.Path;
import java.util.Locale;

/**
 * The one private data directory: Linux ${XDG_DATA_HOME:-~/.local/share}/bridaRen, macOS
 * ~/Library/Application Support/bridaRen, Windows %LOCALAPPDATA%/bridaRen. Every name below
 * returns that same directory.
 */
public final class AppDirs {
    private static final String APP_DIR = "bridaRen";

    private AppDirs() {
    }

    public static Path dataDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path home = Path.of(System.getProperty("user.home", "."));
        if (os.contains("win")) {
            String local = System.getenv("LOCALAPPDATA");
            // Windows is checked before macOS; a blank LOCALAPPDATA falls back as an unset one
            // does.
            Path base = local == null || local.isBlank() ? home.resolve("AppData").resolve("Local") : Path.of(local);
            return base.resolve(APP_DIR);
        }
        if (os.contains("mac")) {
            return home.resolve("Library").resolve("Application Support").resolve(APP_DIR);
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        // Example: XDG_DATA_HOME=/data gives /data/bridaRen; with it unset the result is
        // ~/.local/share/bridaRen.
        Path base = xdg == null || xdg.isBlank() ? home.resolve(".local").resolve("share") : Path.of(xdg);
        return base.resolve(APP_DIR);
    }

    public static Path baseDir() {
        return dataDirectory();
    }

    public static Path dataDir() {
        return dataDirectory();
    }

    public static Path configDirectory() {
        return dataDirectory();
    }
}
