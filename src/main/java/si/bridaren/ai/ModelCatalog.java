package si.bridaren.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads model IDs from the provider's "models" endpoint.
 */
final class ModelCatalog {
    private static final int MAX_MODELS = 200;

    private ModelCatalog() {}

    /** Reads the provider's model list and returns up to 200 distinct model IDs. */
    static List<String> listModels(ProviderConfig config) throws Exception {
        // The Authorization header is sent only when a key is configured.
        Map<String, String> headers = config.apiKey().isBlank()
                ? Map.of() : Map.of("Authorization", "Bearer " + config.apiKey());
        return listModels(config, headers);
    }

    /** Reads the model list with the given headers, for providers that authenticate otherwise. */
    static List<String> listModels(ProviderConfig config, Map<String, String> headers) throws Exception {
        Object response = Json.parse(HttpTransport.get(config, "models", headers));
        // A missing or non-list "data" field yields an empty list rather than an error.
        if (!(JsonValues.get(response, "data") instanceof List<?> values)) return List.of();
        List<String> models = new ArrayList<>();
        for (Object value : values) {
            String id = Json.stringOr(JsonValues.get(value, "id"), "").strip();
            // Blank and duplicate IDs are skipped, and first-seen order is kept. The linear
            // contains check stays bounded by the 200-entry cap.
            if (!id.isBlank() && !models.contains(id)) models.add(id);
            if (models.size() >= MAX_MODELS) break;
        }
        return List.copyOf(models);
    }
}
