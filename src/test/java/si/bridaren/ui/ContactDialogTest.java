/*
 * Opens ContactDialog on a fully filled contact and reads it straight back through buildContact
 * without showing it, so phones, the four custom fields, the avatar path and the emails must pass
 * through the dialog unchanged; they are compared as one list so a failure shows all of them.
 */
package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import si.bridaren.schedule.Contact;

class ContactDialogTest {

    @Test
    void savingAnOpenedContactKeepsPhoneCustomFieldsAndPhoto() throws Exception {
        Contact c = Contact.create();
        Contact ana = new Contact(c.id(), "Ana", "Novak", "", "", List.of("ana@example.org"), List.of(), List.of(),
                List.of(new Contact.PhoneNumber("+386 1 234 5678", "work")), c.timeZone(), List.of(), List.of(),
                "", "", "", "one", "two", "three", "four", "/photos/ana.png", c.createdAt(), c.updatedAt());
        Contact[] back = new Contact[1];
        // The dialog is built, read and disposed on the event dispatch thread, and the array
        // carries the result out of the lambda.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            ContactDialog dialog = new ContactDialog(null, Theme.resolve("dark", "blue"), ana);
            back[0] = dialog.buildContact();
            dialog.dispose();
        });
        assertEquals(List.of(ana.getPhones(), "one", "two", "three", "four", "/photos/ana.png", ana.getEmails()),
                List.of(back[0].getPhones(), back[0].getCustomField1(), back[0].getCustomField2(), back[0].getCustomField3(),
                        back[0].getCustomField4(), back[0].getAvatarPath(), back[0].getEmails()));
    }
}
