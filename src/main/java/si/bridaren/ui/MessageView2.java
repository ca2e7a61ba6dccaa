package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import si.bridaren.config.AccountStore;
import si.bridaren.config.CertificateStore;
import si.bridaren.config.SenderTrust;
import si.bridaren.crypto.VerifyResult;
import si.bridaren.mail.Attachment;
import si.bridaren.mail.AddressParser;
import si.bridaren.mail.ContentValidator;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.HttpFetcher;
import si.bridaren.mail.LinkChecker;
import si.bridaren.mail.MailDecoder;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.MessageDecryptor;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;

public final class MessageView2 extends JPanel {

    private static final Logger LOG = Logger.getLogger(MessageView2.class.getName());
    private static final Font captionFont = UiStyles.createFont("SansSerif", Font.PLAIN, 12);
    private static final Font bodyFont = UiStyles.createFont("SansSerif", Font.PLAIN, 13);
    private static final Font headerFont = UiStyles.createFont("SansSerif", Font.BOLD, 20);
    private static final Font labelFont = UiStyles.createFont("SansSerif", Font.PLAIN, 12);
    private static final Font smallFont = UiStyles.createFont("SansSerif", Font.PLAIN, 11);
    private static final int MAX_INLINE_BYTES_TOTAL = 12 * 1024 * 1024;
    private static final int MAX_INLINE_BYTES_PER_IMAGE = 12 * 1024 * 1024;
    private static final int MAX_INLINE_IMAGES = 64;
    private static final int MAX_RECENT_HTML = 12;

    private Theme theme;
    private final JPanel messageContainer;
    private Map<String, Contact> contactsByEmail = Map.of();
    private AvatarView avatarLabel;
    private final JScrollPane scrollPane;
    private final Map<KeyStroke, String> keyActions = new HashMap<>();
    private volatile KeyHandler keyHandler;
    private static final String QUICK_REPLY_IGNORE_KEY = "quick-reply-ignore-global";
    private static final String QUICK_REPLY_SEND_KEY = "quick-reply-send-shortcut";
    private final JPanel emptyPanel;
    private final JPanel cardPanel;
    private final JPanel messagePanel;
    private final JPanel headerPanel;
    private final JPanel bulkPanel;
    private final JLabel bulkCountLabel;
    private final JButton replyButton;
    private final JButton forwardButton;
    private final JButton aiButton;
    private final JButton moveLocalButton;
    private final JButton followUpButton;
    private final JButton archiveButton;
    private final JButton bulkArchiveButton;
    private final JButton junkButton;
    private final JButton bulkJunkButton;
    private final JButton deleteButton;
    private final ThemedButton moreButton;
    private final JButton restoreButton;
    private final JButton bulkForwardButton;
    private final JButton bulkMoveButton;
    private final JButton bulkDeleteButton;
    private boolean inJunkFolder;
    private boolean locked;
    private boolean restoreVisible;
    private boolean archiveAllowed = true;
    private boolean followUpEnabled;
    private boolean followUpDone;
    private boolean busy;
    private boolean loading;
    private boolean aiEnabled = true;
    private List<MailMessage> bulkMessages = List.of();
    private List<MailMessage> threadMessages = List.of();
    private Consumer<MailMessage> openConsumer;
    private final JPanel headerBar;
    private final JPanel bodyContent;
    private final JPanel loadingOverlay;
    private final JLabel subjectLabel;
    private MailMessage currentMessage;
    private boolean unsnoozeEnabled;
    private JComponent currentBody;
    /** The reader's keys moved to another message from the body; its rendered body gets the keyboard. */
    private boolean focusWhileLoading;
    private PillPanel imageNotice;
    private MessageView htmlView;
    private boolean darkMode;
    private final Set<String> remoteImagesAllowed = new HashSet<>();
    private final Set<String> imageLoading = new HashSet<>();
    private final Set<String> pendingOpens = new HashSet<>();
    private final Map<String, JLabel> attachmentLabelsMap = new HashMap<>();
    private final Map<String, JLabel> offlineMissingLabels = new HashMap<>();
    private final Map<String, JButton> offlineSaveButtons = new HashMap<>();
    private List<AttachmentRef> failedAttachments = List.of();
    private Path savedDirectory;
    private final AtomicLong generation = new AtomicLong();
    private JLabel stageLabel;
    private final Set<String> imageFailed = new HashSet<>();
    private final Map<String, String> inlineCache = new LinkedHashMap<String, String>(16, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_RECENT_HTML;
        }
    };
    private final Map<MailMessage, String> hashCache = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<String, String> quickReplyDrafts = new HashMap<>();
    private final Set<String> quickReplySending = new HashSet<>();
    private final Set<String> quickReplyFailed = new HashSet<>();
    private final Set<String> decrypting = new HashSet<>();
    private SecurityBadge trustBadge;
    private final Set<String> keyDismissed = new HashSet<>();
    private final Set<String> keyTrusted = new HashSet<>();
    private JPanel quickReplyPanel;
    private JTextArea quickReplyArea;
    private JCheckBox includeQuoteBox;
    private JCheckBox encryptBox;
    private JCheckBox addContactBox;
    private JButton quickReplySendButton;
    private JLabel quickReplyStatus;
    private String quickReplyKey;
    private boolean quickReplySendingFlag;
    private boolean quickReplyBlocked;
    private boolean quickReplyVisible = true;
    private boolean remoteImagesEnabled = true;
    private boolean quickReplyCollapsed;
    private ThemedButton jumpButton;
    private MessageActions listener;
    private AttachmentLoader attachmentLoader;
    private OfflineSaver offlineSaver;
    private static final Pattern CID_URL_PATTERN = Pattern.compile(
            "(?i)url\\s*\\(\\s*(['\"]?)cid:([^)'\"\\s]+)\\1\\s*\\)");

    private static DateTimeFormatter dateTimeFormatter() {
        return DateTimeFormatter.ofPattern("d. MMMM yyyy, HH:mm", Messages.locale());
    }

    public interface MessageActions {

        void reply(MailMessage message);

        void replyAll(MailMessage message);

        void forward(MailMessage message);

        void delete(MailMessage message);

        void restore(MailMessage message);

        void archive(MailMessage message);

        void markJunk(MailMessage message);

        void markNotJunk(MailMessage message);

        void setRead(MailMessage message, boolean read);

        void setStarred(MailMessage message, boolean starred);

        void moveToLocal(MailMessage message);

        default void toggleFollowUp(MailMessage message, boolean done) {
        }

        default void saveEml(MailMessage message) {
        }

        default void openAi(MailMessage message) {
        }

        default void askAi(MailMessage message, String context) {
            openAi(message);
        }

        default void snooze(MailMessage message, long wakeAtMillis) {
        }

        default void unsnooze(MailMessage message) {
        }

        default void trustKey(MailMessage message, String email) {
        }

        default void acceptNewKey(MailMessage message, String email) {
        }

        default void keepOldKey(MailMessage message, String email) {
        }

        default void secureMessageShown(MailMessage message) {
        }

        void forwardAll(List<MailMessage> messages);

        void deleteAll(List<MailMessage> messages);

        void archiveAll(List<MailMessage> messages);

        void markJunkAll(List<MailMessage> messages);

        void markNotJunkAll(List<MailMessage> messages);

        void moveAllToLocal(List<MailMessage> messages);

        default void openLink(String url) {
        }

        default void sendQuickReply(MailMessage message, String body, Consumer<QuickReplyResult> callback) {
            sendQuickReplyEncrypted(message, body, false, callback);
        }

        default void sendQuickReplyEncrypted(MailMessage message, String body, boolean encrypt,
                Consumer<QuickReplyResult> callback) {
            if (callback != null) {
                callback.accept(QuickReplyResult.FAILED);
            }
        }

        default void sendQuickReplyWithContact(MailMessage message, String body, boolean encrypt,
                boolean addToContacts, Consumer<QuickReplyResult> callback) {
            sendQuickReplyEncrypted(message, body, encrypt, callback);
        }

        default void replyWithText(MailMessage message, String context) {
            reply(message);
        }

        default void navigate(int direction, boolean unreadOnly) {
        }
    }

    public enum QuickReplyResult {

        QUEUED,
        FAILED,
        UNKNOWN
    }

    @FunctionalInterface
    public interface AttachmentLoader {

        byte[] load(MailMessage message, List<Integer> pathToPart) throws Exception;
    }

    @FunctionalInterface
    public interface OfflineSaver {

        void save(MailMessage message, List<Integer> pathToPart) throws Exception;
    }

    public MessageView2(Theme theme) {
        this.theme = theme;
        this.darkMode = AccountStore.readDarkMode(AccountStore.configDir());
        setLayout(new BorderLayout());
        setBackground(theme.surface);
        JPanel actionBar = new JPanel(new WrapLayout(2, 6, UiStyles.scale(8)));
        actionBar.setOpaque(false);
        headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(theme.surface);
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(12, 24, 12, 24)
        ));
        headerPanel.setVisible(false);
        headerPanel.add(actionBar, BorderLayout.CENTER);
        replyButton = createActionButton(Messages.text("messageview.reply"));
        replyButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.reply(currentMessage);
            }
        });
        actionBar.add(replyButton);
        forwardButton = createActionButton(Messages.text("messageview.forward"));
        forwardButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.forward(currentMessage);
            }
        });
        actionBar.add(forwardButton);
        aiButton = createActionButton(Messages.text("messageview.ai-menu"));
        aiButton.setToolTipText(Messages.text("messageview.ask-ai"));
        aiButton.addActionListener((ActionEvent e) -> {
            if (aiEnabled && currentMessage != null && listener != null) {
                MailMessage message = currentMessage;
                requestSelectedText(context -> {
                    if (aiEnabled && currentMessage == message && listener != null) {
                        listener.askAi(message, context);
                    }
                });
            }
        });
        actionBar.add(aiButton);
        moveLocalButton = createActionButton(Messages.text("messageview.move-local"));
        moveLocalButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.moveToLocal(currentMessage);
            }
        });
        actionBar.add(moveLocalButton);
        followUpButton = createActionButton(Messages.text("messageview.follow-up"));
        followUpButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.toggleFollowUp(currentMessage, !followUpDone);
            }
        });
        followUpButton.setVisible(false);
        actionBar.add(followUpButton);
        actionBar.add(createVerticalSeparator());
        archiveButton = createActionButton(Messages.text("messageview.archive"));
        archiveButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.archive(currentMessage);
            }
        });
        actionBar.add(archiveButton);
        junkButton = createActionButton(Messages.text("messageview.junk"));
        junkButton.addActionListener(e -> {
            if (currentMessage == null || listener == null) {
                return;
            }
            if (inJunkFolder) {
                listener.markNotJunk(currentMessage);
            } else {
                listener.markJunk(currentMessage);
            }
        });
        actionBar.add(junkButton);
        deleteButton = createActionButton(Messages.text("messageview.delete"));
        deleteButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.delete(currentMessage);
            }
        });
        actionBar.add(deleteButton);
        moreButton = new ThemedButton("\u25BE", theme, false);
        moreButton.setBorderless(true);
        moreButton.setFixedSize(34, 34);
        moreButton.setToolTipText(Messages.text("messageview.more-actions"));
        moreButton.getAccessibleContext().setAccessibleName(Messages.text("messageview.more-actions"));
        moreButton.addActionListener(e -> showMoreMenu(moreButton, 0, moreButton.getHeight()));
        actionBar.add(moreButton);
        restoreButton = createActionButton(Messages.text("messageview.restore"));
        restoreButton.addActionListener(e -> {
            if (currentMessage != null && listener != null) {
                listener.restore(currentMessage);
            }
        });
        restoreButton.setVisible(false);
        actionBar.add(restoreButton);
        bulkPanel = new JPanel(new WrapLayout(2, 6, UiStyles.scale(8)));
        bulkPanel.setBackground(theme.surface);
        bulkPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(12, 24, 12, 24)
        ));
        bulkPanel.setVisible(false);
        bulkCountLabel = new JLabel();
        bulkCountLabel.setForeground(theme.text);
        bulkCountLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
        bulkPanel.add(bulkCountLabel);
        bulkForwardButton = createActionButton(Messages.text("messageview.forward"));
        bulkForwardButton.addActionListener(e -> {
            if (listener != null) {
                listener.forwardAll(bulkMessages);
            }
        });
        bulkPanel.add(bulkForwardButton);
        bulkMoveButton = createActionButton(Messages.text("messageview.move-local"));
        bulkMoveButton.addActionListener(e -> {
            if (listener != null) {
                listener.moveAllToLocal(bulkMessages);
            }
        });
        bulkPanel.add(bulkMoveButton);
        bulkArchiveButton = createActionButton(Messages.text("messageview.archive"));
        bulkArchiveButton.addActionListener(e -> {
            if (listener != null) {
                listener.archiveAll(bulkMessages);
            }
        });
        bulkPanel.add(bulkArchiveButton);
        bulkJunkButton = createActionButton(Messages.text("messageview.junk"));
        bulkJunkButton.addActionListener(e -> {
            if (listener == null) {
                return;
            }
            if (inJunkFolder) {
                listener.markNotJunkAll(bulkMessages);
            } else {
                listener.markJunkAll(bulkMessages);
            }
        });
        bulkPanel.add(bulkJunkButton);
        bulkDeleteButton = createActionButton(Messages.text("messageview.delete"));
        bulkDeleteButton.addActionListener(e -> {
            if (listener != null) {
                listener.deleteAll(bulkMessages);
            }
        });
        bulkPanel.add(bulkDeleteButton);
        JPanel topChrome = new JPanel();
        topChrome.setLayout(new javax.swing.BoxLayout(topChrome, javax.swing.BoxLayout.Y_AXIS));
        topChrome.setBackground(theme.surface);
        topChrome.add(headerPanel);
        topChrome.add(bulkPanel);
        add(topChrome, BorderLayout.NORTH);
        ComponentAdapter relayout = new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                headerPanel.revalidate();
                bulkPanel.revalidate();
                topChrome.revalidate();
                revalidate();
            }
        };
        headerPanel.addComponentListener(relayout);
        bulkPanel.addComponentListener(relayout);
        emptyPanel = new JPanel(new BorderLayout()) {

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BackgroundImages.paintBackgroundFor((Graphics2D) graphics, this);
            }
        };
        emptyPanel.setBackground(theme.surface);
        JPanel emptyInner = new JPanel();
        emptyInner.setOpaque(false);
        emptyInner.setLayout(new javax.swing.BoxLayout(emptyInner, javax.swing.BoxLayout.Y_AXIS));
        EmptyIllustration emptyIllustration = EmptyIllustration.create(theme, UiStyles.scale(96));
        JLabel emptyTitle = new JLabel(Messages.text("messageview.select-message"));
        emptyTitle.setAlignmentX(0.5f);
        emptyTitle.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 16));
        emptyTitle.setForeground(theme.text);
        JLabel emptyHint = new JLabel(Messages.text("messageview.select-message-hint"));
        emptyHint.setAlignmentX(0.5f);
        emptyHint.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        emptyHint.setForeground(theme.textMuted);
        emptyInner.add(javax.swing.Box.createVerticalGlue());
        emptyInner.add(emptyIllustration);
        emptyInner.add(javax.swing.Box.createVerticalStrut(18));
        emptyInner.add(emptyTitle);
        emptyInner.add(javax.swing.Box.createVerticalStrut(5));
        emptyInner.add(emptyHint);
        emptyInner.add(javax.swing.Box.createVerticalGlue());
        emptyPanel.add(emptyInner, BorderLayout.CENTER);
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setBackground(theme.surface);
        cardPanel.add(emptyPanel, "empty");
        messageContainer = new ScrollablePanel();
        messageContainer.setLayout(new javax.swing.BoxLayout(messageContainer, javax.swing.BoxLayout.Y_AXIS));
        messageContainer.setBackground(theme.surface);
        messageContainer.setBorder(BorderFactory.createEmptyBorder(28, 34, 28, 34));
        headerBar = new JPanel(new BorderLayout(12, 0));
        headerBar.setOpaque(false);
        headerBar.setBorder(BorderFactory.createEmptyBorder(20, 34, 13, 34));
        headerBar.setPreferredSize(new Dimension(0, UiStyles.scale(72)));
        subjectLabel = new PlainLabel();
        subjectLabel.setForeground(theme.text);
        subjectLabel.setFont(headerFont);
        CopyMenus.installSubjectCopyMenu(subjectLabel, theme,
                () -> currentMessage != null && bulkMessages.isEmpty() ? subjectLabel.getText() : "");
        headerBar.add(subjectLabel, BorderLayout.CENTER);
        trustBadge = new SecurityBadge(theme, SecurityBadge.TrustState.MISSING, 20);
        trustBadge.setVisible(false);
        JPanel badgeHolder = new JPanel(new GridBagLayout());
        badgeHolder.setOpaque(false);
        badgeHolder.add(trustBadge);
        headerBar.add(badgeHolder, BorderLayout.WEST);
        avatarLabel = new AvatarView(null, 48, theme);
        headerBar.add(avatarLabel, BorderLayout.EAST);
        bodyContent = new ColumnPanel();
        bodyContent.setOpaque(false);
        bodyContent.setAlignmentX(0.0f);
        bodyContent.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        messageContainer.add(bodyContent);
        bindShortcutsTo(this, false);
        scrollPane = new JScrollPane(messageContainer);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.surface);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(theme.surface);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        UiStyles.styleScrollPane(scrollPane, theme);
        scrollPane.getVerticalScrollBar().addAdjustmentListener(e -> updateJumpButton());
        messagePanel = new JPanel(new BorderLayout());
        messagePanel.setBackground(theme.surface);
        messagePanel.add(headerBar, BorderLayout.NORTH);
        JPanel scrollOverlay = new JPanel();
        scrollOverlay.setLayout(new OverlayLayout(scrollOverlay));
        scrollOverlay.setOpaque(false);
        scrollPane.setAlignmentX(0.0f);
        scrollPane.setAlignmentY(0.0f);
        scrollOverlay.add(scrollPane);
        loadingOverlay = new JPanel();
        loadingOverlay.setOpaque(true);
        loadingOverlay.setBackground(theme.surface);
        loadingOverlay.setAlignmentX(0.0f);
        loadingOverlay.setAlignmentY(0.0f);
        loadingOverlay.setVisible(false);
        scrollOverlay.add(loadingOverlay);
        JPanel jumpOverlay = new JPanel(new GridBagLayout());
        jumpOverlay.setOpaque(false);
        jumpOverlay.setAlignmentX(0.0f);
        jumpOverlay.setAlignmentY(0.0f);
        jumpOverlay.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 14));
        jumpButton = new ThemedButton("", theme, false);
        jumpButton.setBorderless(true);
        jumpButton.setFixedSize(34, 34);
        jumpButton.setToolTipText(Messages.text("messageview.jump-to-bottom"));
        jumpButton.getAccessibleContext().setAccessibleName(Messages.text("messageview.jump-to-bottom"));
        jumpButton.addActionListener(e -> scrollToEdge());
        GridBagConstraints jc = new GridBagConstraints();
        jc.gridx = 0;
        jc.gridy = 0;
        jc.weightx = 1.0;
        jc.weighty = 1.0;
        jc.anchor = GridBagConstraints.LAST_LINE_END;
        jumpOverlay.add(jumpButton, jc);
        scrollOverlay.add(jumpOverlay);
        scrollOverlay.setComponentZOrder(loadingOverlay, 0);
        messagePanel.add(scrollOverlay, BorderLayout.CENTER);
        cardPanel.add(messagePanel, "message");
        add(cardPanel, BorderLayout.CENTER);
        updateJumpButton();
        updateButtons();
    }

    private void showMoreMenu(Component invoker, int x, int y) {
        if (currentMessage == null || listener == null) {
            return;
        }
        MailMessage message = currentMessage;
        JPopupMenu menu = new JPopupMenu();
        menu.setOpaque(true);
        menu.setBackground(theme.surface);
        menu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border, 1),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)
        ));
        JMenuItem saveItem = new JMenuItem(Messages.text("messageview.save-eml"));
        saveItem.setBackground(theme.surface);
        saveItem.setForeground(theme.text);
        saveItem.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        saveItem.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        saveItem.addActionListener(e -> listener.saveEml(message));
        saveItem.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                saveItem.setBackground(theme.hover);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                saveItem.setBackground(theme.surface);
            }
        });
        menu.add(saveItem);
        JMenu snoozeMenu = new JMenu(Messages.text("messageview.snooze"));
        snoozeMenu.setForeground(theme.text);
        snoozeMenu.setBackground(theme.surface);
        snoozeMenu.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        ZonedDateTime now = ZonedDateTime.now();
        long nowMillis = now.toInstant().toEpochMilli();
        long tomorrow = now.plusDays(1).toInstant().toEpochMilli();
        long nextWeek = now.plusWeeks(1).toInstant().toEpochMilli();
        JMenuItem soonItem = new JMenuItem(Messages.text("messageview.snooze-two-hours"));
        JMenuItem tomorrowItem = new JMenuItem(Messages.text("messageview.snooze-tomorrow",
                formatSnoozeTime(tomorrow)));
        JMenuItem nextWeekItem = new JMenuItem(Messages.text("messageview.snooze-next-week",
                formatSnoozeTime(nextWeek)));
        soonItem.addActionListener(e -> listener.snooze(message, nowMillis + 2L * 60L * 60L * 1000L));
        tomorrowItem.addActionListener(e -> listener.snooze(message, tomorrow));
        nextWeekItem.addActionListener(e -> listener.snooze(message, nextWeek));
        for (JMenuItem item : java.util.List.of(soonItem, tomorrowItem, nextWeekItem)) {
            item.setBackground(theme.surface);
            item.setForeground(theme.text);
            item.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
            item.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        }
        snoozeMenu.add(soonItem);
        snoozeMenu.add(tomorrowItem);
        snoozeMenu.add(nextWeekItem);
        menu.add(snoozeMenu);
        JMenuItem unsnoozeItem = new JMenuItem(Messages.text("messageview.unsnooze"));
        unsnoozeItem.setEnabled(unsnoozeEnabled);
        unsnoozeItem.addActionListener(e -> listener.unsnooze(message));
        menu.add(unsnoozeItem);
        menu.show(invoker, x, y);
    }

    private static String formatSnoozeTime(long millis) {
        return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d. M. yyyy HH:mm", Messages.locale()));
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    public void setListener(MessageActions listener) {
        this.listener = listener;
        updateButtons();
    }

    public void setAiEnabled(boolean enabled) {
        this.aiEnabled = enabled;
        updateButtons();
        headerPanel.revalidate();
        headerPanel.repaint();
    }

    public void setAttachmentLoader(AttachmentLoader loader) {
        this.attachmentLoader = loader;
    }

    public void setOfflineSaver(OfflineSaver saver) {
        this.offlineSaver = saver;
    }

    JPanel getHeaderPanel() {
        return headerPanel;
    }

    private void bindShortcuts(JComponent component) {
        bindShortcutsTo(component, true);
    }

    private void bindShortcutsTo(JComponent component, boolean alsoWhenAncestor) {
        InputMap focusedInput = component.getInputMap(JComponent.WHEN_FOCUSED);
        InputMap ancestorInput = alsoWhenAncestor ? component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) : null;
        ActionMap actions = component.getActionMap();
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_DELETE, 0, "delete-current-message", message -> listener.delete(message), true);
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_R, shortcutMask, "reply-current-message", message -> listener.reply(message));
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_R, shortcutMask | InputEvent.SHIFT_DOWN_MASK, "reply-all-current-message", message -> listener.replyAll(message));
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_L, shortcutMask, "forward-current-message", message -> listener.forward(message));
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_A, 0, "archive-current-message", message -> {
            if (archiveAllowed && !locked) {
                listener.archive(message);
            }
        });
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_J, 0, "junk-current-message", message -> {
            if (!locked && !inJunkFolder) {
                listener.markJunk(message);
            }
        });
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_J, InputEvent.SHIFT_DOWN_MASK, "not-junk-current-message", message -> {
            if (!locked && inJunkFolder) {
                listener.markNotJunk(message);
            }
        });
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_M, 0, "toggle-current-message-read", message -> {
            boolean markRead = !message.read();
            listener.setRead(message, markRead);
            currentMessage = withRead(message, markRead);
        });
        bindMessageKey(focusedInput, ancestorInput, actions, KeyEvent.VK_S, 0, "toggle-current-message-star", message -> {
            boolean star = !message.flagged();
            listener.setStarred(message, star);
            currentMessage = withStarred(message, star);
        });
        bindReleasedKey(focusedInput, ancestorInput, actions, KeyEvent.VK_F, 0, "reader-next-message", () -> stepMessage(1, false));
        bindReleasedKey(focusedInput, ancestorInput, actions, KeyEvent.VK_B, 0, "reader-previous-message", () -> stepMessage(-1, false));
        bindReleasedKey(focusedInput, ancestorInput, actions, KeyEvent.VK_N, 0, "reader-next-unread", () -> stepMessage(1, true));
        bindReleasedKey(focusedInput, ancestorInput, actions, KeyEvent.VK_P, 0, "reader-previous-unread", () -> stepMessage(-1, true));
        bindRunnableKey(focusedInput, ancestorInput, actions, KeyEvent.VK_SPACE, 0, "reader-page-down", () -> pageScroll(true));
        bindRunnableKey(focusedInput, ancestorInput, actions, KeyEvent.VK_SPACE, InputEvent.SHIFT_DOWN_MASK, "reader-page-up", () -> pageScroll(false));
    }

    private void bindMessageKey(InputMap focusedInput, InputMap ancestorInput, ActionMap actions,
            int key, int modifiers, String actionName, Consumer<MailMessage> callback) {
        bindMessageKey(focusedInput, ancestorInput, actions, key, modifiers, actionName, callback, false);
    }

    private void bindMessageKey(InputMap focusedInput, InputMap ancestorInput, ActionMap actions,
            int key, int modifiers, String actionName, Consumer<MailMessage> callback,
            boolean allowWhileBusy) {
        KeyStroke stroke = KeyStroke.getKeyStroke(key, modifiers);
        keyActions.put(stroke, actionName);
        focusedInput.put(stroke, actionName);
        if (ancestorInput != null) {
            ancestorInput.put(stroke, actionName);
        }
        actions.put(actionName, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if ((!allowWhileBusy && busy) || currentMessage == null || listener == null) {
                    return;
                }
                callback.accept(currentMessage);
            }
        });
    }

    private void bindRunnableKey(InputMap focusedInput, InputMap ancestorInput, ActionMap actions,
            int key, int modifiers, String actionName, Runnable action) {
        bindRunnableStroke(focusedInput, ancestorInput, actions,
                KeyStroke.getKeyStroke(key, modifiers), actionName, action);
    }

    private void bindReleasedKey(InputMap focusedInput, InputMap ancestorInput, ActionMap actions,
            int key, int modifiers, String actionName, Runnable action) {
        bindRunnableStroke(focusedInput, ancestorInput, actions,
                KeyStroke.getKeyStroke(key, modifiers, true), actionName, action);
    }

    private void bindRunnableStroke(InputMap focusedInput, InputMap ancestorInput, ActionMap actions,
            KeyStroke stroke, String actionName, Runnable action) {
        keyActions.put(stroke, actionName);
        focusedInput.put(stroke, actionName);
        if (ancestorInput != null) {
            ancestorInput.put(stroke, actionName);
        }
        actions.put(actionName, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    private void stepMessage(int direction, boolean unreadOnly) {
        if (currentMessage == null || listener == null || busy) {
            return;
        }
        navigate(direction, unreadOnly);
    }

    private void navigate(int direction, boolean unreadOnly) {
        MailMessage before = currentMessage;
        focusWhileLoading = bodyHasFocus(false);
        listener.navigate(direction, unreadOnly);
        if (currentMessage == before) focusWhileLoading = false;
    }

    private void pageScroll(boolean down) {
        if (currentMessage == null) {
            return;
        }
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int value = bar.getValue();
        int minimum = bar.getMinimum();
        int page = Math.max(1, scrollPane.getViewport().getExtentSize().height);
        int maximum = Math.max(minimum, bar.getMaximum() - page);
        if (down) {
            if (value < maximum) {
                bar.setValue(Math.min(maximum, value + page));
            } else if (!busy && listener != null) {
                navigate(1, true);
            }
        } else if (value > minimum) {
            bar.setValue(Math.max(minimum, value - page));
        } else if (!busy && listener != null) {
            navigate(-1, true);
        }
    }

    private void scrollToEdge() {
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int minimum = bar.getMinimum();
        int maximum = Math.max(minimum, bar.getMaximum() - bar.getVisibleAmount());
        boolean atBottom = bar.getValue() >= maximum - 8;
        bar.setValue(atBottom ? minimum : maximum);
        updateJumpButton();
    }

    private void updateJumpButton() {
        if (jumpButton == null) {
            return;
        }
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int minimum = bar.getMinimum();
        int maximum = Math.max(minimum, bar.getMaximum() - bar.getVisibleAmount());
        boolean overflows = maximum > minimum;
        boolean atBottom = bar.getValue() >= maximum - 8;
        jumpButton.setVisible(currentMessage != null && overflows);
        jumpButton.setIcon(new ArrowIcon(theme, atBottom));
        String tip = Messages.text(atBottom ? "messageview.jump-to-top" : "messageview.jump-to-bottom");
        jumpButton.setToolTipText(tip);
        jumpButton.getAccessibleContext().setAccessibleName(tip);
    }

    boolean isBoundKey(int keyCode, int modifiers, boolean released) {
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, toModifierMask(modifiers), released);
        var filter = keyHandler;
        if (filter != null && filter.consumes(stroke)) {
            return true;
        }
        return keyActions.containsKey(stroke);
    }

    void runBoundKey(int keyCode, int modifiers, boolean released) {
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, toModifierMask(modifiers), released);
        var filter = keyHandler;
        if (filter != null && filter.consumes(stroke)) {
            filter.dispatch(stroke);
            return;
        }
        String actionName = keyActions.get(stroke);
        if (actionName == null) {
            return;
        }
        Action action = getActionMap().get(actionName);
        if (action != null) {
            action.actionPerformed(new java.awt.event.ActionEvent(
                    this, java.awt.event.ActionEvent.ACTION_PERFORMED, actionName));
        }
    }

    void setKeyHandler(KeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    private MessageView.KeyHandler createKeyHandler() {
        return new MessageView.KeyHandler() {

            @Override
            public boolean filterKey(int keyCode, int modifiers, boolean released) {
                return isBoundKey(keyCode, modifiers, released);
            }

            @Override
            public void afterKey(int keyCode, int modifiers, boolean released) {
                runBoundKey(keyCode, modifiers, released);
            }
        };
    }

    interface KeyHandler {

        boolean consumes(KeyStroke stroke);

        void dispatch(KeyStroke stroke);
    }

    // Converts old-style modifier bits into the extended "down" masks used by the key strokes.
    private static int toModifierMask(int awtModifiers) {
        return (((awtModifiers & InputEvent.SHIFT_MASK) != 0) ? InputEvent.SHIFT_DOWN_MASK : 0)
                | (((awtModifiers & InputEvent.CTRL_MASK) != 0) ? InputEvent.CTRL_DOWN_MASK : 0)
                | (((awtModifiers & InputEvent.META_MASK) != 0) ? InputEvent.META_DOWN_MASK : 0)
                | (((awtModifiers & InputEvent.ALT_MASK) != 0) ? InputEvent.ALT_DOWN_MASK : 0);
    }

    private static MailMessage withRead(MailMessage message, boolean read) {
        return message.withReadState(read, message.flagged(), message.previewText());
    }

    private static MailMessage withStarred(MailMessage message, boolean starred) {
        return message.withReadState(message.read(), starred, starred ? message.previewText() : null);
    }

    public void setArchiveAllowed(boolean allowed) {
        this.archiveAllowed = allowed;
        updateButtons();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateButtons();
    }

    public void setFollowUp(boolean enabled, boolean done) {
        followUpEnabled = enabled;
        followUpDone = enabled && done;
        followUpButton.setText(followUpDone
                ? Messages.text("messageview.follow-up-complete")
                : Messages.text("messageview.follow-up"));
        followUpButton.setVisible(enabled);
        updateButtons();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateButtons();
    }

    public void setQuickReplyVisible(boolean visible) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> setQuickReplyVisible(visible));
            return;
        }
        if (this.quickReplyVisible == visible) {
            return;
        }
        this.quickReplyVisible = visible;
        if (currentMessage != null) {
            int scroll = scrollPane.getVerticalScrollBar().getValue();
            renderMessage(currentMessage);
            SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(scroll));
        }
    }

    public void setRemoteImagesEnabled(boolean enabled) {
        if (!SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(() -> setRemoteImagesEnabled(enabled));
            return;
        }
        if (this.remoteImagesEnabled == enabled) {
            return;
        }
        this.remoteImagesEnabled = enabled;
        if (htmlView != null) {
            htmlView.setRemoteImagesEnabled(enabled);
        }
        if (currentMessage != null) {
            int scroll = scrollPane.getVerticalScrollBar().getValue();
            renderMessage(currentMessage);
            javax.swing.SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(scroll));
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        updateButtons();
    }

    public void setUnsnoozeEnabled(boolean unsnoozeEnabled) {
        this.unsnoozeEnabled = unsnoozeEnabled;
    }

    private void updateButtons() {
        boolean interactable = !busy && !loading;
        boolean selection = currentMessage != null;
        boolean bulk = !bulkMessages.isEmpty();
        aiButton.setVisible(aiEnabled && selection && !bulk);
        aiButton.setEnabled(aiEnabled && selection && listener != null);
        replyButton.setEnabled(interactable && selection);
        forwardButton.setEnabled(interactable && selection);
        moveLocalButton.setEnabled(interactable && selection);
        followUpButton.setEnabled(interactable && selection && followUpEnabled);
        deleteButton.setEnabled(!loading && selection);
        moreButton.setEnabled(!loading && selection);
        restoreButton.setEnabled(interactable && selection && restoreVisible);
        bulkForwardButton.setEnabled(interactable && bulk);
        bulkMoveButton.setEnabled(interactable && bulk);
        bulkDeleteButton.setEnabled(interactable && bulk);
        archiveButton.setEnabled(interactable && selection && archiveAllowed && !locked);
        bulkArchiveButton.setEnabled(interactable && bulk && archiveAllowed && !locked);
        junkButton.setEnabled(interactable && selection && !locked);
        bulkJunkButton.setEnabled(interactable && bulk && !locked);
    }

    public void setInJunkFolder(boolean inJunkFolder) {
        this.inJunkFolder = inJunkFolder;
        junkButton.setText(inJunkFolder
                ? Messages.text("messageview.to-inbox")
                : Messages.text("messageview.junk"));
        junkButton.setToolTipText(inJunkFolder
                ? Messages.text("messageview.junk-tip.to-inbox")
                : Messages.text("messageview.junk-tip.to-junk"));
        bulkJunkButton.setText(inJunkFolder
                ? Messages.text("messageview.to-inbox")
                : Messages.text("messageview.junk"));
    }

    public void setRestoreVisible(boolean restoreVisible) {
        this.restoreVisible = restoreVisible;
        restoreButton.setVisible(restoreVisible);
        updateButtons();
    }

    public void setArchiveLabelFromArchive(boolean fromArchive) {
        bulkArchiveButton.setText(fromArchive
                ? Messages.text("messageview.from-archive")
                : Messages.text("messageview.archive"));
    }

    public void showBulk(List<MailMessage> selected) {
        saveDraft();
        bulkMessages = selected == null ? List.of() : List.copyOf(selected);
        threadMessages = List.of();
        currentMessage = null;
        unsnoozeEnabled = false;
        followUpEnabled = false;
        followUpDone = false;
        followUpButton.setVisible(false);
        currentBody = null;
        headerPanel.setVisible(false);
        bulkPanel.setVisible(!bulkMessages.isEmpty());
        bulkCountLabel.setText(Messages.text("messageview.bulk-count", bulkMessages.size()));
        subjectLabel.setText(Messages.text("messageview.bulk-selected", bulkMessages.size()));
        if (avatarLabel != null) {
            avatarLabel.setVisible(false);
        }
        bodyContent.removeAll();
        JLabel hint = new JLabel(Messages.text("messageview.bulk-hint"));
        hint.setForeground(theme.textMuted);
        hint.setFont(bodyFont);
        hint.setAlignmentX(0.0f);
        bodyContent.add(javax.swing.Box.createVerticalStrut(18));
        bodyContent.add(hint);
        bodyContent.revalidate();
        bodyContent.repaint();
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "message");
        updateButtons();
    }

    public void showMessage(MailMessage message) {
        if (!isInThread(message)) {
            threadMessages = List.of();
        }
        showMessageLoading(message, Messages.text("messageview.loading-message"));
    }

    public void showThread(List<MailMessage> thread, MailMessage message) {
        List<MailMessage> ordered = thread == null ? List.of()
                : thread.stream()
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(MailMessage::date, Comparator.nullsLast(Comparator.naturalOrder())))
                        .toList();
        threadMessages = ordered.size() > 1 ? ordered : List.of();
        MailMessage target = message != null ? message : (ordered.isEmpty() ? null : ordered.get(0));
        renderMessage(target);
    }

    public void showThreadScrolled(List<MailMessage> thread, MailMessage message, int scrollTo) {
        loadingOverlay.setVisible(true);
        showThread(thread, message);
        whenImagesLoaded(
                () -> SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            JScrollBar bar = scrollPane.getVerticalScrollBar();
            int maximum = Math.max(bar.getMinimum(), bar.getMaximum() - bar.getVisibleAmount());
            bar.setValue(Math.max(bar.getMinimum(), Math.min(scrollTo, maximum)));
            loadingOverlay.setVisible(false);
            loadingOverlay.repaint();
        })));
    }

    private void whenImagesLoaded(Runnable ready) {
        List<MessageView> views = new ArrayList<>();
        collectHtmlViews(currentBody, views);
        if (views.isEmpty()) {
            ready.run();
            return;
        }
        java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger(views.size());
        for (MessageView view : views) {
            view.runWhenReady(() -> {
                if (pending.decrementAndGet() == 0) {
                    ready.run();
                }
            });
        }
    }

    private static void collectHtmlViews(Component component, List<MessageView> views) {
        if (component instanceof MessageView messageView) {
            views.add(messageView);
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collectHtmlViews(child, views);
            }
        }
    }

    public int getScrollPosition() {
        return scrollPane.getVerticalScrollBar().getValue();
    }

    public void setOpenConsumer(Consumer<MailMessage> openConsumer) {
        this.openConsumer = openConsumer;
    }

    public void showPlaceholder(MailMessage message, String stage) {
        if (currentMessage == null
                || !Objects.equals(currentMessage.id(), message.id())
                || !Objects.equals(currentMessage.folderPath(), message.folderPath())
                || (currentMessage.plainBody() == null || currentMessage.plainBody().isBlank())
                && (currentMessage.htmlBody() == null || currentMessage.htmlBody().isBlank())
                && currentMessage.attachments().isEmpty()) {
            showMessageLoading(message, stage);
            return;
        }
        if (stageLabel == null) {
            stageLabel = new PlainLabel();
            stageLabel.setForeground(theme.textMuted);
            stageLabel.setAlignmentX(0.0f);
            bodyContent.add(stageLabel, 0);
        }
        stageLabel.setText(stage);
        bodyContent.revalidate();
        bodyContent.repaint();
    }

    public void updateAttachmentBytes(String messageId, int index, byte[] bytes) {
        if (currentMessage == null || !messageId.equals(currentMessage.id())
                || index < 0 || index >= currentMessage.attachments().size()) {
            return;
        }
        List<Attachment> attachments = new ArrayList<>(currentMessage.attachments());
        Attachment old = attachments.get(index);
        attachments.set(index, new Attachment(
                old.fileName(),
                old.mimeType(),
                old.sizeBytes(),
                bytes,
                old.source(),
                old.contentId()
        ));
        currentMessage = currentMessage.withBodiesAndAttachments(
                currentMessage.plainBody(),
                currentMessage.htmlBody(),
                attachments
        );
        int scroll = scrollPane.getVerticalScrollBar().getValue();
        refreshMessage(currentMessage);
        SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(scroll));
    }

    public void setContacts(Map<String, Contact> contacts) {
        this.contactsByEmail = contacts == null ? Map.of() : new HashMap<>(contacts);
        if (currentMessage != null) {
            updateAvatar(currentMessage);
        }
        updateAddContact(currentMessage);
    }

    private void updateAddContact(MailMessage message) {
        if (addContactBox == null || message == null) {
            return;
        }
        String email = AddressParser.extractEmail(message.sender()).strip()
                .toLowerCase(Locale.ROOT);
        boolean known = contactsByEmail.containsKey(email);
        addContactBox.setEnabled(!known && AddressParser.isValidEmail(email));
        if (known) {
            addContactBox.setSelected(false);
        }
        addContactBox.setToolTipText(known
                ? Messages.text("compose.contacts-already-stored")
                : null);
    }

    private void updateAvatar(MailMessage message) {
        if (avatarLabel == null) {
            return;
        }
        String avatarSource = null;
        if (message != null && message.sender() != null && !contactsByEmail.isEmpty()) {
            String email = AddressParser.extractEmail(message.sender())
                    .toLowerCase(Locale.ROOT).strip();
            Contact contact = email.isEmpty() ? null : contactsByEmail.get(email);
            if (contact != null) {
                avatarSource = contact.getAvatarPath();
            }
        }
        avatarLabel.setSource(avatarSource);
        avatarLabel.setVisible(true);
    }

    private void showMessageLoading(MailMessage message, String stage) {
        saveDraft();
        stageLabel = null;
        currentMessage = message;
        currentBody = null;
        bulkMessages = List.of();
        headerPanel.setVisible(true);
        bulkPanel.setVisible(false);
        subjectLabel.setText(message.subject());
        updateAvatar(message);
        bodyContent.removeAll();
        if (focusWhileLoading) requestFocusInWindow();
        JLabel loading = new PlainLabel(stage);
        loading.setForeground(theme.textMuted);
        loading.setFont(bodyFont);
        loading.setAlignmentX(0.0f);
        bodyContent.add(javax.swing.Box.createVerticalStrut(18));
        addThreadList();
        bodyContent.add(loading);
        bodyContent.revalidate();
        bodyContent.repaint();
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "message");
        updateButtons();
    }

    public void refreshMessage(MailMessage message) {
        threadMessages = List.of();
        renderMessage(message);
    }

    private void renderMessage(MailMessage requestedMessage) {
        saveDraft();
        if (requestedMessage == null) {
            clearMessage();
            return;
        }
        if (requestedMessage.hasBody() && requestedMessage.isEncrypted() && !hasBodyContent(requestedMessage)) {
            String key = requestedMessage.folderPath() + ":" + requestedMessage.id();
            if (decrypting.add(key)) {
                showMessageLoading(requestedMessage, Messages.text("messageview.decrypting"));
                decryptInBackground(requestedMessage, key);
                return;
            }
        }
        MailMessage message = MessageDecryptor.decryptIfEncrypted(requestedMessage);
        // A rebuild keeps the keyboard in the body when it was there (or in the reader while the
        // message loaded after its keys moved on), so the reader keys go on working.
        boolean keepFocus = bodyHasFocus(focusWhileLoading);
        focusWhileLoading = false;
        stageLabel = null;
        currentMessage = message;
        imageNotice = null;
        bulkMessages = List.of();
        attachmentLabelsMap.clear();
        offlineMissingLabels.clear();
        offlineSaveButtons.clear();
        failedAttachments = List.of();
        savedDirectory = null;
        bodyContent.removeAll();
        headerPanel.setVisible(true);
        bulkPanel.setVisible(false);
        subjectLabel.setText(message.subject());
        updateAvatar(message);
        updateTrustBadge(message);
        if (message.hasBody() && listener != null) {
            listener.secureMessageShown(message);
        }
        bodyContent.add(javax.swing.Box.createVerticalStrut(14));
        addThreadList();
        addAddressRow(bodyContent, Messages.text("messageview.from"), new String[]{message.sender()},
                createKeyConfirmPanel(message));
        if (message.recipients() != null && message.recipients().length > 0) {
            addAddressRow(bodyContent, Messages.text("messageview.to"), message.recipients(), null);
        }
        if (message.copyRecipients() != null && message.copyRecipients().length > 0) {
            addAddressRow(bodyContent, Messages.text("messageview.cc"), message.copyRecipients(), null);
        }
        JButton bodyToggle = hasBodyContent(message)
                ? createBodyToggle(message) : null;
        addDetailRow(Messages.text("messageview.date"),
                message.date() == null ? "" : dateTimeFormatter().format(
                        message.date().atZone(ZoneId.systemDefault()).toLocalDateTime()),
                bodyToggle);
        bodyContent.add(javax.swing.Box.createVerticalStrut(12));
        bodyContent.add(createHorizontalSeparator());
        bodyContent.add(javax.swing.Box.createVerticalStrut(12));
        if (message.encryption() == VerifyResult.INVALID) {
            bodyContent.add(createInvalidSignatureNotice());
            bodyContent.add(javax.swing.Box.createVerticalStrut(10));
        }
        if (message.hasBody() && message.isEncrypted() && !hasBodyContent(message)) {
            bodyContent.add(createNoKeyNotice());
            bodyContent.add(javax.swing.Box.createVerticalStrut(12));
        }
        boolean remoteContent = HtmlSanitizer.hasRemoteContent(message.htmlBody());
        if (remoteContent) {
            JCheckBox remoteToggle = new JCheckBox(
                    Messages.text("messageview.load-remote-images"),
                    remoteImagesAllowed.contains(contentKey(message)));
            UiStyles.styleCheckBox(remoteToggle, theme, bodyFont);
            remoteToggle.setAlignmentX(0.0f);
            remoteToggle.setToolTipText(UiStyles.toHtml(Messages.text("messageview.remote-images-tip")));
            remoteToggle.addActionListener(
                    buttonEvent -> {
                        String key = contentKey(message);
                        if (remoteToggle.isSelected()) {
                            remoteImagesAllowed.add(key);
                            if (inlineCache.containsKey(key)) {
                                int viewportPosition = scrollPane.getVerticalScrollBar().getValue();
                                boolean focused = remoteToggle.isFocusOwner();
                                refreshMessage(message);
                                SwingUtilities.invokeLater(() -> {
                                    scrollPane.getVerticalScrollBar().setValue(viewportPosition);
                                    if (focused) {
                                        refocusHtml();
                                    }
                                });
                            } else {
                                if (imageNotice != null) {
                                    imageNotice.setLabel(Messages.text("messageview.images-loading"));
                                }
                                loadRemoteImagesAsync(message, remoteToggle);
                            }
                        } else {
                            remoteImagesAllowed.remove(key);
                            int viewportPosition = scrollPane.getVerticalScrollBar().getValue();
                            boolean focused = remoteToggle.isFocusOwner();
                            refreshMessage(message);
                            SwingUtilities.invokeLater(() -> {
                                scrollPane.getVerticalScrollBar().setValue(viewportPosition);
                                if (focused) {
                                    refocusHtml();
                                }
                            });
                        }
                    });
            bodyContent.add(remoteToggle);
            bodyContent.add(javax.swing.Box.createVerticalStrut(10));
        }
        String key = contentKey(message);
        if (remoteContent && remoteImagesAllowed.contains(key) && !inlineCache.containsKey(key)) {
            loadRemoteImages(message);
        }
        String bodyPlainText = HtmlSanitizer.messageToPlainText(message);
        if (bodyPlainText == null || bodyPlainText.isBlank()) {
            bodyPlainText = Messages.text("messageview.empty-message");
        }
        if (remoteContent) {
            String noticeText = imageLoading.contains(key)
                    ? Messages.text("messageview.images-loading")
                    : imageFailed.contains(key)
                            ? Messages.text("messageview.images-failed")
                            : !remoteImagesAllowed.contains(key)
                                    ? Messages.text("messageview.images-notice") : null;
            if (noticeText != null) {
                imageNotice = new PillPanel(theme, noticeText, bodyFont);
                bodyContent.add(imageNotice);
                bodyContent.add(javax.swing.Box.createVerticalStrut(8));
            }
        }
        currentBody = buildBody(message, bodyPlainText);
        bodyContent.add(currentBody);
        List<AttachmentRef> attachments = collectAttachments(message);
        if (!attachments.isEmpty()) {
            bodyContent.add(javax.swing.Box.createVerticalStrut(16));
            bodyContent.add(createHorizontalSeparator());
            bodyContent.add(javax.swing.Box.createVerticalStrut(10));
            boolean thread = threadMessages.size() > 1;
            JLabel label = new JLabel(Messages.text(
                    thread
                    ? "messageview.thread-attachments-count"
                    : "messageview.attachments-count",
                    attachments.size()));
            label.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 13));
            label.setForeground(theme.text);
            label.setAlignmentX(0.0f);
            bodyContent.add(label);
            bodyContent.add(javax.swing.Box.createVerticalStrut(8));
            for (AttachmentRef attachment : attachments) {
                JLabel status = new PlainLabel();
                status.setForeground(theme.textMuted);
                status.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
                status.setAlignmentX(0.0f);
                attachmentLabelsMap.put(attachment.key(), status);
                if (thread) {
                    bodyContent.add(attachmentBlock(attachment));
                } else {
                    Attachment partAttachment = attachment.attachment();
                    if (partAttachment.source() != null) {
                        bodyContent.add(createForwardedBlock(partAttachment.source(), message,
                                attachment.indices()));
                    } else {
                        bodyContent.add(attachmentRow(message, partAttachment, attachment.indices()));
                    }
                }
                bodyContent.add(javax.swing.Box.createVerticalStrut(6));
            }
            JPanel summary = new JPanel(new BorderLayout(10, 0));
            summary.setOpaque(false);
            summary.setAlignmentX(0.0f);
            summary.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            List<Attachment> plain = attachments.stream().map(AttachmentRef::attachment).toList();
            JLabel summaryLabel = new JLabel(Messages.text("messageview.attachments-summary",
                    attachments.size(), formatTotalSize(plain)));
            summaryLabel.setForeground(theme.textMuted);
            summaryLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
            summary.add(summaryLabel, BorderLayout.CENTER);
            JButton saveAll = new ThemedButton(
                    Messages.text("messageview.save-all"), theme, false);
            JButton retry = new ThemedButton(
                    Messages.text("messageview.retry-failed"), theme, false);
            retry.setVisible(false);
            retry.addActionListener(e -> retrySave(saveAll, retry));
            saveAll.addActionListener(e -> saveAll(attachments, saveAll, retry, null));
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
            actions.setOpaque(false);
            actions.add(retry);
            actions.add(saveAll);
            summary.add(actions, BorderLayout.EAST);
            bodyContent.add(summary);
        }
        if (!loading && quickReplyVisible) {
            bodyContent.add(javax.swing.Box.createVerticalStrut(18));
            bodyContent.add(createHorizontalSeparator());
            bodyContent.add(javax.swing.Box.createVerticalStrut(12));
            bodyContent.add(createQuickReply(message));
        }
        bodyContent.add(javax.swing.Box.createVerticalGlue());
        bodyContent.revalidate();
        bodyContent.repaint();
        messageContainer.revalidate();
        messageContainer.repaint();
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "message");
        scrollPane.getVerticalScrollBar().setValue(0);
        SwingUtilities.invokeLater(this::updateJumpButton);
        updateButtons();
        if (keepFocus) refocusHtml();
    }

    /** The keyboard is in the body, or (loose) nowhere, on the reader itself or in a view gone from screen. */
    private boolean bodyHasFocus(boolean loose) {
        Component owner = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return owner == null ? loose : SwingUtilities.isDescendingFrom(owner, bodyContent)
                || loose && (owner == this || !owner.isShowing());
    }

    public void clearMessage() {
        currentMessage = null;
        currentBody = null;
        bulkMessages = List.of();
        threadMessages = List.of();
        followUpEnabled = false;
        followUpDone = false;
        followUpButton.setVisible(false);
        headerPanel.setVisible(false);
        bulkPanel.setVisible(false);
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "empty");
        updateJumpButton();
        updateButtons();
    }

    public MailMessage getCurrentMessage() {
        return currentMessage;
    }

    public boolean isShowingMessage(MailMessage message) {
        return message != null && currentBody != null && currentMessage != null
                && Objects.equals(currentMessage.id(), message.id())
                && Objects.equals(currentMessage.folderPath(), message.folderPath());
    }

    private boolean isInThread(MailMessage message) {
        return message != null
                && threadMessages.stream().anyMatch(other -> Objects.equals(other.id(), message.id())
                && Objects.equals(other.folderPath(), message.folderPath()));
    }

    private void addThreadList() {
        if (threadMessages.size() <= 1) {
            return;
        }
        JLabel count = new JLabel(Messages.text("messageview.thread-count", threadMessages.size()));
        count.setForeground(theme.textMuted);
        count.setFont(captionFont);
        count.setAlignmentX(0.0f);
        bodyContent.add(count);
        bodyContent.add(javax.swing.Box.createVerticalStrut(6));
        JPanel list = new JPanel();
        list.setOpaque(false);
        list.setLayout(new javax.swing.BoxLayout(list, javax.swing.BoxLayout.Y_AXIS));
        list.setAlignmentX(0.0f);
        list.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        for (MailMessage message : threadMessages) {
            boolean current = sameMessage(message, currentMessage);
            String date = message.date() == null ? ""
                    : dateTimeFormatter().format(message.date()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime());
            ThemedButton item = new ThemedButton(
                    message.senderName() + " \u00B7 " + date, theme, false);
            item.setHorizontalAlignment(SwingConstants.LEFT);
            item.setAlignmentX(0.0f);
            item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            item.setToolTipText(Messages.text("messageview.open-original"));
            item.setEnabled(!current);
            item.addActionListener(e -> {
                if (openConsumer != null) {
                    openConsumer.accept(message);
                }
            });
            list.add(item);
            list.add(javax.swing.Box.createVerticalStrut(4));
        }
        bodyContent.add(list);
        bodyContent.add(javax.swing.Box.createVerticalStrut(8));
        bodyContent.add(createHorizontalSeparator());
        bodyContent.add(javax.swing.Box.createVerticalStrut(12));
    }

    private static boolean sameMessage(MailMessage first, MailMessage second) {
        return first != null && second != null
                && Objects.equals(first.id(), second.id())
                && Objects.equals(first.folderPath(), second.folderPath());
    }

    private JComponent buildBody(MailMessage message, String plainText) {
        if (threadMessages.size() <= 1 || HtmlSanitizer.isComplexHtml(message.htmlBody())) {
            return createBodyView(message, plainText, true);
        }
        // In a thread, plain-text replies show only the new part; the quoted rest is collapsible.
        String[] lines = plainText.split("\\R", -1);
        int firstQuoted = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].stripLeading();
            if (line.startsWith(">") || line.startsWith("-----Original Message-----")
                    || line.matches("(?i)on .+ wrote:")) {
                firstQuoted = i;
                break;
            }
        }
        if (firstQuoted < 0) {
            return createBodyView(message, plainText, true);
        }
        String fresh = String.join("\n", java.util.Arrays.copyOfRange(lines, 0, firstQuoted))
                .stripTrailing();
        String quoted = String.join("\n", java.util.Arrays.copyOfRange(lines, firstQuoted, lines.length));
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
        panel.setAlignmentX(0.0f);
        panel.add(createBodyView(message, fresh.isBlank()
                ? Messages.text("messageview.empty-message") : fresh, true));
        JButton toggle = new ThemedButton(
                Messages.text("messageview.show-quoted"), theme, false);
        toggle.setAlignmentX(0.0f);
        JComponent quotedView = createBodyView(message, quoted, false);
        quotedView.setVisible(false);
        quotedView.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 0));
        toggle.addActionListener(e -> {
            boolean visible = !quotedView.isVisible();
            quotedView.setVisible(visible);
            toggle.setText(Messages.text(visible
                    ? "messageview.hide-quoted"
                    : "messageview.show-quoted"));
            panel.revalidate();
        });
        panel.add(javax.swing.Box.createVerticalStrut(8));
        panel.add(toggle);
        panel.add(quotedView);
        return panel;
    }

    void requestSelectedText(Consumer<String> callback) {
        if (callback == null || currentMessage == null || currentBody == null) {
            if (callback != null) {
                callback.accept("");
            }
            return;
        }
        MailMessage message = currentMessage;
        JComponent body = currentBody;
        if (body instanceof MessageView webView) {
            webView.getSelectedText(selection -> {
                if (currentMessage != message || currentBody != body) {
                    return;
                }
                callback.accept(selection == null || selection.isBlank() ? "" : selection);
            });
        } else {
            callback.accept(selectedTextOf(body));
        }
    }

    private static String selectedTextOf(Component component) {
        if (component instanceof javax.swing.text.JTextComponent textComponent) {
            String selected = textComponent.getSelectedText();
            return selected == null || selected.isBlank() ? "" : selected;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                String inside = selectedTextOf(child);
                if (!inside.isBlank()) {
                    return inside;
                }
            }
        }
        return "";
    }

    public void showHeader() {
        if (currentMessage != null) {
            headerPanel.setVisible(true);
            bulkPanel.setVisible(false);
        }
        updateButtons();
    }

    private JButton createActionButton(String text) {
        return new ThemedButton(text, theme, false);
    }

    private JPanel createVerticalSeparator() {
        JPanel separator = new JPanel();
        separator.setBackground(theme.border);
        separator.setPreferredSize(new Dimension(1, 22));
        separator.setMaximumSize(new Dimension(1, 22));
        return separator;
    }

    private JPanel createHorizontalSeparator() {
        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(1, 1));
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        separator.setBackground(theme.border);
        return separator;
    }

    private void addLabeledRow(String caption, String text) {
        addDetailRow(caption, text, null);
    }

    private void addAddressRow(JPanel parent, String caption, String[] rawAddresses,
            Component action) {
        JPanel addresses = new JPanel(new WrapLayout(0, 0, UiStyles.scale(2)));
        addresses.setOpaque(false);
        JPanel row = new JPanel(new BorderLayout(10, 0)) {

            // Sizes the wrapping address list to the free width so its preferred height counts wrapped lines.
            @Override
            public Dimension getPreferredSize() {
                int usable = parent.getWidth() - parent.getInsets().left - parent.getInsets().right;
                if (usable > 0) {
                    int actionWidth = action == null ? 0 : action.getPreferredSize().width + 10;
                    int width = Math.max(1, usable - 55 - 10 - actionWidth);
                    addresses.setSize(width, addresses.getHeight());
                }
                return super.getPreferredSize();
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        row.setOpaque(false);
        row.setAlignmentX(0.0f);
        JLabel label = new PlainLabel(caption);
        label.setForeground(theme.textMuted);
        label.setFont(captionFont);
        label.setPreferredSize(new Dimension(55, 22));
        row.add(label, BorderLayout.WEST);
        for (String rawAddress : rawAddresses) {
            if (rawAddress == null || rawAddress.isBlank()) {
                continue;
            }
            JLabel value = CopyMenus.createAddressLabel(theme, rawAddress);
            value.setFont(bodyFont);
            value.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, UiStyles.scale(12)));
            addresses.add(value);
        }
        row.add(addresses, BorderLayout.CENTER);
        if (action != null) {
            row.add(action, BorderLayout.EAST);
        }
        parent.add(row);
        parent.add(javax.swing.Box.createVerticalStrut(2));
    }

    private void addDetailRow(String caption, String text, Component trailing) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        int height = trailing == null ? 22 : Math.max(22, trailing.getPreferredSize().height);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        JLabel label = new JLabel(caption);
        label.setForeground(theme.textMuted);
        label.setFont(captionFont);
        label.setPreferredSize(new Dimension(55, 22));
        row.add(label, BorderLayout.WEST);
        JLabel value = new PlainLabel(text != null ? text : "");
        value.setForeground(theme.text);
        value.setFont(bodyFont);
        row.add(value, BorderLayout.CENTER);
        if (trailing != null) {
            row.add(trailing, BorderLayout.EAST);
        }
        bodyContent.add(row);
        bodyContent.add(javax.swing.Box.createVerticalStrut(2));
    }

    private JButton createBodyToggle(MailMessage message) {
        boolean dark = darkMode;
        JButton toggle = new ToggleSwitch(theme, dark);
        toggle.setToolTipText(dark
                ? Messages.text("messageview.body-light")
                : Messages.text("messageview.body-dark"));
        toggle.getAccessibleContext().setAccessibleName(toggle.getToolTipText());
        toggle.addActionListener(e -> {
            darkMode = !darkMode;
            try {
                AccountStore.saveDarkMode(AccountStore.configDir(), darkMode);
            } catch (IOException ex) {
                LOG.log(Level.WARNING,
                        "Na\u010dina prikaza telesa sporo\u010dila ni bilo mogo\u010de shraniti", ex);
            }
            int scroll = scrollPane.getVerticalScrollBar().getValue();
            refreshMessage(message);
            JComponent view = currentBody;
            SwingUtilities.invokeLater(() -> {
                if (!isShowing() || currentMessage != message || currentBody != view) {
                    return;
                }
                scrollPane.getVerticalScrollBar().setValue(scroll);
                requestFocusInWindow();
                java.util.List<MessageView> views = new java.util.ArrayList<>();
                collectHtmlViews(view, views);
                if (!views.isEmpty()) {
                    MessageView webView = views.get(0);
                    webView.runWhenReady(() -> {
                        if (isFocusOwner() && currentMessage == message && currentBody == view) {
                            webView.focusContent();
                        }
                    });
                }
            });
        });
        return toggle;
    }

    private static boolean hasHtmlBody(MailMessage message) {
        String html = message.htmlBody();
        if (HtmlSanitizer.isComplexHtml(html)) {
            return true;
        }
        return (html == null || html.isBlank())
                && HtmlSanitizer.looksLikeHtml(message.plainBody());
    }

    private void decryptInBackground(MailMessage original, String key) {
        new SwingWorker<MailMessage, Void>() {

            @Override
            protected MailMessage doInBackground() {
                return MessageDecryptor.decryptIfEncrypted(original);
            }

            @Override
            protected void done() {
                try {
                    if (!sameMessage(currentMessage, original)) {
                        return;
                    }
                    MailMessage decrypted = get();
                    refreshMessage(decrypted != null && hasBodyContent(decrypted) ? decrypted : original);
                } catch (Exception e) {
                    refreshMessage(original);
                } finally {
                    decrypting.remove(key);
                }
            }
        }.execute();
    }

    private JComponent createNoKeyNotice() {
        JLabel notice = new JLabel(Messages.text("messageview.encrypted-no-key"));
        notice.setForeground(theme.textMuted);
        notice.setFont(bodyFont);
        notice.setAlignmentX(0.0f);
        return notice;
    }

    private JComponent createInvalidSignatureNotice() {
        JLabel notice = new JLabel(Messages.text("messageview.signature.invalid-notice"));
        notice.setForeground(theme.danger);
        notice.setFont(bodyFont);
        notice.setAlignmentX(0.0f);
        return notice;
    }

    private void updateTrustBadge(MailMessage message) {
        if (trustBadge == null) {
            return;
        }
        SecurityBadge.TrustState state = trustStatus(message);
        if (state == null) {
            trustBadge.setVisible(false);
            return;
        }
        VerifyResult signature = SecurityBadge.signatureStatusOf(message);
        trustBadge.setState(state);
        trustBadge.setSignatureStatus(signature);
        trustBadge.setToolTipText(SecurityBadge.describe(state, signature));
        trustBadge.setVisible(true);
    }

    private SecurityBadge.TrustState trustStatus(MailMessage message) {
        if (message == null || !message.hasBody()) {
            return null;
        }
        String email = si.bridaren.crypto.Contact.extractAddress(message.sender());
        if (keyTrusted.contains(email)) {
            return SecurityBadge.TrustState.TRUSTED;
        }
        return SecurityBadge.stateOf(message);
    }

    private JPanel createKeyConfirmPanel(MailMessage message) {
        if (message == null || !message.hasBody()) {
            return null;
        }
        String email = si.bridaren.crypto.Contact.extractAddress(message.sender());
        si.bridaren.crypto.Contact stored = CertificateStore.findContact(email);
        if (stored == null || stored.publicKey().isBlank()) {
            return null;
        }
        boolean changed = stored.hasPreviousKey();
        if (!changed && stored.trusted()) {
            return null;
        }
        if (!changed && keyTrusted.contains(email)) {
            return null;
        }
        if (keyDismissed.contains(keyOf(message))) {
            return null;
        }
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        row.setOpaque(false);
        String fingerprint = changed ? stored.previousFingerprint() : stored.fingerprint();
        ThemedButton confirm = new ThemedButton(
                Messages.text(changed
                        ? "messageview.key.confirm-new" : "messageview.key.confirm"), theme, true);
        confirm.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        confirm.setMargin(new Insets(4, 12, 4, 12));
        confirm.setFixedSize(confirm.getPreferredSize().width, 26);
        confirm.setToolTipText(changed
                ? Messages.text("messageview.key.pending-tip", email, fingerprint)
                : Messages.text("messageview.key.confirm-tip", email));
        confirm.getAccessibleContext().setAccessibleName(confirm.getToolTipText());
        confirm.addActionListener(e -> {
            keyTrusted.add(email);
            if (listener != null) {
                if (changed) {
                    listener.acceptNewKey(message, email);
                } else {
                    listener.trustKey(message, email);
                }
            }
            refreshCurrent();
        });
        row.add(confirm);
        ThemedButton dismiss = new ThemedButton(
                Messages.text(changed
                        ? "messageview.key.keep-old" : "messageview.key.dismiss"), theme, false);
        dismiss.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        dismiss.setMargin(new Insets(4, 12, 4, 12));
        dismiss.setFixedSize(dismiss.getPreferredSize().width, 26);
        dismiss.setToolTipText(changed
                ? Messages.text("messageview.key.keep-old-tip")
                : Messages.text("messageview.key.dismiss-tip"));
        dismiss.getAccessibleContext().setAccessibleName(dismiss.getToolTipText());
        dismiss.addActionListener(e -> {
            if (changed && listener != null) {
                listener.keepOldKey(message, email);
            }
            keyDismissed.add(keyOf(message));
            refreshCurrent();
        });
        row.add(dismiss);
        return row;
    }

    private void refreshCurrent() {
        if (currentMessage == null) {
            return;
        }
        int scroll = scrollPane.getVerticalScrollBar().getValue();
        refreshMessage(currentMessage);
        SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(scroll));
    }

    private static String keyOf(MailMessage message) {
        return message.folderPath() + "\u0000" + message.id();
    }

    private static boolean hasBodyContent(MailMessage message) {
        if (hasHtmlBody(message)) {
            return true;
        }
        String text = message.plainBody();
        return text != null && !text.isBlank();
    }

    private JPanel createForwardedBlock(MailMessage original, MailMessage attachmentSource,
            List<Integer> attachmentPath) {
        RoundedPanel block = new RoundedPanel(theme.surface, 12);
        block.setLayout(new javax.swing.BoxLayout(block, javax.swing.BoxLayout.Y_AXIS));
        block.setAlignmentX(0.0f);
        block.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)
        ));
        JLabel title = new JLabel(Messages.text("messageview.forwarded"));
        title.setForeground(theme.accent);
        title.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
        block.add(title);
        block.add(javax.swing.Box.createVerticalStrut(8));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(0.0f);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        JButton reply = createActionButton(Messages.text("messageview.reply"));
        reply.addActionListener(e -> {
            if (listener != null) {
                listener.reply(original);
            }
        });
        actions.add(reply);
        JButton forward = createActionButton(Messages.text("messageview.forward"));
        forward.addActionListener(e -> {
            if (listener != null) {
                listener.forward(original);
            }
        });
        actions.add(forward);
        block.add(actions);
        block.add(javax.swing.Box.createVerticalStrut(8));
        JLabel subject = new PlainLabel(original.subject());
        CopyMenus.installSubjectCopyMenu(subject, theme, subject::getText);
        subject.setForeground(theme.text);
        subject.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 16));
        block.add(subject);
        block.add(javax.swing.Box.createVerticalStrut(8));
        addAddressRow(block, Messages.text("messageview.from"), new String[]{original.sender()}, null);
        if (original.recipients() != null && original.recipients().length > 0) {
            addAddressRow(block, Messages.text("messageview.to"), original.recipients(), null);
        }
        if (original.copyRecipients() != null && original.copyRecipients().length > 0) {
            addAddressRow(block, Messages.text("messageview.cc"), original.copyRecipients(), null);
        }
        addHeaderLine(block, Messages.text("messageview.date"),
                original.date() == null ? "" : dateTimeFormatter().format(
                        original.date().atZone(ZoneId.systemDefault()).toLocalDateTime()));
        block.add(javax.swing.Box.createVerticalStrut(10));
        block.add(createHorizontalSeparator());
        block.add(javax.swing.Box.createVerticalStrut(10));
        String plain = HtmlSanitizer.messageToPlainText(original);
        if (HtmlSanitizer.hasRemoteContent(original.htmlBody())) {
            block.add(new PillPanel(theme, Messages.text("messageview.images-notice"), bodyFont));
            block.add(javax.swing.Box.createVerticalStrut(8));
        }
        block.add(createBodyView(original, plain, false));
        List<Attachment> attachments = original.attachments();
        if (!attachments.isEmpty()) {
            block.add(javax.swing.Box.createVerticalStrut(10));
            block.add(createHorizontalSeparator());
            block.add(javax.swing.Box.createVerticalStrut(8));
            JLabel countLabel = new JLabel(Messages.text("messageview.attachments-count", attachments.size()));
            countLabel.setForeground(theme.text);
            countLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
            block.add(countLabel);
            for (Attachment attachment : attachments) {
                block.add(javax.swing.Box.createVerticalStrut(6));
                List<Integer> innerPath = appendIndex(attachmentPath, indexOfAttachment(original, attachment));
                if (attachment.source() != null) {
                    block.add(createForwardedBlock(attachment.source(), attachmentSource, innerPath));
                } else {
                    block.add(attachmentRow(attachmentSource, attachment, innerPath));
                }
            }
        }
        return block;
    }

    private JPanel createQuickReply(MailMessage message) {
        quickReplyKey = quickReplyKeyOf(message);
        quickReplySendingFlag = false;
        quickReplyBlocked = quickReplyFailed.contains(quickReplyKey) || quickReplySending.contains(quickReplyKey);
        String draft = quickReplyDrafts.getOrDefault(quickReplyKey, "");
        RoundedPanel container = new RoundedPanel(theme.card, 12);
        container.setLayout(new javax.swing.BoxLayout(container, javax.swing.BoxLayout.Y_AXIS));
        container.setAlignmentX(0.0f);
        container.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        container.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setOpaque(false);
        header.setAlignmentX(0.0f);
        JLabel title = new JLabel(Messages.text("messageview.quick-reply"));
        title.setForeground(theme.text);
        title.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 13));
        header.add(title, BorderLayout.CENTER);
        ThemedButton toggle = new ThemedButton("", theme, false);
        toggle.setBorderless(true);
        toggle.setFixedSize(28, 28);
        toggle.setIcon(new ChevronIcon(theme, quickReplyCollapsed));
        toggle.setToolTipText(Messages.text(quickReplyCollapsed
                ? "messageview.quick-reply-expand-tip" : "messageview.quick-reply-collapse-tip"));
        toggle.getAccessibleContext().setAccessibleName(Messages.text(quickReplyCollapsed
                ? "messageview.quick-reply-expand-tip" : "messageview.quick-reply-collapse-tip"));
        header.add(toggle, BorderLayout.EAST);
        container.add(header);
        container.add(javax.swing.Box.createVerticalStrut(7));
        quickReplyPanel = new JPanel();
        quickReplyPanel.setLayout(new javax.swing.BoxLayout(quickReplyPanel, javax.swing.BoxLayout.Y_AXIS));
        quickReplyPanel.setOpaque(false);
        quickReplyPanel.setAlignmentX(0.0f);
        quickReplyPanel.setVisible(!quickReplyCollapsed);
        String recipient = AddressParser.extractEmail(message.sender());
        JLabel sendingTo = new PlainLabel(Messages.text(
                "messageview.quick-reply-recipient", recipient));
        sendingTo.setForeground(theme.textMuted);
        sendingTo.setFont(captionFont);
        sendingTo.setAlignmentX(0.0f);
        quickReplyPanel.add(sendingTo);
        quickReplyPanel.add(javax.swing.Box.createVerticalStrut(5));
        quickReplyArea = new JTextArea(3, 20);
        quickReplyArea.setFont(bodyFont);
        quickReplyArea.setLineWrap(true);
        quickReplyArea.setWrapStyleWord(true);
        quickReplyArea.setForeground(theme.text);
        quickReplyArea.setBackground(theme.fieldBackground);
        quickReplyArea.setCaretColor(theme.accent);
        quickReplyArea.setBorder(BorderFactory.createCompoundBorder(
                new RoundedBorder(theme.border, 10),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        quickReplyArea.setText(draft);
        bindQuickReplyKeys(container, message);
        JScrollPane scrollPane = new JScrollPane(quickReplyArea);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.fieldBackground);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(theme.fieldBackground);
        scrollPane.getViewport().setOpaque(true);
        scrollPane.setPreferredSize(new Dimension(0, UiStyles.scale(88)));
        scrollPane.setMinimumSize(new Dimension(0, UiStyles.scale(70)));
        UiStyles.styleScrollPane(scrollPane, theme);
        scrollPane.setAlignmentX(0.0f);
        quickReplyPanel.add(scrollPane);
        quickReplyPanel.add(javax.swing.Box.createVerticalStrut(6));
        includeQuoteBox = new JCheckBox(Messages.text("messageview.quick-reply-include-quote"), false);
        UiStyles.styleCheckBox(includeQuoteBox, theme, captionFont);
        JPanel processingOptions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        processingOptions.setOpaque(false);
        processingOptions.setAlignmentX(0.0f);
        addContactBox = new JCheckBox(Messages.text("compose.add-reply-contact"), false);
        UiStyles.styleCheckBox(addContactBox, theme, captionFont);
        updateAddContact(message);
        processingOptions.add(addContactBox);
        encryptBox = createEncryptBox(message);
        if (encryptBox != null) {
            processingOptions.add(encryptBox);
        }
        processingOptions.add(includeQuoteBox);
        quickReplyPanel.add(processingOptions);
        quickReplyPanel.add(javax.swing.Box.createVerticalStrut(6));
        JComboBox<String> templates = new JComboBox<>(new String[]{
            Messages.text("messageview.quick-reply-template-placeholder"),
            Messages.text("messageview.quick-reply-template-thanks"),
            Messages.text("messageview.quick-reply-template-check"),
            Messages.text("messageview.quick-reply-template-received")
        });
        ComboBoxStyles.styleComboBox(templates, theme);
        templates.setFont(captionFont);
        templates.setToolTipText(Messages.text("messageview.quick-reply-template-tip"));
        templates.addActionListener(e -> {
            if (templates.getSelectedIndex() > 0 && quickReplyArea != null) {
                quickReplyArea.setText((String) templates.getSelectedItem());
                quickReplyArea.requestFocusInWindow();
                templates.setSelectedIndex(0);
            }
        });
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        actions.setOpaque(false);
        ThemedButton openComposer = new ThemedButton(
                Messages.text("messageview.quick-reply-open-editor"), theme, false);
        openComposer.addActionListener(e -> {
            saveDraft();
            if (listener != null) {
                String body = quickReplyArea.getText();
                if (includeQuoteBox.isSelected()) {
                    body = quotedText(message, body);
                }
                listener.replyWithText(message, body);
            }
        });
        actions.add(openComposer);
        quickReplySendButton = new ThemedButton(
                Messages.text("messageview.quick-reply-send"), theme, true);
        quickReplySendButton.addActionListener(e -> sendQuickReply(message));
        actions.add(quickReplySendButton);
        JPanel control = new JPanel(new BorderLayout(8, 0));
        control.setOpaque(false);
        control.add(templates, BorderLayout.WEST);
        control.add(actions, BorderLayout.EAST);
        control.setAlignmentX(0.0f);
        quickReplyPanel.add(control);
        quickReplyPanel.add(javax.swing.Box.createVerticalStrut(5));
        quickReplyStatus = new PlainLabel();
        quickReplyStatus.setForeground(theme.textMuted);
        quickReplyStatus.setFont(captionFont);
        quickReplyStatus.setVisible(false);
        quickReplyStatus.setAlignmentX(0.0f);
        quickReplyPanel.add(quickReplyStatus);
        quickReplyArea.getDocument().addDocumentListener(new DocumentListener() {

            private void sync() {
                if (quickReplyKey != null) {
                    String text = quickReplyArea.getText();
                    if (text.isBlank()) {
                        quickReplyDrafts.remove(quickReplyKey);
                    } else {
                        quickReplyDrafts.put(quickReplyKey, text);
                    }
                }
                updateSendEnabled(recipient);
            }

            @Override
            public void insertUpdate(DocumentEvent event) {
                sync();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                sync();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                sync();
            }
        });
        updateSendEnabled(recipient);
        toggle.addActionListener(e -> {
            quickReplyCollapsed = quickReplyPanel.isVisible();
            quickReplyPanel.setVisible(!quickReplyCollapsed);
            toggle.setIcon(new ChevronIcon(theme, quickReplyCollapsed));
            toggle.setToolTipText(quickReplyCollapsed
                    ? Messages.text("messageview.quick-reply-expand-tip")
                    : Messages.text("messageview.quick-reply-collapse-tip"));
            toggle.getAccessibleContext().setAccessibleName(Messages.text(quickReplyCollapsed
                    ? "messageview.quick-reply-expand-tip" : "messageview.quick-reply-collapse-tip"));
            container.revalidate();
            container.repaint();
            if (!quickReplyCollapsed) {
                quickReplyArea.requestFocusInWindow();
            }
        });
        container.add(quickReplyPanel);
        return container;
    }

    private void bindQuickReplyKeys(JComponent container, MailMessage message) {
        InputMap input = container.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actions = container.getActionMap();
        input.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), QUICK_REPLY_IGNORE_KEY);
        Set<KeyStroke> ignored = new HashSet<>(quickReplyKeys());
        ignored.addAll(keyActions.keySet());
        for (KeyStroke stroke : ignored) {
            input.put(stroke, QUICK_REPLY_IGNORE_KEY);
        }
        // Swallows global shortcuts while typing in the quick reply.
        actions.put(QUICK_REPLY_IGNORE_KEY, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
            }
        });
        KeyStroke sendStroke = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        quickReplyArea.getInputMap(JComponent.WHEN_FOCUSED).put(sendStroke, QUICK_REPLY_SEND_KEY);
        quickReplyArea.getActionMap().put(QUICK_REPLY_SEND_KEY, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {
                sendQuickReply(message);
            }
        });
    }

    private List<KeyStroke> quickReplyKeys() {
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        int shortcutShiftMask = shortcutMask | InputEvent.SHIFT_DOWN_MASK;
        return List.of(
                KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_R, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_R, shortcutShiftMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_L, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_K, shortcutShiftMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_U, shortcutMask),
                KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutMask | InputEvent.ALT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutShiftMask)
        );
    }

    private void updateSendEnabled(String recipient) {
        if (quickReplySendButton == null || quickReplyArea == null) {
            return;
        }
        quickReplySendButton.setEnabled(
                !quickReplySendingFlag
                && !quickReplyBlocked
                && AddressParser.isValidEmail(recipient)
                && !quickReplyArea.getText().isBlank());
    }

    private void sendQuickReply(MailMessage message) {
        if (quickReplySendingFlag || quickReplyArea == null || listener == null) {
            return;
        }
        String body = quickReplyArea.getText().strip();
        String recipient = AddressParser.extractEmail(message.sender());
        if (body.isBlank() || !AddressParser.isValidEmail(recipient)) {
            return;
        }
        if (includeQuoteBox != null && includeQuoteBox.isSelected()) {
            body = quotedText(message, body);
        }
        quickReplySendingFlag = true;
        quickReplySending.add(quickReplyKey);
        quickReplySendButton.setEnabled(false);
        if (quickReplyStatus != null) {
            quickReplyStatus.setText(Messages.text("messageview.quick-reply-sending"));
            quickReplyStatus.setVisible(true);
        }
        saveDraft();
        boolean encrypt = encryptBox != null && encryptBox.isSelected();
        listener.sendQuickReplyWithContact(message, body, encrypt,
                addContactBox != null && addContactBox.isSelected(),
                result -> SwingUtilities.invokeLater(() -> onQuickReplyResult(message, result)));
    }

    private JCheckBox createEncryptBox(MailMessage message) {
        if (message == null) {
            return null;
        }
        String recipient = si.bridaren.crypto.Contact.extractAddress(message.sender());
        if (recipient.isBlank() || CertificateStore.findContact(recipient) == null
                || !CertificateStore.isAvailable()) {
            return null;
        }
        boolean value = message.hasBody()
                || SenderTrust.isTrusted(SenderTrust.store(), recipient);
        JCheckBox box = new JCheckBox(Messages.text("compose.encrypt"), value);
        UiStyles.styleCheckBox(box, theme, captionFont);
        box.setToolTipText(Messages.text("compose.encrypt-tip"));
        return box;
    }

    private String quotedText(MailMessage original, String response) {
        String quoted = HtmlSanitizer.messageToPlainText(original);
        if (quoted.isBlank()) {
            return response == null ? "" : response;
        }
        StringBuilder body = new StringBuilder(
                response == null ? "" : response.stripTrailing());
        if (!body.isEmpty()) {
            body.append("\n\n");
        }
        String sender = original.senderName();
        String email = original.sender() == null ? "" : AddressParser.extractEmail(original.sender());
        String date = original.date() == null ? "" : original.date()
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d. MMM yyyy, HH:mm", Messages.locale()));
        String emailSuffix = email.isBlank() || email.equals(sender) ? "" : " <" + email + ">";
        String datePart = date.isBlank() ? "" : Messages.text("compose.quote-date-prefix") + date;
        body.append("> ").append(Messages.text("compose.quote-header", sender, emailSuffix, datePart))
                .append("\n");
        body.append("> ").append("\n");
        body.append(MailDecoder.quoteLines(quoted));
        return body.toString();
    }

    private void onQuickReplyResult(MailMessage source, QuickReplyResult result) {
        String key = quickReplyKeyOf(source);
        quickReplySending.remove(key);
        if (!Objects.equals(key, quickReplyKey)) {
            return;
        }
        quickReplySendingFlag = false;
        if (result == QuickReplyResult.QUEUED) {
            quickReplyDrafts.remove(key);
            quickReplyFailed.remove(key);
            quickReplyBlocked = false;
            if (quickReplyArea != null) {
                quickReplyArea.setText("");
            }
            if (quickReplyStatus != null) {
                quickReplyStatus.setText(Messages.text("messageview.quick-reply-accepted"));
                quickReplyStatus.setVisible(true);
            }
        } else {
            quickReplyFailed.add(key);
            quickReplyBlocked = true;
            if (quickReplyStatus != null) {
                quickReplyStatus.setText(Messages.text(
                        result == QuickReplyResult.UNKNOWN
                        ? "messageview.quick-reply-unknown"
                        : "messageview.quick-reply-failed"));
                quickReplyStatus.setVisible(true);
            }
        }
        updateSendEnabled(AddressParser.extractEmail(source.sender()));
        if (result != QuickReplyResult.QUEUED && quickReplySendButton != null) {
            quickReplySendButton.setEnabled(false);
        }
        if (quickReplyPanel != null) {
            quickReplyPanel.revalidate();
            quickReplyPanel.repaint();
        }
    }

    private void saveDraft() {
        if (quickReplyArea == null || quickReplyKey == null) {
            return;
        }
        String text = quickReplyArea.getText();
        if (text == null || text.isBlank()) {
            quickReplyDrafts.remove(quickReplyKey);
        } else {
            quickReplyDrafts.put(quickReplyKey, text);
        }
    }

    private static String quickReplyKeyOf(MailMessage message) {
        if (message == null) {
            return "";
        }
        return (message.folderPath() == null ? "" : message.folderPath())
                + "\u0000"
                + (message.id() == null ? "" : message.id())
                + "\u0000"
                + (message.accountId() == null ? "" : message.accountId());
    }

    private JComponent createBodyView(MailMessage message, String safeText, boolean primary) {
        String html = message.htmlBody();
        if ((html == null || html.isBlank()) && HtmlSanitizer.looksLikeHtml(safeText)) {
            String converted = HtmlSanitizer.normalizeHtml(safeText);
            if (!converted.isBlank()) {
                html = converted;
            }
        }
        Theme htmlTheme = Theme.resolve(
                darkMode ? "dark" : "light",
                theme.name
        );
        if (HtmlSanitizer.isComplexHtml(html)) {
            String cached = remoteImagesAllowed.contains(contentKey(message))
                    ? inlineCache.get(contentKey(message)) : null;
            boolean inlineReady = cached != null;
            String body = cached != null ? cached : html;
            if (primary) {
                if (htmlView != null && !htmlView.isDisposed()) {
                    htmlView.loadFrom(body, htmlTheme, inlineReady, message);
                } else {
                    htmlView = new MessageView(body, htmlTheme, this::handleLinkWith,
                            inlineReady, createKeyHandler(), message);
                    htmlView.setRemoteImagesEnabled(remoteImagesEnabled);
                }
                return htmlView;
            }
            MessageView auxiliaryView = new MessageView(body, htmlTheme, this::handleLinkWith,
                    inlineReady, createKeyHandler(), message);
            auxiliaryView.setRemoteImagesEnabled(remoteImagesEnabled);
            return auxiliaryView;
        }
        LinkTextPane textPane = new LinkTextPane(safeText, htmlTheme, this::handleLinkWith);
        textPane.setRemoteImagesEnabled(remoteImagesEnabled);
        textPane.setAlignmentX(0.0f);
        textPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        bindShortcuts(textPane);
        return textPane;
    }

    private void loadRemoteImages(MailMessage message) {
        loadRemoteImagesAsync(message, null);
    }

    private void loadRemoteImagesAsync(MailMessage message, JComponent focusSource) {
        String key = contentKey(message);
        if (!imageLoading.add(key)) {
            return;
        }
        long requestGeneration = generation.get();
        String html = message.htmlBody();
        if ((html == null || html.isBlank()) && HtmlSanitizer.looksLikeHtml(message.plainBody())) {
            html = HtmlSanitizer.normalizeHtml(message.plainBody());
        }
        final String source = html;
        new SwingWorker<SanitizedHtml, Void>() {
            @Override
            protected SanitizedHtml doInBackground() {
                return sanitizeHtml(
                        HtmlSanitizer.sanitizeHtml(source, true),
                        () -> requestGeneration == generation.get()
                );
            }

            @Override
            protected void done() {
                imageLoading.remove(key);
                if (requestGeneration != generation.get()) {
                    return;
                }
                try {
                    SanitizedHtml result = get();
                    if (result.inlined() > 0) {
                        inlineCache.put(key, result.html());
                    }
                    if (result.blocked() > 0 || result.inlined() == 0) {
                        imageFailed.add(key);
                    } else {
                        imageFailed.remove(key);
                    }
                    if (currentMessage == null || !key.equals(contentKey(currentMessage))) {
                        return;
                    }
                    if (!remoteImagesAllowed.contains(key)) {
                        return;
                    }
                    if (result.inlined() > 0) {
                        int viewportPosition = scrollPane.getVerticalScrollBar().getValue();
                        boolean focused = focusSource != null && focusSource.isFocusOwner();
                        refreshMessage(currentMessage);
                        SwingUtilities.invokeLater(() -> {
                            scrollPane.getVerticalScrollBar().setValue(viewportPosition);
                            if (focused) {
                                refocusHtml();
                            }
                        });
                    } else if (imageNotice != null) {
                        imageNotice.setLabel(Messages.text("messageview.images-failed"));
                        bodyContent.revalidate();
                        bodyContent.repaint();
                    }
                } catch (Exception e) {
                    imageFailed.add(key);
                    if (currentMessage == null || !key.equals(contentKey(currentMessage))) {
                        return;
                    }
                    if (imageNotice != null) {
                        imageNotice.setLabel(Messages.text("messageview.images-failed"));
                    }
                    bodyContent.revalidate();
                    bodyContent.repaint();
                }
            }
        }.execute();
    }

    private void refocusHtml() {
        List<MessageView> views = new ArrayList<>();
        collectHtmlViews(currentBody, views);
        if (views.isEmpty()) {
            // A plain body is its text pane, alone or first in a thread reply's panel.
            Component text = currentBody instanceof JPanel panel && panel.getComponentCount() > 0
                    ? panel.getComponent(0) : currentBody;
            if (text instanceof LinkTextPane) text.requestFocusInWindow();
            return;
        }
        MessageView view = views.get(0);
        view.runWhenReady(view::focusContent);
    }

    record SanitizedHtml(String html, int inlined, int blocked) {

    }

    // Replaces remote image URLs with data URIs within count, size and time limits; the rest are blocked.
    static SanitizedHtml sanitizeHtml(String html, BooleanSupplier current) {
        Document document = Jsoup.parse(html == null ? "" : html);
        Map<String, String> downloads = new LinkedHashMap<>();
        int inlined = 0;
        int found = 0;
        int total = 0;
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(30);
        for (Element element : document.select("img[src], [background]")) {
            String attribute = element.tagName().equals("img") ? "src" : "background";
            String source = element.attr(attribute).strip();
            if (!isHttpUrl(source)) {
                continue;
            }
            found++;
            element.removeAttr("srcset");
            String image = downloads.get(source);
            if (image == null && !downloads.containsKey(source)) {
                int remaining = MAX_INLINE_BYTES_TOTAL - total;
                InlineImage downloaded = downloads.size() < MAX_INLINE_IMAGES
                        && remaining > 0
                        && System.nanoTime() < deadline
                        && !Thread.currentThread().isInterrupted()
                        && current.getAsBoolean()
                        ? buildInlineImage(source, Math.min(MAX_INLINE_BYTES_PER_IMAGE, remaining))
                        : null;
                image = downloaded == null ? null : downloaded.dataUri();
                if (downloaded != null) {
                    total += downloaded.size();
                }
                downloads.put(source, image);
            }
            if (image != null) {
                element.attr(attribute, image);
                inlined++;
            } else {
                element.removeAttr(attribute);
                element.attr("data-bridaren-remote-image", "blocked");
            }
        }
        document.outputSettings().prettyPrint(false);
        return new SanitizedHtml(document.outerHtml(), inlined, found - inlined);
    }

    private record InlineImage(String dataUri, int size) {

    }

    private static InlineImage buildInlineImage(String url, int limit) {
        try {
            byte[] bytes = HttpFetcher.fetch(url, limit);
            String mime = ContentValidator.detectMimeType(bytes);
            return new InlineImage(
                    "data:" + mime + ";base64,"
                    + java.util.Base64.getEncoder().encodeToString(bytes),
                    bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isHttpUrl(String value) {
        try {
            String scheme = java.net.URI.create(value).getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        SwingUtilities.invokeLater(() -> {
            if (isDisplayable()) {
                return;
            }
            generation.incrementAndGet();
            if (htmlView != null) {
                htmlView.dispose();
            }
        });
    }

    // Cache key identifying a message's content: folder, uid and a digest of its headers and bodies.
    private String contentKey(MailMessage message) {
        String cached = hashCache.get(message);
        if (cached != null) {
            return cached;
        }
        String folder = message.folderPath() == null ? "" : message.folderPath();
        String id = message.id() == null ? "" : message.id();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateDigest(digest, message.sender());
            String[] to = message.recipients();
            for (String value : to) {
                updateDigest(digest, value);
            }
            String[] cc = message.copyRecipients();
            for (String value : cc) {
                updateDigest(digest, value);
            }
            updateDigest(digest, message.accountId());
            updateDigest(digest, message.plainBody());
            updateDigest(digest, message.htmlBody());
            updateDigest(digest, String.valueOf(message.date()));
            String hash = folder + "\u0000" + id + "\u0000"
                    + java.util.HexFormat.of().formatHex(digest.digest());
            hashCache.put(message, hash);
            return hash;
        } catch (java.security.NoSuchAlgorithmException e) {
            String hash = folder + "\u0000" + id + "\u0000"
                    + Integer.toHexString(java.util.Objects.hash(
                            message.sender(),
                            java.util.Arrays.hashCode(message.recipients()),
                            java.util.Arrays.hashCode(message.copyRecipients()),
                            message.accountId(),
                            message.plainBody(),
                            message.htmlBody(),
                            message.date()
                    ));
            hashCache.put(message, hash);
            return hash;
        }
    }

    private static void updateDigest(MessageDigest digest, String value) {
        if (value == null) {
            digest.update((byte) 0);
            return;
        }
        digest.update((byte) 1);
        digest.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private void handleLink(String href) {
        handleLinkWith(href, null);
    }

    private void handleLinkWith(String href, String linkText) {
        if (ContentValidator.isMailtoUrl(href)) {
            if (listener != null) {
                listener.openLink(href);
            }
            return;
        }
        LinkChecker.LinkCheck check = ContentValidator.resolveUrl(href, linkText);
        if (!check.valid()) {
            return;
        }
        if (Dialogs.showLinkDialog(this, theme,
                linkWarningText(check),
                check.host(), href,
                Messages.text("messageview.open-link"),
                Messages.text("messageview.open-link"))) {
            confirmOpenLink(href);
        }
    }

    private static String linkWarningText(LinkChecker.LinkCheck check) {
        StringBuilder text = new StringBuilder(Messages.text("messageview.link-confirm"));
        for (LinkChecker.LinkFlag flag : check.flags()) {
            String key = switch (flag) {
                case HTTP ->
                    "messageview.link-warning-http";
                case IP_ADDRESS ->
                    "messageview.link-warning-ip";
                case LOCALHOST ->
                    "messageview.link-warning-localhost";
                case LOCAL_NAME ->
                    "messageview.link-warning-local-name";
                case NON_STANDARD_PORT ->
                    "messageview.link-warning-port";
                case PUNYCODE ->
                    "messageview.link-warning-punycode";
                case VISIBLE_HOST_MISMATCH ->
                    "messageview.link-warning-mismatch";
            };
            text.append("\n").append(Messages.text(key));
        }
        return text.toString();
    }

    private void confirmOpenLink(String href) {
        LinkChecker.LinkCheck check = ContentValidator.resolveUrl(href, null);
        if (!check.valid()) {
            return;
        }
        URI uri = URI.create(href);
        BrowserLauncher.open(uri).thenAccept(opened -> {
            if (opened) {
                return;
            }
            SwingUtilities.invokeLater(() -> {
                if (!isDisplayable()) {
                    return;
                }
                Dialogs.showMessage(this, theme,
                        Messages.text("messageview.link-open-failed"),
                        Messages.text("messageview.open-link"));
            });
        });
    }

    private void addHeaderLine(JPanel panel, String caption, String value) {
        JLabel label = new PlainLabel(caption + "  " + (value == null ? "" : value));
        label.setForeground(theme.text);
        label.setFont(bodyFont);
        panel.add(label);
    }

    private List<AttachmentRef> collectAttachments(MailMessage message) {
        List<AttachmentRef> refs = new ArrayList<>();
        List<MailMessage> messages = threadMessages.size() > 1 ? threadMessages : List.of(message);
        for (MailMessage source : messages) {
            if (source == null) {
                continue;
            }
            for (Attachment attachment : source.attachments()) {
                int index = indexOfAttachment(source, attachment);
                if (index >= 0) {
                    refs.add(new AttachmentRef(source, attachment, List.of(index)));
                }
            }
        }
        return List.copyOf(refs);
    }

    private JPanel attachmentBlock(AttachmentRef ref) {
        JPanel block = new JPanel();
        block.setOpaque(false);
        block.setLayout(new javax.swing.BoxLayout(block, javax.swing.BoxLayout.Y_AXIS));
        block.setAlignmentX(0.0f);
        block.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        MailMessage source = ref.message();
        String date = source.date() == null ? ""
                : dateTimeFormatter().format(source.date().atZone(ZoneId.systemDefault()).toLocalDateTime());
        JLabel sourceLabel = new PlainLabel(Messages.text(
                "messageview.attachment-source", source.subject(), date));
        sourceLabel.setForeground(theme.textMuted);
        sourceLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        sourceLabel.setAlignmentX(0.0f);
        block.add(sourceLabel);
        block.add(javax.swing.Box.createVerticalStrut(3));
        block.add(attachmentRow(source, ref.attachment(), ref.indices()));
        return block;
    }

    private JPanel attachmentRow(MailMessage message, Attachment attachment, List<Integer> pathToPart) {
        JPanel row = new ColumnPanel();
        row.setOpaque(false);
        row.setAlignmentX(0.0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        RoundedPanel panel = new RoundedPanel(theme.card, 12);
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
        panel.setAlignmentX(0.0f);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 10));
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        if (isImageAttachment(attachment)) {
            ImagePreview preview = createInlineImage(message, attachment, pathToPart);
            if (preview != null) {
                panel.add(attachmentTitle(attachment));
                panel.add(javax.swing.Box.createVerticalStrut(8));
                JPanel previewContainer = new JPanel(new BorderLayout());
                previewContainer.setOpaque(false);
                previewContainer.setAlignmentX(0.0f);
                previewContainer.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
                previewContainer.setMinimumSize(new Dimension(1, 1));
                previewContainer.add(preview, BorderLayout.CENTER);
                previewContainer.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        preview.revalidate();
                        preview.repaint();
                    }
                });
                panel.add(previewContainer);
                panel.add(javax.swing.Box.createVerticalStrut(8));
            } else {
                panel.add(attachmentTitle(attachment));
            }
        } else {
            panel.add(attachmentTitle(attachment));
        }
        JPanel actionLine = new JPanel(new BorderLayout(8, 0));
        actionLine.setOpaque(false);
        actionLine.setAlignmentX(0.0f);
        JLabel details = new JLabel(attachment.formatSize());
        details.setForeground(theme.textMuted);
        details.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        actionLine.add(details, BorderLayout.CENTER);
        JButton save = new ThemedButton(Messages.text("messageview.save"), theme, false);
        save.addActionListener(e -> saveSingle(message, attachment, pathToPart, save));
        actionLine.add(save, BorderLayout.EAST);
        panel.add(actionLine);
        JLabel status = attachmentLabelsMap.get(message.folderPath() + "\u0000" + message.id() + "\u0000" + pathToPart);
        if (status != null) {
            panel.add(status);
        }
        String key = message.folderPath() + "\u0000" + message.id()
                + "\u0000" + pathToPart;
        if (MailContentChecks.shouldSkipPart(locked, attachment)) {
            JLabel missing = new JLabel(
                    Messages.text("messageview.attachment-offline-missing"));
            missing.setForeground(theme.textMuted);
            missing.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
            missing.setAlignmentX(0.0f);
            offlineMissingLabels.put(key, missing);
            panel.add(missing);
            JButton offline = new ThemedButton(
                    Messages.text("messageview.attachment-offline-save"), theme, false);
            offline.setAlignmentX(0.0f);
            offline.addActionListener(
                    e -> saveOffline(message, pathToPart, offline, key));
            offlineSaveButtons.put(key, offline);
            panel.add(offline);
        }
        bindOpenClick(panel, message, attachment, pathToPart);
        row.add(panel);
        return row;
    }

    private JPanel attachmentTitle(Attachment attachment) {
        JPanel title = new JPanel(new BorderLayout(8, 0));
        title.setOpaque(false);
        title.setAlignmentX(0.0f);
        JLabel name = new PlainLabel(displayName(attachment));
        name.setForeground(theme.textMuted);
        name.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        title.add(name, BorderLayout.WEST);
        return title;
    }

    private ImagePreview createInlineImage(MailMessage message, Attachment attachment, List<Integer> pathToPart) {
        if (!isImageAttachment(attachment)) {
            return null;
        }
        ImagePreview preview = new ImagePreview(theme);
        byte[] data = attachment.data();
        if (data == null || data.length == 0) {
            loadPreview(preview, message, attachment, pathToPart);
        } else {
            preview.setImageData(data);
        }
        return preview;
    }

    private void loadPreview(ImagePreview preview, MailMessage message, Attachment attachment, List<Integer> pathToPart) {
        AttachmentLoader loader = attachmentLoader;
        if (loader == null || pathToPart == null || pathToPart.isEmpty()) {
            preview.showUnavailable();
            return;
        }
        List<Integer> pathCopy = List.copyOf(pathToPart);
        new SwingWorker<byte[], Void>() {

            @Override
            protected byte[] doInBackground() {
                try {
                    return loadAttachment(message, pathCopy, attachment, loader);
                } catch (Exception e) {
                    LOG.log(Level.FINE, "Predogleda priloge ni bilo mogo\u010de nalo\u017eiti", e);
                    return null;
                }
            }

            @Override
            protected void done() {
                byte[] bytes = null;
                try {
                    bytes = get();
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null || bytes.length == 0) {
                    preview.showUnavailable();
                } else {
                    preview.setImageData(bytes);
                }
            }
        }.execute();
    }

    private void bindOpenClick(Component component, MailMessage message, Attachment attachment, List<Integer> pathToPart) {
        if (component instanceof AbstractButton) {
            return;
        }
        if (component instanceof JComponent jComponent) {
            jComponent.setToolTipText(Messages.text("messageview.open-attachment-tip"));
            jComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        component.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent event) {
                if (event.getButton() == java.awt.event.MouseEvent.BUTTON1 && event.getClickCount() == 2) {
                    openAttachment(message, attachment, pathToPart);
                }
            }
        });
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                bindOpenClick(child, message, attachment, pathToPart);
            }
        }
    }

    private static boolean isImageAttachment(Attachment attachment) {
        String contentType = attachment.mimeType() == null ? ""
                : attachment.mimeType().toLowerCase(Locale.ROOT);
        if (contentType.startsWith("image/")) {
            return true;
        }
        String filename = attachment.fileName() == null ? ""
                : attachment.fileName().toLowerCase(Locale.ROOT);
        return filename.endsWith(".png")
                || filename.endsWith(".jpg")
                || filename.endsWith(".jpeg")
                || filename.endsWith(".gif")
                || filename.endsWith(".webp")
                || filename.endsWith(".bmp");
    }

    // Rewrites cid: references in the HTML to data URIs of the matching inline image parts.
    static String inlineCids(MailMessage message, String html) {
        if (html == null || !HtmlSanitizer.hasCidReference(html)) {
            return html;
        }
        if (message == null || message.attachments() == null) {
            return html;
        }
        Set<String> references = HtmlSanitizer.extractCids(html);
        if (references.isEmpty()) {
            return html;
        }
        Map<String, String> byCid = new HashMap<>();
        Map<String, String> byLocalPart = new HashMap<>();
        Set<String> ambiguousLocalParts = new HashSet<>();
        long totalBytes = 0;
        long totalPixels = 0;
        for (Attachment attachment : message.attachments()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException();
            }
            if (attachment.contentId() == null || !isImageAttachment(attachment)) {
                continue;
            }
            byte[] bytes = attachment.data();
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            boolean referenced = false;
            for (String reference : references) {
                if (HtmlSanitizer.sameCidOrAddress(reference, attachment.contentId())) {
                    referenced = true;
                    break;
                }
            }
            if (!referenced) {
                continue;
            }
            String mime = attachment.mimeType()
                    == null
                    ? ""
                    : attachment.mimeType()
                            .split(";", 2)[0]
                            .strip()
                            .toLowerCase(Locale.ROOT);
            String dataUri = ContentValidator.toDataUri(bytes, mime);
            if (dataUri == null) {
                continue;
            }
            ContentValidator.ImageInfo image;
            try {
                image = ContentValidator.inspectImage(bytes);
            } catch (IOException | RuntimeException e) {
                continue;
            }
            if (totalBytes + bytes.length > MAX_INLINE_BYTES_TOTAL
                    || totalPixels + image.pixels() > 16_000_000) {
                continue;
            }
            totalBytes += bytes.length;
            totalPixels += image.pixels();
            String cidKey = HtmlSanitizer.normalizeCid(attachment.contentId());
            byCid.putIfAbsent(cidKey, dataUri);
            int at = cidKey.indexOf('@');
            if (at > 0) {
                String local = cidKey.substring(0, at);
                String previous = byLocalPart.putIfAbsent(local, dataUri);
                if (previous != null && !previous.equals(dataUri)) {
                    ambiguousLocalParts.add(local);
                }
            }
        }
        ambiguousLocalParts.forEach(byLocalPart::remove);
        byLocalPart.forEach(byCid::putIfAbsent);
        if (byCid.isEmpty()) {
            return html;
        }
        Document document = Jsoup.parse(html);
        for (Element image : document.select("img[src]")) {
            String replacement = resolveCidSource(byCid, image.attr("src"));
            if (replacement != null) {
                image.attr("src", replacement);
                image.removeAttr("srcset");
            }
        }
        for (Element image : document.select("image")) {
            String attribute = image.hasAttr("href")
                    ? "href"
                    : (image.hasAttr("xlink:href") ? "xlink:href" : null);
            if (attribute == null) {
                continue;
            }
            String replacement = resolveCidSource(byCid, image.attr(attribute));
            if (replacement != null) {
                image.attr(attribute, replacement);
            }
        }
        for (Element element : document.getAllElements()) {
            if (element.hasAttr("background")) {
                String replacement = resolveCidSource(byCid, element.attr("background"));
                if (replacement != null) {
                    element.attr("background", replacement);
                }
            }
            if (element.hasAttr("style")) {
                element.attr("style", replaceCssCids(byCid, element.attr("style")));
            }
        }
        for (Element style : document.select("style")) {
            String replacement = replaceCssCids(byCid, style.data());
            style.empty().appendChild(
                    new org.jsoup.nodes.DataNode(replacement));
        }
        document.outputSettings().prettyPrint(false);
        return document.outerHtml();
    }

    private static String resolveCidSource(Map<String, String> byCid, String source) {
        if (source == null || !source.regionMatches(true, 0, "cid:", 0, 4)) {
            return null;
        }
        return byCid.get(HtmlSanitizer.normalizeCid(source));
    }

    private static String replaceCssCids(Map<String, String> byCid, String css) {
        if (css == null || css.isEmpty()
                || !css.toLowerCase(Locale.ROOT).contains("cid:")) {
            return css == null ? "" : css;
        }
        Matcher matcher = CID_URL_PATTERN.matcher(css);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = resolveCidSource(byCid, "cid:" + matcher.group(2));
            matcher.appendReplacement(result, replacement == null
                    ? Matcher.quoteReplacement(matcher.group(0))
                    : Matcher.quoteReplacement("url(" + replacement + ")"));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String formatTotalSize(List<Attachment> attachments) {
        long bytes = 0;
        for (Attachment attachment : attachments) {
            bytes += Math.max(0, attachment.sizeBytes());
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private void saveAll(List<AttachmentRef> refs, JButton saveAll, JButton retry, Path selectedDirectory) {
        if (refs == null || refs.isEmpty()) {
            return;
        }
        Path targetDirectory = selectedDirectory;
        if (targetDirectory == null) {
            JFileChooser chooser = new ThemedFileChooser(theme);
            chooser.setDialogTitle(Messages.text("messageview.choose-folder"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            targetDirectory = chooser.getSelectedFile()
                    .toPath();
        }
        AttachmentLoader loader = attachmentLoader;
        String original = saveAll.getText();
        saveAll.setText(Messages.text("messageview.saving"));
        saveAll.setEnabled(false);
        retry.setEnabled(false);
        for (AttachmentRef attachment : refs) {
            setAttachmentStatus(
                    attachment, Messages.text("messageview.attachment-saving"));
        }
        final Path directory = targetDirectory;
        new SwingWorker<SaveReport, AttachmentSaveStatus>() {
            @Override
            protected SaveReport doInBackground() {
                List<AttachmentRef> failed = new ArrayList<>();
                try {
                    Files.createDirectories(directory);
                } catch (Exception e) {
                    LOG.log(Level.WARNING,
                            "Imenika za shranjevanje prilog ni bilo mogo\u010de pripraviti", e);
                    for (AttachmentRef attachment : refs) {
                        failed.add(attachment);
                        publish(new AttachmentSaveStatus(attachment, false, errorDetail(
                                e, "messageview.save-failure-detail")));
                    }
                    return new SaveReport(failed);
                }
                for (AttachmentRef attachment : refs) {
                    try {
                        byte[] bytes = loadAttachment(
                                attachment.message(), attachment.indices(),
                                attachment.attachment(), loader);
                        Path file = resolveSafeFile(
                                directory,
                                attachment.attachment().fileName());
                        writeAtomically(directory, file, bytes);
                        publish(new AttachmentSaveStatus(attachment, true, ""));
                    } catch (Exception e) {
                        LOG.log(Level.WARNING,
                                "Priloge ni bilo mogo\u010de shraniti", e);
                        failed.add(attachment);
                        publish(new AttachmentSaveStatus(attachment, false,
                                errorDetail(e,
                                        "messageview.save-failure-detail")));
                    }
                }
                return new SaveReport(failed);
            }

            @Override
            protected void process(List<AttachmentSaveStatus> statuses) {
                for (AttachmentSaveStatus status : statuses) {
                    setAttachmentStatus(status.attachment(),
                            status.saved()
                            ? Messages.text("messageview.attachment-saved")
                            : Messages.text(
                                    "messageview.attachment-save-failed",
                                    status.message()));
                }
            }

            @Override
            protected void done() {
                saveAll.setText(original);
                saveAll.setEnabled(true);
                retry.setEnabled(true);
                try {
                    SaveReport report = get();
                    failedAttachments = List.copyOf(report.failed());
                    savedDirectory = directory;
                    retry.setVisible(!failedAttachments.isEmpty());
                    if (failedAttachments.isEmpty()) {
                        saveAll.setText(Messages.text("messageview.saved-short"));
                        saveAll.setToolTipText(Messages.text("messageview.saved"));
                        retry.setEnabled(false);
                    } else {
                        saveAll.setToolTipText(Messages.text("messageview.partial-save",
                                failedAttachments.size(), refs.size()));
                    }
                    bodyContent.revalidate();
                    bodyContent.repaint();
                } catch (Exception e) {
                    LOG.log(Level.WARNING,
                            "Shranjevanja prilog ni bilo mogo\u010de zaklju\u010diti", e);
                    for (AttachmentRef attachment : refs) {
                        setAttachmentStatus(
                                attachment, Messages.text(
                                        "messageview.attachment-save-failed",
                                        errorDetail(e, "messageview.save-failure-detail")));
                    }
                    failedAttachments = List.copyOf(refs);
                    savedDirectory = directory;
                    retry.setVisible(true);
                }
            }
        }.execute();
    }

    private void retrySave(JButton saveAll, JButton retry) {
        if (failedAttachments.isEmpty() || savedDirectory == null) {
            return;
        }
        saveAll(failedAttachments, saveAll, retry, savedDirectory);
    }

    private record SaveReport(List<AttachmentRef> failed) {

    }

    private record AttachmentSaveStatus(AttachmentRef attachment, boolean saved, String message) {

    }

    private void setAttachmentStatus(AttachmentRef attachment, String text) {
        JLabel status = attachmentLabelsMap.get(attachment.key());
        if (status != null) {
            status.setText(text);
        }
    }

    private void saveOffline(MailMessage message, List<Integer> pathToPart,
            JButton button, String key) {
        OfflineSaver saver = this.offlineSaver;
        if (saver == null || message == null || pathToPart == null) {
            return;
        }
        String original = button.getText();
        button.setEnabled(false);
        button.setText(Messages.text("messageview.attachment-offline-saving"));
        setStatusText(key, "");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                try {
                    saver.save(message, pathToPart);
                    return true;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    LOG.log(Level.FINE,
                            "Shranjevanje priloge za brez povezave ni uspelo", e);
                    return false;
                }
            }

            @Override
            protected void done() {
                boolean saved;
                try {
                    saved = Boolean.TRUE.equals(get());
                } catch (Exception e) {
                    saved = false;
                }
                if (!saved) {
                    button.setEnabled(true);
                    button.setText(original);
                    setStatusText(key, Messages.text(
                            "messageview.attachment-offline-failed"));
                    return;
                }
                clearOfflineSave(key, button);
                setStatusText(key, Messages.text(
                        "messageview.attachment-offline-saved"));
            }
        }.execute();
    }

    private void clearOfflineSave(String key, JButton button) {
        offlineSaveButtons.remove(key);
        JLabel missing = offlineMissingLabels.remove(key);
        Container parent = missing == null
                ? button.getParent() : missing.getParent();
        if (missing != null && missing.getParent() != null) {
            missing.getParent().remove(missing);
        }
        if (button.getParent() != null) {
            button.getParent().remove(button);
        }
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    private void setStatusText(String key, String text) {
        JLabel status = attachmentLabelsMap.get(key);
        if (status != null) {
            status.setText(text);
        }
    }

    private Path resolveSafeFile(Path directory, String rawName) {
        String filename = rawName == null || rawName.isBlank()
                ? Messages.text("messageview.attachment-fallback") : rawName;
        filename = filename.replace("/", "_")
                .replace("\\", "_")
                .replaceAll("[\\p{Cntrl}]+", " ")
                .strip();
        if (filename.isBlank() || ".".equals(filename) || "..".equals(filename)) {
            filename = Messages.text("messageview.attachment-fallback");
        }
        Path parent = directory.toAbsolutePath().normalize();
        Path candidate = parent.resolve(filename).normalize();
        if (!parent.equals(candidate.getParent())) {
            filename = Messages.text("messageview.attachment-fallback");
            candidate = parent.resolve(filename);
        }
        if (!Files.exists(candidate)) {
            return candidate;
        }
        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        int index = 2;
        while (true) {
            Path next = directory.resolve(base + " (" + index++ + ")" + extension);
            if (!Files.exists(next)) {
                return next;
            }
        }
    }

    private void saveSingle(MailMessage message, Attachment attachment,
            List<Integer> pathToPart, JButton button) {
        JFileChooser chooser = new ThemedFileChooser(theme);
        chooser.setSelectedFile(new File(displayName(attachment)));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        Path selected = chooser.getSelectedFile().toPath();
        Path parent = selected.getParent() == null
                ? Path.of(".") : selected.getParent();
        Path file = resolveSafeFile(parent, selected.getFileName().toString());
        AttachmentLoader loader = attachmentLoader;
        List<Integer> pathCopy = List.copyOf(pathToPart);
        String original = button == null ? null : button.getText();
        if (button != null) {
            button.setText(Messages.text("messageview.saving"));
            button.setEnabled(false);
        }
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                byte[] bytes = loadAttachment(
                        message, pathCopy, attachment, loader);
                writeAtomically(parent, file, bytes);
                return null;
            }

            @Override
            protected void done() {
                if (button != null) {
                    button.setText(original);
                    button.setEnabled(true);
                }
                try {
                    get();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Slike ni bilo mogo\u010de shraniti", e);
                    Dialogs.showMessage(MessageView2.this, theme,
                            Messages.text("messageview.image-save-failed",
                                    errorDetail(e, "messageview.save-failure-detail")),
                            Messages.text("messageview.error"));
                }
            }
        }.execute();
    }

    private boolean isShowingWithTimeout() {
        if (SwingUtilities.isEventDispatchThread()) {
            return isShowing();
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(isShowing()));
        try {
            return result.get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void openAttachment(MailMessage message, Attachment attachment, List<Integer> pathToPart) {
        String key = contentKey(message) + pathToPart;
        if (!pendingOpens.add(key)) {
            return;
        }
        if (!Dialogs.askYesNo(this, theme,
                Messages.text("messageview.attachment-security-confirm", displayName(attachment)),
                Messages.text("messageview.attachment-security-title"))) {
            pendingOpens.remove(key);
            return;
        }
        AttachmentLoader loader = attachmentLoader;
        List<Integer> pathCopy = List.copyOf(pathToPart);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                byte[] bytes = loadAttachment(
                        message, pathCopy, attachment, loader);
                if (!ContentValidator.isSafeAttachment(attachment.fileName(), bytes)) {
                    throw new IOException(Messages.text("messageview.attachment-security-blocked"));
                }
                if (!isShowingWithTimeout()) {
                    return null;
                }
                Path directory = Files.createTempDirectory("bridaren-attachment-");
                Path file = resolveSafeFile(directory, attachment.fileName());
                writeAtomically(directory, file, bytes);
                directory.toFile().deleteOnExit();
                file.toFile().deleteOnExit();
                if (!isShowingWithTimeout()) {
                    return null;
                }
                if (!BrowserLauncher.open(file).get()) {
                    throw new IOException(Messages.text("messageview.external-launch-failed"));
                }
                return null;
            }

            @Override
            protected void done() {
                pendingOpens.remove(key);
                if (!isShowing()) {
                    return;
                }
                try {
                    get();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Priloge ni bilo mogo\u010de odpreti", e);
                    Dialogs.showMessage(MessageView2.this, theme,
                            Messages.text("messageview.open-attachment-failed",
                                    errorDetail(e, "messageview.open-failure-detail")),
                            Messages.text("messageview.error"));
                }
            }
        }.execute();
    }

    private byte[] loadAttachment(MailMessage message, List<Integer> pathToPart, Attachment attachment, AttachmentLoader loader) throws Exception {
        byte[] data = attachment.data();
        if (data != null && (data.length > 0 || attachment.sizeBytes() == 0)) {
            return data;
        }
        if (loader == null || pathToPart == null || pathToPart.isEmpty()
                || pathToPart.stream().anyMatch(index -> index == null || index < 0)) {
            throw new IOException(Messages.text("messageview.attachment-unavailable"));
        }
        byte[] loaded = loader.load(message, pathToPart);
        if (loaded == null || loaded.length == 0 && attachment.sizeBytes() > 0) {
            throw new IOException(Messages.text("messageview.attachment-unavailable"));
        }
        return loaded;
    }

    private static void writeAtomically(Path directory, Path file, byte[] data) throws IOException {
        Path temp = Files.createTempFile(directory, ".bridaren-attachment-",
                ".tmp");
        try {
            Files.write(temp, data);
            try {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(temp, file);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static int indexOfAttachment(MailMessage message, Attachment attachment) {
        if (message == null || message.attachments() == null) {
            return -1;
        }
        for (int i = 0; i < message.attachments().size(); i++) {
            if (message.attachments()
                    .get(i) == attachment) {
                return i;
            }
        }
        return message.attachments().indexOf(attachment);
    }

    private static List<Integer> appendIndex(List<Integer> path, int index) {
        ArrayList<Integer> copy = new ArrayList<>(path.size() + 1);
        copy.addAll(path);
        copy.add(index);
        return List.copyOf(copy);
    }

    private static String displayName(Attachment attachment) {
        String name = attachment == null ? null : attachment.fileName();
        return name == null || name.isBlank() ? Messages.text("messageview.attachment-fallback") : name;
    }

    private static String errorDetail(Exception e, String fallbackKey) {
        for (Throwable error = e; error != null; error = error.getCause()) {
            if (Messages.hasKey(error.getMessage())) {
                return error.getMessage();
            }
        }
        return Messages.text(fallbackKey);
    }

    private static final class ImagePreview extends JComponent {

        private static final int DEFAULT_WIDTH = 640;
        private static final int MAX_WIDTH = 2400;
        private final Theme theme;
        private volatile BufferedImage image;
        private volatile boolean failed;

        ImagePreview(Theme theme) {
            this.theme = theme;
            setOpaque(false);
            setAlignmentX(0.0f);
        }

        void setImageData(byte[] data) {
            if (data == null || data.length == 0) {
                showUnavailable();
                return;
            }
            new SwingWorker<BufferedImage, Void>() {
                @Override
                protected BufferedImage doInBackground() throws IOException {
                    return ContentValidator.decodeImage(data);
                }

                @Override
                protected void done() {
                    try {
                        image = get();
                        revalidate();
                        repaint();
                    } catch (Exception e) {
                        showUnavailable();
                    }
                }
            }.execute();
        }

        void showUnavailable() {
            failed = true;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            BufferedImage loaded = image;
            if (loaded == null) {
                return new Dimension(320, 160);
            }
            int parentWidth = getParent() == null ? 0 : getParent().getWidth();
            Component viewport = SwingUtilities.getAncestorOfClass(
                    javax.swing.JViewport.class, this);
            int viewportWidth = viewport == null ? 0 : viewport.getWidth();
            int width = viewportWidth > 0
                    ? (parentWidth > 0 ? Math.min(parentWidth, viewportWidth) : viewportWidth)
                    : (parentWidth > 0 ? parentWidth : DEFAULT_WIDTH);
            width = Math.max(1, Math.min(MAX_WIDTH, width));
            double scale = width / (double) loaded.getWidth();
            int height = Math.max(1, (int) Math.round(loaded.getHeight() * scale));
            return new Dimension(width, height);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            BufferedImage current = image;
            if (current == null) {
                Graphics2D g = (Graphics2D) graphics.create();
                g.setColor(theme.textMuted);
                g.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
                String message = Messages.text(
                        failed ? "messageview.image-unavailable" : "messageview.image-loading");
                g.drawString(message,
                        Math.max(12, (getWidth() - g.getFontMetrics().stringWidth(message)) / 2),
                        Math.max(20, getHeight() / 2));
                g.dispose();
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            double scale = Math.min(
                    getWidth() / (double) current.getWidth(),
                    getHeight() / (double) current.getHeight());
            int width = Math.max(1, (int) Math.round(current.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(current.getHeight() * scale));
            int x = 0;
            int y = Math.max(0, (getHeight() - height) / 2);
            g.drawImage(current, x, y, width, height, null);
            g.dispose();
        }
    }

    private static final class ToggleSwitch extends JButton {

        private static final int TRACK_WIDTH = 38;
        private static final int TRACK_HEIGHT = 20;
        private final Theme theme;
        private final java.awt.Color knobColor;
        private final boolean on;

        private ToggleSwitch(Theme theme, boolean on) {
            this.theme = theme;
            this.on = on;
            this.knobColor = theme.accent;
            Dimension size = new Dimension(TRACK_WIDTH, TRACK_HEIGHT);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            setBorderPainted(false);
            setContentAreaFilled(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(isEnabled() ? theme.border : theme.surface);
            g.fillRoundRect(0, 1, getWidth(), 18, 20, 20);
            int knob = 14;
            int y = (getHeight() - knob) / 2;
            int x = on ? 3 : getWidth() - knob - 3;
            g.setColor(isEnabled() ? knobColor : theme.textMuted);
            g.fillOval(x, y, knob, knob);
            int centerX = x + knob / 2;
            int centerY = y + knob / 2;
            if (on) {
                // Moon: cut a crescent out of the knob.
                g.setColor(theme.border);
                g.fillOval(x + 5, y + 1, knob - 4, knob - 4);
            } else {
                // Sun: a dot with eight rays.
                g.setColor(theme.onAccent);
                g.fillOval(centerX - 2, centerY - 2, 4, 4);
                for (int angle = 0; angle < 360; angle += 45) {
                    double radians = Math.toRadians(angle);
                    g.drawLine(centerX + (int) Math.round(Math.cos(radians) * 4),
                            centerY + (int) Math.round(Math.sin(radians) * 4),
                            centerX + (int) Math.round(Math.cos(radians) * 6),
                            centerY + (int) Math.round(Math.sin(radians) * 6));
                }
            }
            g.dispose();
        }
    }

    private static final class ScrollablePanel extends javax.swing.JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(640, 480);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 24;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(visibleRect.height - 24, 24);
        }
    }

    private static final class ArrowIcon implements Icon {

        private final Theme theme;
        private final boolean up;

        private ArrowIcon(Theme theme, boolean up) {
            this.theme = theme;
            this.up = up;
        }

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
            g.setColor(theme.accent);
            g.setStroke(new java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            int centerX = x + getIconWidth() / 2;
            int top = y + 3;
            int bottom = y + getIconHeight() - 3;
            int tip = up ? top : bottom;
            int base = up ? top + 5 : bottom - 5;
            g.drawLine(centerX, tip, centerX, base);
            g.drawLine(centerX, tip, centerX - 4, base + (up ? 0 : -1));
            g.drawLine(centerX, tip, centerX + 4, base + (up ? 0 : -1));
            g.dispose();
        }
    }

    private static final class ChevronIcon implements Icon {

        private final Theme theme;
        private final boolean collapsed;

        private ChevronIcon(Theme theme, boolean collapsed) {
            this.theme = theme;
            this.collapsed = collapsed;
        }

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
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(theme.accent);
            g.setStroke(new java.awt.BasicStroke(1.8f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            int left = x + 3;
            int right = x + getIconWidth() - 3;
            int middle = y + getIconHeight() / 2;
            if (collapsed) {
                g.drawLine(left, middle - 3, middle, middle + 3);
                g.drawLine(middle, middle + 3, right, middle - 3);
            } else {
                g.drawLine(left, middle + 3, middle, middle - 3);
                g.drawLine(middle, middle - 3, right, middle + 3);
            }
            g.dispose();
        }
    }

    private static final class ColumnPanel extends javax.swing.JPanel {

        ColumnPanel() {
            setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        }

        // Stretches every visible child to the full panel width.
        @Override
        public void doLayout() {
            super.doLayout();
            for (Component component : getComponents()) {
                if (component.isVisible()) {
                    component.setBounds(0, component.getY(),
                            Math.max(0, getWidth()), component.getHeight());
                }
            }
        }
    }

    private record AttachmentRef(MailMessage message, Attachment attachment, List<Integer> indices) {

        String key() {
            return message.folderPath() + "\u0000" + message.id() + "\u0000" + indices;
        }
    }
}
