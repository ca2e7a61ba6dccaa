/*
 * Saves contacts into a ContactStore backed by a new SQLite file in a temporary directory, then
 * checks that a contact reloads equal, is found by search terms and is gone after deletion.
 * sample() is also used by ScheduledSenderTest as a recipient with email addresses.
 */
package si.bridaren.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContactStoreTest {

    /** A contact like the one ContactDialog builds: number first, kind second. */
    static Contact sample() {
        // Contact.create supplies the id, time zone and timestamps, which are copied into the full
        // constructor so only the chosen fields are set by hand.
        Contact c = Contact.create();
        return new Contact(c.id(), "Ana", "Novak", "", "", List.of("ana@example.org", "ana.novak@example.com"),
                List.of(), List.of(), List.of(new Contact.PhoneNumber("+386 1 234 5678", "work")),
                c.timeZone(), List.of(), List.of(), "ACME", "", "", "", "", "field 3", "field 4", "",
                c.createdAt(), c.updatedAt());
    }

    @Test
    void savedContactReloadsUnchangedIsFoundAndDeleted(@TempDir Path dir) throws Exception {
        ContactStore store = new ContactStore(dir.resolve("contacts.sqlite3"));
        Contact ana = sample();
        store.saveContact(ana);
        store.saveContact(Contact.create());

        // Record equality shows that every field, both email addresses and the phone included,
        // reloads unchanged.
        assertEquals(ana, store.loadContact(ana.getId()));
        // Search ignores case and matches part of an email address.
        assertEquals(List.of(ana), store.searchContacts("NOVAK@"));
        // A prefix of the company name also finds the contact.
        assertEquals(List.of(ana), store.searchContacts("acm"));
        assertTrue(store.searchContacts("50%").isEmpty());

        store.deleteContact(ana.getId());
        assertNull(store.loadContact(ana.getId()));
        // Only the second contact, saved from Contact.create, is left.
        assertEquals(1, store.loadAllContacts().size());
    }
}
