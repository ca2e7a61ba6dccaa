/*
 * Builds clipboard-copy popup menus and keyboard shortcuts for message-view labels and text areas.
 * installSubjectCopyMenu and createAddressLabel each attach a themed popup to a label and bind
 * keys in its focused input map. createTextMenu builds a popup for the current text selection, and
 * bindTextShortcuts supplies the matching key bindings. Every copy path ends in copyText, which
 * writes to the system clipboard, and every key binding goes through bindShortcut. copyToSelection
 * writes separately to the platform's selection clipboard where one exists.
 */
package si.bridaren.ui;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import si.bridaren.messages.Messages;
import si.bridaren.mail.AddressParser;

final class CopyMenus {
    private CopyMenus() {}

    /**
     * The supplier is read again each time the item is used, so a copy always takes the label's
     * current text rather than the text it had when the menu was installed.
     */
    static void installSubjectCopyMenu(JLabel label, Theme theme, Supplier<String> textSource) {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        menu.setBorder(BorderFactory.createLineBorder(theme.border));
        Runnable copy = () -> copyText(textSource.get(), theme);
        JMenuItem copyItem = createMenuItem(theme, "messageview.copy-subject", copy);
        // Blank text such as "   " disables the item, and so does null. The same check runs again
        // whenever the label's "text" property changes.
        Runnable updateEnabled = () -> {
            String text = textSource.get();
            copyItem.setEnabled(text != null && !text.isBlank());
        };
        // Runs once up front so the item's enabled state is correct before any text change fires
        // the listener.
        updateEnabled.run();
        label.addPropertyChangeListener("text", event -> updateEnabled.run());
        menu.add(copyItem);
        label.setComponentPopupMenu(menu);
        // The bindings use WHEN_FOCUSED, so the label must be able to take focus or none of its
        // shortcuts would ever fire.
        label.setFocusable(true);
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "message-subject-copy", copy);
        // A keyboard-opened menu has no mouse point, so it is anchored at the label's bottom-left
        // corner.
        Runnable openMenu = () -> menu.show(label, 0, label.getHeight());
        // The Context Menu key and Shift+F10 map to the same action key, so both open the same
        // menu.
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0),
                "message-subject-menu", openMenu);
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK),
                "message-subject-menu", openMenu);
    }

    static JLabel createAddressLabel(Theme theme, String address) {
        String rawValue = address == null ? "" : address.strip().replaceAll("\\s+", " ");
        String rawName;
        String rawEmail;
        try {
            // The non-strict InternetAddress parse is tried first. If it throws AddressException,
            // AddressParser provides the name and email instead. Null parts become empty strings,
            // so later code can call strip without null checks.
            InternetAddress mailAddress = new InternetAddress(rawValue, false);
            rawName = mailAddress.getPersonal() == null ? "" : mailAddress.getPersonal();
            rawEmail = mailAddress.getAddress() == null ? "" : mailAddress.getAddress();
        } catch (AddressException e) {
            AddressParser.MailAddress parsed = AddressParser.parseAddress(rawValue);
            rawName = parsed.name();
            rawEmail = parsed.email();
        }
        // The display name is collapsed again because the personal part can still hold internal
        // whitespace runs. The email is only stripped.
        String name = rawName.strip().replaceAll("\\s+", " ");
        String email = rawEmail.strip();
        String nameEmail = name.isEmpty() ? email : name + " <" + email + ">";

        JLabel label = new PlainLabel(nameEmail);
        label.setForeground(theme.text);
        label.setToolTipText(Messages.get("messageview.address-copy-tip"));

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        menu.setBorder(BorderFactory.createLineBorder(theme.border));
        JMenuItem copyEmail = createMenuItem(theme, "messageview.copy-email", () -> copyText(email, theme));
        // Each item's enabled state is fixed here from the parsed parts. The combined item follows
        // the email, so it stays enabled for an address with no name.
        copyEmail.setEnabled(!email.isEmpty());
        menu.add(copyEmail);
        JMenuItem copyName = createMenuItem(theme, "messageview.copy-name", () -> copyText(name, theme));
        copyName.setEnabled(!name.isEmpty());
        menu.add(copyName);
        JMenuItem copyNameEmail = createMenuItem(theme, "messageview.copy-name-email", () -> copyText(nameEmail, theme));
        copyNameEmail.setEnabled(!email.isEmpty());
        menu.add(copyNameEmail);
        label.setComponentPopupMenu(menu);
        label.setFocusable(true);
        // The copy shortcut on an address label copies only the email, not the name or the
        // combined form.
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                "message-address-copy", () -> copyText(email, theme));
        Runnable openMenu = () -> menu.show(label, 0, label.getHeight());
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0),
                "message-address-menu", openMenu);
        bindShortcut(label, KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK),
                "message-address-menu", openMenu);
        return label;
    }

    /**
     * Null or empty text is ignored. The clipboard throws IllegalStateException while it is
     * unavailable, and then a message dialog is shown over the current focus owner instead. No
     * ClipboardOwner is passed, so no loss-of-ownership callback follows.
     */
    static void copyText(String text, Theme theme) {
        if (text == null || text.isEmpty()) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (IllegalStateException e) {
            Dialogs.showMessage(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), theme,
                    Messages.get("messageview.link-url-copy-failed"), Messages.get("messageview.text-copy"));
        }
    }

    /**
     * getSystemSelection returns null on platforms without a selection clipboard, and then nothing
     * is written. Failures here raise no dialog, unlike copyText.
     */
    static void copyToSelection(String text) {
        if (text == null || text.isEmpty()) return;
        try {
            java.awt.datatransfer.Clipboard selection = Toolkit.getDefaultToolkit().getSystemSelection();
            if (selection != null) selection.setContents(new StringSelection(text), null);
        } catch (IllegalStateException ex) {
            // Best effort: an unavailable selection clipboard is ignored.
        }
    }

    /**
     * selectedText is captured when the menu is built, so a new menu is needed for each selection.
     * The accelerators only show the shortcuts on the items; bindTextShortcuts binds the actual
     * keys.
     */
    static JPopupMenu createTextMenu(Theme theme, String selectedText, Runnable selectAll) {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        menu.setBorder(BorderFactory.createLineBorder(theme.border));

        JMenuItem copy = createMenuItem(theme, "messageview.text-copy",
                () -> copyText(selectedText, theme));
        copy.setEnabled(selectedText != null && !selectedText.isEmpty());
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menu.add(copy);

        JMenuItem selectAllItem = createMenuItem(theme, "messageview.text-select-all", selectAll);
        selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        menu.add(selectAllItem);
        return menu;
    }

    /**
     * The item's label comes from Messages by key, and the item is colored from the theme.
     * Activating it runs the given action.
     */
    private static JMenuItem createMenuItem(Theme theme, String key, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.get(key));
        item.setBackground(theme.surface);
        item.setForeground(theme.text);
        item.addActionListener(event -> action.run());
        return item;
    }

    /**
     * Copy and select-all use the platform menu-shortcut mask. Ctrl+Insert is always bound with
     * Ctrl and shares the copy action key. The Context Menu key and Shift+F10 share the menu key.
     */
    static void bindTextShortcuts(javax.swing.JComponent component, Runnable copy, Runnable selectAll, Runnable menu) {
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bindShortcut(component, KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcut), "message-text-copy", copy);
        bindShortcut(component, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_DOWN_MASK), "message-text-copy", copy);
        bindShortcut(component, KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcut), "message-text-all", selectAll);
        bindShortcut(component, KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "message-text-menu", menu);
        bindShortcut(component, KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "message-text-menu", menu);
    }

    /**
     * Several keystrokes can map to one action key, and they then share one action. Binding the
     * same key again replaces the action for every keystroke that already points to it.
     */
    private static void bindShortcut(javax.swing.JComponent component, KeyStroke keyStroke, String key, Runnable action) {
        component.getInputMap(javax.swing.JComponent.WHEN_FOCUSED).put(keyStroke, key);
        component.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                action.run();
            }
        });
    }
}
