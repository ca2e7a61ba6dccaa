/*
 * Shows a message's raw source in a separate themed window, using a read-only, unwrapped
 * monospaced text area that starts with a loading text. Callers later replace that text through
 * setSourceText or resetSourceText.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

final class MessageSourceWindow extends JFrame {
  private final JTextArea sourceArea;

  MessageSourceWindow(Window owner, Theme theme, MailMessage message) {
    super(Messages.text("mailwindow.source-title", message.displayedSubject()));
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    JPanel content = new JPanel();
    content.setBackground(theme.background);
    content.setLayout(new BorderLayout());
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    sourceArea = new JTextArea();
    sourceArea.setEditable(false);
    // Kept focusable although it is not editable, so the text can still be selected, copied and
    // scrolled with the keyboard.
    sourceArea.setFocusable(true);
    // Wrapping is off so long lines keep their original layout, and the scroll pane provides
    // horizontal scrolling.
    sourceArea.setLineWrap(false);
    sourceArea.setWrapStyleWord(false);
    sourceArea.setFont(MONO_FONT);
    sourceArea.setForeground(theme.text);
    sourceArea.setBackground(theme.fieldBackground);
    sourceArea.setCaretColor(theme.caret);
    sourceArea.setMargin(new Insets(10, 10, 10, 10));
    sourceArea.setText(Messages.text("mailwindow.source-loading"));
    JScrollPane scrollPane = new JScrollPane(sourceArea);
    scrollPane.setBorder(BorderFactory.createLineBorder(theme.border));
    scrollPane.setBackground(theme.fieldBackground);
    scrollPane.getViewport().setBackground(theme.fieldBackground);
    UiStyles.styleScrollPane(scrollPane, theme);
    content.add(scrollPane, BorderLayout.CENTER);
    setContentPane(content);

    setMinimumSize(new Dimension(720, 480));
    WindowChrome.decorate(this, theme, true);
    UiStyles.bindCloseWindowKey(this, getRootPane());
    setSize(980, 700);
    setLocationRelativeTo(owner);
  }

  /**
   * Treats null as empty and moves the caret to 0, so the view starts at the top. It then gives
   * the text area focus.
   */
  void setSourceText(String value) {
    sourceArea.setText(value == null ? "" : value);
    sourceArea.setCaretPosition(0);
    sourceArea.requestFocusInWindow();
  }

  /**
   * Same as setSourceText but leaves keyboard focus where it is.
   */
  void resetSourceText(String value) {
    sourceArea.setText(value == null ? "" : value);
    sourceArea.setCaretPosition(0);
  }

  /**
   * Although declared after the constructor, this static field is initialized when the class
   * loads, so it is set before any window is built.
   */
  private static final Font MONO_FONT = UiStyles.createFont("Monospaced", Font.PLAIN, 12);
}
