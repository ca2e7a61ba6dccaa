/*
 * Exercises startup behaviour from end to end: the data-directory command printing to standard
 * output, single-instance locking, a second launch forwarding a command to the running first one,
 * and writing and removing the autostart desktop entry. The forwarding test starts this class's
 * main in a child JVM on the same class path and waits for its READY line. The test process then
 * acts as the second launch. The autostart test packs the compiled classes into a jar and loads
 * them through a separate class loader, so the written entry names that jar.
 */
package si.bridaren;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.bridaren.config.AppDirs;

import static org.junit.jupiter.api.Assertions.*;

class StartupTest {
    @TempDir
    Path dir;

    /** The first launch of the forwarding test: primary, prints what later launches send. */
    public static void main(String[] args) {
        // If the lock is already held, the child exits with status 1 and never prints READY, so
        // the test's first readLine does not match.
        if (!SingleInstance.acquireLock()) {
            System.exit(1);
        }
        // The listener prints the first forwarded command and then exits with status 0, which is
        // what the test's waitFor checks.
        SingleInstance.startCommandListener(command -> {
            System.out.println(command);
            System.exit(0);
        });
        // READY is printed only after the listener has started, so the test can send as soon as it
        // reads this line.
        System.out.println("READY");
    }

    @Test
    void dataDirCommandPrintsTheDirectory() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured as UTF-8, and System.out is restored in finally so that a failing
        // command cannot leave later tests writing into the buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, AppPaths.runDataCommand(new String[] {"--data-dir"}));
        } finally {
            System.setOut(original);
        }
        assertEquals(AppDirs.dataDirectory().toString(), out.toString(StandardCharsets.UTF_8).strip());
    }

    @Test
    void secondLaunchForwardsToTheFirst() throws Exception {
        Process first = new ProcessBuilder(AppPaths.javaExecutable().toString(),
                "-cp", System.getProperty("java.class.path"), StartupTest.class.getName()).start();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(first.getInputStream(), StandardCharsets.UTF_8))) {
            assertEquals("READY", lines.readLine());
            // The child process now holds the lock, so this process must fail to acquire it.
            assertFalse(SingleInstance.acquireLock());
            SingleInstance.sendToPrimary("MAILTO:mailto:ana@example.org");
            assertEquals("MAILTO:mailto:ana@example.org", lines.readLine());
            assertEquals(0, first.waitFor());
        } finally {
            first.destroyForcibly();
        }
    }

    @Test
    void autostartEntryWrittenAndRemoved() throws Exception {
        // AutostartManager starts the running jar, so it runs here from a jar of the classes.
        Path classes = Path.of(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = dir.resolve("bridaren.jar");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
             Stream<Path> tree = Files.walk(classes)) {
            for (Path path : (Iterable<Path>) tree.filter(Files::isRegularFile)::iterator) {
                // Entry names are made relative to the classes directory and use forward slashes,
                // as jar entries need, even where relativize produces backslashes.
                out.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, out);
            }
        }
        // The entry location comes from the XDG_CONFIG_HOME environment variable, so the variable
        // must be set; Path.of throws on a null first element.
        Path entry = Path.of(System.getenv("XDG_CONFIG_HOME"), "autostart", "bridaRen.desktop");
        // Using the platform class loader as parent keeps the application classes out, so
        // AutostartManager is loaded from the jar and sees the jar as its code source.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            var apply = loader.loadClass("si.bridaren.AutostartManager").getMethod("apply", String.class);
            // The tray mode must write an Exec line that runs this jar with the -b argument, and
            // none must remove the file again.
            apply.invoke(null, "tray");
            List<String> lines = Files.readAllLines(entry);
            assertTrue(lines.contains("Exec=" + AppPaths.shellQuote(AppPaths.javaExecutable().toString())
                    + " --enable-native-access=ALL-UNNAMED -jar " + AppPaths.shellQuote(jar.toString()) + " -b"), lines.toString());
            apply.invoke(null, "none");
            assertFalse(Files.exists(entry));
        }
    }
}
