package si.bridaren.ai;

import si.bridaren.messages.Messages;

/**
 * Metadata describing an AI provider preset.
 */
public record ProviderInfo(String id, String nameKey, String descriptionKey, String defaultBaseUrl, boolean localServer,
                           boolean requiresApiKey, String note) {
    public ProviderInfo {
        // The id, name key and description key are required. The default base URL becomes "" when
        // null but is not stripped, while the note is stripped.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException(Messages.format("ai.error.empty-provider-id"));
        }
        if (nameKey == null || nameKey.isBlank()
                || descriptionKey == null || descriptionKey.isBlank()) {
            throw new IllegalArgumentException(Messages.format("ai.error.missing-provider-key"));
        }
        defaultBaseUrl = defaultBaseUrl == null ? "" : defaultBaseUrl;
        note = note == null ? "" : note.strip();
    }

    public ProviderInfo(String id, String nameKey, String defaultBaseUrl, boolean localServer,
                        boolean requiresApiKey) {
        // The description key is derived from the id: "local" gives
        // "ai.provider.local.description".
        this(id, nameKey, "ai.provider." + id + ".description", defaultBaseUrl,
                localServer, requiresApiKey, "");
    }

    public ProviderInfo(String id, String nameKey, String descriptionKey, String defaultBaseUrl,
                        boolean localServer, boolean requiresApiKey) {
        this(id, nameKey, descriptionKey, defaultBaseUrl, localServer, requiresApiKey, "");
    }
}
