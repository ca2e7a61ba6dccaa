/*
 * Runs AI calls off the caller's thread. generate and listModels pick a provider by id, then
 * submit a task to a daemon pool that checks the profile and calls the provider, returning a
 * CompletableFuture. Each submitted future stays in pending until it completes, so close can
 * cancel the outstanding ones and stop the pool. After close, submit hands back an
 * already-cancelled future. Failures from the task reach callers as ProviderException through
 * toAiException.
 */
package si.bridaren.ai;

import java.net.http.HttpTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import si.bridaren.config.ThreadPools;
import si.bridaren.messages.Messages;

/** Single application entry point for AI interactions. */
public final class AiService implements AutoCloseable {

    /**
     * Daemon threads named bridaren-ai, so unfinished AI calls do not keep the JVM alive.
     */
    private final ExecutorService executor = ThreadPools.create(2, 16, runnable -> {
        Thread thread = new Thread(runnable, "bridaren-ai");
        thread.setDaemon(true);
        return thread;
    });
    private final List<AiProvider> providers;
    /**
     * Futures that have not completed yet. A concurrent set is needed because completion callbacks
     * on pool threads remove entries.
     */
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only inside the synchronized submit and close.
     */
    private boolean closed;

    /**
     * List order is the lookup order in generate and listModels. isOpenAiCompatible excludes the
     * openai and anthropic ids, so those two catalogue entries get no chat-completions provider
     * here.
     */
    public AiService() {
        List<AiProvider> loaded = new ArrayList<>();
        loaded.add(new ResponsesProvider());
        loaded.add(new AnthropicProvider());
        for (ProviderInfo provider : ProviderRegistry.getProviders()) {
            if (ProviderRegistry.isOpenAiCompatible(provider.id())) {
                loaded.add(new ChatCompletionsProvider(provider.id()));
            }
        }
        providers = List.copyOf(loaded);
    }

    public CompletableFuture<AiResponse> generate(ProviderConfig config, AiPrompt request) {
        // Bad input yields a failed future instead of a thrown exception, so callers handle every
        // error through the future.
        if (config == null || request == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException(Messages.get("aiservice.error.missing-request")));
        }
        // The first provider whose id equals config.providerId() wins, so registration order decides
        // any overlap.
        AiProvider provider = providers.stream()
                .filter(item -> item.id().equals(config.providerId()))
                .findFirst().orElse(null);
        if (provider == null) {
            return CompletableFuture.failedFuture(
                    new ProviderException(Messages.get("aiservice.error.unsupported-provider"), 0));
        }
        // checkConfigured runs inside the task, so configuration errors arrive through the future
        // just like connection errors. generate requires a model.
        return submit(() -> {
            checkConfigured(config, true);
            return provider.ask(config, request);
        }, Messages.get("aiservice.error.connection-failed"));
    }

    public CompletableFuture<List<String>> listModels(ProviderConfig config) {
        if (config == null) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException(Messages.get("aiservice.error.missing-profile")));
        }
        AiProvider provider = providers.stream()
                .filter(item -> item.id().equals(config.providerId()))
                .findFirst().orElse(null);
        if (provider == null) {
            return CompletableFuture.failedFuture(
                    new ProviderException(Messages.get("aiservice.error.unsupported-provider"), 0));
        }
        return submit(() -> {
            // Listing models needs no model, only the key and target checks.
            checkConfigured(config, false);
            return provider.listModels(config);
        }, Messages.get("aiservice.error.model-list-failed"));
    }

    /**
     * Checks run in this order: the model when required, then a known provider plus an API key
     * when one is required, then the base URL. A registry IllegalArgumentException is wrapped, so
     * every failure here is a ProviderException with status 0.
     */
    private static void checkConfigured(ProviderConfig config, boolean requireModel) throws ProviderException {
        if (requireModel && config.model().isBlank()) {
            throw new ProviderException(Messages.get("aiservice.error.missing-model"), 0);
        }
        ProviderInfo provider = ProviderRegistry.findProvider(config.providerId());
        if (provider == null || (provider.requiresApiKey() && config.apiKey().isBlank())) {
            throw new ProviderException(Messages.get("aiservice.error.missing-api-key"), 0);
        }
        try {
            ProviderRegistry.checkBaseUrl(config.providerId(), config.baseUrl());
        } catch (IllegalArgumentException e) {
            throw new ProviderException(Messages.get("aiservice.error.invalid-target"), 0, e);
        }
    }

    /**
     * Register the outer future before submitting a cancellable inner task, so that closing
     * the service also cancels requests that have not started yet.
     */
    private synchronized <T> CompletableFuture<T> submit(Callable<T> operation, String failureMessage) {
        CompletableFuture<T> outer = new CompletableFuture<>();
        // After close the executor is already shut down, so a cancelled future is returned without
        // submitting anything.
        if (closed) {
            outer.cancel(false);
            return outer;
        }
        // Added before execute, so close can cancel the request even while its task is still
        // queued.
        pending.add(outer);
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                // If outer was already cancelled, complete has no effect. A failure is only
                // recorded while outer is not cancelled.
                outer.complete(operation.call());
            } catch (Exception ex) {
                if (!outer.isCancelled()) {
                    outer.completeExceptionally(toAiException(ex, failureMessage));
                }
            }
            return null;
        }) {
            // done runs however the task ends. A cancelled task cancels outer. The callable
            // catches Exception, so an ExecutionException here carries whatever else escaped it,
            // and that cause is passed on as is.
            @Override
            protected void done() {
                if (isCancelled()) {
                    outer.cancel(false);
                } else {
                    try {
                        get();
                    } catch (ExecutionException ex) {
                        outer.completeExceptionally(ex.getCause());
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        outer.cancel(false);
                    }
                }
            }
        };
        // Once outer finishes in any way, it leaves pending. If a caller or close cancelled it,
        // the inner task is cancelled with interruption, so a running call is interrupted and a
        // queued one never runs.
        outer.whenComplete((value, failure) -> {
            pending.remove(outer);
            if (outer.isCancelled()) {
                task.cancel(true);
            }
        });
        // If the executor refuses the task, outer fails with that exception and the task is
        // cancelled so it never runs.
        try {
            executor.execute(task);
        } catch (RuntimeException ex) {
            outer.completeExceptionally(ex);
            task.cancel(false);
        }
        return outer;
    }

    /**
     * Unwraps layers of ExecutionException and CompletionException, then maps the cause. A
     * ProviderException passes through, timeouts and interruption become status 408, and anything
     * else gets the caller's fallback message with status 0. Example: a CompletionException
     * wrapping an HttpTimeoutException yields the timeout message with 408.
     */
    private static ProviderException toAiException(Throwable failure, String fallbackMessage) {
        Throwable cause = failure;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ProviderException providerException) {
            return providerException;
        }
        if (cause instanceof HttpTimeoutException || cause instanceof TimeoutException) {
            return new ProviderException(Messages.get("aiservice.error.timeout"), 408, cause);
        }
        if (cause instanceof InterruptedException) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new ProviderException(Messages.get("aiservice.error.interrupted"), 408, cause);
        }
        return new ProviderException(fallbackMessage, 0, cause);
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Iterates a snapshot because each cancel runs the callback that removes the future from
        // pending.
        for (CompletableFuture<?> item : List.copyOf(pending)) {
            item.cancel(true);
        }
        // shutdownNow interrupts running tasks and drops queued ones.
        executor.shutdownNow();
    }
}
