package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;

import com.google.gson.Gson;

import si.bridaren.ai.AiService;
import si.bridaren.config.AccountStore;
import si.bridaren.config.CertificateStore;
import si.bridaren.config.ConfigStore;
import si.bridaren.config.LocalMailCache;
import si.bridaren.config.PendingOperations;
import si.bridaren.config.ThreadPools;
import si.bridaren.crypto.MessageEncryptor;
import si.bridaren.mail.AccountSync;
import si.bridaren.mail.AddressParser;
import si.bridaren.mail.Attachment;
import si.bridaren.mail.FolderEntry;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailFolder;
import si.bridaren.mail.MailFolder2;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.MailtoUri;
import si.bridaren.mail.MessageThreads;
import si.bridaren.mail.MimeParser;
import si.bridaren.mail.SearchFilter;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;
import si.bridaren.schedule.ContactStore;
import si.bridaren.schedule.ScheduledMessage;
import si.bridaren.schedule.ScheduledSender;
import si.bridaren.schedule.ScheduledStore;

/**
 * Main window: sidebar with folders, message list and reader, contacts card, toasts and the tray.
 * Joins the parts to AccountSync (server), LocalMailCache (marks, local folders, queue) and the
 * stores; network work runs on the executors below, results come back on the EDT.
 */
public final class MailWindow extends JFrame implements MailView.MessageListener, MessageView2.MessageActions,
        MessageView2.KeyHandler, FolderPanel.FolderSelectionListener, ContactListPanel.ContactListener,
        PendingOpsDialog.PendingOpsSource, ScheduledSender.SendListener {
    private static final Logger LOG = Logger.getLogger(MailWindow.class.getName());
    private static final int MESSAGE_LIMIT = 500;
    private static final int TOAST_SECONDS = 8;
    private static final long PENDING_POLL_MS = 30_000L;
    private static final int MENU_MASK = java.awt.GraphicsEnvironment.isHeadless()
            ? InputEvent.CTRL_DOWN_MASK
            : java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    private static final Gson GSON = new Gson();
    /** folderPath of the composer's drafts kept in LocalMailCache, listed under Drafts. */
    private static final String LOCAL_DRAFTS = "local-drafts";

    private final boolean primary;
    private Theme theme;
    private final List<MailAccount> accounts = new ArrayList<>();
    private final List<MailFolder> folders = new ArrayList<>();
    private final Map<String, AccountSync> syncs = new ConcurrentHashMap<>();
    private final Map<String, List<MailFolder2>> fetchedFolders = new ConcurrentHashMap<>();
    /** Per account: starred messages outside Trash and Junk, {all, unread}. */
    private final Map<String, int[]> starredCounts = new ConcurrentHashMap<>();
    /** Last listing of each sidebar entry, shown at once when the entry is chosen again. */
    private final Map<String, List<MailMessage>> folderCache = new HashMap<>();

    private final LocalMailCache cache;
    private final ContactStore contacts;
    private final ScheduledStore scheduledStore;
    private ScheduledSender scheduledSender;
    private final AiService aiService = new AiService();
    private boolean aiEnabled;
    private Map<String, Contact> contactMap = Map.of();

    private final ExecutorService backgroundExecutor = executor("background", 2);
    private final ExecutorService syncNowExecutor = executor("sync-now", 1);
    private final ExecutorService accountExecutor = executor("account", 2);
    private final ExecutorService folderRefreshExecutor = executor("folder-refresh", 2);
    private final ExecutorService mutationExecutor = executor("mutation", 1);
    private final ExecutorService localMailboxHydrationExecutor = executor("hydration", 1);
    private final ExecutorService remoteMessageSearchExecutor = executor("remote-search", 1);
    private final ExecutorService mailboxSearchExecutor = executor("mailbox-search", 1);
    private final ExecutorService globalSearchExecutor = executor("global-search", 1);
    private final ExecutorService mailboxCacheExecutor = executor("mailbox-cache", 1);
    private final ExecutorService maintenanceExecutor = executor("maintenance", 1);

    private JPanel header;
    private final JLabel titleLabel = new JLabel(Messages.get("app.name"));
    private final ImportantMessageButton important = new ImportantMessageButton();
    private final JPanel cards = new JPanel(new CardLayout());
    private JPanel sidebar;
    private MailView list;
    private MessageView2 reader;
    private FolderPanel folderPanel;
    private ContactListPanel contactList;
    private ToastPanel toast;
    private JSplitPane mailSplit;

    private String currentFolder = "INBOX";
    private List<MailMessage> currentMessages = new ArrayList<>();
    /** The sidebar entry whose rows currentMessages holds. */
    private String messagesFolder;
    private int folderGeneration;
    /** Full messages (bodies loaded) by messageKey. */
    private final Map<String, MailMessage> loaded = new ConcurrentHashMap<>();
    private Map<String, LocalMailCache.MessageMarks> marks = Map.of();
    private Timer searchTimer;
    private SearchFilter pendingSearch;
    private Timer pendingTimer;
    private List<MailFolder2> sidebarRows = List.of();
    private final List<AccountStore.SavedSearch> savedSearches = new java.util.concurrent.CopyOnWriteArrayList<>();

    private LinuxTrayIcon trayIcon;
    private boolean inTray;
    private boolean trayRequested;
    private AskAiDialog askDialog;
    private PendingOpsDialog pendingDialog;
    private final List<ComposeDialog> openComposers = new ArrayList<>();
    private boolean exiting;

    public MailWindow(boolean primary, List accounts, List folders) {
        super(Messages.get("app.name"));
        this.primary = primary;
        for (Object account : accounts) {
            this.accounts.add((MailAccount) account);
        }
        for (Object folder : folders) {
            this.folders.add((MailFolder) folder);
        }
        AccountStore.Settings settings = AccountStore.current();
        this.theme = Theme.resolve(settings.themeMode(), settings.accent());
        this.cache = new LocalMailCache(LocalMailCache.defaultDatabasePath());
        this.contacts = new ContactStore(ContactStore.defaultDatabasePath());
        this.scheduledStore = new ScheduledStore(ScheduledStore.defaultDatabasePath());
        this.savedSearches.addAll(AccountStore.loadSavedSearches(AccountStore.savedSearchesPath()));
        UiStyles.applyTooltipStyle(theme);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(900, 560));
        java.awt.Rectangle screen = java.awt.GraphicsEnvironment.isHeadless() ? new java.awt.Rectangle(1280, 800)
                : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(Math.min(1280, screen.width), Math.min(800, screen.height));
        setLocationRelativeTo(null);

        titleLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 13));
        important.applyTheme(theme);

        buildContent();
        WindowChrome.decorateHeaderFull(this, theme, true, true, header, null, true);
        installToast();
        bindKeys();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (trayIcon != null || inTray) {
                    setVisible(false);
                } else {
                    exit();
                }
            }
        });
    }

    private static ExecutorService executor(String name, int threads) {
        return ThreadPools.newBoundedExecutor(threads, 256, task -> {
            Thread thread = new Thread(task, "bridaren-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    // ---- layout

    /** Title (WEST), important notices (CENTER) and actions (EAST); WindowChrome adds icon and close. */
    private JPanel buildHeader() {
        JPanel panel = new JPanel(new BorderLayout(12, 0));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 16, 6, 10));
        titleLabel.setForeground(theme.text);
        panel.add(titleLabel, BorderLayout.WEST);
        panel.add(important, BorderLayout.CENTER);
        panel.add(buildHeaderActions(), BorderLayout.EAST);
        return panel;
    }

    private JPanel buildHeaderActions() {
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        ThemedButton sync = new ThemedButton(Messages.get("tray.sync"), theme, false);
        sync.setBorderless(true);
        sync.addActionListener(e -> syncNow());
        actions.add(sync);
        return actions;
    }

    private void buildContent() {
        list = new MailView(theme);
        reader = new MessageView2(theme);
        folderPanel = new FolderPanel(theme);
        contactList = new ContactListPanel(theme, contacts);

        list.setListener(this);
        list.setSearchListener(this::searchEdited);
        list.setAccounts(accountMap());
        list.setAccountList(accounts);
        list.setFolder(currentFolder);
        bindListKeys();

        reader.setListener(this);
        reader.setAttachmentLoader(this::loadAttachment);
        reader.setOfflineSaver(this::saveOffline);
        reader.setOpenConsumer(message -> {
            list.selectMessage(message);
            onSingleSelected(message);
        });
        reader.setKeyHandler(this);
        reader.setAiEnabled(aiEnabled);

        folderPanel.setSelectionListener(this);
        contactList.setListener(this);

        mailSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, list, reader);
        mailSplit.setUI(new ThemedSplitPaneUI(theme));
        mailSplit.setBorder(BorderFactory.createEmptyBorder());
        mailSplit.setDividerLocation(420);
        mailSplit.setResizeWeight(0.35);
        mailSplit.setContinuousLayout(true);

        cards.removeAll();
        cards.setOpaque(false);
        cards.add(mailSplit, "mail");
        cards.add(contactList, "contacts");

        sidebar = buildSidebar();
        JSplitPane outer = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebar, cards);
        outer.setUI(new ThemedSplitPaneUI(theme));
        outer.setBorder(BorderFactory.createEmptyBorder());
        outer.setDividerLocation(220);
        outer.setContinuousLayout(true);

        header = buildHeader();
        BackgroundPanel content = new BackgroundPanel(new BorderLayout());
        content.setBackground(theme.background);
        content.add(header, BorderLayout.NORTH);
        content.add(outer, BorderLayout.CENTER);
        setContentPane(content);
        installFolderDrop();
    }

    private JPanel buildSidebar() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(theme.background);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 6));

        ThemedButton compose = new ThemedButton(Messages.get("compose.title.new"), theme, true);
        compose.addActionListener(e -> compose());
        panel.add(compose, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(folderPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        UiStyles.styleScrollPane(scroll, theme);
        panel.add(scroll, BorderLayout.CENTER);

        JPanel entries = new JPanel();
        entries.setOpaque(false);
        entries.setLayout(new BoxLayout(entries, BoxLayout.Y_AXIS));
        entries.add(sidebarEntry(Messages.get("contacts.title"), this::showContacts));
        entries.add(sidebarEntry(Messages.get("pendingops.title"), this::openPendingOps));
        entries.add(sidebarEntry(Messages.get("scheduled.list.title"), this::openScheduled));
        entries.add(sidebarEntry(Messages.get("tray.settings"), this::openSettings));
        panel.add(entries, BorderLayout.SOUTH);
        return panel;
    }

    private JComponent sidebarEntry(String text, Runnable action) {
        ThemedButton button = new ThemedButton(text, theme, false);
        button.setBorderless(true);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button.getPreferredSize().height));
        button.addActionListener(e -> action.run());
        return button;
    }

    private void installToast() {
        toast = new ToastPanel(theme);
        JLayeredPane layers = getLayeredPane();
        layers.add(toast, JLayeredPane.PALETTE_LAYER);
        toast.setBounds(0, 0, layers.getWidth(), layers.getHeight());
        layers.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                toast.setBounds(0, 0, layers.getWidth(), layers.getHeight());
            }
        });
    }

    private void showMail() {
        ((CardLayout) cards.getLayout()).show(cards, "mail");
    }

    private void showContacts() {
        contactList.reload();
        ((CardLayout) cards.getLayout()).show(cards, "contacts");
    }

    // ---- keys

    private void bindKeys() {
        UiStyles.bindCloseWindowKey(this, getRootPane());
        for (KeyStroke stroke : windowKeys()) {
            UiStyles.bindKey(getRootPane(), stroke, "mailwindow-" + stroke, () -> dispatch(stroke));
        }
    }

    private static List<KeyStroke> windowKeys() {
        return List.of(
                KeyStroke.getKeyStroke(KeyEvent.VK_N, MENU_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_Z, MENU_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_U, MENU_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, MENU_MASK));
    }

    private void bindListKeys() {
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "list-up", () -> list.stepSelection(-1, false));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "list-down", () -> list.stepSelection(1, false));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "list-page-up", () -> list.pageSelection(-1));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "list-page-down", () -> list.pageSelection(1));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "list-home", () -> list.jumpToEdge(-1));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "list-end", () -> list.jumpToEdge(1));
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, MENU_MASK), "list-select-all", list::selectAll);
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "list-open", () -> {
            List<MailMessage> selected = list.getSelectedMessages();
            if (selected.size() == 1) onOpen(selected.get(0));
        });
        list.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "list-delete", () -> {
            List<MailMessage> selected = list.getSelectedMessages();
            if (selected.size() == 1) delete(selected.get(0));
            else if (!selected.isEmpty()) deleteAll(selected);
        });
    }

    @Override
    public boolean consumes(KeyStroke stroke) {
        return windowKeys().contains(stroke);
    }

    @Override
    public void dispatch(KeyStroke stroke) {
        int code = stroke.getKeyCode();
        if (code == KeyEvent.VK_N) compose();
        else if (code == KeyEvent.VK_F5) syncNow();
        else if (code == KeyEvent.VK_F) list.focusSearch();
        else if (code == KeyEvent.VK_Z) toast.undo();
        else if (code == KeyEvent.VK_U) viewSource();
        else if (code == KeyEvent.VK_COMMA) openSettings();
    }

    // ---- Main's entry points

    /** Tray mode: the icon is created off the EDT and closing the window hides it. */
    public void enterTrayMode() {
        inTray = true;
        if (trayRequested) return;
        trayRequested = true;
        backgroundExecutor.execute(() -> {
            LinuxTrayIcon.cleanupOrphans();
            LinuxTrayIcon icon = LinuxTrayIcon.create(accounts.isEmpty(), false, Messages.get("app.name"),
                    this::showWindow, this::compose, () -> {
                        showWindow();
                        onFolderSelected("INBOX");
                    }, this::syncNow, this::openSettings, this::exit);
            SwingUtilities.invokeLater(() -> {
                trayIcon = icon;
                if (icon == null) trayRequested = false;
                updateTray();
            });
        });
    }

    /** Runs one command from Main or from a later launch; any thread. */
    public void handleCommand(String command) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> handleCommand(command));
            return;
        }
        if (command == null) return;
        if ("SHOW".equals(command)) {
            showWindow();
        } else if ("COMPOSE".equals(command)) {
            showWindow();
            compose();
        } else if ("TRAY".equals(command)) {
            enterTrayMode();
        } else if (command.startsWith("MAILTO:")) {
            showWindow();
            MailtoUri.parse(command.substring("MAILTO:".length())).ifPresent(this::composeMailto);
        } else if (command.startsWith("OPEN:")) {
            showWindow();
            openEml(Path.of(command.substring("OPEN:".length())));
        }
    }

    /** Starts the data side (sidebar, syncs, contacts, AI, scheduled sends) and shows the window. */
    public void refreshAndShow(boolean composerStart, boolean trayStart) {
        if (primary) {
            backgroundExecutor.execute(this::loadSideData);
            scheduledSender = new ScheduledSender(scheduledStore, contacts, this::syncFor, this);
            scheduledSender.start();
            pendingTimer = new Timer((int) PENDING_POLL_MS, e -> runDueOperations());
            pendingTimer.setInitialDelay(2000);
            pendingTimer.start();
        }
        rebuildSidebar();
        selectFolder(currentFolder);
        for (MailAccount account : accounts) {
            syncAccount(account, true);
        }
        if (!trayStart) {
            setVisible(true);
            if (accounts.isEmpty() && !composerStart) {
                SwingUtilities.invokeLater(this::addAccount);
            }
        }
    }

    private void showWindow() {
        setVisible(true);
        setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
        toFront();
        requestFocus();
    }

    private void loadSideData() {
        reloadContacts();
        try {
            boolean enabled = ConfigStore.loadAiConfig().isReady();
            SwingUtilities.invokeLater(() -> setAiEnabled(enabled));
        } catch (IOException e) {
            LOG.log(Level.FINE, "Nastavitev AI ni bilo mogoče prebrati", e);
        }
        try {
            Map<String, LocalMailCache.MessageMarks> byKey = new HashMap<>();
            for (LocalMailCache.MessageMarks mark : cache.listMarks()) {
                byKey.put(markKey(mark.accountId(), mark.folder(), mark.messageId()), mark);
            }
            SwingUtilities.invokeLater(() -> marks = byKey);
        } catch (IOException e) {
            LOG.log(Level.FINE, "Oznak sporočil ni bilo mogoče prebrati", e);
        }
    }

    private void setAiEnabled(boolean enabled) {
        aiEnabled = enabled;
        reader.setAiEnabled(enabled);
        if (askDialog != null) askDialog.refresh();
    }

    // ---- accounts and sync

    private Map<String, MailAccount> accountMap() {
        Map<String, MailAccount> map = new LinkedHashMap<>();
        for (MailAccount account : accounts) map.put(account.id(), account);
        return map;
    }

    private MailAccount accountOf(MailMessage message) {
        for (MailAccount account : accounts) {
            if (account.id().equals(message.accountId())) return account;
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** The account's connection; the scheduled sender asks with an account id or an address. */
    AccountSync syncFor(String accountIdOrEmail) {
        for (MailAccount account : accounts) {
            if (account.id().equals(accountIdOrEmail)
                    || account.email().equalsIgnoreCase(AddressParser.extractEmail(accountIdOrEmail))) {
                return syncs.computeIfAbsent(account.id(), id -> new AccountSync(account));
            }
        }
        return null;
    }

    private AccountSync syncFor(MailMessage message) {
        MailAccount account = accountOf(message);
        return account == null ? null : syncFor(account.id());
    }

    private void addAccount() {
        AccountSetupDialog dialog = new AccountSetupDialog(this, theme);
        dialog.setVisible(true);
        MailAccount result = dialog.getResult();
        if (result == null) return;
        accounts.add(result);
        saveAccounts();
        accountsChanged();
        syncAccount(result, true);
    }

    private void editAccount(MailAccount original) {
        AccountSetupDialog dialog = new AccountSetupDialog(this, theme, original);
        dialog.setVisible(true);
        MailAccount result = dialog.getResult();
        if (result == null) return;
        accounts.replaceAll(account -> account.id().equals(original.id()) ? result : account);
        AccountSync old = syncs.remove(original.id());
        if (old != null) accountExecutor.execute(old::close);
        saveAccounts();
        accountsChanged();
        syncAccount(result, true);
    }

    private void removeAccount(MailAccount account) {
        if (!Dialogs.askYesNo(this, theme, Messages.get("mailwindow.account-remove", account.email()),
                Messages.get("settings.tabs.accounts"))) return;
        accounts.removeIf(a -> a.id().equals(account.id()));
        folders.removeIf(f -> f.isRemote() && f.getOwner().equals(account.id()));
        fetchedFolders.remove(account.id());
        important.removeMessage(account.id());
        AccountSync old = syncs.remove(account.id());
        if (old != null) accountExecutor.execute(old::close);
        saveAccounts();
        accountsChanged();
        folderCache.clear();
        selectFolder(currentFolder);
    }

    private void accountsChanged() {
        list.setAccounts(accountMap());
        list.setAccountList(accounts);
        rebuildSidebar();
        updateTray();
    }

    private void saveAccounts() {
        List<MailAccount> accountCopy = List.copyOf(accounts);
        List<MailFolder> folderCopy = List.copyOf(folders);
        accountExecutor.execute(() -> {
            try {
                AccountStore.saveAccounts(AccountStore.defaultPath(), accountCopy, folderCopy);
            } catch (IOException e) {
                reportError("accounts", AccountStore.errorMessage(e));
            }
        });
    }

    /** Lists the account's folders, starts its IDLE watch, shows the folders, then counts the starred messages. */
    private void syncAccount(MailAccount account, boolean reloadCurrent) {
        AccountSync sync = syncFor(account.id());
        if (sync == null) return;
        folderRefreshExecutor.execute(() -> {
            try {
                List<MailFolder2> fetched = sync.listFolders();
                fetchedFolders.put(account.id(), fetched);
                // The watch starts before the reload below, so mail arriving meanwhile shows in one or the other.
                Exception watchFailure = null;
                if (primary && !sync.isWatching()) {
                    try {
                        sync.watch(this::onNewMail);
                    } catch (Exception e) {
                        watchFailure = e;
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    important.removeMessage(account.id());
                    mergeFolders(account, fetched);
                    rebuildSidebar();
                    if (reloadCurrent) selectFolder(currentFolder, true);
                });
                int[] starred = new int[2];
                for (MailFolder2 folder : fetched) {
                    if (isBin(folder)) continue;
                    try {
                        int[] counts = sync.flaggedCounts(folder.path());
                        starred[0] += counts[0];
                        starred[1] += counts[1];
                    } catch (Exception e) {
                        // A listed folder that cannot be opened (no read right, just removed) is left out of the count.
                        LOG.log(Level.FINE, "Mape ni bilo mogoče prešteti", e);
                    }
                }
                starredCounts.put(account.id(), starred);
                SwingUtilities.invokeLater(this::rebuildSidebar);
                if (watchFailure != null) throw watchFailure;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Usklajevanje računa ni uspelo", e);
                reportError(account.id(), Messages.get("mailwindow.sync-failed", account.email(), errorText(e)));
            }
        });
    }

    /** Adds the fetched folders that the configuration does not hold yet. */
    private void mergeFolders(MailAccount account, List<MailFolder2> fetched) {
        boolean changed = false;
        for (MailFolder2 folder : fetched) {
            boolean known = folders.stream().anyMatch(f -> f.isRemote() && f.matchesOwnerPath(account.id(), folder.path()));
            if (!known) {
                folders.add(MailFolder.remoteFolderWithSpecialUse(account.id(), folder.path(), folder.label(),
                        folder.specialUse()));
                changed = true;
            }
        }
        if (changed) saveAccounts();
    }

    private void syncNow() {
        syncNowExecutor.execute(() -> SwingUtilities.invokeLater(() -> {
            folderCache.remove(currentFolder);
            for (MailAccount account : accounts) syncAccount(account, true);
            if (accounts.isEmpty()) selectFolder(currentFolder);
        }));
    }

    private void onNewMail(String accountId, String folderPath, List<MailMessage> added) {
        SwingUtilities.invokeLater(() -> {
            folderCache.remove("INBOX");
            if ("INBOX".equals(currentFolder)) {
                Set<String> shown = new HashSet<>();
                for (MailMessage message : currentMessages) shown.add(key(message));
                List<MailMessage> merged = new ArrayList<>();
                for (MailMessage message : applyMarks(added)) {
                    if (!shown.contains(key(message))) merged.add(message);
                }
                merged.addAll(currentMessages);
                showMessages(merged);
            }
            MailAccount account = accountMap().get(accountId);
            // An open saved search is searched again, as the new mail may match it.
            if (account != null) syncAccount(account, FolderEntry.isSavedSearch(currentFolder));
        });
    }

    private void reportError(String key, String text) {
        SwingUtilities.invokeLater(() -> important.addMessage(key, text));
    }

    private static String errorText(Throwable e) {
        String text = e.getMessage();
        while ((text == null || text.isBlank()) && e.getCause() != null) {
            e = e.getCause();
            text = e.getMessage();
        }
        return text == null || text.isBlank() ? Messages.get("common.unknown-error") : text;
    }

    // ---- sidebar

    private void rebuildSidebar() {
        Map<String, List<MailFolder2>> byAccount = new LinkedHashMap<>();
        int[] starred = new int[2];
        Set<String> accountIds = new HashSet<>();
        for (MailAccount account : accounts) {
            accountIds.add(account.id());
            List<MailFolder2> fetched = fetchedFolders.get(account.id());
            if (fetched != null) byAccount.put(account.id(), fetched);
            int[] counts = starredCounts.getOrDefault(account.id(), new int[2]);
            starred[0] += counts[0];
            starred[1] += counts[1];
        }
        List<MailFolder> configured = List.copyOf(folders);
        Map<String, LocalMailCache.MessageMarks> currentMarks = marks;
        List<AccountStore.SavedSearch> searches = List.copyOf(savedSearches);
        localMailboxHydrationExecutor.execute(() -> {
            Map<String, List<MailMessage>> local;
            try {
                local = cache.localMessagesByFolder();
            } catch (IOException e) {
                local = Map.of();
            }
            List<FolderEntry> entries = new ArrayList<>(FolderEntry.buildFoldersWithAccounts(byAccount, configured,
                    starred[0], starred[1], List.of(), local));
            Map<String, Integer> colours = new LinkedHashMap<>();
            Set<String> binned = new HashSet<>();
            byAccount.forEach((accountId, fetched) -> fetched.stream()
                    .filter(MailWindow::isBin)
                    .forEach(folder -> binned.add(markKey(accountId, folder.path(), ""))));
            int snoozed = 0;
            for (LocalMailCache.MessageMarks mark : currentMarks.values()) {
                // A removed account's marks stay in the cache but have no messages to show.
                if (!accountIds.contains(mark.accountId())) continue;
                if (stillSnoozed(mark)) snoozed++;
                // Like their lists, the colour rows hold server folders only, not Trash, Junk or local folders.
                if (mark.starColor() != null && !StarColors.isDefaultColor(mark.starColor())
                        && !binned.contains(markKey(mark.accountId(), mark.folder(), ""))
                        && !mark.folder().startsWith("local:")) {
                    colours.merge(mark.starColor(), 1, Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> colour : colours.entrySet()) {
                entries.add(FolderEntry.starredSearch(colour.getKey(), StarColors.displayName(colour.getKey()),
                        colour.getValue(), 0));
            }
            if (snoozed > 0) entries.add(FolderEntry.snoozed(snoozed, 0));
            int drafts = localDrafts().size();
            if (drafts > 0 && entries.stream().noneMatch(entry -> "DRAFTS".equals(entry.id()))) {
                entries.add(Math.min(1, entries.size()), FolderEntry.system("DRAFTS", drafts, 0));
            }
            for (AccountStore.SavedSearch search : searches) {
                entries.add(FolderEntry.savedSearch(search.id(), search.name(), 0, 0));
            }
            // FolderPanel reads the third slot as the total and the fourth as unread (badge and bold).
            List<MailFolder2> rows = new ArrayList<>();
            for (FolderEntry entry : entries) {
                rows.add(new MailFolder2(entry.id(), entry.name(), entry.total(), entry.unread()));
            }
            SwingUtilities.invokeLater(() -> {
                sidebarRows = rows;
                folderPanel.setFolders(rows);
                folderPanel.setSelectedFolder(currentFolder);
                installFolderDrop();
                updateTray(entries);
            });
        });
    }

    private void updateTray() {
        updateTray(null);
    }

    private void updateTray(List<FolderEntry> entries) {
        if (trayIcon == null) return;
        int unread = 0;
        if (entries != null) {
            for (FolderEntry entry : entries) {
                if ("INBOX".equals(entry.id())) unread = entry.unread();
            }
        }
        String tooltip = unread > 0 ? Messages.get("app.name") + " (" + unread + ")" : Messages.get("app.name");
        trayIcon.updateIcon(accounts.isEmpty(), unread > 0, tooltip);
    }

    @Override
    public void onFolderSelected(String path) {
        showMail();
        chooseEntry(path);
    }

    /** Shows a sidebar entry as choosing it does: the typed search ends, a saved search's criteria show. */
    private void chooseEntry(String path) {
        list.setSearchCriteria(FolderEntry.isSavedSearch(path) ? savedCriteria(path) : null);
        pendingSearch = null;
        if (searchTimer != null) searchTimer.stop();
        selectFolder(path);
    }

    private void selectFolder(String id) {
        selectFolder(id, false);
    }

    /** keepReader: a reload of the shown entry that leaves the message being read in the reader. */
    private void selectFolder(String id, boolean keepReader) {
        // Reloading the same entry keeps an opened .eml file (a message without a folder) in the reader.
        MailMessage opened = reader.getCurrentMessage();
        boolean keepFile = id.equals(currentFolder) && opened != null && opened.folderPath() == null;
        currentFolder = id;
        int generation = ++folderGeneration;
        folderPanel.setSelectedFolder(id);
        applyFolderContext();
        if (keepFile) reader.setLocked(true);
        else if (!keepReader) reader.clearMessage();
        List<MailMessage> cached = folderCache.get(id);
        if (cached != null) {
            messagesFolder = id;
            showMessages(cached);
        } else {
            list.showLoading(null);
        }
        List<MailAccount> accountCopy = List.copyOf(accounts);
        List<MailFolder> folderCopy = List.copyOf(folders);
        ExecutorService executor = isLocalFolder(id) ? localMailboxHydrationExecutor : folderRefreshExecutor;
        executor.execute(() -> {
            List<MailMessage> result = new ArrayList<>();
            Set<String> failed = new HashSet<>();
            for (MailAccount account : accountCopy) {
                try {
                    result.addAll(loadFolder(account, id, folderCopy));
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Mape ni bilo mogoče naložiti", e);
                    reportError(account.id(), Messages.get("mailwindow.sync-failed", account.email(), errorText(e)));
                    failed.add(account.id());
                }
            }
            if (isLocalFolder(id)) {
                try {
                    result.addAll(cache.loadLocalMessages(id));
                } catch (IOException e) {
                    reportError("local", errorText(e));
                }
            }
            if ("DRAFTS".equals(id)) result.addAll(localDrafts());
            SwingUtilities.invokeLater(() -> {
                if (generation != folderGeneration) return;
                // An account whose load failed keeps the rows the list shows for it now.
                if (id.equals(messagesFolder)) {
                    for (MailMessage message : remoteOnly(currentMessages)) {
                        if (failed.contains(message.accountId())) result.add(message);
                    }
                }
                List<MailMessage> shown = applyMarks(result);
                folderCache.put(id, shown);
                messagesFolder = id;
                showMessages(shown);
            });
        });
    }

    private boolean isLocalFolder(String id) {
        for (MailFolder folder : folders) {
            if (folder.isLocal() && folder.getKey().equals(id)) return true;
        }
        return false;
    }

    /** The composer's saved drafts as list rows; off the EDT. */
    private List<MailMessage> localDrafts() {
        List<MailMessage> result = new ArrayList<>();
        try {
            for (LocalMailCache.ComposeDraft draft : cache.listDrafts()) {
                MailAccount from = accounts.stream().filter(a -> a.id().equals(draft.fromId())).findFirst()
                        .orElse(accounts.isEmpty() ? null : accounts.get(0));
                result.add(new MailMessage(draft.id(), from == null ? null : from.id(), draft.fromEmail(),
                        new String[] {draft.recipientsTo()}, new String[] {draft.recipientsCc()}, draft.subject(),
                        draft.body(), draft.bodyHtml(), Instant.ofEpochMilli(draft.savedAt()), true, false, null,
                        draft.attachments(), false, null, null, null, LOCAL_DRAFTS, draft.body(), null, null));
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Osnutkov ni bilo mogoče prebrati", e);
        }
        return result;
    }

    /** One account's part of a sidebar entry (roles, custom folders, starred, snoozed). */
    private List<MailMessage> loadFolder(MailAccount account, String id, List<MailFolder> configured)
            throws Exception {
        AccountSync sync = syncFor(account.id());
        List<MailFolder2> fetched = fetchedFolders.get(account.id());
        if (fetched == null) {
            fetched = sync.listFolders();
            fetchedFolders.put(account.id(), fetched);
        }
        if (FolderEntry.isStarred(id)) {
            String colour = FolderEntry.starredValue(id);
            List<MailMessage> result = new ArrayList<>();
            for (MailFolder2 folder : fetched) {
                if (isBin(folder)) continue;
                for (MailMessage message : applyMarks(sync.loadMessages(folder.path(), MESSAGE_LIMIT))) {
                    if (message.flagged() && (colour == null || colour.equals(message.previewText()))) {
                        result.add(message);
                    }
                }
            }
            return result;
        }
        if (FolderEntry.isSavedSearch(id)) {
            SearchFilter criteria = savedCriteria(id);
            List<MailMessage> result = new ArrayList<>();
            if (criteria == null) return result;
            for (MailFolder2 folder : fetched) {
                if (isBin(folder)) continue;
                result.addAll(sync.search(folder.path(), criteria));
            }
            return result;
        }
        if (FolderEntry.SNOOZED_ID.equals(id)) {
            Set<String> folderPaths = new HashSet<>();
            for (LocalMailCache.MessageMarks mark : marks.values()) {
                if (stillSnoozed(mark) && account.id().equals(mark.accountId())) folderPaths.add(mark.folder());
            }
            List<MailMessage> result = new ArrayList<>();
            for (String path : folderPaths) {
                for (MailMessage message : sync.loadMessages(path, MESSAGE_LIMIT)) {
                    LocalMailCache.MessageMarks mark = marks.get(markKey(message));
                    if (mark != null && stillSnoozed(mark)) result.add(message);
                }
            }
            return result;
        }
        String path = MailboxResolver.resolveMailbox(account.id(), id, configured, fetched);
        if (path == null || isLocalFolder(id)) return List.of();
        return sync.loadMessages(path, MESSAGE_LIMIT);
    }

    /** Star colours from the local marks; snoozed messages stay out of their folders until they wake. */
    private List<MailMessage> applyMarks(List<MailMessage> messages) {
        List<MailMessage> result = new ArrayList<>();
        boolean snoozedView = FolderEntry.SNOOZED_ID.equals(currentFolder);
        for (MailMessage message : messages) {
            LocalMailCache.MessageMarks mark = marks.get(markKey(message));
            if (mark != null) {
                if (!snoozedView && stillSnoozed(mark)) continue;
                if (mark.starColor() != null) {
                    message = message.withReadState(message.read(), message.flagged(), mark.starColor());
                }
                message = message.withImportant(mark.important());
            }
            result.add(message);
        }
        result.sort(Comparator.comparing(MailMessage::date, Comparator.nullsLast(Comparator.reverseOrder())));
        return result;
    }

    /** Trash and Junk, which the starred, colour and saved-search views leave out. */
    private static boolean isBin(MailFolder2 folder) {
        return "TRASH".equals(folder.specialUse()) || "JUNK".equals(folder.specialUse());
    }

    private static boolean stillSnoozed(LocalMailCache.MessageMarks mark) {
        return mark.snoozeUntil() != null && mark.snoozeUntil() > System.currentTimeMillis();
    }

    private void showMessages(List<MailMessage> messages) {
        currentMessages = new ArrayList<>(messages);
        // A saved search's rows are the server's matches; the list's own text filter would drop the body-only ones.
        if (FolderEntry.isSavedSearch(currentFolder)) list.setSearchResults(currentMessages);
        else runSearch(pendingSearch);
    }

    private static String markKey(String accountId, String folder, String messageId) {
        return accountId + "\u0000" + folder + "\u0000" + messageId;
    }

    private static String markKey(MailMessage message) {
        return markKey(message.accountId(), message.folderPath(), message.id());
    }

    /** Flags for the list and the reader that follow the chosen sidebar entry. */
    private void applyFolderContext() {
        String id = currentFolder;
        boolean locked = isLocalFolder(id);
        list.setFolder(id);
        list.setLocked(locked);
        reader.setLocked(locked);
        reader.setInJunkFolder("JUNK".equals(id));
        reader.setRestoreVisible("TRASH".equals(id));
        reader.setArchiveLabelFromArchive("ARCHIVE".equals(id));
        reader.setArchiveAllowed(!locked);
        reader.setQuickReplyVisible(!"DRAFTS".equals(id) && !"SENT".equals(id) && !"TEMPLATES".equals(id));
        reader.setUnsnoozeEnabled(FolderEntry.SNOOZED_ID.equals(id));
    }

    // ---- message list

    @Override
    public void onSingleSelected(MailMessage message) {
        reader.showMessage(message);
        reader.setUnsnoozeEnabled(isSnoozed(message));
        reader.setFollowUp("SENT".equals(currentFolder), followUpDone(message));
        List<MailMessage> thread = MessageThreads.findThread(message, currentMessages);
        MailMessage full = loaded.get(key(message));
        if (full != null && thread.stream().allMatch(m -> loaded.containsKey(key(m)))) {
            reader.showThread(threadOf(message), full.withReadState(true, message.flagged(), message.previewText()));
        } else {
            reader.setLoading(true);
            folderRefreshExecutor.execute(() -> {
                try {
                    if (!loaded.containsKey(key(message))) loaded.put(key(message), loadFull(message));
                    for (MailMessage member : thread) {
                        if (loaded.containsKey(key(member))) continue;
                        try {
                            loaded.put(key(member), loadFull(member));
                        } catch (Exception e) {
                            // A member that cannot be loaded (removed elsewhere) stays in the thread by its headers.
                            LOG.log(Level.FINE, "Sporočila iz pogovora ni bilo mogoče naložiti", e);
                        }
                    }
                    MailMessage body = loaded.get(key(message));
                    SwingUtilities.invokeLater(() -> {
                        reader.setLoading(false);
                        List<MailMessage> selected = list.getSelectedMessages();
                        if (selected.size() == 1 && key(selected.get(0)).equals(key(message))) {
                            reader.showThread(threadOf(message),
                                    body.withReadState(true, message.flagged(), message.previewText()));
                        }
                    });
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Sporočila ni bilo mogoče naložiti", e);
                    SwingUtilities.invokeLater(() -> {
                        reader.setLoading(false);
                        reportError("message", errorText(e));
                    });
                }
            });
        }
        if (!message.read()) setRead(message, true);
    }

    private static String key(MailMessage message) {
        return markKey(message);
    }

    /** The message's thread among the listed messages, each with the bodies loaded so far. */
    private List<MailMessage> threadOf(MailMessage message) {
        List<MailMessage> thread = new ArrayList<>();
        for (MailMessage member : MessageThreads.findThread(message, currentMessages)) {
            thread.add(loaded.getOrDefault(key(member), member));
        }
        return thread;
    }

    /** The message with its bodies and attachments, from the server or the local folder. */
    private MailMessage loadFull(MailMessage message) throws Exception {
        if (LOCAL_DRAFTS.equals(message.folderPath())) return message;
        if (isLocalFolder(message.folderPath())) {
            byte[] source = cache.loadLocalSource(message.folderPath(), message.id());
            return MimeParser.parse(source, message.id(), message.accountId(), message.folderPath());
        }
        if (message.folderPath() == null || syncFor(message) == null) return message;
        return syncFor(message).loadMessage(message);
    }

    private byte[] loadSource(MailMessage message) throws Exception {
        if (isLocalFolder(message.folderPath())) {
            return cache.loadLocalSource(message.folderPath(), message.id());
        }
        return syncFor(message).loadSource(message);
    }

    @Override
    public void onSelectionChanged(List<MailMessage> messages) {
        if (messages.size() > 1) {
            reader.showBulk(messages);
        } else if (messages.isEmpty()) {
            reader.clearMessage();
        }
    }

    @Override
    public void onOpen(MailMessage message) {
        if (LOCAL_DRAFTS.equals(message.folderPath())) {
            backgroundExecutor.execute(() -> {
                try {
                    LocalMailCache.ComposeDraft draft = cache.loadDraft(message.id());
                    SwingUtilities.invokeLater(() -> {
                        ComposeDialog dialog = newComposer(null, null, message.id());
                        dialog.loadDraft(draft);
                        showComposer(dialog);
                    });
                } catch (IOException e) {
                    reportError("drafts", errorText(e));
                }
            });
        } else if ("DRAFTS".equals(currentFolder) || "TEMPLATES".equals(currentFolder)) {
            backgroundExecutor.execute(() -> {
                try {
                    MailMessage full = loadFull(message);
                    SwingUtilities.invokeLater(() -> {
                        ComposeDialog dialog = newComposer(null);
                        dialog.prefill(String.join(", ", full.recipients()), List.of(full.copyRecipients()),
                                List.of(), full.subject(), HtmlSanitizer.messageToPlainText(full));
                        showComposer(dialog);
                    });
                } catch (Exception e) {
                    reportError("message", errorText(e));
                }
            });
        } else {
            reader.requestFocusInWindow();
        }
    }

    /** The list's "empty folder" button (Trash and Junk): deletes every message of the folder. */
    @Override
    public void onClearFolder() {
        if (currentMessages.isEmpty()) return;
        if (!Dialogs.askYesNo(this, theme, Messages.get("mailwindow.empty-folder-confirm"),
                Messages.get("messagelist.clear-folder"))) return;
        List<MailMessage> all = List.copyOf(currentMessages);
        // Not a reload: a search typed now would still find the messages being deleted.
        removeFromList(all);
        mutationExecutor.execute(() -> {
            try {
                for (Map.Entry<AccountSync, List<MailMessage>> group : byAccount(all).entrySet()) {
                    group.getKey().delete(group.getValue());
                }
            } catch (Exception e) {
                reportError("mutation", errorText(e));
            }
            SwingUtilities.invokeLater(this::refreshCounts);
        });
    }

    @Override
    public void onStarToggled(MailMessage message, boolean starred) {
        setStarred(message, starred);
    }

    @Override
    public void onStarColorSet(MailMessage message, String colorName) {
        list.updateStar(message, true, colorName);
        mutationExecutor.execute(() -> {
            try {
                if (!message.flagged() && isLocalFolder(message.folderPath())) {
                    cache.setLocalFlags(message.folderPath(), message.id(), message.read(), true);
                } else if (!message.flagged()) {
                    syncFor(message).setFlagged(List.of(message), true);
                }
                cache.setStarColor(message.accountId(), message.folderPath(), message.id(), colorName);
                loadSideDataMarks();
            } catch (Exception e) {
                reportError("mutation", errorText(e));
            }
            if (!message.flagged()) SwingUtilities.invokeLater(this::refreshCounts);
        });
    }

    @Override
    public void onSaveSearch(SearchFilter criteria) {
        ClearableTextField name = new ClearableTextField();
        name.installTheme(theme);
        name.setForeground(theme.text);
        name.setBackground(theme.fieldBackground);
        name.setCaretColor(theme.caret);
        name.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        name.setText(criteria.text());
        JLabel label = new JLabel(Messages.get("mailwindow.search-save-name"));
        label.setForeground(theme.text);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setOpaque(false);
        content.add(label, BorderLayout.NORTH);
        content.add(name, BorderLayout.CENTER);
        if (!Dialogs.askYesNoComponent(this, theme, content, Messages.get("messagelist.save-search"))) return;
        if (name.getText().isBlank()) return;
        savedSearches.add(new AccountStore.SavedSearch(java.util.UUID.randomUUID().toString(), name.getText().strip(),
                criteria));
        saveSearches();
        rebuildSidebar();
    }

    private void saveSearches() {
        List<AccountStore.SavedSearch> copy = List.copyOf(savedSearches);
        backgroundExecutor.execute(() -> {
            try {
                AccountStore.saveSavedSearches(AccountStore.savedSearchesPath(), copy);
            } catch (IOException e) {
                reportError("searches", errorText(e));
            }
        });
    }

    /** The criteria of a saved-search sidebar entry, or null. */
    private SearchFilter savedCriteria(String sidebarId) {
        for (AccountStore.SavedSearch search : savedSearches) {
            if (FolderEntry.savedSearchKey(search.id()).equals(sidebarId)) return search.criteria();
        }
        return null;
    }

    private void loadSideDataMarks() throws IOException {
        Map<String, LocalMailCache.MessageMarks> byKey = new HashMap<>();
        for (LocalMailCache.MessageMarks mark : cache.listMarks()) {
            byKey.put(markKey(mark.accountId(), mark.folder(), mark.messageId()), mark);
        }
        SwingUtilities.invokeLater(() -> {
            marks = byKey;
            // A load that ended before these marks came in may list a message snoozed meanwhile.
            List<MailMessage> asleep = FolderEntry.SNOOZED_ID.equals(currentFolder) ? List.of() : currentMessages
                    .stream().filter(m -> byKey.containsKey(key(m)) && stillSnoozed(byKey.get(key(m)))).toList();
            if (!asleep.isEmpty()) {
                list.removeMessages(asleep);
                currentMessages.removeAll(asleep);
                folderCache.remove(messagesFolder);
            }
            rebuildSidebar();
        });
    }

    /** Debounced: blank criteria show the folder again; otherwise the folder is searched on the server. */
    private void searchEdited(SearchFilter criteria) {
        pendingSearch = criteria;
        if (searchTimer == null) {
            searchTimer = new Timer(300, e -> runSearch(pendingSearch));
            searchTimer.setRepeats(false);
        }
        searchTimer.restart();
    }

    private void runSearch(SearchFilter criteria) {
        if (criteria == null || criteria.text().isBlank() && criteria.sender().isBlank()) {
            list.setMessages(currentMessages);
            return;
        }
        list.showLoading(Messages.get("messagelist.searching"));
        String folder = currentFolder;
        boolean allAccounts = criteria.sender().isBlank();
        List<MailAccount> accountCopy = List.copyOf(accounts);
        List<MailFolder> folderCopy = List.copyOf(folders);
        ExecutorService executor = isLocalFolder(folder) ? mailboxSearchExecutor
                : allAccounts && accounts.size() > 1 ? globalSearchExecutor : remoteMessageSearchExecutor;
        executor.execute(() -> {
            List<MailMessage> results = new ArrayList<>();
            if (isLocalFolder(folder)) {
                String text = criteria.text().toLowerCase(Locale.ROOT);
                for (MailMessage message : currentMessages) {
                    if (!criteria.sender().isBlank() && !criteria.sender().equals(message.accountId())) continue;
                    // The fields the server search looks at: subject, sender, recipients and body.
                    String fields = String.join(" ", String.valueOf(message.subject()), String.valueOf(message.sender()),
                            Arrays.toString(message.recipients()), Arrays.toString(message.copyRecipients()),
                            String.valueOf(message.plainBody()));
                    if (fields.toLowerCase(Locale.ROOT).contains(text)) results.add(message);
                }
            } else {
                for (MailAccount account : accountCopy) {
                    try {
                        List<MailFolder2> fetched = fetchedFolders.getOrDefault(account.id(), List.of());
                        String path = MailboxResolver.resolveMailbox(account.id(), folder, folderCopy, fetched);
                        if (path == null) path = "INBOX";
                        results.addAll(syncFor(account.id()).search(path, criteria));
                    } catch (Exception e) {
                        reportError(account.id(), errorText(e));
                    }
                }
            }
            List<MailMessage> shown = applyMarks(results);
            SwingUtilities.invokeLater(() -> {
                if (criteria == pendingSearch && folder.equals(currentFolder)) list.setSearchResults(shown);
            });
        });
    }

    // ---- reader: flags

    @Override
    public void setRead(MailMessage message, boolean read) {
        list.setRead(message, read);
        replaceInCurrent(message, message.withReadState(read, message.flagged(), message.previewText()));
        mutationExecutor.execute(() -> {
            try {
                if (isLocalFolder(message.folderPath())) {
                    cache.setLocalFlags(message.folderPath(), message.id(), read, message.flagged());
                } else {
                    syncFor(message).setSeen(List.of(message), read);
                }
            } catch (Exception e) {
                reportError("mutation", errorText(e));
            }
            SwingUtilities.invokeLater(this::refreshCounts);
        });
    }

    @Override
    public void setStarred(MailMessage message, boolean starred) {
        if (LOCAL_DRAFTS.equals(message.folderPath())) return;
        list.setStarred(message, starred);
        replaceInCurrent(message, message.withReadState(message.read(), starred, starred ? message.previewText() : null));
        mutationExecutor.execute(() -> {
            try {
                if (isLocalFolder(message.folderPath())) {
                    cache.setLocalFlags(message.folderPath(), message.id(), message.read(), starred);
                } else {
                    syncFor(message).setFlagged(List.of(message), starred);
                }
                if (!starred) cache.setStarColor(message.accountId(), message.folderPath(), message.id(), null);
                loadSideDataMarks();
            } catch (Exception e) {
                reportError("mutation", errorText(e));
            }
            SwingUtilities.invokeLater(this::refreshCounts);
        });
    }

    private void replaceInCurrent(MailMessage old, MailMessage updated) {
        for (int i = 0; i < currentMessages.size(); i++) {
            if (key(currentMessages.get(i)).equals(key(old))) currentMessages.set(i, updated);
        }
    }

    /** Counts of every account's folders, then the sidebar. */
    private void refreshCounts() {
        for (MailAccount account : accounts) syncAccount(account, false);
    }

    private boolean isSnoozed(MailMessage message) {
        LocalMailCache.MessageMarks mark = marks.get(markKey(message));
        return mark != null && mark.snoozeUntil() != null;
    }

    private boolean followUpDone(MailMessage message) {
        LocalMailCache.MessageMarks mark = marks.get(markKey(message));
        return mark != null && Boolean.TRUE.equals(mark.followUpDone());
    }

    @Override
    public void toggleFollowUp(MailMessage message, boolean done) {
        backgroundExecutor.execute(() -> {
            try {
                cache.setFollowUp(message.accountId(), message.folderPath(), message.id(), done);
                loadSideDataMarks();
            } catch (IOException e) {
                reportError("marks", errorText(e));
            }
        });
        reader.setFollowUp(true, done);
    }

    @Override
    public void snooze(MailMessage message, long wakeAtMillis) {
        setSnooze(List.of(message), wakeAtMillis, "mailwindow.toast.snoozed");
    }

    @Override
    public void unsnooze(MailMessage message) {
        setSnooze(List.of(message), null, "mailwindow.toast.unsnoozed");
    }

    private void setSnooze(List<MailMessage> messages, Long wakeAt, String toastKey) {
        Long previous = marksSnooze(messages.get(0));
        removeFromList(messages);
        storeSnooze(messages, wakeAt);
        toast.show(Messages.get(toastKey, messages.size()), () -> {
            storeSnooze(messages, previous);
            folderCache.remove(currentFolder);
            selectFolder(currentFolder);
        }, TOAST_SECONDS);
    }

    private void storeSnooze(List<MailMessage> messages, Long wakeAt) {
        backgroundExecutor.execute(() -> {
            try {
                for (MailMessage message : messages) {
                    cache.setSnooze(message.accountId(), message.folderPath(), message.id(), wakeAt);
                }
                loadSideDataMarks();
            } catch (IOException e) {
                reportError("marks", errorText(e));
            }
        });
    }

    private Long marksSnooze(MailMessage message) {
        LocalMailCache.MessageMarks mark = marks.get(markKey(message));
        return mark == null ? null : mark.snoozeUntil();
    }

    // ---- reader: moves

    @Override
    public void delete(MailMessage message) {
        deleteAll(List.of(message));
    }

    @Override
    public void deleteAll(List<MailMessage> messages) {
        List<MailMessage> drafts = messages.stream().filter(m -> LOCAL_DRAFTS.equals(m.folderPath())).toList();
        if (!drafts.isEmpty()) {
            removeFromList(drafts);
            backgroundExecutor.execute(() -> {
                try {
                    for (MailMessage draft : drafts) cache.deleteDraft(draft.id());
                } catch (IOException e) {
                    reportError("drafts", errorText(e));
                }
                SwingUtilities.invokeLater(this::rebuildSidebar);
            });
            notice(Messages.get("mailwindow.toast.deleted-forever", drafts.size()));
            if (drafts.size() < messages.size()) {
                deleteAll(messages.stream().filter(m -> !LOCAL_DRAFTS.equals(m.folderPath())).toList());
            }
            return;
        }
        if ("TRASH".equals(currentFolder) || isLocalFolder(currentFolder)) {
            removeFromList(messages);
            mutationExecutor.execute(() -> {
                try {
                    for (MailMessage message : messages) {
                        if (isLocalFolder(message.folderPath())) {
                            cache.deleteLocalMessage(message.folderPath(), message.id());
                        }
                    }
                    for (Map.Entry<AccountSync, List<MailMessage>> group : byAccount(remoteOnly(messages)).entrySet()) {
                        group.getKey().delete(group.getValue());
                    }
                } catch (Exception e) {
                    putBack(messages, e);
                }
                SwingUtilities.invokeLater(this::refreshCounts);
            });
            notice(Messages.get("mailwindow.toast.deleted-forever", messages.size()));
            return;
        }
        moveToRole(messages, "TRASH", "mailwindow.toast.deleted");
    }

    @Override
    public void restore(MailMessage message) {
        moveToRole(List.of(message), "INBOX", "mailwindow.toast.restored");
    }

    @Override
    public void archive(MailMessage message) {
        archiveAll(List.of(message));
    }

    @Override
    public void archiveAll(List<MailMessage> messages) {
        if ("ARCHIVE".equals(currentFolder)) {
            moveToRole(messages, "INBOX", "mailwindow.toast.moved-inbox");
        } else {
            moveToRole(messages, "ARCHIVE", "mailwindow.toast.archived");
        }
    }

    @Override
    public void markJunk(MailMessage message) {
        markJunkAll(List.of(message));
    }

    @Override
    public void markJunkAll(List<MailMessage> messages) {
        moveToRole(messages, "JUNK", "mailwindow.toast.junk");
    }

    @Override
    public void markNotJunk(MailMessage message) {
        markNotJunkAll(List.of(message));
    }

    @Override
    public void markNotJunkAll(List<MailMessage> messages) {
        moveToRole(messages, "INBOX", "mailwindow.toast.not-junk");
    }

    @Override
    public void secureMessageShown(MailMessage message) {
        CertificateStore.learnSignerKey(message);
    }

    @Override
    public void trustKey(MailMessage message, String email) {
        CertificateStore.setTrusted(email, true);
        CertificateStore.saveStore();
    }

    @Override
    public void acceptNewKey(MailMessage message, String email) {
        CertificateStore.acceptChangedKey(email);
        CertificateStore.saveStore();
    }

    @Override
    public void keepOldKey(MailMessage message, String email) {
        CertificateStore.keepOldKey(email);
        CertificateStore.saveStore();
    }

    private static List<MailMessage> remoteOnly(List<MailMessage> messages) {
        List<MailMessage> result = new ArrayList<>();
        for (MailMessage message : messages) {
            if (message.folderPath() != null && !message.folderPath().startsWith("local:")
                    && !LOCAL_DRAFTS.equals(message.folderPath())) {
                result.add(message);
            }
        }
        return result;
    }

    private Map<AccountSync, List<MailMessage>> byAccount(List<MailMessage> messages) {
        Map<AccountSync, List<MailMessage>> groups = new LinkedHashMap<>();
        for (MailMessage message : messages) {
            if (message.folderPath() == null || LOCAL_DRAFTS.equals(message.folderPath())) continue;
            AccountSync sync = syncFor(message);
            if (sync != null) groups.computeIfAbsent(sync, s -> new ArrayList<>()).add(message);
        }
        return groups;
    }

    /** The account's folder with this role; created under its usual name when the server has none. */
    private String rolePath(AccountSync sync, String role) throws Exception {
        if ("INBOX".equals(role)) return "INBOX";
        String path = sync.folderPathFor(role);
        if (path == null) {
            path = role.charAt(0) + role.substring(1).toLowerCase(Locale.ROOT);
            sync.createFolder(path);
            syncAccount(sync.account(), false);
        }
        return path;
    }

    private void moveToRole(List<MailMessage> messages, String role, String toastKey) {
        removeFromList(messages);
        List<List<MailMessage>> moved = new ArrayList<>();
        mutationExecutor.execute(() -> {
            try {
                for (Map.Entry<AccountSync, List<MailMessage>> group : byAccount(messages).entrySet()) {
                    String target = rolePath(group.getKey(), role);
                    moved.add(moveWithMarks(group.getKey(), group.getValue(), target));
                }
            } catch (Exception e) {
                putBack(messages, e);
            }
            SwingUtilities.invokeLater(() -> {
                folderCache.keySet().removeIf(id -> !id.equals(currentFolder));
                refreshCounts();
            });
        });
        toast.show(Messages.get(toastKey, messages.size()), () -> undoMove(messages, moved), TOAST_SECONDS);
    }

    private void moveToFolder(List<MailMessage> messages, String sidebarId) {
        removeFromList(messages);
        List<List<MailMessage>> moved = new ArrayList<>();
        List<MailFolder> folderCopy = List.copyOf(folders);
        mutationExecutor.execute(() -> {
            try {
                for (Map.Entry<AccountSync, List<MailMessage>> group : byAccount(messages).entrySet()) {
                    String accountId = group.getKey().account().id();
                    String target = MailboxResolver.resolveMailbox(accountId, sidebarId, folderCopy,
                            fetchedFolders.getOrDefault(accountId, List.of()));
                    if (target == null) throw new IOException(Messages.get("mailwindow.move-failed"));
                    moved.add(moveWithMarks(group.getKey(), group.getValue(), target));
                }
            } catch (Exception e) {
                putBack(messages, e);
            }
            SwingUtilities.invokeLater(() -> {
                folderCache.clear();
                refreshCounts();
            });
        });
        toast.show(Messages.get("mailwindow.toast.moved", messages.size()), () -> undoMove(messages, moved),
                TOAST_SECONDS);
    }

    /** Moves the messages back to where they were (only those whose new id the server told). */
    private void undoMove(List<MailMessage> originals, List<List<MailMessage>> moved) {
        mutationExecutor.execute(() -> {
            try {
                for (List<MailMessage> group : moved) {
                    for (MailMessage now : group) {
                        MailMessage original = originals.stream()
                                .filter(o -> sameMessage(o, now))
                                .findFirst().orElse(null);
                        if (original == null) continue;
                        AccountSync sync = syncFor(now);
                        MailMessage target = now;
                        if (now.id() == null) {
                            // The server did not tell the new id: find the message in the target folder.
                            target = sync.loadMessages(now.folderPath(), MESSAGE_LIMIT).stream()
                                    .filter(m -> sameMessage(m, now)).findFirst().orElse(null);
                        }
                        if (target != null) moveWithMarks(sync, List.of(target), original.folderPath());
                    }
                }
            } catch (Exception e) {
                reportError("mutation", errorText(e));
            }
            SwingUtilities.invokeLater(() -> {
                folderCache.clear();
                selectFolder(currentFolder);
                refreshCounts();
            });
        });
    }

    /** Moves on the server; the local marks (star colour...) follow the messages whose new id the server told. */
    private List<MailMessage> moveWithMarks(AccountSync sync, List<MailMessage> messages, String target)
            throws Exception {
        List<MailMessage> moved = sync.move(messages, target);
        for (MailMessage now : moved) {
            MailMessage before = messages.stream().filter(o -> sameMessage(o, now)).findFirst().orElse(null);
            if (before != null && now.id() != null) {
                cache.moveMarks(before.accountId(), before.folderPath(), before.id(), now.folderPath(), now.id());
            }
        }
        loadSideDataMarks();
        return moved;
    }

    private static boolean sameMessage(MailMessage a, MailMessage b) {
        return Objects.equals(a.accountId(), b.accountId()) && Objects.equals(a.subject(), b.subject())
                && Objects.equals(a.date(), b.date()) && Objects.equals(a.sender(), b.sender());
    }

    /** Takes the messages off the list and shows the next one (or nothing). */
    private void removeFromList(List<MailMessage> messages) {
        MailMessage next = messages.size() == 1 ? list.removeAndGetNext(messages.get(0)) : null;
        if (messages.size() != 1) list.removeMessages(messages);
        Set<String> keys = new HashSet<>();
        for (MailMessage message : messages) keys.add(key(message));
        currentMessages.removeIf(m -> keys.contains(key(m)));
        folderCache.put(currentFolder, new ArrayList<>(currentMessages));
        if (next != null) {
            list.selectMessage(next);
            onSingleSelected(next);
        } else {
            reader.clearMessage();
        }
    }

    private void putBack(List<MailMessage> messages, Exception error) {
        LOG.log(Level.WARNING, "Operacija ni uspela", error);
        SwingUtilities.invokeLater(() -> {
            important.addMessage("mutation", Messages.get("mailwindow.move-failed") + " " + errorText(error));
            toast.clear();
            // The rows come back to the folder they were taken from; the reload then asks the server again.
            List<MailMessage> rows = new ArrayList<>(folderCache.getOrDefault(currentFolder, List.of()));
            for (MailMessage message : messages) {
                String shownPath = MailboxResolver.resolveMailbox(message.accountId(), currentFolder, folders,
                        fetchedFolders.getOrDefault(message.accountId(), List.of()));
                if (Objects.equals(shownPath, message.folderPath()) && !rows.contains(message)) rows.add(message);
            }
            folderCache.put(currentFolder, rows);
            selectFolder(currentFolder);
        });
    }

    @Override
    public void moveToLocal(MailMessage message) {
        moveAllToLocal(List.of(message));
    }

    /** Copies the messages into a local folder (made when none exists) through the pending queue. */
    @Override
    public void moveAllToLocal(List<MailMessage> messages) {
        MailFolder local = folders.stream().filter(MailFolder::isLocal).findFirst().orElse(null);
        if (local == null) {
            local = MailFolder.localFolder(Messages.get("folder.local-fallback"));
            folders.add(local);
            saveAccounts();
        }
        moveToLocalFolder(messages, local.getKey());
    }

    private void moveToLocalFolder(List<MailMessage> messages, String key) {
        removeFromList(messages);
        mutationExecutor.execute(() -> {
            try {
                for (MailMessage message : messages) {
                    cache.enqueue(message.accountId(), PendingOperations.PendingOperationType.MOVE_TO_LOCAL,
                            message.folderPath(), message.id(), key, null, null);
                }
            } catch (IOException e) {
                putBack(messages, e);
            }
            SwingUtilities.invokeLater(this::runDueOperations);
        });
        notice(Messages.get("mailwindow.toast.moved", messages.size()));
    }

    /** A toast without undo. */
    private void notice(String text) {
        toast.showWithAction(text, Messages.get("toast.close"), () -> { }, TOAST_SECONDS);
    }

    // ---- composing and sending

    private ComposeDialog newComposer(MailMessage replyTo) {
        return newComposer(replyTo, null, null);
    }

    private ComposeDialog newComposer(MailMessage replyTo, String quoted) {
        return newComposer(replyTo, quoted, null);
    }

    private ComposeDialog newComposer(MailMessage replyTo, String quoted, String composeId) {
        ComposeDialog dialog = replyTo == null
                ? new ComposeDialog(this, theme, cache, composeId)
                : new ComposeDialog(this, theme, replyTo, null, quoted);
        MailAccount from = replyTo == null ? null : accountOf(replyTo);
        dialog.setSenders(accounts, from == null ? (accounts.isEmpty() ? null : accounts.get(0).id()) : from.id());
        dialog.setContactBook(contacts);
        dialog.setAiContextEnabled(aiService, this::openAiSettings, aiEnabled);
        dialog.setSendListener((to, cc, bcc, subject, body, attachments, fromId, fromAddress, fromDisplayName,
                sendAtMillis, encrypt, htmlBody) -> send(dialog, replyTo, to, cc, bcc, subject, body, attachments,
                fromId, fromAddress, fromDisplayName, sendAtMillis, encrypt, htmlBody));
        return dialog;
    }

    /** Shows a composer; it is modal, so this returns when it closes. */
    private void showComposer(ComposeDialog dialog) {
        openComposers.add(dialog);
        try {
            dialog.setVisible(true);
        } finally {
            openComposers.remove(dialog);
        }
        // The composer may have kept or dropped a draft.
        folderCache.remove("DRAFTS");
        if ("DRAFTS".equals(currentFolder)) selectFolder(currentFolder);
        rebuildSidebar();
    }

    private void compose() {
        if (accounts.isEmpty()) {
            addAccount();
            if (accounts.isEmpty()) return;
        }
        showComposer(newComposer(null));
    }

    private void composeMailto(MailtoUri mailto) {
        if (accounts.isEmpty()) {
            addAccount();
            if (accounts.isEmpty()) return;
        }
        ComposeDialog dialog = newComposer(null);
        dialog.prefill(String.join(", ", mailto.to()), mailto.cc(), mailto.bcc(), mailto.subject(), mailto.body());
        showComposer(dialog);
    }

    private void composeTo(String address) {
        ComposeDialog dialog = newComposer(null);
        dialog.prefill(address, List.of(), List.of(), "", "");
        showComposer(dialog);
    }

    /**
     * The composer's send: a future sendAt is queued (SEND_LATER), anything else goes out now and
     * is filed in Sent. The dialog always hears back.
     */
    private void send(ComposeDialog dialog, MailMessage replyTo, String to, String cc, String bcc, String subject,
                      String body, List<Attachment> attachments, String fromId, String fromAddress,
                      String fromDisplayName, long sendAtMillis, boolean encrypt, String htmlBody) {
        AccountSync sync = syncFor(fromId != null && !fromId.isBlank() ? fromId : fromAddress);
        if (sync == null) {
            dialog.finishSend(false, Messages.get("mailwindow.no-account"));
            return;
        }
        String accountId = sync.account().id();
        boolean addContacts = dialog.isAddContactOnSend();
        String from = fromAddress != null ? fromAddress : sync.account().email();
        if (sendAtMillis > System.currentTimeMillis()) {
            mutationExecutor.execute(() -> {
                try {
                    OutgoingMail mail = new OutgoingMail(to, cc, bcc, subject, body, htmlBody, from, fromDisplayName,
                            encrypt, attachments);
                    cache.enqueue(accountId, PendingOperations.PendingOperationType.SEND_LATER, null, null, null,
                            sendAtMillis, GSON.toJson(mail));
                    if (addContacts) addRecipientsAsContacts(to, cc, bcc);
                    SwingUtilities.invokeLater(() -> {
                        dialog.completeSend(true);
                        notice(Messages.get("mailwindow.toast.scheduled"));
                    });
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> dialog.finishSend(false, errorText(e)));
                }
            });
            return;
        }
        mutationExecutor.execute(() -> {
            try {
                sendNow(sync, new OutgoingMail(to, cc, bcc, subject, body, htmlBody, from, fromDisplayName, encrypt,
                        attachments), replyTo);
                if (addContacts) addRecipientsAsContacts(to, cc, bcc);
                SwingUtilities.invokeLater(() -> {
                    dialog.completeSend(true);
                    notice(Messages.get("mailwindow.toast.sent"));
                    folderCache.remove("SENT");
                    refreshCounts();
                });
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Pošiljanje ni uspelo", e);
                SwingUtilities.invokeLater(() -> {
                    if (AccountSync.isDeliveryUnknown(e)) {
                        dialog.markSendUnknown();
                    } else {
                        dialog.finishSend(false, errorText(e));
                    }
                });
            }
        });
    }

    /** Sends and files the copy in Sent; a missing Sent folder does not fail the send. */
    private void sendNow(AccountSync sync, OutgoingMail mail, MailMessage replyTo) throws Exception {
        String body = mail.body;
        String htmlBody = mail.htmlBody;
        List<Attachment> attachments = mail.attachments();
        if (mail.encrypt) {
            List<String> recipients = new ArrayList<>();
            for (String field : new String[] {mail.to, mail.cc, mail.bcc}) {
                if (field != null && !field.isBlank()) recipients.addAll(List.of(field.split("[,;]")));
            }
            body = MessageEncryptor.encryptBody(mail.fromName, mail.from, recipients, mail.subject, mail.body,
                    mail.htmlBody, attachments);
            htmlBody = null;
            attachments = List.of();
        }
        String from = mail.fromName == null || mail.fromName.isBlank() ? mail.from
                : "\"" + mail.fromName.replace("\"", "") + "\" <" + mail.from + ">";
        byte[] sent = sync.send(mail.to, mail.cc, mail.bcc, mail.subject, body, attachments, from, htmlBody,
                replyTo);
        try {
            sync.appendToSent(sent);
        } catch (Exception e) {
            try {
                sync.append(rolePath(sync, "SENT"), sent, false);
            } catch (Exception again) {
                LOG.log(Level.INFO, "Kopije poslanega sporočila ni bilo mogoče shraniti", again);
            }
        }
    }

    private void addRecipientsAsContacts(String... fields) {
        try {
            Set<String> known = new HashSet<>(contactMap.keySet());
            for (String field : fields) {
                if (field == null || field.isBlank()) continue;
                for (String part : field.split("[,;]")) {
                    String email = AddressParser.extractEmail(part.strip()).toLowerCase(Locale.ROOT);
                    if (email.isBlank() || !known.add(email)) continue;
                    Contact c = Contact.create();
                    String name = AddressParser.parseAddress(part.strip()).name();
                    contacts.saveContact(new Contact(c.id(), "", "", name == null ? "" : name, "", List.of(email),
                            c.websites(), c.addresses(), c.phones(), c.timeZone(), c.dates(), c.notes(), c.company(),
                            c.jobTitle(), c.department(), c.customField1(), c.customField2(), c.customField3(), c.customField4(),
                            c.avatarPath(), c.createdAt(), c.updatedAt()));
                }
            }
            reloadContacts();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Stikov ni bilo mogoče shraniti", e);
        }
    }

    /** A message queued for later (SEND_LATER payload, JSON). */
    private static final class OutgoingMail {
        String to;
        String cc;
        String bcc;
        String subject;
        String body;
        String htmlBody;
        String from;
        String fromName;
        boolean encrypt;
        List<String[]> files = new ArrayList<>();

        OutgoingMail(String to, String cc, String bcc, String subject, String body, String htmlBody, String from,
                     String fromName, boolean encrypt, List<Attachment> attachments) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.body = body;
            this.htmlBody = htmlBody;
            this.from = from;
            this.fromName = fromName;
            this.encrypt = encrypt;
            for (Attachment attachment : attachments == null ? List.<Attachment>of() : attachments) {
                byte[] data = attachment.data() == null ? new byte[0] : attachment.data();
                files.add(new String[] {attachment.fileName(), attachment.mimeType(),
                        Base64.getEncoder().encodeToString(data)});
            }
        }

        List<Attachment> attachments() {
            List<Attachment> result = new ArrayList<>();
            for (String[] file : files) {
                byte[] data = Base64.getDecoder().decode(file[2]);
                result.add(new Attachment(file[0], file[1], data.length, data));
            }
            return result;
        }
    }

    @Override
    public void reply(MailMessage message) {
        replyWithText(message, null);
    }

    @Override
    public void replyWithText(MailMessage message, String text) {
        MailMessage full = loaded.getOrDefault(key(message), message);
        ComposeDialog dialog = newComposer(full, HtmlSanitizer.messageToPlainText(full));
        if (text != null) dialog.setBody(text);
        showComposer(dialog);
    }

    @Override
    public void replyAll(MailMessage message) {
        MailMessage full = loaded.getOrDefault(key(message), message);
        ComposeDialog dialog = newComposer(full, HtmlSanitizer.messageToPlainText(full));
        // Bare addresses, as the composer's check wants; only the replying account's own address is dropped.
        MailAccount from = accountOf(full);
        String own = from == null ? "" : from.email();
        List<String> to = new ArrayList<>();
        to.add(AddressParser.extractEmail(full.sender()));
        for (String recipient : full.recipients()) {
            String email = AddressParser.extractEmail(recipient);
            if (!own.equalsIgnoreCase(email)) to.add(email);
        }
        List<String> cc = new ArrayList<>();
        for (String recipient : full.copyRecipients()) {
            String email = AddressParser.extractEmail(recipient);
            if (!own.equalsIgnoreCase(email)) cc.add(email);
        }
        dialog.setRecipients(to, cc);
        showComposer(dialog);
    }

    @Override
    public void forward(MailMessage message) {
        forwardAll(List.of(message));
    }

    @Override
    public void forwardAll(List<MailMessage> messages) {
        backgroundExecutor.execute(() -> {
            List<MailMessage> full = new ArrayList<>();
            try {
                for (MailMessage message : messages) {
                    MailMessage body = loaded.get(key(message));
                    full.add(body != null ? body : loadFull(message));
                }
            } catch (Exception e) {
                reportError("message", errorText(e));
                return;
            }
            SwingUtilities.invokeLater(() -> {
                ComposeDialog dialog = newComposer(null);
                // A forward goes from the account the message came to, as a reply does.
                MailAccount from = accountOf(full.get(0));
                if (from != null) dialog.setSenders(accounts, from.id());
                if (full.size() == 1) {
                    dialog.setForwardedMessage(full.get(0));
                } else {
                    dialog.setForwardedMessages(full);
                }
                showComposer(dialog);
            });
        });
    }

    @Override
    public void sendQuickReplyWithContact(MailMessage message, String body, boolean encrypt, boolean addToContacts,
                                          Consumer<MessageView2.QuickReplyResult> callback) {
        AccountSync sync = syncFor(message);
        if (sync == null) {
            callback.accept(MessageView2.QuickReplyResult.FAILED);
            return;
        }
        String subject = message.subject() == null ? "" : message.subject();
        if (!subject.regionMatches(true, 0, "Re:", 0, 3)) subject = "Re: " + subject;
        OutgoingMail mail = new OutgoingMail(message.sender(), "", "", subject, body, null, sync.account().email(),
                sync.account().name(), encrypt, List.of());
        mutationExecutor.execute(() -> {
            MessageView2.QuickReplyResult result;
            try {
                sendNow(sync, mail, message);
                if (addToContacts) addRecipientsAsContacts(message.sender());
                result = MessageView2.QuickReplyResult.QUEUED;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Hitri odgovor ni uspel", e);
                result = AccountSync.isDeliveryUnknown(e)
                        ? MessageView2.QuickReplyResult.UNKNOWN : MessageView2.QuickReplyResult.FAILED;
            }
            MessageView2.QuickReplyResult done = result;
            SwingUtilities.invokeLater(() -> callback.accept(done));
        });
    }

    @Override
    public void openLink(String url) {
        MailtoUri.parse(url).ifPresent(this::composeMailto);
    }

    @Override
    public void navigate(int direction, boolean unreadOnly) {
        list.stepSelectionQuiet(direction, unreadOnly);
    }

    // ---- attachments, .eml, source

    private byte[] loadAttachment(MailMessage message, List<Integer> pathToPart) throws Exception {
        MailMessage current;
        if (isLocalFolder(message.folderPath())) {
            byte[] offline = cache.loadOfflinePart(message, pathToPart);
            if (offline != null) return offline;
            current = loadFull(message);
        } else if (message.folderPath() == null) {
            // An opened .eml file: its parts are already in the message.
            current = message;
        } else {
            return syncFor(message).loadPart(message, pathToPart);
        }
        return AccountSync.partData(current, pathToPart);
    }

    private void saveOffline(MailMessage message, List<Integer> pathToPart) throws Exception {
        byte[] data = loadAttachment(message, pathToPart);
        if (data != null) cache.saveOfflinePart(message, pathToPart, data);
    }

    @Override
    public void saveEml(MailMessage message) {
        ThemedFileChooser chooser = new ThemedFileChooser(theme);
        String name = (message.subject() == null || message.subject().isBlank() ? "message" : message.subject())
                .replaceAll("[\\\\/:*?\"<>|]", "_");
        chooser.setSelectedFile(new File(name + ".eml"));
        if (chooser.showSaveDialog(this) != ThemedFileChooser.APPROVE_OPTION) return;
        Path target = chooser.getSelectedFile().toPath();
        backgroundExecutor.execute(() -> {
            try {
                Files.write(target, loadSource(message));
            } catch (Exception e) {
                reportError("save", errorText(e));
            }
        });
    }

    /** Parses an .eml file and shows it in the reader. */
    private void openEml(Path file) {
        backgroundExecutor.execute(() -> {
            try {
                MailMessage message = MimeParser.parse(Files.readAllBytes(file), file.toString(), null, null);
                SwingUtilities.invokeLater(() -> {
                    showMail();
                    list.clearSelection();
                    reader.setLocked(true);
                    reader.refreshMessage(message);
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> Dialogs.showMessage(this, theme,
                        Messages.get("mailwindow.open-failed", file.getFileName(), errorText(e)),
                        Messages.get("app.name")));
            }
        });
    }

    private void viewSource() {
        MailMessage message = reader.getCurrentMessage();
        if (message == null || message.folderPath() == null) return;
        MessageSourceWindow window = new MessageSourceWindow(this, theme, message);
        window.setVisible(true);
        backgroundExecutor.execute(() -> {
            try {
                String text = new String(loadSource(message), java.nio.charset.StandardCharsets.UTF_8);
                SwingUtilities.invokeLater(() -> window.setSourceText(text));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> window.resetSourceText(errorText(e)));
            }
        });
    }

    // ---- AI

    @Override
    public void openAi(MailMessage message) {
        askAi(message, "");
    }

    @Override
    public void askAi(MailMessage message, String context) {
        MailMessage full = loaded.getOrDefault(key(message), message);
        List<MailMessage> thread = threadOf(full);
        java.util.function.Supplier<List<MailMessage>> supplier = () -> threadOf(full);
        if (askDialog != null) {
            if (askDialog.isBusy()) {
                askDialog.showSwitchBusy();
            } else {
                askDialog.setMessage(full, context, thread, supplier);
            }
            askDialog.toFront();
            return;
        }
        askDialog = new AskAiDialog(this, theme, full, aiService, this::openAiSettings, () -> askDialog = null,
                context == null ? "" : context, thread, supplier);
        askDialog.setVisible(true);
    }

    private void openAiSettings() {
        openSettings(2);
    }

    // ---- contacts

    private void reloadContacts() {
        try {
            Map<String, Contact> map = new HashMap<>();
            for (Contact contact : contacts.loadAllContacts()) {
                for (String email : contact.getEmails()) map.put(email.toLowerCase(Locale.ROOT), contact);
            }
            SwingUtilities.invokeLater(() -> {
                contactMap = map;
                list.setContacts(map);
                reader.setContacts(map);
            });
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Stikov ni bilo mogoče prebrati", e);
        }
    }

    @Override
    public void onContactSelected(Contact contact) {
    }

    @Override
    public void onContactOpened(Contact contact) {
        editContact(contact);
    }

    @Override
    public void onAddRequested() {
        editContact(null);
    }

    @Override
    public void onEmailRequested(Contact contact) {
        if (accounts.isEmpty()) return;
        composeTo(contact.primaryEmail());
    }

    private void editContact(Contact contact) {
        ContactDialog dialog = new ContactDialog(this, theme, contact);
        dialog.setVisible(true);
        if (!dialog.isSaved() && !dialog.isDeleted()) return;
        backgroundExecutor.execute(() -> {
            try {
                if (dialog.isDeleted() && contact != null) {
                    contacts.deleteContact(contact.getId());
                } else if (dialog.isSaved()) {
                    contacts.saveContact(dialog.buildContact());
                }
            } catch (IOException e) {
                reportError("contacts", errorText(e));
            }
            contactList.reload();
            reloadContacts();
        });
    }

    // ---- pending operations (send later, move to a local folder)

    private void openPendingOps() {
        if (pendingDialog != null && pendingDialog.isDisplayable()) {
            pendingDialog.toFront();
            return;
        }
        pendingDialog = new PendingOpsDialog(this, theme, this);
        pendingDialog.setVisible(true);
    }

    @Override
    public List<PendingOpsDialog.PendingOp> listOps() throws Exception {
        List<PendingOpsDialog.PendingOp> ops = new ArrayList<>();
        Map<String, MailAccount> byId = accountMap();
        for (PendingOperations.PendingOperation op : cache.listOperations()) {
            MailAccount account = byId.get(op.accountId());
            String detail = op.operationType() == PendingOperations.PendingOperationType.SEND_LATER
                    ? sendLaterDetail(op.payload())
                    : op.folder() + " → " + folderName(op.targetFolder());
            ops.add(new PendingOpsDialog.PendingOp(op.id(), account == null ? null : account.email(),
                    op.operationType(), detail, op.status(), op.attempts(), op.nextAttemptAt(), op.error()));
        }
        return ops;
    }

    private static String sendLaterDetail(String payload) {
        try {
            OutgoingMail mail = GSON.fromJson(payload, OutgoingMail.class);
            return mail.to + " – " + mail.subject;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private String folderName(String key) {
        for (MailFolder folder : folders) {
            if (folder.getKey().equals(key)) return folder.getDisplayName();
        }
        return key;
    }

    @Override
    public boolean isPaused() throws Exception {
        return cache.isPaused();
    }

    @Override
    public void setPaused(boolean paused) throws Exception {
        cache.setPaused(paused);
        // Resuming runs what came due while paused, as retry does.
        if (!paused) SwingUtilities.invokeLater(this::runDueOperations);
    }

    @Override
    public void retryNow() throws Exception {
        cache.retryNow();
        SwingUtilities.invokeLater(this::runDueOperations);
    }

    @Override
    public void discardOp(long opId) throws Exception {
        cache.discard(opId);
    }

    /** Runs the queue's due operations: sends messages whose time came, copies messages to local folders. */
    private void runDueOperations() {
        if (!primary) return;
        maintenanceExecutor.execute(() -> {
            List<LocalMailCache.MessageMarks> woken = wakeSnoozed();
            List<PendingOperations.PendingOperation> due;
            try {
                due = cache.dueOperations(System.currentTimeMillis());
            } catch (IOException e) {
                return;
            }
            boolean changed = false;
            for (PendingOperations.PendingOperation op : due) {
                try {
                    AccountSync sync = syncFor(op.accountId());
                    if (sync == null) throw new IOException(Messages.get("pendingops.unknown-account"));
                    if (op.operationType() == PendingOperations.PendingOperationType.SEND_LATER) {
                        sendNow(sync, GSON.fromJson(op.payload(), OutgoingMail.class), null);
                        cache.markDone(op.id());
                        SwingUtilities.invokeLater(() -> notice(Messages.get("mailwindow.toast.sent")));
                    } else {
                        MailMessage stub = new MailMessage(op.messageUid(), op.accountId(), null, null, null, null,
                                null, null, null, true, false, null, null, false, null, null, null, op.folder(), null,
                                null, null);
                        // The move's id names the local copy; two accounts' (or folders') server ids can be equal.
                        String localId = String.valueOf(op.id());
                        if (!PendingOperations.isLocalCopyReady(op)) {
                            // A local folder removed while the move waited does not take the message.
                            if (!isLocalFolder(op.targetFolder())) {
                                throw new IOException(Messages.get("mailwindow.move-failed"));
                            }
                            MailMessage headers = sync.loadMessage(stub);
                            cache.saveLocalMessage(op.targetFolder(), op.accountId(), localId,
                                    sync.loadSource(stub), headers.read(), headers.flagged());
                            cache.markLocalCopyReady(op.id());
                        }
                        sync.delete(List.of(stub));
                        cache.markDone(op.id());
                        // The marks (star colour...) follow the message into the local folder.
                        try {
                            cache.moveMarks(op.accountId(), op.folder(), op.messageUid(), op.targetFolder(), localId);
                            loadSideDataMarks();
                        } catch (IOException e) {
                            LOG.log(Level.FINE, "Oznak premaknjenega sporočila ni bilo mogoče prenesti", e);
                        }
                    }
                    changed = true;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Čakajoča operacija ni uspela", e);
                    try {
                        cache.markFailed(op.id(), errorText(e), System.currentTimeMillis() + 5 * 60_000L);
                    } catch (IOException ignored) {
                        // The queue keeps the operation as it was.
                    }
                }
            }
            if (changed || !woken.isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    folderCache.clear();
                    rebuildSidebar();
                    refreshCounts();
                    if (holdsAny(woken)) selectFolder(currentFolder, true);
                });
            }
        });
    }

    /** Ends the snoozes whose time has come (their marks go) and returns them; off the EDT. */
    private List<LocalMailCache.MessageMarks> wakeSnoozed() {
        List<LocalMailCache.MessageMarks> woken = new ArrayList<>();
        try {
            for (LocalMailCache.MessageMarks mark : cache.listMarks()) {
                if (mark.snoozeUntil() == null || stillSnoozed(mark)) continue;
                cache.setSnooze(mark.accountId(), mark.folder(), mark.messageId(), null);
                woken.add(mark);
            }
            if (!woken.isEmpty()) loadSideDataMarks();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Odloženih sporočil ni bilo mogoče prebuditi", e);
        }
        return woken;
    }

    /** True when the shown sidebar entry holds a message of these marks (the snoozed view holds them all). */
    private boolean holdsAny(List<LocalMailCache.MessageMarks> woken) {
        if (FolderEntry.SNOOZED_ID.equals(currentFolder)) return !woken.isEmpty();
        for (LocalMailCache.MessageMarks mark : woken) {
            if (mark.folder().equals(MailboxResolver.resolveMailbox(mark.accountId(), currentFolder, folders,
                    fetchedFolders.getOrDefault(mark.accountId(), List.of())))) return true;
        }
        return false;
    }

    // ---- scheduled sends (ScheduledSender)

    /** The recurring scheduled messages (ScheduledStore), one list window at a time. */
    private void openScheduled() {
        for (Window owned : getOwnedWindows()) {
            if (owned instanceof ScheduledMessagesDialog open && open.isDisplayable()) {
                open.toFront();
                return;
            }
        }
        new ScheduledMessagesDialog(this, theme, scheduledStore, contacts, accounts).setVisible(true);
    }

    @Override
    public void onSent(ScheduledMessage message, int recipientCount) {
        SwingUtilities.invokeLater(() -> notice(Messages.get("mailwindow.scheduled-sent", recipientCount)));
    }

    @Override
    public void onFailed(ScheduledMessage message, int attempted, String error) {
        reportError("scheduled", Messages.get("mailwindow.scheduled-failed", error));
    }

    @Override
    public void onPartial(ScheduledMessage message, int sent, int failed) {
        reportError("scheduled", Messages.get("mailwindow.scheduled-partial", sent, failed));
    }

    // ---- drag and drop onto sidebar folders

    /**
     * Each folder row takes MailView's dragged messages and moves them there. FolderPanel's rows
     * follow the order of the list given to setFolders, after the heading.
     */
    private void installFolderDrop() {
        List<Component> rowComponents = new ArrayList<>();
        for (Component child : folderPanel.getComponents()) {
            if (child instanceof JPanel panel && panel.getComponentCount() > 0) {
                for (Component row : panel.getComponents()) {
                    if (!(row instanceof Box.Filler)) rowComponents.add(row);
                }
            }
        }
        for (int i = 0; i < rowComponents.size() && i < sidebarRows.size(); i++) {
            if (!(rowComponents.get(i) instanceof JComponent component)) continue;
            String id = sidebarRows.get(i).path();
            String label = sidebarRows.get(i).label();
            int total = sidebarRows.get(i).total();
            if (removableFolder(id) != null) {
                javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
                javax.swing.JMenuItem remove = new javax.swing.JMenuItem(Messages.get("folders.remove-title"));
                remove.addActionListener(e -> removeFolder(id, label, total));
                menu.add(remove);
                component.setComponentPopupMenu(menu);
            }
            component.setTransferHandler(new TransferHandler() {
                @Override
                public boolean canImport(TransferSupport support) {
                    return support.isDataFlavorSupported(MessageTransferable.FLAVOR) && !id.equals(currentFolder)
                            && !FolderEntry.isStarred(id) && !FolderEntry.SNOOZED_ID.equals(id)
                            && !FolderEntry.isSavedSearch(id);
                }

                @Override
                public boolean importData(TransferSupport support) {
                    if (!canImport(support)) return false;
                    MessageTransferable payload = MessageTransferable.fromTransferable(support.getTransferable());
                    if (payload == null || !payload.isSameSource() || payload.messages.isEmpty()) return false;
                    if (isLocalFolder(id)) {
                        moveToLocalFolder(List.copyOf(payload.messages), id);
                    } else {
                        moveToFolder(List.copyOf(payload.messages), id);
                    }
                    return true;
                }
            });
            if (isLocalFolder(id) || FolderEntry.isSavedSearch(id)) {
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override
                    public void mousePressed(java.awt.event.MouseEvent event) {
                        showFolderMenu(event);
                    }

                    @Override
                    public void mouseReleased(java.awt.event.MouseEvent event) {
                        showFolderMenu(event);
                    }

                    private void showFolderMenu(java.awt.event.MouseEvent event) {
                        if (!event.isPopupTrigger()) return;
                        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
                        menu.setBackground(theme.surface);
                        menu.setBorder(BorderFactory.createLineBorder(theme.border));
                        javax.swing.JMenuItem remove = new javax.swing.JMenuItem(Messages.get("folders.remove-title"));
                        remove.setForeground(theme.text);
                        remove.setBackground(theme.surface);
                        remove.setBorderPainted(false);
                        remove.addActionListener(e -> removeFolder(id));
                        menu.add(remove);
                        menu.show(component, event.getX(), event.getY());
                    }
                });
            }
        }
    }

    /**
     * Removes a local folder or a saved search (FolderRemoveDialog). A local folder's messages go
     * back to their account's Inbox or are deleted with it.
     */
    private void removeFolder(String id) {
        if (FolderEntry.isSavedSearch(id)) {
            AccountStore.SavedSearch search = savedSearches.stream()
                    .filter(s -> FolderEntry.savedSearchKey(s.id()).equals(id)).findFirst().orElse(null);
            if (search == null || FolderRemoveDialog.showRemoveDialog(this, theme, search.name(), 0, false)
                    == FolderRemoveDialog.RemoveChoice.CANCEL) return;
            savedSearches.remove(search);
            saveSearches();
            folderRemoved(id);
            return;
        }
        String name = folderName(id);
        backgroundExecutor.execute(() -> {
            List<MailMessage> messages;
            try {
                messages = cache.loadLocalMessages(id);
            } catch (IOException e) {
                reportError("local", errorText(e));
                return;
            }
            SwingUtilities.invokeLater(() -> {
                boolean restorable = messages.stream().allMatch(m -> syncFor(m.accountId()) != null);
                FolderRemoveDialog.RemoveChoice choice = FolderRemoveDialog.showRemoveDialog(this, theme, name,
                        messages.size(), restorable);
                if (choice == FolderRemoveDialog.RemoveChoice.CANCEL) return;
                mutationExecutor.execute(() -> {
                    try {
                        for (MailMessage message : messages) {
                            if (choice == FolderRemoveDialog.RemoveChoice.RESTORE) {
                                AccountSync sync = syncFor(message.accountId());
                                String uid = sync.append("INBOX", cache.loadLocalSource(id, message.id()), false);
                                // Back in the Inbox, the message keeps its read and star state from the local folder.
                                MailMessage back = new MailMessage(uid, message.accountId(), null, null, null, null,
                                        null, null, null, true, false, null, null, false, null, null, null, "INBOX",
                                        null, null, null);
                                if (uid != null && !message.read()) sync.setSeen(List.of(back), false);
                                if (uid != null && message.flagged()) sync.setFlagged(List.of(back), true);
                            }
                            cache.deleteLocalMessage(id, message.id());
                        }
                    } catch (Exception e) {
                        reportError("local", errorText(e));
                        return;
                    }
                    SwingUtilities.invokeLater(() -> {
                        folders.removeIf(f -> f.isLocal() && f.getKey().equals(id));
                        saveAccounts();
                        folderRemoved(id);
                    });
                });
            });
        });
    }

    private void folderRemoved(String id) {
        folderCache.remove(id);
        if (id.equals(currentFolder)) chooseEntry("INBOX");
        rebuildSidebar();
        refreshCounts();
    }

    /** The configured folder behind a sidebar id when it is a custom server folder (local ones: removeFolder(id)). */
    private MailFolder removableFolder(String id) {
        for (MailFolder folder : folders) {
            if (folder.getKey().equals(id) && folder.isRemote()
                    && MailFolder.SEPARATOR_SENTINEL.equals(folder.getSpecialUse())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * FolderRemoveDialog for a custom server folder: RESTORE moves its messages to the Inbox, DELETE
     * deletes them; the folder is unsubscribed, so it leaves the sidebar.
     */
    private void removeFolder(String id, String label, int total) {
        MailFolder folder = removableFolder(id);
        if (folder == null) return;
        FolderRemoveDialog.RemoveChoice choice = FolderRemoveDialog.showRemoveDialog(this, theme, label,
                total, total > 0);
        if (choice == FolderRemoveDialog.RemoveChoice.CANCEL) return;
        boolean restore = choice == FolderRemoveDialog.RemoveChoice.RESTORE;
        mutationExecutor.execute(() -> {
            try {
                AccountSync sync = syncFor(folder.getOwner());
                List<MailMessage> onServer = sync.loadMessages(folder.getPath(), 0);
                if (!onServer.isEmpty()) {
                    if (restore) sync.move(onServer, "INBOX");
                    else sync.delete(onServer);
                }
            } catch (Exception e) {
                reportError("folder", errorText(e));
                return;
            }
            SwingUtilities.invokeLater(() -> {
                folders.replaceAll(f -> f.getKey().equals(id) ? f.withSubscribed(false) : f);
                saveAccounts();
                folderRemoved(id);
            });
        });
    }

    // ---- settings

    private void openSettings() {
        openSettings(0);
    }

    /** The settings: accounts, appearance, AI, general and shortcuts, one tab each. */
    private void openSettings(int tab) {
        if (!isVisible()) showWindow();
        javax.swing.JTabbedPane tabs = new javax.swing.JTabbedPane();
        tabs.setUI(new ThemedTabbedPaneUI(theme));
        tabs.addTab(Messages.get("settings.tabs.accounts"), accountsTab());
        tabs.addTab(Messages.get("settings.tabs.appearance"), appearanceTab());
        AiSettingsPanel aiPanel = new AiSettingsPanel(theme);
        aiPanel.setStatusListener(usable -> backgroundExecutor.execute(() -> {
            try {
                boolean ready = ConfigStore.loadAiConfig().isReady();
                SwingUtilities.invokeLater(() -> setAiEnabled(ready));
            } catch (IOException e) {
                LOG.log(Level.FINE, "Nastavitev AI ni bilo mogoče prebrati", e);
            }
        }));
        tabs.addTab(Messages.get("settings.tabs.ai"), aiPanel);
        tabs.addTab(Messages.get("settings.tabs.general"), generalTab());
        tabs.addTab(Messages.get("settings.tabs.shortcuts"), new ShortcutsPanel(theme));
        tabs.setSelectedIndex(Math.max(0, Math.min(tab, tabs.getTabCount() - 1)));
        tabs.setPreferredSize(new Dimension(720, 520));
        tabs.setBackground(theme.background);
        tabs.setForeground(theme.text);
        colourTree(tabs);
        ComponentStyler.applyTheme(tabs, theme);
        Dialogs.showComponentDialog(this, theme, tabs, Messages.get("settings.title"));
    }

    /** Plain panels, labels and lists of the settings take the theme's colours. */
    private void colourTree(Component component) {
        if (component instanceof JPanel panel && !(panel instanceof AiSettingsPanel) && !(panel instanceof ShortcutsPanel)) {
            panel.setBackground(theme.background);
        } else if (component instanceof JLabel label) {
            label.setForeground(theme.text);
        } else if (component instanceof javax.swing.JList<?> jList) {
            jList.setBackground(theme.fieldBackground);
            jList.setForeground(theme.text);
        } else if (component instanceof javax.swing.JSlider slider) {
            slider.setOpaque(false);
        }
        if (component instanceof java.awt.Container container && !(component instanceof AiSettingsPanel)
                && !(component instanceof ShortcutsPanel)) {
            for (Component child : container.getComponents()) colourTree(child);
        }
    }

    private JComponent accountsTab() {
        javax.swing.DefaultListModel<MailAccount> model = new javax.swing.DefaultListModel<>();
        accounts.forEach(model::addElement);
        javax.swing.JList<MailAccount> accountList = new javax.swing.JList<>(model);
        accountList.setCellRenderer(new PlainListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(javax.swing.JList<?> jList, Object value, int index,
                                                          boolean selected, boolean focus) {
                MailAccount account = (MailAccount) value;
                String text = account.name() == null || account.name().isBlank()
                        ? account.email() : account.name() + " <" + account.email() + ">";
                return super.getListCellRendererComponent(jList, text, index, selected, focus);
            }
        });
        Runnable refresh = () -> {
            model.clear();
            accounts.forEach(model::addElement);
        };
        ThemedButton add = new ThemedButton(Messages.get("settings.account-add"), theme, true);
        add.addActionListener(e -> {
            addAccount();
            refresh.run();
        });
        ThemedButton edit = new ThemedButton(Messages.get("settings.account-edit"), theme, false);
        edit.addActionListener(e -> {
            if (accountList.getSelectedValue() != null) editAccount(accountList.getSelectedValue());
            refresh.run();
        });
        ThemedButton remove = new ThemedButton(Messages.get("settings.account-remove"), theme, false);
        remove.addActionListener(e -> {
            if (accountList.getSelectedValue() != null) removeAccount(accountList.getSelectedValue());
            refresh.run();
        });
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.add(add);
        buttons.add(edit);
        buttons.add(remove);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JScrollPane(accountList), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private JComponent appearanceTab() {
        AccountStore.Settings settings = AccountStore.current();
        javax.swing.JComboBox<String> mode = new javax.swing.JComboBox<>(new String[] {"dark", "light"});
        mode.setRenderer(labelRenderer("settings.theme."));
        mode.setSelectedItem(theme.dark ? "dark" : "light");
        String[] accents = {"blue", "indigo", "ocean", "emerald", "coral", "amber", "plum"};
        javax.swing.JComboBox<String> accent = new javax.swing.JComboBox<>(accents);
        accent.setRenderer(labelRenderer("settings.accent."));
        accent.setSelectedItem(settings.accent());
        JPanel preview = new JPanel(new BorderLayout());
        preview.setPreferredSize(new Dimension(320, 200));
        preview.add(new ThemedCardPanel(theme), BorderLayout.CENTER);
        java.awt.event.ActionListener change = e -> {
            Theme next = Theme.resolve((String) mode.getSelectedItem(), (String) accent.getSelectedItem());
            preview.removeAll();
            preview.add(new ThemedCardPanel(next), BorderLayout.CENTER);
            preview.revalidate();
            preview.repaint();
            applyTheme((String) mode.getSelectedItem(), (String) accent.getSelectedItem());
        };
        mode.addActionListener(change);
        accent.addActionListener(change);

        ThemedButton importImage = new ThemedButton(Messages.get("settings.background.import"), theme, false);
        importImage.addActionListener(e -> {
            ThemedFileChooser chooser = new ThemedFileChooser(theme);
            if (chooser.showOpenDialog(this) != ThemedFileChooser.APPROVE_OPTION) return;
            BackgroundImages.importBackground(chooser.getSelectedFile().toPath(), ok -> SwingUtilities.invokeLater(() -> {
                if (!ok) Dialogs.showMessage(this, theme, Messages.get("settings.background.failed"),
                        Messages.get("settings.title"));
                repaint();
            }));
        });
        ThemedButton clearImage = new ThemedButton(Messages.get("settings.background.clear"), theme, false);
        clearImage.addActionListener(e -> BackgroundImages.clearBackground(ok -> SwingUtilities.invokeLater(this::repaint)));
        javax.swing.JSlider opacity = new javax.swing.JSlider(0, BackgroundImages.MAX_OPACITY, BackgroundImages.getOpacity());
        opacity.addChangeListener(e -> {
            if (!opacity.getValueIsAdjusting()) {
                BackgroundImages.setOpacity(opacity.getValue(), ok -> SwingUtilities.invokeLater(this::repaint));
            }
        });
        javax.swing.JSlider blur = new javax.swing.JSlider(0, BackgroundImages.MAX_BLUR, BackgroundImages.getSoftRadius());
        blur.addChangeListener(e -> {
            if (!blur.getValueIsAdjusting()) {
                BackgroundImages.updateBlur(false, blur.getValue(), ok -> SwingUtilities.invokeLater(this::repaint));
            }
        });

        JPanel form = new JPanel(new java.awt.GridLayout(0, 2, 8, 8));
        form.setOpaque(false);
        form.add(new JLabel(Messages.get("settings.theme")));
        form.add(mode);
        form.add(new JLabel(Messages.get("settings.accent")));
        form.add(accent);
        form.add(importImage);
        form.add(clearImage);
        form.add(new JLabel(Messages.get("settings.background.opacity")));
        form.add(opacity);
        form.add(new JLabel(Messages.get("settings.background.blur")));
        form.add(blur);
        JPanel panel = new JPanel(new BorderLayout(12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(form, BorderLayout.NORTH);
        panel.add(preview, BorderLayout.CENTER);
        return panel;
    }

    private static javax.swing.ListCellRenderer<Object> labelRenderer(String prefix) {
        return new PlainListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(javax.swing.JList<?> jList, Object value, int index,
                                                          boolean selected, boolean focus) {
                return super.getListCellRendererComponent(jList, value == null ? "" : Messages.get(prefix + value),
                        index, selected, focus);
            }
        };
    }

    private JComponent generalTab() {
        AccountStore.Settings settings = AccountStore.current();
        javax.swing.JComboBox<String> language = new javax.swing.JComboBox<>(new String[] {"sl", "en"});
        language.setRenderer(labelRenderer("settings.language."));
        language.setSelectedItem(settings.language());
        language.addActionListener(e -> applyLanguage((String) language.getSelectedItem()));
        javax.swing.JComboBox<String> autostart = new javax.swing.JComboBox<>(new String[] {"none", "window", "tray"});
        autostart.setRenderer(labelRenderer("settings.autostart."));
        autostart.setSelectedItem(settings.autostartMode());
        autostart.addActionListener(e -> {
            String mode = (String) autostart.getSelectedItem();
            try {
                si.bridaren.AutostartManager.apply(mode);
                AccountStore.updateSettings(AccountStore.defaultSettingsPath(), s -> s.withAutostartMode(mode));
            } catch (Exception ex) {
                Dialogs.showMessage(this, theme, errorText(ex), Messages.get("settings.title"));
            }
        });
        ThemedButton update = new ThemedButton(Messages.get("settings.check-updates"), theme, false);
        // The settings dialog is modal: the progress dialog must belong to it to show above it.
        update.addActionListener(e -> si.bridaren.update.AppUpdater.checkForUpdates(
                SwingUtilities.getWindowAncestor(update), theme));
        JPanel form = new JPanel(new java.awt.GridLayout(0, 2, 8, 8));
        form.setOpaque(false);
        form.add(new JLabel(Messages.get("settings.language")));
        form.add(language);
        form.add(new JLabel(Messages.get("settings.autostart")));
        form.add(autostart);
        form.add(new JLabel());
        form.add(update);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(form, BorderLayout.NORTH);
        return panel;
    }

    /** Saves the theme and rebuilds the panels with it, keeping the shown message. */
    private void applyTheme(String mode, String accent) {
        try {
            AccountStore.updateSettings(AccountStore.defaultSettingsPath(), s -> s.withTheme(mode, accent));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Teme ni bilo mogoče shraniti", e);
        }
        theme = Theme.resolve(mode, accent);
        rebuildPanels();
    }

    private void applyLanguage(String tag) {
        try {
            AccountStore.updateSettings(AccountStore.defaultSettingsPath(), s -> s.withLanguage(tag));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Jezika ni bilo mogoče shraniti", e);
        }
        Messages.setLanguage(tag);
        if (trayIcon != null) trayIcon.setLanguage(tag);
        titleLabel.setText(Messages.get("app.name"));
        rebuildPanels();
    }

    private void rebuildPanels() {
        MailMessage shown = reader.getCurrentMessage();
        int scroll = reader.getScrollPosition();
        UiStyles.applyTooltipStyle(theme);
        important.applyTheme(theme);
        toast.setPalette(theme);
        buildContent();
        WindowChrome.decorateExistingHeader(this, theme, true, header, null, true);
        applyFolderContext();
        list.setContacts(contactMap);
        reader.setContacts(contactMap);
        sidebarRows = List.of();
        rebuildSidebar();
        list.setSearchCriteria(FolderEntry.isSavedSearch(currentFolder) ? savedCriteria(currentFolder) : pendingSearch);
        // The new list selects the shown message among the rows before a typed search refills it, which keeps it.
        list.setMessages(currentMessages);
        list.selectMessage(shown);
        showMessages(currentMessages);
        if (shown != null) {
            reader.showThreadScrolled(threadOf(shown), shown, scroll);
            reader.setUnsnoozeEnabled(isSnoozed(shown));
            reader.setFollowUp("SENT".equals(currentFolder), followUpDone(shown));
        }
        getLayeredPane().moveToFront(toast);
        revalidate();
        repaint();
    }

    // ---- exit

    /** Quit: asks about unsaved work, stops the services, Chromium and the tray, then exits. */
    private void exit() {
        if (exiting) return;
        boolean unsaved = openComposers.stream().anyMatch(ComposeDialog::hasUnsavedContent)
                || askDialog != null && askDialog.hasUnsavedContent();
        if (unsaved && !Dialogs.askYesNo(this, theme, Messages.get("mailwindow.quit-unsaved"),
                Messages.get("app.name"))) return;
        exiting = true;
        if (pendingTimer != null) pendingTimer.stop();
        if (scheduledSender != null) scheduledSender.stop();
        ExecutorShutdown.shutdownExecutors(backgroundExecutor, syncNowExecutor, accountExecutor, folderRefreshExecutor,
                mutationExecutor, localMailboxHydrationExecutor, remoteMessageSearchExecutor, mailboxSearchExecutor,
                globalSearchExecutor, mailboxCacheExecutor, maintenanceExecutor);
        try {
            ExecutorShutdown.awaitAllTermination(3, TimeUnit.SECONDS, mutationExecutor, accountExecutor,
                    localMailboxHydrationExecutor,
                    remoteMessageSearchExecutor, mailboxSearchExecutor, globalSearchExecutor, mailboxCacheExecutor,
                    maintenanceExecutor);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (AccountSync sync : syncs.values()) sync.close();
        aiService.close();
        if (trayIcon != null) trayIcon.close();
        setVisible(false);
        // Chromium's shutdown needs the event thread, so it is awaited from another thread.
        new Thread(() -> {
            try {
                ChromiumManager.shutdown().get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Chromium se ni pravočasno ustavil", e);
            }
            dispose();
            System.exit(0);
        }, "bridaren-exit").start();
    }
}
