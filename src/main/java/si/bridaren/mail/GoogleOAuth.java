package si.bridaren.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import si.bridaren.config.AppConfig;
import si.bridaren.messages.Messages;

/**
 * Google OAuth 2.0 authorization-code flow with PKCE and a loopback redirect
 * for access to Gmail.
 */
public final class GoogleOAuth {
    /**
     * Classpath resource read by loadProperties; its keys are clientId and clientSecret, and they
     * are used only after the system properties and environment variables below.
     */
    public static final String PROPERTIES_FILE = "google-oauth.properties";
    public static final String CLIENT_ID_PROPERTY = "bridaren.google.clientId";
    public static final String CLIENT_SECRET_PROPERTY = "bridaren.google.clientSecret";
    public static final String CLIENT_ID_ENV = "BRIDAREN_GOOGLE_CLIENT_ID";
    public static final String CLIENT_SECRET_ENV = "BRIDAREN_GOOGLE_CLIENT_SECRET";

    private static final URI AUTH_URI = URI.create("https://accounts.google.com/o/oauth2/v2/auth");
    private static final URI TOKEN_URI = URI.create("https://oauth2.googleapis.com/token");
    private static final String GMAIL_SCOPE = "https://mail.google.com/";
    /**
     * Total time awaitCallback waits for the browser redirect before it fails with a timeout.
     */
    private static final Duration CODE_TTL = Duration.ofMinutes(5);
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Shared by all calls and threads and keyed by refresh token; each entry holds an access token
     * and its expiry. Expired entries are removed only when cacheToken stores a new one.
     */
    private static final Map<String, CachedToken> TOKEN_CACHE = new ConcurrentHashMap<>();
    /**
     * Template whose %s is replaced by a quoted field name; group 1 captures the raw string value
     * with its backslash escapes, so "access_token" : "a\"b" yields a\"b before unescapeJson runs.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\\"%s\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"");
    /**
     * Same kind of template for an unquoted run of digits, so a minus sign or a quoted number does
     * not match.
     */
    private static final Pattern EXPIRES_PATTERN = Pattern.compile("\\\"%s\\\"\\s*:\\s*(\\d+)");

    private GoogleOAuth() {
    }

    /**
     * Only the client id decides; a blank secret is allowed and is then left out of token
     * requests.
     */
    public static boolean isConfigured() {
        return !loadCredentials().getClientId().isBlank();
    }

    /** Runs the loopback authorization-code flow; openBrowser receives the consent URL. */
    public static AuthGrant authorize(String loginHint, Consumer<URI> openBrowser)
            throws IOException, InterruptedException {
        AppConfig.requireNetworkAccess();
        var credentials = requireCredentials();
        // 32 random bytes give a 43-character URL-safe state and 48 bytes give a 64-character
        // verifier; the challenge is the 43-character encoding of the verifier's 32-byte SHA-256
        // digest, sent with method S256.
        var state = randomToken(32);
        var verifier = randomToken(48);
        var challenge = base64Url(sha256(verifier.getBytes(StandardCharsets.US_ASCII)));

        try (var server = new ServerSocket()) {
            // Port 0 lets the system pick a free port, which is built into the redirect URI; the
            // same URI string has to be sent again in the token exchange.
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            // accept returns after each 500 ms wait, so awaitCallback can check the deadline and
            // thread interruption between waits.
            server.setSoTimeout(500);
            var uri = "http://127.0.0.1:" + server.getLocalPort() + "/oauth2/callback";
            // The browser is opened only after binding, because the URL contains the chosen port.
            openBrowser.accept(buildAuthUrl(credentials.getClientId(), loginHint, uri, state, challenge));
            var authCode = awaitCallback(server, state);
            var tokens = requestToken(credentials, Map.of(
                    "code", authCode.getCode(),
                    "code_verifier", verifier,
                    "redirect_uri", uri,
                    "grant_type", "authorization_code"
            ));
            // The URL asks for offline access with forced consent; a grant without a refresh token
            // could not be used later by accessToken, so it is rejected here.
            if (tokens.getRefreshToken().isBlank()) {
                throw new IOException(Messages.get("oauth.error.no-refresh-token"));
            }
            // Seeds the cache, so the first accessToken call for this refresh token needs no
            // network request.
            cacheToken(tokens.getRefreshToken(), new CachedToken(tokens.getAccessToken(), tokens.getExpiresAt()));
            return new AuthGrant(tokens.getRefreshToken());
        }
    }

    public static String accessToken(MailAccount account) throws IOException, InterruptedException {
        AppConfig.requireNetworkAccess();
        if (account == null || !account.hasOAuthToken()) {
            throw new IOException(Messages.get("oauth.error.account-not-connected"));
        }
        var refreshToken = account.oauthToken();
        var cached = TOKEN_CACHE.get(refreshToken);
        // A cached token is reused only while it stays valid for more than 60 more seconds; one
        // that expires in 45 seconds triggers a refresh.
        if (cached != null && cached.getExpiresAt().isAfter(Instant.now().plusSeconds(60))) {
            return cached.getAccessToken();
        }
        // A refresh response usually carries no refresh_token, and the cache entry stays keyed by
        // the account's existing token.
        var response = requestToken(requireCredentials(), Map.of(
                "refresh_token", refreshToken,
                "grant_type", "refresh_token"
        ));
        var refreshed = new CachedToken(response.getAccessToken(), response.getExpiresAt());
        cacheToken(refreshToken, refreshed);
        return refreshed.getAccessToken();
    }

    private static void cacheToken(String refreshToken, CachedToken token) {
        // Drop expired entries before storing the new token.
        var now = Instant.now();
        // An entry counts as expired when its expiry is now or earlier.
        TOKEN_CACHE.entrySet().removeIf(entry -> !entry.getValue().getExpiresAt().isAfter(now));
        TOKEN_CACHE.put(refreshToken, token);
    }

    private static URI buildAuthUrl(String clientId, String loginHint, String redirectUri,
                                    String state, String codeChallenge) {
        // LinkedHashMap keeps the parameters in insertion order in the query string.
        var params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("redirect_uri", redirectUri);
        params.put("response_type", "code");
        params.put("scope", GMAIL_SCOPE);
        params.put("access_type", "offline");
        params.put("prompt", "consent");
        params.put("include_granted_scopes", "true");
        params.put("state", state);
        params.put("code_challenge", codeChallenge);
        params.put("code_challenge_method", "S256");
        // The hint is stripped before use; null or blank leaves it out.
        if (loginHint != null && !loginHint.isBlank()) {
            params.put("login_hint", loginHint.strip());
        }
        return URI.create(AUTH_URI + "?" + formEncode(params));
    }

    private static AuthCode awaitCallback(ServerSocket server, String expectedState)
            throws IOException, InterruptedException {
        // The deadline covers all connections, so stray requests that are answered and ignored do
        // not extend the five minutes.
        var deadline = Instant.now().plus(CODE_TTL);
        while (Instant.now().isBefore(deadline)) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            // Connections are handled one at a time and closed after their response page. A client
            // whose read passes the 3-second socket timeout also throws SocketTimeoutException and
            // is treated like an idle poll.
            try (var socket = server.accept()) {
                var code = parseCallback(socket, expectedState);
                // null means the request got an error page but the flow goes on, for example a
                // favicon request or a wrong state; an error from Google or a missing code throws
                // instead and ends the flow.
                if (code != null) {
                    return code;
                }
                // Not the expected callback: keep listening until the deadline expires.
            } catch (SocketTimeoutException ignored) {
                // Poll again.
            }
        }
        throw new IOException(Messages.get("oauth.error.timeout"));
    }

    private static AuthCode parseCallback(Socket socket, String expectedState) throws IOException {
        // Limits each read on this connection to 3 seconds.
        socket.setSoTimeout(3_000);
        var reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)
        );
        var requestLine = reader.readLine();
        // Skip the remaining request headers.
        String headerLine;
        // Headers are read up to the blank line, so the client has finished sending before the
        // response is written.
        while ((headerLine = reader.readLine()) != null && !headerLine.isEmpty()) {
            // Drain.
        }

        if (requestLine == null || !requestLine.startsWith("GET ")) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.invalid-callback"));
            return null;
        }

        // For "GET /oauth2/callback?state=s&code=c HTTP/1.1" the search from index 4 finds the
        // space before HTTP, so the substring is the path with its query.
        var pathEnd = requestLine.indexOf(' ', 4);
        if (pathEnd < 0) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.invalid-callback"));
            return null;
        }

        URI uri;
        try {
            // Prefixing a host lets URI split the request target into a path and a raw query.
            uri = URI.create("http://127.0.0.1" + requestLine.substring(4, pathEnd));
        } catch (IllegalArgumentException invalid) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.invalid-callback"));
            return null;
        }

        if (!"/oauth2/callback".equals(uri.getPath())) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.unknown-path"));
            return null;
        }

        // Reject callbacks that do not carry the expected state.
        var params = parseQuery(uri.getRawQuery());
        // A missing state becomes an empty string, which never equals the 43-character expected
        // value; MessageDigest.isEqual compares the byte arrays without stopping at the first
        // difference.
        var state = params.getOrDefault("state", "");
        if (!MessageDigest.isEqual(
                expectedState.getBytes(StandardCharsets.UTF_8),
                state.getBytes(StandardCharsets.UTF_8)
        )) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.security-failed"));
            return null;
        }

        var error = params.getOrDefault("error", "");
        // Checked after the state, so only a callback that belongs to this flow can abort it.
        if (!error.isBlank()) {
            // The provider's error text is not shown in the browser page.
            writeResponsePage(socket, false, Messages.get("oauth.browser.cancelled"));
            throw new IOException(Messages.get("oauth.error.google-failed") + ": " + error);
        }

        var code = params.getOrDefault("code", "");
        if (code.isBlank()) {
            writeResponsePage(socket, false, Messages.get("oauth.browser.no-code"));
            throw new IOException(Messages.get("oauth.error.no-code"));
        }

        writeResponsePage(socket, true, Messages.get("oauth.browser.connected"));
        return new AuthCode(code);
    }

    private static void writeResponsePage(Socket socket, boolean success, String message)
            throws IOException {
        // The page always goes out with status 200; only the heading colour tells success from
        // failure.
        var color = success ? "#137333" : "#b3261e";
        var body = "<!doctype html><html lang=\"" + Messages.languageTag()
                + "\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Messages.get("oauth.browser.title") + "</title>"
                + "<body style=\"font:16px system-ui;margin:48px;max-width:680px\">"
                + "<h1 style=\"color:" + color + "\">" + Messages.get("app.name") + "</h1>"
                + "<p>" + message + "</p></body></html>";
        // Content-Length is the UTF-8 byte count, which is larger than the character count when
        // the message has non-ASCII letters.
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        var header = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        var stream = socket.getOutputStream();
        stream.write(header.getBytes(StandardCharsets.US_ASCII));
        stream.write(bytes);
        stream.flush();
    }

    private static TokenResponse requestToken(ClientCredentials credentials, Map<String, String> params)
            throws IOException, InterruptedException {
        AppConfig.requireNetworkAccess();
        // Client fields go in first, then putAll adds the caller's grant-specific fields.
        var form = new LinkedHashMap<String, String>();
        form.put("client_id", credentials.getClientId());
        // Clients without a secret send only client_id.
        if (!credentials.getClientSecret().isBlank()) {
            form.put("client_secret", credentials.getClientSecret());
        }
        form.putAll(params);

        var request = HttpRequest.newBuilder(TOKEN_URI)
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
                .build();
        // A new client is built for each request, and the same 30-second limit applies to
        // connecting and to the whole request.
        var response = HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .build()
                .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        var body = response.body();

        // On a non-2xx status, error_description is preferred, then error; if neither is present,
        // only the generic message is thrown.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            var description = extractJsonString(body, "error_description");
            if (description.isBlank()) {
                description = extractJsonString(body, "error");
            }
            throw new IOException(Messages.get("oauth.error.google-rejected")
                    + (description.isBlank() ? "" : ": " + description));
        }

        var accessToken = extractJsonString(body, "access_token");
        if (accessToken.isBlank()) {
            throw new IOException(Messages.get("oauth.error.no-access-token"));
        }
        // A missing refresh_token gives an empty string, which authorize rejects and accessToken
        // ignores.
        var refreshToken = extractJsonString(body, "refresh_token");
        // expires_in defaults to 3600 when it is absent or unparsable and is raised to at least
        // 60, so 3599 gives now plus 3599 s and 10 gives now plus 60 s.
        var expiresIn = extractJsonLong(body, "expires_in", 3_600);
        return new TokenResponse(accessToken, refreshToken,
                Instant.now().plusSeconds(Math.max(60, expiresIn)));
    }

    private static ClientCredentials requireCredentials() throws IOException {
        var credentials = loadCredentials();
        if (credentials.getClientId().isBlank()) {
            throw new IOException(Messages.get("oauth.error.not-configured"));
        }
        return credentials;
    }

    private static ClientCredentials loadCredentials() {
        // Sources are tried in order: JVM system property, environment variable, then the
        // classpath file; the first non-blank value wins and is stripped.
        var properties = new Properties();
        loadProperties(properties);
        var clientId = firstNonBlank(
                System.getProperty(CLIENT_ID_PROPERTY),
                System.getenv(CLIENT_ID_ENV),
                properties.getProperty("clientId")
        );
        var clientSecret = firstNonBlank(
                System.getProperty(CLIENT_SECRET_PROPERTY),
                System.getenv(CLIENT_SECRET_ENV),
                properties.getProperty("clientSecret")
        );
        return new ClientCredentials(clientId, clientSecret);
    }

    private static void loadProperties(Properties properties) {
        // A missing resource leaves the properties empty, so both values may end up as "".
        try (var stream = GoogleOAuth.class.getResourceAsStream("/" + PROPERTIES_FILE)) {
            if (stream != null) {
                properties.load(stream);
            }
        } catch (IOException ignored) {
            // An unreadable file leaves the properties empty.
        }
    }

    /**
     * Returns "" rather than null when nothing is set, so callers test with isBlank.
     */
    private static String firstNonBlank(String... values) {
        for (var value : values) {
            if (value != null && !value.isBlank()) {
                return value.strip();
            }
        }
        return "";
    }

    private static String formEncode(Map<String, String> params) {
        var builder = new StringBuilder();
        for (var entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder produces form encoding, where a space becomes '+' and '/' becomes %2F;
            // this suits both the query string and the POST body.
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        var params = new LinkedHashMap<String, String>();
        if (query == null || query.isBlank()) {
            return params;
        }
        // A pair without '=' maps to an empty value, a repeated key keeps its last value, and
        // decoding turns '+' into a space.
        for (var pair : query.split("&")) {
            var separator = pair.indexOf('=');
            var key = separator < 0 ? pair : pair.substring(0, separator);
            var value = separator < 0 ? "" : pair.substring(separator + 1);
            params.put(
                    URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)
            );
        }
        return params;
    }

    private static String extractJsonString(String body, String field) {
        if (body == null) {
            return "";
        }
        // The field name is quoted so regex characters in it match literally; the first occurrence
        // anywhere in the body wins, even inside a nested object.
        var pattern = Pattern.compile(String.format(TOKEN_PATTERN.pattern(), Pattern.quote(field)));
        var matcher = pattern.matcher(body);
        // No match or a null body gives "".
        return matcher.find() ? unescapeJson(matcher.group(1)) : "";
    }

    private static long extractJsonLong(String body, String field, long fallback) {
        if (body == null) {
            return fallback;
        }
        var pattern = Pattern.compile(String.format(EXPIRES_PATTERN.pattern(), Pattern.quote(field)));
        var matcher = pattern.matcher(body);
        if (!matcher.find()) {
            return fallback;
        }
        try {
            // Digits too many for a long throw NumberFormatException and also fall back.
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static String unescapeJson(String value) {
        var builder = new StringBuilder(value.length());
        for (var i = 0; i < value.length(); i++) {
            var c = value.charAt(i);
            // A lone backslash at the very end is kept as it is.
            if (c != '\\' || i + 1 >= value.length()) {
                builder.append(c);
                continue;
            }
            var escaped = value.charAt(++i);
            switch (escaped) {
                // Escapes not listed, handled by default, keep the character and drop the
                // backslash, so \x becomes x.
                case '"', '\\', '/' -> builder.append(escaped);
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'u' -> {
                    if (i + 4 < value.length()) {
                        try {
                            builder.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                            i += 4;
                        } catch (NumberFormatException invalid) {
                            return builder.toString();
                        }
                    } else {
                        return builder.toString();
                    }
                }
                default -> builder.append(escaped);
            }
        }
        return builder.toString();
    }

    private static String randomToken(int byteCount) {
        var bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 ni na voljo", impossible);
        }
    }

    /**
     * Component names start with get, so the accessors read getRefreshToken() and so on; only the
     * refresh token leaves this class, and the access token stays in the cache.
     */
    public record AuthGrant(String getRefreshToken) {}

    private record ClientCredentials(String getClientId, String getClientSecret) {}

    private record AuthCode(String getCode) {}

    private record TokenResponse(String getAccessToken, String getRefreshToken, Instant getExpiresAt) {}

    private record CachedToken(String getAccessToken, Instant getExpiresAt) {}
}
