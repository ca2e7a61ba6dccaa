/*
 * A JFileChooser that takes its labels from Messages, takes its colors from a Theme, and asks
 * before a save replaces an existing file. The constructor puts localized strings into UIManager
 * only long enough for updateUI() to build the chooser's UI with them. createDialog wraps the
 * chooser in a modal dialog and recursively styles the component tree that this UI created.
 * approveSelection approves only after needsOverwriteConfirm and, when needed, a yes/no prompt let
 * it through.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import si.bridaren.messages.Messages;

public final class ThemedFileChooser extends JFileChooser {
    /**
     * One instance is shared by every chooser. Its description is fetched from Messages on each
     * call rather than stored.
     */
    private static final FileFilter ACCEPT_ALL_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return true;
        }

        @Override
        public String getDescription() {
            return Messages.get("filechooser.all-files");
        }
    };
    private final Theme theme;

    /**
     * Every call returns the same shared filter instead of one built by the look-and-feel.
     */
    @Override
    public FileFilter getAcceptAllFileFilter() {
        return ACCEPT_ALL_FILTER;
    }

    public ThemedFileChooser(Theme theme) {
        this.theme = theme;
        // Each key is read as FileChooser.<key> in UIManager and as filechooser.<key> in Messages.
        String[] keys = new String[]{"lookInLabelText", "saveInLabelText", "fileNameLabelText", "filesOfTypeLabelText", "openButtonText", "saveButtonText", "cancelButtonText", "upFolderToolTipText", "homeFolderToolTipText", "newFolderToolTipText", "listViewButtonToolTipText", "detailsViewButtonToolTipText"};
        // Localized labels are put into UIManager only while updateUI() runs, then the previous values are restored.
        Map<String, Object> previous = new HashMap<>();
        try {
            for (String key : keys) {
                String fileChooserKey = "FileChooser." + key;
                // Old values are saved first so that the finally block can put them back even if a
                // lookup or updateUI() throws. A key that had no value gets null put back.
                previous.put(fileChooserKey, UIManager.get(fileChooserKey));
                UIManager.put(fileChooserKey, Messages.get("filechooser." + key));
            }
            previous.put("FileChooser.acceptAllFileFilterText", UIManager.get("FileChooser.acceptAllFileFilterText"));
            UIManager.put("FileChooser.acceptAllFileFilterText", Messages.get("filechooser.all-files"));
            // updateUI() must run while the localized values are installed, because the UI
            // delegate reads these defaults when it is built.
            updateUI();
        } finally {
            // Restoring the saved values keeps the localized strings out of UIManager for file
            // choosers created afterwards.
            previous.forEach((key, value) -> UIManager.put(key, value));
        }
        this.setDialogTitle(Messages.get("filechooser.title"));
        this.setBackground(theme.background);
        this.setForeground(theme.text);
    }

    @Override
    public void approveSelection() {
        File selectedFile = this.getSelectedFile();
        // When no confirmation is needed, approval goes ahead at once. Otherwise only a yes answer
        // approves, and a no leaves the dialog open for another choice.
        if (!ThemedFileChooser.needsOverwriteConfirm(this.getDialogType(), this.getFileSelectionMode(), selectedFile) || Dialogs.askYesNo(this, this.theme, Messages.get("filechooser.overwrite-question", selectedFile.getName()), Messages.get("filechooser.overwrite-title"))) {
            super.approveSelection();
        }
    }

    /**
     * True only for a save dialog that is not directories-only and points at an existing regular
     * file. A missing file or a directory never asks.
     */
    static boolean needsOverwriteConfirm(int dialogType, int selectionMode, File file) {
        // Example: OPEN_DIALOG with an existing file fails the first test and gives false.
        // SAVE_DIALOG with FILES_ONLY and an existing regular file gives true.
        return dialogType == JFileChooser.SAVE_DIALOG && selectionMode != JFileChooser.DIRECTORIES_ONLY && file != null && file.isFile();
    }

    @Override
    protected JDialog createDialog(Component parent) {
        // The owner is the parent itself if the parent is a Window, otherwise the parent's window
        // ancestor. A null parent gives an unowned dialog.
        Window owner = parent instanceof Window window ? window : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, this.getDialogTitle(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setComponentOrientation(this.getComponentOrientation());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().setBackground(this.theme.background);
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        // Styling runs here, after updateUI() has built the chooser's children, so it reaches the
        // lists, fields and combo boxes of the current UI.
        this.styleComponent(this);
        dialog.setMinimumSize(new Dimension(640, 440));
        // dialog::dispose is passed as the action for the close keys set up by UiStyles.
        UiStyles.bindCloseKeys(dialog, dialog::dispose);
        WindowChrome.decorate(dialog, this.theme, true);
        // Packing after the minimum size and the window decoration are set lets the final size
        // account for both. The location is set afterwards because centring needs the packed size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Walks the component tree depth-first. Only the first matching type in the chain is styled,
     * so a JTable or JScrollPane never also gets the panel background.
     */
    private void styleComponent(Component component) {
        if (component instanceof JList<?>) {
            JList<?> list = (JList<?>) component;
            list.setBackground(this.theme.surface);
            list.setForeground(this.theme.text);
            list.setSelectionBackground(this.theme.separator);
            list.setSelectionForeground(this.theme.caret);
            list.setBorder(BorderFactory.createLineBorder(this.theme.border));
        } else if (component instanceof JTable) {
            JTable table = (JTable)component;
            table.setBackground(this.theme.surface);
            table.setForeground(this.theme.text);
            table.setSelectionBackground(this.theme.separator);
            table.setSelectionForeground(this.theme.caret);
            table.setGridColor(this.theme.border);
            table.setBorder(BorderFactory.createLineBorder(this.theme.border));
        } else if (component instanceof JTextField) {
            JTextField field = (JTextField)component;
            field.setBackground(this.theme.fieldBackground);
            field.setForeground(this.theme.text);
            field.setCaretColor(this.theme.caret);
            field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(this.theme.border), BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        } else if (component instanceof JComboBox) {
            JComboBox comboBox = (JComboBox)component;
            ComboBoxStyles.styleComboBox(comboBox, this.theme);
            // The custom renderer shows each filter's description instead of the filter object in
            // the filter combo box.
            comboBox.setRenderer(new FileFilterCellRenderer(this.theme));
        } else if (component instanceof JLabel) {
            JLabel label = (JLabel)component;
            label.setForeground(this.theme.text);
        } else if (component instanceof JScrollPane) {
            JScrollPane pane = (JScrollPane)component;
            pane.setBorder(BorderFactory.createLineBorder(this.theme.border));
            pane.getViewport().setBackground(this.theme.surface);
            UiStyles.styleScrollPane(pane, this.theme);
        } else if (component instanceof JPanel && ((JPanel)component).isOpaque()) {
            ((JPanel)component).setBackground(this.theme.background);
        }
        // Every container, styled or not, also has its children styled, for example a
        // JScrollPane's viewport and the list inside it.
        if (component instanceof Container) {
            Component[] components = ((Container)component).getComponents();
            for (Component child : components) {
                this.styleComponent(child);
            }
        }
    }

    /**
     * Renders FileFilter values by their description and shows the all-files text when that
     * description is null or blank. Other values pass to the base renderer unchanged.
     */
    private static final class FileFilterCellRenderer extends PlainListCellRenderer {
        private final Theme theme;

        FileFilterCellRenderer(Theme theme) {
            this.theme = theme;
            this.setHorizontalAlignment(SwingConstants.LEFT);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
            Object display = value;
            if (value instanceof FileFilter) {
                FileFilter filter = (FileFilter)value;
                String description = filter.getDescription();
                display = description == null || description.isBlank() ? Messages.get("filechooser.all-files") : description;
            }
            super.getListCellRendererComponent(list, display, index, selected, focus);
            this.setOpaque(true);
            this.setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
            // The index is -1 when a combo box paints its closed display area, so that cell never
            // gets the selection colors.
            boolean active = selected && index >= 0;
            this.setBackground(active ? this.theme.separator : this.theme.fieldBackground);
            this.setForeground(active ? this.theme.caret : this.theme.text);
            return this;
        }
    }
}
