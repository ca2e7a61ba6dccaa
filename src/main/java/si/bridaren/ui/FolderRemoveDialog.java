/*
 * Shows a modal dialog that asks how a folder should be removed and returns the user's choice as a
 * RemoveChoice. The single static method builds a scrollable body with a description, two radio
 * options and hint texts, plus a Cancel/Remove button row. The button listeners write the choice
 * into a shared one-element array and dispose the dialog. The caller is blocked until the dialog
 * closes, and then the method returns that value. RadioIcon draws the radio circles in theme
 * colours.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import si.bridaren.messages.Messages;

final class FolderRemoveDialog {

  private FolderRemoveDialog() {
  }

  /**
   * CANCEL is the result whenever the dialog closes by any route other than the remove button.
   */
  enum RemoveChoice {
    CANCEL,
    RESTORE,
    DELETE
  }

  /**
   * Returns RESTORE or DELETE only when the remove button is pressed; Cancel, window close and the
   * close keys all leave CANCEL.
   */
  static RemoveChoice showRemoveDialog(Window owner, Theme theme,
    String folderDescription, int messageCount, boolean hasRestore) {
    JDialog dialog = new JDialog(owner, Messages.format("folders.remove-title"),
      Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().setBackground(theme.background);

    JPanel body = new JPanel();
    body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
    body.setBackground(theme.background);
    body.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));

    JTextArea header = createHintArea(Messages.format("folders.remove-description",
      folderDescription, messageCount), theme);
    body.add(header);
    body.add(Box.createVerticalStrut(14));

    JRadioButton restoreButton = new JRadioButton(Messages.format("folders.restore-remove"));
    JRadioButton deleteButton = new JRadioButton(Messages.format("folders.delete-remove"));
    ButtonGroup group = new ButtonGroup();
    group.add(restoreButton);
    group.add(deleteButton);
    for (JRadioButton radio : new JRadioButton[] {restoreButton, deleteButton}) {
      radio.setOpaque(false);
      radio.setForeground(theme.text);
      radio.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
      radio.setAlignmentX(Component.LEFT_ALIGNMENT);
      radio.setIcon(new RadioIcon(theme, false, false));
      radio.setSelectedIcon(new RadioIcon(theme, true, false));
      radio.setDisabledIcon(new RadioIcon(theme, false, true));
      body.add(radio);
    }
    // Restore is only offered when the folder has messages and a restore target exists; with
    // messageCount 0 Delete is preselected instead. With hasRestore false and messageCount 5,
    // neither option starts selected.
    restoreButton.setEnabled(hasRestore && messageCount > 0);
    restoreButton.setSelected(hasRestore && messageCount > 0);
    deleteButton.setSelected(messageCount == 0);

    body.add(Box.createVerticalStrut(10));
    // The hint follows the same cases: the empty hint for zero messages, otherwise the restore or
    // account hint depending on hasRestore.
    body.add(createHintArea(Messages.format(messageCount == 0
      ? "folders.empty-hint" : hasRestore ? "folders.restore-hint" : "folders.account-hint"), theme));
    body.add(createHintArea(Messages.format("folders.children-hint"), theme));

    JScrollPane bodyScroll = new JScrollPane(body);
    UiStyles.styleScrollPane(bodyScroll, theme);
    bodyScroll.setBorder(BorderFactory.createEmptyBorder());
    bodyScroll.getViewport().setBackground(theme.background);
    // The scroll pane is sized from the body's preferred size: 18 pixels wider to leave room for a
    // scrollbar, and at most 420 tall so long texts scroll.
    Dimension bodyPreferred = body.getPreferredSize();
    int dialogWidth = bodyPreferred.width + 18;
    int dialogHeight = Math.min(420, bodyPreferred.height);
    bodyScroll.setPreferredSize(new Dimension(dialogWidth, dialogHeight));
    dialog.add(bodyScroll, BorderLayout.CENTER);

    JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
    buttonRow.setBackground(theme.surface);
    buttonRow.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border));

    JButton cancelButton = new ThemedButton(Messages.format("folders.cancel"), theme, false);
    JButton removeButton = new ThemedButton(Messages.format("folders.remove-title"), theme, true);
    // Remove stays disabled while no radio is selected, for example hasRestore false with
    // messages. Selecting either radio enables it, and it is never disabled again.
    removeButton.setEnabled(restoreButton.isSelected() || deleteButton.isSelected());
    restoreButton.addActionListener(event -> removeButton.setEnabled(true));
    deleteButton.addActionListener(event -> removeButton.setEnabled(true));
    buttonRow.add(cancelButton);
    buttonRow.add(removeButton);
    dialog.add(buttonRow, BorderLayout.SOUTH);

    // A one-element array lets the listener lambdas store the choice into a local that must be
    // effectively final.
    RemoveChoice[] result = new RemoveChoice[] {RemoveChoice.CANCEL};
    cancelButton.addActionListener(event -> dialog.dispose());
    removeButton.addActionListener(event -> {
      if (restoreButton.isSelected()) {
        result[0] = RemoveChoice.RESTORE;
      } else {
        result[0] = RemoveChoice.DELETE;
      }
      dialog.dispose();
    });
    // Enter activates Cancel, so a stray key press never removes the folder.
    dialog.getRootPane().setDefaultButton(cancelButton);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent event) {
        cancelButton.requestFocusInWindow();
      }
    });
    UiStyles.bindCloseKeys(dialog, dialog::dispose);
    WindowChrome.decorate(dialog, theme, true);

    // The dialog is packed first, then held to at least 460 minimum width and at least 500 actual
    // width; the packed height is kept.
    dialog.pack();
    dialog.setMinimumSize(new Dimension(460, dialog.getHeight()));
    dialog.setSize(Math.max(500, dialog.getWidth()), dialog.getHeight());
    dialog.setLocationRelativeTo(owner);
    // Because the dialog is application-modal, this call blocks until it is disposed, so result[0]
    // is final when it is read below.
    dialog.setVisible(true);
    return result[0];
  }

  private static JTextArea createHintArea(String text, Theme theme) {
    JTextArea area = new JTextArea(text);
    area.setEditable(false);
    area.setFocusable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setOpaque(false);
    area.setForeground(theme.textMuted);
    area.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
    area.setColumns(42);
    // The row count is a rough estimate at about 50 characters per line, with at least 2 rows: 120
    // characters give 1 + 2 = 3 rows, and 30 characters give 2.
    area.setRows(Math.max(2, 1 + text.length() / 50));
    area.setAlignmentX(Component.LEFT_ALIGNMENT);
    return area;
  }

  /**
   * Each state gets its own instance. The outline is drawn inside an 18×18 box, with a filled
   * centre dot when selected.
   */
  private record RadioIcon(Theme theme, boolean selected, boolean disabled)
    implements Icon {
    @Override
    public int getIconWidth() {
      return 18;
    }

    @Override
    public int getIconHeight() {
      return 18;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
      // The drawing happens on a copy, so the stroke, colour and hints don't leak into the
      // caller's Graphics; the copy is disposed at the end.
      Graphics2D g2 = (Graphics2D) graphics.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Disabled takes priority over selected when choosing the outline colour.
      Color outline = disabled ? theme.textMuted
        : selected ? theme.accent : theme.border;
      g2.setColor(outline);
      g2.setStroke(new BasicStroke(1.5f));
      g2.drawOval(x + 2, y + 2, 13, 13);
      if (selected) {
        g2.fillOval(x + 6, y + 6, 6, 6);
      }
      g2.dispose();
    }
  }

}
