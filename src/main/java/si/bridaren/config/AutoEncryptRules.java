/*
 * Reads subject keywords from a text file and tests a subject against them; loadRules reads the
 * file again on each call, and matches works on the list it returns.
 */
package si.bridaren.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Subject rules that switch on encryption in the composer: one rule a line in
 * auto-encrypt.txt in the config directory. A subject that contains a rule (ignoring case)
 * matches. No file means no rules.
 */
public final class AutoEncryptRules {
    private AutoEncryptRules() {}

    public static List<String> loadRules() {
        Path path = AppDirs.configDirectory().resolve("auto-encrypt.txt");
        try {
            if (!Files.exists(path)) return List.of();
            // Lines are stripped and blank ones dropped; a read failure gives no rules, just like
            // a missing file.
            return Files.readAllLines(path, StandardCharsets.UTF_8).stream()
                    .map(String::strip).filter(line -> !line.isEmpty()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    public static boolean matches(List<String> rules, String subject) {
        if (rules == null || subject == null) return false;
        String lower = subject.toLowerCase(Locale.ROOT);
        for (String rule : rules) {
            // A case-insensitive substring test: the rule contract matches the subject Re:
            // Contract draft. Blank rules are skipped so they never match every subject.
            if (!rule.isBlank() && lower.contains(rule.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
