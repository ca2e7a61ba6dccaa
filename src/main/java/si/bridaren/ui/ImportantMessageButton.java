/*
 * Shows a queue of important messages in a clickable strip, one message at a time with its
 * position in the queue. Each click drops the head message and shows the next. When the queue
 * empties, the button hides itself. Every change goes through refresh, which rebuilds the labels,
 * tooltip and visibility from the queue and index.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;

import si.bridaren.messages.Messages;

final class ImportantMessageButton extends JButton {
  /**
   * Remembers the last text seen for each key, including messages already clicked away, so that
   * addMessage can skip repeats.
   */
  private final Map<String, String> messages = new HashMap<>();
  /**
   * Pending messages in insertion order; the first entry is the one displayed.
   */
  private final LinkedHashMap<String, String> orderedMessages = new LinkedHashMap<>();
  private final JLabel textLabel = new JLabel();
  private final JLabel positionLabel = new JLabel();
  /**
   * Counts messages clicked away since the queue was last empty; it is reset to 0 by refresh.
   */
  private int index;

  ImportantMessageButton() {
    super("");
    setLayout(new BorderLayout(6, 0));
    add(textLabel, BorderLayout.CENTER);
    add(positionLabel, BorderLayout.EAST);
    setContentAreaFilled(false);
    setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addActionListener(e -> showNext());
    refresh();
  }

  void applyTheme(Theme theme) {
    textLabel.setForeground(theme.danger);
    positionLabel.setForeground(theme.danger);
    Font font = UiStyles.createFont("SansSerif", Font.PLAIN, 11);
    textLabel.setFont(font);
    positionLabel.setFont(font);
  }

  @Override
  public Dimension getPreferredSize() {
    // A width of 0 lets the surrounding layout decide the width rather than the message length.
    Dimension preferred = super.getPreferredSize();
    return new Dimension(0, preferred.height);
  }

  /**
   * The message must be non-null, since equals is called on it.
   */
  void addMessage(String key, String message) {
    // An unchanged message that was already shown (or dismissed) is not queued again
    if (message.equals(messages.put(key, message))) {
      return;
    }
    // Re-putting a key that is still queued updates its text but keeps its place in the queue.
    orderedMessages.put(key, message);
    refresh();
  }

  void removeMessage(String key) {
    messages.remove(key);
    orderedMessages.remove(key);
    refresh();
  }

  private void showNext() {
    if (orderedMessages.isEmpty()) {
      return;
    }
    String key = orderedMessages.keySet().iterator().next();
    orderedMessages.remove(key);
    index++;
    refresh();
  }

  private void refresh() {
    boolean empty = orderedMessages.isEmpty();
    if (empty) {
      index = 0;
    }
    String message = empty ? "" : orderedMessages.values().iterator().next();
    // With three messages queued and index 0 this shows position 1 of 3; after one click, index 1
    // and two left give 2 of 3.
    String position = empty ? "" : Messages.format("mailwindow.important-position", index + 1, index + orderedMessages.size());
    textLabel.setText(message);
    positionLabel.setText(position);
    String tooltip = empty ? null
      : Messages.format("mailwindow.important-tip", message, position);
    setToolTipText(tooltip);
    getAccessibleContext().setAccessibleName(tooltip);
    setVisible(!empty);
    revalidate();
    repaint();
  }
}
