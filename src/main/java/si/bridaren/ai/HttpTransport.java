/*
 * Sends provider requests over https, or plain http to loopback only, and returns a body of at
 * most 2,000,000 bytes decoded as strict UTF-8. postJson and get build a request from buildUri's
 * target and hand it to send. send starts an async exchange whose body handler creates a
 * BodyLimitSubscriber, waits for the request timeout, checks for a 2xx status and decodes the
 * bytes. Its finally block cancels both the exchange and the subscriber, and a shared flag covers
 * a subscriber created after cleanup has begun.
 */
package si.bridaren.ai;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import si.bridaren.config.AppConfig;
import si.bridaren.messages.Messages;

/**
 * HTTP transport for provider requests.
 * Each request owns a cancellable body subscriber that bounds the response size. The
 * request timeout is enforced through Future.get, and cleanup always cancels the
 * subscriber and the pending request.
 */
final class HttpTransport {
    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

    /**
     * Byte limit enforced by BodyLimitSubscriber; a body of exactly this size is still accepted.
     */
    static final int MAX_RESPONSE_BYTES = 2_000_000;
    /**
     * Connect timeout for the shared client, and send's wait when a request has no timeout of its
     * own.
     */
    private static final int TIMEOUT_SECONDS = 30;

    /**
     * Redirects are not followed, so a 3xx reply reaches the status check in send and fails with
     * its status code.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private HttpTransport() {}

    /** Posts a JSON body and returns the decoded response body. */
    static String postJson(ProviderConfig config, String path, String body,
                           Map<String, String> extraHeaders) throws Exception {
        AppConfig.ensureLoaded();
        HttpRequest.Builder builder = newRequestBuilder(config, path, extraHeaders)
                .header("Content-Type", CONTENT_TYPE_JSON)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        return send(builder);
    }

    /** Sends a GET request through the same bounded transport. */
    static String get(ProviderConfig config, String path,
                      Map<String, String> extraHeaders) throws Exception {
        AppConfig.ensureLoaded();
        return send(newRequestBuilder(config, path, extraHeaders).GET());
    }

    private static HttpRequest.Builder newRequestBuilder(ProviderConfig config, String path,
                                                         Map<String, String> extraHeaders)
            throws ProviderException {
        // config.timeoutSeconds is already within 5 to 300, since ProviderConfig replaces other
        // values with 60.
        HttpRequest.Builder builder = HttpRequest.newBuilder(buildUri(config, path))
                .timeout(Duration.ofSeconds(config.timeoutSeconds()));
        // HttpRequest.Builder.header appends, so a Content-Type passed here would sit beside the
        // one postJson adds afterwards.
        extraHeaders.forEach(builder::header);
        return builder;
    }

    /**
     * Sends the request, waits up to the request timeout and returns the UTF-8 body
     * of a successful response.
     */
    static String send(HttpRequest.Builder builder) throws Exception {
        HttpRequest request = builder.build();
        AtomicReference<BodyLimitSubscriber> subscriberReference = new AtomicReference<>();
        AtomicBoolean cancelled = new AtomicBoolean();
        // The handler runs only once headers arrive, possibly after the finally block has begun;
        // the cancelled flag makes such a late subscriber cancel itself.
        CompletableFuture<HttpResponse<byte[]>> pending = CLIENT.sendAsync(request, responseInfo -> {
            BodyLimitSubscriber subscriber = new BodyLimitSubscriber();
            subscriberReference.set(subscriber);
            if (cancelled.get()) subscriber.cancel();
            return subscriber;
        });
        try {
            // Elapsed time surfaces as TimeoutException, and a subscriber error such as an
            // over-long body arrives wrapped in ExecutionException; neither is converted here.
            HttpResponse<byte[]> response = pending.get(request.timeout()
                    .orElse(Duration.ofSeconds(TIMEOUT_SECONDS)).toMillis(), TimeUnit.MILLISECONDS);
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new ProviderException(Messages.format("aihttp.error.provider-rejected"),
                        response.statusCode());
            }
            try {
                // REPORT makes invalid UTF-8 throw instead of being replaced with U+FFFD, so
                // damaged bytes become an invalid-response error.
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(response.body())).toString();
            } catch (CharacterCodingException e) {
                throw ProviderException.invalidResponse();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            // Runs on success too; by then done is set, so subscriber.cancel does nothing, and
            // cancelling a finished future has no effect.
            cancelled.set(true);
            pending.cancel(true);
            BodyLimitSubscriber subscriber = subscriberReference.get();
            if (subscriber != null) subscriber.cancel();
        }
    }

    /**
     * Builds the request URI from the configured base URL, keeping its path prefix
     * and appending the endpoint path.
     */
    static URI buildUri(ProviderConfig config, String path) throws ProviderException {
        URI base;
        try {
            base = URI.create(config.baseUrl().strip());
        } catch (IllegalArgumentException e) {
            throw new ProviderException(Messages.format("aihttp.error.invalid-base-url"), 0, e);
        }
        // A base with no scheme, such as a bare host name, parses with a null host and is
        // rejected, as are user info, queries and fragments.
        if (base.getScheme() == null || base.getHost() == null
                || base.getRawQuery() != null || base.getRawFragment() != null
                || base.getUserInfo() != null) {
            throw new ProviderException(Messages.format("aihttp.error.invalid-base-url"), 0);
        }
        String scheme = base.getScheme().toLowerCase(Locale.ROOT);
        // Plain http is accepted only for the exact names in isLocalHost; every other host must
        // use https.
        boolean loopbackHttp = "http".equals(scheme) && isLocalHost(base.getHost());
        if (!"https".equals(scheme) && !loopbackHttp) {
            throw new ProviderException(Messages.format("aihttp.error.https-required"), 0);
        }
        // Preserve any path prefix of the base URL and append the endpoint.
        String basePath = base.getPath() == null ? "" : base.getPath();
        // Example: base path /v1 with endpoint models gives /v1/models; an empty base path gives
        // /models.
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        basePath += path;
        try {
            // User info is null here after the check above; a port of -1 keeps the scheme's
            // default.
            URI target = new URI(scheme, base.getUserInfo(), base.getHost(), base.getPort(),
                    basePath, null, null);
            ProviderRegistry.validateFinalTarget(config.providerId(), target, path);
            return target;
        } catch (URISyntaxException e) {
            throw new ProviderException(Messages.format("aihttp.error.invalid-base-url"), 0, e);
        }
    }

    /** Returns whether the host is a loopback address, for which plain HTTP is allowed. */
    private static boolean isLocalHost(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals("localhost") || normalized.equals("127.0.0.1")
                || normalized.equals("::1") || normalized.equals("[::1]");
    }

    /**
     * Streams a response through a short buffer and fails as soon as more than
     * the given number of bytes has been received.
     */
    private static byte[] readLimited(InputStream in, int maxBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, 8192));
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) {
                throw new ProviderException(Messages.format("aihttp.error.response-too-long"), 0);
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }


    /**
     * Counts bytes before passing them to an ofByteArray delegate and fails once the total would
     * pass MAX_RESPONSE_BYTES; callbacks are synchronized so cancel cannot interleave with
     * delivery.
     */
    private static final class BodyLimitSubscriber implements HttpResponse.BodySubscriber<byte[]> {
        private final HttpResponse.BodySubscriber<byte[]> delegate = HttpResponse.BodySubscribers.ofByteArray();
        private Flow.Subscription subscription;
        private int receivedBytes;
        /**
         * Set by the first terminal signal; later callbacks return early, so the delegate
         * completes at most once.
         */
        private boolean done;

        @Override public CompletionStage<byte[]> getBody() { return delegate.getBody(); }

        @Override public synchronized void onSubscribe(Flow.Subscription subscription) {
            if (done) { subscription.cancel(); return; }
            this.subscription = subscription;
            delegate.onSubscribe(subscription);
        }

        @Override public void onNext(List<ByteBuffer> item) { onBuffers(item); }

        synchronized void onBuffers(List<ByteBuffer> item) {
            if (done) return;
            for (ByteBuffer buffer : item) {
                // Written as a subtraction so the running total cannot overflow int. Example: with
                // 1,999,000 received, a 1,500-byte buffer exceeds the 1,000 remaining and fails.
                if (buffer.remaining() > MAX_RESPONSE_BYTES - receivedBytes) {
                    onError(new ProviderException(Messages.format("aihttp.error.response-too-long"), 0));
                    return;
                }
                receivedBytes += buffer.remaining();
            }
            delegate.onNext(item);
        }

        @Override public synchronized void onError(Throwable throwable) {
            if (done) return;
            done = true;
            // Cancelling the subscription stops further download, and the delegate's failure
            // completes the future awaited in send exceptionally.
            if (subscription != null) subscription.cancel();
            delegate.onError(throwable);
        }

        @Override public synchronized void onComplete() {
            if (done) return;
            done = true;
            delegate.onComplete();
        }

        /**
         * Cancellation is an onError with CancellationException, so it is a no-op once the body
         * has completed.
         */
        synchronized void cancel() {
            onError(new CancellationException());
        }
    }
}
