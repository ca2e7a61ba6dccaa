/*
 * Lets the user type an instruction, sends it to an AI service together with the current draft as
 * context, and returns the generated text through a callback along with whether it should replace
 * or append to the draft. The constructor builds the UI with Generate disabled, then loadSettings
 * reads the configuration off the event thread and enables Generate only when the settings report
 * ready. generate allows one request at a time and applies its result on the event thread only if
 * that request is still pending and the dialog is open. stop and dispose cancel and clear the
 * pending request so late results are dropped.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import si.bridaren.ai.AiConfig;
import si.bridaren.ai.AiPrompt;
import si.bridaren.ai.AiResponse;
import si.bridaren.ai.AiService;
import si.bridaren.ai.ProviderConfig;
import si.bridaren.ai.ProviderException;
import si.bridaren.ai.ProviderInfo;
import si.bridaren.ai.ProviderRegistry;
import si.bridaren.ai.TruncatedContext;
import si.bridaren.config.ConfigStore;
import si.bridaren.messages.Messages;

/** In-app AI dialog for composing or rewriting the currently open message body. */
public final class AiComposeDialog extends JDialog {
    private final Theme theme;
    private final AiService aiClient;
    /**
     * Receives the stripped generated text and true to replace the draft or false to append to it.
     */
    private final BiConsumer<String, Boolean> onResult;
    private final Runnable onOpenSettings;
    private final String originalText;
    private final boolean replaceAllowed;
    private final JTextArea promptArea = new JTextArea();
    private final JComboBox<String> actionBox;
    private final JLabel profileLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    private final JButton generateButton;
    private final JButton stopButton;
    private final JButton settingsButton;
    /**
     * Non-null only while a request is in flight; completion handlers compare against it by
     * identity to decide whether their result still counts.
     */
    private CompletableFuture<AiResponse> pendingRequest;
    /**
     * Null until loadSettings resolves the active profile; generate does nothing while it is null.
     */
    private ProviderConfig profile;
    /**
     * Set once by dispose and checked by every asynchronous callback before it touches the UI.
     */
    private boolean closed;

    public AiComposeDialog(
            Window owner,
            Theme theme,
            AiService aiClient,
            String draft,
            boolean replaceAllowed,
            BiConsumer<String, Boolean> onResult,
            Runnable onOpenSettings) {
        super(owner, Messages.get("compose.ai.title"), ModalityType.APPLICATION_MODAL);
        this.theme = theme;
        this.aiClient = aiClient;
        // A null draft becomes the empty string, so the request context always gets text.
        this.originalText = draft == null ? "" : draft;
        this.replaceAllowed = replaceAllowed;
        this.onResult = onResult;
        // A no-op default lets the settings button listener call run without a null check.
        this.onOpenSettings = onOpenSettings == null ? () -> {} : onOpenSettings;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(theme.surface);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(8, 14, 8, 8)));
        JLabel title = new JLabel(Messages.get("compose.ai.title"));
        title.setForeground(theme.text);
        title.setFont(UiStyles.titleFont);
        header.add(title, BorderLayout.WEST);
        add(header, BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setBackground(theme.background);
        body.setBorder(BorderFactory.createEmptyBorder(18, 24, 16, 24));
        JPanel promptHeader = new JPanel(new BorderLayout(0, 4));
        promptHeader.setOpaque(false);
        promptHeader.add(createHintLabel(Messages.get("compose.ai.prompt-hint"), false), BorderLayout.NORTH);
        profileLabel.setForeground(theme.textMuted);
        profileLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        promptHeader.add(profileLabel, BorderLayout.SOUTH);
        body.add(promptHeader, BorderLayout.NORTH);

        promptArea.setRows(5);
        promptArea.setLineWrap(true);
        promptArea.setWrapStyleWord(true);
        promptArea.setForeground(theme.text);
        promptArea.setBackground(theme.fieldBackground);
        promptArea.setCaretColor(theme.text);
        promptArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JScrollPane promptScroll = new JScrollPane(promptArea);
        promptScroll.setPreferredSize(new Dimension(0, 140));
        promptScroll.setBorder(new RoundedBorder(theme.border, 8));
        promptScroll.setBackground(theme.fieldBackground);
        promptScroll.getViewport().setBackground(theme.fieldBackground);
        promptScroll.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(promptScroll, theme);

        JPanel promptPanel = new JPanel(new BorderLayout(0, 5));
        promptPanel.setOpaque(false);
        promptPanel.add(createHintLabel(Messages.get("compose.ai.prompt"), true), BorderLayout.NORTH);
        promptPanel.add(promptScroll, BorderLayout.CENTER);
        body.add(promptPanel, BorderLayout.CENTER);

        JPanel actionRow = new JPanel(new BorderLayout(10, 0));
        actionRow.setOpaque(false);
        actionRow.add(createHintLabel(Messages.get("compose.ai.action"), true), BorderLayout.WEST);
        actionBox = new JComboBox<>(new String[] {
            Messages.get("compose.ai.replace"),
            Messages.get("compose.ai.append")
        });
        ComboBoxStyles.styleComboBox(actionBox, theme);
        actionBox.setPreferredSize(new Dimension(280, 34));
        // When replacing is not allowed, the combo is locked on append (index 1);
        // isReplaceSelected depends on replace being index 0.
        actionBox.setEnabled(replaceAllowed);
        actionBox.setSelectedIndex(replaceAllowed ? 0 : 1);
        actionRow.add(actionBox, BorderLayout.CENTER);
        body.add(actionRow, BorderLayout.SOUTH);
        add(body, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(8, 0));
        footer.setBackground(theme.surface);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border),
                BorderFactory.createEmptyBorder(10, 18, 10, 18)));
        statusLabel.setForeground(theme.textMuted);
        statusLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        footer.add(statusLabel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        settingsButton = new ThemedButton(Messages.get("ai.ask.open-settings"), theme, false);
        settingsButton.addActionListener(event -> this.onOpenSettings.run());
        stopButton = new ThemedButton(Messages.get("ai.ask.stop"), theme, false);
        stopButton.addActionListener(event -> stop());
        generateButton = new ThemedButton(Messages.get("compose.ai.generate"), theme, true);
        generateButton.addActionListener(event -> generate());
        buttons.add(settingsButton);
        buttons.add(stopButton);
        buttons.add(generateButton);
        footer.add(buttons, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);

        // The platform's menu shortcut modifier, so the binding is Ctrl+Enter or Cmd+Enter
        // depending on the system.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        UiStyles.bindKey(
                getRootPane(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, shortcutMask),
                "generate-compose-ai",
                this::generate);
        // Close keys go through the overridden dispose, so a running request is cancelled too.
        UiStyles.bindCloseKeys(this, this::dispose);
        WindowChrome.decorateHeader(this, theme, true, true, header);

        setMinimumSize(new Dimension(560, 360));
        setSize(720, 480);
        setLocationRelativeTo(owner);
        // Both buttons start disabled; only loadSettings can enable Generate, and only for a ready
        // configuration.
        stopButton.setEnabled(false);
        generateButton.setEnabled(false);
        loadSettings();
    }

    /**
     * Loads the configuration on a background thread; if loading throws, defaults are used and the
     * exception is kept only to choose the status message.
     */
    private void loadSettings() {
        statusLabel.setText(Messages.get("compose.ai.loading-settings"));
        CompletableFuture.supplyAsync(() -> {
            try {
                return new SettingsResult(ConfigStore.load(), null);
            } catch (Exception exception) {
                return new SettingsResult(AiConfig.defaults(), exception);
            }
        }).thenAccept(result -> SwingUtilities.invokeLater(() -> {
            if (closed) {
                return;
            }
            profile = result.settings().resolveActiveProfile();
            ProviderInfo provider = profile == null ? null : ProviderRegistry.findProvider(profile.providerId());
            // Only a ready configuration shows the provider name and model and enables Generate;
            // otherwise Generate stays disabled and the status shows either the configure hint or,
            // when loading threw, the settings-failed message.
            if (result.settings().isReady()) {
                profileLabel.setText(Messages.get("ai.ask.profile",
                        Messages.get(provider.nameKey()),
                        profile.model()));
                statusLabel.setText("");
                generateButton.setEnabled(true);
            } else {
                profileLabel.setText(Messages.get("ai.ask.not-configured"));
                statusLabel.setText(result.error() == null
                        ? Messages.get("compose.ai.configure-hint")
                        : Messages.get("ai.ask.settings-failed"));
            }
        }));
    }

    /**
     * Ignored while a request is pending or before a profile exists; a blank prompt only sets a
     * status message and refocuses the prompt area instead of sending.
     */
    private void generate() {
        if (pendingRequest != null || profile == null) {
            return;
        }
        String prompt = promptArea.getText().strip();
        if (prompt.isBlank()) {
            statusLabel.setText(Messages.get("compose.ai.prompt-missing"));
            promptArea.requestFocusInWindow();
            return;
        }
        // The whole draft is passed as context text, with an empty list of extra items.
        AiPrompt request = new AiPrompt(
                new TruncatedContext("", originalText, false), prompt, List.of(), false);
        pendingRequest = aiClient.generate(profile, request);
        setBusy(true);
        statusLabel.setText(Messages.get("compose.ai.working"));
        // A local copy lets the handler tell whether this request is still the current one after
        // stop, dispose or a later generate has replaced the field.
        CompletableFuture<AiResponse> sentRequest = pendingRequest;
        sentRequest.whenComplete((response, error) -> SwingUtilities.invokeLater(() -> {
            // Ignore results of requests that were stopped, replaced or outlived the dialog
            if (pendingRequest != sentRequest || closed) {
                return;
            }
            pendingRequest = null;
            setBusy(false);
            if (error != null) {
                statusLabel.setText(errorMessage(error));
                return;
            }
            // A null response counts as empty, and a blank result is shown as a generic error
            // while the dialog stays open for another try.
            String text = response == null ? "" : response.text().strip();
            if (text.isBlank()) {
                statusLabel.setText(Messages.get("ai.ask.error-generic"));
                return;
            }
            // The callback runs before dispose, so the owner gets the text and the chosen action
            // while the dialog is still open.
            onResult.accept(text, isReplaceSelected());
            dispose();
        }));
    }

    /**
     * Clears the field before cancelling, because cancelling completes the future and runs its
     * handler, which then sees a mismatch and returns without touching the UI.
     */
    private void stop() {
        CompletableFuture<AiResponse> request = pendingRequest;
        if (request == null) {
            return;
        }
        pendingRequest = null;
        request.cancel(true);
        setBusy(false);
        statusLabel.setText(Messages.get("ai.ask.stopped"));
    }

    /**
     * Generate comes back only when a profile exists, and the action box stays disabled whenever
     * replacing is not allowed.
     */
    private void setBusy(boolean busy) {
        generateButton.setEnabled(!busy && profile != null);
        stopButton.setEnabled(busy);
        settingsButton.setEnabled(!busy);
        promptArea.setEnabled(!busy);
        actionBox.setEnabled(!busy && replaceAllowed);
    }

    /**
     * Always false when replacing is not allowed, whatever the combo shows.
     */
    public boolean isReplaceSelected() {
        return replaceAllowed && actionBox.getSelectedIndex() == 0;
    }

    /**
     * Walks the cause chain until it reaches a ProviderException or the root. For example, a
     * wrapper exception around a ProviderException yields that exception's own description with
     * the generic key as fallback, and any other error gives the generic message.
     */
    private String errorMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && !(cause instanceof ProviderException)) {
            cause = cause.getCause();
        }
        if (cause instanceof ProviderException providerException) {
            return providerException.describe("ai.ask.error-generic");
        }
        return Messages.get("ai.ask.error-generic");
    }

    /**
     * Safe to call more than once; setting closed first makes callbacks already queued on the
     * event thread drop their results, and a pending request is cancelled before the window is
     * released.
     */
    @Override
    public void dispose() {
        if (closed) {
            return;
        }
        closed = true;
        if (pendingRequest != null) {
            CompletableFuture<AiResponse> request = pendingRequest;
            pendingRequest = null;
            request.cancel(true);
        }
        super.dispose();
    }

    /**
     * Builds the 13-point prompt and action labels in the theme's text colour, bold or plain.
     */
    private JLabel createHintLabel(String text, boolean bold) {
        JLabel label = new JLabel(text);
        label.setForeground(theme.text);
        label.setFont(UiStyles.createFont("SansSerif", bold ? Font.BOLD : Font.PLAIN, 13));
        return label;
    }

    /**
     * Carries the loaded configuration, or the defaults after a failure, plus the load exception,
     * which is null on success.
     */
    private record SettingsResult(AiConfig settings, Exception error) {}
}
