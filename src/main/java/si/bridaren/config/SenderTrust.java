/*
 * Decides trust by looking up the sender's bare address in CertificateStore and reading the
 * contact's trusted flag. The single instance holds no state, and an address with no contact
 * counts as untrusted.
 */
package si.bridaren.config;

import si.bridaren.crypto.Contact;

/** Whether a sender is trusted: backed by the trusted keys of the key store. */
public final class SenderTrust {
    private static final SenderTrust STORE = new SenderTrust();

    private SenderTrust() {}

    public static SenderTrust store() {
        return STORE;
    }

    /** True when the sender's address has a trusted key. */
    public static boolean isTrusted(SenderTrust store, String address) {
        Contact contact = CertificateStore.findContact(Contact.extractAddress(address));
        return contact != null && contact.trusted();
    }
}
