/*
 * Runs as a separate child process that shows a Linux tray indicator through JNA and talks to its
 * parent process over standard input and output. main parses the icon directory, icon name, Base64
 * description and parent PID. start then builds the indicator in one of two ways: with the GLib
 * indicator library, a GMenu, a GIO action group and LinuxTrayMenuBridge, or with the GTK 3
 * library and GTK menu items. It then blocks in the native main loop. Menu clicks print event
 * words to stdout, a reader thread takes CLOSE, UPDATE and LANGUAGE lines from stdin, and native
 * work from other threads is queued with g_idle_add. The loop is only ended through
 * requestShutdown, after which cleanup releases the native objects.
 */
package si.bridaren.ui;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import si.bridaren.CrashReporter;
import si.bridaren.config.AccountStore;
import si.bridaren.messages.Messages;

public final class LinuxTrayProcess {
  /**
   * Native enum values: status 1 shows the indicator and 0, used in cleanup, hides it; the icon
   * size and category are passed straight through to GTK and the indicator library.
   */
  private static final int ACTIVE_STATUS = 1;
  private static final int NO_FLAGS = 0;
  private static final int ICON_SIZE_MENU = 1;
  private static final int SIGTERM = 15;
  private static final int SIGKILL = 9;
  private static final int CATEGORY_APPLICATION_STATUS = 1;
  /**
   * The GLib variant is used when isAvailable accepts it; otherwise the GTK 3 variant is loaded.
   */
  private static final String GLIB_INDICATOR_LIBRARY = "ayatana-appindicator-glib";
  private static final String INDICATOR3_LIBRARY = "ayatana-appindicator3";
  /**
   * These names are registered in the action group and also referenced by appendGioItem as
   * indicator.<name>, so both sides must use the same constant.
   */
  private static final String NEW_ACTION = "new";
  private static final String INBOX_ACTION = "inbox";
  private static final String SYNC_ACTION = "sync";
  private static final String SETTINGS_ACTION = "settings";
  private static final String QUIT_ACTION = "quit";

  /**
   * Field order matters here. isAvailable also adds ~/.local/lib to the search path for the GLib
   * indicator library, and the load below relies on that. useGlib must also be set before the
   * loads that test it.
   */
  private final boolean useGlib = isAvailable();
  /**
   * Tooltips are only attempted with the GLib library, and only if it exports
   * app_indicator_set_tooltip.
   */
  private final boolean hasTooltips = useGlib && hasTooltipSupport();
  private final AppIndicatorLibrary appIndicator = Native.load(
      useGlib ? GLIB_INDICATOR_LIBRARY : INDICATOR3_LIBRARY,
      AppIndicatorLibrary.class);
  /**
   * Exactly one of gtk and gio is non-null depending on useGlib, and each code path dereferences
   * only its own.
   */
  private final GtkLibrary gtk = useGlib ? null : Native.load("gtk-3", GtkLibrary.class);
  private final GioLibrary gio = useGlib ? Native.load("gio-2.0", GioLibrary.class) : null;
  private final GObjectLibrary gObject = Native.load("gobject-2.0", GObjectLibrary.class);
  private final GlibLibrary glib = Native.load("glib-2.0", GlibLibrary.class);
  private final LibcLibrary libc = Native.load("c", LibcLibrary.class);
  // Keeps pending idle callbacks reachable until GLib has run them.
  private final Set<Callback> idleTasks = ConcurrentHashMap.newKeySet();
  private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
  /**
   * Callbacks live in final fields because JNA keeps a native callback valid only while its Java
   * object is reachable; an inline lambda could be collected while GTK still calls it.
   */
  private final PrimaryActivateCallback onPrimaryActivate = (instance, position, button, userData) -> sendEvent("OPEN");
  private final ActivateCallback onNewMessage = (widget, userData) -> sendEvent("NEW");
  private final ActivateCallback onInbox = (widget, userData) -> sendEvent("INBOX");
  private final ActivateCallback onSync = (widget, userData) -> sendEvent("SYNC");
  private final ActivateCallback onSettings = (widget, userData) -> sendEvent("SETTINGS");
  /**
   * Quit both announces EXIT and arms the forced-exit timer in case the parent does not exit.
   */
  private final ActivateCallback onExit = (widget, userData) -> {
    sendEvent("EXIT");
    scheduleForcedExit();
  };
  private final ActionCallback onGioNewMessage = (action, parameter, userData) -> sendEvent("NEW");
  private final ActionCallback onGioInbox = (action, parameter, userData) -> sendEvent("INBOX");
  private final ActionCallback onGioSync = (action, parameter, userData) -> sendEvent("SYNC");
  private final ActionCallback onGioSettings = (action, parameter, userData) -> sendEvent("SETTINGS");
  private final ActionCallback onGioExit = (action, parameter, userData) -> {
    sendEvent("EXIT");
    scheduleForcedExit();
  };
  /**
   * Volatile because the forced-exit thread reads it; zero or less disables both parent watching
   * and forced exit.
   */
  private volatile long parentPid;
  private Pointer indicator;
  private Pointer menu;
  private Pointer actionGroup;
  private Pointer mainLoop;
  private LinuxTrayMenuBridge menuBridge;
  /**
   * Only set on the GTK path and stay null under GLib; LANGUAGE commands relabel them through a
   * main-loop task.
   */
  private volatile Pointer newMessageItem;
  private volatile Pointer inboxItem;
  private volatile Pointer syncItem;
  private volatile Pointer settingsItem;
  private volatile Pointer quitItem;

  private LinuxTrayProcess() {
  }

  /**
   * getFunction throws UnsatisfiedLinkError for a missing symbol, so a successful lookup means
   * this library build exports the tooltip call.
   */
  private static boolean hasTooltipSupport() {
    try {
      NativeLibrary.getInstance(GLIB_INDICATOR_LIBRARY)
          .getFunction("app_indicator_set_tooltip");
      return true;
    } catch (UnsatisfiedLinkError ignored) {
      return false;
    }
  }

  /**
   * Returns true only when LinuxTrayMenuBridge reports itself available and the GLib indicator
   * library loads with all six functions below; one missing symbol means the GTK path is used.
   */
  static boolean isAvailable() {
    if (!LinuxTrayMenuBridge.isAvailable()) {
      return false;
    }
    try {
      NativeLibrary.addSearchPath(
          GLIB_INDICATOR_LIBRARY,
          Path.of(System.getProperty("user.home"), ".local", "lib").toString());
      NativeLibrary library = NativeLibrary.getInstance(GLIB_INDICATOR_LIBRARY);
      String[] functions = {
        "app_indicator_new_with_path",
        "app_indicator_set_actions",
        "app_indicator_set_menu",
        "app_indicator_set_icon",
        "app_indicator_set_status",
        "app_indicator_set_title"
      };
      for (String function : functions) {
        library.getFunction(function);
      }
      return true;
    } catch (UnsatisfiedLinkError ignored) {
      return false;
    }
  }

  /**
   * Expects exactly four arguments: icon directory, icon name, URL-safe Base64 description and
   * parent PID. Exit status 2 means a wrong argument count, and 3 means startup or the main loop
   * threw. A non-numeric PID becomes -1, which turns off parent watching and forced exit.
   */
  public static void main(String[] args) {
    CrashReporter.silenceOutput(true);
    if (args.length != 4) {
      System.exit(2);
    }
    long parentPid;
    try {
      parentPid = Long.parseLong(args[3]);
    } catch (NumberFormatException ignored) {
      parentPid = -1L;
    }

    try {
      new LinuxTrayProcess().start(
          Path.of(args[0]),
          args[1],
          decodeBase64(args[2]),
          parentPid);
    } catch (Throwable e) {
      CrashReporter.reportUnhandled(e);
      System.exit(3);
    }
  }

  /**
   * Must run on the thread that will own the native main loop. It builds everything, starts the
   * stdin reader and parent watcher, prints READY, and then blocks until requestShutdown quits the
   * loop. The finally block then always runs cleanup.
   */
  private void start(Path iconDirectory, String iconName, String description, long parentPid)
      throws Exception {
    this.parentPid = parentPid;
    // The language is set before any label is created, so the first menu already uses the
    // configured language.
    Messages.setLanguage(AccountStore.languageOf(AccountStore.currentSettings()));
    // gtk_init_check returns 0 when GTK cannot initialize, for example without a display.
    if (!useGlib && gtk.gtk_init_check(null, null) == 0) {
      throw new IllegalStateException(Messages.text("tray.error.gtk-unavailable"));
    }
    // The indicator id can be overridden with the bridaren.tray.id system property and is shared
    // with the menu bridge.
    String id = System.getProperty("bridaren.tray.id", "bridaren");
    indicator = appIndicator.app_indicator_new_with_path(
        id,
        iconName,
        CATEGORY_APPLICATION_STATUS,
        iconDirectory.toString());
    menu = useGlib ? gio.g_menu_new() : gtk.gtk_menu_new();
    if (indicator == null || menu == null) {
      throw new IllegalStateException(Messages.text("tray.error.indicator-create"));
    }
    // g_signal_lookup returns 0 when the indicator type defines no activate signal, so the
    // primary-click handler is only connected on library versions that have one.
    if (gObject.g_signal_lookup("activate", appIndicator.app_indicator_get_type()) != 0) {
      gObject.g_signal_connect_data(indicator, "activate", onPrimaryActivate, null, null, NO_FLAGS);
    }

    if (useGlib) {
      mainLoop = glib.g_main_loop_new(null, 0);
      actionGroup = gio.g_simple_action_group_new();
      registerAction(NEW_ACTION, onGioNewMessage);
      registerAction(INBOX_ACTION, onGioInbox);
      registerAction(SYNC_ACTION, onGioSync);
      registerAction(SETTINGS_ACTION, onGioSettings);
      registerAction(QUIT_ACTION, onGioExit);
      populateGioMenu();
      appIndicator.app_indicator_set_actions(indicator, actionGroup);
      // On this path the bridge gets its own callbacks that print the same events, and its quit
      // callback also arms the forced-exit timer.
      menuBridge = new LinuxTrayMenuBridge(
        id,
        () -> sendEvent("NEW"),
        () -> sendEvent("INBOX"),
        () -> sendEvent("SYNC"),
        () -> sendEvent("SETTINGS"),
        () -> {
          sendEvent("EXIT");
          scheduleForcedExit();
        });
    } else {
      buildMenuItems();
    }
    appIndicator.app_indicator_set_title(indicator, Messages.text("app.name"));
    appIndicator.app_indicator_set_menu(indicator, menu);
    // Icon and description go through updateIcon, so startup and UPDATE commands share one code
    // path.
    updateIcon(iconName, description);
    appIndicator.app_indicator_set_status(indicator, ACTIVE_STATUS);

    // The reader is a daemon, so it never keeps the JVM alive once the main loop has returned.
    Thread commands = new Thread(this::readCommands, "bridaren-linux-tray-commands");
    commands.setDaemon(true);
    commands.start();
    watchParentProcess(parentPid);
    // READY is only sent after the indicator is active and the stdin reader has started.
    sendEvent("READY");
    try {
      if (useGlib) {
        glib.g_main_loop_run(mainLoop);
      } else {
        gtk.gtk_main();
      }
    } finally {
      cleanup();
    }
  }

  /**
   * Items are created in one order but appended with inbox first. The visible menu reads inbox,
   * new message, separator, sync, separator, settings, quit, and populateGioMenu uses the same
   * item order without separators.
   */
  private void buildMenuItems() {
    newMessageItem = createMenuItem("tray.new-message");
    inboxItem = createMenuItem("tray.inbox");
    Pointer firstSeparator = gtk.gtk_separator_menu_item_new();
    syncItem = createMenuItem("tray.sync");
    Pointer secondSeparator = gtk.gtk_separator_menu_item_new();
    settingsItem = createMenuItem("tray.settings");
    quitItem = createMenuItem("tray.quit");

    gtk.gtk_menu_shell_append(menu, inboxItem);
    gtk.gtk_menu_shell_append(menu, newMessageItem);
    gtk.gtk_menu_shell_append(menu, firstSeparator);
    gtk.gtk_menu_shell_append(menu, syncItem);
    gtk.gtk_menu_shell_append(menu, secondSeparator);
    gtk.gtk_menu_shell_append(menu, settingsItem);
    gtk.gtk_menu_shell_append(menu, quitItem);

    gObject.g_signal_connect_data(newMessageItem, "activate", onNewMessage, null, null, NO_FLAGS);
    gObject.g_signal_connect_data(inboxItem, "activate", onInbox, null, null, NO_FLAGS);
    gObject.g_signal_connect_data(syncItem, "activate", onSync, null, null, NO_FLAGS);
    gObject.g_signal_connect_data(settingsItem, "activate", onSettings, null, null, NO_FLAGS);
    gObject.g_signal_connect_data(quitItem, "activate", onExit, null, null, NO_FLAGS);
    // show_all is needed because newly created GTK widgets start hidden.
    gtk.gtk_widget_show_all(menu);
  }

  /**
   * always_show_image forces the icon to appear even where the desktop setting hides menu images.
   */
  private Pointer createMenuItem(String key) {
    Pointer item = gtk.gtk_image_menu_item_new_with_label(LinuxTrayMenuBridge.menuLabel(key));
    Pointer icon = gtk.gtk_image_new_from_icon_name(LinuxTrayMenuBridge.iconName(key), ICON_SIZE_MENU);
    gtk.gtk_image_menu_item_set_image(item, icon);
    gtk.gtk_image_menu_item_set_always_show_image(item, 1);
    return item;
  }

  /**
   * The action map keeps its own reference to an added action, so dropping the local one in
   * finally leaves the group as owner. The action is released even if connecting fails.
   */
  private void registerAction(String identifier, ActionCallback callback) {
    Pointer action = gio.g_simple_action_new(identifier, null);
    try {
      gObject.g_signal_connect_data(action, "activate", callback, null, null, NO_FLAGS);
      gio.g_action_map_add_action(actionGroup, action);
    } finally {
      gObject.g_object_unref(action);
    }
  }

  private void populateGioMenu() {
    gio.g_menu_remove_all(menu);
    appendGioItem("tray.inbox", INBOX_ACTION);
    appendGioItem("tray.new-message", NEW_ACTION);
    appendGioItem("tray.sync", SYNC_ACTION);
    appendGioItem("tray.settings", SETTINGS_ACTION);
    appendGioItem("tray.quit", QUIT_ACTION);
  }

  /**
   * The target indicator.<action> is built from the same constant passed to registerAction.
   * g_menu_append_item copies the item, so both the item and the icon can be unreferenced right
   * afterwards.
   */
  private void appendGioItem(String key, String action) {
    Pointer item = gio.g_menu_item_new(
        LinuxTrayMenuBridge.menuLabel(key),
        "indicator." + action);
    Pointer icon = gio.g_themed_icon_new(LinuxTrayMenuBridge.iconName(key));
    try {
      gio.g_menu_item_set_icon(item, icon);
      gio.g_menu_append_item(menu, item);
    } finally {
      gObject.g_object_unref(icon);
      gObject.g_object_unref(item);
    }
  }

  /**
   * Does nothing once cleanup has cleared indicator. The GLib library is driven through
   * app_indicator_set_icon and the GTK one through app_indicator_set_icon_full.
   */
  private void updateIcon(String iconName, String description) {
    if (indicator == null) {
      return;
    }
    if (useGlib) {
      appIndicator.app_indicator_set_icon(indicator, iconName, description);
    } else {
      appIndicator.app_indicator_set_icon_full(indicator, iconName, description);
    }
    // The tooltip body is emptied when it would repeat the title: if description equals the
    // app.name text, an empty string is passed and only the title shows.
    if (hasTooltips) {
      String title = Messages.text("app.name");
      appIndicator.app_indicator_set_tooltip(indicator, iconName, title,
          title.equals(description) ? "" : description);
    }
  }

  /**
   * Polls every two seconds for /proc/<pid> and requests shutdown once it vanishes. Watching is
   * skipped for non-positive PIDs or when /proc is absent, and the loop also ends once any other
   * path sets shuttingDown.
   */
  private void watchParentProcess(long parentPid) {
    if (parentPid <= 0) {
      return;
    }
    if (!Files.exists(Path.of("/proc"))) {
      return;
    }
    Thread thread = new Thread(() -> {
      try {
        while (!shuttingDown.get()) {
          if (!isProcessAlive(parentPid)) {
            requestShutdown();
            return;
          }
          Thread.sleep(2_000);
        }
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }, "bridaren-linux-tray-parent-watch");
    thread.setDaemon(true);
    thread.start();
  }

  // Terminates the parent if it has not exited some time after an exit request.
  private void scheduleForcedExit() {
    long parentPid = this.parentPid;
    if (parentPid <= 0) {
      return;
    }
    // Timeline after an exit click: wait 10 s, send SIGTERM if the parent still exists, wait 5 s
    // more, then send SIGKILL and shut the tray down. Each step aborts if the tray is already
    // shutting down or the parent is gone.
    Thread thread = new Thread(() -> {
      try {
        Thread.sleep(10_000);
        if (shuttingDown.get() || !isProcessAlive(parentPid)) {
          return;
        }
        System.err.println(Messages.text("tray.error.forced-exit-term", parentPid));
        libc.kill((int) parentPid, SIGTERM);
        Thread.sleep(5_000);
        if (shuttingDown.get() || !isProcessAlive(parentPid)) {
          return;
        }
        System.err.println(Messages.text("tray.error.forced-exit-kill", parentPid));
        libc.kill((int) parentPid, SIGKILL);
        requestShutdown();
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    }, "bridaren-linux-tray-force-exit");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * A PID counts as alive while /proc/<pid> exists; non-positive PIDs always count as dead.
   */
  private boolean isProcessAlive(long parentPid) {
    return parentPid > 0 && Files.exists(Path.of("/proc", Long.toString(parentPid)));
  }

  /**
   * Runs on the daemon reader thread. Accepted lines are CLOSE, UPDATE, icon and Base64 text
   * separated by tabs, or LANGUAGE and a code separated by a tab; anything else is ignored. CLOSE,
   * end of input and any failure all end in requestShutdown.
   */
  private void readCommands() {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if ("CLOSE".equals(line)) {
          requestShutdown();
          return;
        }
        // The limit of 3 keeps any further tabs inside the last field. A LANGUAGE line must split
        // into exactly two parts, so one with a second tab is ignored.
        String[] parts = line.split("\\t", 3);
        if (parts.length == 3 && "UPDATE".equals(parts[0])) {
          String iconName = parts[1];
          // Decoding happens on this thread, so a malformed Base64 value throws
          // IllegalArgumentException, which the catch below logs before shutting down.
          String description = decodeBase64(parts[2]);
          runOnMainLoop(() -> updateIcon(iconName, description));
        } else if (parts.length == 2 && "LANGUAGE".equals(parts[0])) {
          // The language is switched on this thread; only the native label updates are moved onto
          // the main loop.
          Messages.setLanguage(parts[1]);
          runOnMainLoop(() -> {
            if (useGlib) {
              if (menu != null) {
                populateGioMenu();
              }
              if (menuBridge != null) {
                menuBridge.buildMenu();
              }
            } else {
              // The volatile fields are read once into locals, so each null check and its use see
              // the same pointer.
              Pointer newMessage = newMessageItem;
              Pointer inbox = inboxItem;
              Pointer sync = syncItem;
              Pointer settings = settingsItem;
              Pointer quit = quitItem;
              if (newMessage != null) {
                gtk.gtk_menu_item_set_label(newMessage, LinuxTrayMenuBridge.menuLabel("tray.new-message"));
              }
              if (inbox != null) {
                gtk.gtk_menu_item_set_label(inbox, LinuxTrayMenuBridge.menuLabel("tray.inbox"));
              }
              if (sync != null) {
                gtk.gtk_menu_item_set_label(sync, LinuxTrayMenuBridge.menuLabel("tray.sync"));
              }
              if (settings != null) {
                gtk.gtk_menu_item_set_label(settings, LinuxTrayMenuBridge.menuLabel("tray.settings"));
              }
              if (quit != null) {
                gtk.gtk_menu_item_set_label(quit, LinuxTrayMenuBridge.menuLabel("tray.quit"));
              }
            }
          });
        }
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
    } finally {
      // Also covers end of input, which occurs when the parent closes the pipe, so the tray goes
      // away with its parent.
      requestShutdown();
    }
  }

  /**
   * compareAndSet turns repeat calls into no-ops, so the watcher, the forced-exit thread, the
   * reader and CLOSE can all call it. The quit itself is queued so it runs on the main-loop
   * thread.
   */
  private void requestShutdown() {
    if (!shuttingDown.compareAndSet(false, true)) {
      return;
    }
    runOnMainLoop(() -> {
      if (useGlib) {
        glib.g_main_loop_quit(mainLoop);
      } else {
        gtk.gtk_main_quit();
      }
    });
  }

  /**
   * g_idle_add queues on the default main context, which both gtk_main and the loop created with a
   * null context run. The callback is stored first so JNA keeps it alive until it runs, and a zero
   * id is treated as not queued and drops the entry.
   */
  private void runOnMainLoop(Runnable operation) {
    GlibLibrary.SourceCallback callback = new IdleTask(operation);
    idleTasks.add(callback);
    if (glib.g_idle_add(callback, null) == 0) {
      idleTasks.remove(callback);
    }
  }

  /**
   * Fields are cleared before the native objects are released, so a late updateIcon sees null and
   * returns. The indicator is set to status 0 before it is freed. Under GTK the menu is destroyed
   * as a widget; under GLib the menu, action group and loop are released by reference and the
   * bridge is closed.
   */
  private void cleanup() {
    Pointer indicatorToDestroy = indicator;
    Pointer menuToDestroy = menu;
    indicator = null;
    menu = null;
    if (indicatorToDestroy != null) {
      appIndicator.app_indicator_set_status(indicatorToDestroy, 0);
    }
    if (!useGlib && menuToDestroy != null) {
      gtk.gtk_widget_destroy(menuToDestroy);
    }
    if (indicatorToDestroy != null) {
      gObject.g_object_unref(indicatorToDestroy);
    }
    if (useGlib) {
      if (menuBridge != null) {
        menuBridge.close();
      }
      menuBridge = null;
      if (menuToDestroy != null) {
        gObject.g_object_unref(menuToDestroy);
      }
      if (actionGroup != null) {
        gObject.g_object_unref(actionGroup);
      }
      if (mainLoop != null) {
        glib.g_main_loop_unref(mainLoop);
      }
      actionGroup = null;
      mainLoop = null;
    }
  }

  /**
   * Static and synchronized because events come from the main-loop thread, the bridge and the
   * forced-exit path. Each event is one line, flushed at once so the parent sees it immediately.
   */
  private static synchronized void sendEvent(String event) {
    System.out.println(event);
    System.out.flush();
  }

  /**
   * Uses the URL-safe alphabet. Null or empty input gives an empty string, and invalid input
   * throws IllegalArgumentException.
   */
  private static String decodeBase64(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    }
    return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
  }

  /**
   * Returning 0 tells GLib to remove the idle source, so each task runs once. The entry leaves
   * idleTasks even if the operation throws.
   */
  private final class IdleTask implements GlibLibrary.SourceCallback {
    private final Runnable operation;

    private IdleTask(Runnable operation) {
      this.operation = operation;
    }

    @Override
    public int invoke(Pointer userData) {
      try {
        operation.run();
      } finally {
        idleTasks.remove(this);
      }
      return 0;
    }
  }

  /**
   * JNA mappings of the native calls used here; GType values are passed as NativeLong.
   */
  private interface AppIndicatorLibrary extends Library {
    NativeLong app_indicator_get_type();
    Pointer app_indicator_new_with_path(String id, String iconName, int category, String path);
    void app_indicator_set_status(Pointer indicator, int status);
    void app_indicator_set_menu(Pointer indicator, Pointer menu);
    void app_indicator_set_actions(Pointer indicator, Pointer actionGroup);
    void app_indicator_set_icon(Pointer indicator, String iconName, String accessibleDescription);
    void app_indicator_set_icon_full(Pointer indicator, String iconName, String accessibleDescription);
    void app_indicator_set_title(Pointer indicator, String title);
    void app_indicator_set_tooltip(Pointer indicator, String iconName, String title, String description);
  }

  private interface GtkLibrary extends Library {
    int gtk_init_check(Pointer argc, Pointer argv);

    Pointer gtk_menu_new();
    Pointer gtk_image_menu_item_new_with_label(String label);
    Pointer gtk_image_new_from_icon_name(String iconName, int size);
    void gtk_image_menu_item_set_image(Pointer item, Pointer image);
    void gtk_image_menu_item_set_always_show_image(Pointer item, int alwaysShow);
    Pointer gtk_separator_menu_item_new();
    void gtk_menu_shell_append(Pointer menuShell, Pointer item);
    void gtk_menu_item_set_label(Pointer item, String label);
    void gtk_widget_show_all(Pointer widget);
    void gtk_widget_destroy(Pointer widget);

    void gtk_main();
    void gtk_main_quit();
  }

  private interface GioLibrary extends Library {
    Pointer g_menu_new();
    void g_menu_remove_all(Pointer menu);
    Pointer g_menu_item_new(String label, String detailedAction);
    Pointer g_themed_icon_new(String iconName);
    void g_menu_item_set_icon(Pointer item, Pointer icon);
    void g_menu_append_item(Pointer menu, Pointer item);
    Pointer g_simple_action_group_new();
    Pointer g_simple_action_new(String name, Pointer parameterType);
    void g_action_map_add_action(Pointer actionMap, Pointer action);
  }

  private interface GObjectLibrary extends Library {
    int g_signal_lookup(String signal, NativeLong instanceType);
    NativeLong g_signal_connect_data(
        Pointer instance,
        String signal,
        Callback callback,
        Pointer data,
        Pointer destroyData,
        int flags);
    void g_object_unref(Pointer object);
  }

  private interface GlibLibrary extends Library {
    Pointer g_main_loop_new(Pointer context, int running);
    void g_main_loop_run(Pointer loop);
    void g_main_loop_quit(Pointer loop);
    void g_main_loop_unref(Pointer loop);

    interface SourceCallback extends Callback {
      int invoke(Pointer userData);
    }

    int g_idle_add(SourceCallback callback, Pointer userData);
  }

  private interface LibcLibrary extends Library {
    int kill(int pid, int signal);
  }

  private interface ActivateCallback extends Callback {
    void invoke(Pointer widget, Pointer userData);
  }

  /**
   * Signature of the indicator activate signal, which carries a position and button; any call
   * sends OPEN.
   */
  private interface PrimaryActivateCallback extends Callback {
    void invoke(Pointer indicator, int timestamp, int button, Pointer userData);
  }

  private interface ActionCallback extends Callback {
    void invoke(Pointer action, Pointer parameter, Pointer userData);
  }
}
