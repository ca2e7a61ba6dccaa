/*
 * Runs a modeless Swing chat window where the user asks an AI provider questions about one e-mail,
 * a text selection from it, or its whole conversation thread. The constructor builds a header with
 * collapsible details, a scrolling column of chat bubbles and a composer. It then starts a
 * five-second timer that rebuilds the thread context and loads settings on a background thread.
 * Submitting a question builds a prompt from the current context, recent history and chosen
 * language, shows a placeholder bubble, and fills that bubble when the asynchronous reply
 * completes back on the event thread. The pending-reply future, the load token and the ready flag
 * together decide which controls are enabled and which late results are dropped.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;

import si.bridaren.ai.AiConfig;
import si.bridaren.ai.AiPrompt;
import si.bridaren.ai.AiResponse;
import si.bridaren.ai.AiService;
import si.bridaren.ai.ProviderConfig;
import si.bridaren.ai.ProviderException;
import si.bridaren.ai.ProviderInfo;
import si.bridaren.ai.ProviderRegistry;
import si.bridaren.ai.SenderIdentity;
import si.bridaren.ai.ThreadContext;
import si.bridaren.ai.TruncatedContext;
import si.bridaren.config.ConfigStore;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

/** Chat-like dialog for question-driven AI work based on a selected or current e-mail. */
public final class AskAiDialog extends JDialog {
    /**
     * Caps how many history entries recentHistory hands to the prompt. Each successful exchange
     * adds two entries, so 24 keeps the last 12 question and answer pairs.
     */
    private static final int MAX_CONTEXT_MESSAGES = 24;
    /**
     * Body length in characters above which the shorter-context button is offered. It is also the
     * length that useShorterContext cuts the body to.
     */
    private static final int USE_SHORTER_THRESHOLD = 20000;
    private final Theme theme;
    /**
     * Polled by refreshContext for the current thread messages. A null supplier passed to the
     * constructor or to setMessage is replaced by one that returns just the current message.
     */
    private java.util.function.Supplier<java.util.List<MailMessage>> messagesSupplier;
    private MailMessage message;
    /**
     * Context built from the message or the selection. It is kept so useShorterContext can detect
     * it by reference and switch back to it.
     */
    private TruncatedContext fullContext;
    /**
     * Context that is actually sent in prompts: fullContext itself, a cut copy of it, or the
     * thread excerpt once summary mode is on.
     */
    private TruncatedContext context;
    private ThreadContext threadContext;
    private final AiService aiService;
    private final Runnable openSettings;
    private final Runnable onClose;
    private final JLabel profileLabel = new JLabel();
    private final JLabel subjectLabel = new PlainLabel();
    private final JLabel topicLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JLabel usageLabel = new JLabel();
    private final JLabel dataScopeLabel = new JLabel();
    private final JLabel resultLabel = new JLabel();
    private final JLabel staleLabel = new JLabel();
    private final JTextArea inputArea = new JTextArea();
    private final JTextArea lastAnswerArea = new JTextArea();
    private final JTextArea contextArea = new JTextArea();
    private final JPanel chatPanel = new ScrollablePanel();
    private final JScrollPane chatScroll;
    private final JPanel welcomePanel;
    private final JPanel detailsPanel;
    private final JScrollPane detailsScroll;
    private final JButton detailsButton;
    /**
     * Assistant bubble that shows the thinking placeholder. completeBubble fills it once and then
     * clears the reference, so a second completion does nothing.
     */
    private ChatBubble pendingBubble;
    /**
     * Question that is currently in flight. restoreQuestion puts it back into the input when the
     * request fails or is stopped.
     */
    private String pendingQuestion = "";
    /**
     * Set only by setReady. It is true once a settings load reports a configured provider, and
     * false while a load is running.
     */
    private boolean ready;
    /**
     * True between the start of a settings load and the applied result. While it is true the
     * open-settings button stays hidden.
     */
    private boolean loading;
    /**
     * Incremented by every settings load. A load result is applied only if its token still
     * matches, so only the newest load wins.
     */
    private long loadToken;
    private final JScrollPane contextScroll;
    private final JButton sendButton;
    private final JButton stopButton;
    private final JButton copyLastButton;
    private final JButton settingsButton;
    private final JButton openSettingsButton;
    private final JButton showContextButton;
    private final JButton useShorterButton;
    private final JButton summarizeButton;
    private final JComboBox<String> questionBox;
    private final JComboBox<String> languageBox;
    /**
     * Alternating user and assistant turns. Turns are appended only after a successful reply, and
     * the list is cleared when the message changes.
     */
    private final java.util.List<SenderIdentity> history = new ArrayList<>();
    /**
     * Non-null exactly while a reply is outstanding. It serves as the busy flag, and its identity
     * tells a completion callback whether its request is still the current one.
     */
    private CompletableFuture<AiResponse> pendingReply;
    private ProviderConfig providerConfig;
    /**
     * Language value that was last saved or applied. saveLanguage compares against it to skip
     * writes when nothing changed, and a failed save resets it to empty so the next call retries.
     */
    private String language = "";
    private boolean showContext;
    /**
     * Ensures onClose runs only once, even if dispose is called again.
     */
    private boolean closed;
    /**
     * Set while applyLanguage writes into the combo editor, so that the action event this triggers
     * does not start a save.
     */
    private boolean updatingLanguage;
    /**
     * When set, prompts use the thread excerpt instead of the single-message context. Only
     * setMessage turns it off again.
     */
    private boolean summaryMode;
    private boolean hasSelectedText;
    /**
     * Thread digest captured when the last summary was sent. updateStaleNotice compares it with
     * the current digest to flag the summary as out of date; empty means no summary yet.
     */
    private String summaryDigest = "";
    private final Timer refreshTimer;

    /** Creates the dialog for one message. */
    public AskAiDialog(Window owner,
                       Theme theme,
                       MailMessage message,
                       AiService aiService,
                       Runnable openSettings,
                       Runnable onClose) {
        this(owner, theme, message, aiService, openSettings, onClose, "");
    }

    /** Creates the dialog for one message and optional selected text. */
    public AskAiDialog(Window owner,
                       Theme theme,
                       MailMessage message,
                       AiService aiService,
                       Runnable openSettings,
                       Runnable onClose,
                       String selectedText) {
        this(owner, theme, message, aiService, openSettings, onClose, selectedText, java.util.List.of(message), () -> java.util.List.of(message));
    }

    /** Creates the dialog for one message, optional selected text and its current conversation thread. */
    public AskAiDialog(Window owner,
                       Theme theme,
                       MailMessage message,
                       AiService aiService,
                       Runnable openSettings,
                       Runnable onClose,
                       String selectedText,
                       java.util.List<MailMessage> threadMessages,
                       java.util.function.Supplier<java.util.List<MailMessage>> messagesSupplier) {
        // Modeless, so the owner window stays usable while the chat is open.
        super(owner, Messages.text("ai.ask.title"), ModalityType.MODELESS);
        this.theme = theme;
        this.message = message;
        // A non-blank selection replaces the message body as the context; see buildContext.
        this.fullContext = buildContext(message, selectedText);
        this.context = fullContext;
        this.messagesSupplier = messagesSupplier == null ? () -> java.util.List.of(message) : messagesSupplier;
        this.threadContext = ThreadContext.build(threadMessages, message);
        this.hasSelectedText = selectedText != null && !selectedText.isBlank();
        this.aiService = aiService;
        this.openSettings = openSettings;
        this.onClose = onClose;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(theme.surface);
        titleBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(8, 14, 8, 8)));
        JLabel title = new JLabel(Messages.text("ai.ask.title"));
        title.setForeground(theme.text);
        title.setFont(UiStyles.titleFont);
        titleBar.add(title, BorderLayout.WEST);
        setContentPane(new JPanel(new BorderLayout()));
        getContentPane().setBackground(theme.background);
        getContentPane().add(titleBar, BorderLayout.NORTH);
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(theme.background);
        root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(theme.surface);
        header.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 12), BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        JPanel headerText = new JPanel(new BorderLayout(0, 4));
        headerText.setOpaque(false);
        topicLabel.setForeground(theme.textMuted);
        topicLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        topicLabel.setText(Messages.text(hasSelectedText ? "ai.ask.chat-topic-selection" : "ai.ask.chat-topic"));
        headerText.add(topicLabel, BorderLayout.NORTH);
        subjectLabel.setForeground(theme.text);
        subjectLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 15));
        subjectLabel.setText(message.displayedSubject());
        subjectLabel.setToolTipText(message.displayedSubject());
        headerText.add(subjectLabel, BorderLayout.CENTER);
        header.add(headerText, BorderLayout.CENTER);
        detailsPanel = new ScrollablePanel();
        detailsPanel.setLayout(new BorderLayout(0, 8));
        detailsScroll = new JScrollPane(detailsPanel) {
            @Override
            public Dimension getPreferredSize() {
                // The details height grows with the window: half of the height beyond 600 scaled
                // pixels is added to 96, and the result is clamped to between 96 and 200. At scale
                // 1, a window 800 high gives (800-600)/2+96 = 196, one 700 high gives 146, and one
                // 500 high gives 46, which is raised to 96.
                int maxHeight = Math.max(UiStyles.scale(96), Math.min(UiStyles.scale(200), (AskAiDialog.this.getHeight() - UiStyles.scale(600)) / 2 + UiStyles.scale(96)));
                return new Dimension(0, maxHeight);
            }
        };
        UiStyles.styleScrollPane(detailsScroll, theme);
        detailsScroll.setBorder(BorderFactory.createEmptyBorder());
        detailsScroll.getViewport().setBackground(theme.background);
        detailsScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Details start hidden. The handler below keeps the panel and its scroll pane visible or
        // hidden together, and relabels the button to match.
        detailsScroll.setVisible(false);
        detailsButton = new ThemedButton(Messages.text("ai.ask.chat-details"), theme, false);
        detailsButton.addActionListener(event -> {
            detailsPanel.setVisible(!detailsPanel.isVisible());
            detailsScroll.setVisible(detailsPanel.isVisible());
            detailsButton.setText(Messages.text(detailsPanel.isVisible() ? "ai.ask.chat-hide-details" : "ai.ask.chat-details"));
            // The root is revalidated because showing or hiding the details scroll pane changes
            // how much height the chat area gets.
            root.revalidate();
        });
        header.add(detailsButton, BorderLayout.EAST);
        detailsPanel.setOpaque(false);
        detailsPanel.setVisible(false);
        JPanel details = new JPanel();
        details.setOpaque(false);
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        profileLabel.setForeground(theme.textMuted);
        profileLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        profileLabel.setAlignmentX(Container.LEFT_ALIGNMENT);
        details.add(profileLabel);
        details.add(Box.createVerticalStrut(8));
        questionBox = new JComboBox<>();
        ComboBoxStyles.styleComboBox(questionBox, theme);
        questionBox.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        questionBox.addActionListener(event -> {
            // Index 0 is the "choose a question" prompt, so selecting it leaves the input alone.
            // Any other entry copies its note text into the input.
            if (questionBox.getSelectedIndex() > 0 && questionBox.getSelectedItem() instanceof String question) {
                inputArea.setText(question);
                inputArea.requestFocusInWindow();
            }
        });
        details.add(labeledRow("ai.ask.choose-question", questionBox));
        details.add(Box.createVerticalStrut(6));
        languageBox = new JComboBox<>(new String[]{
            Messages.text("ai.ask.language-slovenian"),
            Messages.text("ai.ask.language-english")
        });
        ComboBoxStyles.styleComboBox(languageBox, theme);
        // The box is editable so the user can type any language name. resolveLanguage maps the
        // known names and passes all other text through unchanged.
        languageBox.setEditable(true);
        languageBox.setToolTipText(Messages.text("ai.ask.language-hint"));
        // Saving on focus loss covers text typed into the editor without pressing Enter.
        if (languageBox.getEditor().getEditorComponent() instanceof JTextField editor) {
            editor.setForeground(theme.text);
            editor.setBackground(theme.fieldBackground);
            editor.setCaretColor(theme.text);
            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent event) {
                    saveLanguage();
                }
            });
        }
        // Skipped while applyLanguage fills the editor, so loading settings does not write them
        // straight back.
        languageBox.addActionListener(event -> {
            if (!updatingLanguage) {
                saveLanguage();
            }
        });
        details.add(labeledRow("ai.ask.language", languageBox));
        details.add(Box.createVerticalStrut(8));
        dataScopeLabel.setForeground(theme.textMuted);
        dataScopeLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        dataScopeLabel.setAlignmentX(Container.LEFT_ALIGNMENT);
        details.add(dataScopeLabel);
        resultLabel.setForeground(theme.textMuted);
        resultLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        resultLabel.setAlignmentX(Container.LEFT_ALIGNMENT);
        details.add(resultLabel);
        usageLabel.setForeground(theme.textMuted);
        usageLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        usageLabel.setAlignmentX(Container.LEFT_ALIGNMENT);
        details.add(usageLabel);
        detailsPanel.add(details, BorderLayout.NORTH);
        // Read-only view of the text that is sent as context.
        styleArea(contextArea, false);
        // The preview is filled here from the initial context. It is rebuilt whenever the context
        // or the summary mode changes.
        contextArea.setText(buildContextText());
        contextScroll = wrapInScroll(contextArea, 100);
        contextScroll.setVisible(false);
        detailsPanel.add(contextScroll, BorderLayout.CENTER);
        showContextButton = new ThemedButton(Messages.text("ai.ask.show-context"), theme, false);
        showContextButton.addActionListener(event -> toggleContext());
        useShorterButton = new ThemedButton(Messages.text("ai.ask.use-shorter"), theme, false);
        useShorterButton.addActionListener(event -> useShorterContext());
        // The option to shorten appears only when the body exceeds the threshold. For example, a
        // 35000-character body shows it, and a 15000-character body does not.
        useShorterButton.setVisible(fullContext.body().length() > USE_SHORTER_THRESHOLD);
        summarizeButton = new ThemedButton(Messages.text("ai.ask.summarize-thread"), theme, false);
        summarizeButton.addActionListener(event -> summarizeThread());
        // Thread summaries are offered only for a whole message (no selection) whose thread has
        // more than one message.
        summarizeButton.setVisible(!hasSelectedText && threadContext.messages().size() > 1);
        settingsButton = new ThemedButton(Messages.text("ai.ask.open-settings"), theme, false);
        settingsButton.addActionListener(event -> openSettings.run());
        copyLastButton = new ThemedButton(Messages.text("ai.ask.chat-copy-last"), theme, false);
        copyLastButton.addActionListener(event -> copyLastAnswer());
        JPanel detailsActions = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 6));
        detailsActions.setOpaque(false);
        detailsActions.add(showContextButton);
        detailsActions.add(useShorterButton);
        detailsActions.add(summarizeButton);
        detailsActions.add(copyLastButton);
        detailsActions.add(settingsButton);
        detailsPanel.add(detailsActions, BorderLayout.SOUTH);
        JPanel topPanel = new JPanel(new BorderLayout(0, 10));
        topPanel.setOpaque(false);
        topPanel.add(header, BorderLayout.NORTH);
        topPanel.add(detailsScroll, BorderLayout.CENTER);
        staleLabel.setForeground(theme.textMuted);
        staleLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        staleLabel.setVisible(false);
        topPanel.add(staleLabel, BorderLayout.SOUTH);
        root.add(topPanel, BorderLayout.NORTH);
        chatPanel.setBackground(theme.background);
        chatPanel.setLayout(new BoxLayout(chatPanel, BoxLayout.Y_AXIS));
        chatPanel.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 2));
        welcomePanel = new JPanel(new BorderLayout(0, 8));
        welcomePanel.setOpaque(false);
        welcomePanel.setBorder(BorderFactory.createEmptyBorder(20, 14, 20, 14));
        welcomePanel.add(createLabel(Messages.text("ai.ask.chat-welcome"), true), BorderLayout.NORTH);
        JTextArea welcomeText = new JTextArea(Messages.text("ai.ask.chat-intro"));
        styleArea(welcomeText, false);
        welcomeText.setOpaque(false);
        welcomeText.setRows(3);
        welcomePanel.add(welcomeText, BorderLayout.CENTER);
        // Caps the welcome panel's height so BoxLayout does not stretch it over the whole empty
        // chat area.
        welcomePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        chatPanel.add(welcomePanel);
        chatScroll = new JScrollPane(chatPanel);
        UiStyles.styleScrollPane(chatScroll, theme);
        chatScroll.setBorder(BorderFactory.createEmptyBorder());
        chatScroll.getViewport().setBackground(theme.background);
        chatScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        root.add(chatScroll, BorderLayout.CENTER);
        JPanel composerRoot = new JPanel(new BorderLayout(0, 8));
        composerRoot.setOpaque(false);
        JPanel templateStrip = new JPanel(new WrapLayout(FlowLayout.LEFT, 6, 6));
        templateStrip.setOpaque(false);
        // Each quick action fills the input with the text stored under its key plus the suffix
        // "-question".
        addQuickAction(templateStrip, "ai.ask.template-summary");
        addQuickAction(templateStrip, "ai.ask.chat-actions");
        addQuickAction(templateStrip, "ai.ask.template-reply");
        addQuickAction(templateStrip, "ai.ask.chat-check");
        composerRoot.add(templateStrip, BorderLayout.NORTH);
        styleArea(inputArea, true);
        inputArea.setRows(3);
        inputArea.getAccessibleContext().setAccessibleName(Messages.text("ai.ask.chat-input"));
        inputArea.setToolTipText(Messages.text("ai.ask.chat-input-hint"));
        JPanel composerPanel = new JPanel(new BorderLayout(0, 5));
        composerPanel.setOpaque(false);
        JPanel composerHeader = new JPanel(new BorderLayout(8, 0));
        composerHeader.setOpaque(false);
        composerHeader.add(createLabel(Messages.text("ai.ask.chat-input"), false), BorderLayout.WEST);
        JLabel shortcutHint = createLabel(Messages.text("ai.ask.chat-shortcuts"), false);
        shortcutHint.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        shortcutHint.setForeground(theme.textMuted);
        composerHeader.add(shortcutHint, BorderLayout.EAST);
        composerPanel.add(composerHeader, BorderLayout.NORTH);
        composerPanel.add(wrapInScroll(inputArea, 82), BorderLayout.CENTER);
        composerRoot.add(composerPanel, BorderLayout.CENTER);
        JPanel composerStatusPanel = new JPanel(new BorderLayout(0, 5));
        composerStatusPanel.setOpaque(false);
        statusLabel.setForeground(theme.textMuted);
        statusLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        JPanel statusRow = new JPanel(new BorderLayout(8, 0));
        statusRow.setOpaque(false);
        statusRow.add(statusLabel, BorderLayout.CENTER);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        openSettingsButton = new ThemedButton(Messages.text("ai.ask.open-settings"), theme, false);
        openSettingsButton.setVisible(false);
        openSettingsButton.addActionListener(event -> openSettings.run());
        actions.add(openSettingsButton);
        stopButton = new ThemedButton(Messages.text("ai.ask.stop"), theme, false);
        stopButton.addActionListener(event -> cancelRequest());
        stopButton.setVisible(false);
        sendButton = new ThemedButton(Messages.text("ai.ask.chat-send"), theme, true);
        sendButton.setToolTipText(Messages.text("ai.ask.chat-input-hint"));
        sendButton.addActionListener(event -> submitQuestion());
        actions.add(stopButton);
        actions.add(sendButton);
        statusRow.add(actions, BorderLayout.EAST);
        composerStatusPanel.add(statusRow, BorderLayout.CENTER);
        composerRoot.add(composerStatusPanel, BorderLayout.SOUTH);
        root.add(composerRoot, BorderLayout.SOUTH);
        getContentPane().add(root, BorderLayout.CENTER);

        // The platform menu modifier plus Enter sends the question; this is Ctrl on most systems
        // and Command on macOS.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        inputArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, shortcutMask), "ask-ai");
        inputArea.getActionMap().put("ask-ai", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                submitQuestion();
            }
        });
        // Plain Enter also sends. Shift+Enter is bound to the standard text action "insert-break",
        // so it still starts a new line.
        inputArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ask-ai");
        inputArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
        // Any edit re-evaluates whether the send button may be enabled.
        inputArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent event) { updateSendButton(); }
            @Override public void removeUpdate(DocumentEvent event) { updateSendButton(); }
            @Override public void changedUpdate(DocumentEvent event) { updateSendButton(); }
        });
        UiStyles.bindCloseKeys(this, this::dispose);
        WindowChrome.decorateHeader(this, theme, true, true, titleBar);
        // Makes the input area the default focus component when the dialog gets focus.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            @Override
            public Component getDefaultComponent(Container container) {
                return inputArea;
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                // Focus is requested later, after the window has finished opening, and is skipped
                // if the dialog is no longer showing by then.
                SwingUtilities.invokeLater(() -> {
                    if (isShowing()) {
                        inputArea.requestFocusInWindow();
                    }
                });
            }
        });
        setMinimumSize(new Dimension(UiStyles.scale(640), UiStyles.scale(540)));
        // The default size is 880 by 760 scaled pixels, shrunk to the usable screen area minus
        // insets such as taskbars. For example, on a 768-pixel-high screen with a 40-pixel taskbar
        // at scale 1, the height becomes min(760, 728) = 728.
        Rectangle screen = getGraphicsConfiguration().getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        setSize(Math.min(UiStyles.scale(880), screen.width - screenInsets.left - screenInsets.right),
                Math.min(UiStyles.scale(760), screen.height - screenInsets.top - screenInsets.bottom));
        setLocationRelativeTo(owner);
        lastAnswerArea.setText("");
        resultLabel.setText("");
        // Copy stays disabled until an answer arrives, and stop stays disabled until a request is
        // running.
        copyLastButton.setEnabled(false);
        stopButton.setEnabled(false);
        // Periodically rebuilds the thread context to pick up changes in the conversation.
        refreshTimer = new Timer(5000, event -> refreshContext(false));
        refreshTimer.setRepeats(true);
        refreshTimer.start();
        // Settings load last, after every component exists, because the load callback updates many
        // of them.
        loadSettings();
    }

    /** Returns the message that is associated with the current conversation. */
    public MailMessage message() {
        return message;
    }

    /** Reloads the AI settings; results arriving after the dialog is disposed are ignored. */
    public void refresh() {
        loadSettings();
    }

    /**
     * Reads the configuration on a background thread. A failure yields the defaults together with
     * the error, so the UI can still come up and report the problem. The result is applied on the
     * event thread only if the dialog is still displayable and no newer load has started. For
     * example, two quick calls take tokens 1 and 2, and the result tagged 1 is then dropped.
     */
    private void loadSettings() {
        loading = true;
        long requestToken = ++loadToken;
        // Sending is disabled until the load result has been applied.
        setReady(false);
        statusLabel.setText(Messages.text("ai.ask.loading-settings"));
        CompletableFuture.supplyAsync(() -> {
            try {
                return new SettingsResult(ConfigStore.load(), null);
            } catch (Exception e) {
                return new SettingsResult(AiConfig.defaults(), e);
            }
        }).thenAccept(result -> SwingUtilities.invokeLater(() -> {
            if (!isDisplayable() || requestToken != loadToken) {
                return;
            }
            loading = false;
            AiConfig config = result.config();
            providerConfig = config.resolveActiveProfile();
            setQuestions(config.contextNotes());
            applyLanguage(config.language());
            language = resolveLanguage();
            ProviderInfo provider = providerConfig == null ? null
                    : ProviderRegistry.findProvider(providerConfig.providerId());
            boolean configured = config.isReady();
            // When configured, the profile line names the provider and the model and, for a local
            // server, also the base URL.
            if (configured) {
                profileLabel.setText(Messages.text("ai.ask.profile",
                        Messages.text(provider.nameKey()), providerConfig.model())
                        + (provider.localServer() ? " · " + Messages.text("ai.ask.local-target", providerConfig.baseUrl()) : ""));
                // A load error with a still-configured result means defaults were used, so the
                // failure note is shown even though sending is allowed.
                statusLabel.setText(result.error() == null ? "" : Messages.text("ai.ask.settings-failed"));
            } else {
                profileLabel.setText(Messages.text("ai.ask.not-configured"));
                statusLabel.setText(result.error() == null
                        ? Messages.text("ai.ask.configure-hint")
                        : Messages.text("ai.ask.settings-failed"));
            }
            updateTopic(provider, configured);
            subjectLabel.setText(message.displayedSubject());
            subjectLabel.setToolTipText(message.displayedSubject());
            // Readiness is set last, so the send button reflects the fully applied settings.
            setReady(configured);
        }));
    }

    /**
     * Ignored while a reply is pending, before the settings are ready, or without an active
     * profile. The thread is refreshed first so the prompt sees the latest messages, and in
     * summary mode the context is re-pointed at the fresh excerpt.
     */
    private void submitQuestion() {
        if (pendingReply != null || !ready || providerConfig == null) {
            return;
        }
        refreshContext(false);
        if (summaryMode) {
            context = threadContext.excerpt();
            contextArea.setText(buildContextText());
        }
        // The input is stripped first, so a question made only of whitespace shows a hint and
        // nothing is sent.
        String question = inputArea.getText().strip();
        if (question.isBlank()) {
            statusLabel.setText(Messages.text("ai.ask.question-missing"));
            return;
        }
        // Saving here persists a language that was typed but not yet committed, before the prompt
        // reads it.
        saveLanguage();
        // The history passed here does not yet include this question, because turns are added only
        // after a successful reply.
        AiPrompt prompt = new AiPrompt(context, question, recentHistory(), resolveLanguage());
        // The digest is captured at send time, so a summary is later compared against the thread
        // it was built from, not against one that changed while waiting.
        String threadDigest = threadContext.digest();
        // This count feeds the result note: the included thread messages in summary mode, and 1
        // otherwise.
        int includedMessages = summaryMode ? countIncludedMessages() : 1;
        usageLabel.setText("");
        addBubble(true, question, false);
        pendingBubble = addBubble(false, Messages.text("ai.ask.chat-thinking"), false);
        pendingQuestion = question;
        inputArea.setText("");
        pendingReply = aiService.generate(providerConfig, prompt);
        setRequestRunning(true);
        statusLabel.setText(Messages.text("ai.ask.working"));
        // The future is kept in a local variable so the callback can check that its request is
        // still the current one.
        CompletableFuture<AiResponse> current = pendingReply;
        current.whenComplete((response, error) -> SwingUtilities.invokeLater(() -> {
            // Drops the completion if the request was stopped or replaced in the meantime, or if
            // the dialog has been disposed.
            if (pendingReply != current || !isDisplayable()) {
                return;
            }
            pendingReply = null;
            setRequestRunning(false);
            // On failure the placeholder shows the error as plain text, the question goes back
            // into the input, and the status line repeats the error.
            if (error != null) {
                completeBubble(errorText(error), false);
                restoreQuestion();
                statusLabel.setText(errorText(error));
                return;
            }
            lastAnswerArea.setText(response.text());
            completeBubble(response.text(), true);
            // History grows only on success, so failed or stopped turns never reach later prompts.
            history.add(new SenderIdentity("user", question));
            history.add(new SenderIdentity("assistant", response.text()));
            pendingQuestion = "";
            copyLastButton.setEnabled(!response.text().isBlank());
            showUsage(response);
            resultLabel.setText(Messages.text(summaryMode ? "ai.ask.summary-generated" : "ai.ask.answer-generated", includedMessages));
            if (summaryMode) {
                // Records which thread state this summary covers, for the stale check.
                summaryDigest = threadDigest;
                updateStaleNotice();
            }
            statusLabel.setText(Messages.text("ai.ask.chat-follow-up"));
        }));
    }

    /**
     * pendingReply is cleared before cancelling, so the completion callback that cancellation
     * triggers sees a different future and returns early. It therefore cannot overwrite the
     * stopped text.
     */
    private void cancelRequest() {
        CompletableFuture<AiResponse> current = pendingReply;
        if (current == null) {
            return;
        }
        pendingReply = null;
        current.cancel(true);
        setRequestRunning(false);
        completeBubble(Messages.text("ai.ask.stopped"), false);
        restoreQuestion();
        statusLabel.setText(Messages.text("ai.ask.stopped"));
    }

    /**
     * Copies the newest answer, which is kept in a hidden text area. Clipboard errors are reported
     * in the status line instead of being thrown.
     */
    private void copyLastAnswer() {
        if (lastAnswerArea.getText().isBlank()) {
            return;
        }
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(lastAnswerArea.getText()), null);
            statusLabel.setText(Messages.text("ai.ask.copied"));
        } catch (IllegalStateException | SecurityException e) {
            statusLabel.setText(Messages.text("ai.ask.copy-failed"));
        }
    }

    private void toggleContext() {
        showContext = !showContext;
        showContextButton.setText(Messages.text(showContext ? "ai.ask.hide-context" : "ai.ask.show-context"));
        contextScroll.setVisible(showContext);
        // The parent is revalidated because showing the preview changes the layout of the details
        // panel.
        contextScroll.getParent().revalidate();
        contextScroll.getParent().repaint();
    }

    /** Switches the context to the conversation thread and prepares a summary question. */
    private void summarizeThread() {
        // Refused while a reply is pending, because switching the context mid-request would not
        // match the question in flight.
        if (pendingReply != null) {
            return;
        }
        // The forced refresh picks up thread changes before the excerpt is taken. Summary mode
        // then stays on until setMessage resets it.
        refreshContext(true);
        summaryMode = true;
        context = threadContext.excerpt();
        contextArea.setText(buildContextText());
        contextArea.setCaretPosition(0);
        inputArea.setText(Messages.text("ai.ask.template-thread-summary-question"));
        resultLabel.setText("");
        staleLabel.setVisible(false);
        updateSendButton();
        updateTopic(providerConfig == null ? null : ProviderRegistry.findProvider(providerConfig.providerId()), ready);
        inputArea.requestFocusInWindow();
    }

    /**
     * Toggles by reference. While the full context is active, it is replaced by a copy of its
     * first 20000 characters marked as truncated, and the label changes to offer the full context;
     * otherwise the full context is restored. For example, a 35000-character body becomes 20000
     * characters, and the next click brings back all 35000.
     */
    private void useShorterContext() {
        if (context == fullContext) {
            int limit = Math.min(USE_SHORTER_THRESHOLD, fullContext.body().length());
            context = new TruncatedContext(fullContext.subject(), fullContext.body().substring(0, limit), true);
            useShorterButton.setText(Messages.text("ai.ask.use-full-context"));
        } else {
            context = fullContext;
            useShorterButton.setText(Messages.text("ai.ask.use-shorter"));
        }
        contextArea.setText(buildContextText());
        contextArea.setCaretPosition(0);
        updateTopic(providerConfig == null ? null : ProviderRegistry.findProvider(providerConfig.providerId()), ready);
        updateSendButton();
    }

    private void showUsage(AiResponse response) {
        // With both token counts missing, the usage line is cleared. A single missing count is
        // shown as "?", for example 1200 in and ? out.
        if (response.inputTokens() == null && response.outputTokens() == null) {
            usageLabel.setText("");
            return;
        }
        String input = response.inputTokens() == null ? "?" : String.valueOf(response.inputTokens());
        String output = response.outputTokens() == null ? "?" : String.valueOf(response.outputTokens());
        usageLabel.setText(Messages.text("ai.ask.usage", input, output));
    }

    /** Returns whether an answer is currently being generated. */
    public boolean isBusy() {
        return pendingReply != null;
    }

    /** Tells the user that switching is not possible while a request is running. */
    public void showSwitchBusy() {
        statusLabel.setText(Messages.text("ai.ask.switch-busy"));
    }

    /**
     * Rebuilds the question list with the prompt entry first and skips null or blank notes. The
     * box is disabled when only the prompt remains. Selecting index 0 fires the action listener,
     * which ignores that index.
     */
    private void setQuestions(List<String> notes) {
        questionBox.removeAllItems();
        questionBox.addItem(Messages.text("ai.ask.choose-question"));
        if (notes != null) {
            for (String note : notes) {
                if (note != null && !note.isBlank()) {
                    questionBox.addItem(note);
                }
            }
        }
        questionBox.setEnabled(questionBox.getItemCount() > 1);
        questionBox.setSelectedIndex(0);
    }

    /**
     * Maps a stored English or Slovenian name, given in either language and in any case, to its
     * localized label. A blank value falls back to Slovenian, and any other text is shown as
     * stored. The write happens under updatingLanguage so it does not trigger a save.
     */
    private void applyLanguage(String value) {
        String storedLanguage = value == null ? "" : value.strip();
        String displayedLanguage = switch (storedLanguage.toLowerCase(Locale.ROOT)) {
            case "slovenian", "slovenščina" -> Messages.text("ai.ask.language-slovenian");
            case "english", "angleščina" -> Messages.text("ai.ask.language-english");
            default -> storedLanguage.isBlank() ? Messages.text("ai.ask.language-slovenian") : storedLanguage;
        };
        updatingLanguage = true;
        try {
            languageBox.getEditor().setItem(displayedLanguage);
        } finally {
            updatingLanguage = false;
        }
    }

    /**
     * Normalizes the editor text to the canonical "Slovenian" or "English" by comparing it,
     * ignoring case, with both languages' names and the localized labels. Blank text yields
     * Slovenian, and anything else is returned stripped. For example, "ANGLEŠČINA" gives
     * "English", and " German " gives "German".
     */
    private String resolveLanguage() {
        Object selected = languageBox.getEditor().getItem();
        String value = selected == null ? "" : selected.toString().strip();
        if (value.equalsIgnoreCase("slovenian") || value.equalsIgnoreCase("slovenščina")
                || value.equalsIgnoreCase(Messages.text("ai.ask.language-slovenian"))) {
            return "Slovenian";
        }
        if (value.equalsIgnoreCase("english") || value.equalsIgnoreCase("angleščina")
                || value.equalsIgnoreCase(Messages.text("ai.ask.language-english"))) {
            return "English";
        }
        return value.isBlank() ? "Slovenian" : value;
    }

    /**
     * Skips writes during programmatic editor updates and when the value is unchanged. The field
     * is updated before the background write, so repeated calls with the same value do not queue
     * duplicate writes. The background task reloads the stored config and rewrites it with only
     * the language replaced. On failure it clears the field so the next call retries, and reports
     * the error if the dialog is still open.
     */
    private void saveLanguage() {
        if (updatingLanguage) {
            return;
        }
        String selected = resolveLanguage();
        if (selected.equals(language)) {
            return;
        }
        language = selected;
        CompletableFuture.runAsync(() -> {
            try {
                AiConfig stored = ConfigStore.load();
                if (selected.equals(stored.language())) {
                    return;
                }
                ConfigStore.save(new AiConfig(stored.activeProfileId(), stored.profiles(),
                        stored.contextNotes(), selected, stored.enabled()));
            } catch (Exception e) {
                language = "";
                SwingUtilities.invokeLater(() -> {
                    if (isDisplayable()) {
                        statusLabel.setText(Messages.text("ai.ask.language-save-failed"));
                    }
                });
            }
        });
    }

    /** Returns whether this conversation or draft would be lost. */
    public boolean hasUnsavedContent() {
        // True if a draft, an answer or any history exists, so callers can ask before replacing or
        // closing the conversation.
        return !inputArea.getText().isBlank()
                || !lastAnswerArea.getText().isBlank()
                || !history.isEmpty();
    }

    /** Replaces the selected message and clears the current conversation. */
    public void setMessage(MailMessage message) {
        setMessage(message, "");
    }

    /** Replaces the selected message and optional selected text and clears the current conversation. */
    public void setMessage(MailMessage message, String selectedText) {
        setMessage(message, selectedText, java.util.List.of(message), () -> java.util.List.of(message));
    }

    /** Replaces the selected message, thread context and clears the current conversation. */
    public void setMessage(MailMessage message, String selectedText,
                           java.util.List<MailMessage> threadMessages,
                           java.util.function.Supplier<java.util.List<MailMessage>> messagesSupplier) {
        // Ignored for a null message or while a reply is pending, so a running request is never
        // paired with a different message. Otherwise it resets the context, summary state, chat
        // and history, then reloads the settings.
        if (message == null || pendingReply != null) {
            return;
        }
        this.message = message;
        this.messagesSupplier = messagesSupplier == null ? () -> java.util.List.of(message) : messagesSupplier;
        this.threadContext = ThreadContext.build(threadMessages, message);
        this.fullContext = buildContext(message, selectedText);
        this.context = fullContext;
        this.hasSelectedText = selectedText != null && !selectedText.isBlank();
        this.summaryMode = false;
        this.summaryDigest = "";
        staleLabel.setVisible(false);
        contextArea.setText(buildContextText());
        contextArea.setCaretPosition(0);
        useShorterButton.setVisible(fullContext.body().length() > USE_SHORTER_THRESHOLD);
        useShorterButton.setText(Messages.text("ai.ask.use-shorter"));
        summarizeButton.setVisible(!hasSelectedText && threadContext.messages().size() > 1);
        subjectLabel.setText(message.displayedSubject());
        subjectLabel.setToolTipText(message.displayedSubject());
        inputArea.setText("");
        lastAnswerArea.setText("");
        usageLabel.setText("");
        resultLabel.setText("");
        history.clear();
        // removeAll also removes the welcome panel, so it is made visible again and re-added.
        chatPanel.removeAll();
        welcomePanel.setVisible(true);
        chatPanel.add(welcomePanel);
        chatPanel.revalidate();
        chatPanel.repaint();
        copyLastButton.setEnabled(false);
        updateTopic(providerConfig == null ? null : ProviderRegistry.findProvider(providerConfig.providerId()), ready);
        // The settings reload disables sending until it completes, and it refreshes the profile
        // and status lines.
        refresh();
    }

    private void addQuickAction(JPanel parent, String messageKey) {
        JButton button = new ThemedButton(Messages.text(messageKey), theme, false);
        button.addActionListener(event -> {
            inputArea.setText(Messages.text(messageKey + "-question"));
            inputArea.requestFocusInWindow();
        });
        parent.add(button);
    }

    private String buildContextText() {
        // A note is appended when the context was cut. In summary mode the subject line is
        // replaced by a thread label, because the excerpt spans several messages.
        String truncated = context.truncated() ? "\n\n" + Messages.text("ai.ask.context-shortened") : "";
        String subject = summaryMode ? Messages.text("ai.ask.context-thread") : message.displayedSubject();
        return Messages.text("ai.ask.context-subject") + "\n" + subject + "\n\n"
                + Messages.text("ai.ask.context-message") + "\n" + context.body() + truncated;
    }

    /**
     * A non-blank selection becomes a context with an empty subject that is not marked truncated.
     * Otherwise the context is built from the whole message.
     */
    static TruncatedContext buildContext(MailMessage message, String selectedText) {
        String selection = selectedText == null ? "" : selectedText.strip();
        return selection.isBlank() ? TruncatedContext.fromMessage(message)
                : new TruncatedContext("", selection, false);
    }

    private JScrollPane wrapInScroll(JTextArea area, int height) {
        JScrollPane scroll = new JScrollPane(area);
        // A width of 0 leaves the width to the layout. The height is a fixed, unscaled pixel
        // value.
        scroll.setPreferredSize(new Dimension(0, height));
        scroll.setBorder(new RoundedBorder(theme.border, 8));
        scroll.setBackground(theme.fieldBackground);
        scroll.getViewport().setBackground(theme.fieldBackground);
        scroll.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(scroll, theme);
        return scroll;
    }

    private JPanel labeledRow(String messageKey, Component component) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setAlignmentX(Container.LEFT_ALIGNMENT);
        row.add(createLabel(Messages.text(messageKey), false), BorderLayout.WEST);
        row.add(component, BorderLayout.CENTER);
        // The maximum height keeps BoxLayout from stretching the row vertically.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiStyles.scale(32)));
        return row;
    }

    private void styleArea(JTextArea area, boolean editable) {
        area.setEditable(editable);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 14));
        area.setForeground(theme.text);
        area.setBackground(theme.fieldBackground);
        area.setCaretColor(theme.text);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (!editable) {
            // Read-only areas keep their scroll position when the text is replaced.
            ((DefaultCaret) area.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        }
    }

    private ChatBubble addBubble(boolean fromUser, String content, boolean allowHtml) {
        // The welcome panel disappears with the first bubble. Each new bubble then scrolls the
        // chat to the bottom.
        welcomePanel.setVisible(false);
        ChatBubble bubble = new ChatBubble(fromUser, content, allowHtml);
        chatPanel.add(bubble);
        chatPanel.revalidate();
        chatPanel.repaint();
        scrollToBottom();
        return bubble;
    }

    private void completeBubble(String answer, boolean rendered) {
        if (pendingBubble == null) {
            return;
        }
        JScrollBar scrollBar = chatScroll.getVerticalScrollBar();
        // Measured before the content changes: the chat counts as near the bottom if less than 40
        // pixels remain below the view. For example, with maximum 1000, visible amount 400 and
        // value 580, 20 pixels remain, so the chat follows the answer down; a user who has
        // scrolled up keeps their place.
        boolean nearBottom = scrollBar.getMaximum() - scrollBar.getVisibleAmount() - scrollBar.getValue() < 40;
        pendingBubble.setContent(answer, rendered);
        pendingBubble = null;
        chatPanel.revalidate();
        chatPanel.repaint();
        if (nearBottom) {
            scrollToBottom();
        }
    }

    private void restoreQuestion() {
        // The question is put back only into an empty input, so anything typed while waiting is
        // kept.
        if (inputArea.getText().isBlank()) {
            inputArea.setText(pendingQuestion);
        }
        pendingQuestion = "";
    }

    private void scrollToBottom() {
        // Deferred so that pending revalidation runs first. validate forces the layout before the
        // maximum is read; otherwise the scroll could stop short of a new bubble.
        SwingUtilities.invokeLater(() -> {
            if (!isDisplayable()) {
                return;
            }
            chatScroll.validate();
            chatScroll.getVerticalScrollBar().setValue(chatScroll.getVerticalScrollBar().getMaximum());
        });
    }

    private JLabel createLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setForeground(theme.text);
        label.setFont(UiStyles.createFont("SansSerif", bold ? Font.BOLD : Font.PLAIN, 13));
        return label;
    }

    private void setReady(boolean value) {
        this.ready = value;
        // The open-settings shortcut shows only after loading has finished without a configured
        // provider. Settings and input stay enabled in every case.
        openSettingsButton.setVisible(!value && !loading);
        updateSendButton();
        settingsButton.setEnabled(true);
        inputArea.setEnabled(true);
    }

    /**
     * Called after pendingReply is set or cleared, since updateSendButton reads it. The input
     * stays editable during a request so the next question can be drafted, but controls that
     * change the context or the settings are locked.
     */
    private void setRequestRunning(boolean running) {
        updateSendButton();
        stopButton.setEnabled(running);
        stopButton.setVisible(running);
        settingsButton.setEnabled(!running);
        inputArea.setEnabled(true);
        detailsButton.setEnabled(!running);
        languageBox.setEnabled(!running);
        summarizeButton.setEnabled(!running);
        useShorterButton.setEnabled(!running);
    }

    // Uses the first ProviderException found in the cause chain for the message.
    private String errorText(Throwable error) {
        Throwable current = error;
        // Walking the chain matters because failures from a future usually arrive wrapped, for
        // example in a CompletionException. Without a provider error anywhere in the chain, the
        // generic text is used.
        while (!(current instanceof ProviderException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof ProviderException providerError
                ? providerError.describe("ai.ask.error-generic")
                : Messages.text("ai.ask.error-generic");
    }

    private List<SenderIdentity> recentHistory() {
        // Takes the last entries up to the cap as an immutable copy, so later additions do not
        // alter the prompt. For example, 30 entries give start 6 and entries 6 through 29.
        int start = Math.max(0, history.size() - MAX_CONTEXT_MESSAGES);
        return List.copyOf(history.subList(start, history.size()));
    }

    @Override
    public void dispose() {
        // The timer stops first so no refresh runs against a closed dialog. saveLanguage persists
        // any uncommitted language, and a pending reply is detached before it is cancelled so its
        // callback is ignored. onClose runs only the first time.
        refreshTimer.stop();
        saveLanguage();
        if (pendingReply != null) {
            CompletableFuture<AiResponse> canceledRequest = pendingReply;
            pendingReply = null;
            canceledRequest.cancel(true);
        }
        super.dispose();
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }

    /**
     * One chat row: user bubbles are tinted and pushed right by a strut, while assistant bubbles
     * are pushed left. text keeps the raw content for the copy button.
     */
    private final class ChatBubble extends JPanel {
        private final JPanel bubble = new JPanel(new BorderLayout(0, 5));
        private final JPanel header = new JPanel(new BorderLayout(6, 0));
        private final JButton copyButton;
        private final JTextPane textPane = new JTextPane();
        private final boolean fromUser;
        private String text;

        private ChatBubble(boolean fromUser, String content, boolean rendered) {
            super(new BorderLayout());
            this.fromUser = fromUser;
            setOpaque(false);
            setAlignmentX(Container.LEFT_ALIGNMENT);
            setBorder(BorderFactory.createEmptyBorder(0, 6, 12, 6));
            bubble.setBackground(fromUser ? theme.accentTint : theme.surface);
            bubble.setBorder(BorderFactory.createCompoundBorder(
                    new RoundedBorder(theme.border, 12), BorderFactory.createEmptyBorder(10, 12, 10, 12)));
            header.setOpaque(false);
            JLabel roleLabel = createLabel(Messages.text(fromUser ? "ai.ask.chat-you" : "ai.ask.chat-assistant"), true);
            header.add(roleLabel, BorderLayout.CENTER);
            copyButton = new ThemedButton(Messages.text("ai.ask.copy"), theme, false);
            copyButton.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
            copyButton.addActionListener(event -> {
                try {
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(text), null);
                    statusLabel.setText(Messages.text("ai.ask.copied"));
                } catch (IllegalStateException | SecurityException e) {
                    statusLabel.setText(Messages.text("ai.ask.copy-failed"));
                }
            });
            header.add(copyButton, BorderLayout.EAST);
            bubble.add(header, BorderLayout.NORTH);
            textPane.setEditable(false);
            textPane.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 14));
            textPane.setForeground(theme.text);
            textPane.setCaretColor(theme.text);
            ((DefaultCaret) textPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            textPane.setOpaque(false);
            textPane.setBorder(BorderFactory.createEmptyBorder());
            bubble.add(textPane, BorderLayout.CENTER);
            add(bubble, BorderLayout.CENTER);
            // The 32-pixel scaled strut sits on the side opposite the speaker, which creates the
            // left and right offset of the conversation.
            add(Box.createHorizontalStrut(UiStyles.scale(32)), fromUser ? BorderLayout.WEST : BorderLayout.EAST);
            setContent(content, rendered);
        }

        private void setContent(String content, boolean rendered) {
            text = content;
            // Markdown is rendered only for finished assistant answers. User text, placeholders
            // and errors are shown plain, and only rendered, non-blank answers get a copy button.
            textPane.setStyledDocument(MarkdownRenderer.render(content, theme, !fromUser && rendered));
            copyButton.setVisible(!fromUser && rendered && !content.isBlank());
        }

        @Override
        public Dimension getPreferredSize() {
            // The width follows the chat panel, at least 220 scaled pixels, and the text is
            // wrapped 74 scaled pixels narrower to leave room for padding. The extra 17 is the
            // 12-pixel bottom margin of the outer border plus the 5-pixel gap between header and
            // text. For example, a 700-pixel-wide panel at scale 1 wraps the text at 626 pixels.
            int width = Math.max(UiStyles.scale(220), chatPanel.getWidth());
            // EditorKit's internal BoxView needs a finite width before it can calculate a proper height.
            textPane.setSize(Math.max(100, width - UiStyles.scale(74)), Short.MAX_VALUE);
            int textHeight = textPane.getPreferredSize().height;
            int headerHeight = header.getPreferredSize().height;
            int height = textHeight + headerHeight + bubble.getInsets().top + bubble.getInsets().bottom + 17;
            return new Dimension(width, height);
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /**
     * Tracks the viewport width so that content wraps to the visible width and never scrolls
     * sideways. It does not track the height, so taller content scrolls vertically. A block scroll
     * moves one view height minus 20 scaled pixels, and at least 20.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return UiStyles.scale(20);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(UiStyles.scale(20), visibleRect.height - UiStyles.scale(20));
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * The error is null when the configuration loaded normally.
     */
    private record SettingsResult(AiConfig config, Exception error) {}

    private int countIncludedMessages() {
        // Counts only the thread entries marked as included in the excerpt. This is the number
        // shown in the data-scope and result notes.
        return (int) threadContext.messages().stream()
                .filter(ThreadContext.ThreadEntry::included).count();
    }

    /**
     * Supplier errors are swallowed and the previous thread context is kept. The thread is rebuilt
     * on every call, and changes are detected by comparing digests. Only a forced call or summary
     * mode swaps the prompt context to the new excerpt, so a single-message conversation is never
     * redirected. The configured flag here means only that a profile exists, not the full ready
     * state.
     */
    private void refreshContext(boolean force) {
        java.util.List<MailMessage> current;
        try {
            current = messagesSupplier == null ? java.util.List.of(message) : messagesSupplier.get();
        } catch (RuntimeException e) {
            return;
        }
        ThreadContext latest = ThreadContext.build(current, message);
        boolean changed = !latest.digest().equals(threadContext.digest());
        threadContext = latest;
        if (changed) {
            if (force || summaryMode) {
                context = threadContext.excerpt();
            }
            updateTopic(providerConfig == null ? null
                    : ProviderRegistry.findProvider(providerConfig.providerId()), providerConfig != null);
            updateStaleNotice();
        }
    }

    private void updateStaleNotice() {
        // A summary counts as stale only in summary mode, after an answer has recorded a digest
        // that now differs from the thread's.
        boolean stale = summaryMode && !summaryDigest.isBlank()
                && !summaryDigest.equals(threadContext.digest());
        staleLabel.setText(stale ? Messages.text("ai.ask.summary-stale") : "");
        staleLabel.setVisible(stale);
        // The parent is revalidated because toggling this label's visibility changes the header
        // height.
        staleLabel.getParent().revalidate();
        staleLabel.getParent().repaint();
    }

    /** Updates the topic line and the note on which data is sent to the provider. */
    private void updateTopic(ProviderInfo provider, boolean configured) {
        // The topic prefers the selection label over the thread label. The data note counts
        // characters of the current context body, so shortening the context lowers it, for example
        // from 35000 to 20000. Local and remote providers use different notes, and the note is
        // cleared when no configured provider is known.
        topicLabel.setText(Messages.text(hasSelectedText ? "ai.ask.chat-topic-selection"
                : summaryMode ? "ai.ask.chat-topic-thread" : "ai.ask.chat-topic"));
        if (provider == null || !configured) {
            dataScopeLabel.setText("");
            return;
        }
        String providerName = Messages.text(provider.nameKey());
        int messageCount = summaryMode ? countIncludedMessages() : 1;
        int characters = context.body().length();
        dataScopeLabel.setText(Messages.text(provider.localServer()
                ? "ai.ask.local-data-scope" : "ai.ask.data-scope", providerName, messageCount, characters));
    }

    private void updateSendButton() {
        // Sending needs settings to be ready, an active profile, text in the input, and no reply
        // pending.
        boolean canSend = ready && providerConfig != null
                && !inputArea.getText().isBlank();
        sendButton.setEnabled(pendingReply == null && canSend);
    }
}
