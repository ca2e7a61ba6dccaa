/*
 * Turns launch arguments into startup actions and decides whether this process becomes the running
 * client. Update-apply and data commands end the launch first, and the window-test flag opens a
 * test frame. Otherwise the arguments become command strings (COMPOSE, TRAY, MAILTO:, OPEN:, SHOW)
 * and the app directory is made private. A single-instance lock then decides the next step: a
 * secondary process forwards its commands to the primary, while the primary loads accounts and
 * folders (falling back to a recovery file) and builds the MailWindow on the Swing event thread.
 * The window then replays the commands itself.
 */
package si.bridaren;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import si.bridaren.config.AccountStore;
import si.bridaren.config.AppDirs;
import si.bridaren.config.FileOps;
import si.bridaren.mail.AccountSync;
import si.bridaren.messages.Messages;
import si.bridaren.ui.Dialogs;
import si.bridaren.ui.MailWindow;
import si.bridaren.ui.Theme;
import si.bridaren.ui.WindowTestFrame;
import si.bridaren.update.AppUpdater;

/**
 * Entry point for the bridaRen desktop client.
 *
 * <p>Responsibility: set up shared services, keep single-instance behavior, and
 * start the {@link MailWindow}.
 */
public final class Main {
  /**
   * Honored only when it is the sole argument; either this spelling or the next one sets
   * composerStart.
   */
  private static final String COMPOSE_OPTION = "--compose";
  private static final String COMPOSER_OPTION = "--composer";
  private static final String TRAY_OPTION = "-b";
  private static final String WINDOW_TEST_OPTION = "--window-test";

  private Main() {
  }

  /**
   * Desktop launcher and CLI dispatcher for the app's supported command forms.
   *
   * <p>Responsibility: keep one startup path responsible for single-instance
   * redirection, main-window creation, .eml opening, mailto handling,
   * composer launch, tray launch, and the window test launch.
   */
  public static void main(String[] args) {
    // System.exit ends the process here, so the updater's return value becomes the exit code and
    // nothing below runs.
    if (AppUpdater.isApplyCommand(args)) {
      System.exit(AppUpdater.applyUpdate(args));
    }

    // A zero result returns normally, while a nonzero result exits with that code; the client
    // starts in neither case.
    if (AppPaths.isDataCommand(args)) {
      int code = AppPaths.runDataCommand(args);
      if (code != 0) {
        System.exit(code);
      }
      return;
    }

    // Checked before output handling and the lock, so the test frame never takes the
    // single-instance lock or loads accounts.
    if (args != null && args.length == 1 && WINDOW_TEST_OPTION.equals(args[0])) {
      showWindowTest();
      return;
    }

    CrashReporter.silenceOutput(false);

    boolean composerStart = args != null && args.length == 1
        && (COMPOSE_OPTION.equals(args[0]) || COMPOSER_OPTION.equals(args[0]));
    boolean trayStart = args != null && args.length == 1 && TRAY_OPTION.equals(args[0]);
    // Built before the lock so that a secondary launch has its commands ready to forward.
    List<String> pendingArgs = buildActions(args, composerStart, trayStart);
    try {
      // If restricting the base directory fails, startup stops with a localized dialog before any
      // lock or account file is touched.
      FileOps.restrictPrivate(AppDirs.baseDir());
    } catch (java.io.IOException ex) {
      showStartupError("security.private-files");
      return;
    }

    boolean primary = SingleInstance.acquireLock();
    if (!primary) {
      // Secondary launches hand off to the primary process instead of creating
      // another bridaRen window.
      for (String arg : pendingArgs) {
        SingleInstance.sendToPrimary(arg);
      }
      return;
    }

    // Raw lists, passed unchanged to MailWindow.
    List storedAccounts;
    List storedFolders;
    try {
      storedAccounts = AccountStore.loadAccounts(AccountStore.defaultPath());
      storedFolders = AccountStore.loadFolders(AccountStore.defaultPath());
    } catch (java.io.IOException ex) {
      // Only errors the store calls recoverable fall back; both lists are then read from the same
      // recovery file, so accounts and folders stay consistent.
      if (!AccountStore.isRecoverable(ex)) {
        showStartupError(AccountStore.errorMessage(ex));
        return;
      }
      try {
        java.nio.file.Path recovery = AccountStore.recoveryPath(AccountStore.defaultPath());
        storedAccounts = AccountStore.loadAccounts(recovery);
        storedFolders = AccountStore.loadFolders(recovery);
      } catch (java.io.IOException recoveryError) {
        showStartupError(AccountStore.errorMessage(recoveryError));
        return;
      }
    }

    // Effectively final copies are needed for the lambda, because the originals are assigned
    // inside try and catch branches.
    List accountsForWindow = storedAccounts;
    List foldersForWindow = storedFolders;

    AccountSync.start();

    // Class name that Linux window managers use for grouping the app's windows.
    System.setProperty("awt.appClassName", "si-bridaren-Main");
    SwingUtilities.invokeLater(() -> {
      // The language is set before the window is built so its text is created in that language.
      Messages.setLanguage(AccountStore.readLocale(AccountStore.defaultSettingsPath()));
      MailWindow window = new MailWindow(primary, accountsForWindow, foldersForWindow);
      URL iconResource = Main.class.getResource("/bridaRen.png");
      if (iconResource != null) {
        window.setIconImage(new ImageIcon(iconResource).getImage());
      }
      // Tray mode is entered before refreshAndShow, which also receives trayStart.
      if (trayStart) {
        window.enterTrayMode();
      }
      // Started before the pending commands are replayed; commands later sent by secondary
      // launches go to the same handleCommand.
      SingleInstance.startCommandListener(window::handleCommand);
      window.refreshAndShow(composerStart, trayStart);
      for (String arg : pendingArgs) {
        // SHOW is skipped because refreshAndShow already displays the window; every other queued
        // command is executed.
        if (!"SHOW".equals(arg)) {
          window.handleCommand(arg);
        }
      }
    });
  }

  private static void showWindowTest() {
    String language = AccountStore.readLocale(AccountStore.defaultSettingsPath());
    String[] theme = AccountStore.readWindowTestArgs(AccountStore.windowTestPath());
    System.setProperty("awt.appClassName", "si-bridaren-WindowTest");
    SwingUtilities.invokeLater(() -> {
      Messages.setLanguage(language);
      WindowTestFrame window = new WindowTestFrame(Theme.resolve(theme[0], theme[1]));
      URL iconResource = Main.class.getResource("/bridaRen.png");
      if (iconResource != null) {
        window.setIconImage(new ImageIcon(iconResource).getImage());
      }
      window.setVisible(true);
    });
  }

  /**
   * The key passed in is resolved through Messages, and the dialog always uses the dark/blue theme
   * with no parent window.
   */
  private static void showStartupError(String key) {
    SwingUtilities.invokeLater(() -> Dialogs.showMessage(
        null,
        Theme.resolve("dark", "blue"),
        Messages.text(key),
        Messages.text("security.startup-title")));
  }

  /**
   * Composer and tray starts yield one command each. For example, args {"x.eml", "mailto:a@b"}
   * give ["MAILTO:mailto:a@b", "OPEN:x.eml"], because all mailto entries are added before any OPEN
   * entries. No match yields ["SHOW"].
   */
  private static List<String> buildActions(String[] args, boolean composerStart, boolean trayStart) {
    List<String> actions = new ArrayList<>();
    if (composerStart) {
      actions.add("COMPOSE");
      return actions;
    }
    if (trayStart) {
      actions.add("TRAY");
      return actions;
    }
    if (args != null) {
      for (String arg : args) {
        if (isMailtoArgument(arg)) {
          actions.add("MAILTO:" + arg);
        }
      }
      for (String arg : args) {
        String emlPath = toOpenableEmlPath(arg);
        if (emlPath != null) {
          actions.add("OPEN:" + emlPath);
        }
      }
    }
    if (actions.isEmpty()) {
      actions.add("SHOW");
    }
    return actions;
  }

  /** Recognizes mailto: launch arguments, case-insensitively. */
  private static boolean isMailtoArgument(String arg) {
    return arg != null && arg.regionMatches(true, 0, "mailto:", 0, "mailto:".length());
  }

  /**
   * Normalizes one launch argument (plain path or file: URI) into a local path
   * if it names an .eml file; returns null otherwise.
   */
  private static String toOpenableEmlPath(String arg) {
    if (arg == null) {
      return null;
    }
    String value = arg.strip();
    if (value.isEmpty()) {
      return null;
    }
    java.nio.file.Path path;
    if (value.toLowerCase(java.util.Locale.ROOT).startsWith("file:")) {
      try {
        path = java.nio.file.Path.of(java.net.URI.create(value));
      } catch (RuntimeException ex) {
        return null;
      }
    } else {
      try {
        path = java.nio.file.Path.of(value);
      } catch (RuntimeException ex) {
        return null;
      }
    }
    // A root path such as "/" has no file name, so it maps to "" and is rejected; the .eml test
    // ignores case.
    String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
    return fileName.toLowerCase(java.util.Locale.ROOT).endsWith(".eml") ? path.toString() : null;
  }
}
