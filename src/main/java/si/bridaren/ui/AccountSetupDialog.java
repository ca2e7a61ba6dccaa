/*
 * Modal dialog that collects a mail account's address, display name, password or Google OAuth
 * token, and optional IMAP/SMTP settings. After it closes, getResult returns a MailAccount, or
 * null when the dialog was cancelled. Typing in the address field switches between the password
 * row and the Google login row, and for Gmail addresses the token from startGoogleLogin takes the
 * place of the password. A connection test and a Google login run as tasks on the dialog's own
 * executor: pendingTest holds the latest task, requestSeq lets queued test results recognise they
 * are stale, and a disabled test button marks a running login. Submit and test both go through
 * buildAccountFromForm, and in edit mode mergeWithOriginal keeps the stored id and sort order.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.bridaren.config.ThreadPools;
import si.bridaren.mail.AccountSync;
import si.bridaren.mail.GoogleOAuth;
import si.bridaren.mail.MailAccount;
import si.bridaren.messages.Messages;

public final class AccountSetupDialog extends JDialog {
    private static final Logger logger = Logger.getLogger(AccountSetupDialog.class.getName());

    /**
     * Fallback server values, which autofillServers writes back whenever the address lacks a
     * character on either side of its '@'.
     */
    private static final String defaultImapHost = "imap.gmail.com";
    private static final String defaultSmtpHost = "smtp.gmail.com";
    private static final String defaultImapPort = "993";
    private static final String defaultSmtpPort = "465";

    private static final Font smallFont = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12);
    private static final Font fieldFont = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 14);
    private static final Font subtitleFont = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 13);

    private final Theme theme;
    private final JTextField emailField;
    private final JTextField displayNameField;
    private final JPasswordField passwordField;

    private final JTextField imapHostField;
    private final JTextField imapPortField;
    private final JTextField smtpHostField;
    private final JTextField smtpPortField;
    private final JComboBox<String> securityCombo;
    private final JCheckBox legacyCheckBox;
    private final JCheckBox advancedCheckBox;
    private final JPanel advancedPanel;
    private final JLabel passwordLabel;
    private final JLabel googleHintLabel;
    private final JPanel passwordRow;
    private final JPanel googleRow;
    private final JButton googleButton;
    private final MailAccount originalAccount;
    /** Google OAuth žeton in e-pošta, za katero je pridobljen (pri urejanju je že nastavljen žeton). */
    private String googleToken = "";
    /**
     * Address the token was granted for; refreshAuthState compares it, ignoring case, with the
     * current Gmail address and clears both values on a mismatch.
     */
    private String googleEmail = "";

    /**
     * Stays null until submitAccount accepts the form, so the cancel button, the close keys and
     * the window close button all leave it null.
     */
    private MailAccount result;
    private JButton testButton;
    /**
     * Daemon threads, so a test or login that is still blocking when the application exits does
     * not keep the JVM alive; dispose shuts this executor down with shutdownNow.
     */
    private ExecutorService executor = ThreadPools.newBoundedExecutor(1, 512,
                    r -> { Thread t = new Thread(r, "bridaren-conn-test"); t.setDaemon(true); return t; });
    /** Zadnje (morda še tekoče) opravilo v ozadju: test povezave ali prijava z Googlom. */
    private volatile Future<?> pendingTest;
    /** Zaporedna številka testa povezave, da spregleda zastarele odgovore. */
    private long requestSeq;

    public AccountSetupDialog(Window owner, Theme theme) {
        this(owner, theme, null);
    }

    /** Nastavitev računa v oknu; s {@code original} ≠ null gre za urejanje obstoječega računa. */
    public AccountSetupDialog(Window owner, Theme theme, MailAccount original) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is disposed,
        // after which getResult can be read.
        super(owner, original == null
                        ? Messages.get("accountsetup.title.new")
                        : Messages.get("accountsetup.title.edit"),
                Dialog.ModalityType.APPLICATION_MODAL);
        this.theme = theme;
        this.originalAccount = original;
        // DISPOSE_ON_CLOSE sends the window close button through the overridden dispose, so
        // background work is cancelled there too.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout(0, 0));

        // Header
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(theme.surface);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(10, 16, 10, 8)));

        JPanel headerText = new JPanel();
        headerText.setOpaque(false);
        headerText.setLayout(new BoxLayout(headerText, BoxLayout.Y_AXIS));
        JLabel title = new JLabel(original == null
                ? Messages.get("accountsetup.header.new") : Messages.get("accountsetup.header.edit"));
        title.setForeground(theme.text);
        title.setFont(UiStyles.titleFont);
        headerText.add(title);
        headerText.add(Box.createVerticalStrut(3));
        JLabel subtitle = new JLabel(original == null
                ? Messages.get("accountsetup.subtitle.new")
                : Messages.get("accountsetup.subtitle.edit"));
        subtitle.setForeground(theme.textMuted);
        subtitle.setFont(subtitleFont);
        headerText.add(subtitle);
        header.add(headerText, BorderLayout.CENTER);

        add(header, BorderLayout.NORTH);

        // Center form
        JPanel inner = new JPanel();
        inner.setOpaque(false);
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setBorder(BorderFactory.createEmptyBorder(22, 30, 12, 30));

        emailField = createTextField(Messages.get("accountsetup.placeholder.email"));
        inner.add(createLabeledRow(Messages.get("accountsetup.email"), emailField));
        inner.add(Box.createVerticalStrut(6));

        displayNameField = createTextField(Messages.get("accountsetup.placeholder.display-name"));
        inner.add(createLabeledRow(Messages.get("accountsetup.display-name"), displayNameField));
        inner.add(Box.createVerticalStrut(6));

        // Built by hand rather than through createTextField because it must be a JPasswordField;
        // most of the styling follows that helper.
        passwordField = new JPasswordField(20);
        passwordField.setFont(fieldFont);
        passwordField.setForeground(theme.text);
        passwordField.setBackground(theme.fieldBackground);
        passwordField.setCaretColor(theme.caret);
        passwordField.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 12),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        passwordLabel = new JLabel(Messages.get("accountsetup.password"));
        passwordLabel.setForeground(theme.textMuted);
        passwordLabel.setFont(smallFont);
        passwordLabel.setPreferredSize(new Dimension(UiStyles.scale(120), UiStyles.scale(28)));
        // Uses createRow directly so passwordLabel remains a field that refreshAuthState can
        // update.
        passwordRow = createRow(passwordLabel, passwordField);
        inner.add(passwordRow);

        // Za naslove Gmail se namesto gesla prikaže prijava z Googlom.
        googleButton = new ThemedButton(Messages.get("accountsetup.google-connect"), theme, true);
        googleButton.addActionListener(e -> startGoogleLogin());
        googleRow = createLabeledRow(Messages.get("accountsetup.google-login"), googleButton);
        // Hidden at first; refreshAuthState shows it in place of the password row once the address
        // is a Gmail address.
        googleRow.setVisible(false);
        inner.add(googleRow);
        googleHintLabel = new JLabel();
        googleHintLabel.setForeground(theme.textMuted);
        googleHintLabel.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 11));
        // The left inset lines the hint up roughly with the field column: the label's preferred
        // width UiStyles.scale(120) plus the row's 10 pixel horizontal gap.
        googleHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 130, 2, 0));
        googleHintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        googleHintLabel.setVisible(false);
        inner.add(googleHintLabel);
        inner.add(Box.createVerticalStrut(8));

        // Every edit of the address re-runs Gmail detection, so the visible auth row follows the
        // text keystroke by keystroke; this listener is registered before fillForm, so loading an
        // account also triggers it.
        emailField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refreshAuthState(); }
            @Override public void removeUpdate(DocumentEvent e) { refreshAuthState(); }
            @Override public void changedUpdate(DocumentEvent e) { refreshAuthState(); }
        });

        advancedCheckBox = new JCheckBox(Messages.get("accountsetup.advanced"));
        UiStyles.styleCheckBox(advancedCheckBox, theme, UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12));
        advancedCheckBox.setForeground(theme.textMuted);
        inner.add(advancedCheckBox);

        // Advanced panel
        advancedPanel = new JPanel();
        advancedPanel.setOpaque(false);
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        imapHostField = createTextField(defaultImapHost);
        // createTextField turns its hint into a tooltip only, so the default is also set as the
        // field's actual text.
        imapHostField.setText(defaultImapHost);
        advancedPanel.add(createLabeledRow(Messages.get("accountsetup.imap-host"), imapHostField));
        advancedPanel.add(Box.createVerticalStrut(6));

        imapPortField = createTextField(defaultImapPort);
        imapPortField.setText(defaultImapPort);
        imapPortField.setMaximumSize(new Dimension(120, 38));
        JPanel imapPortRow = createLabeledRow(Messages.get("accountsetup.imap-port"), imapPortField);
        advancedPanel.add(imapPortRow);
        advancedPanel.add(Box.createVerticalStrut(6));

        smtpHostField = createTextField(defaultSmtpHost);
        smtpHostField.setText(defaultSmtpHost);
        advancedPanel.add(createLabeledRow(Messages.get("accountsetup.smtp-host"), smtpHostField));
        advancedPanel.add(Box.createVerticalStrut(6));

        smtpPortField = createTextField(defaultSmtpPort);
        smtpPortField.setText(defaultSmtpPort);
        smtpPortField.setMaximumSize(new Dimension(120, 38));
        advancedPanel.add(createLabeledRow(Messages.get("accountsetup.smtp-port"), smtpPortField));
        advancedPanel.add(Box.createVerticalStrut(6));

        // Item order matters: buildAccountFromForm, fillForm, autofillServers and
        // applyDefaultPorts all map index 0 to SSL, 1 to STARTTLS and 2 to no encryption.
        securityCombo = new JComboBox<>(new String[]{
                Messages.get("accountsetup.security.ssl"),
                "STARTTLS",
                Messages.get("accountsetup.security.none")
        });
        ComboBoxStyles.styleComboBox(securityCombo, theme);
        // Fires on the user's choice and also on programmatic setSelectedIndex, so code that loads
        // ports must account for applyDefaultPorts running.
        securityCombo.addActionListener(e -> applyDefaultPorts());
        JPanel securityRow = createLabeledRow(Messages.get("accountsetup.encryption"), securityCombo);
        advancedPanel.add(securityRow);
        advancedPanel.add(Box.createVerticalStrut(8));

        legacyCheckBox = new JCheckBox(Messages.get("accountsetup.legacy-compatibility"));
        UiStyles.styleCheckBox(legacyCheckBox, theme, smallFont);
        legacyCheckBox.setToolTipText(Messages.get("accountsetup.legacy-compatibility-hint"));
        // Confirmation is asked only when the box is being ticked; declining unticks it again, and
        // unticking never asks.
        legacyCheckBox.addActionListener(e -> {
            if (!legacyCheckBox.isSelected()) {
                return;
            }
            if (!Dialogs.askYesNo(this, theme,
                    Messages.get("accountsetup.legacy-compatibility-warning"),
                    Messages.get("accountsetup.legacy-compatibility-title"))) {
                legacyCheckBox.setSelected(false);
            }
        });
        advancedPanel.add(legacyCheckBox);

        // Starts hidden; only toggleAdvanced and fillForm change its visibility.
        advancedPanel.setVisible(false);
        advancedCheckBox.addActionListener(e -> toggleAdvanced());
        inner.add(advancedPanel);
        inner.add(Box.createVerticalGlue());

        JScrollPane scrollPane = new JScrollPane(inner, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.background);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(theme.background);
        scrollPane.getViewport().setOpaque(false);
        UiStyles.styleScrollPane(scrollPane, theme);
        add(scrollPane, BorderLayout.CENTER);

        // Footer buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(theme.surface);
        buttons.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border),
                BorderFactory.createEmptyBorder(14, 28, 14, 28)));

        JButton cancel = new ThemedButton(Messages.get("accountsetup.cancel"), theme, false);
        cancel.addActionListener(e -> dispose());
        buttons.add(cancel);

        testButton = new ThemedButton(Messages.get("accountsetup.test"), theme, false);
        testButton.addActionListener(e -> testConnection());
        buttons.add(testButton);

        JButton ok = new ThemedButton(Messages.get("accountsetup.connect"), theme, true);
        ok.addActionListener(e -> submitAccount());
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the form triggers submitAccount through the default button.
        getRootPane().setDefaultButton(ok);
        UiStyles.bindCloseKeys(this, this::dispose);

        // Runs before resetOnEdit is attached, so loading stored values does not count as an edit.
        if (original != null) {
            fillForm(original);
        }

        // Ko se spremenijo podatki za povezavo, je rezultat zadnjega testa zastarel.
        DocumentListener resetOnEdit = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { invalidateTestResult(); }
            @Override public void removeUpdate(DocumentEvent e) { invalidateTestResult(); }
            @Override public void changedUpdate(DocumentEvent e) { invalidateTestResult(); }
        };
        // The display name field is not in this list, so renaming does not reset a test result;
        // passwordField is included because JPasswordField extends JTextField.
        for (JTextField field : new JTextField[]{emailField, passwordField, imapHostField,
                imapPortField, smtpHostField, smtpPortField}) {
            field.getDocument().addDocumentListener(resetOnEdit);
        }
        securityCombo.addActionListener(e -> invalidateTestResult());
        legacyCheckBox.addActionListener(e -> invalidateTestResult());

        WindowChrome.decorateHeader(this, theme, true, true, header);
        // The computed size ignores the form's preferred size; the minimum below keeps the window
        // from being shrunk further by the user.
        setSize(computeDialogSize(owner));
        setMinimumSize(new Dimension(UiStyles.scale(450), UiStyles.scale(420)));
        setLocationRelativeTo(owner);
    }

    /**
     * Meaningful once the modal dialog has returned: the account accepted by submitAccount, or
     * null when the dialog was closed any other way.
     */
    public MailAccount getResult() {
        return result;
    }

    /**
     * Toggles between starting and cancelling a test. The counter is raised first, so even a
     * cancelled task whose result is already queued on the EDT fails the seq check and cannot
     * overwrite the button.
     */
    private void testConnection() {
        long seq = ++requestSeq;
        // Ponoven klik med tekočim testom ga prekliče.
        if (pendingTest != null && !pendingTest.isDone()) {
            pendingTest.cancel(true);
            testButton.setText(Messages.get("accountsetup.test"));
            testButton.setEnabled(true);
            googleButton.setEnabled(true);
            return;
        }
        // The form is read here on the EDT, and the task captures the finished MailAccount, so the
        // worker never touches Swing components; a validation failure shows its own message and
        // starts nothing.
        MailAccount account = buildAccountFromForm();
        if (account == null) {
            return;
        }
        testButton.setText(Messages.get("accountsetup.testing"));
        testButton.setToolTipText(null);
        // Prijava z Googlom in test povezave se izključujeta.
        googleButton.setEnabled(false);
        // The test button stays enabled during the run so a second click can cancel it, while the
        // Google button is disabled until a result arrives.
        pendingTest = executor.submit(() -> {
            try {
                boolean ok = new AccountSync().testConnection(account);
                SwingUtilities.invokeLater(() -> {
                    // Example: test 3 is running when an edit raises requestSeq to 4; when test 3
                    // finishes, 3 != 4 and its result is discarded.
                    if (!isDisplayable() || seq != requestSeq) {
                        return;
                    }
                    showTestResult(ok);
                });
            } catch (Exception e) {
                // Any exception, including the interrupt from cancel(true), is shown as a failed
                // connection, but only if this run is still current.
                SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable() || seq != requestSeq) {
                        return;
                    }
                    showTestResult(false);
                });
            }
        });
    }

    /**
     * The short outcome goes on the button and the longer text into its tooltip; both buttons
     * become usable again.
     */
    private void showTestResult(boolean ok) {
        testButton.setText(Messages.get(ok ? "accountsetup.test-ok-short" : "accountsetup.test-failed-short"));
        testButton.setToolTipText(Messages.get(ok ? "accountsetup.connection-ok" : "accountsetup.connection-failed"));
        testButton.setEnabled(true);
        googleButton.setEnabled(true);
    }

    /** Prekliče čakajoči ali tekoči test povezave (npr. ob spremembi obrazca). */
    private void invalidateTestResult() {
        // Called on every form edit; the enabled check relies on startGoogleLogin disabling the
        // test button while a login runs.
        if (!testButton.isEnabled()) {
            return; // med prijavo z Googlom se opravila ne prekine
        }
        // Raising the counter before cancelling also voids a result that is already queued on the
        // EDT.
        requestSeq++;
        if (pendingTest != null && !pendingTest.isDone()) {
            pendingTest.cancel(true);
        }
        testButton.setText(Messages.get("accountsetup.test"));
        testButton.setToolTipText(null);
        googleButton.setEnabled(true);
    }

    /**
     * Raising requestSeq voids queued test results, and shutdownNow interrupts any running task;
     * the login callbacks check isDisplayable instead, which turns false once super.dispose has
     * run.
     */
    @Override
    public void dispose() {
        requestSeq++;
        if (pendingTest != null) {
            pendingTest.cancel(true);
        }
        executor.shutdownNow();
        super.dispose();
    }

    /**
     * The dialog closes only when an account is returned; null means the user has already seen a
     * validation message and the form stays open. A RuntimeException while building is logged and
     * reported, leaving result unchanged.
     */
    private void submitAccount() {
        logger.info("Klik na 'Poveži se' v oknu za dodajanje računa");
        try {
            MailAccount account = buildAccountFromForm();
            logger.info("Izdelava računa zaključena: " + (account != null ? "uspeh" : "zavrnjeno preverjanje"));
            if (account != null) {
                result = account;
                logger.info("Rezultat računa nastavljen, zapiram okno za dodajanje");
                dispose();
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Izdelava računa je vrgla izjemo", e);
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.add-failed"),
                    Messages.get("accountsetup.error-title"));
        }
    }

    /**
     * Validates in a fixed order and stops at the first problem with a message and null: empty
     * address, no '@', Gmail without a Google login, any other address without a password. For
     * Gmail the stored OAuth token is used as the password and the password field is ignored.
     */
    private MailAccount buildAccountFromForm() {
        String email = emailField.getText().trim();
        if (email.isEmpty()) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.email-missing"),
                    Messages.get("accountsetup.missing-title"));
            return null;
        }
        if (!email.contains("@")) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.email-invalid"),
                    Messages.get("accountsetup.error-title"));
            return null;
        }
        boolean gmail = MailAccount.isGmailAddress(email);
        String password = gmail ? googleToken : new String(passwordField.getPassword()).trim();
        if (gmail && !isGoogleLoggedIn()) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.google-first"),
                    Messages.get("accountsetup.google-login-title"));
            return null;
        }
        if (!gmail && password.isEmpty()) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.password-missing"),
                    Messages.get("accountsetup.missing-title"));
            return null;
        }

        // The domain is the text after the first '@', lower-cased in the root locale. Example: a
        // domain part Example.SI with a blank name, hosts and ports gives the name example.si, the
        // hosts imap.example.si and smtp.example.si, and ports 993 and 465, whatever encryption is
        // chosen.
        if (advancedCheckBox.isSelected()) {
            String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
            String name = valueOrDefault(displayNameField.getText(), domain);
            String imapHost = valueOrDefault(imapHostField.getText(), "imap." + domain);
            int imapPort = parsePort(imapPortField.getText().trim(), 993);
            String smtpHost = valueOrDefault(smtpHostField.getText(), "smtp." + domain);
            int smtpPort = parsePort(smtpPortField.getText().trim(), 465);
            String security = switch (securityCombo.getSelectedIndex()) {
                case 0 -> "ssl";
                case 1 -> "starttls";
                default -> "none";
            };
            // Sort order 0 is replaced by the stored account's order in mergeWithOriginal when
            // editing.
            return mergeWithOriginal(MailAccount.create(name, email, password,
                    imapHost, imapPort, smtpHost, smtpPort, security, 0, legacyCheckBox.isSelected()));
        }

        // Without the advanced panel the server settings come from MailAccount.forEmail, so the
        // encryption choice and the legacy box have no effect here. A non-blank display name
        // replaces the name forEmail produced, by rebuilding the record with every other component
        // copied.
        MailAccount account = MailAccount.forEmail(email, password, 0);
        String displayName = displayNameField.getText().trim();
        if (!displayName.isBlank()) {
            account = new MailAccount(
                    account.id(),
                    displayName,
                    account.email(),
                    account.password(),
                    account.imapHost(),
                    account.imapPort(),
                    account.smtpHost(),
                    account.smtpPort(),
                    account.security(),
                    account.sortOrder(),
                    account.legacyCompatibility()
            );
        }
        return mergeWithOriginal(account);
    }

    /** Pri urejanju se obdrži izvorni ID računa. */
    private MailAccount mergeWithOriginal(MailAccount account) {
        // Besides the id, edit mode also keeps the stored sort order; every other component comes
        // from the form.
        if (originalAccount == null) {
            return account;
        }
        return new MailAccount(
                originalAccount.id(),
                account.name(),
                account.email(),
                account.password(),
                account.imapHost(),
                account.imapPort(),
                account.smtpHost(),
                account.smtpPort(),
                account.security(),
                originalAccount.sortOrder(),
                account.legacyCompatibility()
        );
    }

    private void fillForm(MailAccount account) {
        // The token and its address are stored before the address text is set, so the
        // refreshAuthState calls triggered by setText see matching addresses and keep the token.
        if (account.hasOAuthToken()) {
            googleToken = account.password();
            googleEmail = account.email();
        }
        emailField.setText(account.email());
        refreshAuthState();
        displayNameField.setText(account.name());
        // For an OAuth account the password is the token, so it is kept out of the password field.
        passwordField.setText(account.hasOAuthToken() ? "" : account.password());
        imapHostField.setText(account.imapHost());
        smtpHostField.setText(account.smtpHost());
        // Changing the selection fires applyDefaultPorts. It rewrites any port field that is blank
        // or holds a standard port, so the stored ports are loaded after it.
        securityCombo.setSelectedIndex(switch (account.security()) {
            case "starttls" -> 1;
            case "none" -> 2;
            default -> 0;
        });
        imapPortField.setText(String.valueOf(account.imapPort()));
        smtpPortField.setText(String.valueOf(account.smtpPort()));
        legacyCheckBox.setSelected(account.legacyCompatibility());
        // setSelected fires no action event, so toggleAdvanced and its autofill do not run and the
        // stored hosts stay; the panel is shown directly instead.
        advancedCheckBox.setSelected(true);
        advancedPanel.setVisible(true);
        revalidate();
        repaint();
    }

    /**
     * Applies the shared field styling; the height cap stops the vertical BoxLayout from
     * stretching fields, while the width may grow.
     */
    private JTextField createTextField(String hint) {
        JTextField field = new JTextField();
        field.setFont(fieldFont);
        field.setForeground(theme.text);
        field.setBackground(theme.fieldBackground);
        field.setCaretColor(theme.caret);
        field.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 12),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiStyles.scale(38)));
        field.setToolTipText(hint);
        return field;
    }

    private JPanel createLabeledRow(String label, JComponent field) {
        JLabel lbl = new JLabel(label);
        lbl.setForeground(theme.textMuted);
        lbl.setFont(smallFont);
        lbl.setPreferredSize(new Dimension(UiStyles.scale(120), UiStyles.scale(28)));
        return createRow(lbl, field);
    }

    /**
     * The label takes the WEST slot at its preferred width and the field fills the rest; the row
     * height cap keeps BoxLayout from spreading rows apart, and setLabelFor ties the label to its
     * field.
     */
    private JPanel createRow(JLabel label, JComponent field) {
        label.setLabelFor(field);
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, UiStyles.scale(42)));
        row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        row.add(label, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    /**
     * Drops the Google token when the current Gmail address differs, ignoring case, from the one
     * it was granted for, so changing the local part of a Gmail address clears it at once. A
     * non-Gmail address leaves the token alone. Then the rows, the button text and the hint are
     * switched to match the address and the login state.
     */
    private void refreshAuthState() {
        String email = emailField.getText().trim();
        boolean gmail = MailAccount.isGmailAddress(email);
        if (gmail && !googleToken.isBlank() && !googleEmail.isBlank()
                && !googleEmail.equalsIgnoreCase(email)) {
            googleToken = "";
            googleEmail = "";
        }
        passwordLabel.setText(Messages.get("accountsetup.password"));
        passwordRow.setVisible(!gmail);
        googleRow.setVisible(gmail);
        googleButton.setText(isGoogleLoggedIn()
                ? Messages.get("accountsetup.google-reconnect")
                : Messages.get("accountsetup.google-connect"));
        googleHintLabel.setText(gmail
                ? (isGoogleLoggedIn()
                ? Messages.get("accountsetup.google-connected-hint")
                : Messages.get("accountsetup.google-open-hint"))
                : "");
        googleHintLabel.setVisible(gmail);
        // Visibility changes alter the form panel's layout, so its parent is revalidated and
        // repainted.
        googleHintLabel.getParent().revalidate();
        googleHintLabel.getParent().repaint();
    }

    /**
     * True only when the token has the oauth2: prefix and at least one character after it; an
     * empty token or the bare prefix counts as not logged in.
     */
    private boolean isGoogleLoggedIn() {
        return googleToken.startsWith("oauth2:") && googleToken.length() > "oauth2:".length();
    }

    /**
     * Requires a Gmail address and a configured OAuth client, and returns silently while another
     * task is still running. Disabling the test button marks the login as running, which
     * invalidateTestResult relies on and which also blocks test clicks.
     */
    private void startGoogleLogin() {
        String email = emailField.getText().trim();
        if (!MailAccount.isGmailAddress(email)) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.google-email-first"),
                    Messages.get("accountsetup.google-login-title"));
            return;
        }
        if (!GoogleOAuth.isConfigured()) {
            Dialogs.showMessage(this, theme, Messages.get("accountsetup.google-not-configured"),
                    Messages.get("accountsetup.google-unavailable"));
            return;
        }
        // Prijava se izključuje s testom povezave.
        if (pendingTest != null && !pendingTest.isDone()) {
            return;
        }
        googleButton.setText(Messages.get("accountsetup.google-waiting"));
        googleButton.setEnabled(false);
        testButton.setEnabled(false);
        pendingTest = executor.submit(() -> {
            try {
                // authorize blocks this worker thread until the user finishes in the browser; its
                // URL callback is moved to the EDT to open or copy the link.
                GoogleOAuth.AuthGrant grant = GoogleOAuth.authorize(email, uri ->
                        SwingUtilities.invokeLater(() -> showOAuthUrl(uri)));
                SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable()) {
                        return;
                    }
                    // email is the address captured at click time; if the field now holds a
                    // different Gmail address, the refreshAuthState call below discards this token
                    // immediately.
                    googleToken = MailAccount.oauthPasswordFor(grant.getRefreshToken());
                    googleEmail = email;
                    googleButton.setEnabled(true);
                    testButton.setEnabled(true);
                    refreshAuthState();
                });
            } catch (InterruptedException e) {
                // An interrupt, such as the one sent by dispose through shutdownNow, restores the
                // thread's flag and re-enables the buttons without showing a message.
                Thread.currentThread().interrupt();
                SwingUtilities.invokeLater(this::resetGoogleButtons);
            } catch (Exception e) {
                // Any other failure is logged and reported, unless the dialog has closed in the
                // meantime.
                logger.log(Level.WARNING, "Google OAuth prijava ni uspela", e);
                SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable()) {
                        return;
                    }
                    resetGoogleButtons();
                    Dialogs.showMessage(this, theme, Messages.get("accountsetup.google-failed"),
                            Messages.get("accountsetup.google-login-title"));
                });
            }
        });
    }

    private void resetGoogleButtons() {
        googleButton.setEnabled(true);
        testButton.setEnabled(true);
        refreshAuthState();
    }

    /**
     * Odpre naslov za prijavo z Googlom v brskalniku; če to ne uspe,
     * ga kopira v odložišče.
     */
    private void showOAuthUrl(URI authUrl) {
        // Called on the EDT from the login task; does nothing once the dialog has been disposed.
        if (!isDisplayable()) {
            return;
        }
        // The launcher's callback may run off the EDT, so the clipboard fallback is posted back to
        // it and skipped if the dialog is gone by then.
        BrowserLauncher.open(authUrl).thenAccept(opened -> {
            if (!opened) {
                SwingUtilities.invokeLater(() -> {
                    if (isDisplayable()) {
                        copyUrlToClipboard(authUrl);
                    }
                });
            }
        });
    }

    /**
     * Tells the user where the link went: a message after copying it to the clipboard, or a
     * different message when the clipboard is unavailable or access is refused.
     */
    private void copyUrlToClipboard(URI authUrl) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(authUrl.toString()), null);
            Dialogs.showMessage(this, theme,
                    Messages.get("accountsetup.clipboard-copied"),
                    Messages.get("accountsetup.open-google-title"));
        } catch (IllegalStateException | SecurityException ignored) {
            Dialogs.showMessage(this, theme,
                    Messages.get("accountsetup.no-browser-clipboard"),
                    Messages.get("accountsetup.open-google-title"));
        }
    }

    /**
     * Returns whatever Integer.parseInt accepts, with no range check; for example "587" gives 587,
     * while "" or "99x" gives the fallback. Callers trim first because parseInt rejects spaces.
     */
    private static int parsePort(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * A null or blank value yields the fallback unchanged; any other value is returned trimmed.
     */
    private static String valueOrDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * autofillServers runs on every toggle, both ticking and unticking, so server values typed
     * into the panel are replaced by those derived from the address.
     */
    private void toggleAdvanced() {
        autofillServers();
        advancedPanel.setVisible(advancedCheckBox.isSelected());
        revalidate();
        repaint();
    }

    /**
     * A port field is rewritten only when it is blank or holds one of the standard ports, so a
     * custom port such as 1993 survives a change of encryption. Example: switching from SSL to
     * STARTTLS turns 993 into 143 and 465 into 587; choosing no encryption gives 143 and 25.
     */
    private void applyDefaultPorts() {
        if (imapPortField == null || smtpPortField == null) {
            return;
        }
        int selection = securityCombo.getSelectedIndex();
        String imapDefault = selection == 0 ? "993" : "143";
        String smtpDefault = switch (selection) {
            case 0 -> "465";
            case 1 -> "587";
            default -> "25";
        };
        if (matchesAny(imapPortField.getText(), "993", "143")) {
            imapPortField.setText(imapDefault);
        }
        if (matchesAny(smtpPortField.getText(), "465", "587", "25")) {
            smtpPortField.setText(smtpDefault);
        }
    }

    /**
     * Compares after trimming, and a null or blank value also counts as a match, which lets empty
     * port fields receive defaults.
     */
    private static boolean matchesAny(String current, String... values) {
        String normalized = current == null ? "" : current.trim();
        for (String value : values) {
            if (value.equals(normalized)) {
                return true;
            }
        }
        return normalized.isBlank();
    }

    /**
     * Uses the owner's screen when it has a graphics configuration, otherwise the default screen,
     * subtracts the screen insets and a 24 pixel margin, then clamps the width to 450–600 and the
     * height to 420–680. Example: 1920x1080 with a 40 pixel bottom inset gives a usable 1896x1016,
     * hence 600x680; the 450x420 floor holds even on smaller screens.
     */
    private static Dimension computeDialogSize(Window owner) {
        Rectangle bounds = owner != null && owner.getGraphicsConfiguration() != null
                ? owner.getGraphicsConfiguration().getBounds()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(
                owner != null && owner.getGraphicsConfiguration() != null
                        ? owner.getGraphicsConfiguration()
                        : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        int usableWidth = bounds.width - insets.left - insets.right - 24;
        int usableHeight = bounds.height - insets.top - insets.bottom - 24;
        int width = Math.min(600, Math.max(450, usableWidth));
        int height = Math.min(680, Math.max(420, usableHeight));
        return new Dimension(width, height);
    }

    /**
     * The address needs at least one character on each side of its first '@'; with a leading or
     * trailing '@' the Gmail defaults are written back. The ports are set before the encryption
     * index, and changing the index runs applyDefaultPorts, which rewrites blank or standard ports
     * to the selected mode's defaults.
     */
    private void autofillServers() {
        String email = emailField.getText().trim();
        MailAccount account = null;
        int at = email.indexOf('@');
        if (at > 0 && at < email.length() - 1) {
            account = MailAccount.forEmail(email, "", 0);
        }
        if (account == null) {
            imapHostField.setText(defaultImapHost);
            imapPortField.setText(defaultImapPort);
            smtpHostField.setText(defaultSmtpHost);
            smtpPortField.setText(defaultSmtpPort);
            securityCombo.setSelectedIndex(0);
            return;
        }
        imapHostField.setText(account.imapHost());
        imapPortField.setText(String.valueOf(account.imapPort()));
        smtpHostField.setText(account.smtpHost());
        smtpPortField.setText(String.valueOf(account.smtpPort()));
        securityCombo.setSelectedIndex(switch (account.security()) {
            case "starttls" -> 1;
            case "none" -> 2;
            default -> 0;
        });
    }

}
