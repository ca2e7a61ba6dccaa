/*
 * Keeps a fixed catalogue of providers and decides which base URLs and request URIs each one may
 * use. resolveBaseUrl maps a blank URL, or any catalogue default, to the chosen provider's
 * default. checkBaseUrl then parses the URL, requires https (plain http only for local hosts) and
 * requires a match with the provider's endpoint. validateFinalTarget applies the same origin rule,
 * plus an exact path, to the final request URI. At class load, a static block checks that each
 * non-custom default matches its own entry.
 */
package si.bridaren.ai;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import si.bridaren.messages.Messages;

/** Provider catalogue and destination validation. */
public final class ProviderRegistry {

    /**
     * Provider ids. Lookups compare them with Objects.equals, so matching is exact and
     * case-sensitive.
     */
    public static final String OPENAI = "openai";
    public static final String ANTHROPIC = "anthropic";
    public static final String GEMINI = "gemini";
    public static final String OLLAMA = "ollama";
    public static final String MISTRAL = "mistral";
    public static final String GROQ = "groq";
    public static final String DEEPSEEK = "deepseek";
    public static final String XAI = "xai";
    public static final String TOGETHER = "together";
    public static final String OPENROUTER = "openrouter";
    public static final String LM_STUDIO = "lm-studio";
    public static final String PERPLEXITY = "perplexity";
    public static final String CUSTOM = "custom";

    /**
     * getProviders returns entries in this order, and AiService registers chat-completions
     * providers in it. Outside local hosts, an entry's URL from defaultBaseUrl() is the only
     * endpoint its id accepts. The custom entry has no URL and takes any secure target.
     */
    private static final List<ProviderInfo> PROVIDERS = List.of(
            new ProviderInfo(OPENAI, "ai.provider.openai", "ai.provider.openai.description",
                    "https://api.openai.com/v1", false, true),
            new ProviderInfo(ANTHROPIC, "ai.provider.anthropic", "ai.provider.anthropic.description",
                    "https://api.anthropic.com/v1", false, true),
            new ProviderInfo(GEMINI, "ai.provider.gemini", "ai.provider.gemini.description",
                    "https://generativelanguage.googleapis.com/v1beta/openai", false, true),
            new ProviderInfo(OLLAMA, "ai.provider.ollama", "ai.provider.ollama.description",
                    "http://127.0.0.1:11434/v1", true, false),
            new ProviderInfo(MISTRAL, "ai.provider.mistral", "ai.provider.mistral.description",
                    "https://api.mistral.ai/v1", false, true),
            new ProviderInfo(GROQ, "ai.provider.groq", "ai.provider.groq.description",
                    "https://api.groq.com/openai/v1", false, true),
            new ProviderInfo(DEEPSEEK, "ai.provider.deepseek", "ai.provider.deepseek.description",
                    "https://api.deepseek.com", false, true),
            new ProviderInfo(XAI, "ai.provider.xai", "ai.provider.xai.description",
                    "https://api.x.ai/v1", false, true),
            new ProviderInfo(TOGETHER, "ai.provider.together", "ai.provider.together.description",
                    "https://api.together.xyz/v1", false, true),
            new ProviderInfo(OPENROUTER, "ai.provider.openrouter", "ai.provider.openrouter.description",
                    "https://openrouter.ai/api/v1", false, true),
            new ProviderInfo(LM_STUDIO, "ai.provider.lm-studio", "ai.provider.lm-studio.description",
                    "http://127.0.0.1:1234/v1", true, false),
            new ProviderInfo(PERPLEXITY, "ai.provider.perplexity", "ai.provider.perplexity.description",
                    "https://api.perplexity.ai", false, true),
            new ProviderInfo(CUSTOM, "ai.provider.custom", "ai.provider.custom.description",
                    "", false, true));

    static {
        // Runs once at class load. A default that fails to parse or to match its own entry stops
        // class initialization, so a broken catalogue entry fails at startup rather than on each
        // request.
        for (ProviderInfo p : PROVIDERS) {
            if (!CUSTOM.equals(p.id()) && !matchesBaseUrl(p, URI.create(p.defaultBaseUrl()))) {
                throw new IllegalStateException(
                        Messages.get("airegistry.error.invalid-default-url", p.id()));
            }
        }
    }

    private ProviderRegistry() {}

    public static List<ProviderInfo> getProviders() {
        return PROVIDERS;
    }

    /**
     * Returns null for an unknown or null id. Unlike requireProvider, it leaves the caller to
     * decide whether that is an error.
     */
    public static ProviderInfo findProvider(String id) {
        return PROVIDERS.stream().filter(p -> Objects.equals(p.id(), id)).findFirst().orElse(null);
    }

    public static ProviderInfo requireProvider(String id) {
        ProviderInfo provider = findProvider(id);
        if (provider == null) {
            throw new IllegalArgumentException(
                    Messages.get("airegistry.error.unsupported-provider", id));
        }
        return provider;
    }

    public static String resolveBaseUrl(String id, String baseUrl) {
        String clean = baseUrl == null ? "" : baseUrl.strip();
        ProviderInfo provider = findProvider(id);
        if (provider == null || CUSTOM.equals(provider.id())) {
            return clean;
        }
        if (clean.isBlank() || getProviders().stream().anyMatch(item -> item.defaultBaseUrl().equals(clean))) {
            return provider.defaultBaseUrl();
        }
        return clean;
    }

    /**
     * Returns the URL to use, or throws IllegalArgumentException. Resolution comes first, so
     * switching provider while keeping a known default URL still passes. A blank URL is accepted
     * only for custom. Otherwise the URI must pass requireSecureUri and then either point to a
     * local host or equal the provider's default in scheme, host, port and path.
     */
    public static String checkBaseUrl(String id, String baseUrl) {
        String url = resolveBaseUrl(id, baseUrl);
        ProviderInfo provider = requireProvider(id);
        if (url.isBlank()) {
            if (CUSTOM.equals(provider.id())) {
                return "";
            }
            throw new IllegalArgumentException(Messages.get("airegistry.error.missing-base-url"));
        }
        URI uri = parseUri(url);
        requireSecureUri(uri);
        if (isLocalHost(uri.getHost()) || matchesBaseUrl(provider, uri)) {
            return url;
        }
        throw new IllegalArgumentException(Messages.get("airegistry.error.url-mismatch"));
    }

    /**
     * Checks the final request URI. Unless it targets a local host or the custom provider,
     * it must have the provider's origin and the provider's base path joined with the suffix.
     */
    static void validateFinalTarget(String id, URI uri, String pathSuffix) throws ProviderException {
        ProviderInfo provider = findProvider(id);
        if (provider == null) {
            throw new ProviderException(Messages.get("airegistry.error.unsupported-provider-plain"), 0);
        }
        try {
            requireSecureUri(uri);
        } catch (IllegalArgumentException e) {
            throw new ProviderException(
                    Messages.get("airegistry.error.invalid-final-target"), 0, e);
        }
        // For custom and local targets, checking stops after the security test, so their path is
        // never compared.
        if (isLocalHost(uri.getHost()) || CUSTOM.equals(provider.id())) {
            return;
        }
        URI base = URI.create(provider.defaultBaseUrl());
        if (!sameOrigin(base, uri)) {
            throw new ProviderException(Messages.get("airegistry.error.final-url-mismatch"), 0);
        }
        // Example: a base path /v1 with a suffix such as chat/completions expects
        // /v1/chat/completions, and a request path ending in one extra slash also matches. For
        // deepseek the base path is empty, so the expected path is /chat/completions.
        String expectedPath = trimTrailingSlash(joinPath(base.getPath(), pathSuffix));
        if (!trimTrailingSlash(uri.getPath()).equals(expectedPath)) {
            throw new ProviderException(Messages.get("airegistry.error.final-path-mismatch"), 0);
        }
    }

    private static boolean matchesBaseUrl(ProviderInfo provider, URI uri) {
        if (CUSTOM.equals(provider.id())) {
            return true;
        }
        return sameEndpoint(URI.create(provider.defaultBaseUrl()), uri);
    }

    private static boolean sameEndpoint(URI expected, URI actual) {
        return sameOrigin(expected, actual) && trimTrailingSlash(expected.getPath())
                .equals(trimTrailingSlash(actual.getPath()));
    }

    /**
     * Scheme and host compare case-insensitively. Ports compare as given, so an explicit :443 does
     * not equal an absent port, which URI reports as -1.
     */
    private static boolean sameOrigin(URI expected, URI actual) {
        return expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost().equalsIgnoreCase(actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    private static URI parseUri(String url) {
        try {
            return URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    Messages.get("airegistry.error.invalid-base-url"), e);
        }
    }

    /**
     * Throws IllegalArgumentException for a URI that has no scheme or host, or that carries a
     * query, fragment or user info. After that, https is accepted for any host, and plain http
     * only for local hosts.
     */
    private static void requireSecureUri(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || uri.getUserInfo() != null) {
            throw new IllegalArgumentException(Messages.get("airegistry.error.invalid-base-url"));
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && (!"http".equals(scheme) || !isLocalHost(uri.getHost()))) {
            throw new IllegalArgumentException(Messages.get("airegistry.error.https-required"));
        }
    }

    private static String joinPath(String basePath, String suffix) {
        String base = basePath == null ? "" : basePath;
        // Adds a slash only when the base lacks one. The suffix is appended as given.
        return (base.endsWith("/") ? base : base + "/") + suffix;
    }

    private static String trimTrailingSlash(String value) {
        if (value == null || value.isBlank() || "/".equals(value)) {
            return "";
        }
        // Removes a single trailing slash only, so "/v1//" becomes "/v1/".
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static boolean isLocalHost(String host) {
        String value = host.toLowerCase(Locale.ROOT);
        return value.equals("localhost") || value.equals("127.0.0.1")
                || value.equals("::1") || value.equals("[::1]");
    }

    /**
     * True for every catalogued id except openai and anthropic, so custom, ollama and lm-studio
     * are included. Unknown ids give false.
     */
    public static boolean isOpenAiCompatible(String id) {
        return !OPENAI.equals(id) && !ANTHROPIC.equals(id) && findProvider(id) != null;
    }
}
