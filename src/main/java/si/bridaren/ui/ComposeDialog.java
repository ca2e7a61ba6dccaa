/*
 * Builds a modal window for writing a new message, reply, reply-all or forward, and hands the
 * result to a SendListener. Edits to recipients, subject and body mark the compose dirty, and a
 * 1500 ms timer saves a ComposeDraft keyed by composeId through LocalMailCache on a background
 * executor. Sending runs through sendScheduled, then doSend's checks, then onSend; the dialog
 * stays locked until the caller answers with completeSend, finishSend or markSendUnknown. The
 * sender combo indexes three parallel lists and swaps a "-- " signature block at the end of the
 * body. setSenderChoices must run before loadDraft so that a draft's sender can be matched.
 */
package si.bridaren.ui;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import si.bridaren.ai.AiService;
import si.bridaren.config.AccountStore;
import si.bridaren.config.CertificateStore;
import si.bridaren.config.LocalMailCache;
import si.bridaren.config.LocalMailCache.ComposeDraft;
import si.bridaren.mail.AddressParser;
import si.bridaren.mail.Attachment;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.LimitedStreams;
import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailDecoder;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.Receipt;
import si.bridaren.mail.Signature2;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;
import si.bridaren.schedule.ContactStore;

/**
 * All fields are read and written on the event thread. The only exceptions are the tasks given to
 * queueRun and the doInBackground bodies of the workers, and each of those hands its results back
 * through invokeLater or done().
 */
public final class ComposeDialog extends JDialog {
    private static final java.util.logging.Logger LOG =
            java.util.logging.Logger.getLogger(ComposeDialog.class.getName());
    /**
     * The three keys name client properties stored on a recipient text field while the picker is
     * open. One holds the visible JPopupMenu, one holds the refresh Runnable that re-filters on
     * typing, and one holds the hook that removes the picker's key bindings.
     */
    private static final String RECIPIENT_POPUP_KEY = "recipientPopup";
    private static final String PICKER_REFRESH_KEY = "contactPickerRefresh";
    private static final String PICKER_CLOSE_KEY = "contactPickerClose";
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, the most a single attachment file may have; startUpload
     * rejects larger files before reading them.
     */
    private static final long ATTACHMENT_MAX_BYTES = 25L * 1024L * 1024L;
    /**
     * 52,428,800 bytes. This cap covers the sum of the attachments already in the list plus the
     * new files, and startUpload checks it against a running total.
     */
    private static final long TOTAL_ATTACHMENT_MAX_BYTES = 50L * 1024L * 1024L;
    private static final Font SMALL_FONT = UiStyles.createFont("SansSerif", Font.PLAIN, 12);
    private static final Font BODY_FONT = UiStyles.createFont("SansSerif", Font.PLAIN, 14);
    private static final Font FIELD_FONT = UiStyles.createFont("SansSerif", Font.PLAIN, 14);
    /**
     * rememberRecipients keeps only the first 100 entries after moving freshly used addresses to
     * the front, so the oldest addresses drop off the end.
     */
    private static final int MAX_RECENT_RECIPIENTS = 100;

    /**
     * Receives everything the dialog collected. sendAtMillis is 0 for an immediate send and a
     * future epoch time for a scheduled one. After onSend returns, the dialog stays in its sending
     * state until completeSend, finishSend or markSendUnknown is called; if onSend throws a
     * RuntimeException, the dialog resets itself through completeSend(false).
     */
    public interface SendListener {
        void onSend(String to, String cc, String bcc, String subject, String body,
                    java.util.List<Attachment> attachments, String fromId, String fromAddress,
                    String fromDisplayName, long sendAtMillis, boolean encrypt, String htmlBody);
    }

    private final Theme theme;
    private final JTextField toField;
    private final JTextField ccField;
    private final JTextField bccField;
    private final JTextField subjectField;
    private final si.bridaren.ui.ThemedButton ccToggle;
    private final RichTextEditor bodyEditor;
    /** Sporočilo urejevalnika pod telesom; skrito, ko je prazno. */
    private final JLabel hintLabel = new JLabel();
    private final JPanel attachmentPanel;
    private JScrollPane attachmentScroll;
    private JPanel ccRow;
    private JPanel bccRow;
    private JLabel modeLabel;
    private final java.util.List<Attachment> attachments = new java.util.ArrayList<>();
    /**
     * Non-null only while an upload worker runs. Send, send options and attach all refuse to act
     * while it is set, and done() clears it.
     */
    private SwingWorker<List<Attachment>, Integer> uploadWorker;
    /**
     * Set by doSend just before onSend and cleared by finishSend. While it is set, close,
     * autosave, AI and attachment actions return without doing anything.
     */
    private boolean sending;
    /**
     * Set by markSendUnknown. The next doSend then asks before sending again, because the earlier
     * attempt may already have been delivered.
     */
    private boolean scheduleUncertain;
    /**
     * Raised by markDirty and by queueRun when a background task is rejected. saveDraftNow only
     * writes when it is set, and doClose refuses to close while it stays set.
     */
    private boolean draftDirty;
    /**
     * Only loadDraft sets this, so callers can tell whether a stored draft has been applied to the
     * fields.
     */
    private boolean draftLoaded;
    private JButton sendButton;
    private si.bridaren.ui.ThemedButton sendOptionsButton;
    private si.bridaren.ui.ThemedButton aiButton;
    private JCheckBox encryptBox;
    /** Ali je izbrano šifrirano pošiljanje. */
    private boolean encryptRequested;
    /** Ali je uporabnik šifriranje vsaj enkrat izbral ali razveljavil ročno. */
    private boolean encryptUserSet;
    /** Ali se šifrirno potrditveno polje trenutno sistemsko nastavlja. */
    private boolean updatingEncrypt;
    /**
     * Fires every 1500 ms for the life of the dialog; disposeCompose stops it so no save is
     * attempted after the window is gone.
     */
    private javax.swing.Timer autosaveTimer;
    private JLabel statusLabel;
    private JLabel encryptLabel;
    private JCheckBox noDraftBox;
    /**
     * Remembers the extra dirty listener added by setSendListener, so calling setSendListener
     * again only swaps the listener and does not add the documents' listeners a second time.
     */
    private javax.swing.event.DocumentListener bodyListener;
    private final LocalMailCache draftStore;
    /**
     * The same config path is used here for recent recipients and in the constructor for the saved
     * window size.
     */
    private final Path recentsPath = AccountStore.configPath();
    private final java.util.List<String> recents = new java.util.ArrayList<>();
    /**
     * Replaced as a whole list rather than changed in place. addContactFromPicker copies it before
     * adding, so a list returned by the contact store is never modified.
     */
    private List<Contact> contacts = List.of();
    /**
     * True once a load attempt through setContactBook finished (even a failed one) or a contact
     * was added. openContactPicker then reuses contacts instead of loading again.
     */
    private boolean contactsLoaded;
    private ContactStore contactBook;
    /**
     * volatile so that a read through isAddContactOnSend from a thread other than the event thread
     * sees the latest checkbox choice.
     */
    private volatile boolean addContactOnSend;
    private JCheckBox addContactBox;
    /**
     * Key under which the draft is saved and deleted in draftStore; the private constructor fills
     * it with a random UUID when none is given.
     */
    private final String composeId;
    private final boolean isReply;
    private final MailMessage replyTo;
    /** Izbirnik pošiljatelja: osebe in aliasi v enem seznamu. */
    private final JComboBox<String> fromCombo;
    /**
     * These three lists are copied by setSenderChoices and read by populateFromMenu and
     * findSignatureFor.
     */
    private List<MailAccount> identities = new java.util.ArrayList<>();
    private List<Receipt> aliases = new java.util.ArrayList<>();
    private List<Signature2> signatures = new java.util.ArrayList<>();
    /** Vzporedni seznami: email, display name in id identitete za posamezno vrstico. */
    private final java.util.List<String> fromAddresses = new java.util.ArrayList<>();
    private final java.util.List<String> fromNames = new java.util.ArrayList<>();
    private final java.util.List<String> fromIds = new java.util.ArrayList<>();
    /**
     * Background work for drafts, recents and contact saves runs here. The thread factory makes
     * daemon threads named bridaren-compose-local, so a pending task does not keep the JVM
     * running, and queueRun handles the case where the executor rejects a task.
     */
    private final ExecutorService executor = si.bridaren.config.ThreadPools.boundedExecutor(
            1, 512, runnable -> {
                Thread thread = new Thread(runnable, "bridaren-compose-local");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Counts every document and attachment change. saveDraftNow records the value when it submits
     * a save, so a failed save can tell whether newer edits have happened since.
     */
    private long changeCount;
    /** Zadnje besedilo telesa brez zaključka podpisa. */
    private String bodyText = null;
    /** Aktualno povezan podpis, da ga znamo ponovno zamenjati. */
    private String signatureText = null;
    private AiService aiContext;
    private boolean aiEnabled = true;
    /**
     * Starts as a no-op and is never set to null, so AiComposeDialog can always run it.
     */
    private Runnable openAiSettings = () -> {
    };
    private SendListener sendListener;

    public boolean isAddContactOnSend() {
        return addContactOnSend;
    }

    /**
     * New empty compose without a draft store; drafts are built but not written, because
     * saveDraftNow skips the store call when draftStore is null.
     */
    public ComposeDialog(Window owner, Theme theme) {
        this(owner, theme, null, null, null, null, null);
    }

    /**
     * New compose backed by a draft store; a blank or null composeId gets a fresh UUID.
     */
    public ComposeDialog(Window owner, Theme theme, LocalMailCache draftStore, String composeId) {
        this(owner, theme, null, null, null, draftStore, composeId);
    }

    /**
     * Reply: the original message fills the title, the To field, the Re subject and the quoted
     * body.
     */
    public ComposeDialog(Window owner, Theme theme, MailMessage replyTo, String toAddress, String quotedBody) {
        this(owner, theme, replyTo, toAddress, quotedBody, null, null);
    }

    private ComposeDialog(Window owner, Theme theme, MailMessage replyTo, String toAddress,
                          String quotedBody, LocalMailCache draftStore, String composeId) {
        // The window title and the header label are chosen by whether replyTo is present;
        // setRecipients and setForwardedMessages change both afterwards.
        super(owner, replyTo != null
                        ? Messages.get("compose.title.reply")
                        : Messages.get("compose.title.new"),
                Dialog.ModalityType.APPLICATION_MODAL);
        this.theme = theme;
        this.draftStore = draftStore;
        this.composeId = composeId == null || composeId.isBlank() ? UUID.randomUUID().toString() : composeId;
        this.isReply = replyTo != null;
        this.replyTo = replyTo;
        // The window is not closed by default. windowClosing goes to requestClose instead, which
        // may keep the window open while a send is running or when a draft save could not be
        // queued.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                requestClose();
            }
        });

        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout(0, 0));
        getRootPane().setBorder(BorderFactory.createLineBorder(theme.border));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(theme.surface);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(14, 20, 14, 14)));
        modeLabel = new JLabel(isReply
                ? Messages.get("compose.mode.reply")
                : Messages.get("compose.mode.new"));
        modeLabel.setForeground(theme.text);
        modeLabel.setFont(UiStyles.titleFont);
        header.add(modeLabel, BorderLayout.WEST);
        add(header, BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(0, 12));
        center.setOpaque(false);
        center.setBorder(BorderFactory.createEmptyBorder(20, 24, 14, 24));

        JPanel fields = new JPanel();
        fields.setOpaque(false);
        fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));

        /* Izbirnik pošiljatelja: identitete in aliasi so v enem seznamu. */
        fromCombo = new JComboBox<>();
        si.bridaren.ui.ComboBoxStyles.styleComboBox(fromCombo, theme);
        fromCombo.setFont(BODY_FONT);
        fromCombo.setBorder(BorderFactory.createCompoundBorder(
                new si.bridaren.ui.RoundedBorder(theme.border, 12),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        fromCombo.setPreferredSize(new Dimension(UiStyles.scale(245), UiStyles.scale(36)));
        // Each sender change is queued on the editor so the signature swap in applySignature sees
        // the editor's latest committed text.
        fromCombo.addActionListener(event -> onFromChanged());

        toField = createRecipientField();
        ccField = createRecipientField();
        bccField = createRecipientField();

        // Starts loading recent recipients in the background; the picker uses whatever has arrived
        // by the time it opens.
        loadRecents();
        // For a reply, To gets only the bare address from the sender header, so a display name in
        // that header is left out.
        if (replyTo != null && replyTo.sender() != null) {
            toField.setText(AddressParser.extractEmail(replyTo.sender()));
        }

        JPanel field = new JPanel(new BorderLayout(14, 0));
        field.setOpaque(false);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        field.add(labeledRow(Messages.get("compose.from"), fromCombo), BorderLayout.WEST);

        si.bridaren.ui.ThemedButton contactPicker = new si.bridaren.ui.ThemedButton("", theme, false);
        contactPicker.setIcon(new UserIcon());
        contactPicker.setIconTextGap(0);
        contactPicker.setFixedSize(32, 30);
        contactPicker.setToolTipText(Messages.get("compose.pick-contact-tip"));
        contactPicker.addActionListener(event -> openContactPicker(toField));
        si.bridaren.ui.ThemedButton addContact = new si.bridaren.ui.ThemedButton("", theme, false);
        addContact.setIcon(new PlusIcon());
        addContact.setIconTextGap(0);
        addContact.setFixedSize(32, 30);
        addContact.setToolTipText(Messages.get("compose.add-contact-tip"));
        addContact.addActionListener(event -> {
            String email = currentRecipientToken(toField);
            addContactFromPicker(toField, AddressParser.isValidEmail(email) ? email : "");
        });

        // The To label is narrower (32) than the 60 used by labeledRow, leaving room for the
        // contact buttons placed in the row's EAST slot.
        JPanel toRow = labeledRowWidth(Messages.get("compose.to"), toField, 32);
        JPanel recipientTools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        recipientTools.setOpaque(false);
        recipientTools.putClientProperty("bridaren.keep-button-layout", Boolean.TRUE);
        recipientTools.add(contactPicker);
        recipientTools.add(addContact);
        toRow.add(recipientTools, BorderLayout.EAST);
        field.add(toRow, BorderLayout.CENTER);
        fields.add(field);
        fields.add(Box.createVerticalStrut(3));
        ccRow = labeledRow(Messages.get("compose.cc"), ccField);
        bccRow = labeledRow(Messages.get("compose.bcc"), bccField);
        // Cc and Bcc start hidden; loadDraft, prefill and setRecipients reveal them when they fill
        // either field.
        ccRow.setVisible(false);
        bccRow.setVisible(false);
        fields.add(ccRow);
        fields.add(bccRow);
        ccToggle = new si.bridaren.ui.ThemedButton("", theme, false);
        ccToggle.setIcon(new ToolbarIcon(3));
        ccToggle.setToolTipText(Messages.get("compose.show-cc"));
        ccToggle.setFixedSize(32, 30);
        ccToggle.setHorizontalAlignment(SwingConstants.CENTER);
        // Cc and Bcc always show or hide together. The tooltip is computed from the state before
        // the toggle: rows that were visible become hidden and the tip then offers to show them.
        ccToggle.addActionListener(event -> {
            boolean visible = ccRow.isVisible();
            ccRow.setVisible(!visible);
            bccRow.setVisible(!visible);
            ccToggle.setToolTipText(visible ? Messages.get("compose.hide-cc") : Messages.get("compose.show-cc"));
            fields.revalidate();
            fields.repaint();
        });
        recipientTools.add(ccToggle);
        subjectField = createTextField();
        if (replyTo != null) {
            String subject = replyTo.subject();
            // The prefix is skipped when the subject already starts with "re:" in any case, so
            // "RE: Budget" stays as it is, while "Budget" is passed through the compose.re-prefix
            // message.
            if (subject != null && !subject.toLowerCase(Locale.ROOT).startsWith("re:")) {
                subject = Messages.get("compose.re-prefix", subject);
            }
            subjectField.setText(subject != null ? subject : "");
        }
        fields.add(labeledRow(Messages.get("compose.subject"), subjectField));

        center.add(fields, BorderLayout.NORTH);

        bodyEditor = new RichTextEditor(theme);
        bodyEditor.setFont(FIELD_FONT);
        // Editor messages appear in the hint row under the body; a blank message hides the row and
        // removes its tooltip.
        bodyEditor.setErrorHandler(text -> {
            hintLabel.setText(text);
            hintLabel.setToolTipText(text.isBlank() ? null : text);
            hintLabel.setVisible(!text.isBlank());
        });
        bodyEditor.setPreviewAction(() ->
                PreviewDialog.show(this, theme, bodyEditor.getHtml(), bodyEditor.getText()));
        bodyEditor.setForeground(theme.text);
        bodyEditor.setBackground(theme.fieldBackground);
        bodyEditor.applyLinkColor(theme.caret);
        bodyEditor.setBorder(BorderFactory.createCompoundBorder(
                new si.bridaren.ui.RoundedBorder(theme.border, 12),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        // The quote starts with two newlines so there is an empty area above it for the reply
        // text.
        if (quotedBody != null && !quotedBody.isBlank()) {
            StringBuilder quoted = new StringBuilder("\n\n");
            if (replyTo != null) {
                String sender = replyTo.senderName();
                String senderAddress = replyTo.sender() != null
                        ? AddressParser.extractEmail(replyTo.sender()) : "";
                // The original date is shown in the system time zone with the pattern "d. MMM
                // yyyy, HH:mm" and the Messages locale; a message without a date gets no date part
                // in the header.
                String sent = replyTo.date() != null
                        ? replyTo.date().atZone(java.time.ZoneId.systemDefault())
                        .format(java.time.format.DateTimeFormatter.ofPattern(
                                "d. MMM yyyy, HH:mm", si.bridaren.messages.Messages.locale()))
                        : "";
                String address = senderAddress.isBlank() || senderAddress.equals(sender)
                        ? "" : " <" + senderAddress + ">";
                String sentPrefix = sent.isBlank() ? "" : Messages.get("compose.quote-date-prefix") + sent;
                quoted.append("> ").append(Messages.get("compose.quote-header",
                        sender, address, sentPrefix))
                        .append("\n");
                // An empty quoted line separates the attribution header from the quoted lines that
                // MailDecoder.quote produces.
                quoted.append("> ").append("\n");
            }
            quoted.append(MailDecoder.quote(quotedBody));
            bodyEditor.setContent(quoted.toString());
        }
        // A reply with a quote puts the caret at the end of the document; the focus request waits
        // for invokeLater so it happens after the current event has finished. Every other case
        // starts at the top.
        if (isReply && quotedBody != null && !quotedBody.isBlank()) {
            bodyEditor.setCaretPosition(bodyEditor.getDocument().getLength());
            SwingUtilities.invokeLater(bodyEditor::requestFocusInWindow);
        } else {
            bodyEditor.setCaretPosition(0);
        }
        // Listeners are attached only after the constructor has filled To, subject and body, so
        // this pre-filled content does not count as a user change and does not trigger an autosave
        // on its own.
        bindDirtyListeners();
        JScrollPane bodyScroller = new JScrollPane(bodyEditor);
        // An empty ancestor input map means the scroll pane's own key bindings never act while the
        // editor has focus, so those keys reach the editor and the window shortcuts.
        bodyScroller.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new InputMap());
        bodyScroller.setBorder(BorderFactory.createEmptyBorder());
        bodyScroller.setBackground(theme.background);
        bodyScroller.setOpaque(false);
        bodyScroller.getViewport().setBackground(theme.background);
        bodyScroller.getViewport().setOpaque(true);
        bodyScroller.setMinimumSize(new Dimension(0, UiStyles.scale(160)));
        bodyScroller.setPreferredSize(new Dimension(0, UiStyles.scale(400)));
        UiStyles.styleScrollPane(bodyScroller, theme);
        JPanel bodyHost = new JPanel(new BorderLayout());
        bodyHost.setOpaque(false);
        bodyHost.add(bodyScroller, BorderLayout.CENTER);
        /* Vrstica s sporočilom urejevalnika je skrita, dokler ni besedila. */
        hintLabel.setForeground(theme.textMuted);
        hintLabel.setFont(SMALL_FONT);
        hintLabel.setVisible(false);
        bodyHost.add(hintLabel, BorderLayout.SOUTH);
        center.add(bodyHost, BorderLayout.CENTER);
        /* Osrednji del dobi prostor, ki ostane ob glavi in nogi. */
        center.setPreferredSize(new Dimension(0, 0));
        add(center, BorderLayout.CENTER);

        JPanel footer = new JPanel(new BorderLayout(0, 8));
        footer.setBackground(theme.background);
        footer.setBorder(BorderFactory.createEmptyBorder(8, 24, 16, 24));
        attachmentPanel = new JPanel();
        attachmentPanel.setOpaque(false);
        attachmentPanel.setLayout(new BoxLayout(attachmentPanel, BoxLayout.Y_AXIS));
        attachmentScroll = new JScrollPane(attachmentPanel);
        attachmentScroll.setBorder(BorderFactory.createEmptyBorder());
        attachmentScroll.setOpaque(false);
        attachmentScroll.getViewport().setOpaque(false);
        attachmentScroll.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        attachmentScroll.getVerticalScrollBar().setUnitIncrement(14);
        UiStyles.styleScrollPane(attachmentScroll, theme);
        // Stays hidden until updateAttachmentArea finds at least one row in attachmentPanel.
        attachmentScroll.setVisible(false);
        footer.add(attachmentScroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        buttons.putClientProperty("bridaren.keep-button-layout", Boolean.TRUE);
        aiButton = new si.bridaren.ui.ThemedButton(Messages.get("compose.ai.button"), theme, false);
        aiButton.setToolTipText(Messages.get("compose.ai.button-tip"));
        styleIconButton(aiButton, new ToolbarIcon(0), Messages.get("compose.ai.button-tip"));
        aiButton.setEnabled(false);
        aiButton.addActionListener(event -> requestAiDraft());
        buttons.add(aiButton);
        JButton attach = new si.bridaren.ui.ThemedButton(Messages.get("compose.attach"), theme, false);
        styleIconButton(attach, new ToolbarIcon(1), Messages.get("compose.attach"));
        attach.addActionListener(event -> chooseAttachments());
        buttons.add(attach);
        JButton cancel = new si.bridaren.ui.ThemedButton(Messages.get("compose.cancel"), theme, false);
        cancel.addActionListener(event -> requestClose());
        buttons.add(cancel);
        sendButton = new si.bridaren.ui.ThemedButton(Messages.get("compose.send"), theme, true);
        // These checks match the first checks in doSend, so a click during a send or an upload, or
        // before a listener is set, does nothing; 0L means send immediately.
        sendButton.addActionListener(event -> {
            if (!sending && uploadWorker == null && sendListener != null) {
                sendScheduled(0L);
            }
        });
        buttons.add(sendButton);
        /* Puščica odpre možnosti poznejšega pošiljanja. */
        sendOptionsButton = new si.bridaren.ui.ThemedButton("▾", theme, false);
        sendOptionsButton.setToolTipText(Messages.get("compose.send-options-tip"));
        sendOptionsButton.setFixedSize(38, 34);
        styleIconButton(sendOptionsButton, new ToolbarIcon(2), Messages.get("compose.send-options-tip"));
        sendOptionsButton.setHorizontalAlignment(SwingConstants.CENTER);
        sendOptionsButton.addActionListener(event -> showSendOptionsMenu());
        buttons.add(sendOptionsButton);

        statusLabel = new JLabel();
        statusLabel.setForeground(theme.textMuted);
        statusLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        noDraftBox = new JCheckBox(Messages.get("compose.no-draft"));
        si.bridaren.ui.UiStyles.styleCheckBox(noDraftBox, theme,
                UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        noDraftBox.setForeground(theme.textMuted);
        noDraftBox.setMinimumSize(noDraftBox.getPreferredSize());
        // Checking the box deletes any stored draft at once. Unchecking it does not write one
        // back; the next autosave after a further edit does.
        noDraftBox.addActionListener(event -> {
            if (noDraftBox.isSelected()) {
                deleteDraft();
            }
            statusLabel.setText("");
        });
        JPanel foot = new JPanel();
        foot.setOpaque(false);
        foot.setLayout(new BoxLayout(foot, BoxLayout.X_AXIS));

        addContactBox = new JCheckBox(Messages.get("compose.add-reply-contact"), false);
        si.bridaren.ui.UiStyles.styleCheckBox(addContactBox, theme,
                UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        // The checkbox state is copied into the volatile field that isAddContactOnSend returns.
        addContactBox.addActionListener(event -> addContactOnSend = addContactBox.isSelected());
        foot.add(addContactBox);
        foot.add(Box.createHorizontalStrut(8));

        encryptBox = new JCheckBox(Messages.get("compose.encrypt"));
        si.bridaren.ui.UiStyles.styleCheckBox(encryptBox, theme,
                UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        encryptBox.setForeground(theme.textMuted);
        encryptBox.setMinimumSize(encryptBox.getPreferredSize());
        encryptBox.setToolTipText(Messages.get("compose.encrypt-tip"));
        // Clicks while updatingEncrypt is set are not counted as user choices. Any real click sets
        // encryptUserSet for good, which stops autoEnableEncrypt from turning encryption on later.
        encryptBox.addActionListener(event -> {
            if (!updatingEncrypt) {
                encryptUserSet = true;
            }
            updateEncryptIndicator();
        });
        encryptLabel = new JLabel();
        encryptLabel.setForeground(theme.textMuted);
        encryptLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        encryptLabel.setHorizontalAlignment(SwingConstants.LEFT);
        foot.add(noDraftBox);
        foot.add(Box.createRigidArea(new Dimension(10, 0)));
        foot.add(encryptBox);
        foot.add(Box.createRigidArea(new Dimension(10, 0)));
        foot.add(encryptLabel);
        foot.add(Box.createRigidArea(new Dimension(12, 0)));
        foot.add(statusLabel);
        foot.add(Box.createHorizontalGlue());
        // The subject decides whether the automatic encryption rules match, so every subject edit
        // checks them again.
        subjectField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }
        });
        // Whether every recipient has a key depends on all three recipient fields, so edits in any
        // of them re-run the automatic encryption check.
        javax.swing.event.DocumentListener encryptListener = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                autoEnableEncrypt();
            }
        };
        toField.getDocument().addDocumentListener(encryptListener);
        ccField.getDocument().addDocumentListener(encryptListener);
        bccField.getDocument().addDocumentListener(encryptListener);
        // The add-contact checkbox depends on whether any valid recipient is missing from the
        // contacts, so it is rechecked on every recipient edit.
        javax.swing.event.DocumentListener addContactListener =
                new javax.swing.event.DocumentListener() {
                    @Override
                    public void insertUpdate(javax.swing.event.DocumentEvent event) {
                        refreshAddContactBox();
                    }

                    @Override
                    public void removeUpdate(javax.swing.event.DocumentEvent event) {
                        refreshAddContactBox();
                    }

                    @Override
                    public void changedUpdate(javax.swing.event.DocumentEvent event) {
                        refreshAddContactBox();
                    }
                };
        for (JTextField recipient : new JTextField[]{toField, ccField, bccField}) {
            recipient.getDocument().addDocumentListener(addContactListener);
        }
        // Both checks run once here so that the checkboxes match any text the constructor already
        // put in the fields.
        refreshAddContactBox();
        autoEnableEncrypt();

        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        JPanel footerActions = new JPanel(new BorderLayout(0, 10));
        footerActions.setOpaque(false);
        // The encryption and status labels are taken out of the checkbox row and placed on their
        // own line between the checkboxes and the buttons.
        foot.remove(encryptLabel);
        foot.remove(statusLabel);
        JPanel statusLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        statusLine.setOpaque(false);
        statusLine.add(encryptLabel);
        statusLine.add(statusLabel);
        footerActions.add(foot, BorderLayout.NORTH);
        footerActions.add(statusLine, BorderLayout.CENTER);
        footerActions.add(buttons, BorderLayout.SOUTH);
        footer.add(footerActions, BorderLayout.SOUTH);
        add(footer, BorderLayout.SOUTH);
        registerShortcuts();
        Path windowSizePath = AccountStore.configPath();
        int savedWidth = AccountStore.readWindowWidth(windowSizePath);
        int savedHeight = AccountStore.readWindowHeight(windowSizePath);
        WindowChrome.decorateHeader(this, theme, true, true, header);
        setMinimumSize(new Dimension(UiStyles.scale(680), UiStyles.scale(480)));
        // A stored size is used only when it is positive, and each side has a floor. For example,
        // a stored 600x0 gives 760x700: 600 is raised to 760 and the missing height falls back to
        // 700.
        setSize(Math.max(760, savedWidth > 0 ? savedWidth : 820),
                Math.max(560, savedHeight > 0 ? savedHeight : 700));
        setLocationRelativeTo(owner);
        // A new message focuses the body at the top once the window has opened; replies already
        // set their caret and focus above.
        if (!isReply) {
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent event) {
                    SwingUtilities.invokeLater(() -> {
                        bodyEditor.setCaretPosition(0);
                        bodyEditor.requestFocusInWindow();
                    });
                }
            });
        }
        // The size is written whenever the dialog is hidden; a write error is ignored so hiding
        // never fails because of it.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentHidden(java.awt.event.ComponentEvent event) {
                try {
                    AccountStore.saveWindowSize(windowSizePath, getWidth(), getHeight());
                } catch (IOException ignored) {
                }
            }
        });
        // Every tick calls scheduleAutosave; saveDraftNow returns at once when nothing has
        // changed, so frequent ticks cost little.
        autosaveTimer = new javax.swing.Timer(1500, event -> scheduleAutosave());
        autosaveTimer.start();
    }

    private void registerShortcuts() {
        // WHEN_IN_FOCUSED_WINDOW bindings work from any field in the dialog. The menu shortcut
        // mask is Ctrl or Cmd depending on the platform.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getRootPane().getActionMap();
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Send goes through doClick so it passes the same guards as a mouse click on the button.
        bindShortcut(inputMap, actionMap, KeyEvent.VK_ENTER, shortcut, "send-message", () -> sendButton.doClick());
        bindShortcut(inputMap, actionMap, KeyEvent.VK_ENTER, shortcut | KeyEvent.SHIFT_DOWN_MASK,
                "send-options", this::showSendOptionsMenu);
        bindShortcut(inputMap, actionMap, KeyEvent.VK_S, shortcut, "save-draft", this::scheduleAutosave);
        bindShortcut(inputMap, actionMap, KeyEvent.VK_P, shortcut | KeyEvent.SHIFT_DOWN_MASK,
                "preview-message", () -> bodyEditor.queueEdit(() ->
                        PreviewDialog.show(this, theme, bodyEditor.getHtml(), bodyEditor.getText())));
        bindShortcut(inputMap, actionMap, KeyEvent.VK_A, shortcut | KeyEvent.SHIFT_DOWN_MASK,
                "attach-file", this::chooseAttachments);
        bindShortcut(inputMap, actionMap, KeyEvent.VK_A, shortcut | KeyEvent.ALT_DOWN_MASK,
                "compose-ai", this::requestAiDraft);
        bindShortcut(inputMap, actionMap, KeyEvent.VK_W, shortcut, "close-compose", this::requestClose);
        // While the contact picker is open, its own Escape binding on the focused To field is
        // checked before this window-level binding, so Escape closes the picker first and the
        // dialog only on a second press.
        bindShortcut(inputMap, actionMap, KeyEvent.VK_ESCAPE, 0, "close-compose-escape", this::requestClose);
    }

    /** Poveže storitev za osnutke z gumbom AI. */
    public void setAiContext(AiService service, Runnable openSettings) {
        setAiContextEnabled(service, openSettings, true);
    }

    /**
     * aiContext is stored before setAiEnabled runs, so the enabled state it computes already
     * includes the new service. A null openSettings becomes a no-op.
     */
    public void setAiContextEnabled(AiService service, Runnable openSettings, boolean enabled) {
        aiContext = service;
        setAiEnabled(enabled);
        openAiSettings = openSettings == null ? () -> {
        } : openSettings;
        if (aiButton != null) {
            aiButton.setEnabled(enabled && service != null);
        }
    }

    /**
     * The flag controls visibility, but the button is enabled only when a service is also present.
     */
    public void setAiEnabled(boolean enabled) {
        aiEnabled = enabled;
        if (aiButton != null) {
            aiButton.setVisible(enabled);
            aiButton.setEnabled(enabled && aiContext != null);
        }
    }

    private void requestAiDraft() {
        bodyEditor.queueEdit(this::openAiDialog);
    }

    /**
     * Refuses to run while a send is running or after the window is gone. The selection is
     * captured before the AI dialog opens, so its offsets refer to the text as it was at that
     * moment.
     */
    private void openAiDialog() {
        if (!aiEnabled || aiContext == null || sending || !isDisplayable()) {
            return;
        }
        final String selectedText = bodyEditor.getSelectedText();
        final int selectionStart = bodyEditor.getSelectionStart();
        final int selectionEnd = bodyEditor.getSelectionEnd();
        // The AI works on the selection only when a non-empty range is really selected; otherwise
        // it gets the whole body text.
        boolean operateOnSelection = selectedText != null && !selectedText.isEmpty() && selectionStart < selectionEnd;
        final String source = operateOnSelection ? selectedText : bodyEditor.getText();
        new AiComposeDialog(this, theme, aiContext, source, operateOnSelection, (text, replaceSelection) -> {
            if (!isDisplayable() || text == null || text.isBlank()) {
                return;
            }
            // The replace goes ahead only while the captured range still fits in the document;
            // otherwise the text is handled like a whole-body result.
            if (replaceSelection && selectionStart >= 0 && selectionEnd <= bodyEditor.getDocument().getLength()) {
                bodyEditor.replaceRange(text, selectionStart, selectionEnd);
                bodyEditor.setCaretPosition(selectionStart + text.length());
            } else {
                /* Celotno telo: osnutek se doda za besedilo pred podpisom,
                   podpis ostane zadnji del sporočila. */
                String current = bodyEditor.getText();
                boolean hasSignature = signatureText != null && !signatureText.isBlank();
                String base = hasSignature ? textBeforeSignature(current, signatureText) : current;
                // Example: body "Hi\n\n-- \nAna" with signature "Ana" and AI text "Thanks" gives
                // base "Hi", newBody "Hi\n\nThanks", and content with the signature block
                // appended; the caret lands at 10, right after "Thanks".
                String newBody = base.stripTrailing() + (base.isBlank() ? "" : "\n\n") + text;
                bodyText = newBody;
                if (hasSignature) {
                    bodyEditor.setContent(newBody + "\n\n-- \n" + signatureText);
                } else {
                    bodyEditor.setContent(newBody);
                }
                bodyEditor.setCaretPosition(newBody.length());
            }
            bodyEditor.requestFocusInWindow();
        }, openAiSettings).setVisible(true);
    }

    /**
     * The name links the keystroke to its action, so binding the same name again replaces the
     * earlier action.
     */
    private static void bindShortcut(InputMap inputMap, ActionMap actionMap, int key,
                                     int modifiers, String name, Runnable action) {
        inputMap.put(KeyStroke.getKeyStroke(key, modifiers), name);
        actionMap.put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * Any insert, remove or attribute change in the three recipient fields, the subject or the
     * body counts as an edit through markDirty.
     */
    private void bindDirtyListeners() {
        javax.swing.event.DocumentListener listener = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }
        };
        toField.getDocument().addDocumentListener(listener);
        ccField.getDocument().addDocumentListener(listener);
        bccField.getDocument().addDocumentListener(listener);
        subjectField.getDocument().addDocumentListener(listener);
        bodyEditor.getDocument().addDocumentListener(listener);
    }

    private void scheduleAutosave() {
        bodyEditor.queueEditNow(this::saveDraftNow);
    }

    /** Shrani spremenjeno sestavljanje izven EDT-ja ob zadnji potrjeni vsebini. */
    private void saveDraftNow() {
        if (!draftDirty || sending || noDraftBox.isSelected()) {
            return;
        }
        // When nothing is left to keep, the stored draft is deleted instead of saving an empty
        // one.
        if (!hasUnsavedContent()) {
            draftDirty = false;
            deleteDraft();
            return;
        }
        // A combo without a selection (-1), or an index past the parallel lists, stores empty
        // sender fields in the draft.
        int fromIndex = fromCombo.getSelectedIndex();
        String selectedFromId = fromIndex >= 0 && fromIndex < fromIds.size() ? fromIds.get(fromIndex) : "";
        String selectedFromEmail = fromIndex >= 0 && fromIndex < fromAddresses.size()
                ? fromAddresses.get(fromIndex) : "";
        String selectedFromName = fromIndex >= 0 && fromIndex < fromNames.size()
                ? fromNames.get(fromIndex) : "";
        // The draft is built on the event thread, so the background task only writes this fixed
        // copy and never reads the live fields.
        ComposeDraft draft = new ComposeDraft(composeId, toField.getText(), ccField.getText(),
                bccField.getText(), subjectField.getText(), bodyEditor.getText(), selectedFromId,
                selectedFromEmail, selectedFromName, System.currentTimeMillis(), attachments,
                bodyEditor.getHtml());
        // draftDirty is cleared before the write runs. If the write fails and changeCount is still
        // the recorded value, the flag is raised again so the next tick retries; later edits
        // already raised it themselves.
        long submittedVersion = changeCount;
        draftDirty = false;
        // With no draftStore nothing is written, but the flag is still cleared, so the timer does
        // not keep building drafts.
        queueRun(() -> {
            try {
                if (draftStore != null) {
                    draftStore.saveDraft(draft);
                }
            } catch (IOException error) {
                SwingUtilities.invokeLater(() -> {
                    if (submittedVersion == changeCount && isDisplayable()) {
                        draftDirty = true;
                    }
                    if (statusLabel != null) {
                        statusLabel.setText("");
                    }
                });
            }
        });
        if (!draftDirty && statusLabel != null) {
            statusLabel.setText("");
        }
    }

    public boolean isDraftLoaded() {
        return draftLoaded;
    }

    /** Naloži že prebrano lokalno kopijo odprtega osnutka. */
    public void loadDraft(ComposeDraft draft) {
        if (draft == null) {
            return;
        }
        // The setText calls below fire the dirty listeners; draftDirty is cleared at the end so a
        // freshly loaded draft is not saved again unchanged.
        toField.setText(draft.recipientsTo());
        ccField.setText(draft.recipientsCc());
        bccField.setText(draft.recipientsBcc());
        if (!draft.recipientsCc().isBlank() || !draft.recipientsBcc().isBlank()) {
            ccRow.setVisible(true);
            bccRow.setVisible(true);
            ccToggle.setText("");
            ccToggle.setToolTipText(Messages.get("compose.hide-cc"));
        }
        subjectField.setText(draft.subject());
        bodyEditor.setContent(draft.body());
        attachments.clear();
        attachments.addAll(draft.attachments());
        refreshAttachmentList();
        // The sender is matched by email, ignoring case, against the current combo entries; with
        // no sender choices set yet, or no match, the selection stays as it was.
        String selectedFromEmail = draft.fromEmail();
        if (selectedFromEmail != null && !selectedFromEmail.isBlank()) {
            for (int index = 0; index < fromAddresses.size(); index++) {
                if (selectedFromEmail.equalsIgnoreCase(fromAddresses.get(index))) {
                    fromCombo.setSelectedIndex(index);
                    break;
                }
            }
        }
        // A stored HTML body is applied after the plain body so it takes the place of the plain
        // content in the editor.
        if (draft.bodyHtml() != null) {
            bodyEditor.setHtmlSource(draft.bodyHtml());
        }
        // Clearing the history keeps undo from going back past the loaded draft into the empty
        // start state.
        bodyEditor.clearHistory();
        draftLoaded = true;
        draftDirty = false;
        if (statusLabel != null) {
            statusLabel.setText("");
        }
    }

    private void markDirty() {
        changeCount++;
        draftDirty = true;
    }

    /**
     * The signature alone does not count as body text, but an HTML body that references images
     * counts even when it has no text, as do attachments.
     */
    public boolean hasUnsavedContent() {
        String html = bodyEditor.getHtml();
        return !toField.getText().isBlank()
                || !ccField.getText().isBlank()
                || !bccField.getText().isBlank()
                || !subjectField.getText().isBlank()
                || !getPlainBody().isBlank()
                || (html != null && si.bridaren.mail.HtmlSanitizer.hasImageReferences(html))
                || !attachments.isEmpty();
    }

    private String getPlainBody() {
        String value = bodyEditor.getText();
        if (signatureText != null && !signatureText.isBlank()) {
            value = textBeforeSignature(value, signatureText);
        }
        // A null result from textBeforeSignature becomes "", and surrounding whitespace is removed
        // so blank lines alone are treated as an empty body.
        return value == null ? "" : value.strip();
    }

    /** Vrne prvi naslov, ki ni videti veljaven. */
    private String findInvalidAddress(String... raw) {
        Pattern valid = Pattern.compile("^[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+$");
        for (String field : raw) {
            for (String candidate : field.split("[,;]")) {
                String address = candidate.trim();
                if (!address.isEmpty() && !valid.matcher(address).matches()) {
                    return address;
                }
            }
        }
        return null;
    }

    /** Vrne prvi dvojnik med podanimi seznami prejemnikov. */
    private String findDuplicateAddress(String... raw) {
        Set<String> seen = new HashSet<>();
        for (String field : raw) {
            for (String candidate : field.split("[,;]")) {
                String address = candidate.trim().toLowerCase(Locale.ROOT);
                if (!address.isEmpty() && !seen.add(address)) {
                    return address;
                }
            }
        }
        return null;
    }

    private void requestClose() {
        // The close is queued on the editor so that the draft saved in doClose includes the
        // editor's latest content.
        bodyEditor.queueEditNow(this::doClose);
    }

    private void doClose() {
        if (sending) {
            return;
        }
        if (noDraftBox.isSelected()) {
            deleteDraft();
        } else {
            saveDraftNow();
        }
        // A save that could not be queued leaves draftDirty raised through queueRun, and the
        // dialog then stays open so the content is not lost.
        if (draftDirty && !noDraftBox.isSelected()) {
            return;
        }
        disposeCompose();
    }

    /**
     * The delete runs in the background and its errors are ignored; a draft that was never saved
     * simply does not exist.
     */
    private void deleteDraft() {
        if (draftStore != null) {
            queueRun(() -> {
                try {
                    draftStore.deleteDraft(composeId);
                } catch (IOException ignored) {
                }
            });
        }
    }

    /**
     * Stops the timer and cancels an upload before disposing, so no autosave or worker callback
     * acts on a disposed window. shutdown still runs the saves and deletes already queued.
     */
    private void disposeCompose() {
        if (autosaveTimer != null) {
            autosaveTimer.stop();
        }
        if (uploadWorker != null) {
            uploadWorker.cancel(true);
        }
        bodyEditor.dispose();
        executor.shutdown();
        dispose();
    }

    private void sendScheduled(long sendAt) {
        bodyEditor.queueEdit(() -> doSend(sendAt));
    }

    /**
     * The checks run in a fixed order: address syntax, empty To, encryption keys and key trust,
     * empty subject, duplicates, then a possibly repeated delivery. Trust changes accepted in
     * confirmKeyChanges are saved even if a later check stops the send.
     */
    private void doSend(long sendAt) {
        if (sending || uploadWorker != null || bodyEditor.isBusy() || sendListener == null) {
            return;
        }
        String recipient = toField.getText().trim();
        String subject = subjectField.getText().trim();
        String body = getPlainTextBody();
        // Cc and Bcc are passed untrimmed; findInvalidAddress trims each token itself.
        String invalidAddress = findInvalidAddress(recipient, ccField.getText(), bccField.getText());
        if (invalidAddress != null) {
            Dialogs.showMessage(this, theme,
                    Messages.get("compose.invalid-recipient", invalidAddress),
                    Messages.get("compose.recipient-check-title"));
            return;
        }
        if (recipient.isEmpty()) {
            Dialogs.showMessage(this, theme,
                    Messages.get("compose.no-recipient"),
                    Messages.get("compose.missing-title"));
            return;
        }
        if (encryptRequested) {
            List<String> missingKeys = missingEncryptionKeys();
            if (!missingKeys.isEmpty()) {
                Dialogs.showMessage(this, theme,
                        Messages.get("compose.encrypt.missing", String.join(", ", missingKeys)),
                        Messages.get("compose.encrypt.title"));
                return;
            }
            /* Pri šifriranju uporabnik potrdi spremenjene ali nepreverjene javne ključe. */
            if (!confirmKeyChanges()) {
                return;
            }
        }
        // The empty-subject question can be remembered under the key "compose.empty-subject"; once
        // remembered, askConfirmUnlessRemembered answers without showing it.
        if (subject.isEmpty() && !Dialogs.askConfirmUnlessRemembered(this, theme,
                Messages.get("compose.empty-subject-msg"),
                Messages.get("compose.empty-subject"),
                "compose.empty-subject")) {
            return;
        }
        String duplicateAddress = findDuplicateAddress(recipient, ccField.getText(), bccField.getText());
        if (duplicateAddress != null) {
            Dialogs.showMessage(this, theme,
                    Messages.get("compose.duplicate-recipient", duplicateAddress),
                    Messages.get("compose.duplicate-title"));
            return;
        }
        int fromIndex = fromCombo.getSelectedIndex();
        // With no sender selected, all three sender values are null, and the listener receives
        // them as such.
        String fromId = fromIndex >= 0 && fromIndex < fromIds.size() ? fromIds.get(fromIndex) : null;
        String fromEmail = fromIndex >= 0 && fromIndex < fromAddresses.size() ? fromAddresses.get(fromIndex) : null;
        String fromDisplayName = fromIndex >= 0 && fromIndex < fromNames.size() ? fromNames.get(fromIndex) : null;
        /* Po negotovi dostavi je ponovno pošiljanje mogoče le po potrditvi uporabnika. */
        if (scheduleUncertain && !Dialogs.askYesNo(this, theme,
                Messages.get("scheduled.error.delivery-unknown"),
                Messages.get("compose.retry-uncertain"))) {
            return;
        }
        // Every check has passed, so the uncertain-delivery flag is cleared here and the dialog
        // locks itself before the listener runs; repeated clicks hit the sending guard instead of
        // sending again.
        scheduleUncertain = false;
        sending = true;
        if (addContactBox != null) {
            addContactBox.setEnabled(false);
        }
        bodyEditor.setEditable(false);
        // The button text says scheduling only when sendAt lies in the future; 0 from the Send
        // button always shows the sending text.
        sendButton.setText(sendAt > System.currentTimeMillis()
                ? Messages.get("compose.scheduling") : Messages.get("compose.sending"));
        sendButton.setEnabled(false);
        if (sendOptionsButton != null) {
            sendOptionsButton.setEnabled(false);
        }
        // Recipients enter the recent list as soon as the send is handed off, whether or not
        // delivery later succeeds.
        rememberRecipients(recipient, ccField.getText(), bccField.getText());
        try {
            // The listener gets a copy of the attachment list, so later edits in the dialog do not
            // change what was handed over.
            sendListener.onSend(recipient, ccField.getText().trim(),
                    bccField.getText().trim(), subject, body,
                    new java.util.ArrayList<>(attachments), fromId, fromEmail,
                    fromDisplayName, sendAt, encryptRequested, bodyEditor.getHtml());
        } catch (RuntimeException error) {
            LOG.log(java.util.logging.Level.WARNING,
                    "Sporočila ni bilo mogoče oddati", error);
            completeSend(false);
        }
    }

    /**
     * encryptRequested always follows the checkbox. The label is cleared when encryption is off
     * and otherwise names the recipients that still lack a key.
     */
    private void updateEncryptIndicator() {
        encryptRequested = encryptBox != null && encryptBox.isSelected();
        if (encryptLabel == null) {
            return;
        }
        if (!encryptRequested) {
            encryptLabel.setText("");
            encryptLabel.setToolTipText(null);
            return;
        }
        List<String> missing = missingEncryptionKeys();
        encryptLabel.setForeground(theme.textMuted);
        String text = missing.isEmpty()
                ? Messages.get("compose.encrypt.ready")
                : Messages.get("compose.encrypt.missing", String.join(", ", missing));
        encryptLabel.setText(text);
        encryptLabel.setToolTipText(text);
    }

    /**
     * The key store is read on each call. If it cannot be read, the error is logged at FINE and no
     * address counts as known, so every recipient is reported as missing.
     */
    private List<String> missingEncryptionKeys() {
        List<String> missing = new ArrayList<>();
        java.util.Set<String> known = new java.util.HashSet<>();
        try {
            for (si.bridaren.crypto.Contact contact : CertificateStore
                    .loadContacts(CertificateStore.keyStorePath())) {
                known.add(contact.getAddress());
            }
        } catch (IOException error) {
            LOG.log(java.util.logging.Level.FINE,
                    "Javnih ključev ni bilo mogoče prebrati", error);
        }
        for (String field : new String[]{toField.getText(), ccField.getText(), bccField.getText()}) {
            if (field == null || field.isBlank()) {
                continue;
            }
            try {
                // Each field is parsed leniently; a field that fails to parse is skipped as a
                // whole, and its addresses are not reported as missing.
                for (InternetAddress address : InternetAddress.parse(field, false)) {
                    String normalized = si.bridaren.crypto.Contact.normalizeAddress(address.getAddress());
                    // Normalized addresses are listed once, in the order they first appear across
                    // To, Cc and Bcc.
                    if (!normalized.isEmpty() && !known.contains(normalized) && !missing.contains(normalized)) {
                        missing.add(normalized);
                    }
                }
            } catch (MessagingException ignored) {
            }
        }
        return missing;
    }

    /**
     * Returns only recipients that have a stored, non-blank key which either replaced an earlier
     * key or is not yet trusted. Recipients without a key are left to missingEncryptionKeys.
     */
    private java.util.List<si.bridaren.crypto.Contact> recipientsWithKeys() {
        java.util.List<si.bridaren.crypto.Contact> result = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String field : new String[]{toField.getText(), ccField.getText(), bccField.getText()}) {
            if (field == null || field.isBlank()) {
                continue;
            }
            try {
                for (InternetAddress address : InternetAddress.parse(field, false)) {
                    String normalized = si.bridaren.crypto.Contact.normalizeAddress(address.getAddress());
                    if (normalized.isEmpty() || !seen.add(normalized)) {
                        continue;
                    }
                    si.bridaren.crypto.Contact entry = CertificateStore.findContact(normalized);
                    /* Zajame stike s ključem, ki se je spremenil ali še ni zaupan. */
                    if (entry != null && !entry.getPublicKey().isBlank()
                            && (entry.hasPreviousKey() || !entry.isTrusted())) {
                        result.add(entry);
                    }
                }
            } catch (MessagingException ignored) {
            }
        }
        return result;
    }

    /**
     * Asks once for all listed recipients. A changed key is shown by its new fingerprint. On yes,
     * changed keys are accepted, untrusted keys are marked trusted, and the store is saved once at
     * the end.
     */
    private boolean confirmKeyChanges() {
        java.util.List<si.bridaren.crypto.Contact> unknown = recipientsWithKeys();
        if (unknown.isEmpty()) {
            return true;
        }
        StringBuilder message = new StringBuilder();
        for (si.bridaren.crypto.Contact contact : unknown) {
            boolean changed = contact.hasPreviousKey();
            String fingerprint = changed ? contact.getNewFingerprint() : contact.getFingerprint();
            // Lines are joined with single newlines, so two recipients, one changed and one
            // untrusted, give a two-line question.
            if (!message.isEmpty()) {
                message.append('\n');
            }
            message.append(Messages.get(changed
                            ? "compose.encrypt.key-changed"
                            : "compose.encrypt.key-untrusted",
                    contact.getAddress(), fingerprint));
        }
        if (!Dialogs.askYesNo(this, theme, message.toString().strip(),
                Messages.get("compose.encrypt.confirm-title"))) {
            return false;
        }
        for (si.bridaren.crypto.Contact contact : unknown) {
            if (contact.hasPreviousKey()) {
                CertificateStore.acceptChangedKey(contact.getAddress());
            } else {
                CertificateStore.setTrusted(contact.getAddress(), true);
            }
        }
        CertificateStore.saveStore();
        return true;
    }

    /** Prikaže kontekstni meni s hitrimi možnostmi poznejšega pošiljanja. */
    private void showSendOptionsMenu() {
        if (sending || uploadWorker != null || sendListener == null) {
            return;
        }
        // Every preset is computed from the moment the menu opens, not the moment of the click. A
        // menu opened at 10:00 and clicked at 10:05 for "30 minutes" schedules 10:30.
        long now = System.currentTimeMillis();
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        menu.setBorder(BorderFactory.createLineBorder(theme.border));
        addMenuAction(menu, Messages.get("compose.menu.send-now"), () -> sendButton.doClick());
        addMenuSeparator(menu);
        addMenuAction(menu, Messages.get("compose.menu.in-minutes", 30),
                () -> sendScheduled(now + 30L * 60_000));
        addMenuAction(menu, Messages.get("compose.menu.in-hour"),
                () -> sendScheduled(now + 60L * 60_000));
        addMenuAction(menu, Messages.get("compose.menu.in-hours", 3),
                () -> sendScheduled(now + 3L * 60L * 60_000));
        // 08:00 on the next calendar day in the system time zone, so at 23:50 this is about eight
        // hours away.
        long tomorrowMorning = java.time.LocalDate.now().plusDays(1)
                .atTime(8, 0)
                .atZone(java.time.ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        addMenuAction(menu, Messages.get("compose.menu.tomorrow-8am"),
                () -> sendScheduled(tomorrowMorning));
        addMenuSeparator(menu);
        // A custom time is used only if ScheduleDialog returns a moment still in the future;
        // anything else does nothing.
        addMenuAction(menu, Messages.get("compose.menu.custom"), () -> {
            long selected = ScheduleDialog.choose(this, theme);
            if (selected > System.currentTimeMillis()) {
                sendScheduled(selected);
            }
        });
        menu.show(sendOptionsButton, 0, sendOptionsButton.getHeight());
    }

    private void addMenuAction(JPopupMenu menu, String title, Runnable action) {
        JMenuItem item = new JMenuItem(title);
        item.setForeground(theme.text);
        item.setBackground(theme.surface);
        item.setBorderPainted(false);
        item.addActionListener(event -> action.run());
        menu.add(item);
    }

    private void addMenuSeparator(JPopupMenu menu) {
        javax.swing.JPopupMenu.Separator separator = new javax.swing.JPopupMenu.Separator();
        separator.setForeground(theme.border);
        separator.setBackground(theme.surface);
        menu.add(separator);
    }

    public void completeSend(boolean success) {
        finishSend(success, "");
    }

    /**
     * completeSend unlocks the dialog and writes the generic failure text first; then the
     * uncertain flag is set and the status line is replaced with the delivery-unknown message.
     */
    public void markSendUnknown() {
        completeSend(false);
        scheduleUncertain = true;
        if (statusLabel != null) {
            statusLabel.setText(Messages.get("scheduled.error.delivery-unknown"));
            statusLabel.setToolTipText(statusLabel.getText());
        }
    }

    /**
     * Send and send options are enabled again only when no upload is running. On success the draft
     * is deleted and the window is disposed; on failure the status line shows the error text or a
     * generic message.
     */
    public void finishSend(boolean success, String errorText) {
        sending = false;
        refreshAddContactBox();
        bodyEditor.setEditable(true);
        if (sendButton != null) {
            sendButton.setText(Messages.get("compose.send"));
            sendButton.setEnabled(uploadWorker == null);
        }
        if (sendOptionsButton != null) {
            sendOptionsButton.setEnabled(uploadWorker == null);
        }
        if (success) {
            deleteDraft();
            disposeCompose();
        } else if (statusLabel != null) {
            boolean hasError = errorText != null && !errorText.isBlank();
            statusLabel.setForeground(theme.text);
            statusLabel.setText(hasError
                    ? Messages.get("compose.send-failed-detail", errorText)
                    : Messages.get("compose.send-failed"));
            statusLabel.setToolTipText(statusLabel.getText());
        }
    }

    /**
     * This is a programmatic change, so encryptUserSet is not touched and the automatic rules may
     * still switch encryption on later.
     */
    public void setEncryptRequested(boolean selected) {
        if (encryptBox != null) {
            setEncryptChecked(selected);
        } else {
            encryptRequested = selected;
        }
    }

    /**
     * updatingEncrypt marks the change as automatic for the checkbox's action listener, and the
     * finally block resets it even if setSelected throws.
     */
    private void setEncryptChecked(boolean selected) {
        updatingEncrypt = true;
        try {
            encryptBox.setSelected(selected);
        } finally {
            updatingEncrypt = false;
        }
        updateEncryptIndicator();
    }

    /**
     * Can only turn encryption on, never off. It stops once the user has clicked the box, and it
     * needs a rule match on the subject plus a key for every recipient; with no recipients nothing
     * is missing, so a matching subject alone is enough.
     */
    private void autoEnableEncrypt() {
        if (encryptBox == null || encryptUserSet || encryptBox.isSelected() || subjectField == null) {
            return;
        }
        if (!si.bridaren.config.AutoEncryptRules.matches(
                si.bridaren.config.AutoEncryptRules.loadRules(), subjectField.getText())) {
            return;
        }
        if (!missingEncryptionKeys().isEmpty()) {
            return;
        }
        setEncryptChecked(true);
    }

    /**
     * Contacts load in the background. A failed load leaves an empty list that still counts as
     * loaded, so the picker then shows an empty contact list instead of loading again.
     */
    public void setContactBook(ContactStore store) {
        contactBook = store;
        if (store == null) {
            contacts = List.of();
            contactsLoaded = true;
            refreshAddContactBox();
            return;
        }
        contactsLoaded = false;
        new SwingWorker<List<Contact>, Void>() {
            @Override
            protected List<Contact> doInBackground() throws Exception {
                return store.loadAllContacts();
            }

            @Override
            protected void done() {
                try {
                    contacts = get();
                } catch (Exception error) {
                    contacts = List.of();
                } finally {
                    contactsLoaded = true;
                    refreshAddContactBox();
                }
            }
        }.execute();
    }

    private void refreshAddContactBox() {
        if (addContactBox == null) {
            return;
        }
        java.util.Set<String> known = new java.util.HashSet<>();
        for (Contact contact : contacts) {
            for (String email : contact.getEmails()) {
                known.add(email.strip().toLowerCase(Locale.ROOT));
            }
        }
        boolean hasUnknown = false;
        boolean hasAnyValid = false;
        for (JTextField field : new JTextField[]{toField, ccField, bccField}) {
            for (AddressParser.MailAddress shown : AddressParser.parseAddressList(field.getText())) {
                String email = shown.email().strip().toLowerCase(Locale.ROOT);
                if (!AddressParser.isValidEmail(email)) {
                    continue;
                }
                hasAnyValid = true;
                if (!known.contains(email)) {
                    hasUnknown = true;
                }
            }
        }
        // When every recipient is already known, an earlier tick is undone so no contact is added
        // on send.
        if (!hasUnknown) {
            addContactBox.setSelected(false);
            addContactOnSend = false;
        }
        addContactBox.setEnabled(hasUnknown && !sending);
        addContactBox.setToolTipText(hasAnyValid && !hasUnknown
                ? Messages.get("compose.contacts-already-stored") : null);
    }

    /** Nastavi prejemnika, če naslov ni prazen. */
    public void setToAddress(String address) {
        if (address != null && !address.isBlank()) {
            toField.setText(address);
        }
    }

    /** Napolni prejemnike, zadevo in telo sporočila. */
    public void prefill(String to, java.util.List<String> cc, java.util.List<String> bcc,
                        String subject, String body) {
        // Null arguments become empty fields. The Cc and Bcc rows are shown or hidden to match the
        // new content, in both directions.
        toField.setText(to == null ? "" : to);
        ccField.setText(cc == null ? "" : String.join(", ", cc));
        bccField.setText(bcc == null ? "" : String.join(", ", bcc));
        boolean hasAdvancedRecipients = !ccField.getText().isBlank() || !bccField.getText().isBlank();
        ccRow.setVisible(hasAdvancedRecipients);
        bccRow.setVisible(hasAdvancedRecipients);
        ccToggle.setText("");
        ccToggle.setToolTipText(hasAdvancedRecipients ? Messages.get("compose.hide-cc") : Messages.get("compose.show-cc"));
        subjectField.setText(subject == null ? "" : subject);
        bodyEditor.setContent(body == null ? "" : body);
        bodyEditor.setCaretPosition(0);
        // signatureText is cleared, so the body is treated as containing no signature block; a
        // later sender change cuts at any "-- " delimiter through stripSignature.
        bodyText = body == null ? "" : body;
        signatureText = null;
        // The prefilled content counts as unsaved, so the next autosave tick stores it.
        draftDirty = true;
    }

    /** Nastavi besedilo telesa in doda podpis izbranega pošiljatelja. */
    public void setBody(String body) {
        // The signature is cleared before applySignature, which then appends the current sender's
        // signature to the new body.
        bodyText = body == null ? "" : body;
        signatureText = null;
        bodyEditor.setContent(bodyText);
        draftDirty = true;
        applySignature();
        bodyEditor.setCaretPosition(0);
    }

    /** Nastavi prejemnike za Odgovori vsem. */
    public void setRecipients(java.util.List<String> to, java.util.List<String> cc) {
        toField.setText(to == null ? "" : String.join(", ", to));
        ccField.setText(cc == null ? "" : String.join(", ", cc));
        // The Cc and Bcc rows are revealed only when Cc has content; an empty Cc leaves their
        // visibility unchanged.
        if (!ccField.getText().isBlank()) {
            ccRow.setVisible(true);
            bccRow.setVisible(true);
            ccToggle.setText("");
            ccToggle.setToolTipText(Messages.get("compose.hide-cc"));
        }
        modeLabel.setText(Messages.get("compose.mode.reply-all"));
        setTitle(Messages.get("compose.title.reply-all"));
    }

    public void setSendListener(SendListener sendListener) {
        // The listener is replaced on every call, but the extra dirty listener on To, subject and
        // body is added only the first time.
        this.sendListener = sendListener;
        if (bodyListener != null) {
            return;
        }
        bodyListener = new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                markDirty();
            }
        };
        toField.getDocument().addDocumentListener(bodyListener);
        subjectField.getDocument().addDocumentListener(bodyListener);
        bodyEditor.getDocument().addDocumentListener(bodyListener);
    }

    /** Nastavi samo identitete pošiljateljev, brez aliasov in podpisov. */
    public void setSenders(java.util.List<MailAccount> senders, String selectedId) {
        // Passing empty alias and signature lists means no signature is appended.
        setSenderChoices(senders, java.util.List.of(), java.util.List.of(), selectedId);
    }

    /** Pripravi posredovanje enega sporočila. */
    public void setForwardedMessage(MailMessage message) {
        if (message != null) {
            setForwardedMessages(List.of(message));
        }
    }

    /** Pripravi posredovanje enega ali več sporočil. */
    public void setForwardedMessages(java.util.List<MailMessage> source) {
        // The header and title switch to forward mode before the subject and body are built; null
        // or empty input changes nothing.
        if (source == null || source.isEmpty()) {
            return;
        }
        modeLabel.setText(Messages.get("compose.forward"));
        setTitle(Messages.get("compose.forward"));
        // One message keeps its stripped subject; several use the compose.forwarding-count
        // message. The Fwd prefix is skipped when the text already starts with "fwd:" in any case.
        String rawSubject = source.size() == 1
                ? (source.get(0).subject() == null ? "" : source.get(0).subject().strip())
                : Messages.get("compose.forwarding-count", source.size());
        if (!rawSubject.toLowerCase(Locale.ROOT).startsWith("fwd:")) {
            rawSubject = Messages.get("compose.fwd-prefix", rawSubject);
        }
        subjectField.setText(rawSubject);
        StringBuilder body = new StringBuilder("\n\n");
        for (int index = 0; index < source.size(); index++) {
            MailMessage original = source.get(index);
            if (index > 0) {
                body.append("\n\n");
            }
            String plain = original.plainBody();
            // An empty plain body falls back to HTML turned into text, and then to the
            // compose.empty-message text, so every forwarded message has a body.
            if ((plain == null || plain.isBlank()) && original.htmlBody() != null) {
                plain = HtmlSanitizer.toPlainText(original.htmlBody());
            }
            if (plain == null || plain.isBlank()) {
                plain = Messages.get("compose.empty-message");
            }
            // The separator gets "i/n" only when several messages are forwarded, so the second of
            // three shows "2/3"; To and Cc lines appear only when the original has them.
            body.append(Messages.get("compose.forward-separator",
                    source.size() > 1 ? (index + 1) + "/" + source.size() : ""))
                    .append('\n');
            body.append(Messages.get("compose.forward-from")).append(original.senderAddress()).append('\n');
            if (original.recipients() != null && original.recipients().length > 0) {
                body.append(Messages.get("compose.forward-to"))
                        .append(String.join(", ", original.recipients())).append('\n');
            }
            if (original.copyRecipients() != null && original.copyRecipients().length > 0) {
                body.append(Messages.get("compose.forward-cc"))
                        .append(String.join(", ", original.copyRecipients())).append('\n');
            }
            body.append(Messages.get("compose.forward-subject"))
                    .append(original.subject() == null ? "" : original.subject()).append("\n\n")
                    .append(plain.strip()).append("\n"
                            + Messages.get("compose.forward-end"));
            // The original attachments are appended to the current list without the size limits
            // that startUpload applies.
            attachments.addAll(original.attachments());
        }
        refreshAttachmentList();
        bodyText = body.toString();
        signatureText = null;
        bodyEditor.setContent(bodyText);
        bodyEditor.setCaretPosition(0);
    }

    /** Nastavi možnosti pošiljatelja: identitete, aliase in podpise. */
    public void setSenderChoices(java.util.List<MailAccount> senders,
                                 java.util.List<Receipt> receipts,
                                 java.util.List<Signature2> signatures,
                                 String selectedId) {
        // Copies of the given lists are stored, so later changes made by the caller do not change
        // the menu.
        identities = new java.util.ArrayList<>(senders);
        aliases = new java.util.ArrayList<>(receipts);
        this.signatures = new java.util.ArrayList<>(signatures);
        populateFromMenu(selectedId);
    }

    /** Polni meni pošiljatelja: najprej identitete, nato aliasi. */
    private void populateFromMenu(String selectedId) {
        // The combo and its three parallel lists are cleared and refilled together, so item i
        // always matches entry i in each list.
        fromCombo.removeAllItems();
        fromAddresses.clear();
        fromNames.clear();
        fromIds.clear();
        // With no selectedId match the first entry stays selected; a later match overrides an
        // earlier one.
        int selectedIndex = 0;
        for (int i = 0; i < identities.size(); i++) {
            MailAccount identity = identities.get(i);
            String label = identity.name().isBlank()
                    ? identity.email()
                    : identity.name() + "  <" + identity.email() + ">";
            fromCombo.addItem(label);
            fromAddresses.add(identity.email());
            fromNames.add(identity.name());
            fromIds.add(identity.id());
            if (selectedId != null && selectedId.equals(identity.id())) {
                selectedIndex = fromCombo.getItemCount() - 1;
            }
        }
        for (int i = 0; i < aliases.size(); i++) {
            Receipt alias = aliases.get(i);
            /* Vodilni znak loči alias od osebnih identitet v skupnem izbirniku. */
            String label = "🏷  "
                    + (alias.getCategory().isBlank() ? alias.getValue()
                    : alias.getCategory() + "  <" + alias.getValue() + ">");
            fromCombo.addItem(label);
            fromAddresses.add(alias.getValue());
            fromNames.add(alias.getCategory());
            // For an alias row the id list holds getDetail(), while selection compares selectedId
            // with getId(); findSignatureFor receives the getDetail() value as accountId.
            fromIds.add(alias.getDetail());
            if (selectedId != null && selectedId.equals(alias.getId())) {
                selectedIndex = fromCombo.getItemCount() - 1;
            }
        }
        // A disabled or empty combo ends with no selection, and no signature is applied.
        if (!fromCombo.isEnabled() || fromCombo.getItemCount() == 0) {
            fromCombo.setSelectedIndex(-1);
            return;
        }
        if (selectedIndex < fromCombo.getItemCount()) {
            fromCombo.setSelectedIndex(selectedIndex);
        }
        applySignature();
    }

    private void onFromChanged() {
        if (bodyEditor != null) {
            bodyEditor.queueEdit(this::applySignature);
        }
    }

    /** Vstavi podpis izbranega pošiljatelja in zamenja prejšnji podpis. */
    private void applySignature() {
        int index = fromCombo.getSelectedIndex();
        if (index < 0) {
            return;
        }
        String signature = findSignatureFor(
                index < fromIds.size() ? fromIds.get(index) : null,
                index < fromAddresses.size() ? fromAddresses.get(index) : null);
        String current = bodyEditor.getText();
        String base;
        if (signatureText != null && !signatureText.isBlank()) {
            base = textBeforeSignature(current, signatureText);
        } else if (signature != null && !signature.isBlank()) {
            // With no remembered signature, repeated copies of the new signature are removed
            // first; if none were removed, the body is cut at its last "-- " delimiter instead.
            String trimmed = removeSignatureSuffix(current, signature);
            base = trimmed.equals(current) ? stripSignature(current) : trimmed;
        } else {
            base = stripSignature(current);
        }
        bodyText = base;
        if (signature != null && !signature.isBlank()) {
            signatureText = signature;
            // The signature is always appended as blank line, "-- " line, then text.
            // stripSignature and textBeforeSignature look for this same form.
            bodyEditor.setContent(base + "\n\n-- \n"
                    + signature);
        } else {
            signatureText = null;
            bodyEditor.setContent(base);
        }
        bodyEditor.setCaretPosition(0);
    }

    /** Najdi podpis, najprej po aliasu, nato po identiteti računa. */
    private String findSignatureFor(String accountId, String fromAddress) {
        // Alias signatures win: a signature attached to an alias whose address exactly equals the
        // sender address is returned before any signature attached to the account id. Returns null
        // when neither matches.
        if (fromAddress != null) {
            for (Signature2 signature : signatures) {
                for (Receipt alias : aliases) {
                    if (fromAddress.equals(alias.getValue()) && signature.matches(alias.getId())) {
                        return signature.getText();
                    }
                }
            }
        }
        for (Signature2 signature : signatures) {
            if (signature.matches(accountId)) {
                return signature.getText();
            }
        }
        return null;
    }

    /**
     * Izvrzi prejšnji podpis iz osnutka, da preprečimo kopičenje ob večkratnem
     * menjavanju pošiljatelja.
     */
    private static String stripSignature(String body) {
        if (body == null) {
            return null;
        }
        // Only the last delimiter counts: "A\n\n-- \nB\n\n-- \nC" becomes "A\n\n-- \nB". A body
        // that starts with "-- \n" has no text before it and becomes "".
        int standardIndex = body.lastIndexOf("\n\n-- \n");
        if (standardIndex >= 0) {
            return body.substring(0, standardIndex);
        }
        return body.startsWith("-- \n") ? "" : body;
    }

    /** Odstrani vse ponovitve podanega podpisa z zaključka telesa. */
    private static String removeSignatureSuffix(String body, String signature) {
        if (body == null || signature == null || signature.isBlank()) {
            return body;
        }
        String marker = "\n\n-- \n" + signature;
        String value = body;
        // The loop removes every trailing copy: "Hi\n\n-- \nS\n\n-- \nS" with signature "S"
        // becomes "Hi".
        while (value.endsWith(marker)) {
            value = value.substring(0, value.length() - marker.length());
        }
        return value;
    }

    /** Odstrani podpis s konca telesa in vrne besedilo pred njim. */
    private String textBeforeSignature(String body, String signature) {
        if (body == null || signature == null || signature.isBlank()) {
            return body;
        }
        String trimmed = signature.strip();
        // Any "-- " delimiter wins, whatever follows it. The later searches for the signature text
        // itself run only when the body has no delimiter at all, for example "Hi\nBest, Ana" with
        // signature "Best, Ana" is cut at the single newline and gives "Hi".
        int initialIndex = body.lastIndexOf("\n\n-- \n");
        if (initialIndex >= 0) {
            return body.substring(0, initialIndex);
        }
        int generatedIndex = body.lastIndexOf("\n\n-- \n" + trimmed);
        if (generatedIndex >= 0) {
            return body.substring(0, generatedIndex);
        }
        int fallbackIndex = body.lastIndexOf("\n\n" + trimmed);
        if (fallbackIndex >= 0) {
            return body.substring(0, fallbackIndex);
        }
        int finalIndex = body.lastIndexOf("\n" + trimmed);
        if (finalIndex >= 0) {
            return body.substring(0, finalIndex);
        }
        // The last resort cuts a signature that ends the body without any newline before it and
        // strips the rest, so "Thanks Ana" with signature "Ana" gives "Thanks".
        if (body.strip().endsWith(trimmed)) {
            return body.substring(0, body.length() - trimmed.length()).strip();
        }
        return body;
    }

    private String getPlainTextBody() {
        String html = bodyEditor.getHtml();
        // The text that is sent comes from the HTML when the editor has it, and the signature
        // stays included, unlike getPlainBody.
        return html == null ? bodyEditor.getText() : si.bridaren.mail.HtmlSanitizer.toPlainText(html);
    }

    /** Vrne id izbrane identitete ali null, če pošiljatelj ni izbran. */
    public String getSelectedFromId() {
        int index = fromCombo.getSelectedIndex();
        return index >= 0 && index < fromIds.size() ? fromIds.get(index) : null;
    }

    private void chooseAttachments() {
        if (sending || uploadWorker != null) {
            return;
        }
        JFileChooser fileChooser = new si.bridaren.ui.ThemedFileChooser(theme);
        fileChooser.setDialogTitle(Messages.get("compose.choose-attachment"));
        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] selectedFiles = fileChooser.getSelectedFiles();
        // When the multi-selection array is empty, the chooser's single selected file is used
        // instead.
        if (selectedFiles == null || selectedFiles.length == 0) {
            File single = fileChooser.getSelectedFile();
            if (single == null) {
                return;
            }
            selectedFiles = new File[]{single};
        }
        startUpload(selectedFiles);
    }

    /** Nalaga izbrane datoteke v ozadju in pusti okno odzivno. */
    private void startUpload(File[] files) {
        JPanel progressRow = new JPanel(new BorderLayout(8, 0));
        progressRow.setOpaque(true);
        progressRow.setBackground(theme.surface);
        progressRow.setBorder(BorderFactory.createCompoundBorder(
                new si.bridaren.ui.RoundedBorder(theme.border, 10),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        // The bar counts files, not bytes: it runs from 0 to the number of chosen files and moves
        // one step per file, whether or not that file loaded.
        JProgressBar progress = new JProgressBar(0, files.length);
        progress.setIndeterminate(false);
        progress.setForeground(theme.caret);
        progress.setBackground(theme.fieldBackground);
        JButton cancelUpload = new si.bridaren.ui.ThemedButton(Messages.get("compose.cancel"), theme, false);
        String label = files.length == 1
                ? Messages.get("compose.uploading", files[0].getName())
                : Messages.get("compose.uploading-many", files.length);
        progressRow.add(new JLabel(label), BorderLayout.WEST);
        progressRow.add(progress, BorderLayout.CENTER);
        progressRow.add(cancelUpload, BorderLayout.EAST);
        attachmentPanel.add(progressRow);
        attachmentPanel.revalidate();
        attachmentPanel.repaint();
        updateAttachmentArea();
        // The running total starts from the attachments already in the list, so the 50 MB limit
        // covers old and new files together.
        long alreadyAttached = attachments.stream()
                .mapToLong(Attachment::getSizeBytes).sum();
        sendButton.setEnabled(false);
        /* Prva napaka pri branju datotek se prikaže po koncu nalaganja. */
        uploadWorker = new SwingWorker<>() {
            private String firstErrorMessage;

            @Override
            protected List<Attachment> doInBackground() throws IOException {
                java.util.List<Attachment> loaded = new java.util.ArrayList<>();
                long total = alreadyAttached;
                for (int index = 0; index < files.length && !isCancelled(); index++) {
                    File file = files[index];
                    try {
                        long size = java.nio.file.Files.size(file.toPath());
                        if (size > ATTACHMENT_MAX_BYTES) {
                            throw new IOException(
                                    Messages.get("compose.attachment-too-large"));
                        }
                        // Example: with 40 MB attached, a 12 MB file would reach 52 MB, so it is
                        // rejected, and the files after it are still tried.
                        if (total + size > TOTAL_ATTACHMENT_MAX_BYTES) {
                            throw new IOException(
                                    Messages.get("compose.total-too-large"));
                        }
                        /* Branje je omejeno še enkrat, če se datoteka med preverjanjem
                         velikosti in branjem poveča. */
                        int limit = (int) Math.min(ATTACHMENT_MAX_BYTES,
                                TOTAL_ATTACHMENT_MAX_BYTES - total);
                        byte[] content = LimitedStreams.readLimited(
                                java.nio.file.Files.newInputStream(file.toPath()), limit);
                        String contentType = java.nio.file.Files.probeContentType(file.toPath());
                        // probeContentType returns null when it cannot tell the type, and such
                        // files are sent as generic binary data.
                        if (contentType == null) {
                            contentType = "application/octet-stream";
                        }
                        loaded.add(new Attachment(file.getName(), contentType,
                                content.length, content));
                        total += content.length;
                    } catch (IOException error) {
                        /* Zapomni si samo prvo napako. */
                        if (firstErrorMessage == null) {
                            firstErrorMessage = describeFailure(error);
                        }
                    }
                    publish(index + 1);
                }
                return loaded;
            }

            @Override
            protected void process(List<Integer> processed) {
                // Several published values may arrive in one batch; only the newest matters for
                // the bar.
                if (!processed.isEmpty()) {
                    progress.setValue(processed.get(processed.size() - 1));
                }
            }

            @Override
            protected void done() {
                attachmentPanel.remove(progressRow);
                attachmentPanel.revalidate();
                attachmentPanel.repaint();
                updateAttachmentArea();
                try {
                    // A cancelled upload or a closed window throws away the loaded files; the
                    // finally block still clears uploadWorker.
                    if (isCancelled() || !isDisplayable()) {
                        return;
                    }
                    List<Attachment> loaded = get();
                    int added = 0;
                    for (Attachment candidate : loaded) {
                        // A candidate counts as a duplicate when its file name matches an
                        // existing one ignoring case and the sizes are equal. Such files are
                        // dropped quietly, and a message appears only when every loaded file was a
                        // duplicate.
                        if (attachments.stream().anyMatch(existing ->
                                existing.getFileName().equalsIgnoreCase(candidate.getFileName())
                                        && existing.getSizeBytes() == candidate.getSizeBytes())) {
                            continue;
                        }
                        attachments.add(candidate);
                        added++;
                    }
                    // Only actually added files mark the draft dirty; a batch of duplicates leaves
                    // the draft untouched.
                    if (added > 0) {
                        markDirty();
                        refreshAttachmentList();
                    }
                    if (firstErrorMessage != null) {
                        Dialogs.showMessage(ComposeDialog.this,
                                theme, Messages.get("compose.attachment-failed",
                                        firstErrorMessage),
                                Messages.get("compose.error"));
                    } else if (added == 0 && !loaded.isEmpty()) {
                        Dialogs.showMessage(ComposeDialog.this,
                                theme, Messages.get("compose.duplicate-attachment"),
                                Messages.get("compose.duplicate-attachment-title"));
                    }
                } catch (Exception error) {
                    if (isCancelled()) {
                        return;
                    }
                    LOG.log(java.util.logging.Level.WARNING,
                            "Priloge ni bilo mogoče dodati", error);
                    Dialogs.showMessage(ComposeDialog.this,
                            theme,
                            Messages.get("compose.attachment-failed", describeFailure(error)),
                            Messages.get("compose.error"));
                } finally {
                    // Runs on every path, so send becomes available again after any upload unless
                    // a send is already running.
                    uploadWorker = null;
                    sendButton.setEnabled(!sending);
                }
            }
        };
        // cancel(true) may interrupt the worker thread, and the loop also stops between files once
        // isCancelled() is true.
        cancelUpload.addActionListener(event -> uploadWorker.cancel(true));
        uploadWorker.execute();
    }

    /**
     * Returns the first message in the cause chain that Messages.hasKey accepts, starting with the
     * error itself; otherwise the generic attachment failure text.
     */
    private static String describeFailure(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            if (Messages.hasKey(cursor.getMessage())) {
                return cursor.getMessage();
            }
            cursor = cursor.getCause();
        }
        return Messages.get("compose.attachment-failed-generic");
    }

    private void refreshAttachmentList() {
        // All rows are rebuilt. Each remove button keeps the index it had when built, which stays
        // correct because every removal rebuilds the whole list.
        attachmentPanel.removeAll();
        for (int index = 0; index < attachments.size(); index++) {
            Attachment attachment = attachments.get(index);
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setOpaque(true);
            row.setBackground(theme.surface);
            row.setBorder(BorderFactory.createCompoundBorder(
                    new si.bridaren.ui.RoundedBorder(theme.border, 10),
                    BorderFactory.createEmptyBorder(3, 8, 3, 5)));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
            JLabel name = new JLabel("  " + attachment.getFileName()
                    + "  ·  " + attachment.formatSize());
            name.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
            name.setForeground(theme.textMuted);
            row.add(name, BorderLayout.CENTER);
            si.bridaren.ui.ThemedButton remove =
                    new si.bridaren.ui.ThemedButton("✕", theme, false);
            int removeIndex = index;
            remove.setToolTipText(Messages.get("compose.remove-attachment-tip"));
            remove.setFixedSize(30, 30);
            remove.addActionListener(event -> {
                attachments.remove(removeIndex);
                markDirty();
                refreshAttachmentList();
            });
            row.add(remove, BorderLayout.EAST);
            attachmentPanel.add(row);
        }
        attachmentPanel.revalidate();
        attachmentPanel.repaint();
        updateAttachmentArea();
    }

    /* Seznam prilog je omejen na tri vidne vrstice, da ne odrine urejevalnika telesa. */
    private void updateAttachmentArea() {
        if (attachmentScroll == null) {
            return;
        }
        // The count includes upload progress rows. Five rows show three at scale(40) each plus
        // scale(4), and the rest scroll.
        int count = attachmentPanel.getComponentCount();
        if (count == 0) {
            attachmentScroll.setVisible(false);
        } else {
            int visibleRows = Math.min(count, 3);
            int height = visibleRows * UiStyles.scale(40) + UiStyles.scale(4);
            attachmentScroll.setPreferredSize(new Dimension(0, height));
            attachmentScroll.setVisible(true);
        }
        revalidate();
        repaint();
    }

    private JTextField createRecipientField() {
        JTextField field = createTextField();
        field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            /* Zaščita pred rekurzivnim odpiranjem izbirnika. */
            private boolean openingPicker;

            // While a picker is open, typing only re-filters it. The field == toField test is
            // evaluated when the text changes, after the constructor has assigned toField, so only
            // the To field opens the picker by itself.
            private void onTextChanged() {
                if (field.getClientProperty(PICKER_REFRESH_KEY)
                        instanceof Runnable refresh) {
                    refresh.run();
                    return;
                }
                if (field == toField && !openingPicker && field.isShowing()
                        && field.isFocusOwner()
                        && contactBook != null && !field.getText().isBlank()) {
                    // The flag keeps a document event raised while the picker opens from opening
                    // it a second time.
                    openingPicker = true;
                    try {
                        openContactPicker(field);
                    } finally {
                        openingPicker = false;
                    }
                }
            }

            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent event) {
                onTextChanged();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent event) {
                onTextChanged();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent event) {
                onTextChanged();
            }
        });
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent event) {
                /* Zapiranje se odloži, da se klik v izbirnik ne šteje kot
                 odhod fokusa. */
                javax.swing.SwingUtilities.invokeLater(() -> {
                    // The picker is closed only if it is still shown and the focus did not move
                    // into it.
                    if (field.getClientProperty(RECIPIENT_POPUP_KEY) instanceof JPopupMenu popup
                            && popup.isVisible()) {
                        java.awt.Component focusOwner =
                                java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                        .getFocusOwner();
                        if (focusOwner == null
                                || !javax.swing.SwingUtilities.isDescendingFrom(focusOwner, popup)) {
                            closePicker(field);
                        }
                    }
                });
            }
        });
        return field;
    }

    private static void appendRecipient(JTextField field, String email) {
        String value = field.getText();
        int separator = Math.max(value.lastIndexOf(','), value.lastIndexOf(';'));
        String prefix = separator >= 0 ? value.substring(0, separator + 1) + " " : "";
        field.setText(prefix + email + ", ");
    }

    private static String currentRecipientToken(JTextField field) {
        String value = field.getText();
        // With no separator lastIndexOf gives -1 and the +1 makes the whole stripped text the
        // token.
        return value.substring(Math.max(value.lastIndexOf(','), value.lastIndexOf(';')) + 1).strip();
    }

    /**
     * Returns null when no contact book is set or the dialog is cancelled or yields nothing. A
     * saved contact joins the local list at once, is stored in the background, and its primary
     * email is added to the field.
     */
    private Contact addContactFromPicker(JTextField recipientField, String email) {
        if (contactBook == null) {
            Dialogs.showMessage(this, theme,
                    Messages.get("compose.contacts-unavailable"), Messages.get("compose.error"));
            return null;
        }
        ContactDialog dialog = new ContactDialog(this, theme, newContactFrom(email));
        dialog.setVisible(true);
        if (!dialog.isSaved()) {
            return null;
        }
        Contact contact = dialog.buildContact();
        if (contact == null) {
            return null;
        }
        List<Contact> nextContacts = new ArrayList<>(contacts);
        nextContacts.add(contact);
        contacts = nextContacts;
        contactsLoaded = true;
        refreshAddContactBox();
        queueRun(() -> {
            try {
                contactBook.saveContact(contact);
            } catch (IOException error) {
                LOG.log(java.util.logging.Level.WARNING,
                        "Novega kontakta ni bilo mogoče shraniti", error);
            }
        });
        String contactEmail = contact.primaryEmail();
        if (contactEmail != null && !contactEmail.isBlank()) {
            appendRecipient(recipientField, contactEmail);
        }
        return contact;
    }

    /**
     * Takes a freshly created Contact for its id and default values and sets the email list to the
     * one stripped address, or an empty list when the address is blank.
     */
    private static Contact newContactFrom(String email) {
        Contact shape = Contact.create();
        String primaryEmail = email == null ? "" : email.strip();
        return new Contact(shape.getId(), "", "", "", "",
                primaryEmail.isEmpty() ? List.of() : List.of(primaryEmail),
                shape.getWebsites(), shape.getAddresses(), shape.getPhones(),
                shape.getTimeZone(), shape.getDates(), shape.getNotes(),
                shape.getCompany(), shape.getJobTitle(), shape.getDepartment(),
                shape.getCustomField1(), shape.getCustomField2(), shape.getCustomField3(),
                shape.getCustomField4(), shape.getAvatarPath(), shape.getCreatedAt(),
                shape.getUpdatedAt());
    }

    /**
     * The close hook runs even when no popup is registered, so leftover picker bindings are always
     * removed.
     */
    private void closePicker(JTextField field) {
        if (field.getClientProperty(RECIPIENT_POPUP_KEY) instanceof JPopupMenu popup) {
            popup.setVisible(false);
            field.putClientProperty(RECIPIENT_POPUP_KEY, null);
        }
        runPickerCloseHook(field);
    }

    private void closePopup(JTextField field, JPopupMenu popup) {
        popup.setVisible(false);
        // Only the popup still registered on the field clears the properties, so an older popup
        // closing late cannot remove the bindings of a newer one.
        if (field.getClientProperty(RECIPIENT_POPUP_KEY) == popup) {
            field.putClientProperty(RECIPIENT_POPUP_KEY, null);
            runPickerCloseHook(field);
        }
    }

    private static void runPickerCloseHook(JTextField field) {
        Object hook = field.getClientProperty(PICKER_CLOSE_KEY);
        /* Najprej počisti lastnosti izbirnika, nato odstrani njegove bližnjice. */
        field.putClientProperty(PICKER_REFRESH_KEY, null);
        field.putClientProperty(PICKER_CLOSE_KEY, null);
        if (hook instanceof Runnable close) {
            close.run();
        }
    }

    private void rememberRecipients(String... raw) {
        java.util.List<String> updated = new java.util.ArrayList<>();
        for (String recent : recents) {
            if (!updated.contains(recent)) {
                updated.add(recent);
            }
        }
        // Each valid address is lowercased and moved to the front. With recents [a, b, c] and a
        // send to c and d, the list becomes [c, a, b] and then [d, c, a, b].
        for (String field : raw) {
            for (AddressParser.MailAddress address : AddressParser.parseAddressList(field)) {
                String email = address.email().toLowerCase(Locale.ROOT);
                if (!email.isBlank() && AddressParser.isValidEmail(email)) {
                    updated.remove(email);
                    updated.add(0, email);
                }
            }
        }
        if (updated.size() > MAX_RECENT_RECIPIENTS) {
            updated = new java.util.ArrayList<>(updated.subList(0, MAX_RECENT_RECIPIENTS));
        }
        recents.clear();
        recents.addAll(updated);
        // The background writer gets an immutable copy, so later changes to recents do not alter
        // what it writes.
        java.util.List<String> snapshot = java.util.List.copyOf(recents);
        queueRun(() -> {
            try {
                AccountStore.saveRecents(recentsPath, snapshot);
            } catch (IOException ignored) {
            }
        });
    }

    private void openContactPicker(JTextField target) {
        if (contactBook == null) {
            Dialogs.showMessage(this, theme,
                    Messages.get("compose.contacts-unavailable"), Messages.get("compose.error"));
            return;
        }
        // Any earlier picker on this field is closed first, so only one popup and one set of
        // bindings exist at a time.
        closePicker(target);
        if (contactsLoaded) {
            showPicker(target, contacts);
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<List<Contact>, Void>() {
            @Override
            protected List<Contact> doInBackground() throws Exception {
                return contactBook.loadAllContacts();
            }

            @Override
            protected void done() {
                setCursor(Cursor.getDefaultCursor());
                try {
                    // A failed load leaves contactsLoaded unchanged, so the next attempt loads
                    // again instead of showing an empty list.
                    contacts = get();
                    contactsLoaded = true;
                    showPicker(target, contacts);
                } catch (Exception error) {
                    LOG.log(java.util.logging.Level.WARNING,
                            "Kontaktov ni bilo mogoče naložiti", error);
                    Dialogs.showMessage(ComposeDialog.this, theme,
                            Messages.get("compose.contacts-load-failed"), Messages.get("compose.error"));
                }
            }
        }.execute();
    }

    private void showPicker(JTextField target, List<Contact> source) {
        if (!isDisplayable()) {
            return;
        }
        java.util.List<PickerEntry> allContacts = new java.util.ArrayList<>();
        java.util.Set<String> contactAddresses = new java.util.HashSet<>();
        for (Contact entry : source) {
            // Contacts without a primary email are skipped. The search text joins names, company
            // and all emails in lowercase, so typing a secondary address still finds the contact.
            if (entry.primaryEmail() == null || entry.primaryEmail().isBlank()) {
                continue;
            }
            String email = entry.primaryEmail().strip();
            /* Vsak naslov se prikaže le enkrat; stiki imajo prednost pred
             * nedavnimi prejemniki. */
            contactAddresses.add(email.toLowerCase(Locale.ROOT));
            String searchText = (entry.fullName() + " "
                    + entry.resolveDisplayName() + " " + entry.getCompany()
                    + " " + email + " "
                    + String.join(" ", entry.getEmails())).toLowerCase(Locale.ROOT);
            allContacts.add(new PickerEntry(email,
                    entry.resolveDisplayName() + "   <" + email + ">",
                    searchText, false));
        }
        java.util.List<PickerEntry> allRecent = new java.util.ArrayList<>();
        for (String recent : recents) {
            if (recent == null || recent.isBlank()) {
                continue;
            }
            String email = recent.strip();
            // A recent address that matches a contact address, ignoring case, is not shown again,
            // so contacts take precedence.
            if (!contactAddresses.add(email.toLowerCase(Locale.ROOT))) {
                continue;
            }
            allRecent.add(new PickerEntry(email, email,
                    email.toLowerCase(Locale.ROOT), false));
        }

        DefaultListModel<PickerEntry> model = new DefaultListModel<>();
        JList<PickerEntry> suggestions = new JList<>(model);
        suggestions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        suggestions.setFont(BODY_FONT);
        suggestions.setBackground(theme.surface);
        suggestions.setForeground(theme.text);
        suggestions.setSelectionBackground(theme.separator);
        suggestions.setSelectionForeground(theme.caret);
        suggestions.setCellRenderer(new PlainListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value,
                                                                   int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof PickerEntry entry && entry.isSeparator()) {
                    setText("");
                    setBackground(theme.surface);
                    setForeground(theme.surface);
                    setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border),
                            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
                    return this;
                }
                if (value instanceof PickerEntry entry) {
                    setText(entry.label());
                    setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
                }
                if (!selected) {
                    setBackground(theme.surface);
                    setForeground(theme.text);
                }
                return this;
            }
        });

        JScrollPane scroller = new JScrollPane(suggestions);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.setOpaque(false);
        scroller.getViewport().setBackground(theme.surface);
        scroller.getViewport().setOpaque(true);
        /* Višina sledi številu vnosov, omejena med 90 in 280 točkami. */
        scroller.setPreferredSize(new Dimension(380,
                Math.max(90, Math.min(280,
                        (allContacts.size() + allRecent.size() + 1) * 26 + 6))));
        UiStyles.styleScrollPane(scroller, theme);
        JLabel emptyState = new JLabel(Messages.get("compose.contact-no-matches"), SwingConstants.CENTER);
        emptyState.setForeground(theme.textMuted);
        emptyState.setFont(SMALL_FONT);
        emptyState.setPreferredSize(new Dimension(380, 90));
        JPanel content = new JPanel(new CardLayout());
        content.setOpaque(true);
        content.setBackground(theme.surface);
        content.add(scroller, "list");
        content.add(emptyState, "empty");

        JPopupMenu popup = new JPopupMenu();
        // A non-focusable popup leaves the keyboard focus in the text field, so typing keeps
        // filtering the list while it is open.
        popup.setFocusable(false);
        popup.setOpaque(true);
        popup.setBackground(theme.surface);
        popup.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        popup.setLayout(new java.awt.BorderLayout());
        popup.add(content, java.awt.BorderLayout.CENTER);
        target.putClientProperty(RECIPIENT_POPUP_KEY, popup);

        // Matching is a lowercase substring test on the token being typed; an empty token shows
        // everything. Contacts come first, and the separator appears only when both groups have
        // matches.
        Runnable refresh = () -> {
            String query = currentRecipientToken(target).toLowerCase(Locale.ROOT);
            java.util.List<PickerEntry> contactMatches = new java.util.ArrayList<>();
            for (PickerEntry entry : allContacts) {
                if (query.isEmpty() || entry.searchText().contains(query)) {
                    contactMatches.add(entry);
                }
            }
            java.util.List<PickerEntry> recentMatches = new java.util.ArrayList<>();
            for (PickerEntry entry : allRecent) {
                if (query.isEmpty() || entry.searchText().contains(query)) {
                    recentMatches.add(entry);
                }
            }
            model.clear();
            // An empty contact book and empty recents show a different message than a query that
            // simply matches nothing.
            if (allContacts.isEmpty() && allRecent.isEmpty()) {
                emptyState.setText(Messages.get("compose.contacts-book-empty"));
                ((CardLayout) content.getLayout()).show(content, "empty");
                return;
            }
            for (PickerEntry entry : contactMatches) {
                model.addElement(entry);
            }
            if (!contactMatches.isEmpty() && !recentMatches.isEmpty()) {
                model.addElement(PickerEntry.separator());
            }
            for (PickerEntry entry : recentMatches) {
                model.addElement(entry);
            }
            if (model.isEmpty()) {
                emptyState.setText(Messages.get("compose.contact-no-matches"));
                ((CardLayout) content.getLayout()).show(content, "empty");
            } else {
                selectFirstSelectable(suggestions, model);
                ((CardLayout) content.getLayout()).show(content, "list");
            }
        };
        // Separator rows cannot be chosen. The popup closes before the address is added, and focus
        // returns to the field.
        Runnable choose = () -> {
            PickerEntry selected = suggestions.getSelectedValue();
            if (selected == null || selected.isSeparator()) {
                return;
            }
            closePopup(target, popup);
            target.requestFocusInWindow();
            if (!selected.address().isBlank()) {
                appendRecipient(target, selected.address());
            }
        };
        suggestions.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseReleased(java.awt.event.MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event) && suggestions.getSelectedValue() != null) {
                    choose.run();
                }
            }
        });
        // These bindings go on the field's own WHEN_FOCUSED map, which Swing checks before the
        // window's bindings, so Escape, Enter and the arrow keys act on the picker while the field
        // has focus.
        InputMap inputMap = target.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap actionMap = target.getActionMap();
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
        KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        String closeName = "contact-picker-close";
        String downName = "contact-picker-next";
        String upName = "contact-picker-previous";
        String enterName = "contact-picker-choose";
        inputMap.put(escape, closeName);
        inputMap.put(down, downName);
        inputMap.put(up, upName);
        inputMap.put(enter, enterName);
        actionMap.put(closeName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                closePopup(target, popup);
                target.requestFocusInWindow();
            }
        });
        actionMap.put(downName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                moveSelection(suggestions, model, 1);
            }
        });
        actionMap.put(upName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                moveSelection(suggestions, model, -1);
            }
        });
        actionMap.put(enterName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                choose.run();
            }
        });
        // Removes exactly the four bindings added above, so the field's inherited defaults for
        // these keys apply again.
        Runnable closeHook = () -> {
            inputMap.remove(escape);
            inputMap.remove(down);
            inputMap.remove(up);
            inputMap.remove(enter);
            actionMap.remove(closeName);
            actionMap.remove(downName);
            actionMap.remove(upName);
            actionMap.remove(enterName);
        };
        // The properties are set before the popup shows, so text events during the first refresh
        // already go to the picker.
        target.putClientProperty(PICKER_REFRESH_KEY, refresh);
        target.putClientProperty(PICKER_CLOSE_KEY, closeHook);
        popup.show(target, 0, target.getHeight());
        refresh.run();
        target.requestFocusInWindow();
    }

    /** Izbere prvi vnos, ki ni ločilo. */
    private static void selectFirstSelectable(JList<PickerEntry> suggestions,
                                              DefaultListModel<PickerEntry> model) {
        for (int index = 0; index < model.getSize(); index++) {
            if (!model.get(index).isSeparator()) {
                suggestions.setSelectedIndex(index);
                suggestions.ensureIndexIsVisible(index);
                return;
            }
        }
    }

    /** Premakne izbor na najbližjo vrstico, ki ni ločilo. */
    private static void moveSelection(JList<PickerEntry> suggestions,
                                      DefaultListModel<PickerEntry> model,
                                      int step) {
        int count = model.getSize();
        if (count == 0) {
            return;
        }
        int current = suggestions.getSelectedIndex();
        // With nothing selected the search starts just outside the list, so Down picks the first
        // row and Up the last. Separators are skipped and the search does not wrap; in [c1,
        // separator, r1] with c1 selected, Down selects r1.
        int candidate = current < 0 ? (step > 0 ? -1 : count) : current;
        for (int i = candidate + step; i >= 0 && i < count; i += step) {
            if (!model.get(i).isSeparator()) {
                suggestions.setSelectedIndex(i);
                suggestions.ensureIndexIsVisible(i);
                return;
            }
        }
    }

    private void loadRecents() {
        queueRun(() -> {
            // Loading runs on the executor, and the merge goes back to the event thread. Entries
            // already added by rememberRecipients keep their place and loaded ones are appended
            // when absent.
            List<String> loaded = AccountStore.loadRecents(recentsPath);
            SwingUtilities.invokeLater(() -> {
                for (String recent : loaded) {
                    if (!recents.contains(recent)) {
                        recents.add(recent);
                    }
                }
            });
        });
    }

    private void queueRun(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException error) {
            if (isDisplayable()) {
                draftDirty = true;
                if (statusLabel != null) {
                    statusLabel.setText(Messages.get("background.queue-full"));
                }
            }
        }
    }

    private JTextField createTextField() {
        JTextField field = new JTextField();
        field.setFont(BODY_FONT);
        field.setForeground(theme.text);
        field.setBackground(theme.fieldBackground);
        field.setCaretColor(theme.caret);
        field.setBorder(BorderFactory.createCompoundBorder(
                new si.bridaren.ui.RoundedBorder(theme.border, 12),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        field.setPreferredSize(new Dimension(0, UiStyles.scale(36)));
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return field;
    }

    private JPanel labeledRow(String labelText, java.awt.Component field) {
        return labeledRowWidth(labelText, field, 60);
    }

    private JPanel labeledRowWidth(String labelText, java.awt.Component field, int width) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        row.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        JLabel label = new JLabel(labelText);
        label.setForeground(theme.textMuted);
        label.setFont(SMALL_FONT);
        // The label has a fixed width, so every field in the column starts at the same x position.
        label.setPreferredSize(new Dimension(UiStyles.scale(width), UiStyles.scale(28)));
        row.add(label, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    /** Spremeni besedilni gumb v jasno označen ikonski gumb orodne vrstice. */
    private static void styleIconButton(JButton button, Icon icon, String label) {
        // The text is removed, but the label remains as tooltip and accessible name, so screen
        // readers still announce the button. Every caller passes a ThemedButton, which the cast
        // below needs.
        button.setText("");
        button.setIcon(icon);
        button.setToolTipText(label);
        button.getAccessibleContext().setAccessibleName(label);
        ((si.bridaren.ui.ThemedButton) button).setFixedSize(36, 34);
    }

    private static final class PlusIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Icons paint with the component's foreground color, so they follow the button's theme
            // colors.
            g2.setColor(component.getForeground());
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = x + getIconWidth() / 2;
            int cy = y + getIconHeight() / 2;
            // Two 10-pixel strokes cross at the centre of the 16-pixel box.
            g2.drawLine(cx - 5, cy, cx + 5, cy);
            g2.drawLine(cx, cy - 5, cx, cy + 5);
            g2.dispose();
        }
    }

    private static final class UserIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(component.getForeground());
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = x + getIconWidth() / 2;
            // A 9-pixel circle for the head above a 180-degree open arc for the shoulders.
            g2.drawOval(cx - 4, y + 2, 9, 9);
            g2.draw(new java.awt.geom.Arc2D.Float(cx - 7, y + 10, 14, 10, 0, 180, java.awt.geom.Arc2D.OPEN));
            g2.dispose();
        }
    }

    /**
     * Separator entries have an empty address and label; choose, selectFirstSelectable and
     * moveSelection all pass over them.
     */
    private record PickerEntry(String address, String label, String searchText, boolean isSeparator) {
        private static PickerEntry separator() {
            return new PickerEntry("", "", "", true);
        }
    }

    /**
     * kind 0 is used on the AI button, 1 on attach, 2 on send options and 3 on the Cc toggle; any
     * kind other than 0, 1 or 3 draws the downward chevron in the last branch.
     */
    private record ToolbarIcon(int kind) implements Icon {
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
            Graphics2D g = (Graphics2D) graphics.create();
            g.translate(x, y);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(component.getForeground());
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (kind == 0) {
                // An eight-point outline with a small cross drawn at its upper right corner.
                g.drawPolygon(new int[]{8, 10, 16, 10, 8, 6, 0, 6},
                        new int[]{1, 6, 8, 10, 16, 10, 8, 6}, 8);
                g.drawLine(14, 1, 14, 5);
                g.drawLine(12, 3, 16, 3);
            } else if (kind == 1) {
                // The shape is rotated 45 degrees about the icon's centre (9, 9) before two nested
                // rounded rectangles are drawn.
                g.rotate(-Math.PI / 4, 9, 9);
                g.drawRoundRect(4, 1, 9, 15, 7, 7);
                g.drawRoundRect(7, 4, 3, 10, 3, 3);
            } else if (kind == 3) {
                g.drawRoundRect(1, 5, 12, 10, 2, 2);
                g.drawPolyline(new int[]{1, 7, 13}, new int[]{5, 10, 5}, 3);
                g.drawPolyline(new int[]{5, 17, 17}, new int[]{2, 2, 12}, 3);
            } else {
                g.drawPolyline(new int[]{4, 9, 14}, new int[]{6, 11, 6}, 3);
            }
            g.dispose();
        }
    }
}
