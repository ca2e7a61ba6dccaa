/*
 * Self-update in two processes. In the running app, checkForUpdates starts a daemon worker running
 * runUpdate. That reads the configured URL, verifies the signed document through fetchUpdateInfo,
 * compares versions, downloads the jar with a SHA-256 check, launches the staged jar with the
 * apply option and exits. In that new process, isApplyCommand recognizes the arguments and
 * applyUpdate waits for the old instance's lock, swaps the installed jar and relaunches it. The
 * only state the dialog and worker share is the cancel flag.
 */
package si.bridaren.update;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import com.google.gson.Gson;

import si.bridaren.AppPaths;
import si.bridaren.config.AccountStore;
import si.bridaren.config.AppDirs;
import si.bridaren.messages.Messages;
import si.bridaren.ui.ProgressDialog;
import si.bridaren.ui.Theme;

/**
 * Update check, download and apply. The settings' update URL names a signed document whose payload
 * is {"version","url","sha256"}. A newer jar is downloaded into the data directory, checked, and
 * handed to `java -jar <staged> --apply-update <staged> <installed>`, which waits for this process
 * to end, replaces the installed jar and starts it.
 */
public final class AppUpdater {
  private static final String APPLY_OPTION = "--apply-update";
  private static final String NATIVE_ACCESS_ARG = "--enable-native-access=ALL-UNNAMED";
  /**
   * Reading is capped at this plus one byte, so a larger document arrives cut off rather than
   * whole.
   */
  private static final int MAX_DOCUMENT_BYTES = 128 * 1024;
  private static final long LOCK_WAIT_MILLIS = 60_000;

  /** The verified payload. */
  record UpdateInfo(String version, String url, String sha256) {
  }

  private AppUpdater() {
  }

  public static boolean isApplyCommand(String[] args) {
    // Exactly three arguments: the option, the staged path and the installed path.
    return args != null && args.length == 3 && APPLY_OPTION.equals(args[0]);
  }

  /** Returns 0 once the installed jar is replaced and started again, 1 on any failure. */
  public static int applyUpdate(String[] args) {
    if (!isApplyCommand(args)) {
      // 2 marks wrong arguments, kept apart from the 1 returned for a failed update.
      return 2;
    }
    Path staged = Path.of(args[1]);
    Path installed = Path.of(args[2]);
    try {
      if (!waitForInstanceLock()) {
        return 1;
      }
      // Creating the temp file beside the installed jar keeps the final move within one directory.
      Path temp = Files.createTempFile(installed.toAbsolutePath().getParent(), "bridaren-update", ".jar");
      // Copied, not moved, because this process is running from the staged jar.
      Files.copy(staged, temp, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp, installed, StandardCopyOption.REPLACE_EXISTING);
      // Relaunched without the apply arguments so the new jar starts normally.
      new ProcessBuilder(AppPaths.javaExecutable().toString(), NATIVE_ACCESS_ARG, "-jar", installed.toString())
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      return 0;
    } catch (IOException | RuntimeException ex) {
      return 1;
    }
  }

  /**
   * Checks the update URL from the settings and, when a newer version is offered, downloads and
   * installs it. Runs off the event thread; the dialog shows progress and the result.
   */
  public static void checkForUpdates(Window owner, Theme theme) {
    ProgressDialog dialog = new ProgressDialog(owner, theme);
    // Shared between the dialog's cancel callback and the worker thread; atomic so the worker sees
    // the change.
    AtomicBoolean cancelled = new AtomicBoolean();
    Runnable cancel = () -> cancelled.set(true);
    dialog.showProgress(Messages.get("update.checking"), cancel);
    Thread worker = new Thread(() -> {
      String result;
      try {
        result = runUpdate(dialog, cancel, cancelled);
      } catch (IOException | IllegalArgumentException ex) {
        // An error after the user cancelled is reported as a cancellation. String.valueOf covers
        // an exception with no message.
        result = cancelled.get() ? Messages.get("update.cancelled")
            : Messages.get("update.failed", String.valueOf(ex.getMessage()));
      }
      // Null only after runUpdate has called System.exit, so there is nothing left to show.
      if (result != null) {
        String message = result;
        SwingUtilities.invokeLater(() -> dialog.showFinished(message));
      }
    }, "bridaren-update");
    // Daemon, so a hung download cannot keep the JVM alive.
    worker.setDaemon(true);
    worker.start();
  }

  /** Returns the text to finish with, or null when the process is about to exit for the update. */
  private static String runUpdate(ProgressDialog dialog, Runnable cancel, AtomicBoolean cancelled) throws IOException {
    String url = AccountStore.current().updateUrl();
    if (url.isBlank()) {
      return Messages.get("update.not-configured");
    }
    UpdateInfo info = fetchUpdateInfo(URI.create(url.strip()));
    // The manifest's Implementation-Version; when it is absent the current version counts as "0",
    // so any offered version is newer.
    String current = AppUpdater.class.getPackage().getImplementationVersion();
    if (compareVersions(info.version(), current == null ? "0" : current) <= 0) {
      return Messages.get("update.up-to-date");
    }
    Path installed;
    try {
      // Located before downloading, so a jar that cannot be found aborts before any transfer.
      installed = AppPaths.jarPath();
    } catch (java.net.URISyntaxException ex) {
      throw new IOException(ex);
    }
    SwingUtilities.invokeLater(() -> dialog.showProgress(Messages.get("update.downloading", info.version()), cancel));
    Path staged = AppDirs.dataDirectory().resolve("update").resolve("bridaren-" + info.version() + ".jar");
    download(URI.create(info.url()), staged, info.sha256(), cancelled);
    // A cancelled download leaves a partial file, removed here.
    if (cancelled.get()) {
      Files.deleteIfExists(staged);
      return Messages.get("update.cancelled");
    }
    // The staged jar runs its own apply step, receiving its own path and the installed path.
    new ProcessBuilder(AppPaths.javaExecutable().toString(), "-jar", staged.toString(),
        APPLY_OPTION, staged.toString(), installed.toString())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
    // Ending this instance is what the apply process's lock wait is waiting for.
    System.exit(0);
    // Only satisfies the compiler; System.exit does not return.
    return null;
  }

  /** Fetches the signed document and returns its verified payload. */
  static UpdateInfo fetchUpdateInfo(URI documentUri) throws IOException {
    byte[] document;
    try (InputStream in = open(documentUri)) {
      document = in.readNBytes(MAX_DOCUMENT_BYTES + 1);
    }
    String payload = UpdateVerifier.verifyBundled(new String(document, StandardCharsets.UTF_8));
    UpdateInfo info;
    try {
      // Any parse failure maps to the same signature error as a missing field below.
      info = new Gson().fromJson(payload, UpdateInfo.class);
    } catch (RuntimeException ex) {
      // Not JsonParseException by name: the apply command runs from the staged jar without
      // lib/, and naming a Gson type here would make that class fail to load.
      throw new IOException(Messages.format("security.update-signature"), ex);
    }
    // info is null when the payload is empty; every field is required.
    if (info == null || info.version() == null || info.url() == null || info.sha256() == null) {
      throw new IOException(Messages.format("security.update-signature"));
    }
    return info;
  }

  /** Downloads into the target, stopping when cancelled; a checksum mismatch deletes the file. */
  static void download(URI source, Path target, String sha256, AtomicBoolean cancelled) throws IOException {
    Files.createDirectories(target.getParent());
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException(ex);
    }
    try (InputStream in = open(source); OutputStream out = Files.newOutputStream(target)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      // The flag is checked before each read, so cancelling stops after at most one more 64 KiB
      // buffer. A read already blocked is not interrupted.
      while (!cancelled.get() && (read = in.read(buffer)) >= 0) {
        digest.update(buffer, 0, read);
        out.write(buffer, 0, read);
      }
    }
    // Skipped when cancelled, since the caller deletes the file. The hex comparison ignores case
    // and surrounding whitespace in the expected value.
    if (!cancelled.get() && !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(sha256.strip())) {
      Files.deleteIfExists(target);
      throw new IOException(Messages.get("update.checksum"));
    }
  }

  private static InputStream open(URI uri) throws IOException {
    HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(5)).GET().build();
    try {
      HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
      if (response.statusCode() != 200) {
        // Closing the unused body releases the connection before failing.
        response.body().close();
        throw new IOException("HTTP " + response.statusCode());
      }
      return response.body();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before wrapping, so callers see only IOException.
      Thread.currentThread().interrupt();
      throw new IOException(ex);
    } catch (IllegalArgumentException ex) {
      throw new IOException(ex);
    }
  }

  /** Numeric parts compare as numbers, others as text; a missing part counts as 0. */
  static int compareVersions(String left, String right) {
    // Splits on dots and hyphens. "1.10" beats "1.9" because 10 > 9 numerically, and "1.2" equals
    // "1.2.0". "1.2-beta" ranks above "1.2" because "beta" sorts after the padded "0".
    String[] a = left.strip().split("[.-]");
    String[] b = right.strip().split("[.-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String x = i < a.length ? a[i] : "0";
      String y = i < b.length ? b[i] : "0";
      // BigInteger keeps very long numeric parts from overflowing.
      int order = x.matches("\\d+") && y.matches("\\d+")
          ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y))
          : x.compareTo(y);
      if (order != 0) {
        return order;
      }
    }
    return 0;
  }

  /** Waits until no running instance holds the data directory's lock. */
  private static boolean waitForInstanceLock() throws IOException {
    Path lock = AppDirs.dataDir().resolve("application-instance.lock");
    // No lock file is treated as no running instance.
    if (!Files.exists(lock)) {
      return true;
    }
    long deadline = System.currentTimeMillis() + LOCK_WAIT_MILLIS;
    // Opened without CREATE, so a file deleted in the meantime throws NoSuchFileException, which
    // counts as free.
    try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE)) {
      while (true) {
        try {
          // tryLock returns null while another process holds it; a lock that is gained is released
          // at once, since only the holder's absence matters.
          FileLock held = channel.tryLock();
          if (held != null) {
            held.release();
            return true;
          }
        } catch (OverlappingFileLockException ignored) {
        }
        // Polling every 200 ms against a 60-second deadline gives about 300 attempts.
        if (System.currentTimeMillis() > deadline) {
          return false;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
    } catch (java.nio.file.NoSuchFileException gone) {
      return true;
    }
  }
}
