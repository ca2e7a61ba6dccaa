/*
 * Checks the Messages localisation facade and its two property bundles. One test switches language
 * at runtime and fills placeholders. The other scans the main source tree for literal keys passed
 * to Messages and requires each in the Slovenian bundle, the same key set in both bundles, and
 * every value to compile as a MessageFormat pattern. resetLanguage runs after each test because
 * the language is set through a static call.
 */
package si.bridaren.messages;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class MessagesTest {
    private static final Path BUNDLES = Path.of("src/main/resources/si/bridaren/messages");
    /**
     * Matches calls such as Messages.get("a.key") or Messages.format("a.key", x) and captures the
     * quoted key; keys built at runtime are not seen.
     */
    private static final Pattern LITERAL_KEY = Pattern.compile(
            "\\bMessages\\s*\\.\\s*(?:get|text|format|message)\\s*\\(\\s*\"([^\"]+)\"\\s*[,)]");

    @AfterEach
    void resetLanguage() {
        // Passing null here keeps a language set in one test from carrying over into later tests.
        Messages.setLanguage(null);
    }

    @Test
    void languageSwitchChangesTextAndPlaceholdersAreFilled() {
        Messages.setLanguage("en");
        assertEquals("Yes", Messages.get("dialogs.yes"));
        assertEquals("Re: Hello", Messages.text("compose.re-prefix", "Hello"));
        // An unknown code falls back to sl, and language() reports the fallback rather than the
        // requested code.
        Messages.setLanguage("xx");
        assertEquals("sl", Messages.language());
        assertEquals("Da", Messages.get("dialogs.yes"));
        // format substitutes the argument into the Slovenian pattern for this key.
        assertEquals("Priloge ni bilo mogoče shraniti: disk", Messages.format("messageview.attachment-save-failed", "disk"));
    }

    @Test
    void everyLiteralKeyIsInBothBundlesAndTheBundlesMatch() throws IOException {
        Properties sl = load("messages_sl.properties");
        Properties en = load("messages_en.properties");
        // Both key sets are turned into sorted sets, so a failure lists the differing keys in
        // order.
        assertEquals(new TreeSet<>(sl.stringPropertyNames()), new TreeSet<>(en.stringPropertyNames()));
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = LITERAL_KEY.matcher(Files.readString(file));
                while (m.find()) {
                    // Only the Slovenian bundle is checked here; the equality of key sets above
                    // carries the check over to English.
                    if (!sl.containsKey(m.group(1))) missing.add(m.group(1));
                }
            }
        }
        assertEquals(Set.of(), missing);
        // A pattern MessageFormat cannot parse would throw where the text is shown.
        for (Properties bundle : new Properties[] {sl, en}) {
            // The key is passed as the failure message, so a broken pattern names its key.
            bundle.forEach((key, value) -> assertDoesNotThrow(() -> new MessageFormat((String) value), (String) key));
        }
    }

    /**
     * Reads the bundle from the source tree as UTF-8, so non-ASCII text loads as written;
     * Properties.load from an InputStream would decode ISO-8859-1 instead.
     */
    private static Properties load(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(BUNDLES.resolve(name), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }
}
