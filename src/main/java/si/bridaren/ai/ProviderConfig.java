package si.bridaren.ai;

/**
 * Configuration for a selectable AI provider.
 */
public record ProviderConfig(
        String name,
        String providerId,
        String model,
        String apiKey,
        String baseUrl,
        int maxTokens,
        int timeoutSeconds,
        String label
) {
    /**
     * Default used when the configured maximum is outside the supported range.
     */
    public static final int DEFAULT_MAX_TOKENS = 2048;
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;
    public static final int MIN_MAX_TOKENS = 128;
    public static final int MAX_MAX_TOKENS = 32_768;
    public static final int MIN_TIMEOUT_SECONDS = 5;
    public static final int MAX_TIMEOUT_SECONDS = 300;
    /** Longest displayed custom provider name; stored values are clamped to this size. */
    public static final int MAX_LABEL_LENGTH = 120;

    /**
     * Null text fields become "". The provider id is stripped before it is used to resolve and check
     * the base URL.
     */
    public ProviderConfig {
        name = name == null ? "" : name.strip();
        providerId = providerId == null ? "" : providerId.strip();
        label = label == null ? "" : label.strip();
        // Stripping again after the cut can leave the label shorter than 120 characters.
        if (label.length() > MAX_LABEL_LENGTH) label = label.substring(0, MAX_LABEL_LENGTH).strip();
        model = model == null ? "" : model.strip();
        apiKey = normalizeKey(apiKey);
        baseUrl = ProviderRegistry.resolveBaseUrl(providerId, baseUrl);
        ProviderRegistry.checkBaseUrl(providerId, baseUrl);
        // Out-of-range values are replaced by the default, not clamped: maxTokens 50,000 becomes
        // 2,048, and a timeout of 2 becomes 60.
        maxTokens = withinRangeOr(maxTokens, MIN_MAX_TOKENS, MAX_MAX_TOKENS, DEFAULT_MAX_TOKENS);
        timeoutSeconds = withinRangeOr(timeoutSeconds,
                MIN_TIMEOUT_SECONDS, MAX_TIMEOUT_SECONDS, DEFAULT_TIMEOUT_SECONDS);
    }

    public ProviderConfig(String name, String model, String apiKey, String baseUrl, int maxTokens,
                          int timeoutSeconds) {
        // The provider name also serves as the provider id.
        this(name, name, model, apiKey, baseUrl, maxTokens, timeoutSeconds, "");
    }

    public ProviderConfig(String name, String providerId, String model, String apiKey, String baseUrl,
                          int maxTokens, int timeoutSeconds) {
        this(name, providerId, model, apiKey, baseUrl, maxTokens, timeoutSeconds, "");
    }

    /** Creates the default configuration for a provider with no custom model or URL. */
    public static ProviderConfig of(String providerName) {
        return new ProviderConfig(providerName, providerName, "", "", "", DEFAULT_MAX_TOKENS,
                DEFAULT_TIMEOUT_SECONDS, "");
    }

    /** Trims whitespace, space and BOM characters and removes one case-insensitive Bearer prefix. */
    private static String normalizeKey(String value) {
        if (value == null || value.isEmpty()) return "";
        int start = 0;
        int end = value.length();
        while (start < end && isTrimmable(value.charAt(start))) start++;
        while (end > start && isTrimmable(value.charAt(end - 1))) end--;
        String key = value.substring(start, end);
        final String prefix = "Bearer ";
        // Only one prefix is removed, and the key is trimmed again afterwards. " bearer  abc"
        // becomes "abc", while "Bearer Bearer x" becomes "Bearer x".
        if (key.regionMatches(true, 0, prefix, 0, prefix.length())) {
            String stripped = key.substring(prefix.length());
            int strippedStart = 0;
            int strippedEnd = stripped.length();
            while (strippedStart < strippedEnd && isTrimmable(stripped.charAt(strippedStart))) {
                strippedStart++;
            }
            while (strippedEnd > strippedStart && isTrimmable(stripped.charAt(strippedEnd - 1))) {
                strippedEnd--;
            }
            key = stripped.substring(strippedStart, strippedEnd);
        }
        return key;
    }

    private static boolean isTrimmable(char character) {
        // isSpaceChar also catches no-break spaces, which isWhitespace does not.
        return Character.isWhitespace(character)
                || Character.isSpaceChar(character)
                || character == '\uFEFF';
    }

    /** Keeps a stored numeric setting only when it is within the supported range. */
    private static int withinRangeOr(int value, int min, int max, int fallback) {
        return value >= min && value <= max ? value : fallback;
    }
}
