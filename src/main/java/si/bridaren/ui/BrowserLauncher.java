package si.bridaren.ui;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import si.bridaren.config.ThreadPools;
import si.bridaren.mail.ContentValidator;

/** Starts URL handlers outside the EDT and shares one pending request per target. */
final class BrowserLauncher {
	/**
	 * One in-flight future per target. An entry leaves the map once its future completes, so a
	 * later call starts a fresh handler.
	 */
	private static final ConcurrentHashMap<URI, CompletableFuture<Boolean>> pending = new ConcurrentHashMap<>();
	private static final ExecutorService executor = ThreadPools.newExecutor(2, 8, runnable -> {
		Thread thread = new Thread(runnable, "bridaren-browser-open");
		// Daemon threads keep a pending launch from holding the JVM open.
		thread.setDaemon(true);
		return thread;
	});

	private BrowserLauncher() {
	}

	/**
	 * Opens a validated address through the operating system's handler.
	 *
	 * @param uri web address; rejected addresses complete immediately with {@code false}
	 * @return {@code false} when the address is rejected or the handler fails; the pending result
	 *         when the same target is already being opened
	 */
	static CompletableFuture<Boolean> open(URI uri) {
		return open(uri, System.getProperty("os.name", ""), BrowserLauncher::start);
	}

	/**
	 * Opens a local file through the operating system's handler.
	 *
	 * @param file local file to open; relative paths are anchored at the current directory
	 * @return {@code false} when the file is {@code null} or the handler fails; the pending result
	 *         when the same target is already being opened
	 */
	static CompletableFuture<Boolean> open(Path file) {
		return open(file, System.getProperty("os.name", ""), BrowserLauncher::start);
	}

	private static Process start(List<String> command) throws IOException {
		return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * Package-visible variant with an injectable operating system name and process creation.
	 */
	static CompletableFuture<Boolean> open(URI destination, String operatingSystem, ProcessStarter starter) {
		// Only addresses ContentValidator allows reach a handler. Everything else, including null,
		// completes with false at once.
		if (destination == null || !ContentValidator.resolveUrl(destination.toString(), null).valid()) {
			return CompletableFuture.completedFuture(false);
		}
		// The ASCII form percent-encodes non-ASCII characters before they reach the command line.
		return launch(destination, destination.toASCIIString(), operatingSystem, starter);
	}

	/** Package-visible local-file variant with injectable process creation. */
	static CompletableFuture<Boolean> open(Path file, String operatingSystem, ProcessStarter starter) {
		if (file == null) return CompletableFuture.completedFuture(false);
		// Normalising gives one identity to different spellings of the same file, such as
		// "a/../b.txt" and "b.txt".
		Path normalized = file.toAbsolutePath().normalize();
		return launch(normalized.toUri(), normalized.toString(), operatingSystem, starter);
	}

	private static CompletableFuture<Boolean> launch(URI identity, String target, String operatingSystem, ProcessStarter starter) {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		// Registering before submitting lets concurrent callers for the same target share one
		// launch.
		CompletableFuture<Boolean> previous = pending.putIfAbsent(identity, result);
		if (previous != null) return previous;
		// Two-argument remove clears only this future, never a newer one for the same target. It
		// also runs when the launch is rejected.
		result.whenComplete((ignored, ignoredFailure) -> pending.remove(identity, result));
		try {
			executor.execute(() -> {
				try {
					String os = operatingSystem.toLowerCase(Locale.ROOT);
					List<String> command = os.contains("win")
							? List.of("rundll32", "url.dll,FileProtocolHandler", target)
							: os.contains("mac") ? List.of("open", target) : List.of("xdg-open", target);
					Process process = starter.start(command);
					// Closing stdin keeps a handler from waiting for input.
					process.getOutputStream().close();
					// A quick startup failure is visible; a long-running handler is treated as a successful handoff.
					boolean started = !process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() == 0;
					result.complete(started);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					result.complete(false);
				} catch (IOException | SecurityException denied) {
					result.complete(false);
				}
			});
		} catch (RejectedExecutionException busy) {
			// A saturated executor gives false instead of queueing the launch.
			result.complete(false);
		}
		return result;
	}

	@FunctionalInterface
	interface ProcessStarter {
		Process start(List<String> command) throws IOException;
	}
}
