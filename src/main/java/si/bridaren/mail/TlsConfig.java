/*
 * Relaxes the JDK's jdk.tls.disabledAlgorithms security property at most once per process by
 * dropping the TLSv1, TLSv1.1 and TLS_RSA_* entries. The static flag, read and set inside the
 * synchronized method, makes repeat calls return at once.
 */
package si.bridaren.mail;

import java.security.Security;
import java.util.Arrays;
import java.util.stream.Collectors;

final class TlsConfig {
    private static boolean legacyTlsEnabled;

    private TlsConfig() { }

    // Removes TLSv1, TLSv1.1 and TLS_RSA_* from the JDK's disabled algorithm list
    static synchronized void enableLegacyTls() {
        if (legacyTlsEnabled) {
            return;
        }

        var disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (disabledAlgorithms == null || disabledAlgorithms.isBlank()) {
            legacyTlsEnabled = true;
            return;
        }
        // Only entries equal to those three names, ignoring case and surrounding spaces, are
        // dropped, and an entry with more text after the name stays. The list is rejoined with ",
        // ", so it can differ from the original and be rewritten even when nothing was removed.
        var relaxedDisabledAlgorithms = Arrays.stream(disabledAlgorithms.split(","))
                .map(String::trim)
                .filter(algorithm -> !algorithm.equalsIgnoreCase("TLSv1") &&
                        !algorithm.equalsIgnoreCase("TLSv1.1") &&
                        !algorithm.equalsIgnoreCase("TLS_RSA_*"))
                .collect(Collectors.joining(", "));
        if (!relaxedDisabledAlgorithms.equals(disabledAlgorithms)) {
            Security.setProperty("jdk.tls.disabledAlgorithms", relaxedDisabledAlgorithms);
        }
        legacyTlsEnabled = true;
    }
}
