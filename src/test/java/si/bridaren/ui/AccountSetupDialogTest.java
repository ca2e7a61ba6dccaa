/*
 * Opens the account setup dialog on an existing account, rebuilds the account from its form, and
 * checks that id, both ports and security mode come back unchanged.
 */
package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;
import org.junit.jupiter.api.Test;
import si.bridaren.mail.MailAccount;

class AccountSetupDialogTest {

    @Test
    void editingAnAccountKeepsItsStoredPorts() throws Exception {
        MailAccount ana = new MailAccount("a1", "Ana", "ana@posta.test", "geslo",
                "imap.posta.test", 993, "smtp.posta.test", 587, "ssl", 0, false);
        // Captured locals must be effectively final, so this one-slot array carries the result out
        // of the lambda.
        MailAccount[] back = new MailAccount[1];
        // invokeAndWait blocks until the dialog work ends, so back[0] is set before the assertion
        // reads it.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            AccountSetupDialog dialog = new AccountSetupDialog(null, Theme.resolve("dark", "blue"), ana);
            try {
                Method build = AccountSetupDialog.class.getDeclaredMethod("buildAccountFromForm");
                build.setAccessible(true);
                back[0] = (MailAccount) build.invoke(dialog);
            } catch (ReflectiveOperationException e) {
                // Runnable cannot throw checked reflection exceptions, so they are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            dialog.dispose();
        });
        assertEquals(List.of("a1", 993, 587, "ssl"),
                List.of(back[0].id(), back[0].imapPort(), back[0].smtpPort(), back[0].security()));
    }
}
