/*
 * Makes sure the data directory exists, once per JVM, before anything is stored in it.
 */
package si.bridaren.config;

import java.io.IOException;

/**
 * Application-wide start-up configuration: makes sure the data directory exists once per JVM.
 * No setting forbids the network, so requireNetworkAccess only loads.
 */
public final class AppConfig {
    private static volatile boolean loaded;

    private AppConfig() {
    }

    public static synchronized void ensureLoaded() throws IOException {
        if (!loaded) {
            FileOps.ensureDirectory(AppDirs.dataDirectory());
            // Set only after the directory call succeeds, so a failure is retried on the next
            // call.
            loaded = true;
        }
    }

    public static void requireNetworkAccess() throws IOException {
        ensureLoaded();
    }
}
