/*
 * Builds a read-only, scrollable help page from localized strings: an intro, then a heading and a
 * body for each name in SECTIONS, with theme colors throughout. The document is filled once in the
 * constructor and placed in a borderless scroll pane.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import si.bridaren.messages.Messages;

// Rich shortcut guide shown in settings.
final class ShortcutsPanel extends JPanel {
    /**
     * Order here is the order on the page; each name is looked up as help.<name>.title and
     * help.<name>.body, so a new section needs both keys.
     */
    private static final String[] SECTIONS = {
            "main", "messages", "compose-keys", "mouse", "other-keys", "accounts", "reading", "writing",
            "folders", "contacts", "scheduled", "filters", "preferences"
    };

    ShortcutsPanel(Theme theme) {
        super(new BorderLayout());
        setBackground(theme.background);
        var text = new JTextPane();
        text.setEditable(false);
        text.setBackground(theme.background);
        text.setForeground(theme.text);
        text.setCaretColor(theme.text);
        text.setSelectionColor(theme.separator);
        text.setSelectedTextColor(theme.text);
        text.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        text.getAccessibleContext().setAccessibleName(Messages.get("settings.tabs.shortcuts"));
        StyledDocument doc = text.getStyledDocument();
        var body = new SimpleAttributeSet();
        StyleConstants.setFontFamily(body, "SansSerif");
        StyleConstants.setFontSize(body, 14);
        StyleConstants.setForeground(body, theme.text);
        // Copies the body attributes and then overrides bold, size 16 and the caret color, so
        // headings keep the body's font family.
        var heading = new SimpleAttributeSet(body);
        StyleConstants.setBold(heading, true);
        StyleConstants.setFontSize(heading, 16);
        StyleConstants.setForeground(heading, theme.caret);
        try {
            // Assemble the guide from localized sections.
            doc.insertString(doc.getLength(), Messages.get("help.intro") + "\n\n", body);
            for (String section : SECTIONS) {
                doc.insertString(doc.getLength(), Messages.get("help." + section + ".title") + "\n", heading);
                doc.insertString(doc.getLength(), Messages.get("help." + section + ".body") + "\n\n", body);
            }
        } catch (BadLocationException e) {
            // Wrapped in an unchecked exception so the constructor does not have to declare
            // BadLocationException.
            throw new IllegalStateException("Cannot build shortcuts guide", e);
        }
        // Moves the caret to the start so the guide opens scrolled to the top after all the
        // inserts.
        text.setCaretPosition(0);
        var scroll = new JScrollPane(text);
        UiStyles.styleScrollPane(scroll, theme);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(theme.background);
        add(scroll, BorderLayout.CENTER);
    }
}
