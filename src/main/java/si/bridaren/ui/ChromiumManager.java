/*
 * Starts one embedded Chromium runtime through JCEF on a background daemon thread and shuts it
 * down in a fixed order. initialize and shutdown are synchronized and each creates its future only
 * once, so all callers share one start and one close. Callers register cleanup actions, each with
 * a future that completes when that cleanup is finished. shutdown runs those actions on the event
 * thread, waits for their futures, then disposes the app and polls until it reports termination. A
 * JVM shutdown hook, added once the app is built, waits up to 8 seconds for that sequence.
 */
package si.bridaren.ui;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import me.friwi.jcefmaven.CefAppBuilder;

import org.cef.CefApp;
import org.cef.CefSettings;

import si.bridaren.config.AppDirs;

final class ChromiumManager {

    private static final String CHROMIUM_VERSION = "146.0.10";

    /**
     * Both futures are read and set only under the class lock in initialize and shutdown.
     */
    private static CompletableFuture<CefApp> appFuture;
    private static CompletableFuture<Void> closeFuture;
    /**
     * Maps each cleanup action to the future that completes when it is done; entries remove
     * themselves on completion.
     */
    private static final ConcurrentHashMap<Runnable, CompletableFuture<Void>> pendingTasks =
            new ConcurrentHashMap<>();

    private ChromiumManager() {
    }

    static synchronized CompletableFuture<CefApp> initialize() {
        if (appFuture != null) {
            return appFuture;
        }
        appFuture = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                CefAppBuilder builder = new CefAppBuilder();
                // The install directory is keyed by CHROMIUM_VERSION, so different versions do not
                // share files.
                builder.setInstallDir(AppDirs.dataDirectory()
                        .resolve("chromium").resolve(CHROMIUM_VERSION).toFile());
                builder.setMirrors(List.of());
                builder.setProgressHandler((state, percent) -> {
                });
                // These switches turn off background network traffic, component updates, sync,
                // proxy use, the crash reporter and the GPU.
                builder.addJcefArgs("--disable-background-networking", "--disable-component-update",
                        "--disable-sync", "--no-proxy-server", "--disable-breakpad", "--disable-gpu");
                builder.getCefSettings().windowless_rendering_enabled = true;
                builder.getCefSettings().log_severity = CefSettings.LogSeverity.LOGSEVERITY_DISABLE;
                // An empty cache path keeps the browser cache in memory, and each start gets a new
                // temporary directory as its root cache.
                builder.getCefSettings().cache_path = "";
                builder.getCefSettings().root_cache_path = Files.createTempDirectory(
                        "bridaren-chromium-profile-").toAbsolutePath().toString();

                CefApp app = builder.build();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        shutdown().get(8, TimeUnit.SECONDS);
                    } catch (Exception ignored) {
                    }
                }, "bridaren-chromium-close"));
                appFuture.complete(app);
            } catch (Exception | LinkageError e) {
                appFuture.completeExceptionally(e);
            }
        }, "bridaren-chromium-init");
        thread.setDaemon(true);
        thread.start();
        return appFuture;
    }

    static void trackView(MessageView view, CompletableFuture<Void> done) {
        track(view::dispose, done);
    }

    /**
     * Keys are the Runnable instances, so each method reference made by trackView is a separate
     * entry. If done is already complete, the entry is removed at once.
     */
    static void track(Runnable cleanup, CompletableFuture<Void> done) {
        pendingTasks.put(cleanup, done);
        done.whenComplete((ignored, error) -> pendingTasks.remove(cleanup));
    }

    static synchronized CompletableFuture<Void> shutdown() {
        if (closeFuture != null) {
            return closeFuture;
        }
        closeFuture = new CompletableFuture<>();
        // Without a prior initialize there is nothing to close.
        if (appFuture == null) {
            closeFuture.complete(null);
            return closeFuture;
        }
        appFuture.whenComplete((app, error) -> {
            // A failed start counts as closed, not as an error.
            if (error != null) {
                closeFuture.complete(null);
                return;
            }
            SwingUtilities.invokeLater(() -> {
                // jcefmaven's own exit hook may already be disposing the app and every client;
                // disposing a client again then shuts CEF down twice, which crashes the JVM.
                if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
                    closeFuture.complete(null);
                    return;
                }
                // Run every registered cleanup and wait for all of them before disposing the app
                Map<Runnable, CompletableFuture<Void>> tasks = Map.copyOf(pendingTasks);
                tasks.keySet().forEach(Runnable::run);
                // If any task fails or the 5-second timeout passes, closeFuture fails and the app
                // is never disposed.
                CompletableFuture.allOf(tasks.values().toArray(CompletableFuture[]::new))
                        .orTimeout(5, TimeUnit.SECONDS)
                        .whenComplete((ignored, taskError) -> {
                            if (taskError != null) {
                                closeFuture.completeExceptionally(taskError);
                                return;
                            }
                            // The completion callback can run on a pool or timeout thread, so
                            // disposal is moved back to the event thread.
                            SwingUtilities.invokeLater(() -> {
                                app.dispose();
                                // Checks every 30 ms and completes closeFuture only once the state
                                // reaches TERMINATED.
                                Timer poll = new Timer(30, event -> {
                                    if (CefApp.getState() == CefApp.CefAppState.TERMINATED) {
                                        ((Timer) event.getSource()).stop();
                                        closeFuture.complete(null);
                                    }
                                });
                                poll.start();
                            });
                        });
            });
        });
        return closeFuture;
    }
}
