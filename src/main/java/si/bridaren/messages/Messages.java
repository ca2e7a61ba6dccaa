/*
 * Serves localised texts from one of two property bundles held in a single volatile field.
 * setLanguage swaps the bundle, and each lookup reads the field once so a pattern and its locale
 * always come from the same bundle. A missing key never throws: get returns the key, and hasKey
 * also accepts text that is already translated.
 */
package si.bridaren.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Every user-visible text, from messages_sl.properties (the default) and messages_en.properties.
 * The language is one volatile field, so background threads and the startup error path, which runs
 * before setLanguage, always read a loaded bundle.
 */
public final class Messages {

    private static final String BUNDLE = "si.bridaren.messages.messages";
    private static final String DEFAULT_LANGUAGE = "sl";
    /**
     * With this control a missing bundle does not resolve through the JVM's default locale, so
     * lookups stay with the requested language and the base bundle.
     */
    private static final ResourceBundle.Control NO_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private static volatile ResourceBundle bundle = load(DEFAULT_LANGUAGE);

    private Messages() {}

    /** Null, blank or an unknown language gives the default, Slovenian. */
    public static void setLanguage(String language) {
        // Example: " EN " gives English; "de", blank or null give Slovenian.
        String tag = language == null ? "" : language.strip().toLowerCase(Locale.ROOT);
        bundle = load(tag.equals("en") ? "en" : DEFAULT_LANGUAGE);
    }

    public static String language() {
        return bundle.getLocale().getLanguage();
    }

    public static String languageTag() {
        return bundle.getLocale().toLanguageTag();
    }

    public static Locale locale() {
        return bundle.getLocale();
    }

    /**
     * The text of the key, formatted with MessageFormat only when arguments are given. A missing
     * key is shown as the key itself.
     */
    public static String get(String key, Object... args) {
        ResourceBundle current = bundle;
        String pattern = lookup(current, key);
        if (pattern == null) return key;
        // Without arguments the pattern is returned as written, so apostrophes and braces are not
        // read as MessageFormat syntax.
        if (args == null || args.length == 0) return pattern;
        return new MessageFormat(pattern, current.getLocale()).format(args);
    }

    public static String text(String key, Object... args) {
        return get(key, args);
    }

    public static String format(String key, Object... args) {
        return get(key, args);
    }

    public static String message(String key, Object... args) {
        return get(key, args);
    }

    /**
     * True for a key and for a text of the current language, so an exception that carries an
     * already translated message can be shown as it is.
     */
    public static boolean hasKey(String keyOrText) {
        if (keyOrText == null || keyOrText.isBlank()) return false;
        ResourceBundle current = bundle;
        if (current.containsKey(keyOrText)) return true;
        // A value match scans every key of the current bundle, so the cost grows with the bundle's
        // size.
        for (String key : current.keySet()) {
            if (current.getString(key).equals(keyOrText)) return true;
        }
        return false;
    }

    private static String lookup(ResourceBundle source, String key) {
        if (key == null) return null;
        try {
            // getString throws MissingResourceException for an absent key; it becomes null here,
            // and get then shows the key.
            return source.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    private static ResourceBundle load(String language) {
        return ResourceBundle.getBundle(BUNDLE, Locale.forLanguageTag(language), NO_FALLBACK);
    }
}
