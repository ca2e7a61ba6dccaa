/*
 * Builds themed, application-modal dialogs for messages, yes/no questions, custom content,
 * read-only text and links. Each public entry point funnels into buildDialog with flags for a
 * No/Cancel button, default-to-No, a remember key and a custom OK label; buildDialog blocks in
 * setVisible and returns true only if OK was pressed. The remember-key variants first ask
 * AccountStore and return true without showing anything when the answer is stored; otherwise a
 * "don't ask again" checkbox stores it when OK is pressed. Content panels implementing
 * ComponentSource name the component that gets focus on open, and the link panel shortens URLs by
 * code point with a localized ellipsis.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import si.bridaren.config.AccountStore;
import si.bridaren.messages.Messages;

public final class Dialogs {
    /**
     * One body font shared by message areas, checkboxes and text-panel labels in every dialog.
     */
    private static final Font bodyFont = UiStyles.createFont("SansSerif", Font.PLAIN, 14);

    /** Brez instance konstruktorja — vsi klici so staticni. */
    private Dialogs() {
    }

    public static void showMessage(Component parent, Theme theme, String message, String title) {
        showDialogSimple(parent, theme, message, title, false, null, null);
    }

    public static boolean askConfirm(Component parent, Theme theme, String message, String title) {
        // The title doubles as the remember key, so confirmations sharing a title share one stored
        // "don't ask again" answer.
        return askConfirmUnlessRemembered(parent, theme, message, title, title);
    }

    public static boolean askYesNo(Component parent, Theme theme, String message, String title) {
        // defaultNo makes No the default button and the initially focused one, so Enter answers
        // No; no custom label is passed, so the OK button is not highlighted.
        return showDialogWithFlag(parent, theme, message, title, true, null, null, true);
    }

    public static boolean askYesCancelLabeled(Component parent, Theme theme,
            String message, String title, String yesLabel) {
        // With a custom label the second button reads Cancel, No is the default button, and the
        // yes button is drawn highlighted.
        return buildDialog(parent, theme, message, title, true, null, null, true, yesLabel);
    }

    public static boolean askConfirmUnlessRemembered(Component parent, Theme theme,
            String message, String title, String rememberKey) {
        // A stored answer counts as a confirmation: true is returned without building any dialog.
        if (AccountStore.isRemembered(AccountStore.current(), rememberKey)) {
            return true;
        }
        return showDialogSimple(parent, theme, message, title, true, null, rememberKey);
    }

    public static boolean askYesNoComponent(Component parent, Theme theme,
            JComponent content, String title) {
        // content replaces the message area entirely, so message is null here and no card wrapper
        // is built.
        return showDialogSimple(parent, theme, null, title, true, content, null);
    }

    public static boolean showComponentDialog(Component parent, Theme theme,
            JComponent content, String title) {
        // Only an OK button is shown; closing the window any other way returns false.
        return showDialogSimple(parent, theme, null, title, false, content, null);
    }

    public static boolean showComponentDialogLabeled(Component parent, Theme theme,
            JComponent content, String title, String okLabel) {
        return buildDialog(parent, theme, null, title, false, content, null, false, okLabel);
    }

    public static boolean askTextConfirm(Component parent, Theme theme, String message,
            String body, String title, String rememberKey) {
        // Checked before building the text panel, so a remembered answer costs no UI work.
        if (AccountStore.isRemembered(AccountStore.current(), rememberKey)) {
            return true;
        }
        JComponent content = createTextPanel(message, body, theme);
        return showDialogSimple(parent, theme, null, title, true, content, rememberKey);
    }

    public static boolean showLinkDialog(Component parent, Theme theme, String urlLabel,
            String hostLine, String fullUrl, String title, String okLabel) {
        JComponent content = createLinkPanel(urlLabel, hostLine, fullUrl, theme);
        // Shown with a Cancel button that is the default; since content is a ComponentPanel, focus
        // goes to the shortened URL field on open.
        return buildDialog(parent, theme, null, title, true, content, null, true, okLabel);
    }

    private static boolean showDialogSimple(Component parent, Theme theme,
            String message, String title, boolean showNo, JComponent content, String rememberKey) {
        return buildDialog(parent, theme, message, title, showNo, content, rememberKey, false, null);
    }

    private static boolean showDialogWithFlag(Component parent, Theme theme,
            String message, String title, boolean showNo, JComponent content,
            String rememberKey, boolean defaultNo) {
        return buildDialog(parent, theme, message, title, showNo, content, rememberKey, defaultNo, null);
    }

    /**
     * The single builder behind every entry point: it lays out header, body and footer, wires the
     * buttons to a result flag, chooses the default button and initial focus, sizes and centres
     * the dialog, then blocks until it closes.
     */
    private static boolean buildDialog(Component parent, Theme theme, String message, String title,
            boolean showNo, JComponent content, String rememberKey, boolean defaultNo, String okLabel) {
        // Resolves the owner window: the parent itself if it is a Window, else its window
        // ancestor, else no owner for a null parent.
        Window owner = parent instanceof Window window ? window : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setBackground(theme.background);
        dialog.setLayout(new BorderLayout(0, 0));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(theme.background);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(2, 10, 2, 6)));
        JLabel titleLabel = new PlainLabel(title == null ? Messages.get("dialogs.title.bridaRen") : title);
        titleLabel.setForeground(theme.text);
        titleLabel.setFont(UiStyles.titleFont);
        header.add(titleLabel, BorderLayout.WEST);
        dialog.add(header, BorderLayout.NORTH);

        // Plain messages are wrapped in a padded rounded card; supplied content is placed as is,
        // keeping its own borders.
        JComponent body = content != null ? content : createMessageArea(message, theme);
        if (content == null) {
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.setBackground(theme.background);
            wrapper.setBorder(BorderFactory.createEmptyBorder(12, 22, 0, 22));
            // The card uses the surface colour at alpha 90 of 255, so the background shows partly
            // through it.
            Color cardColor = new Color(theme.surface.getRed(), theme.surface.getGreen(),
                    theme.surface.getBlue(), 90);
            RoundedPanel card = new RoundedPanel(cardColor, UiStyles.scale(18));
            card.setLayout(new BorderLayout());
            card.setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
            card.add(body, BorderLayout.CENTER);
            wrapper.add(card, BorderLayout.CENTER);
            body = wrapper;
        }
        dialog.add(body, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(theme.surface);
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
        // Label priority: an explicit okLabel, else Yes when a No button is shown, else OK.
        JButton okButton = new ThemedButton(okLabel != null ? okLabel
                : (showNo ? Messages.get("dialogs.yes") : Messages.get("dialogs.ok")),
                theme, true);
        ThemedButton noButton = null;
        // Highlighting happens only for plain-message dialogs with a custom label that default to
        // No, as in askYesCancelLabeled.
        if (defaultNo && content == null && okLabel != null) {
            ((ThemedButton) okButton).setHighlighted(true);
        }
        if (showNo) {
            // A custom OK label pairs with Cancel, the built-in labels with No.
            noButton = new ThemedButton(Messages.get(okLabel != null ? "dialogs.cancel" : "dialogs.no"),
                    theme, false);
            buttons.add(noButton);
        }
        // No is added before OK, so under the right-aligned flow layout OK ends up rightmost.
        buttons.add(okButton);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(theme.background);
        // The checkbox appears only for dialogs that have a No button and a remember key.
        if (showNo && rememberKey != null) {
            JCheckBox remember = new JCheckBox(Messages.get("dialogs.dont-ask-again"));
            UiStyles.styleCheckBox(remember, theme, bodyFont);
            remember.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 0));
            footer.add(remember, BorderLayout.NORTH);
            // Stores the answer only when OK is pressed with the box ticked; a failed write is
            // ignored so the dialog still returns true.
            okButton.addActionListener(event -> {
                if (remember.isSelected()) {
                    try {
                        AccountStore.remember(AccountStore.current(), rememberKey, true);
                    } catch (IOException ignored) {
                    }
                }
            });
        }
        footer.add(buttons, BorderLayout.EAST);
        dialog.add(footer, BorderLayout.SOUTH);

        // A one-element array lets the listener lambda set the result; closing by any path other
        // than OK leaves it false.
        boolean[] result = {false};
        okButton.addActionListener(event -> {
            result[0] = true;
            dialog.dispose();
        });
        if (noButton != null) {
            noButton.addActionListener(event -> dialog.dispose());
        }

        // Both the Enter target and the initial focus below use this button.
        JButton defaultButton = defaultNo && noButton != null ? noButton : okButton;
        dialog.getRootPane().setDefaultButton(defaultButton);
        // Plain-message dialogs focus the default button on open; content dialogs instead focus
        // the component their ComponentSource names.
        if (showNo && content == null) {
            if (!defaultNo) {
                // Space on the focused OK button clicks it; this binding is skipped when No is the
                // default.
                okButton.registerKeyboardAction(event -> okButton.doClick(),
                        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
            }
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent event) {
                    defaultButton.requestFocusInWindow();
                }
            });
        } else if (showNo && content instanceof ComponentSource source) {
            JComponent focusTarget = source.getComponent();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent event) {
                    focusTarget.requestFocusInWindow();
                }
            });
        }
        UiStyles.bindCloseKeys(dialog, dialog::dispose);
        // Pack first, then widen: a packed width of 380 becomes 420, while the minimum size keeps
        // the dialog at least 360 by 150.
        dialog.setMinimumSize(new Dimension(360, 150));
        WindowChrome.decorateHeader(dialog, theme, true, true, header);
        dialog.pack();
        if (dialog.getWidth() < 420) {
            dialog.setSize(420, dialog.getHeight());
        }
        dialog.setLocationRelativeTo(parent);
        // Application-modal, so this call returns only after dispose, when result holds the
        // answer.
        dialog.setVisible(true);
        return result[0];
    }

    private static JComponent createMessageArea(String message, Theme theme) {
        // Read-only and not focusable, so keyboard focus stays on the buttons.
        JTextArea messageArea = new JTextArea(message == null ? "" : message);
        messageArea.setEditable(false);
        messageArea.setFocusable(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setOpaque(false);
        messageArea.setForeground(theme.text);
        messageArea.setFont(bodyFont);
        messageArea.setBorder(BorderFactory.createEmptyBorder());
        // Rows grow by one per 55 characters, clamped to 2 through 8: null gives 2, 200 characters
        // give 4, 600 characters give 8.
        messageArea.setRows(Math.max(2, Math.min(8, 1 + (message == null ? 0 : message.length() / 55))));
        messageArea.setColumns(36);
        JScrollPane scroll = new JScrollPane(messageArea);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        UiStyles.styleScrollPane(scroll, theme);
        return scroll;
    }

    private static JComponent createTextPanel(String message, String text, Theme theme) {
        return createTextPanelWrapped(message, text, theme, true);
    }

    /**
     * Builds the link body: an optional wrapped label, the ellipsized host, a caption with a copy
     * button, and a single-row field showing the shortened URL; the root panel names that field as
     * the focus target.
     */
    private static JComponent createLinkPanel(String label, String host, String url, Theme theme) {
        // No select-all on focus and no Enter accept, so Enter in this field is swallowed rather
        // than pressing Cancel.
        JTextArea urlArea = buildSelectableTextArea(shortenUrl(url), theme, false, false);
        urlArea.setLineWrap(false);
        urlArea.setWrapStyleWord(false);
        urlArea.setColumns(44);
        urlArea.setRows(1);
        urlArea.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 10));
        urlArea.getAccessibleContext().setAccessibleName(Messages.get("messageview.link-url-label"));
        // The accessible description carries the full URL, since the visible text may be
        // shortened.
        urlArea.getAccessibleContext().setAccessibleDescription(url == null ? "" : url);

        ComponentPanel root = new ComponentPanel(new BorderLayout(0, 6), urlArea);
        root.setBackground(theme.background);
        root.setBorder(BorderFactory.createEmptyBorder(10, 22, 10, 22));

        if (label != null && !label.isBlank()) {
            JTextArea messageArea = new JTextArea(label);
            messageArea.setEditable(false);
            messageArea.setFocusable(false);
            messageArea.setLineWrap(true);
            messageArea.setWrapStyleWord(true);
            messageArea.setOpaque(false);
            messageArea.setForeground(theme.text);
            messageArea.setFont(bodyFont);
            messageArea.setBorder(BorderFactory.createEmptyBorder());
            messageArea.setColumns(42);
            // Rows grow by one per 72 characters, clamped to 1 through 5.
            messageArea.setRows(Math.max(1, Math.min(5, 1 + label.length() / 72)));
            root.add(messageArea, BorderLayout.NORTH);
        }

        JPanel details = new JPanel(new BorderLayout(0, 4));
        details.setOpaque(false);
        JLabel hostLabel = new PlainLabel(Messages.get("messageview.link-host", ellipsize(host, 44)));
        hostLabel.setForeground(theme.text);
        hostLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
        hostLabel.getAccessibleContext().setAccessibleDescription(host == null ? "" : host);
        JLabel urlLabel = new PlainLabel(Messages.get("messageview.link-url-label"));
        urlLabel.setForeground(theme.textMuted);
        urlLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        String copyLabel = Messages.get("messageview.link-url-copy");
        JButton copyButton = new ThemedButton(copyLabel, theme, false);
        copyButton.getAccessibleContext().setAccessibleDescription(copyLabel);
        // The copy button copies the full url, not the shortened text on screen.
        copyButton.addActionListener(event -> copyLinkToClipboard(copyButton, copyLabel, url));
        JPanel urlHeader = new JPanel(new BorderLayout(8, 0));
        urlHeader.setOpaque(false);
        urlHeader.add(urlLabel, BorderLayout.CENTER);
        urlHeader.add(copyButton, BorderLayout.EAST);
        JPanel hostBlock = new JPanel(new BorderLayout(0, 4));
        hostBlock.setOpaque(false);
        hostBlock.add(hostLabel, BorderLayout.NORTH);
        hostBlock.add(urlHeader, BorderLayout.CENTER);
        details.add(hostBlock, BorderLayout.NORTH);

        JPanel urlBox = new JPanel(new BorderLayout());
        urlBox.setBackground(theme.fieldBackground);
        urlBox.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 10), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        urlBox.add(urlArea, BorderLayout.CENTER);
        details.add(urlBox, BorderLayout.CENTER);
        root.add(details, BorderLayout.CENTER);
        return root;
    }

    /**
     * Keeps the whole origin (scheme and raw authority) and trims the path or query tail to fit 44
     * code points. For example, an origin of 19 code points leaves a budget of 25; a longer tail
     * is cut after 24 code points and the ellipsis is appended, giving 44 when the ellipsis is one
     * code point.
     */
    private static String shortenUrl(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        int maxCodePoints = 44;
        String ellipsis = Messages.get("messageview.link-ellipsis");
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            // The raw authority keeps the text exactly as written, so origin.length() is a valid
            // offset into url for the tail substring.
            String authority = uri.getRawAuthority();
            // Relative or opaque URIs have no origin to keep and fall back to middle ellipsizing.
            if (scheme == null || authority == null) {
                return ellipsize(url, maxCodePoints);
            }
            String origin = scheme + "://" + authority;
            int originLength = origin.codePointCount(0, origin.length());
            // An origin alone at or over the limit is ellipsized in the middle and the tail is
            // dropped.
            if (originLength >= maxCodePoints) {
                return ellipsize(origin, maxCodePoints);
            }
            int budget = maxCodePoints - originLength;
            String tail = url.substring(origin.length());
            if (tail.codePointCount(0, tail.length()) <= budget) {
                return url;
            }
            int cutoff = tail.offsetByCodePoints(0, Math.max(0, budget - 1));
            return origin + tail.substring(0, cutoff) + ellipsis;
        } catch (IllegalArgumentException e) {
            return ellipsize(url, maxCodePoints);
        }
    }

    /**
     * Keeps the head and tail around the ellipsis and counts code points, so surrogate pairs are
     * never split. With a limit of 44 and a one-code-point ellipsis the budget is 43: 22 code
     * points from the start and 21 from the end. Blank or null input yields an empty string.
     */
    private static String ellipsize(String value, int maxCodePoints) {
        if (value == null || value.isBlank()) {
            return "";
        }
        if (value.codePointCount(0, value.length()) <= maxCodePoints) {
            return value;
        }
        String ellipsis = Messages.get("messageview.link-ellipsis");
        int budget = Math.max(0, maxCodePoints - ellipsis.codePointCount(0, ellipsis.length()));
        int headPoints = (budget + 1) / 2;
        int tailPoints = budget - headPoints;
        int headEnd = value.offsetByCodePoints(0, headPoints);
        int tailStart = value.offsetByCodePoints(value.length(), -tailPoints);
        return value.substring(0, headEnd) + ellipsis + value.substring(tailStart);
    }

    /**
     * On success the button shows a copied label and is disabled for 1400 ms, after which a
     * one-shot Timer restores the idle label. On failure the failure label stays and this method
     * does not reset it.
     */
    private static void copyLinkToClipboard(JButton copyButton, String idleLabel, String url) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(url == null ? "" : url), null);
            copyButton.setText(Messages.get("messageview.link-url-copied"));
            copyButton.setEnabled(false);
            Timer reset = new Timer(1400, event -> {
                copyButton.setText(idleLabel);
                copyButton.setEnabled(true);
            });
            reset.setRepeats(false);
            reset.start();
        } catch (IllegalStateException | HeadlessException e) {
            copyButton.setText(Messages.get("messageview.link-url-copy-failed"));
        }
    }

    /**
     * The selectable text sits in a rounded scroll pane with no horizontal scroll bar, so long
     * lines wrap; the optional message above it is a non-focusable area whose rows grow per 60
     * characters, clamped to 2 through 8. The root panel names the text area as the focus target.
     */
    private static JComponent createTextPanelWrapped(String message, String text, Theme theme, boolean acceptOnEnter) {
        JTextArea textArea = createSelectableTextArea(text, theme, acceptOnEnter);

        ComponentPanel root = new ComponentPanel(new BorderLayout(0, 12), textArea);
        root.setBackground(theme.background);
        root.setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));
        if (message != null && !message.isBlank()) {
            JTextArea messageArea = new JTextArea(message);
            messageArea.setEditable(false);
            messageArea.setFocusable(false);
            messageArea.setLineWrap(true);
            messageArea.setWrapStyleWord(true);
            messageArea.setOpaque(false);
            messageArea.setForeground(theme.text);
            messageArea.setFont(bodyFont);
            messageArea.setBorder(BorderFactory.createEmptyBorder());
            messageArea.setColumns(42);
            messageArea.setRows(Math.max(2, Math.min(8, 1 + message.length() / 60)));
            root.add(messageArea, BorderLayout.NORTH);
        }

        JScrollPane textScroll = new JScrollPane(textArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        textScroll.setOpaque(false);
        textScroll.getViewport().setBackground(theme.fieldBackground);
        textScroll.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 10), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        UiStyles.styleScrollPane(textScroll, theme);
        root.add(textScroll, BorderLayout.CENTER);
        return root;
    }

    private static JTextArea createSelectableTextArea(String text, Theme theme, boolean acceptOnEnter) {
        return buildSelectableTextArea(text, theme, acceptOnEnter, true);
    }

    private static JTextArea buildSelectableTextArea(String text, Theme theme,
            boolean acceptOnEnter, boolean selectAllOnFocus) {
        // Null text becomes empty so the row calculation below can use its length.
        String normalized = text == null ? "" : text;
        JTextArea textArea = new JTextArea(normalized);
        textArea.setEditable(false);
        // Focusable although read-only, so the user can select and copy the text.
        textArea.setFocusable(true);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(true);
        textArea.setBackground(theme.fieldBackground);
        textArea.setForeground(theme.text);
        textArea.setCaretColor(theme.caret);
        textArea.setSelectionColor(theme.separator);
        textArea.setSelectedTextColor(theme.caret);
        textArea.setFont(UiStyles.createFont("Monospaced", Font.PLAIN, 12));
        textArea.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        // Rows grow by one per 72 characters, clamped to 1 through 4; longer text scrolls.
        textArea.setRows(Math.max(1, Math.min(4, 1 + normalized.length() / 72)));
        if (selectAllOnFocus) {
            textArea.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent event) {
                    textArea.selectAll();
                }
            });
        }
        // Enter either presses the dialog's default button or is swallowed.
        textArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                acceptOnEnter ? "selectable-value-accept" : "selectable-value-ignore-enter");
        // Enter forwards to the dialog's default button, if there is one, via doClick.
        textArea.getActionMap().put("selectable-value-accept", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                JRootPane rootPane = SwingUtilities.getRootPane(textArea);
                if (rootPane != null && rootPane.getDefaultButton() != null) {
                    rootPane.getDefaultButton().doClick();
                }
            }
        });
        textArea.getActionMap().put("selectable-value-ignore-enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
            }
        });
        // The menu shortcut mask is Command on macOS and Control elsewhere; the names below are
        // the text component's standard copy and select-all actions.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        InputMap inputMap = textArea.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcut), "copy-to-clipboard");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcut), "select-all");
        return textArea;
    }

    /**
     * buildDialog looks for this on content so it can move focus past the panel to the inner field
     * when the window opens.
     */
    private interface ComponentSource {
        /** Komponenta, ki dobi fokus, ko se dialog odpre. */
        JComponent getComponent();
    }

    /**
     * A layout panel that also carries the inner component that should receive focus when the
     * dialog opens.
     */
    private static final class ComponentPanel extends JPanel implements ComponentSource {
        private final JComponent component;

        ComponentPanel(LayoutManager layout, JComponent component) {
            super(layout);
            this.component = component;
        }

        @Override
        public JComponent getComponent() {
            return component;
        }
    }
}
