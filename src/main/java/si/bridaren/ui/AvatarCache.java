/*
 * Loads avatar images off the Swing thread, shrinks them to fit a requested square bound and keeps
 * them in memory for painting. Callers read getIcon and, on a miss, call load with a callback. The
 * first request for a path and size queues a decode on the loader executor, and later requests for
 * the same key join its waiter list. The result is applied on the event thread, which stores the
 * icon or marks the path missing and then runs the waiters. State is shared through an LRU icon
 * cache keyed by path and size, an LRU set of failed paths, and the waiter map guarded by its own
 * lock.
 */
package si.bridaren.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import si.bridaren.config.ThreadPools;
import si.bridaren.mail.ContentValidator;
import si.bridaren.mail.LimitedStreams;

final class AvatarCache {
    private static final int MAX_ICONS = 512;
    private static final int MAX_MISSING = 4096;
    private static final int MAX_PENDING = 128;
    private static final int MAX_WAITERS = 32;
    /**
     * Access-ordered LinkedHashMap: each get moves an entry to the newest end, and
     * removeEldestEntry evicts the least recently used icon once more than MAX_ICONS are held.
     * Because reads reorder the map, gets must also go through the synchronized wrapper.
     */
    private static final Map<String, ImageIcon> icons = Collections.synchronizedMap(
            new LinkedHashMap<String, ImageIcon>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ImageIcon> eldest) {
                    return size() > MAX_ICONS;
                }
            });
    /**
     * Keyed by path alone, so one failed decode blocks every size of that path. The same
     * access-order eviction caps it at MAX_MISSING entries.
     */
    private static final Set<String> missingKeys = Collections.synchronizedSet(
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > MAX_MISSING;
                }
            }));

    /**
     * Maps a cache key to the callbacks waiting on its in-flight decode. It is only touched inside
     * synchronized (pendingCallbacks), and an entry exists while its decode is queued or running.
     */
    private static final Map<String, List<Runnable>> pendingCallbacks = new HashMap<>();
    /**
     * Threads are daemons, so a queued decode never keeps the JVM alive. A rejected submit is
     * handled in load.
     */
    private static final ExecutorService loaderExecutor = ThreadPools.newBoundedExecutor(1,
            AvatarCache.MAX_ICONS,
            runnable -> {
                Thread thread = new Thread(runnable, "bridaren-avatar-loader");
                thread.setDaemon(true);
                return thread;
            });

    private AvatarCache() {
    }

    /**
     * Returns null when the icon is not cached yet; a hit also marks the entry as recently used.
     */
    static ImageIcon getIcon(String avatarPath, int size) {
        return icons.get(cacheKey(avatarPath, size));
    }

    /**
     * Checks the path only, not the size, which matches how failures are recorded.
     */
    static boolean isMissing(String avatarPath) {
        return missingKeys.contains(avatarPath);
    }

    /**
     * Does nothing for a null, blank or known-missing path, so the callback never runs in those
     * cases. A cached key still gets its callback, but later on the event thread rather than
     * inline.
     */
    static void load(String avatarPath, int size, Runnable onLoaded) {
        if (avatarPath == null || avatarPath.isBlank() || missingKeys.contains(avatarPath)) {
            return;
        }
        String key = cacheKey(avatarPath, size);
        if (icons.containsKey(key)) {
            SwingUtilities.invokeLater(onLoaded);
            return;
        }
        boolean submit = false;
        synchronized (pendingCallbacks) {
            List<Runnable> waiters = pendingCallbacks.get(key);
            if (waiters != null) {
                // A load for this key is already running; wait for it
                if (waiters.size() < MAX_WAITERS && !waiters.contains(onLoaded)) {
                    // Callbacks beyond MAX_WAITERS, and any callback equal to one already waiting,
                    // are dropped rather than queued twice.
                    waiters.add(onLoaded);
                }
            } else if (pendingCallbacks.size() < MAX_PENDING) {
                List<Runnable> created = new ArrayList<>();
                created.add(onLoaded);
                pendingCallbacks.put(key, created);
                submit = true;
            }
        }
        // Only the caller that created the waiter list submits, and it does so outside the lock,
        // so the lock covers only the map update.
        if (!submit) {
            return;
        }
        try {
            loaderExecutor.submit(() -> {
                ImageIcon icon = decodeIcon(avatarPath, size);
                // The waiter list is removed before the icon is stored, so any load after this
                // point starts a new entry instead of joining a list that has already run.
                SwingUtilities.invokeLater(() -> {
                    List<Runnable> waiting;
                    synchronized (pendingCallbacks) {
                        waiting = pendingCallbacks.remove(key);
                    }
                    if (icon != null) {
                        icons.put(key, icon);
                    } else {
                        // A null icon comes from every failure in decodeIcon, including an
                        // out-of-range size. It blocks all later loads of this path until the
                        // entry is evicted.
                        missingKeys.add(avatarPath);
                    }
                    if (waiting != null) {
                        for (Runnable callback : waiting) {
                            // Each callback runs in its own try block, so one that throws does not
                            // stop the rest.
                            try {
                                callback.run();
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Removing the key lets a later load retry; the callbacks registered for it are
            // discarded without running.
            synchronized (pendingCallbacks) {
                pendingCallbacks.remove(key);
            }
        }
    }

    /**
     * Returns null for a size outside 1 to 1024 and for any exception while reading, validating or
     * decoding. Example: a 1000x600 file at size 64 gives factor 1000 / 64 = 15, the subsampled
     * read yields 67x40, and the landscape branch scales that to 64 by round(40 * 64 / 67) = 38.
     * Images already smaller than size get factor 1 and are scaled up.
     */
    private static ImageIcon decodeIcon(String avatarPath, int size) {
        try {
            if (size < 1 || size > 1024) {
                return null;
            }
            // The whole file is read into memory through LimitedStreams with a 12 MiB cap and
            // passed to ContentValidator before any image reader sees it.
            byte[] data = LimitedStreams.readLimited(
                    Files.newInputStream(Path.of(avatarPath)),
                    12 * 1024 * 1024);
            ContentValidator.inspectImage(data);
            BufferedImage source;
            try (var stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
                // When no reader matches, next() throws NoSuchElementException, and the outer
                // catch turns that into null.
                ImageReader reader = ImageIO.getImageReaders(stream).next();
                try {
                    reader.setInput(stream, false, true);
                    // Integer division picks a subsampling step that brings the longest side down
                    // to about size during decoding, so large files are never decoded at full
                    // resolution.
                    int factor = Math.max(1, Math.max(reader.getWidth(0), reader.getHeight(0)) / size);
                    ImageReadParam parameters = reader.getDefaultReadParam();
                    parameters.setSourceSubsampling(factor, factor, 0, 0);
                    source = reader.read(0, parameters);
                } finally {
                    reader.dispose();
                }
            }
            if (source == null) {
                return null;
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                return null;
            }

            int targetWidth;
            int targetHeight;
            // The longer side becomes size and the other side keeps the aspect ratio, never
            // dropping below 1 pixel.
            if (sourceWidth >= sourceHeight) {
                targetWidth = size;
                targetHeight = Math.max(1, (int) Math.round(sourceHeight * (double) size / sourceWidth));
            } else {
                targetHeight = size;
                targetWidth = Math.max(1, (int) Math.round(sourceWidth * (double) size / sourceHeight));
            }
            Image scaled = source.getScaledInstance(targetWidth, targetHeight, Image.SCALE_SMOOTH);
            return new ImageIcon(scaled);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Combining path and size caches each size of the same avatar separately.
     */
    private static String cacheKey(String avatarPath, int size) {
        return avatarPath + "@" + size;
    }
}
