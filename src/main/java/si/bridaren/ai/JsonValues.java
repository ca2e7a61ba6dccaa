package si.bridaren.ai;

import java.util.List;
import java.util.Map;

/**
 * Shared accessors for values produced by {@link Json#parse(String)}.
 *
 * <p>Providers expose responses in different shapes. These helpers centralize the defensive type
 * checks so provider-specific parsing code can focus on protocol differences.</p>
 */
final class JsonValues {
    private JsonValues() {}

    /**
     * Returns {@code value} as a map, or an empty map when it uses another type.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        // The cast does not check key types. A null or non-map value gives an immutable empty map,
        // so lookups can be chained without null checks.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Returns a map entry or {@code null} when the key is absent or the value is not an object.
     */
    static Object get(Object value, String key) {
        return asMap(value).get(key);
    }

    /**
     * Traverses two nested object levels.
     */
    static Object getNested(Object value, String parent, String child) {
        return get(get(value, parent), child);
    }

    /**
     * Traverses a sequence of object keys, descending through the first item of any list on the way.
     */
    static Object getPath(Object value, String... keys) {
        // Only the first element of each list is followed, so "choices", "message", "content"
        // reads choices[0].message.content. A list found at the last key is returned as is.
        Object current = value;
        for (String key : keys) {
            if (current instanceof List<?> list) {
                if (list.isEmpty()) return null;
                current = list.get(0);
            }
            current = get(current, key);
            if (current == null) return null;
        }
        return current;
    }

    /**
     * Extracts text from a direct string, a content/part list, or a nested content/message object.
     */
    static String extractText(Object value) {
        if (value instanceof String string) return string;
        if (value instanceof List<?> list) {
            StringBuilder text = new StringBuilder();
            for (Object item : list) appendText(text, item);
            return text.toString();
        }
        if (value instanceof Map<?, ?> map) {
            // A string "text" wins, then "content", then "message". Once content is present,
            // message is never tried, even if content yields "".
            if (map.get("text") instanceof String string) return string;
            Object content = map.get("content");
            if (content != null) return extractText(content);
            Object message = map.get("message");
            if (message != null) return extractText(message);
        }
        return "";
    }

    /**
     * Appends the text form of {@code value} when it contains text.
     */
    private static void appendText(StringBuilder builder, Object value) {
        String text = extractText(value);
        // List items are concatenated with no separator between them.
        if (!text.isEmpty()) builder.append(text);
    }

    /**
     * Returns {@code value} as a number-backed integer, otherwise {@code null}.
     */
    static Integer asInteger(Object value) {
        // intValue drops fractions and wraps large values, so 3.9 becomes 3.
        return value instanceof Number number ? number.intValue() : null;
    }
}
