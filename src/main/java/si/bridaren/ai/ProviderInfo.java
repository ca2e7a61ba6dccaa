package si.bridaren.ai;

import si.bridaren.messages.Messages;

/**
 * Metadata describing an AI provider preset.
 */
public record ProviderInfo(String id, String displayName, String descriptionKey, String defaultModel, boolean localServer,
                           boolean requiresApiKey, String note) {
    public ProviderInfo {
        // The id, display name and description key are required. The default model becomes "" when
        // null but is not stripped, while the note is stripped.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException(Messages.format("ai.error.empty-provider-id"));
        }
        if (displayName == null || displayName.isBlank()
                || descriptionKey == null || descriptionKey.isBlank()) {
            throw new IllegalArgumentException(Messages.format("ai.error.missing-provider-key"));
        }
        defaultModel = defaultModel == null ? "" : defaultModel;
        note = note == null ? "" : note.strip();
    }

    /** The message key of the provider's name, held in displayName. */
    public String nameKey() {
        return displayName;
    }

    /** The catalogue URL, held in defaultModel. */
    public String defaultBaseUrl() {
        return defaultModel;
    }

    public ProviderInfo(String id, String displayName, String defaultModel, boolean localServer,
                        boolean requiresApiKey) {
        // The description key is derived from the id: "local" gives
        // "ai.provider.local.description".
        this(id, displayName, "ai.provider." + id + ".description", defaultModel,
                localServer, requiresApiKey, "");
    }

    public ProviderInfo(String id, String displayName, String descriptionKey, String defaultModel,
                        boolean localServer, boolean requiresApiKey) {
        this(id, displayName, descriptionKey, defaultModel, localServer, requiresApiKey, "");
    }
}
