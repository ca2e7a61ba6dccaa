/*
 * Asks the window manager to start or cancel an interactive move of an AWT window by sending a
 * _NET_WM_MOVERESIZE client message to the root window. moveWindow and cancelMove both go through
 * sendMoveResize, which works on AWT's own X display connection. That connection is borrowed
 * through openAwtDisplay while the AWT lock is held, and AwtX11Display.close releases the lock.
 * NativeActivator uses the same display helper, and isGnomeSession reads desktop environment
 * variables.
 */
package si.bridaren.ui;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;

import java.awt.Point;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

final class NativeWindowMover {
    private static final Logger LOG = Logger.getLogger(NativeWindowMover.class.getName());
    /**
     * MOVE and CANCEL are the action values carried in the _NET_WM_MOVERESIZE message.
     * SOURCE_APPLICATION marks the request as coming from an application.
     */
    private static final int MOVE = 8;
    private static final int CANCEL = 11;
    private static final int SOURCE_APPLICATION = 1;

    private NativeWindowMover() {}

    /**
     * Matches "gnome" case-insensitively anywhere in any of three variables, so a value such as
     * "ubuntu:GNOME" counts.
     */
    static boolean isGnomeSession() {
        return hasGnomeEnv("XDG_CURRENT_DESKTOP")
                || hasGnomeEnv("XDG_SESSION_DESKTOP")
                || hasGnomeEnv("DESKTOP_SESSION");
    }

    private static boolean hasGnomeEnv(String name) {
        String value = System.getenv(name);
        return value != null && value.toLowerCase(Locale.ROOT).contains("gnome");
    }

    /**
     * screen is the pointer position in root-window coordinates where the drag starts. The result
     * is true only if the request was sent.
     */
    static boolean moveWindow(java.awt.Window window, Point screen) {
        return sendMoveResize(window, screen, MOVE);
    }

    /**
     * Passes the origin only because sendMoveResize rejects a null point. The result is ignored.
     */
    static void cancelMove(java.awt.Window window) {
        sendMoveResize(window, new Point(), CANCEL);
    }

    private static boolean sendMoveResize(java.awt.Window window, Point screen, int action) {
        // Non-Linux systems, a missing DISPLAY, or an undisplayable window return false before any
        // native library is touched.
        if (window == null || screen == null || !window.isDisplayable()
                || !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")
                || System.getenv("DISPLAY") == null) return false;
        AwtX11Display awtDisplay = null;
        try {
            X11Move x11 = X11Move.INSTANCE;
            awtDisplay = openAwtDisplay();
            if (awtDisplay == null) return false;
            X11.Display display = awtDisplay.display();
            X11.Window win = new X11.Window(Native.getWindowID(window));
            X11.Atom atom = x11.XInternAtom(display, "_NET_WM_MOVERESIZE", false);

            X11.XClientMessageEvent event = new X11.XClientMessageEvent();
            event.type = X11.ClientMessage;
            event.serial = new com.sun.jna.NativeLong(0);
            event.send_event = 1;
            event.display = display;
            event.window = win;
            event.message_type = atom;
            event.format = 32;
            event.data.setType(com.sun.jna.NativeLong[].class);
            // l[0] and l[1] hold the root coordinates, l[2] the action, l[3] pointer button 1, and
            // l[4] the source indication.
            event.data.l[0] = new com.sun.jna.NativeLong(screen.x);
            event.data.l[1] = new com.sun.jna.NativeLong(screen.y);
            event.data.l[2] = new com.sun.jna.NativeLong(action);
            event.data.l[3] = new com.sun.jna.NativeLong(1);
            event.data.l[4] = new com.sun.jna.NativeLong(SOURCE_APPLICATION);
            event.data.write();
            event.write();

            X11.XEvent xevent = new X11.XEvent();
            xevent.setType(X11.XClientMessageEvent.class);
            xevent.xclient = event;
            xevent.write();
            // For a move, this client's pointer and keyboard grabs are released first so the
            // window manager can take the pointer itself. A cancel leaves grabs alone.
            if (action != CANCEL) {
                x11.XUngrabPointer(display, X11.CurrentTime);
                x11.XUngrabKeyboard(display, new com.sun.jna.NativeLong(X11.CurrentTime));
            }
            int status = x11.XSendEvent(display, x11.XDefaultRootWindow(display), 0,
                    new com.sun.jna.NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), xevent);
            x11.XFlush(display);
            return status != 0;
        } catch (LinkageError | RuntimeException ex) {
            LOG.log(Level.FINE, "Native X11 window move is not available", ex);
            return false;
        } finally {
            // Releases the AWT lock on every path after a successful open, including the early
            // return and the exception path.
            if (awtDisplay != null) awtDisplay.close();
        }
    }

    // Returns the AWT display with the AWT lock held; closing the result releases the lock.
    static AwtX11Display openAwtDisplay() {
        // On success the AWT lock stays held and the caller owns it until close. Every null return
        // means the lock is not held: either locking failed or the lock was released again.
        try {
            Class<?> toolkitClass = Class.forName("sun.awt.SunToolkit");
            java.lang.reflect.Method awtLock = toolkitClass.getMethod("awtLock");
            java.lang.reflect.Method awtUnlock = toolkitClass.getMethod("awtUnlock");
            awtLock.invoke(null);
            try {
                long address = (Long) Class.forName("sun.awt.X11.XToolkit")
                        .getMethod("getDisplay").invoke(null);
                // A zero display address means AWT has no X connection, so the lock is released
                // before returning null.
                if (address == 0) {
                    awtUnlock.invoke(null);
                    return null;
                }
                X11.Display display = new X11.Display();
                display.setPointer(new Pointer(address));
                return new AwtX11Display(display);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                awtUnlock.invoke(null);
                LOG.log(Level.FINEST, "Could not access AWT X11 display", ex);
                return null;
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOG.log(Level.FINEST, "Could not lock AWT X11 display", ex);
            return null;
        }
    }

    /**
     * close only releases the AWT lock. The display connection belongs to AWT and stays open.
     */
    record AwtX11Display(X11.Display display) implements AutoCloseable {
        @Override
        public void close() {
            try {
                Class.forName("sun.awt.SunToolkit").getMethod("awtUnlock").invoke(null);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
                LOG.log(Level.FINEST, "Could not release X11 display", ex);
            }
        }
    }

    /**
     * Adds an XUngrabPointer binding with an int time.
     */
    private interface X11Move extends X11 {
        /**
         * Loads libX11 through this extended interface, so the int-time overload below is
         * available next to the inherited methods.
         */
        X11Move INSTANCE = Native.load("X11", X11Move.class);

        /**
         * Called with X11.CurrentTime, which is passed as an int.
         */
        int XUngrabPointer(Display display, int time);
    }
}
