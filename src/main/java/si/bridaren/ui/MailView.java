package si.bridaren.ui;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.bridaren.crypto.VerifyResult;
import si.bridaren.mail.AddressParser;
import si.bridaren.mail.Attachment;
import si.bridaren.mail.MailAccount;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.SearchFilter;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;

/** Message list with per-account accents, date groups and keyboard navigation. */
public final class MailView extends JPanel {
    private long changeCount;
    private static final Font FONT_13_PLAIN = UiStyles.createFont("SansSerif", Font.PLAIN, 13);
    private static final Font FONT_13_BOLD = UiStyles.createFont("SansSerif", Font.BOLD, 13);
    private static final Font FONT_12_PLAIN = UiStyles.createFont("SansSerif", Font.PLAIN, 12);
    private static final Font FONT_12_BOLD = UiStyles.createFont("SansSerif", Font.BOLD, 12);
    private static final Font FONT_11_PLAIN = UiStyles.createFont("SansSerif", Font.PLAIN, 11);

    private Theme theme;

    private final JPanel rowPanel;
    private final JScrollPane scrollPane;
    private final JTextField searchField;
    private final JComboBox<AccountOption> accountBox;
    private final ThemedButton saveSearchButton;
    private final JButton clearFolderButton;
    private final JLabel searchingLabel = new JLabel();
    private final List<MessageRow> rows = new ArrayList<>();
    /** One date label per group, reused across rebuilds. */
    private final Map<LocalDate, JLabel> dateLabels = new HashMap<>();
    /** All messages we know about (unfiltered). */
    private final List<MailMessage> messages = new ArrayList<>();
    /** Identities currently selected, including those outside of the active filter. */
    private final Set<String> selectedKeys = new LinkedHashSet<>();
    private String selectedMessageId;
    /** Anchor for shift+range selections, and for the keyboard cursor. */
    private String anchorKey;
    /** The row the keyboard cursor sits on. May lead the selection: stepping changes it first. */
    private String cursorKey;

    private static final int MENU_MASK = GraphicsEnvironment.isHeadless()
            ? InputEvent.CTRL_DOWN_MASK
            : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    private MessageListener listener;
    private Map<String, MailAccount> accounts = new HashMap<>();
    private Map<String, Contact> contactsByEmail = Map.of();
    private boolean locked;
    private boolean trashFolder;
    private Consumer<SearchFilter> searchListener;
    private boolean searchMode;
    private boolean updating;

    private JPanel emptyPanel;
    private String emptyKey;
    private boolean emptySearchState;
    private Component glue;

    /** Scroll back to the top the next time the list rebuilds (set on folder change and on searches). */
    private boolean scrollToTopOnRebuild;
    /** Forces rows to be rebuilt instead of reused when account settings change. */
    private boolean accountsChanged;

    private JWindow tooltipWindow;
    private JLabel tooltipLabel;

    private JWindow paletteWindow;
    private JPanel paletteContent;
    private MailMessage paletteMessage;
    private final java.util.List<ColorDot> paletteButtons = new ArrayList<>();
    private ColorDot hoveredColor;
    private final AWTEventListener outsideClickListener = event -> {
        if (!(event instanceof MouseEvent mouseEvent) || mouseEvent.getID() != MouseEvent.MOUSE_PRESSED) return;
        if (paletteWindow == null || !paletteWindow.isVisible()) return;
        if (event.getSource() instanceof Component component && !isInPalette(component)) hidePalette();
    };

    long getChangeCount() {
        return changeCount;
    }

    public interface MessageListener {
        void onSingleSelected(MailMessage message);

        void onSelectionChanged(java.util.List<MailMessage> messages);

        void onOpen(MailMessage message);

        void onClearFolder();

        default void onHover(MailMessage message) {}

        void onStarToggled(MailMessage message, boolean starred);

        default void onStarColorSet(MailMessage message, String colorName) {}

        default void onSearchEdited(SearchFilter criteria) {}

        default void onSaveSearch(SearchFilter criteria) {}
    }

    public MailView(Theme theme) {
        this.theme = theme;
        setLayout(new BorderLayout());
        setBackground(theme.background);

        JPanel top = new JPanel(new BorderLayout(0, 9)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BackgroundImages.paintBackgroundFor((Graphics2D) graphics, this);
            }
        };
        top.setBackground(theme.background);
        top.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        JLabel title = new JLabel(Messages.get("messagelist.title"));
        title.setForeground(theme.text);
        title.setFont(UiStyles.labelFont);
        top.add(title, BorderLayout.NORTH);

        RoundedPanel searchWrapper = new RoundedPanel(theme.fieldBackground, 11);
        searchWrapper.setLayout(new BorderLayout());
        searchWrapper.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        searchField = new ClearableTextField();
        searchField.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        searchField.setForeground(theme.text);
        searchField.setBackground(theme.fieldBackground);
        searchField.setCaretColor(theme.caret);
        searchField.getAccessibleContext().setAccessibleName(Messages.get("messagelist.search-placeholder"));
        searchField.setOpaque(false);
        searchField.setBorder(BorderFactory.createEmptyBorder(9, 0, 9, 0));
        ((ClearableTextField) searchField).setHint(Messages.get("messagelist.search-placeholder"), theme.textMuted);
        ((ClearableTextField) searchField).installTheme(theme);
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                onSearchEdited();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                onSearchEdited();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                onSearchEdited();
            }
        });
        searchWrapper.add(searchField, BorderLayout.CENTER);

        accountBox = new JComboBox<>();
        ComboBoxStyles.styleComboBox(accountBox, theme);
        accountBox.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        accountBox.setPreferredSize(new Dimension(0, 28));
        accountBox.setToolTipText(Messages.get("messagelist.search-account-filter"));
        accountBox.addActionListener(event -> onSearchEdited());
        addAllAccountsOption();

        saveSearchButton = new ThemedButton("", theme, false);
        saveSearchButton.setIcon(new SaveSearchIcon(theme));
        saveSearchButton.setToolTipText(Messages.get("messagelist.save-search"));
        saveSearchButton.getAccessibleContext().setAccessibleName(Messages.get("messagelist.save-search"));
        saveSearchButton.setBorderless(true);
        saveSearchButton.setFixedSize(34, 34);
        saveSearchButton.setVisible(false);
        saveSearchButton.addActionListener(event -> {
            if (listener != null && canSaveSearch()) listener.onSaveSearch(currentCriteria());
        });

        clearFolderButton = new ThemedButton(
                Messages.get("messagelist.clear-folder"), theme, false);
        clearFolderButton.setToolTipText(
                Messages.get("messagelist.clear-folder-tip"));
        clearFolderButton.setVisible(false);
        clearFolderButton.addActionListener(event -> {
            if (locked) return;
            if (listener != null) listener.onClearFolder();
        });
        JPanel searchRow = new JPanel(new BorderLayout(8, 0));
        searchRow.setOpaque(false);
        searchRow.add(searchWrapper, BorderLayout.CENTER);
        searchRow.add(saveSearchButton, BorderLayout.WEST);
        searchRow.add(clearFolderButton, BorderLayout.EAST);
        JPanel controls = new JPanel(new BorderLayout(0, 6));
        controls.setOpaque(false);
        controls.add(searchRow, BorderLayout.NORTH);
        controls.add(accountBox, BorderLayout.SOUTH);
        top.add(controls, BorderLayout.CENTER);
        searchingLabel.setForeground(theme.textMuted);
        searchingLabel.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 11));
        searchingLabel.getAccessibleContext().setAccessibleName(Messages.get("messagelist.searching"));
        searchingLabel.setVisible(false);
        top.add(searchingLabel, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        rowPanel = new ListPanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
        rowPanel.setBackground(theme.background);
        rowPanel.setOpaque(false);
        rowPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        rowPanel.setAlignmentX(LEFT_ALIGNMENT);
        rowPanel.setFocusable(true);
        rowPanel.setFocusTraversalKeysEnabled(true);
        rowPanel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                rowPanel.repaint();
            }

            @Override
            public void focusLost(FocusEvent event) {
                rowPanel.repaint();
            }
        });
        rowPanel.getAccessibleContext().setAccessibleName(Messages.get("messagelist.title"));
        installClearOnClick(rowPanel);

        scrollPane = new JScrollPane(rowPanel);
        JViewport viewport = new JViewport() {
            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                BackgroundImages.paintBackgroundFor((Graphics2D) graphics, this);
            }
        };
        scrollPane.setViewport(viewport);
        viewport.setView(rowPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.background);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(theme.background);
        scrollPane.getViewport().setOpaque(true);
        installClearOnClick(scrollPane.getViewport());
        // Never offer a horizontal scrollbar.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        UiStyles.styleScrollPane(scrollPane, theme);
        scrollPane.getVerticalScrollBar().setUnitIncrement(14);
        // Scrolling hides the avatar preview and the star palette.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(event -> {
            hideTooltip();
            hidePalette();
        });
        add(scrollPane, BorderLayout.CENTER);

        rowPanel.add(buildEmptyPanel());
        bindNavigationKeys();
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    /** Clicking empty space in the list clears the selection. */
    private void installClearOnClick(Component component) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) return;
                if (hitsRow(component, event.getPoint())) return;
                rowPanel.requestFocusInWindow();
                clearSelection();
            }
        });
    }

    /** Did the press land on an actual message, as opposed to the gap between rows? */
    private boolean hitsRow(Component source, Point point) {
        Point inPanel = SwingUtilities.convertPoint(source, point, rowPanel);
        Component component = SwingUtilities.getDeepestComponentAt(rowPanel, inPanel.x, inPanel.y);
        while (component != null && component != rowPanel) {
            if (component instanceof MessageRow) return true;
            component = component.getParent();
        }
        return false;
    }

    /** Lose the selection, as clicking free space in the list does. */
    public void clearSelection() {
        anchorKey = null;
        cursorKey = null;
        if (selectedKeys.isEmpty() && selectedMessageId == null) return;
        selectedKeys.clear();
        selectedMessageId = null;
        for (MessageRow current : rows) current.refreshSelection();
        if (listener != null) listener.onSelectionChanged(List.of());
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    public void setSearchListener(Consumer<SearchFilter> listener) {
        searchListener = listener;
    }

    public void setSearchText(String searchText) {
        setSearchCriteria(new SearchFilter(searchText, "", "", null, null, null, null, null, null));
    }

    public void setSearchCriteria(SearchFilter criteria) {
        scrollToTopOnRebuild = true;
        SearchFilter value = criteria == null ? SearchFilter.empty() : criteria;
        updating = true;
        try {
            searchField.setText(value.text());
            selectAccountKey(accountBox, value.sender());
        } finally {
            updating = false;
        }
        updateSaveButton();
    }

    private static void selectAccountKey(JComboBox<AccountOption> box, String key) {
        String target = key == null ? "" : key;
        for (int index = 0; index < box.getItemCount(); index++) {
            if (Objects.equals(box.getItemAt(index).value(), target)) {
                box.setSelectedIndex(index);
                return;
            }
        }
        if (box.getItemCount() > 0) box.setSelectedIndex(0);
    }

    private SearchFilter currentCriteria() {
        return new SearchFilter(searchField.getText(), selectedAccountKey(accountBox),
                "", null, null, null, null, null, null);
    }

    public void setAccounts(Map<String, MailAccount> accounts) {
        this.accounts = new HashMap<>(accounts);
        accountsChanged = true;
        if (searchField != null) refreshRows();
    }

    public void setAccountList(java.util.List<MailAccount> accounts) {
        String selectedAccount = selectedAccountKey(accountBox);
        updating = true;
        try {
            java.util.List<AccountOption> options = new ArrayList<>();
            options.add(new AccountOption("", Messages.get("messagelist.search-all-accounts")));
            if (accounts != null) {
                for (MailAccount account : accounts) {
                    if (account != null) options.add(new AccountOption(account.id(), accountLabel(account)));
                }
            }
            fillAccountBox(accountBox, options, selectedAccount);
        } finally {
            updating = false;
        }
        updateSaveButton();
    }

    private void addAllAccountsOption() {
        accountBox.addItem(new AccountOption("", Messages.get("messagelist.search-all-accounts")));
    }

    private static String accountLabel(MailAccount account) {
        String name = account.name() == null ? "" : account.name().strip();
        String email = account.email() == null ? "" : account.email().strip();
        if (name.isBlank()) return email.isBlank() ? account.id() : email;
        return email.isBlank() ? name : name + " <" + email + ">";
    }

    private static String selectedAccountKey(JComboBox<AccountOption> box) {
        AccountOption item = (AccountOption) box.getSelectedItem();
        return item == null ? "" : item.value();
    }

    private static void fillAccountBox(JComboBox<AccountOption> box, java.util.List<AccountOption> options, String selectedAccount) {
        box.removeAllItems();
        for (AccountOption option : options) box.addItem(option);
        for (int index = 0; index < box.getItemCount(); index++) {
            if (Objects.equals(box.getItemAt(index).value(), selectedAccount)) {
                box.setSelectedIndex(index);
                return;
            }
        }
        if (box.getItemCount() > 0) box.setSelectedIndex(0);
    }

    public void setContacts(Map<String, Contact> contactsByEmail) {
        this.contactsByEmail = contactsByEmail == null ? Map.of() : new HashMap<>(contactsByEmail);
        accountsChanged = true;
        if (searchField != null) refreshRows();
    }

    public void setFolder(String folderName) {
        changeCount++;
        scrollToTopOnRebuild = true;
        String normalized = folderName == null ? "" : folderName.toUpperCase(Locale.ROOT);
        trashFolder = "TRASH".equals(normalized)
                || "DELETED".equals(normalized) || "DELETED MESSAGES".equals(normalized)
                || "KOŠ".equals(normalized)
                || "SPAM".equals(normalized) || "JUNK".equals(normalized)
                || "JUNK EMAIL".equals(normalized)
                || "NEŽELENO".equals(normalized);
        clearFolderButton.setVisible(trashFolder);
        updateClearButton();
        revalidate();
        repaint();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateClearButton();
    }

    private void updateClearButton() {
        clearFolderButton.setEnabled(trashFolder && !locked && !messages.isEmpty());
    }

    public boolean isListEmpty() {
        return messages.isEmpty();
    }

    public void setMessages(java.util.List<MailMessage> messages) {
        searchMode = false;
        this.messages.clear();
        this.messages.addAll(messages);
        this.messages.sort(Comparator.comparing(MailMessage::date,
                Comparator.nullsLast(Comparator.reverseOrder())));
        selectedKeys.removeIf(key -> this.messages.stream()
                .noneMatch(message -> key.equals(messageKey(message))));
        selectedMessageId = selectedKeys.size() == 1
                ? getSelectedMessages().get(0).id()
                : null;
        refreshRows();
        updateClearButton();
    }

    public void setSearchResults(java.util.List<MailMessage> messages) {
        searchMode = true;
        this.messages.clear();
        if (messages != null) this.messages.addAll(messages);
        this.messages.sort(Comparator.comparing(MailMessage::date,
                Comparator.nullsLast(Comparator.reverseOrder())));
        selectedKeys.removeIf(key -> this.messages.stream()
                .noneMatch(message -> key.equals(messageKey(message))));
        selectedMessageId = selectedKeys.size() == 1
                ? getSelectedMessages().get(0).id()
                : null;
        rebuildRows(false);
        updateClearButton();
    }

    private void onSearchEdited() {
        if (updating) return;
        if (rowPanel == null) return;
        scrollToTopOnRebuild = true;
        updateSaveButton();
        if (searchListener != null) {
            searchListener.accept(currentCriteria());
        } else {
            refreshRows();
        }
    }

    private void updateSaveButton() {
        if (saveSearchButton == null) return;
        saveSearchButton.setVisible(canSaveSearch());
        if (saveSearchButton.getParent() != null) {
            saveSearchButton.getParent().revalidate();
            saveSearchButton.getParent().repaint();
        }
    }

    private boolean canSaveSearch() {
        return !isBlankCriteria(currentCriteria());
    }

    private static boolean isBlankCriteria(SearchFilter criteria) {
        return criteria == null
                || criteria.text().isBlank()
                && criteria.sender().isBlank()
                && criteria.subject().isBlank()
                && criteria.minSize() == null
                && criteria.maxSize() == null
                && criteria.hasAttachments() == null
                && criteria.unreadOnly() == null
                && criteria.flaggedOnly() == null
                && criteria.importantOnly() == null;
    }

    private void refreshRows() {
        rebuildRows(true);
    }

    private void rebuildRows(boolean applyLocalFilter) {
        searchingLabel.setText("");
        searchingLabel.setVisible(false);
        hideTooltip();
        hidePalette();
        String filterText = applyLocalFilter ? searchField.getText().trim().toLowerCase(Locale.ROOT) : "";
        List<MailMessage> visible = new ArrayList<>();
        for (MailMessage message : messages) {
            if (!filterText.isEmpty()
                    && !(message.senderName() + " " + message.subject() + " " + message.plainBody())
                    .toLowerCase(Locale.ROOT).contains(filterText)) {
                continue;
            }
            visible.add(message);
        }
        JScrollBar vertical = scrollPane.getVerticalScrollBar();
        int previousScroll = vertical.getValue();
        boolean atTop = scrollToTopOnRebuild;
        scrollToTopOnRebuild = false;
        // Remember the first row at the top of the viewport and its offset, to keep it in place.
        String keptKey = null;
        int keptDelta = 0;
        int viewportTop = scrollPane.getViewport().getViewPosition().y;
        for (MessageRow row : rows) {
            if (row.getY() + row.getHeight() > viewportTop) {
                keptKey = messageKey(row.message);
                keptDelta = row.getY() - viewportTop;
                break;
            }
        }
        boolean mustRepaintRows = accountsChanged;
        accountsChanged = false;
        // Reuse existing rows whose message content is unchanged.
        Map<String, MessageRow> existingByKey = new HashMap<>();
        for (MessageRow row : rows) existingByKey.put(messageKey(row.message), row);
        java.util.List<MessageRow> nextRows = new ArrayList<>(visible.size());
        for (MailMessage message : visible) {
            MessageRow reused = existingByKey.remove(messageKey(message));
            if (reused != null && !mustRepaintRows && sameContent(reused.message, message)) {
                reused.message = message;
            } else {
                reused = new MessageRow(message);
            }
            nextRows.add(reused);
        }
        rows.clear();
        rows.addAll(nextRows);
        if (indexOfKey(anchorKey) < 0) anchorKey = null;
        if (indexOfKey(cursorKey) < 0) cursorKey = null;
        layoutRows(nextRows);
        rowPanel.revalidate();
        restoreScroll(atTop, previousScroll, keptKey, keptDelta);
        rowPanel.repaint();
    }

    /** Place the rows with their date labels, reusing each {@link MessageRow} instance across rebuilds. */
    private void layoutRows(java.util.List<MessageRow> messageRows) {
        java.util.List<Component> next = new ArrayList<>(messageRows.size() + 2);
        Set<LocalDate> groups = new LinkedHashSet<>();
        LocalDate today = LocalDate.now();
        for (MessageRow row : messageRows) {
            var day = toLocalDate(row.message.date());
            if (groups.add(day)) {
                JLabel label = dateLabels.computeIfAbsent(day, ignored -> newDateLabel());
                label.setText(dateLabelText(day, today));
                label.setForeground(theme.textMuted);
                next.add(label);
            }
            next.add(row);
        }
        dateLabels.keySet().retainAll(groups);
        if (messageRows.isEmpty()) next.add(buildEmptyPanel());
        next.add(bottomGlue());

        Component[] current = rowPanel.getComponents();
        // Nothing to do when the panel already holds exactly these components in this order.
        if (current.length == next.size()) {
            boolean same = true;
            for (int i = 0; i < current.length; i++) {
                if (current[i] != next.get(i)) {
                    same = false;
                    break;
                }
            }
            if (same) return;
        }
        Set<Component> kept = Collections.newSetFromMap(new IdentityHashMap<>());
        kept.addAll(next);
        for (Component existing : current) {
            if (!kept.contains(existing)) rowPanel.remove(existing);
        }
        for (int i = 0; i < next.size(); i++) {
            Component component = next.get(i);
            if (component.getParent() != rowPanel) {
                rowPanel.add(component, i);
            } else if (rowPanel.getComponent(i) != component) {
                rowPanel.setComponentZOrder(component, i);
            }
        }
        rowPanel.getAccessibleContext().firePropertyChange(AccessibleContext.ACCESSIBLE_CHILD_PROPERTY,
                current, next.toArray(new Component[0]));
    }

    /** Header label for a date group. */
    private JLabel newDateLabel() {
        JLabel label = new JLabel("", SwingConstants.CENTER);
        label.setFont(FONT_12_PLAIN);
        label.setAlignmentX(LEFT_ALIGNMENT);
        label.setMinimumSize(new Dimension(0, 32));
        label.setPreferredSize(new Dimension(0, 32));
        label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        installClearOnClick(label);
        return label;
    }

    private static LocalDate toLocalDate(Instant instant) {
        return instant == null ? null : instant.atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Static group label for a day, relative to {@code today}. */
    static String dateLabelText(LocalDate day, LocalDate today) {
        if (day == null) return Messages.get("messagelist.unknown-date");
        if (day.equals(today)) return Messages.get("messagelist.today");
        if (day.equals(today.minusDays(1))) return Messages.get("messagelist.yesterday");
        String key = day.getYear() == today.getYear()
                ? "messagelist.day-pattern" : "messagelist.day-year-pattern";
        return DateTimeFormatter.ofPattern(Messages.get(key), Messages.locale()).format(day);
    }

    private void selectKeys(Set<String> keys) {
        // Accessibility callers may come from other threads; the change is applied on the EDT.
        Runnable apply = () -> {
            selectedKeys.clear();
            selectedKeys.addAll(keys);
            resetAnchor();
            List<MailMessage> selected = getSelectedMessages();
            selectedMessageId = selected.size() == 1 ? selected.get(0).id() : null;
            for (MessageRow row : rows) row.refreshSelection();
            if (listener != null) {
                if (selected.size() == 1) listener.onSingleSelected(selected.get(0));
                else listener.onSelectionChanged(selected);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) apply.run();
        else SwingUtilities.invokeLater(apply);
    }

    /** Restore scroll after a rebuild. {@link JScrollBar} clamps to its maximum, but the view may grow in several steps. */
    private void restoreScroll(boolean atTop, int previousScroll, String keptKey, int keptDelta) {
        JScrollBar vertical = scrollPane.getVerticalScrollBar();
        int target = 0;
        if (!atTop && previousScroll > 0 && keptKey != null) {
            target = scrollOffsetFor(keptKey, keptDelta);
            if (target < 0) target = 0; // the kept row is gone (filtered out): go to the top
        }
        int scrollTarget = target;
        vertical.setValue(scrollTarget);
        // Revalidation is not synchronous: after the first setValue the bar's maximum
        // may still be stale. Retry once after the layout has caught up.
        if (scrollTarget > vertical.getMaximum() - vertical.getModel().getExtent()) {
            SwingUtilities.invokeLater(() -> vertical.setValue(scrollTarget));
        }
    }

    /** Scroll target that puts {@code key}'s row at {@code rowTopInViewport} pixels below the viewport's top; negative if gone. */
    private int scrollOffsetFor(String key, int rowTopInViewport) {
        int y = rowPanel.getInsets().top;
        for (Component component : rowPanel.getComponents()) {
            if (component instanceof MessageRow row && key.equals(messageKey(row.message))) {
                return Math.max(0, y - rowTopInViewport);
            }
            y += component.getPreferredSize().height;
        }
        return -1;
    }

    /** True when the two messages render identically, so a row can carry across a rebuild unchanged. */
    private static boolean sameContent(MailMessage a, MailMessage b) {
        return a == b || (a != null && b != null
                && Objects.equals(a.id(), b.id())
                && Objects.equals(a.accountId(), b.accountId())
                && Objects.equals(a.sender(), b.sender())
                && Objects.equals(a.subject(), b.subject())
                && Objects.equals(a.date(), b.date())
                && a.read() == b.read()
                && a.flagged() == b.flagged()
                && Objects.equals(a.previewText(), b.previewText())
                && Arrays.equals(a.recipients(), b.recipients())
                && Arrays.equals(a.copyRecipients(), b.copyRecipients())
                && a.hasAttachments() == b.hasAttachments()
                && a.visibleAttachments().stream().map(Attachment::getSizeBytes).toList()
                        .equals(b.visibleAttachments().stream().map(Attachment::getSizeBytes).toList()));
    }

    public void showLoading(String text) {
        hideTooltip();
        hidePalette();
        searchingLabel.setText(text == null ? Messages.get("messagelist.loading") : text);
        searchingLabel.setVisible(true);
        searchingLabel.getParent().revalidate();
        if (!rows.isEmpty()) {
            rowPanel.revalidate();
            rowPanel.repaint();
            updateClearButton();
            return;
        }
        rowPanel.removeAll();
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
        JPanel loadingPanel = new JPanel(new GridBagLayout());
        loadingPanel.setOpaque(false);
        loadingPanel.setBackground(theme.background);
        JLabel loading = new JLabel(Messages.get("messagelist.loading"));
        loading.setForeground(theme.textMuted);
        loading.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        loadingPanel.add(loading);
        rowPanel.add(loadingPanel);
        rowPanel.revalidate();
        rowPanel.repaint();
        updateClearButton();
    }

    private JPanel buildEmptyPanel() {
        String language = Messages.language();
        boolean searchEmpty = searchMode && canSaveSearch();
        if (emptyPanel != null && Objects.equals(language, emptyKey) && searchEmpty == emptySearchState) return emptyPanel;
        emptyPanel = new JPanel(new GridBagLayout());
        emptyPanel.setBackground(theme.background);
        emptyPanel.setOpaque(false);
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(28, 16, 28, 16));
        JPanel emptyContent = new JPanel();
        emptyContent.setOpaque(false);
        emptyContent.setLayout(new BoxLayout(emptyContent, BoxLayout.Y_AXIS));
        GridBagConstraints c = new GridBagConstraints();
        EmptyStateIllustration illustration = new EmptyStateIllustration(searchEmpty);
        illustration.setAlignmentX(Component.CENTER_ALIGNMENT);
        emptyContent.add(illustration);
        emptyContent.add(Box.createVerticalStrut(18));
        JLabel headlineLabel = new JLabel(Messages.get(searchEmpty ? "messagelist.search-no-results" : "messagelist.all-quiet"), SwingConstants.CENTER);
        headlineLabel.setFont(UiStyles.createFont("SansSerif", Font.BOLD, searchEmpty ? 14 : 18));
        headlineLabel.setForeground(theme.text);
        headlineLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        emptyContent.add(headlineLabel);
        emptyContent.add(Box.createVerticalStrut(8));
        JLabel caption = new JLabel(Messages.get(searchEmpty ? "messagelist.search-empty-hint" : "messagelist.empty-hint"), SwingConstants.CENTER);
        caption.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        caption.setForeground(theme.textMuted);
        caption.setAlignmentX(Component.CENTER_ALIGNMENT);
        emptyContent.add(caption);
        if (searchEmpty) {
            emptyContent.add(Box.createVerticalStrut(20));
            ThemedButton clearSearch = new ThemedButton(Messages.get("messagelist.clear-search"), theme, false);
            clearSearch.setAlignmentX(Component.CENTER_ALIGNMENT);
            clearSearch.addActionListener(event -> {
                setSearchCriteria(SearchFilter.empty());
                onSearchEdited();
            });
            emptyContent.add(clearSearch);
        }
        c.gridx = 0;
        c.gridy = 0;
        emptyPanel.add(emptyContent, c);
        installClearOnClick(emptyPanel);
        emptyKey = language;
        emptySearchState = searchEmpty;
        return emptyPanel;
    }

    private Component bottomGlue() {
        if (glue == null) {
            glue = Box.createVerticalGlue();
            installClearOnClick(glue);
        }
        return glue;
    }

    private static final class SaveSearchIcon implements Icon {
        private final Theme theme;

        SaveSearchIcon(Theme theme) {
            this.theme = theme;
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
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color stroke = component.isEnabled() ? theme.text : theme.textMuted;
            Color page = component.isEnabled() ? theme.accentTint : theme.surface;
            g2.setColor(page);
            g2.fillRoundRect(x + 3, y + 2, 12, 14, 3, 3);
            g2.setColor(stroke);
            g2.setStroke(new BasicStroke(1.4f));
            g2.drawRoundRect(x + 3, y + 2, 12, 14, 3, 3);
            g2.drawRect(x + 6, y + 3, 6, 4);
            g2.drawRoundRect(x + 6, y + 10, 6, 4, 1, 1);
            g2.dispose();
        }
    }

    /** Give the list keyboard focus. */
    public void focusList() {
        rowPanel.requestFocusInWindow();
    }

    /** Give the search field the keyboard and put its content selected, so typing replaces it. */
    public void focusSearch() {
        searchField.requestFocusInWindow();
        searchField.selectAll();
    }

    /** Bind {@code stroke} to {@code action} while the list or one of its descendants has focus. */
    public void bindKey(KeyStroke stroke, String actionKey, Runnable action) {
        rowPanel.getInputMap(WHEN_FOCUSED).put(stroke, actionKey);
        rowPanel.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, actionKey);
        rowPanel.getActionMap().put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    /** Keyboard selection with shift and the menu-shortcut modifier; space toggles the row under the cursor. */
    private void bindNavigationKeys() {
        // Shift extends the selection (with the menu key: adds to it); the menu key
        // alone moves the cursor without changing the selection.
        int[] keys = {KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_UP,
            KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_HOME, KeyEvent.VK_END};
        for (int key : keys) {
            for (int modifiers : new int[]{SHIFT, MENU_MASK, MENU_MASK | SHIFT}) {
                bindKey(KeyStroke.getKeyStroke(key, modifiers), "message-selection-" + key + "-" + modifiers,
                        () -> moveSelection(key, (modifiers & SHIFT) != 0, (modifiers & MENU_MASK) != 0));
            }
        }
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, MENU_MASK), "toggle-message-selection",
                this::toggleCursorSelection);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle-message-selection", this::toggleCursorSelection);
    }

    /** Index of the row with {@code key}, -1 if there is none. */
    private int indexOfKey(String key) {
        if (key == null) return -1;
        for (int i = 0; i < rows.size(); i++) {
            if (key.equals(messageKey(rows.get(i).message))) return i;
        }
        return -1;
    }

    /** Where stepping starts from: the cursor, else the selection, else "nothing selected yet". */
    private int findCursorIndex() {
        int indexInList = indexOfKey(cursorKey);
        if (indexInList >= 0) return indexInList;
        for (int i = 0; i < rows.size(); i++) {
            if (selectedKeys.contains(messageKey(rows.get(i).message))) return i;
        }
        return -1;
    }

    /** Rows a page step covers: one less than what is on screen (min. 1), so there is an overlap to orient by. */
    private int pageSize() {
        int rowHeight = rows.isEmpty() ? 0 : rows.get(0).getHeight();
        // Before the first layout pass a row measures zero; fall back to its preferred height.
        if (rowHeight <= 0 && !rows.isEmpty()) rowHeight = rows.get(0).getPreferredSize().height;
        int viewportHeight = scrollPane.getViewport().getExtentSize().height;
        return rowHeight <= 0 ? 1 : Math.max(1, viewportHeight / rowHeight - 1);
    }

    private void moveSelection(int key, boolean extendRange, boolean toggle) {
        if (rows.isEmpty()) return;
        int current = findCursorIndex();
        boolean upward = key == KeyEvent.VK_UP || key == KeyEvent.VK_PAGE_UP || key == KeyEvent.VK_HOME;
        int next;
        if (key == KeyEvent.VK_HOME) {
            next = 0;
        } else if (key == KeyEvent.VK_END) {
            next = rows.size() - 1;
        } else if (current < 0) {
            next = upward ? rows.size() - 1 : 0;
        } else {
            int step = (key == KeyEvent.VK_PAGE_UP || key == KeyEvent.VK_PAGE_DOWN) ? pageSize() : 1;
            next = Math.max(0, Math.min(rows.size() - 1, current + (upward ? -step : step)));
        }
        if (extendRange) selectIndex(next, true, toggle);
        else {
            // Move only the cursor; the anchor stays where a later shift-range starts from.
            if (indexOfKey(anchorKey) < 0) anchorKey = messageKey(rows.get(current < 0 ? next : current).message);
            cursorKey = messageKey(rows.get(next).message);
            for (MessageRow row : rows) row.repaint();
        }
        revealMessage(rows.get(next).message);
    }

    /** Toggle the row the cursor sits on (the first row when there is no cursor). */
    private void toggleCursorSelection() {
        if (rows.isEmpty()) return;
        int current = findCursorIndex();
        selectIndex(current < 0 ? 0 : current, false, true);
    }

    private void selectIndex(int index, boolean extendRange, boolean toggle) {
        String clickedKey = messageKey(rows.get(index).message);
        if (extendRange) {
            int anchor = indexOfKey(anchorKey);
            if (anchor < 0) {
                anchor = findCursorIndex();
                if (anchor < 0) anchor = index;
                anchorKey = messageKey(rows.get(anchor).message);
            }
            if (!toggle) selectedKeys.clear();
            for (int i = Math.min(anchor, index); i <= Math.max(anchor, index); i++) {
                selectedKeys.add(messageKey(rows.get(i).message));
            }
        } else {
            anchorKey = clickedKey;
            if (toggle) {
                if (!selectedKeys.add(clickedKey)) selectedKeys.remove(clickedKey);
            } else {
                selectedKeys.clear();
                selectedKeys.add(clickedKey);
            }
        }
        cursorKey = clickedKey;
        publishSelection();
    }

    /** Reflect {@link #selectedKeys} in the rows and tell the listener. */
    private void publishSelection() {
        List<MailMessage> selected = getSelectedMessages();
        selectedMessageId = selected.size() == 1 ? selected.get(0).id() : null;
        for (MessageRow row : rows) row.refreshSelection();
        if (listener != null) {
            if (selected.size() == 1) listener.onSingleSelected(selected.get(0));
            else listener.onSelectionChanged(selected);
        }
    }

    /** Focus the list and select the row {@code distance} rows away (negative = up); with {@code skipRead}, the first unread one from there on. */
    public void stepSelection(int distance, boolean skipRead) {
        focusList();
        stepSelectionUnread(distance, skipRead, false, true);
    }

    /** As {@link #stepSelection}, but without focusing the list; the row is only scrolled into view. */
    public void stepSelectionQuiet(int distance, boolean skipRead) {
        stepSelectionUnread(distance, skipRead, false, false);
    }

    /** Move the selection by a page (positive = down, negative = up), stopping at the ends of the list. */
    public void pageSelection(int direction) {
        focusList();
        if (direction == 0) return;
        int step = pageSize();
        stepSelectionUnread(direction > 0 ? step : -step, false, true, true);
    }

    /** Select the last row (positive {@code direction}) or the first row (negative). */
    public void jumpToEdge(int direction) {
        focusList();
        if (rows.isEmpty() || direction == 0) return;
        selectRow(direction > 0 ? rows.size() - 1 : 0);
    }

    private void stepAndReveal(int steps, boolean skipRead, boolean force) {
        stepSelectionUnread(steps, skipRead, force, true);
    }

    /**
     * Select the row {@code steps} rows from the cursor (negative = up); with {@code skipRead},
     * continue in that direction to the first unread row. With {@code force}, a step past either
     * end stops at the end.
     *
     * <p>With nothing under the cursor, start at the first row (down) or the last row (up).
     */
    private void stepSelectionUnread(int steps, boolean skipRead, boolean force, boolean reveal) {
        if (rows.isEmpty() || steps == 0) return;
        int step = steps > 0 ? 1 : -1;
        int idx = findCursorIndex();
        int next = idx < 0 ? (step > 0 ? 0 : rows.size() - 1) : idx + steps;
        // Clamp an overshoot to the ends of the list.
        if (force && idx >= 0) next = Math.max(0, Math.min(rows.size() - 1, next));
        while (next >= 0 && next < rows.size()) {
            MailMessage message = rows.get(next).message;
            if (!skipRead || !message.read()) {
                selectRowAt(next, reveal);
                return;
            }
            next += step;
        }
        // Ran out of rows — nothing further to select.
    }

    private void selectRow(int index) {
        selectRowAt(index, true);
    }

    /** Select only the row at {@code index} and tell the listener. */
    private void selectRowAt(int index, boolean reveal) {
        if (index < 0 || index >= rows.size()) return;
        MailMessage message = rows.get(index).message;
        anchorKey = messageKey(message);
        cursorKey = anchorKey;
        selectedKeys.clear();
        selectedKeys.add(messageKey(message));
        selectedMessageId = message.id();
        for (MessageRow row : rows) row.refreshSelection();
        if (reveal) {
            revealMessage(message);
        } else {
            // Scroll the row into view without moving focus.
            MessageRow row = rows.get(index);
            row.scrollRectToVisible(new Rectangle(0, 0, row.getWidth(), row.getHeight()));
        }
        if (listener != null) listener.onSingleSelected(message);
    }

    /** Scroll the message's row into view and give focus to the list. */
    public void revealMessage(MailMessage message) {
        if (message == null) { focusList(); return; }
        for (MessageRow row : rows) {
            if (sameKey(row.message, message)) {
                row.scrollRectToVisible(new Rectangle(0, 0, row.getWidth(), row.getHeight()));
                focusList();
                return;
            }
        }
        focusList();
    }

    /** Select every message in the current filter. */
    public void selectAll() {
        selectedKeys.clear();
        for (MessageRow row : rows) selectedKeys.add(messageKey(row.message));
        selectedMessageId = selectedKeys.size() == 1 ? getSelectedMessages().get(0).id() : null;
        for (MessageRow row : rows) row.refreshSelection();
        if (listener != null && !selectedKeys.isEmpty()) listener.onSelectionChanged(getSelectedMessages());
    }

    public void selectMessageId(String messageId) {
        boolean unchanged = selectedKeys.size() == 1 && Objects.equals(selectedMessageId, messageId);
        selectedKeys.clear();
        selectedMessageId = messageId;
        if (messageId != null) {
            messages.stream().filter(message -> messageId.equals(message.id()))
                    .findFirst().ifPresent(message -> selectedKeys.add(messageKey(message)));
        }
        if (!unchanged) resetAnchor();
        for (MessageRow row : rows) row.refreshSelection();
    }

    /** Select exactly one loaded message by identity, without publishing a row-selection event. */
    public void selectMessage(MailMessage message) {
        boolean unchanged = message != null && selectedKeys.size() == 1
                && selectedKeys.contains(messageKey(message));
        selectedKeys.clear();
        selectedMessageId = message == null ? null : message.id();
        if (message != null) {
            messages.stream().filter(candidate -> sameKey(candidate, message))
                    .findFirst().ifPresent(candidate -> selectedKeys.add(messageKey(candidate)));
        }
        if (!unchanged) resetAnchor();
        for (MessageRow row : rows) row.refreshSelection();
    }

    /** Select the loaded messages matching the given ones by identity, even if those are other instances. */
    public void selectMessages(List<MailMessage> selectedMessages) {
        Set<String> next = new LinkedHashSet<>();
        if (selectedMessages != null) {
            for (MailMessage message : selectedMessages) {
                if (message != null) next.add(messageKey(message));
            }
        }
        selectedKeys.clear();
        for (MailMessage message : messages) {
            if (next.contains(messageKey(message))) selectedKeys.add(messageKey(message));
        }
        selectedMessageId = selectedKeys.size() == 1 ? getSelectedMessages().get(0).id() : null;
        resetAnchor();
        for (MessageRow row : rows) row.refreshSelection();
    }

    /** Put anchor and cursor on the first selected message. */
    private void resetAnchor() {
        anchorKey = selectedKeys.stream().findFirst().orElse(null);
        cursorKey = anchorKey;
    }

    /** The selected messages, in list order. */
    public List<MailMessage> getSelectedMessages() {
        List<MailMessage> selected = new ArrayList<>();
        for (MailMessage message : messages) {
            if (selectedKeys.contains(messageKey(message))) selected.add(message);
        }
        return List.copyOf(selected);
    }

    public void updateStar(MailMessage message, boolean flagged, String starColor) {
        for (int i = 0; i < messages.size(); i++) {
            MailMessage current = messages.get(i);
            if (sameKey(current, message)) {
                MailMessage updated = withStar(current, flagged, starColor);
                messages.set(i, updated);
                for (MessageRow row : rows) {
                    if (sameKey(row.message, message)) {
                        row.setStarAndColor(flagged, starColor);
                    }
                }
                break;
            }
        }
    }

    public void setStarred(MailMessage message, boolean starred) {
        updateStar(message, starred, null);
    }

    public void setRead(MailMessage message, boolean read) {
        for (int i = 0; i < messages.size(); i++) {
            MailMessage current = messages.get(i);
            if (sameKey(current, message)) {
                MailMessage updated = withRead(current, read);
                messages.set(i, updated);
                for (MessageRow row : rows) {
                    if (sameKey(row.message, message)) row.setRead(read);
                }
                break;
            }
        }
    }

    /** Update the important flag of a loaded message and of its row. */
    public void setImportant(MailMessage message, boolean important) {
        for (int i = 0; i < messages.size(); i++) {
            MailMessage current = messages.get(i);
            if (!sameKey(current, message)) continue;
            MailMessage updated = current.withImportant(important);
            messages.set(i, updated);
            for (MessageRow row : rows) if (sameKey(row.message, message)) row.message = updated;
            return;
        }
    }

    public void removeMessage(MailMessage message) {
        removeMessages(List.of(message));
    }

    public void removeMessages(List<MailMessage> removed) {
        if (removed == null || removed.isEmpty()) return;
        hideTooltip();
        hidePalette();
        Set<String> removedKeys = new LinkedHashSet<>();
        for (MailMessage message : removed) {
            if (message != null) {
                removedKeys.add(messageKey(message));
            }
        }
        messages.removeIf(message -> removedKeys.contains(messageKey(message)));
        rows.removeIf(row -> {
            if (!removedKeys.contains(messageKey(row.message))) return false;
            rowPanel.remove(row);
            return true;
        });
        selectedKeys.removeAll(removedKeys);
        selectedMessageId = selectedKeys.size() == 1 ? getSelectedMessages().get(0).id() : null;
        layoutRows(rows);
        rowPanel.revalidate();
        rowPanel.repaint();
        updateClearButton();
    }

    /** Remove {@code message} and return the one before it in the current filter, if any. */
    public MailMessage removeAndGetPrevious(MailMessage message) {
        int idx = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (sameKey(rows.get(i).message, message)) { idx = i; break; }
        }
        MailMessage previous = idx > 0 ? rows.get(idx - 1).message : null;
        removeMessage(message);
        return previous;
    }

    /** Remove {@code message} and return the one after it in the current filter (else the one before), if any. */
    public MailMessage removeAndGetNext(MailMessage message) {
        int idx = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (sameKey(rows.get(i).message, message)) { idx = i; break; }
        }
        MailMessage next = null;
        if (idx >= 0) {
            if (idx + 1 < rows.size()) next = rows.get(idx + 1).message;
            else if (idx > 0) next = rows.get(idx - 1).message;
        }
        removeMessage(message);
        return next;
    }

    private static boolean sameKey(MailMessage a, MailMessage b) {
        return a != null && b != null
                && Objects.equals(a.id(), b.id())
                && Objects.equals(a.accountId(), b.accountId());
    }

    private static String messageKey(MailMessage message) {
        return message.accountId() + "\u0000" + message.id();
    }

    private static MailMessage withStar(MailMessage message, boolean flagged, String starColor) {
        return message.withReadState(message.read(), flagged, flagged ? starColor : null);
    }

    private static MailMessage withRead(MailMessage message, boolean read) {
        return message.withReadState(read, message.flagged(), message.previewText());
    }

    private static boolean isCcOnly(MailMessage message, String address) {
        if (message == null || address == null || address.isBlank()) return false;
        String normalized = AddressParser.normalizeEmail(address);
        if (normalized.isEmpty()) return false;

        // Only when the address is on Cc and not also on To.
        return !containsAddress(message.recipients(), normalized)
                && containsAddress(message.copyRecipients(), normalized);
    }

    private static boolean containsAddress(String[] addresses, String normalizedAddress) {
        if (addresses == null) return false;
        for (String address : addresses) {
            if (address == null || address.isBlank()) continue;
            if (normalizedAddress.equals(AddressParser.normalizeEmail(address))) return true;
        }
        return false;
    }

    private static String attachmentTip(int count) {
        if (count <= 0) return null;
        String base = "messagelist.attachment-tip-";
        String form;
        if ("sl".equals(Messages.language())) {
            int mod100 = count % 100;
            int mod10 = count % 10;
            if (mod100 >= 11 && mod100 <= 14) form = "many";
            else form = switch (mod10) {
                case 1 -> "one";
                case 2 -> "dual";
                case 3, 4 -> "few";
                default -> "many";
            };
        } else {
            form = count == 1 ? "one" : "many";
        }
        return Messages.get(base + form, count);
    }

    private Contact contactFor(MailMessage message) {
        if (contactsByEmail.isEmpty() || message == null || message.sender() == null) return null;
        String email = AddressParser.extractEmail(message.sender()).toLowerCase(Locale.ROOT).strip();
        return email.isEmpty() ? null : contactsByEmail.get(email);
    }

    private String formatTime(Instant instant) {
        return instant == null ? "" : timeFormatter().format(instant.atZone(ZoneId.systemDefault()));
    }

    private static DateTimeFormatter timeFormatter() {
        return DateTimeFormatter.ofPattern(Messages.get("messagelist.time-pattern"), Messages.locale());
    }

    private static DateTimeFormatter dateTimeFormatter() {
        return DateTimeFormatter.ofPattern(Messages.get("messagelist.date-time-pattern"), Messages.locale());
    }

    /** Full date/time for a message's exact-time tooltip. */
    private String formatDateTime(Instant instant) {
        if (instant == null) return Messages.get("messagelist.unknown-date");
        return dateTimeFormatter().format(instant.atZone(ZoneId.systemDefault()));
    }

    private void ensurePalette() {
        if (paletteWindow != null) return;
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner == null) return;
        paletteWindow = new JWindow(owner);
        paletteWindow.setAlwaysOnTop(true);
        paletteWindow.setBackground(theme.surface);
        paletteContent = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4)) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(theme.surface);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
                g2.setColor(theme.border);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        paletteContent.setOpaque(false);
        paletteContent.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        paletteWindow.setContentPane(paletteContent);
        paletteContent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "starPaletteClose");
        paletteContent.getActionMap().put("starPaletteClose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                hidePalette();
            }
        });
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClickListener,
                AWTEvent.MOUSE_EVENT_MASK);
    }

    private boolean isInPalette(Component component) {
        Component cursor = component;
        while (cursor != null) {
            if (cursor == paletteWindow || cursor == paletteContent) return true;
            cursor = cursor.getParent();
        }
        return false;
    }

    private void showPalette(StarButton button, MailMessage message) {
        ensurePalette();
        hidePalette();
        if (paletteWindow == null || button == null || message == null || listener == null) return;
        if (!button.isShowing()) return;
        paletteMessage = message;
        paletteContent.removeAll();
        paletteButtons.clear();
        String currentColor = message.flagged() ? StarColors.colorOrDefault(message.previewText()) : null;
        for (String color : StarColors.COLORS) {
            ColorDot dot = new ColorDot(color, color.equals(currentColor), message);
            paletteButtons.add(dot);
            paletteContent.add(dot);
        }
        paletteContent.revalidate();
        paletteWindow.pack();
        Dimension size = paletteWindow.getSize();
        Point origin = button.getLocationOnScreen();
        Rectangle screen = button.getGraphicsConfiguration().getDevice()
                .getDefaultConfiguration().getBounds();
        int x = Math.max(screen.x, Math.min(origin.x, screen.x + screen.width - size.width));
        int y = origin.y + button.getHeight() + 4;
        if (y + size.height > screen.y + screen.height) {
            y = Math.max(screen.y, origin.y - size.height - 4);
        }
        paletteWindow.setLocation(x, y);
        paletteWindow.setVisible(true);
        paletteWindow.toFront();
        SwingUtilities.invokeLater(paletteWindow::requestFocusInWindow);
    }

    private void hidePalette() {
        if (paletteWindow != null && paletteWindow.isVisible()) paletteWindow.setVisible(false);
        paletteMessage = null;
        if (hoveredColor != null) {
            hoveredColor.setHovered(false);
            hoveredColor = null;
        }
    }

    private Point pointerLocation() {
        PointerInfo info = MouseInfo.getPointerInfo();
        return info == null ? null : info.getLocation();
    }

    private ColorDot colorAt(Point screenPoint) {
        if (screenPoint == null || paletteWindow == null || !paletteWindow.isVisible()) return null;
        for (ColorDot dot : paletteButtons) {
            Point origin = dot.getLocationOnScreen();
            Rectangle bounds = new Rectangle(origin.x, origin.y, dot.getWidth(), dot.getHeight());
            if (bounds.contains(screenPoint)) return dot;
        }
        return null;
    }

    /** Hover over the palette is resolved from the global pointer position. */
    private void highlightColorAtPointer() {
        if (paletteWindow == null || !paletteWindow.isVisible()) return;
        ColorDot dot = colorAt(pointerLocation());
        if (dot == hoveredColor) return;
        if (hoveredColor != null) hoveredColor.setHovered(false);
        hoveredColor = dot;
        if (dot != null) dot.setHovered(true);
    }

    /** Releasing the pointer elsewhere keeps the popup open: close it deliberately with Escape or a click outside. */
    private void pickColorAtPointer() {
        if (paletteWindow == null || !paletteWindow.isVisible()) return;
        ColorDot dot = colorAt(pointerLocation());
        if (dot == null) return;
        applyColor(dot.colorName);
    }

    private void applyColor(String colorName) {
        MailMessage target = paletteMessage;
        hidePalette();
        if (listener != null && target != null) listener.onStarColorSet(target, colorName);
    }

    private void ensureTooltip() {
        if (tooltipWindow != null) return;
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner == null) return;
        tooltipWindow = new JWindow(owner);
        tooltipWindow.setFocusableWindowState(false);
        tooltipWindow.setAlwaysOnTop(true);
        tooltipWindow.setBackground(theme.surface);
        tooltipLabel = new JLabel();
        tooltipLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tooltipLabel.setVerticalAlignment(SwingConstants.CENTER);

        JPanel contentPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics graphics) {
                Graphics2D g2 = (Graphics2D) graphics.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(theme.surface);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
                g2.setColor(theme.border);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
                g2.dispose();
                super.paintComponent(graphics);
            }
        };
        contentPanel.setOpaque(false);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(tooltipLabel, BorderLayout.CENTER);
        tooltipWindow.setContentPane(contentPanel);
        tooltipWindow.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent event) {
                hideTooltip();
            }
        });
    }

    private void showTooltip(ImageIcon icon) {
        ensureTooltip();
        if (tooltipWindow == null) return;
        tooltipLabel.setIcon(icon);
        tooltipWindow.pack();

        PointerInfo pointer = MouseInfo.getPointerInfo();
        Point location = pointer != null ? pointer.getLocation() : null;

        // The usable screen area.
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int x, y;
        if (location == null) {
            x = bounds.x + (bounds.width - tooltipWindow.getWidth()) / 2;
            y = bounds.y + (bounds.height - tooltipWindow.getHeight()) / 2;
        } else {
            int gap = 14;
            x = location.x + gap;
            y = location.y + gap;

            if (x + tooltipWindow.getWidth() > bounds.x + bounds.width) {
                x = location.x - tooltipWindow.getWidth() - gap;
            }
            if (y + tooltipWindow.getHeight() > bounds.y + bounds.height) {
                y = location.y - tooltipWindow.getHeight() - gap;
            }
        }
        tooltipWindow.setLocation(x, y);
        tooltipWindow.setVisible(true);
        tooltipWindow.toFront();
    }

    private void hideTooltip() {
        if (tooltipWindow != null) tooltipWindow.setVisible(false);
    }

    /** Hide the avatar preview. */
    public void dismissTooltip() {
        hideTooltip();
    }

    private record AccountOption(String value, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    /** Row container, exposed to accessibility as a multi-selectable list. */
    private final class ListPanel extends JPanel {
        private AccessibleContext accessible;

        @Override
        public AccessibleContext getAccessibleContext() {
            if (accessible == null) accessible = new AccessibleListPanel();
            return accessible;
        }

        protected final class AccessibleListPanel extends AccessibleJPanel implements AccessibleSelection {
            @Override
            public AccessibleRole getAccessibleRole() {
                return AccessibleRole.LIST;
            }

            @Override
            public AccessibleStateSet getAccessibleStateSet() {
                AccessibleStateSet states = super.getAccessibleStateSet();
                states.add(AccessibleState.MULTISELECTABLE);
                return states;
            }

            @Override
            public int getAccessibleChildrenCount() {
                return rows.size();
            }

            @Override
            public Accessible getAccessibleChild(int i) {
                return i < 0 || i >= rows.size() ? null : rows.get(i);
            }

            @Override
            public int getAccessibleSelectionCount() {
                int count = 0;
                for (MessageRow row : rows) {
                    if (selectedKeys.contains(messageKey(row.message))) count++;
                }
                return count;
            }

            @Override
            public Accessible getAccessibleSelection(int i) {
                if (i < 0) return null;
                int seen = 0;
                for (MessageRow row : rows) {
                    if (selectedKeys.contains(messageKey(row.message)) && seen++ == i) return row;
                }
                return null;
            }

            @Override
            public boolean isAccessibleChildSelected(int i) {
                return i >= 0 && i < rows.size()
                        && selectedKeys.contains(messageKey(rows.get(i).message));
            }

            @Override
            public void addAccessibleSelection(int i) {
                setRowSelected(i, true);
            }

            @Override
            public void removeAccessibleSelection(int i) {
                setRowSelected(i, false);
            }

            @Override
            public void clearAccessibleSelection() {
                selectKeys(Set.of());
            }

            @Override
            public void selectAllAccessibleSelection() {
                Set<String> all = new LinkedHashSet<>();
                for (MessageRow row : rows) all.add(messageKey(row.message));
                selectKeys(all);
            }

            private void setRowSelected(int index, boolean selected) {
                if (index < 0 || index >= rows.size()) return;
                Set<String> next = new LinkedHashSet<>(selectedKeys);
                String key = messageKey(rows.get(index).message);
                if (selected) next.add(key);
                else next.remove(key);
                selectKeys(next);
            }
        }
    }

    /** Envelope drawing for the empty list; with a magnifier when a search found nothing. */
    private final class EmptyStateIllustration extends JComponent {
        private final boolean searchEmpty;

        private EmptyStateIllustration(boolean searchEmpty) {
            this.searchEmpty = searchEmpty;
            Dimension size = new Dimension(144, 104);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            setOpaque(false);
            setFocusable(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.translate(getWidth() / 2.0 - 72.0, getHeight() / 2.0 - 52.0);
                g2.setColor(theme.separator);
                g2.fillOval(28, 8, 88, 88);
                g2.setColor(theme.border);
                g2.setStroke(new BasicStroke(1.2f));
                g2.drawArc(17, 0, 110, 102, 20, 65);
                g2.drawArc(17, 0, 110, 102, 200, 45);
                g2.setColor(theme.surfaceAlt);
                g2.fillRoundRect(37, 31, 70, 46, 12, 12);
                g2.setColor(theme.textMuted);
                g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawRoundRect(37, 31, 70, 46, 12, 12);
                Path2D flap = new Path2D.Double();
                flap.moveTo(39.0, 35.0);
                flap.lineTo(68.0, 54.0);
                flap.quadTo(72.0, 57.0, 76.0, 54.0);
                flap.lineTo(105.0, 35.0);
                g2.draw(flap);
                g2.setColor(theme.caret);
                if (searchEmpty) {
                    g2.setColor(theme.surfaceAlt);
                    g2.fillOval(91, 63, 20, 20);
                    g2.setColor(theme.caret);
                    g2.drawOval(91, 63, 20, 20);
                    g2.drawLine(108, 80, 117, 89);
                } else {
                    g2.drawLine(116, 23, 116, 33);
                    g2.drawLine(111, 28, 121, 28);
                    g2.fillOval(21, 68, 4, 4);
                    g2.fillOval(101, 94, 3, 3);
                }
            } finally {
                g2.dispose();
            }
        }
    }

    /** A message row: stripe, sender, subject + preview, time, badges, star. */
    private final class MessageRow extends JPanel {
        private Point dragStart;
        private boolean dragging;

        private MailMessage message;
        private final StarButton star;
        private final TruncatingLabel senderLabel;
        private final TruncatingLabel subjectLabel;
        private final JPanel badgeRow;
        private AccessibleContext accessible;
        /** Last reported selection — lets {@link #refreshSelection()} skip redundant accessibility events. */
        private boolean wasSelected;
        /** Pointer currently over the row. */
        private boolean hovered;

        @Override
        public AccessibleContext getAccessibleContext() {
            if (accessible == null) accessible = new RowAccessible();
            return accessible;
        }

        /** Accessible list item for a row. */
        private final class RowAccessible extends AccessibleJPanel {
            @Override
            public int getAccessibleIndexInParent() {
                return rows.indexOf(MessageRow.this);
            }

            @Override
            public AccessibleRole getAccessibleRole() {
                return AccessibleRole.LIST_ITEM;
            }

            @Override
            public String getAccessibleName() {
                return message.shortSubject().isBlank() ? message.senderName() : message.shortSubject();
            }

            @Override
            public String getAccessibleDescription() {
                return Messages.get("messagelist.accessible-row",
                        message.senderName(), message.shortSubject(),
                        formatDateTime(message.date()),
                        Messages.get(message.read() ? "messagelist.accessible-read" : "messagelist.accessible-unread"),
                        Messages.get(message.flagged() ? "messagelist.accessible-starred"
                                : "messagelist.accessible-unstarred"),
                        Messages.get(message.hasAttachments() ? "messagelist.accessible-attachments"
                                : "messagelist.accessible-no-attachments"));
            }

            @Override
            public AccessibleStateSet getAccessibleStateSet() {
                AccessibleStateSet states = super.getAccessibleStateSet();
                states.add(AccessibleState.SELECTABLE);
                if (selectedKeys.contains(messageKey(message))) {
                    states.add(AccessibleState.SELECTED);
                }
                return states;
            }
        }

        MessageRow(MailMessage message) {
            this.message = message;
            setLayout(new BorderLayout(0, 0));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusable(false);
            setAlignmentX(LEFT_ALIGNMENT);

            MailAccount account = accounts.get(message.accountId());
            Color accentColor = account != null
                    ? Theme.presetColor(account.accentColor())
                    : theme.accent;

            JPanel stripeAndAvatarPanel = new JPanel(new BorderLayout(0, 0));
            stripeAndAvatarPanel.setOpaque(false);
            stripeAndAvatarPanel.add(new ColorStripe(accentColor), BorderLayout.WEST);

            JPanel avatarWrap = new JPanel(new BorderLayout());
            avatarWrap.setOpaque(false);
            avatarWrap.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 6));
            avatarWrap.add(new SenderLabel(contactFor(message)), BorderLayout.CENTER);
            stripeAndAvatarPanel.add(avatarWrap, BorderLayout.CENTER);
            add(stripeAndAvatarPanel, BorderLayout.WEST);

            JPanel labelsPanel = new JPanel();
            labelsPanel.setOpaque(false);
            labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));
            labelsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            labelsPanel.setAlignmentX(LEFT_ALIGNMENT);

            JPanel titleRow = new JPanel(new BorderLayout());
            titleRow.setOpaque(false);
            titleRow.setAlignmentX(LEFT_ALIGNMENT);
            senderLabel = new TruncatingLabel(message.senderName());
            styleLabel(senderLabel, message.read(), FONT_13_PLAIN, FONT_13_BOLD);
            titleRow.add(senderLabel, BorderLayout.CENTER);
            labelsPanel.add(titleRow);

            subjectLabel = new TruncatingLabel(message.shortSubject());
            styleLabel(subjectLabel, message.read(), FONT_12_PLAIN, FONT_12_BOLD);
            labelsPanel.add(subjectLabel);
            add(labelsPanel, BorderLayout.CENTER);

            JPanel meta = new JPanel(new BorderLayout(0, 4));
            meta.setOpaque(false);
            meta.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
            JLabel time = new JLabel(formatTime(message.date()));
            time.setToolTipText(formatDateTime(message.date()));
            time.setForeground(theme.textMuted);
            time.setFont(FONT_11_PLAIN);
            time.setHorizontalAlignment(SwingConstants.RIGHT);
            meta.add(time, BorderLayout.NORTH);

            badgeRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
            badgeRow.setOpaque(false);
            String ownEmail = account == null ? null : account.email();
            if (isCcOnly(message, ownEmail)) {
                Badge ccBadge = new Badge(theme, Messages.get("messagelist.cc-label"));
                ccBadge.setToolTipText(Messages.get("messagelist.cc-tip"));
                badgeRow.add(ccBadge);
            }
            int visibleAttachmentCount = message.visibleAttachments().size();
            if (message.hasAttachments()) {
                long knownSize = 0;
                boolean hasKnownSize = visibleAttachmentCount > 0;
                for (Attachment attachment : message.visibleAttachments()) {
                    if (attachment.getSizeBytes() <= 0) {
                        hasKnownSize = false;
                        break;
                    }
                    knownSize = knownSize > Long.MAX_VALUE - attachment.getSizeBytes()
                            ? Long.MAX_VALUE : knownSize + attachment.getSizeBytes();
                }
                if (hasKnownSize) {
                    double sizeMb = knownSize / 1_048_576d;
                    String sizeText = sizeMb < 0.1
                            ? Messages.get("messagelist.attachment-size-small")
                            : Messages.get("messagelist.attachment-size-mb",
                            String.format(Locale.ROOT, "%.1f", sizeMb));
                    JLabel sizeLabel = new JLabel(sizeText);
                    sizeLabel.setFont(FONT_11_PLAIN);
                    sizeLabel.setForeground(theme.textMuted);
                    sizeLabel.setToolTipText(attachmentTip(visibleAttachmentCount));
                    badgeRow.add(sizeLabel);
                }
                PaperclipIcon clip = new PaperclipIcon(theme);
                clip.setToolTipText(visibleAttachmentCount > 0
                        ? attachmentTip(visibleAttachmentCount)
                        : Messages.get("messagelist.attachment-tip-unknown"));
                badgeRow.add(clip);
            }
            SecurityBadge.TrustState securityState = SecurityBadge.stateOf(message);
            if (securityState != null) {
                SecurityBadge securityBadge = new SecurityBadge(theme, securityState);
                VerifyResult signatureStatus = SecurityBadge.signatureStatusOf(message);
                securityBadge.setSignatureStatus(signatureStatus);
                securityBadge.setToolTipText(SecurityBadge.describe(securityState, signatureStatus));
                badgeRow.add(securityBadge);
            }
            star = new StarButton(this, message.flagged(), message.previewText());
            badgeRow.add(star);
            meta.add(badgeRow, BorderLayout.SOUTH);
            // The meta column never shrinks below its preferred width.
            meta.setMinimumSize(new Dimension(meta.getPreferredSize().width, 0));
            add(meta, BorderLayout.EAST);
            refreshSelection();
            installHandlers(this);
        }

        /** Take only the horizontal space that is there: a wider child must not widen the list. */
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            size.width = 0;
            return size;
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension size = super.getPreferredSize();
            return new Dimension(Integer.MAX_VALUE, size.height);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean selected = selectedKeys.contains(messageKey(message));
            // Translucent card; stronger when hovered or selected.
            Color fill = selected ? theme.separator
                    : (hovered ? theme.surfaceAlt : theme.surface);
            g2.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(),
                    selected ? 200 : (hovered ? 115 : 55)));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 15, 15);
            // Accent bar on the left of a selected row.
            if (selected) {
                g2.setColor(theme.caret);
                g2.fillRoundRect(0, 10, 3, getHeight() - 20, 3, 3);
            }
            g2.dispose();
            super.paintComponent(graphics);
        }

        /** Updates the accent selection without changing the selected set. */
        void refreshSelection() {
            boolean selected = selectedKeys.contains(messageKey(message));
            if (selected != wasSelected) {
                wasSelected = selected;
                if (accessible != null) {
                    accessible.firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                            selected ? null : AccessibleState.SELECTED,
                            selected ? AccessibleState.SELECTED : null);
                }
                rowPanel.getAccessibleContext().firePropertyChange(
                        AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY, selected ? null : this, selected ? this : null);
                rowPanel.getAccessibleContext().firePropertyChange(
                        AccessibleContext.ACCESSIBLE_ACTIVE_DESCENDANT_PROPERTY, null, selected ? this : null);
            }
            repaint();
        }

        void setStarAndColor(boolean flagged, String starColor) {
            message = withStar(message, flagged, starColor);
            star.setStarState(flagged, starColor);
            fireAccessibleData();
            repaint();
        }

        void setRead(boolean read) {
            message = withRead(message, read);
            styleLabel(senderLabel, read, FONT_13_PLAIN, FONT_13_BOLD);
            styleLabel(subjectLabel, read, FONT_12_PLAIN, FONT_12_BOLD);
            badgeRow.revalidate();
            badgeRow.repaint();
            fireAccessibleData();
            repaint();
        }

        /** Tell AT clients the row's data changed (star or read state). */
        private void fireAccessibleData() {
            if (accessible == null) return;
            accessible.firePropertyChange(AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY,
                    null, accessible.getAccessibleDescription());
        }

        private void styleLabel(TruncatingLabel label, boolean read, Font readFont, Font unreadFont) {
            label.setForeground(read ? theme.textMuted : theme.text);
            label.setFont(read ? readFont : unreadFont);
        }

        /** Simple click handling beyond the drag handling below. */
        private void handleClick(MouseEvent event) {
            focusList();
            // Command+click toggles a row in or out of the selection; shift+click
            // extends a range from the anchor; a plain click replaces it.
            boolean toggle = (event.getModifiersEx() & MENU_MASK) != 0;
            selectIndex(indexOfKey(messageKey(message)), event.isShiftDown(), toggle);
        }

        /** Installs drag start and multi-selection click handling recursively across the row. */
        private void installHandlers(Component component) {
            if (component instanceof StarButton) return;
            if (component instanceof JComponent jComponent) {
                jComponent.setTransferHandler(new TransferHandler() {
                    private DragImageTracker tracker;

                    @Override
                    public int getSourceActions(JComponent component) {
                        return MOVE;
                    }

                    @Override
                    public void exportAsDrag(JComponent component, InputEvent event, int action) {
                        if (tracker != null) tracker.close();
                        tracker = new DragImageTracker(MailView.this, theme,
                                getSelectedMessages().size(), this);
                        try {
                            super.exportAsDrag(component, event, action);
                        } catch (RuntimeException failure) {
                            tracker.close();
                            throw failure;
                        }
                    }

                    @Override
                    protected void exportDone(JComponent component, Transferable data, int action) {
                        if (tracker != null) {
                            tracker.close();
                            tracker = null;
                        }
                        setDragImage(null);
                    }

                    @Override
                    protected Transferable createTransferable(JComponent component) {
                        return new MessageTransferable(MailView.this, getSelectedMessages());
                    }
                });
            }

            component.addMouseListener(new MouseAdapter() {
                private boolean groupPress;

                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1) return;
                    if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() > 1) {
                        // A double click without modifiers opens the message.
                        if ((event.getModifiersEx() & (MENU_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0
                                && listener != null) {
                            event.consume();
                            listener.onOpen(message);
                        }
                        return;
                    }

                    // A press on a row of a multi-selection may start a drag of the whole group;
                    // the click is then handled on release.
                    groupPress = selectedKeys.contains(messageKey(message)) && selectedKeys.size() > 1
                            && (event.getModifiersEx() & (MENU_MASK | SHIFT)) == 0;
                    if (!groupPress) handleClick(event);
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    if (groupPress && !dragging && event.getButton() == MouseEvent.BUTTON1) handleClick(event);
                    groupPress = false;
                    dragging = false;
                    dragStart = null;
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                    if (listener != null) listener.onHover(message);
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }
            });

            // Drag start tracking.
            component.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    dragging = false;
                    dragStart = event.getButton() == MouseEvent.BUTTON1
                            && event.getClickCount() == 1 ? event.getPoint() : null;
                }
            });
            component.addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseDragged(MouseEvent event) {
                    if (dragStart == null || dragging) return;
                    if (!(component instanceof JComponent jComponent)) return;
                    if ((event.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) return;
                    if (dragStart.distance(event.getPoint()) < DragSource.getDragThreshold()) return;
                    dragging = true;
                    jComponent.getTransferHandler().exportAsDrag(jComponent, event, TransferHandler.MOVE);
                }
            });

            if (component instanceof Container container) {
                for (Component child : container.getComponents()) installHandlers(child);
            }
        }
    }

    /** A row's star: click toggles it, a long press opens the color palette. */
    private final class StarButton extends JLabel {
        private final MessageRow row;
        private boolean starred;
        private String starColor;
        private boolean skipClick;
        /** A press that may still turn into a long press. */
        private boolean pressed;
        private boolean holdFired;
        private final Point pressPoint = new Point();
        private final Timer holdTimer;

        StarButton(MessageRow row, boolean starred, String starColor) {
            this.row = row;
            this.holdTimer = new Timer(LONG_PRESS_MS, event -> {
                if (!pressed) return;
                holdFired = true;
                showPalette(StarButton.this, row.message);
            });
            this.starred = starred;
            this.starColor = starred ? starColor : null;
            this.holdTimer.setRepeats(false);
            refreshStar();
            setFont(UiStyles.createFont("SansSerif", Font.BOLD, 15));
            setHorizontalAlignment(SwingConstants.CENTER);
            setPreferredSize(new Dimension(18, 18));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setOpaque(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1 || event.getClickCount() != 1) return;
                    hidePalette();
                    skipClick = false;
                    pressed = true;
                    holdFired = false;
                    pressPoint.setLocation(event.getPoint());
                    holdTimer.restart();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1) return;
                    holdTimer.stop();
                    boolean opening = holdFired && pressed;
                    pressed = false;
                    if (!opening) return;
                    event.consume();
                    skipClick = true;
                    pickColorAtPointer();
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
                        event.consume();
                        if (skipClick) {
                            skipClick = false;
                            return;
                        }
                        if (listener != null) {
                            listener.onStarToggled(row.message, !row.message.flagged());
                        }
                    }
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    // Once the palette is open, leaving the star does not cancel the press.
                    if (holdFired) return;
                    holdTimer.stop();
                    pressed = false;
                }
            });
            addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseDragged(MouseEvent event) {
                    if (holdFired) {
                        highlightColorAtPointer();
                    } else if (pressPoint.distance(event.getPoint()) > DRAG_SLOP_PX) {
                        holdTimer.stop();
                        pressed = false;
                    }
                }
            });
        }

        /** Update icon and color. */
        void setStarState(boolean flagged, String starColor) {
            starred = flagged;
            this.starColor = flagged ? starColor : null;
            refreshStar();
            repaint();
        }

        private void refreshStar() {
            setText(starred ? "★" : "☆");
            setForeground(starred ? StarColors.toColor(starColor) : theme.textMuted);
            setToolTipText("<html>"
                    + Messages.get(starred ? "messagelist.star-remove" : "messagelist.star-add")
                    + "<br>" + Messages.get("messagelist.star-color-tip") + "</html>");
        }

        /** Pointer travel during a press, in pixels, that cancels the long press. */
        private static final int DRAG_SLOP_PX = 8;

        /** How long, in milliseconds, a press on the star must last before the palette appears. */
        private static final int LONG_PRESS_MS = 600;
    }

    private final class ColorDot extends JComponent {
        private static final int SIZE = 22;

        private final String colorName;
        private final Color color;
        private final boolean current;
        private boolean hovered;

        ColorDot(String colorName, boolean current, MailMessage message) {
            this.colorName = colorName;
            this.color = StarColors.toColor(colorName);
            this.current = current;
            setPreferredSize(new Dimension(SIZE, SIZE));
            setMinimumSize(new Dimension(SIZE, SIZE));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(Messages.get("messagelist.star-color." + colorName));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1) return;
                    event.consume();
                    applyColor(colorName);
                }

                @Override
                public void mouseClicked(MouseEvent event) {
                    event.consume();
                }

                @Override
                public void mouseEntered(MouseEvent event) {
                    setHovered(true);
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    setHovered(false);
                }
            });
        }

        void setHovered(boolean hovered) {
            if (this.hovered == hovered) return;
            this.hovered = hovered;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int center = SIZE / 2;
            int radius = current ? 7 : 6;
            g2.setColor(color);
            g2.fillOval(center - radius, center - radius, radius * 2, radius * 2);
            if (hovered) {
                g2.setColor(theme.caret);
                g2.setStroke(new BasicStroke(1.8f));
                g2.drawOval(1, 1, SIZE - 3, SIZE - 3);
            } else if (current) {
                g2.setColor(theme.text);
                g2.setStroke(new BasicStroke(1.6f));
                g2.drawOval(1, 1, SIZE - 3, SIZE - 3);
            }
            g2.dispose();
            super.paintComponent(graphics);
        }
    }

    /** Small label on a translucent rounded background. */
    private static final class Badge extends JLabel {
        Badge(Theme theme, String text) {
            super(text);
            setFont(UiStyles.createFont("SansSerif", Font.BOLD, 10));
            setForeground(theme.textMuted);
            setOpaque(false);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
            FontMetrics metrics = getFontMetrics(getFont());
            setPreferredSize(new Dimension(metrics.stringWidth(getText()) + 10, 18));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fg = getForeground();
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 46));
            int arc = Math.max(1, getHeight() - 1);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.dispose();
            super.paintComponent(graphics);
        }
    }

    /** One-line label that always clips itself to the available width, with an ellipsis. */
    private static final class TruncatingLabel extends PlainLabel {
        TruncatingLabel(String text) {
            super(text);
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Dimension getMinimumSize() {
            Dimension minimum = super.getMinimumSize();
            // Let the label shrink arbitrarily so long text doesn't push the other columns away.
            minimum.width = 0;
            return minimum;
        }

        @Override
        public Dimension getMaximumSize() {
            Dimension maximum = super.getMaximumSize();
            maximum.width = Integer.MAX_VALUE;
            return maximum;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                if (isOpaque()) {
                    g2.setColor(getBackground());
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(getFont());
                g2.setColor(getForeground());
                Insets insets = getInsets();
                int width = Math.max(0, getWidth() - insets.left - insets.right);
                FontMetrics metrics = g2.getFontMetrics();
                String text = ellipsize(getText(), metrics, width);
                int textWidth = metrics.stringWidth(text);
                int x = switch (getHorizontalAlignment()) {
                    case SwingConstants.CENTER -> insets.left + (width - textWidth) / 2;
                    case SwingConstants.RIGHT -> getWidth() - insets.right - textWidth;
                    default -> insets.left;
                };
                int baseline = insets.top
                        + (getHeight() - insets.top - insets.bottom - metrics.getHeight()) / 2
                        + metrics.getAscent();
                g2.drawString(text, Math.max(insets.left, x), baseline);
            } finally {
                g2.dispose();
            }
        }

        private static String ellipsize(String text, FontMetrics metrics, int maximumWidth) {
            if (text == null || text.isEmpty() || maximumWidth <= 0) return "";
            if (metrics.stringWidth(text) <= maximumWidth) return text;
            String ellipsis = "…";
            if (metrics.stringWidth(ellipsis) > maximumWidth) return "";
            int low = 0;
            int high = text.length();
            while (low < high) {
                int middle = low + (high - low + 1) / 2;
                if (metrics.stringWidth(text.substring(0, middle) + ellipsis) <= maximumWidth) {
                    low = middle;
                } else {
                    high = middle - 1;
                }
            }
            int split = low;
            if (split > 0 && split < text.length()
                    && Character.isHighSurrogate(text.charAt(split - 1))
                    && Character.isLowSurrogate(text.charAt(split))) {
                split--;
            }
            return split == 0 ? ellipsis : text.substring(0, split) + ellipsis;
        }
    }

    /** Thin accent bar in the account's color. */
    private static final class ColorStripe extends JComponent {
        private final Color color;

        ColorStripe(Color color) {
            this.color = color;
            setPreferredSize(new Dimension(4, 0));
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            g2.fillRoundRect(0, 4, 4, getHeight() - 8, 3, 3);
            g2.dispose();
        }
    }

    /** Paperclip for rows with attachments, tinted to the theme's muted text color. */
    private static final class PaperclipIcon extends JComponent {
        /** Size the image is rasterized at. */
        private static final int SIZE = 64;

        /** Tinted images keyed by color RGB, so each is built at most once per theme. */
        private static final Map<Integer, Image> cache = new HashMap<>();

        private static final Image BASE_IMAGE = loadPaperclip();

        private static Image loadPaperclip() {
            try (InputStream stream = PaperclipIcon.class.getResourceAsStream("/paperclip.png")) {
                return stream == null ? null : ImageIO.read(stream);
            } catch (Exception ignored) {
                return null;
            }
        }

        private final Theme theme;

        PaperclipIcon(Theme theme) {
            this.theme = theme;
            setPreferredSize(new Dimension(18, 18));
            setMinimumSize(new Dimension(18, 18));
            setOpaque(false);
        }

        /** The base image with every pixel recolored to the theme's muted text color. */
        private Image tintedImage() {
            int rgb = theme.textMuted.getRGB() & 0xFFFFFF;
            Image cached = cache.get(rgb);
            if (cached != null) return cached;
            if (BASE_IMAGE == null) return null;
            // Scale to the fixed resolution on a fully transparent canvas, then
            // keep the alpha but swap in the theme color.
            BufferedImage source = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = source.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(BASE_IMAGE, 0, 0, SIZE, SIZE, null);
            g2.dispose();

            BufferedImage tinted = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    int alpha = (source.getRGB(x, y) >>> 24) & 0xFF;
                    if (alpha != 0) tinted.setRGB(x, y, (alpha << 24) | rgb);
                }
            }
            cache.put(rgb, tinted);
            return tinted;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Image image = tintedImage();
            if (image == null) return;
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
            g2.dispose();
        }
    }

    /** Sender avatar that shows a larger preview after hovering for a while. */
    private final class SenderLabel extends AvatarView {
        /** Size of the avatar beside the sender name. */
        private static final int AVATAR_SIZE = 36;

        /** Size of the hover preview. */
        private static final int PREVIEW_SIZE = 240;
        private static final int HOVER_DELAY_MS = 1500;
        private final Timer hoverTimer;

        SenderLabel(Contact contact) {
            super(contact != null ? contact.getAvatarPath() : null, AVATAR_SIZE, theme);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            String source = contact != null ? contact.getAvatarPath() : null;
            boolean hasSource = source != null && !source.isBlank();
            boolean missing = hasSource && AvatarCache.isMissing(source);

            this.hoverTimer = new Timer(HOVER_DELAY_MS, event -> loadImage());
            this.hoverTimer.setRepeats(false);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    if (hasSource && !missing) {
                        hoverTimer.restart();
                    }
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hoverTimer.stop();
                    hideTooltip();
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    hideTooltip();
                }
            });
        }

        private void loadImage() {
            if (source == null || source.isBlank() || AvatarCache.isMissing(source)) {
                return;
            }
            if (getMousePosition() == null) {
                return;
            }

            ImageIcon cached = AvatarCache.getIcon(source, PREVIEW_SIZE);
            if (cached != null) {
                showPreviewIcon(cached);
            } else {
                AvatarCache.load(source, PREVIEW_SIZE, () -> {
                    if (getMousePosition() == null) {
                        return;
                    }
                    ImageIcon finalIcon = AvatarCache.getIcon(source, PREVIEW_SIZE);
                    if (finalIcon != null) {
                        showPreviewIcon(finalIcon);
                    }
                });
            }
        }

        private void showPreviewIcon(ImageIcon icon) {
            if (getMousePosition() == null || !isShowing()) {
                return;
            }
            showTooltip(icon);
        }
    }
}
