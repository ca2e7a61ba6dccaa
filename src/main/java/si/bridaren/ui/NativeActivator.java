/*
 * On Linux outside a GNOME session, asks the window manager to activate a tracked window after the
 * user clicks in it, using the X server time of that click. trackWindow adds the window to a weak
 * set and, the first time only, installs two listeners. An AWT mouse listener records which
 * tracked window received a MOUSE_PRESSED. A reflectively registered XToolkit event listener
 * reacts to each X ButtonPress by queuing activation of that recorded window on the event dispatch
 * thread. activateWindow then sets _NET_WM_USER_TIME and sends a _NET_ACTIVE_WINDOW request, using
 * the locked AWT display from NativeWindowMover.
 */
package si.bridaren.ui;

import com.sun.jna.Native;
import com.sun.jna.platform.unix.X11;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

final class NativeActivator {
    private static final Logger LOG = Logger.getLogger(NativeActivator.class.getName());
    /**
     * A weak-keyed set, so tracking never keeps a discarded window alive; entries disappear once
     * their window is garbage collected.
     */
    private static final Set<Window> activatableWindows = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Written by the AWT mouse listener and read and cleared by the queued activation, so each
     * click activates a window at most once.
     */
    private static Window lastClickedWindow;
    /**
     * Set before the installation attempt, so a failed installation is not retried for later
     * windows.
     */
    private static boolean listenerInstalled;

    private NativeActivator() {}

    static void trackWindow(Window window) {
        // On other systems, or in a GNOME session, the method returns before the window is added,
        // so the window is never tracked.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) return;
        if (NativeWindowMover.isGnomeSession()) return;
        activatableWindows.add(window);
        if (listenerInstalled) return;
        listenerInstalled = true;
        try {
            Class<?> listenerClass = Class.forName("sun.awt.X11.XToolkit$XEventListener");
            // A dynamic proxy implements the toolkit's internal listener interface. hashCode,
            // equals and toString are answered directly, so the proxy behaves sensibly when the
            // toolkit stores or compares it.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[] { listenerClass }, (proxy, method, args) -> {
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("toString")) return NativeActivator.class.getName();
                Object event = args[0];
                // The event is inspected through reflection. Only ButtonPress events are acted on,
                // and their timestamp is read from the xbutton part.
                if ((Integer) event.getClass().getMethod("get_type").invoke(event) == X11.ButtonPress) {
                    Object buttonEvent = event.getClass().getMethod("get_xbutton").invoke(event);
                    long timestamp = (Long) buttonEvent.getClass().getMethod("get_time").invoke(buttonEvent);
                    // The X event is handled on the toolkit thread, so the activation is deferred
                    // to the event dispatch thread, where lastClickedWindow is read and cleared.
                    SwingUtilities.invokeLater(() -> {
                        Window target = lastClickedWindow;
                        lastClickedWindow = null;
                        // Hidden or disabled windows are skipped, so a click never activates a
                        // window that cannot take input.
                        if (target != null && target.isShowing() && target.isEnabled()) activateWindow(target, timestamp);
                    });
                }
                return null;
            });
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            toolkit.getClass().getMethod("addXEventListener", listenerClass).invoke(toolkit, listener);
            toolkit.addAWTEventListener(event -> {
                // The press source is resolved to its window. A press anywhere outside a tracked
                // window clears lastClickedWindow, so the next ButtonPress cannot activate an
                // earlier target.
                if (event instanceof MouseEvent mouse && mouse.getID() == MouseEvent.MOUSE_PRESSED
                        && mouse.getSource() instanceof java.awt.Component component) {
                    Window clickedWindow = component instanceof Window windowComponent
                            ? windowComponent : SwingUtilities.getWindowAncestor(component);
                    lastClickedWindow = clickedWindow != null && activatableWindows.contains(clickedWindow) ? clickedWindow : null;
                }
            }, MouseEvent.MOUSE_EVENT_MASK);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // Any failure, such as a toolkit without these internal X11 hooks, is logged at FINE
            // level, and click activation simply stays off.
            LOG.fine("Native user-click activation is unavailable: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns false for a zero timestamp or an undisplayable window. Otherwise it returns whether
     * XSendEvent accepted the request, which does not show whether the window manager honored it.
     */
    static boolean activateWindow(Window window, long timestamp) {
        if (timestamp == 0 || !window.isDisplayable()) return false;
        // Closing the resource releases the AWT lock, so the lock is held only for the native
        // calls below.
        try (NativeWindowMover.AwtX11Display awtDisplay = NativeWindowMover.openAwtDisplay()) {
            if (awtDisplay == null) return false;
            var x11 = X11.INSTANCE;
            var display = awtDisplay.display();
            var target = new X11.Window(Native.getWindowID(window));
            // Format-32 property data is passed to Xlib as C longs, so one NativeLong-sized cell
            // holds the single timestamp item.
            var timeValue = new com.sun.jna.Memory(com.sun.jna.NativeLong.SIZE);
            timeValue.setNativeLong(0, new com.sun.jna.NativeLong(timestamp));
            x11.XChangeProperty(display, target, x11.XInternAtom(display, "_NET_WM_USER_TIME", false),
                    X11.XA_CARDINAL, 32, X11.PropModeReplace, timeValue, 1);
            var event = new X11.XClientMessageEvent();
            event.type = X11.ClientMessage; event.display = display; event.window = target;
            event.message_type = x11.XInternAtom(display, "_NET_ACTIVE_WINDOW", false);
            event.format = 32; event.data.setType(com.sun.jna.NativeLong[].class);
            // l[0] = 1 marks the request as coming from an application. l[1] is the click time,
            // and the rest are zero.
            event.data.l[0] = new com.sun.jna.NativeLong(1); event.data.l[1] = new com.sun.jna.NativeLong(timestamp);
            for (int i = 2; i < 5; i++) event.data.l[i] = new com.sun.jna.NativeLong(0);
            event.data.write(); event.write();
            var xevent = new X11.XEvent(); xevent.setType(X11.XClientMessageEvent.class);
            xevent.xclient = event; xevent.write();
            // The request goes to the root window with substructure masks, where the window
            // manager listens for it. XFlush pushes it out immediately.
            int ok = x11.XSendEvent(display, x11.XDefaultRootWindow(display), 0,
                    new com.sun.jna.NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), xevent);
            x11.XFlush(display);
            return ok != 0;
        } catch (LinkageError | RuntimeException ex) {
            LOG.fine("Native activation request failed: " + ex.getClass().getSimpleName()); return false;
        }
    }
}
