/*
 * Starts LinuxTrayProcess as a child JVM on a private D-Bus session bus and talks to it through
 * its standard streams. The child prints READY, turns a D-Bus menu click into an INBOX line on
 * stdout, and exits with status 0 after CLOSE on stdin. dbus-send runs as a subprocess to list bus
 * names and to call the menu Event method. The test skips when DISPLAY is unset.
 */
package si.bridaren.ui;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Runs the tray child on a private session bus; needs a display (xvfb-run) and dbus-daemon. */
class LinuxTrayProcessTest {
    @TempDir
    Path dir;

    @Test
    void answersReadyAndTurnsAMenuClickIntoItsEvent() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // With --print-address=1 the daemon writes its bus address as the first line of stdout,
        // which the next statement reads.
        Process bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--print-address=1").start();
        Process tray = null;
        try {
            String address = new BufferedReader(new InputStreamReader(bus.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A blank 16x16 PNG named tray.png is written into the directory that is passed to the
            // child.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("tray.png").toFile());
            // The child runs on the same java binary and class path as the test; its arguments are
            // the directory, the string tray, a URL-safe base64 encoded label and the pid of this
            // test process.
            ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                    LinuxTrayProcess.class.getName(), dir.toString(), "tray",
                    Base64.getUrlEncoder().encodeToString("bridaRen".getBytes(StandardCharsets.UTF_8)),
                    Long.toString(ProcessHandle.current().pid()));
            // Points the child at the private bus instead of the desktop session bus.
            child.environment().put("DBUS_SESSION_BUS_ADDRESS", address);
            // NO_AT_BRIDGE=1 keeps the GTK accessibility bridge from trying to reach its own bus.
            child.environment().put("NO_AT_BRIDGE", "1");
            // stderr is discarded so that an unread pipe cannot fill up and stall the child.
            tray = child.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader events = new BufferedReader(new InputStreamReader(tray.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("READY", events.readLine());

            // Menu item 2 is Inbox; the child is the bus client that answers the click.
            Matcher names = Pattern.compile("\":1\\.\\d+\"").matcher(
                    dbusSend(address, "--dest=org.freedesktop.DBus", "/", "org.freedesktop.DBus.ListNames"));
            // Unique connection names have the form :1.N, and each one is tried as the destination
            // until a call succeeds, because the child's name on the bus is not known in advance.
            boolean clicked = false;
            while (!clicked && names.find()) {
                // The Event arguments are the item id, the event type, an empty string variant as
                // data and a zero timestamp; a name without this object makes dbus-send exit
                // non-zero, which dbusSend turns into null.
                clicked = dbusSend(address, "--dest=" + names.group().replace("\"", ""), "/org/ayatana/NotificationItem/bridaren/Menu",
                        "com.canonical.dbusmenu.Event", "int32:2", "string:clicked", "variant:string:", "uint32:0") != null;
            }
            assertTrue(clicked);
            assertEquals("INBOX", events.readLine());

            OutputStream commands = tray.getOutputStream();
            // The newline ends the command line the child reads.
            commands.write("CLOSE\n".getBytes(StandardCharsets.UTF_8));
            commands.flush();
            // A zero exit status shows that CLOSE made the child end normally.
            assertEquals(0, tray.waitFor());
        } finally {
            if (tray != null) {
                // The forced stop matters only when an assertion failed first; after a normal exit
                // it has no effect.
                tray.destroyForcibly();
            }
            bus.destroy();
        }
    }

    /** Output of a successful dbus-send call, or null. */
    private static String dbusSend(String address, String... args) throws Exception {
        // --print-reply makes dbus-send wait for the method reply, so a missing object or method
        // shows up as a non-zero exit.
        List<String> command = new java.util.ArrayList<>(List.of("dbus-send", "--bus=" + address, "--print-reply"));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so reading one stream to its end cannot block on a full
        // second pipe.
        Process call = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return call.waitFor() == 0 ? out : null;
    }
}
