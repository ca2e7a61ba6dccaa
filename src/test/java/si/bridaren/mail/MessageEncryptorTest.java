/*
 * Walks one encrypted message through MessageEncryptor and MessageDecryptor while CertificateStore
 * learns, pins and trusts signer keys. The sender's key is learned from a message, the recipient
 * decrypts and first sees an unknown signer, and after setTrusted the same message verifies
 * against the pinned key. A later message signed by a newly created key for the same address stays
 * INVALID until acceptChangedKey moves the pin to it. The addresses carry random UUIDs so that
 * each run uses fresh addresses in the static CertificateStore.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import si.bridaren.config.CertificateStore;
import si.bridaren.crypto.Account;
import si.bridaren.crypto.MessageEncryptor;
import si.bridaren.crypto.VerifyResult;

class MessageEncryptorTest {

    /**
     * Builds an inbound message whose body is the given armored text; the placeholder subject is
     * what decryption has to replace, as the later check for the encrypted subject shows.
     */
    private static MailMessage received(String from, String body) {
        return new MailMessage("1:1", "acc", from, new String[0], new String[0], "(encrypted)", null, null,
                Instant.now(), false, false, "", List.of(), false, null, null, null, "INBOX", body);
    }

    /**
     * Returns only the signature verdict of decrypting for the given reader with the given pinned
     * key, so each trust state can be checked in one line.
     */
    private static VerifyResult check(MailMessage m, Account reader, String pinned) {
        return MessageDecryptor.decryptMessage(m, List.of(reader), pinned).encryption();
    }

    @Test
    void encryptedMessageOpensForTheRecipientAndTheSignerKeyIsPinned() throws Exception {
        String alice = "alice-" + UUID.randomUUID() + "@example.org";
        Account bob = Account.create("Bob", "bob-" + UUID.randomUUID() + "@example.org");
        // Alice learns Bob's key from a message he signed, then writes to him; her key pair is made now.
        assertTrue(CertificateStore.learnSignerKey(received(bob.address(),
                MessageEncryptor.encrypt(bob, List.of(bob.rsaPublicKey()), "", "hi", null, List.of()))));
        // encryptBody takes the sender's display name and full address rather than an Account; the
        // attachment's declared size of 2 matches the two bytes of its content.
        String armored = MessageEncryptor.encryptBody("Alice", "Alice <" + alice + ">", List.of(bob.address()),
                "Secret", "Hello Bob", null, List.of(new Attachment("a.txt", "text/plain", 2, "hi".getBytes())));
        MailMessage message = received("Alice <" + alice + ">", armored);

        MailMessage open = MessageDecryptor.decryptMessage(message, List.of(bob), null);
        assertEquals("Hello Bob", open.plainBody().strip());
        assertEquals("Secret", open.subject());
        assertEquals("a.txt", open.attachments().get(0).fileName());
        // Decryption succeeded, but with no pinned key passed the signature verdict is
        // UNKNOWN_KEY, not VALID.
        assertEquals(VerifyResult.UNKNOWN_KEY, open.encryption());
        // A reader whose key was not among the recipients gets the message back with a null plain
        // body rather than an exception.
        MailMessage locked = MessageDecryptor.decryptMessage(message, List.of(Account.create("Eve", "eve@example.org")), null);
        assertNull(locked.plainBody());

        // Bob's side: the key is learned untrusted, then trusted from the reader's notice.
        CertificateStore.learnSignerKey(message);
        // learnSignerKey records the key, yet pinnedSignerKey still returns null until setTrusted
        // marks the address trusted.
        assertNull(CertificateStore.pinnedSignerKey(alice));
        CertificateStore.setTrusted(alice, true);
        assertEquals(VerifyResult.VALID, check(message, bob, CertificateStore.pinnedSignerKey(alice)));
        // An unrelated public key gives INVALID, so the verdict depends on the pinned key and not
        // only on the signature being well formed.
        assertEquals(VerifyResult.INVALID, check(message, bob, bob.rsaPublicKey()));

        // A new key of Alice's stays pending (INVALID) until it is accepted.
        Account newAlice = Account.create("Alice", alice);
        // Account.create with the same address makes a second key pair, so this message is signed
        // by a key different from the pinned one.
        MailMessage changed = received(alice, MessageEncryptor.encrypt(newAlice, List.of(bob.rsaPublicKey()), "", "x", null, List.of()));
        assertTrue(CertificateStore.learnSignerKey(changed));
        assertTrue(CertificateStore.findContact(alice).hasPreviousKey());
        // The old pin survives the change, so the new signature does not verify against it until
        // acceptChangedKey replaces it.
        assertEquals(VerifyResult.INVALID, check(changed, bob, CertificateStore.pinnedSignerKey(alice)));
        CertificateStore.acceptChangedKey(alice);
        assertEquals(VerifyResult.VALID, check(changed, bob, CertificateStore.pinnedSignerKey(alice)));
    }
}
