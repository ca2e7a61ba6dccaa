package si.bridaren.ui;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import si.bridaren.messages.Messages;

final class LinuxTrayIcon implements AutoCloseable {
  private static final Logger LOG = Logger.getLogger(LinuxTrayIcon.class.getName());

  private static final String TRAY_PID_PREFIX = "bridaren-tray-pid-";

  private static final String NATIVE_ACCESS_FLAG = "--enable-native-access=ALL-UNNAMED";

  private final Runnable onOpen;
  private final Runnable onNew;
  private final Runnable onInbox;
  private final Runnable onSync;
  private final Runnable onSettings;
  private final Runnable onExit;
  private final Path tempDir;
  private final AtomicBoolean closing = new AtomicBoolean();
  private final AtomicLong iconCounter = new AtomicLong();
  private final CompletableFuture<Boolean> ready = new CompletableFuture<>();
  private final Object lock = new Object();

  private volatile Process process;
  private volatile BufferedWriter writer;
  private volatile TrayIconEntry currentIcon;

  static boolean isLinux() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
  }

  static void cleanupOrphans() {
    if (!isLinux()) {
      return;
    }
    try {
      long cur = ProcessHandle.current().pid();
      Set<String> activeDirs = new HashSet<>();
      try (var stream = Files.newDirectoryStream(Path.of("/proc"),
        p -> Files.isDirectory(p))) {
        for (Path dir : stream) {
          String name = dir.getFileName().toString();
          if (name.isEmpty() || !name.chars().allMatch(Character::isDigit)) {
            continue;
          }
          long pid;
          try {
            pid = Long.parseLong(name);
          } catch (NumberFormatException ignored) {
            continue;
          }
          if (pid == cur) {
            continue;
          }
          String cmdline;
          try {
            cmdline = new String(Files.readAllBytes(dir.resolve("cmdline")), StandardCharsets.UTF_8);
          } catch (IOException ignored) {
            continue;
          }
          if (!cmdline.contains("si.bridaren.ui.LinuxTrayProcess")) {
            continue;
          }
          if (isOrphan(pid)) {
            LOG.log(Level.INFO, "Pobiram osiroteli tray proces (PID " + pid + ")");
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
          } else {
            findTrayDirArg(cmdline).ifPresent(activeDirs::add);
          }
        }
      }
      cleanupStaleDirs(activeDirs);
    } catch (Exception ex) {
      LOG.log(Level.FINE, "Čiščenje starih tray procesov ni uspelo", ex);
    }
  }

  // A tray process is orphaned when its parent is gone or is no longer a bridaRen process
  private static boolean isOrphan(long pid) {
    Long ppid = readParentPid(pid);
    if (ppid == null) {
      return true;
    }
    if (ppid == ProcessHandle.current().pid()) {
      return false;
    }
    return !isBridarenProcess(ppid);
  }

  private static Long readParentPid(long pid) {
    try {
      Path status = Path.of("/proc", Long.toString(pid), "status");
      if (!Files.isReadable(status)) {
        return null;
      }
      for (String line : Files.readAllLines(status)) {
        if (line.startsWith("PPid:")) {
          return Long.parseLong(line.substring(5).strip());
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private static boolean isBridarenProcess(long pid) {
    try {
      String cmdline = new String(
        Files.readAllBytes(Path.of("/proc", Long.toString(pid), "cmdline")),
        StandardCharsets.UTF_8);
      return cmdline.contains("bridaRen") || cmdline.contains("bridaren")
        || cmdline.contains("si.bridaren");
    } catch (Exception ex) {
      return false;
    }
  }

  // The argument after the tray main class is the process's temp directory
  private static Optional<String> findTrayDirArg(String cmdline) {
    String[] parts = cmdline.split("\u0000");
    for (int i = 0; i + 1 < parts.length; i++) {
      if ("si.bridaren.ui.LinuxTrayProcess".equals(parts[i])) {
        return Optional.of(parts[i + 1]);
      }
    }
    return Optional.empty();
  }

  private static void cleanupStaleDirs(Set<String> activeDirs) {
    removeStaleDirs(Path.of(System.getProperty("java.io.tmpdir")), activeDirs);
  }

  static void removeStaleDirs(Path tempRoot, Set<String> activeDirs) {
    try (var stream = Files.newDirectoryStream(tempRoot,
      TRAY_PID_PREFIX + "*")) {
      for (Path dir : stream) {
        if (!Files.isDirectory(dir) || activeDirs.contains(dir.toString())) {
          continue;
        }
        String name = dir.getFileName().toString();
        String rest = name.substring(TRAY_PID_PREFIX.length());
        int dash = rest.indexOf('-');
        if (dash <= 0) {
          continue;
        }
        // Directory names carry the owning pid; keep directories of live owners
        try {
          long dirPid = Long.parseLong(rest.substring(0, dash));
          if (dirPid <= 0
            || ProcessHandle.of(dirPid).map(ProcessHandle::isAlive).orElse(false)) {
            continue;
          }
        } catch (IllegalArgumentException | SecurityException ignored) {
          continue;
        }
        try (var files = Files.newDirectoryStream(dir)) {
          for (Path file : files) {
            Files.deleteIfExists(file);
          }
        }
        Files.deleteIfExists(dir);
      }
    } catch (IOException ex) {
      LOG.log(Level.FINEST, "Zapuščenih tray map ni bilo mogoče odstraniti", ex);
    }
  }

  static LinuxTrayIcon create(
    boolean inactive,
    boolean unread,
    String tooltip,
    Runnable onOpen,
    Runnable onNew,
    Runnable onInbox,
    Runnable onSync,
    Runnable onSettings,
    Runnable onExit) {
    if (!isLinux()) {
      return null;
    }
    LinuxTrayIcon controller = null;
    try {
      controller = new LinuxTrayIcon(onOpen, onNew, onInbox, onSync, onSettings, onExit);
      controller.launch(controller.createIconFile(inactive, unread), tooltip);
      if (Boolean.TRUE.equals(controller.ready.get(3, TimeUnit.SECONDS))) {
        return controller;
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      LOG.log(Level.FINE, "Čakanje na Linux tray indikator je bilo prekinjeno", ex);
    } catch (Throwable ex) {
      LOG.log(Level.FINE, "Native Linux tray indikator ni na voljo", ex);
    }
    if (controller != null) {
      controller.close();
    }
    return null;
  }

  private LinuxTrayIcon(
    Runnable onOpen,
    Runnable onNew,
    Runnable onInbox,
    Runnable onSync,
    Runnable onSettings,
    Runnable onExit) throws IOException {
    this.onOpen = onOpen;
    this.onNew = onNew;
    this.onInbox = onInbox;
    this.onSync = onSync;
    this.onSettings = onSettings;
    this.onExit = onExit;
    this.tempDir = Files.createTempDirectory(
      TRAY_PID_PREFIX + ProcessHandle.current().pid() + "-");
  }

  private void launch(TrayIconEntry icon, String tooltip) throws IOException {
    Path javaExecutable = Path.of(System.getProperty("java.home"), "bin", "java");
    Process startedProcess = new ProcessBuilder(
      javaExecutable.toString(),
      NATIVE_ACCESS_FLAG,
      "-cp", System.getProperty("java.class.path"),
      LinuxTrayProcess.class.getName(),
      tempDir.toString(),
      icon.name(),
      encodeArg(tooltip),
      String.valueOf(ProcessHandle.current().pid()))
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start();
    this.process = startedProcess;
    this.writer = new BufferedWriter(new OutputStreamWriter(
      startedProcess.getOutputStream(), StandardCharsets.UTF_8));
    this.currentIcon = icon;

    Thread events = new Thread(() -> readEvents(startedProcess),
      "bridaren-linux-tray-events");
    events.setDaemon(true);
    events.start();
  }

  private void readEvents(Process startedProcess) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
      startedProcess.getInputStream(), StandardCharsets.UTF_8))) {
      String event;
      while ((event = reader.readLine()) != null) {
        switch (event) {
          case "READY" -> ready.complete(true);
          case "OPEN" -> SwingUtilities.invokeLater(onOpen);
          case "NEW" -> SwingUtilities.invokeLater(onNew);
          case "INBOX" -> SwingUtilities.invokeLater(onInbox);
          case "SYNC" -> SwingUtilities.invokeLater(onSync);
          case "SETTINGS" -> SwingUtilities.invokeLater(onSettings);
          case "EXIT" -> SwingUtilities.invokeLater(onExit);
          default -> {
          }
        }
      }
    } catch (IOException ex) {
      if (!closing.get()) {
        LOG.log(Level.FINE, "Povezava s tray procesom se je prekinila", ex);
      }
    } finally {
      ready.complete(false);
    }
  }

  boolean isReady() {
    Process p = process;
    return !closing.get() && ready.getNow(false) && p != null && p.isAlive();
  }

  void updateIcon(boolean inactive, boolean unread, String tooltip) {
    if (!isReady()) {
      return;
    }
    TrayIconEntry icon = currentIcon;
    String key = iconKey(inactive, unread);
    if (icon != null && icon.key().equals(key)) {
      sendCommand("UPDATE\t" + icon.name() + "\t" + encodeArg(tooltip));
      return;
    }
    try {
      TrayIconEntry newIcon = createIconFile(inactive, unread);
      if (sendCommand("UPDATE\t" + newIcon.name() + "\t" + encodeArg(tooltip))) {
        currentIcon = newIcon;
      } else {
        Files.deleteIfExists(newIcon.file());
      }
    } catch (IOException ex) {
      LOG.log(Level.FINE, "Tray ikone ni bilo mogoče posodobiti", ex);
    }
  }

  void republishIcon(boolean inactive, boolean unread, String tooltip) {
    if (!isReady()) {
      return;
    }
    try {
      TrayIconEntry newIcon = createIconFile(inactive, unread);
      if (sendCommand("UPDATE\t" + newIcon.name() + "\t" + encodeArg(tooltip))) {
        currentIcon = newIcon;
      } else {
        Files.deleteIfExists(newIcon.file());
      }
    } catch (IOException ex) {
      LOG.log(Level.FINE, "Tray ikone ni bilo mogoče ponovno objaviti", ex);
    }
  }

  private boolean sendCommand(String command) {
    synchronized (lock) {
      if (closing.get() || writer == null) {
        return false;
      }
      try {
        writer.write(command);
        writer.newLine();
        writer.flush();
        return true;
      } catch (IOException ex) {
        LOG.log(Level.FINE, "Ukaza tray procesu ni bilo mogoče poslati", ex);
        return false;
      }
    }
  }

  void setLanguage(String languageTag) {
    if (!isReady() || languageTag == null || languageTag.isBlank()) {
      return;
    }
    sendCommand("LANGUAGE\t" + languageTag.strip());
  }

  @Override
  public void close() {
    if (!closing.compareAndSet(false, true)) {
      return;
    }
    synchronized (lock) {
      if (writer != null) {
        try {
          writer.write("CLOSE");
          writer.newLine();
          writer.flush();
          writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
      }
    }
    Process p = process;
    process = null;
    Thread cleanup = new Thread(() -> {
      try {
        if (p != null && !p.waitFor(1500, TimeUnit.MILLISECONDS)) {
          p.destroy();
        }
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        p.destroy();
      }
      deleteTempDir();
    }, "bridaren-linux-tray-cleanup");
    cleanup.setDaemon(true);
    cleanup.start();
  }

  private TrayIconEntry createIconFile(boolean inactive, boolean unread) throws IOException {
    String key = iconKey(inactive, unread);
    String name = "bridaren-tray-" + iconCounter.incrementAndGet();
    Path file = tempDir.resolve(name + ".png");
    if (!ImageIO.write(MailIconFactory.createMailIcon(new Dimension(64, 64), inactive, unread), "png", file.toFile())) {
      throw new IOException(Messages.format("tray.error.png-writer-unavailable"));
    }
    return new TrayIconEntry(key, name, file);
  }

  private String iconKey(boolean inactive, boolean unread) {
    return inactive + ":" + unread;
  }

  private void deleteTempDir() {
    try (var stream = Files.newDirectoryStream(tempDir)) {
      for (Path path : stream) {
        Files.deleteIfExists(path);
      }
      Files.deleteIfExists(tempDir);
    } catch (IOException ex) {
      LOG.log(Level.FINEST, "Začasne mape tray ikone ni bilo mogoče odstraniti", ex);
    }
  }

  private static String encodeArg(String value) {
    String safeValue = value == null ? "" : value;
    return Base64.getUrlEncoder().withoutPadding()
      .encodeToString(safeValue.getBytes(StandardCharsets.UTF_8));
  }

  private record TrayIconEntry(String key, String name, Path file) {
  }
}
