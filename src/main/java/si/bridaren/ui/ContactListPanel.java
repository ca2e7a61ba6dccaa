/*
 * Shows the contacts from a ContactStore as a grid of clickable cards under a header that holds a
 * title with a count, an add button and a search field. Loading and searching run on SwingWorkers.
 * A shared requestId counter is raised on every reload, keystroke and removal, so only the newest
 * worker's result reaches the screen. Typing is debounced by a 180 ms single-shot timer, while an
 * empty query at once shows the cached full list. The column count comes from columnsFor and is
 * recomputed when the viewport is resized. User actions leave through a ContactListener, which may
 * be null, so every call is guarded.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;
import si.bridaren.schedule.ContactStore;

/**
 * Plošča s seznamom stikov v mreži predelkov in iskalnim poljem v glavi.
 */
public final class ContactListPanel extends JPanel {

    /**
     * Callbacks for the owner of the panel; each is invoked on the event thread from a mouse or
     * button handler, and only when a listener has been set.
     */
    public interface ContactListener {

        /** Uporabnik je kliknil stik. */
        void onContactSelected(Contact contact);

        /** Uporabnik je dvokliknil stik. */
        void onContactOpened(Contact contact);

        /** Uporabnik je kliknil "+". */
        void onAddRequested();

        /**
         * Uporabnik je kliknil gumb za pošiljanje e-pošte na vrstici stika.
         */
        void onEmailRequested(Contact contact);
    }

    /**
     * Fonts are built once and shared by every ContactRow; rebuilding the rows never creates new
     * font objects.
     */
    private static final Font TITLE_FONT = UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 12);
    private static final Font SMALL_FONT = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 10);
    /**
     * Side of the square add button in the header.
     */
    private static final int BUTTON_SIZE = 32;

    /** Zazor med predelkoma v mreži (tudi navpično). */
    private static final int GAP = 12;

    /**
     * Najožja širina predelka stika — po njej se mreža prilagodi razpoložljivi širini
     * (ožje — manj stolpcev, širše — več stolpcev), hkrati pa nikoli ne pade pod to mejo.
     */
    private static final int MIN_CELL_WIDTH = 260;

    /**
     * Not final because applyTheme replaces it; AvatarLabel and ContactRow read it at paint time
     * through the outer instance.
     */
    private Theme theme;
    private final ContactStore contactStore;
    private final JPanel listPanel;
    private final JScrollPane scrollPane;
    private final JTextField searchField;
    private final JLabel titleLabel;

    /**
     * Full result of the last successful reload; searches never overwrite it, so clearing the
     * query can restore it without touching the store.
     */
    private List<Contact> contacts = new ArrayList<>();
    private ContactListener listener;
    /**
     * Generation counter shared by reload, search and removeNotify; a worker applies its result
     * only if the number it captured still equals this field.
     */
    private long requestId;
    private Timer searchTimer;
    private SwingWorker<List<Contact>, Void> worker;

    /**
     * Immutable snapshot of whatever is on screen now, full list or search hits, so that a resize
     * can rebuild the grid with the same data.
     */
    private List<Contact> shownContacts = List.of();
    /**
     * Starts at -1 so the first comparison in the resize handler always differs from a real count,
     * which is at least 1.
     */
    private int columns = -1;

    public ContactListPanel(final Theme theme, final ContactStore contactStore) {
        this.theme = theme;
        this.contactStore = contactStore;

        setLayout(new BorderLayout());
        setBackground(theme.background);

        /* glava: naslov z gumbom "+" na levi, iskalno polje na desni */
        final JPanel header = new JPanel(new BorderLayout());
        header.setBackground(theme.surface);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
                BorderFactory.createEmptyBorder(12, 16, 12, 16)));

        final JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        titleRow.setOpaque(false);
        titleLabel = new JLabel(Messages.get("contacts.title"));
        titleLabel.setForeground(theme.text);
        titleLabel.setFont(UiStyles.labelFont);
        titleRow.add(titleLabel);
        final ThemedButton addButton = new ThemedButton("", theme, true);
        addButton.setIcon(new PlusIcon());
        addButton.setFixedSize(BUTTON_SIZE, BUTTON_SIZE);
        addButton.setToolTipText(Messages.get("contacts.add"));
        addButton.addActionListener(e -> {
            if (listener != null) listener.onAddRequested();
        });
        titleRow.add(addButton);
        header.add(titleRow, BorderLayout.WEST);

        /* iskalno polje na skrajno desni strani */
        searchField = new ClearableTextField(20);
        searchField.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12));
        searchField.setBackground(theme.fieldBackground);
        searchField.setForeground(theme.text);
        searchField.setCaretColor(theme.text);
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        ((ClearableTextField) searchField).setHint(Messages.get("contacts.search-placeholder"),
                theme.textMuted);
        ((ClearableTextField) searchField).installTheme(theme);
        // Every edit, including clearing the field, goes through onSearchChanged; none of the
        // three callbacks is treated differently.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                onSearchChanged();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                onSearchChanged();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                onSearchChanged();
            }
        });
        final JPanel searchRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        searchRow.setOpaque(false);
        searchRow.add(searchField);
        header.add(searchRow, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        /* seznam: mreža predelkov, navpično drsnik, brez vodoravnega */
        listPanel = new ScrollableListPanel();
        listPanel.setOpaque(true);
        listPanel.setBackground(theme.background);
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));

        scrollPane = new JScrollPane(listPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.background);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setBackground(theme.background);
        scrollPane.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(scrollPane, theme);
        // Matches getScrollableUnitIncrement of ScrollableListPanel, so a wheel step and an arrow
        // step scroll the same 16 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        /* ob spremembi širine prilagodi število stolpcev mreže na novo */
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                final int newColumns = columnsFor(scrollPane.getViewport().getExtentSize().width);
                // The empty state has no columns, so it is never rebuilt; a grid is rebuilt only
                // when the count really changes, for example from 2 to 3 when widening past 876
                // pixels.
                if (!shownContacts.isEmpty() && newColumns != columns) {
                    showContacts(shownContacts);
                }
            }
        });
        add(scrollPane, BorderLayout.CENTER);
    }

    public void setListener(final ContactListener listener) {
        this.listener = listener;
    }

    /**
     * Ponovno prebere vse stike iz shrambe in osveži seznam. Klic iz drugih niti
     * se preusmeri na nit dogodkov.
     */
    public void reload() {
        // Swing components may only be touched on the event thread, so a call from any other
        // thread is re-posted there and returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::reload);
            return;
        }
        // Raising the counter before cancelling also invalidates a pending debounced search, whose
        // timer captured the older number, so its result is dropped in done().
        final long requestNumber = ++requestId;
        cancelPendingWork();
        worker = new SwingWorker<List<Contact>, Void>() {
            @Override
            protected List<Contact> doInBackground() throws Exception {
                return contactStore.loadAllContacts();
            }

            @Override
            protected void done() {
                // A newer reload, search or removal has changed requestId, or this worker was
                // cancelled, so the stale list is discarded.
                if (requestNumber != requestId || isCancelled()) {
                    return;
                }
                try {
                    // Only a reload replaces the cached full list; a failure leaves the previous
                    // list and grid on screen and is only logged.
                    contacts = get();
                    showAllContacts();
                } catch (Exception ex) {
                    Logger.getLogger(ContactListPanel.class.getName())
                            .log(Level.WARNING, "Nalaganje kontaktov ni uspelo", ex);
                }
            }
        };
        worker.execute();
    }

    private void showAllContacts() {
        showContacts(contacts);
    }

    /**
     * Rebuilds the whole list panel from scratch: either the empty-state card or a grid of fresh
     * ContactRow objects, followed by a title refresh.
     */
    private void showContacts(final List<Contact> list) {
        // Snapshot first, so that a later resize rebuild sees exactly this list even if the
        // caller's list changes.
        shownContacts = List.copyOf(list);
        listPanel.removeAll();

        if (list.isEmpty()) {
            /* prazno stanje: vizitka z "@" + naslov + nasvet — poziv k dejanju je zgoraj ("+") */
            final JPanel emptyPanel = new JPanel();
            emptyPanel.setOpaque(true);
            emptyPanel.setBackground(theme.background);
            emptyPanel.setLayout(new BoxLayout(emptyPanel, BoxLayout.Y_AXIS));
            emptyPanel.setBorder(BorderFactory.createEmptyBorder(40, 20, 40, 20));

            emptyPanel.add(new GlyphBadge(theme, "@", 108));
            emptyPanel.add(Box.createVerticalStrut(18));

            final JLabel emptyTitle = new JLabel(Messages.get("contacts.empty"));
            emptyTitle.setForeground(theme.text);
            emptyTitle.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 15));
            emptyTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
            emptyPanel.add(emptyTitle);

            emptyPanel.add(Box.createVerticalStrut(6));
            final JLabel emptyHint = new JLabel(Messages.get("contacts.empty-hint"));
            emptyHint.setForeground(theme.textMuted);
            emptyHint.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12));
            emptyHint.setAlignmentX(Component.CENTER_ALIGNMENT);
            emptyPanel.add(emptyHint);

            emptyPanel.add(Box.createVerticalStrut(12));
            listPanel.add(emptyPanel);
        } else {
            /* mreža predelkov: ob širokem oknu več stolpcev, ob ozkem manj; predelki
             * imajo fiksno višino, razporedijo se od zgoraj, ostanek je prazen prostor */
            columns = columnsFor(scrollPane.getViewport().getExtentSize().width);
            final JPanel gridPanel = new JPanel();
            gridPanel.setOpaque(true);
            gridPanel.setBackground(theme.background);
            gridPanel.setLayout(new GridLayout(0, columns, GAP, GAP));
            gridPanel.setBorder(BorderFactory.createEmptyBorder(GAP, 16, GAP, 16));
            for (final Contact contact : list) {
                final ContactRow row = new ContactRow(contact);
                // Preferred width 320 only guides the grid's own preferred size; the real cell
                // width comes from the viewport width because the list panel tracks it.
                row.setPreferredSize(new Dimension(320, 64));
                row.setMinimumSize(new Dimension(MIN_CELL_WIDTH, 64));
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
                gridPanel.add(row);
            }
            // Capping the maximum height at the preferred height keeps the vertical BoxLayout of
            // listPanel from stretching the rows when it is given more height than the grid asks
            // for.
            gridPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, gridPanel.getPreferredSize().height));
            listPanel.add(gridPanel);
        }

        // Children were replaced, so layout must be redone and the area repainted; without this
        // the old rows could stay visible.
        listPanel.revalidate();
        listPanel.repaint();
        updateTitle();
    }

    /**
     * Koliko stolpcev mreže ustreza podani razpoložljivi širini (brez drsne
     * vrstice): vsak stolpec je vsaj {@link #MIN_CELL_WIDTH} širok, vmes GAP.
     */
    static int columnsFor(final int viewportWidth) {
        // The 32 pixels are the left and right 16-pixel borders of the grid panel; a narrow
        // viewport is treated as 260 wide, so the result is never below 1.
        final int usable = Math.max(MIN_CELL_WIDTH, viewportWidth - 32);
        return Math.max(1, (usable + GAP) / (MIN_CELL_WIDTH + GAP));
    }

    /**
     * Each keystroke stops the previous timer and cancels the running worker; a blank query skips
     * the store and shows the cached list immediately.
     */
    private void onSearchChanged() {
        final String query = searchField.getText().strip();
        // The new number makes any worker already running for an earlier text outdated, even if
        // cancellation does not stop it in time.
        final long id = ++requestId;
        if (searchTimer != null) {
            searchTimer.stop();
        }
        cancelPendingWork();
        if (query.isEmpty()) {
            showContacts(contacts);
            return;
        }
        // The query and number are captured now; searchContacts runs on the event thread 180 ms
        // after the last keystroke, since any later keystroke stops this timer.
        searchTimer = new Timer(180, event -> searchContacts(query, id));
        searchTimer.setRepeats(false);
        searchTimer.start();
    }

    /**
     * The parameter shadows the field, so done() compares it with ContactListPanel.this.requestId
     * explicitly.
     */
    private void searchContacts(final String query, final long requestId) {
        worker = new SwingWorker<List<Contact>, Void>() {
            @Override
            protected List<Contact> doInBackground() throws Exception {
                return contactStore.searchContacts(query);
            }

            @Override
            protected void done() {
                // Three guards: a newer request was made, the worker was cancelled, or the field
                // no longer holds this query; any of them drops the result.
                if (requestId != ContactListPanel.this.requestId || isCancelled()
                        || !query.equals(searchField.getText().strip())) {
                    return;
                }
                try {
                    // Search results go to the screen only; contacts keeps the full list, so the
                    // title still counts all stored contacts.
                    showContacts(get());
                } catch (Exception ex) {
                    Logger.getLogger(ContactListPanel.class.getName())
                            .log(Level.WARNING, "Iskanje kontaktov ni uspelo", ex);
                }
            }
        };
        worker.execute();
    }

    /**
     * Cancelling with interruption asks the background thread to stop; done() still runs, but
     * isCancelled() makes it return early.
     */
    private void cancelPendingWork() {
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
    }

    @Override
    public void removeNotify() {
        if (searchTimer != null) {
            searchTimer.stop();
        }
        cancelPendingWork();
        requestId++;
        super.removeNotify();
    }

    /**
     * The count comes from the full cached list, not from shownContacts, so a filtered view keeps
     * the total in the title.
     */
    private void updateTitle() {
        final int count = contacts.size();
        titleLabel.setText(count > 0
                ? Messages.get("contacts.title-count", count)
                : Messages.get("contacts.title"));
    }

    /**
     * Recolors the header and search field in place, then rebuilds the list, because each row and
     * icon took its colors at construction.
     */
    public void applyTheme(final Theme theme) {
        this.theme = theme;
        setBackground(theme.background);
        for (final Component c : getComponents()) {
            // Only a top-level JPanel with a BorderLayout is recolored here, which in this layout
            // is the header; the scroll pane is a JScrollPane and is skipped.
            if (c instanceof JPanel p && p.getLayout() instanceof BorderLayout) {
                p.setBackground(theme.surface);
                for (final Component h : p.getComponents()) {
                    if (h instanceof JPanel hp) hp.setBackground(theme.surface);
                    if (h instanceof JPanel hp) hp.setBackground(theme.surface);
                }
            }
        }
        searchField.setBackground(theme.fieldBackground);
        searchField.setForeground(theme.text);
        searchField.setCaretColor(theme.text);
        ((ClearableTextField) searchField).setHint(Messages.get("contacts.search-placeholder"),
                theme.textMuted);
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        titleLabel.setForeground(theme.text);
        listPanel.setBackground(theme.background);
        /* znova zgradi vrstice kontaktov — barve so zažgane ob izgradnji */
        showAllContacts();
    }

    // ------------------------------------------------------------------ notranje komponente

    private final class AvatarLabel extends JLabel {

        /**
         * Avatar diameter in pixels; the cache is asked for icons of this size, and the oval and
         * clip use it too.
         */
        private static final int SIZE = 40;
        private final Contact contact;
        private final String avatarPath;
        private javax.swing.ImageIcon photo;

        AvatarLabel(final Contact contact) {
            this.contact = contact;
            this.avatarPath = contact.getAvatarPath();
            setPreferredSize(new Dimension(SIZE, SIZE));
            setMinimumSize(new Dimension(SIZE, SIZE));
            setMaximumSize(new Dimension(SIZE, SIZE));
            setOpaque(false);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);

            /* slika iz predpomnilnika; če je še ni, jo naloži in ob koncu znova nariše */
            if (avatarPath != null && !avatarPath.isBlank() && !AvatarCache.isMissing(avatarPath)) {
                javax.swing.ImageIcon cached = AvatarCache.getIcon(avatarPath, SIZE);
                if (cached != null) {
                    photo = cached;
                } else {
                    AvatarCache.load(avatarPath, SIZE, () -> {
                        photo = AvatarCache.getIcon(avatarPath, SIZE);
                        repaint();
                    });
                }
            }
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(theme.accent);
            // The accent-colored disc is always painted first; a photo is then clipped to the same
            // circle, and initials are drawn on top of it.
            g2.fillOval(0, 0, SIZE, SIZE);
            if (photo != null) {
                /* fotografija, izrezana v krog */
                final Shape old = g2.getClip();
                g2.setClip(new Ellipse2D.Float(0, 0, SIZE, SIZE));
                // Centers the icon in the 40-pixel square; an icon larger than 40 gets a negative
                // offset and the clip trims it to the circle.
                g2.drawImage(photo.getImage(), (SIZE - photo.getIconWidth()) / 2,
                        (SIZE - photo.getIconHeight()) / 2, null);
                g2.setClip(old);
            } else {
                final String text = contact.initials();
                g2.setColor(Theme.contrastingText(theme.accent));
                g2.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 14));
                final FontMetrics fm = g2.getFontMetrics();
                final int tx = (SIZE - fm.stringWidth(text)) / 2;
                // Approximate vertical centering: for an ascent of 13 the baseline is (40 + 13) /
                // 2 - 2 = 24.
                final int ty = (SIZE + fm.getAscent()) / 2 - 2;
                g2.drawString(text, tx, ty);
            }
            g2.dispose();
        }
    }

    /**
     * One grid cell: avatar on the left, name with optional email in the middle, mail button on
     * the right, and a rounded highlight while the pointer is over it.
     */
    private final class ContactRow extends JPanel {

        private final Contact contact;
        private boolean hovered = false;

        ContactRow(final Contact contact) {
            this.contact = contact;
            setLayout(new BorderLayout(10, 0));
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // showContacts sets the row's preferred, minimum and maximum sizes again after
            // construction, so the grid uses a height of 64.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

            add(new AvatarLabel(contact), BorderLayout.WEST);

            final JPanel textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));

            final JLabel nameLabel = new PlainLabel(contact.resolveDisplayName());
            nameLabel.setForeground(theme.text);
            nameLabel.setFont(TITLE_FONT);
            textPanel.add(nameLabel);

            final String primaryEmail = contact.primaryEmail();
            if (!primaryEmail.isEmpty()) {
                final JLabel emailLabel = new PlainLabel(primaryEmail);
                emailLabel.setForeground(theme.textMuted);
                emailLabel.setFont(SMALL_FONT);
                textPanel.add(emailLabel);
            }
            add(textPanel, BorderLayout.CENTER);

            /* brez e-poštnega naslova ni kam poslati — gumba tedaj ni */
            if (contact.primaryEmail() != null && !contact.primaryEmail().isEmpty()) {
                final ThemedButton mailButton = new ThemedButton("", theme, false);
                mailButton.setIcon(new EnvelopeIcon(theme));
                mailButton.setBorderless(true);
                mailButton.setFixedSize(30, 30);
                mailButton.setToolTipText(
                        Messages.get("contacts.send-email-to", contact.primaryEmail()));
                mailButton.addActionListener(e -> {
                    if (listener != null) {
                        listener.onEmailRequested(contact);
                    }
                });
                add(mailButton, BorderLayout.EAST);
            }

            // A double click delivers two presses, so onContactSelected fires twice before
            // onContactOpened fires once.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    if (listener != null) {
                        listener.onContactSelected(contact);
                    }
                }
                @Override
                public void mouseClicked(final MouseEvent e) {
                    // Only the second click of a sequence opens the contact; a third click in the
                    // same sequence has count 3 and does nothing.
                    if (e.getClickCount() == 2 && listener != null) {
                        listener.onContactOpened(contact);
                    }
                }
                @Override
                public void mouseEntered(final MouseEvent e) {
                    hovered = true;
                    repaint();
                }
                @Override
                public void mouseExited(final MouseEvent e) {
                    hovered = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(final Graphics g) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The highlight is drawn before super.paintComponent; the row is not opaque, so the
            // JPanel painting does not fill over it.
            if (hovered) {
                g2.setColor(theme.surfaceAlt);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
            }
            // The copy is disposed before super receives the original Graphics, so the
            // antialiasing hint does not carry over to the children.
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** Pomožna ikona za pošiljanje e-pošte zraven stika (gumb v ContactRow). */
    private static final class EnvelopeIcon implements Icon {

        private final Theme theme;

        EnvelopeIcon(final Theme theme) {
            this.theme = theme;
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
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Muted text color while the button is enabled, border color when it is disabled.
            g2.setColor(c.isEnabled() ? theme.textMuted : theme.border);
            g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Envelope body 14 by 10 pixels inside the 16 by 16 icon; the two lines below run from
            // its top corners to the point (x + 8, y + 8) to draw the flap.
            g2.drawRoundRect(x + 1, y + 3, 14, 10, 2, 2);
            final int cx = x + 8;
            final int cy = y + 3;
            g2.drawLine(x + 1, y + 3, cx, cy + 5);
            g2.drawLine(x + 15, y + 3, cx, cy + 5);
            g2.dispose();
        }
    }

    /**
     * Plus-ikona gumba za dodajanje stika; riše v barvi ospredja komponente.
     */
    static final class PlusIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 16;
        }
        @Override
        public int getIconHeight() {
            return 16;
        }
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Uses the button's foreground, so the plus follows whatever color ThemedButton sets,
            // with no theme field of its own.
            g2.setColor(c.getForeground());
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            final int cx = x + getIconWidth() / 2;
            final int cy = y + getIconHeight() / 2;
            // Both arms reach 5 pixels each way from the icon center (x + 8, y + 8), giving a
            // 10-pixel cross.
            g2.drawLine(cx - 5, cy, cx + 5, cy);
            g2.drawLine(cx, cy - 5, cx, cy + 5);
            g2.dispose();
        }
    }

    /**
     * Vsebina drsnega okna, ki sledi širini vidnega dela, višini pa ne — zato
     * ni vodoravnega drsnika.
     */
    private static final class ScrollableListPanel extends JPanel
            implements javax.swing.Scrollable {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport is asked for the content's preferred size; the enclosing BorderLayout
            // center gives it the real size anyway.
            return getPreferredSize();
        }
        @Override
        public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            return 16;
        }
        @Override
        public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
            // A page step keeps 64 pixels of overlap: a visible height of 500 scrolls 436, and a
            // height of 100 or less still scrolls 64.
            return Math.max(64, visibleRect.height - 64);
        }
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the width forces the content to the viewport width, which is why the grid
            // wraps into columns instead of scrolling sideways.
            return true;
        }
        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
