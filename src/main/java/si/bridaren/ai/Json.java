/*
 * Wraps one shared Gson instance so providers can parse replies into maps, lists and numbers and
 * write request maps back to JSON; a parse failure becomes ProviderException.
 */
package si.bridaren.ai;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads and writes provider JSON. Objects become maps, arrays lists and numbers Double.
 */
final class Json {
    private static final Gson GSON = new Gson();

    private Json() {}

    static Object parse(String text) throws ProviderException {
        try {
            // Empty input gives null rather than an error.
            return GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw ProviderException.invalidResponse();
        }
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }

    static String stringOr(Object value, String fallback) {
        // Any non-string, null included, yields the fallback.
        return value instanceof String s ? s : fallback;
    }
}
