package si.bridaren.ai;

import si.bridaren.messages.Messages;

/**
 * Provider interaction error carrying an HTTP status, or 0 when none applies.
 */
public final class ProviderException extends Exception {
    private final int statusCode;
    private final String messageKey;

    /** Creates an exception with an HTTP status. */
    public ProviderException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
        // An empty key tells describe to map the status code instead of returning a fixed message.
        this.messageKey = "";
    }

    /** Creates an exception with an HTTP status and the original cause. */
    public ProviderException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.messageKey = "";
    }

    /**
     * Fixed-message errors have status 0. The key is formatted now for getMessage and kept so
     * describe returns the same message and ignores the fallback key.
     */
    private ProviderException(String messageKey) {
        super(Messages.format(messageKey));
        this.statusCode = 0;
        this.messageKey = messageKey;
    }

    /** Returns the HTTP status, or 0 when the error did not come from an HTTP response. */
    public int statusCode() {
        return statusCode;
    }

    /** Creates a localized invalid-response error. */
    static ProviderException invalidResponse() {
        return new ProviderException("ai.ask.error-invalid-response");
    }

    /** Creates a localized output-limit error. */
    static ProviderException outputLimitExceeded() {
        return new ProviderException("ai.ask.error-output-limit");
    }

    /**
     * Returns a localized message for this error.
     * Known payment, authentication, model, request, timeout, rate-limit and server
     * statuses get their own message; any other status falls back to the given key.
     *
     * @param fallbackKey key to use when status does not match a known category
     */
    public String describe(String fallbackKey) {
        // Fixed-message errors carry their own message key.
        if (!messageKey.isEmpty()) {
            return Messages.format(messageKey);
        }
        // Any status not listed here falls back to the caller's key. That includes 0 and codes
        // such as 501 or 409.
        String key = switch (statusCode) {
            case 401, 403 -> "ai.ask.error-auth";
            case 402 -> "ai.ask.error-payment";
            case 404 -> "ai.ask.error-model";
            case 400, 422 -> "ai.ask.error-request";
            case 408 -> "ai.ask.error-timeout";
            case 429 -> "ai.ask.error-rate";
            case 500, 502, 503, 504 -> "ai.ask.error-server";
            default -> fallbackKey;
        };
        return Messages.format(key);
    }
}
