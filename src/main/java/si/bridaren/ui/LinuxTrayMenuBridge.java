/*
 * Publishes a tray menu over D-Bus through the native dbusmenu-glib and gobject-2.0 libraries,
 * loaded with JNA. isAvailable probes the menu library and six of its functions. The constructor
 * wraps each Runnable in a native callback and creates a menu server on an appindicator object
 * path. buildMenu then gives the server a root of five actions and two separators. The bridge
 * holds the server and root references until close releases them.
 */
package si.bridaren.ui;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import si.bridaren.messages.Messages;

final class LinuxTrayMenuBridge implements AutoCloseable {
    private static final String DBUSMENU_LIBRARY = "dbusmenu-glib";

    /**
     * Both libraries load when an instance is created, so a missing library makes the constructor
     * throw UnsatisfiedLinkError.
     */
    private final MenuLibrary menu = Native.load(DBUSMENU_LIBRARY, MenuLibrary.class);
    private final ObjectsLibrary objects = Native.load("gobject-2.0", ObjectsLibrary.class);
    /**
     * The callbacks are kept in fields so JNA's native stubs stay strongly referenced while the
     * signal connections can still call them.
     */
    private final ActionCallback newMessageCallback;
    private final ActionCallback inboxCallback;
    private final ActionCallback syncCallback;
    private final ActionCallback settingsCallback;
    private final ActionCallback quitCallback;
    /**
     * References this bridge releases in close; both are null after close.
     */
    private Pointer server;
    private Pointer rootItem;

    static boolean isAvailable() {
        try {
            // Both a missing library and a missing symbol raise UnsatisfiedLinkError, and either
            // one returns false.
            NativeLibrary library = NativeLibrary.getInstance(DBUSMENU_LIBRARY);
            for (String function : new String[] {
                "dbusmenu_server_new",
                "dbusmenu_server_set_root",
                "dbusmenu_menuitem_new",
                "dbusmenu_menuitem_child_append",
                "dbusmenu_menuitem_property_set",
                "dbusmenu_menuitem_property_set_bool"
            }) {
                library.getFunction(function);
            }
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    LinuxTrayMenuBridge(
            String applicationId,
            Runnable openNewMessage,
            Runnable openInbox,
            Runnable checkMail,
            Runnable openSettings,
            Runnable quit) {
        // The item, timestamp and user-data arguments are ignored; each activation just runs its
        // Runnable.
        this.newMessageCallback = (item, timestamp, userData) -> openNewMessage.run();
        this.inboxCallback = (item, timestamp, userData) -> openInbox.run();
        this.syncCallback = (item, timestamp, userData) -> checkMail.run();
        this.settingsCallback = (item, timestamp, userData) -> openSettings.run();
        this.quitCallback = (item, timestamp, userData) -> quit.run();
        // D-Bus object path elements allow only letters, digits and underscore, so "si.bridaren"
        // becomes "si_bridaren".
        server = menu.dbusmenu_server_new("/org/ayatana/appindicator/" + applicationId.replaceAll("[^a-zA-Z0-9]", "_"));
        // A null server makes construction fail, so a constructed bridge always has a server.
        if (server == null) {
            throw new IllegalStateException("D-Bus menu server unavailable");
        }
        buildMenu();
    }

    /**
     * Can be called again to rebuild the menu. The previous root is released only after the server
     * has the new one.
     */
    void buildMenu() {
        Pointer root = menu.dbusmenu_menuitem_new();
        appendItem(root, "tray.inbox", inboxCallback);
        appendItem(root, "tray.new-message", newMessageCallback);
        // A null prefix and callback add a separator between action groups.
        appendItem(root, null, null);
        appendItem(root, "tray.sync", syncCallback);
        appendItem(root, null, null);
        appendItem(root, "tray.settings", settingsCallback);
        appendItem(root, "tray.quit", quitCallback);
        menu.dbusmenu_server_set_root(server, root);
        if (rootItem != null) {
            objects.g_object_unref(rootItem);
        }
        rootItem = root;
    }

    static String menuLabel(String keyPrefix) {
        // Puts the localized action name into the tray.menu.label template.
        return Messages.get("tray.menu.label", Messages.get(keyPrefix));
    }

    static String iconName(String keyPrefix) {
        // Gives each of the five tray actions a symbolic icon name. Any other prefix throws, so
        // appendItem must get one of these five or null.
        return switch (keyPrefix) {
            case "tray.inbox" -> "mail-unread-symbolic";
            case "tray.new-message" -> "document-edit-symbolic";
            case "tray.sync" -> "view-refresh-symbolic";
            case "tray.settings" -> "emblem-system-symbolic";
            case "tray.quit" -> "application-exit-symbolic";
            default -> throw new IllegalArgumentException("Unknown tray action: " + keyPrefix);
        };
    }

    // A null key prefix appends a separator.
    private void appendItem(Pointer parent, String keyPrefix, ActionCallback callback) {
        // The finally drops this method's reference to the item, even when setting a property or
        // appending throws.
        Pointer item = menu.dbusmenu_menuitem_new();
        try {
            if (keyPrefix == null) {
                menu.dbusmenu_menuitem_property_set(item, "type", "separator");
            } else {
                menu.dbusmenu_menuitem_property_set(item, "label", menuLabel(keyPrefix));
                menu.dbusmenu_menuitem_property_set(item, "icon-name", iconName(keyPrefix));
                menu.dbusmenu_menuitem_property_set_bool(item, "enabled", 1);
                menu.dbusmenu_menuitem_property_set_bool(item, "visible", 1);
                // Connects the activation signal with no user data, no destroy notifier and flags
                // 0.
                objects.g_signal_connect_data(item, "item-activated", callback, null, null, 0);
            }
            menu.dbusmenu_menuitem_child_append(parent, item);
        } finally {
            objects.g_object_unref(item);
        }
    }

    @Override
    public void close() {
        // The null checks make repeated close calls harmless.
        if (server != null) {
            objects.g_object_unref(server);
        }
        if (rootItem != null) {
            objects.g_object_unref(rootItem);
        }
        server = null;
        rootItem = null;
    }

    private interface ObjectsLibrary extends Library {
        void g_object_unref(Pointer object);

        NativeLong g_signal_connect_data(
                Pointer instance,
                String detailedSignal,
                Callback callback,
                Pointer data,
                Pointer destroyData,
                int connectFlags);
    }

    /**
     * The invoke signature matches the item, timestamp and user-data arguments of the
     * item-activated signal.
     */
    private interface ActionCallback extends Callback {
        void invoke(Pointer item, int timestamp, Pointer data);
    }

    private interface MenuLibrary extends Library {
        Pointer dbusmenu_server_new(String object);

        void dbusmenu_server_set_root(Pointer server, Pointer root);

        Pointer dbusmenu_menuitem_new();

        int dbusmenu_menuitem_child_append(Pointer parent, Pointer child);

        int dbusmenu_menuitem_property_set(Pointer item, String property, String value);

        int dbusmenu_menuitem_property_set_bool(Pointer item, String property, int value);
    }
}
