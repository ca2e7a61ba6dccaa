/*
 * Turns raw AI settings into an immutable record. The compact constructor cleans the active id,
 * the language, the profile list and the context notes. findProfile looks a profile up by id,
 * resolveActiveProfile builds on it, and isReady builds on resolveActiveProfile to decide whether
 * a request can be made. isReady also uses ProviderRegistry's provider lookup and base-URL check.
 */
package si.bridaren.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** AI configuration: provider profiles, context notes and answer language. */
public record AiConfig(String activeProfileId, List<ProviderConfig> profiles,
                       List<String> contextNotes, String language, boolean enabled) {

    /**
     * Caps the kept context notes at 50. MAX_ITEM_LENGTH is a per-note character limit, and a note
     * over it is dropped rather than shortened.
     */
    public static final int MAX_LIST_SIZE = 50;
    public static final int MAX_ITEM_LENGTH = 2_000;
    /**
     * Used when the language cleans to blank, and also by AiPrompt for the same case.
     */
    public static final String DEFAULT_LANGUAGE = "Slovenian";
    public static final int MAX_LANGUAGE_LENGTH = 100;

    /**
     * The shorter constructors fill in no notes, DEFAULT_LANGUAGE and enabled true, then run the
     * compact constructor below.
     */
    public AiConfig(String activeProfileId, List<ProviderConfig> profiles) {
        this(activeProfileId, profiles, List.of(), DEFAULT_LANGUAGE, true);
    }

    public AiConfig(String activeProfileId, List<ProviderConfig> profiles,
                    List<String> contextNotes) {
        this(activeProfileId, profiles, contextNotes, DEFAULT_LANGUAGE, true);
    }

    public AiConfig(String activeProfileId, List<ProviderConfig> profiles,
                    List<String> contextNotes, String language) {
        this(activeProfileId, profiles, contextNotes, language, true);
    }

    public AiConfig {
        String activeId = normalizeId(activeProfileId);
        String normalizedLanguage = normalizeLanguage(language);
        // Null profiles and profiles with a blank providerId() are dropped. For a repeated name(), the
        // later profile replaces the earlier one but keeps the earlier position.
        Map<String, ProviderConfig> unique = new LinkedHashMap<>();
        if (profiles != null) {
            for (ProviderConfig profile : profiles) {
                if (profile == null || profile.providerId().isBlank()) {
                    continue;
                }
                unique.put(profile.name(), profile);
            }
        }
        List<ProviderConfig> normalizedProfiles = Collections.unmodifiableList(
                new ArrayList<>(unique.values()));
        List<String> normalizedNotes = new ArrayList<>();
        if (contextNotes != null) {
            for (String item : contextNotes) {
                if (item == null) {
                    continue;
                }
                // Notes are stripped before the length and duplicate checks, so " a " and "a"
                // count as one note. A note longer than MAX_ITEM_LENGTH after stripping is
                // skipped, not cut.
                String note = item.strip();
                if (note.isBlank() || note.length() > MAX_ITEM_LENGTH
                        || normalizedNotes.contains(note)) {
                    continue;
                }
                normalizedNotes.add(note);
                // The check comes after adding, so the list stops at exactly MAX_LIST_SIZE entries
                // and the remaining input is not read.
                if (normalizedNotes.size() >= MAX_LIST_SIZE) {
                    break;
                }
            }
        }
        // Reassigning the parameters in a compact constructor sets the record components, so
        // callers only ever see the cleaned, unmodifiable lists.
        contextNotes = Collections.unmodifiableList(normalizedNotes);
        activeProfileId = activeId;
        profiles = normalizedProfiles;
        language = normalizedLanguage;
    }

    /**
     * With no profiles, resolveActiveProfile returns null and isReady is false.
     */
    public static AiConfig defaults() {
        return new AiConfig("", List.of(), List.of(), DEFAULT_LANGUAGE, true);
    }

    public ProviderConfig findProfile(String id) {
        if (id == null) {
            return null;
        }
        // Matches by name() or providerId(). The first profile in list order wins.
        return profiles.stream()
                .filter(profile -> id.equals(profile.name()) || id.equals(profile.providerId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * If activeProfileId matches no profile, the first profile is used. The result is null only
     * when the list is empty. Example: active id "x" with profiles [a, b] gives a.
     */
    public ProviderConfig resolveActiveProfile() {
        ProviderConfig active = findProfile(activeProfileId);
        if (active != null || profiles.isEmpty()) {
            return active;
        }
        return profiles.get(0);
    }

    /**
     * Ready needs all of these: enabled, a resolved profile with a non-blank model and base URL, a
     * known provider, and an API key when the provider requires one. It also needs a base URL that
     * checkBaseUrl accepts; that method's exception turns into false here instead of propagating.
     */
    public boolean isReady() {
        if (!enabled) {
            return false;
        }
        ProviderConfig profile = resolveActiveProfile();
        if (profile == null || profile.model().isBlank() || profile.baseUrl().isBlank()) {
            return false;
        }
        ProviderInfo provider = ProviderRegistry.findProvider(profile.providerId());
        if (provider == null || (provider.requiresApiKey() && profile.apiKey().isBlank())) {
            return false;
        }
        try {
            ProviderRegistry.checkBaseUrl(profile.providerId(), profile.baseUrl());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String normalizeId(String value) {
        return value == null ? "" : value.strip();
    }

    private static String normalizeLanguage(String value) {
        String language = TextCleaner.toPlainText(value);
        if (language.isBlank()) {
            return DEFAULT_LANGUAGE;
        }
        // Over 100 characters, the first 100 are kept and then stripped, so a cut that ends in
        // spaces comes out shorter.
        return language.length() <= MAX_LANGUAGE_LENGTH
                ? language : language.substring(0, MAX_LANGUAGE_LENGTH).strip();
    }
}
