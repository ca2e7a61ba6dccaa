/*
 * Keeps, per provider id, the base URL, model list and fetch time in a pretty-printed JSON file in
 * the app's data directory. save reads the whole map through load, replaces one provider's entry
 * and rewrites the file atomically. Both methods are synchronized on the class, so two saves in
 * this process cannot lose each other's entry.
 */
package si.bridaren.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The last model list fetched per provider, in ai-models.json. */
public final class ModelCache {
    private static final String CACHE_FILE = "ai-models.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ModelCache() {
    }

    /** fetchedAt is epoch milliseconds; 0 or less means the age is unknown. */
    public record ModelCacheEntry(String baseUrl, List<String> models, long fetchedAt) {}

    /** Keyed by the settings' provider id; a missing file gives an empty map. */
    public static synchronized Map<String, ModelCacheEntry> load() throws IOException {
        try {
            // Gson gives null for an empty file, hence the fallback below. Malformed JSON comes
            // out of Gson as a RuntimeException and is rethrown as IOException, so save on a
            // damaged file fails instead of replacing its contents.
            Map<String, ModelCacheEntry> entries = GSON.fromJson(Files.readString(path(), StandardCharsets.UTF_8),
                    new TypeToken<LinkedHashMap<String, ModelCacheEntry>>() { }.getType());
            return entries == null ? new LinkedHashMap<>() : entries;
        } catch (NoSuchFileException e) {
            return new LinkedHashMap<>();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void save(String providerId, String baseUrl, List<String> models) throws IOException {
        Map<String, ModelCacheEntry> entries = load();
        // List.copyOf detaches the stored list from the caller's list and throws
        // NullPointerException on a null list or a null element. fetchedAt is always stamped here
        // with the current time.
        entries.put(providerId, new ModelCacheEntry(baseUrl, List.copyOf(models), System.currentTimeMillis()));
        FileOps.writeAtomically(path(), GSON.toJson(entries).getBytes(StandardCharsets.UTF_8));
    }

    private static Path path() {
        return AppDirs.dataDirectory().resolve(CACHE_FILE);
    }
}
