/*
 * Edits one contact record in a modal, tabbed Swing dialog and turns the edited widgets back into
 * a new Contact. The constructor fills every tab from the given contact, or from a freshly created
 * one when none is passed. Each repeatable section (emails, websites, phones, addresses, dates,
 * notes) keeps a Java list of its editors next to the panel that shows them, and every add and
 * remove handler updates both together, so buildContact reads exactly the rows still on screen.
 * Save, a confirmed Delete, Cancel and the close keys only set the saved and deleted flags and
 * dispose the window; results are read afterwards through isSaved, isDeleted and buildContact. A
 * chosen photo is copied into the application's avatars directory at once, and the Contact tab
 * also lists stored public keys for the contact's addresses.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import si.bridaren.config.AppDirs;
import si.bridaren.config.CertificateStore;
import si.bridaren.messages.Messages;
import si.bridaren.schedule.Contact;

/**
 * Dialog for adding or editing a contact. Provides tabbed UI for all Contact fields:
 * Personal (name fields), Contact (emails, websites, phones), Addresses, Date/Time (timezone, special dates), Notes, Organization (company, job title, department),
 * and Custom (custom X fields).
 *
 * <p>Returns a {@link Contact} via {@link #buildContact()}.
 */
public final class ContactDialog extends JDialog {
    /**
     * Logger for the two failure paths handled here: a key store that cannot be read (logged at
     * FINE) and a photo copy that fails (logged at WARNING).
     */
    private static final Logger log = Logger.getLogger(ContactDialog.class.getName());

    /**
     * Fonts shared by all instances: LABEL_FONT for field captions, FIELD_FONT for editors and
     * combo boxes, TITLE_FONT for section headings.
     */
    private static final Font LABEL_FONT = UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 11);
    private static final Font FIELD_FONT = UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12);
    private static final Font TITLE_FONT = UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 12);

    /**
     * Colors for every panel, field and button built here; the inner row classes read it from the
     * enclosing instance.
     */
    private final Theme theme;
    /**
     * The contact being edited, or a new one from Contact.create when the dialog was opened
     * without one; only its id and creation time are carried into buildContact, while every other
     * value comes from the widgets.
     */
    private Contact contact;
    /**
     * Set only by the Save button; it stays false for Cancel, the window close and the close keys,
     * and is forced false when a delete is confirmed.
     */
    private boolean saved = false;
    /**
     * Set only after the delete confirmation is accepted, and the delete button exists only for a
     * contact with a non-blank id and a positive creation time.
     */
    private boolean deleted = false;

    // Personal tab
    private JTextField firstNameField;
    private JTextField lastNameField;
    private JTextField displayNameField;
    private JTextField nicknameField;

    // Contact tab
    private JPanel emailsPanel;
    /**
     * Editors for the email section in display order; kept in step with emailsPanel by the add and
     * remove handlers and read by buildContact, which drops blank entries.
     */
    private List<JTextField> emailFields = new ArrayList<>();
    private JPanel websitesPanel;
    /**
     * Same pattern as emailFields, for the websites section.
     */
    private List<JTextField> websiteFields = new ArrayList<>();

    // Addresses tab
    private JPanel addressesPanel;
    /**
     * One AddressRow per address block shown; buildContact keeps every row, even one whose four
     * fields are all blank.
     */
    private List<AddressRow> addressRows = new ArrayList<>();

    // Phones in contact tab
    private JPanel phonesPanel;
    /**
     * One PhoneRow per phone line shown; rows whose number is blank are dropped by buildContact.
     */
    private List<PhoneRow> phoneRows = new ArrayList<>();

    // Date/Time tab
    private JComboBox<String> timezoneBox;
    private JPanel datesPanel;
    /**
     * One SpecialDateRow per date line shown; each becomes an ImportantDate in buildContact.
     */
    private List<SpecialDateRow> dateRows = new ArrayList<>();

    // Notes tab
    private JPanel notesPanel;
    /**
     * One text area per note, in display order; blank notes are dropped by buildContact.
     */
    private List<JTextArea> noteAreas = new ArrayList<>();

    // Organization tab
    private JTextField companyField;
    private JTextField jobTitleField;
    private JTextField departmentField;

    // Custom tab
    private JTextField custom1Field;
    private JTextField custom2Field;
    private JTextField custom3Field;
    private JTextField custom4Field;

    // Photo
    private JLabel photoLabel;
    /**
     * Its visibility is driven by refreshPhotoPreview, which shows it only while photoPath is
     * non-blank.
     */
    private ThemedButton removePhotoButton;
    /**
     * Path of the avatar file; null or blank means no photo, in which case the preview shows
     * initials and buildContact passes an empty string.
     */
    private String photoPath;

    /**
     * Builds the whole dialog up front: every tab and editor exists before pack runs, so pack
     * sizes the window from its content. A null existing contact selects the new-contact title and
     * a fresh Contact.create record; a non-null one selects the edit title.
     */
    public ContactDialog(Window owner, Theme theme, Contact existing) {
        super(owner,
              existing == null ? Messages.get("contactdialog.title.new") : Messages.get("contactdialog.title.edit"),
              ModalityType.APPLICATION_MODAL);

        this.theme    = theme;
        this.contact  = existing != null ? existing : Contact.create();
        // The photo path is seeded from the contact's avatar path, and the current photoPath is
        // passed back in buildContact. Edits made through choosePhoto or the remove button replace
        // it.
        this.photoPath = contact.getAvatarPath();

        // Disposing is how every button ends the dialog; the widget objects stay reachable
        // afterwards, so buildContact can still read them once the window has closed.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(theme.background);
        setLayout(new BorderLayout());
        buildLayout();
        WindowChrome.decorateWindow(this, theme, false, true);
        pack();
        // The packed size is replaced by a fixed 650 by 560 start size, and the window cannot be
        // shrunk below 600 by 500.
        setMinimumSize(new Dimension(600, 500));
        setSize(650, 560);
        setLocationRelativeTo(owner);

        // Focus goes to the first-name field once the window is actually shown; a request made
        // while building would come before the window can take focus.
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                firstNameField.requestFocusInWindow();
            }
        });
        // The close keys dispose without setting saved, so they behave exactly like Cancel.
        UiStyles.bindCloseKeys(this, this::dispose);
    }

    /**
     * Adds the seven tabs in a fixed order, Personal first, then the button bar at the bottom. The
     * tab builders assign the editor fields that buildContact later reads, so all of them have run
     * by the time the constructor returns.
     */
    private void buildLayout() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12));
        tabs.setUI(new ThemedTabbedPaneUI(theme));
        tabs.setBackground(theme.background);
        tabs.setOpaque(true);
        tabs.setForeground(theme.text);

        tabs.addTab(Messages.get("contactdialog.tab.personal"), buildPersonalTab());
        tabs.addTab(Messages.get("contactdialog.tab.contact"), buildContactTab());
        tabs.addTab(Messages.get("contactdialog.tab.addresses"), buildAddressesTab());
        tabs.addTab(Messages.get("contactdialog.tab.datetime"), buildDateTimeTab());
        tabs.addTab(Messages.get("contactdialog.tab.notes"), buildNotesTab());
        tabs.addTab(Messages.get("contactdialog.tab.organization"), buildOrganizationTab());
        tabs.addTab(Messages.get("contactdialog.tab.custom"), buildCustomTab());

        add(tabs, BorderLayout.CENTER);

        // Bottom buttons
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(theme.surface);
        bottom.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, theme.border),
                BorderFactory.createEmptyBorder(10, 16, 10, 16)));

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonRow.setBackground(theme.surface);

        // Delete is offered only for a contact that already has a non-blank id and a positive
        // creation time; any other contact gets just Cancel and Save.
        if (contact.getId() != null && !contact.getId().isBlank()
                && contact.getCreatedAt() > 0) {
            ThemedButton deleteBtn = new ThemedButton(Messages.get("contactdialog.delete"), theme, false);
            // On confirmation both flags are set so that only isDeleted reports true; declining
            // leaves the dialog open and unchanged.
            deleteBtn.addActionListener(e -> {
                boolean ok = Dialogs.askConfirm(this, theme,
                        Messages.get("contactdialog.delete-confirm"),
                        Messages.get("contactdialog.delete-title"));
                if (ok) {
                    deleted = true;
                    saved = false;
                    dispose();
                }
            });
            buttonRow.add(deleteBtn);
        }

        ThemedButton cancelBtn = new ThemedButton(Messages.get("contactdialog.cancel"), theme, false);
        cancelBtn.addActionListener(e -> dispose());
        buttonRow.add(cancelBtn);

        ThemedButton saveBtn = new ThemedButton(Messages.get("contactdialog.save"), theme, true);
        // Save only raises the flag and closes; values are neither checked nor collected here,
        // that happens later in buildContact.
        saveBtn.addActionListener(e -> {
            saved = true;
            dispose();
        });
        buttonRow.add(saveBtn);
        // Makes Enter in any single-line field trigger Save.
        getRootPane().setDefaultButton(saveBtn);

        bottom.add(buttonRow, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
    }

    // ── Personal tab ─────────────────────────────────────────────────────────

    private JPanel buildPersonalTab() {
        // Builds the name fields and the photo row. refreshPhotoPreview runs last, after
        // photoLabel and removePhotoButton exist, so the initial preview and the remove button's
        // visibility reflect the photoPath seeded in the constructor.
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        firstNameField = createTextField(contact.getFirstName());
        lastNameField = createTextField(contact.getLastName());
        displayNameField = createTextField(contact.getDisplayName());
        nicknameField = createTextField(contact.getNickname());

        p.add(labeledRow(Messages.get("contactdialog.first-name"), firstNameField));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.last-name"), lastNameField));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.display-name"), displayNameField));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.nickname"), nicknameField));

        p.add(Box.createVerticalStrut(16));
        p.add(createSectionLabel(Messages.get("contactdialog.photo")));

        JPanel photoRow = new JPanel(new BorderLayout(10, 0));
        photoRow.setOpaque(false);
        // Caps the photo row height so the vertical BoxLayout does not stretch it; the glue added
        // after it takes the spare space instead.
        photoRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));

        // Fixed 48 by 48 box, matching the size refreshPhotoPreview scales images to.
        photoLabel = new JLabel();
        photoLabel.setPreferredSize(new Dimension(48, 48));
        photoLabel.setMinimumSize(new Dimension(48, 48));
        photoLabel.setMaximumSize(new Dimension(48, 48));
        photoRow.add(photoLabel, BorderLayout.WEST);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 12));
        btnPanel.setOpaque(false);

        ThemedButton chooseBtn = new ThemedButton(Messages.get("contactdialog.photo-button"), theme, false);
        chooseBtn.setToolTipText(Messages.get("contactdialog.photo-tip"));
        chooseBtn.addActionListener(e -> choosePhoto());
        btnPanel.add(chooseBtn);

        removePhotoButton = new ThemedButton(Messages.get("contactdialog.remove"), theme, false);
        removePhotoButton.setToolTipText(Messages.get("contactdialog.remove-photo-tip"));
        // Clearing to an empty string marks no photo; the file already copied into the avatars
        // directory stays on disk.
        removePhotoButton.addActionListener(e -> {
            photoPath = "";
            refreshPhotoPreview();
        });
        // Hidden at first; the refreshPhotoPreview call at the end of this method shows it when
        // photoPath is non-blank.
        removePhotoButton.setVisible(false);
        btnPanel.add(removePhotoButton);

        photoRow.add(btnPanel, BorderLayout.CENTER);
        p.add(photoRow);

        p.add(Box.createVerticalGlue());
        refreshPhotoPreview();
        return p;
    }

    /**
     * Shows, for each distinct address of the contact, whether a public key is stored for it and
     * the state of that key. It reads the addresses saved on the contact when the dialog opened,
     * not the email fields, so addresses added or edited in the dialog are not reflected here
     * until it is reopened.
     */
    private Component buildKeysPanel() {
        // Distinct normalized addresses of this contact, so map lookups match.
        List<String> emails = new ArrayList<>();
        // An entry that normalizes to an empty string is skipped, and raw entries that normalize
        // to the same value appear only once.
        for (String raw : contact.getEmails()) {
            String e = si.bridaren.crypto.Contact.normalizeAddress(raw);
            if (!e.isEmpty() && !emails.contains(e)) emails.add(e);
        }
        // With no usable address the section is replaced by a zero-height strut, which lets
        // buildContactTab add the result without a check.
        if (emails.isEmpty()) {
            return Box.createVerticalStrut(0);
        }

        // Known public keys, indexed by email.
        Map<String, si.bridaren.crypto.Contact> byEmail = new HashMap<>();
        // A key store that cannot be read is logged and treated as empty, so every address then
        // shows the unknown-key line and the dialog still opens. If two stored entries share an
        // address, the later one replaces the earlier in the map.
        try {
            for (si.bridaren.crypto.Contact c :
                    CertificateStore.loadContacts(CertificateStore.keyStorePath())) {
                byEmail.put(c.getAddress(), c);
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Javnih ključev ni bilo mogoče prebrati", e);
        }

        JPanel box = new JPanel();
        box.setOpaque(true);
        box.setBackground(theme.background);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.add(createSectionLabel(Messages.get("contactdialog.keys")));

        for (String email : emails) {
            si.bridaren.crypto.Contact known = byEmail.get(email);
            String line;
            // Three outcomes per address: no stored key, a key for which isTrusted returns true,
            // or one for which it returns false; the last two pass the key's fingerprint as a
            // second message argument.
            if (known == null) {
                line = Messages.get("contactdialog.key.unknown", email);
            } else if (known.isTrusted()) {
                line = Messages.get("contactdialog.key.trusted", email, known.getFingerprint());
            } else {
                line = Messages.get("contactdialog.key.unverified", email, known.getFingerprint());
            }
            JLabel info = new JLabel(line);
            info.setForeground(theme.textMuted);
            info.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.PLAIN, 12));
            info.setAlignmentX(Component.LEFT_ALIGNMENT);
            box.add(info);
        }
        box.add(Box.createVerticalStrut(16));
        return box;
    }

    // ── Contact tab ──────────────────────────────────────────────────────────

    private JComponent buildContactTab() {
        // Builds three repeatable sections, emails, websites and phones, each as a panel of rows
        // plus an add button, with the key summary between emails and websites; the tab scrolls
        // because the number of rows has no limit.
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        // Emails
        p.add(createSectionLabel(Messages.get("contactdialog.emails")));
        emailsPanel = new JPanel();
        emailsPanel.setOpaque(true); emailsPanel.setBackground(theme.background);
        emailsPanel.setLayout(new BoxLayout(emailsPanel, BoxLayout.Y_AXIS));
        // Seeds one removable row per stored email. The remove closure captures this row's field,
        // so it takes out exactly that entry from emailFields and from the panel; the field's
        // parent is the row built by fieldRow, which is why removing f.getParent() removes the
        // whole row.
        for (String e : contact.getEmails()) {
            JTextField f = createTextField(e);
            emailFields.add(f);
            emailsPanel.add(fieldRow(f, () -> {
                emailFields.remove(f);
                emailsPanel.remove(f.getParent());
                emailsPanel.revalidate(); emailsPanel.repaint();
            }));
            emailsPanel.add(Box.createVerticalStrut(4));
        }
        p.add(emailsPanel);
        ThemedButton addEmailBtn = new ThemedButton(Messages.get("contactdialog.add-email"), theme, false);
        addEmailBtn.addActionListener(e -> addEmailField());
        p.add(addEmailBtn);

        // Public keys known for the addresses above.
        p.add(buildKeysPanel());

        // Websites
        p.add(Box.createVerticalStrut(16));
        p.add(createSectionLabel(Messages.get("contactdialog.websites")));
        websitesPanel = new JPanel();
        websitesPanel.setOpaque(true); websitesPanel.setBackground(theme.background);
        websitesPanel.setLayout(new BoxLayout(websitesPanel, BoxLayout.Y_AXIS));
        for (String w : contact.getWebsites()) {
            JTextField f = createTextField(w);
            websiteFields.add(f);
            websitesPanel.add(fieldRow(f, () -> {
                websiteFields.remove(f);
                websitesPanel.remove(f.getParent());
                websitesPanel.revalidate(); websitesPanel.repaint();
            }));
            websitesPanel.add(Box.createVerticalStrut(4));
        }
        p.add(websitesPanel);
        ThemedButton addWebBtn = new ThemedButton(Messages.get("contactdialog.add-website"), theme, false);
        addWebBtn.addActionListener(e -> addWebsiteField());
        p.add(addWebBtn);

        // Phones
        p.add(Box.createVerticalStrut(16));
        p.add(createSectionLabel(Messages.get("contactdialog.phones")));
        phonesPanel = new JPanel();
        phonesPanel.setOpaque(true); phonesPanel.setBackground(theme.background);
        phonesPanel.setLayout(new BoxLayout(phonesPanel, BoxLayout.Y_AXIS));
        // Rows are seeded with the stored type, which PhoneRow normalizes through toPhoneType, so
        // any unrecognized type shows as mobile.
        for (Contact.PhoneNumber ph : contact.getPhones()) {
            PhoneRow row = new PhoneRow(ph.getNumber(), ph.getType());
            phoneRows.add(row);
            // buildRow assigns row.rowPanel before returning, and the remove closure needs it; the
            // closure only runs on a click, after that assignment.
            phonesPanel.add(row.buildRow(theme, () -> {
                phoneRows.remove(row);
                phonesPanel.remove(row.rowPanel);
                phonesPanel.revalidate(); phonesPanel.repaint();
            }));
            phonesPanel.add(Box.createVerticalStrut(4));
        }
        p.add(phonesPanel);
        ThemedButton addPhoneBtn = new ThemedButton(Messages.get("contactdialog.add-phone"), theme, false);
        addPhoneBtn.addActionListener(e -> addPhoneRow());
        p.add(addPhoneBtn);

        // The scroll pane and its viewport get the theme background so no default color shows
        // around short content.
        JScrollPane jsp = new JScrollPane(p);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setBackground(theme.background);
        jsp.setOpaque(false);
        jsp.getViewport().setBackground(theme.background);
          jsp.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(jsp, theme);
        return jsp;
    }

    // ── Addresses tab ───────────────────────────────────────────────────────

    private JComponent buildAddressesTab() {
        // Each address is a block of four captioned fields with its own remove button; blocks are
        // spaced 8 pixels apart, twice the gap used between single-line rows.
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        addressesPanel = new JPanel();
        addressesPanel.setOpaque(true); addressesPanel.setBackground(theme.background);
        addressesPanel.setLayout(new BoxLayout(addressesPanel, BoxLayout.Y_AXIS));

        for (Contact.Address a : contact.getAddresses()) {
            AddressRow row = new AddressRow(a.getStreet(), a.getCity(), a.getPostalCode(), a.getCountry());
            addressRows.add(row);
            addressesPanel.add(row.buildRow(theme, () -> {
                addressRows.remove(row);
                addressesPanel.remove(row.rowPanel);
                addressesPanel.revalidate(); addressesPanel.repaint();
            }));
            addressesPanel.add(Box.createVerticalStrut(8));
        }
        p.add(addressesPanel);

        ThemedButton addBtn = new ThemedButton(Messages.get("contactdialog.add-address"), theme, false);
        addBtn.addActionListener(e -> addAddressRow());
        p.add(addBtn);
        p.add(Box.createVerticalGlue());

        JScrollPane jsp = new JScrollPane(p);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setBackground(theme.background);
        jsp.setOpaque(false);
        jsp.getViewport().setBackground(theme.background);
          jsp.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(jsp, theme);
        return jsp;
    }

    // ── Date/Time tab ───────────────────────────────────────────────────────

    private JComponent buildDateTimeTab() {
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        // Timezone dropdown
        p.add(createSectionLabel(Messages.get("contactdialog.timezone")));
        // Fixed list of twelve time zone ids offered for the contact.
        String[] timezones = {
            "Europe/Ljubljana", "Europe/Vienna", "Europe/Berlin", "Europe/Paris",
            "Europe/London", "America/New_York", "America/Chicago", "America/Denver",
            "America/Los_Angeles", "Asia/Tokyo", "Asia/Shanghai", "Australia/Sydney"
        };
        timezoneBox = new JComboBox<>(timezones);
        ComboBoxStyles.styleComboBox(timezoneBox, theme);
        timezoneBox.setFont(FIELD_FONT);
        timezoneBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        // With no stored zone, the first entry, Europe/Ljubljana, stays selected and is what
        // buildContact returns.
        if (contact.getTimeZone() != null) timezoneBox.setSelectedItem(contact.getTimeZone());
        JPanel tzRow = new JPanel(new BorderLayout(8, 0));
        tzRow.setOpaque(false);
        tzRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        JLabel tzLbl = new JLabel(Messages.get("contactdialog.timezone-label"));
        tzLbl.setForeground(theme.text);
        tzRow.add(tzLbl, BorderLayout.WEST);
        tzRow.add(timezoneBox, BorderLayout.CENTER);
        p.add(tzRow);

        // Special dates
        p.add(Box.createVerticalStrut(16));
        p.add(createSectionLabel(Messages.get("contactdialog.special-dates")));
        datesPanel = new JPanel();
        datesPanel.setOpaque(true); datesPanel.setBackground(theme.background);
        datesPanel.setLayout(new BoxLayout(datesPanel, BoxLayout.Y_AXIS));
        // Stored dates are passed on as type, month and day; SpecialDateRow clamps the numbers
        // into range and normalizes the type.
        for (Contact.ImportantDate d : contact.getDates()) {
            SpecialDateRow row = new SpecialDateRow(d.getType(), d.getMonth(), d.getDay());
            dateRows.add(row);
            datesPanel.add(row.buildRow(theme, () -> {
                dateRows.remove(row);
                datesPanel.remove(row.rowPanel);
                datesPanel.revalidate(); datesPanel.repaint();
            }));
            datesPanel.add(Box.createVerticalStrut(4));
        }
        p.add(datesPanel);

        ThemedButton addDateBtn = new ThemedButton(Messages.get("contactdialog.add-special-date"), theme, false);
        addDateBtn.addActionListener(e -> addSpecialDateRow());
        p.add(addDateBtn);
        p.add(Box.createVerticalGlue());

        JScrollPane jsp = new JScrollPane(p);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setBackground(theme.background);
        jsp.setOpaque(false);
        jsp.getViewport().setBackground(theme.background);
          jsp.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(jsp, theme);
        return jsp;
    }

    // ── Notes tab ───────────────────────────────────────────────────────────

    private JComponent buildNotesTab() {
        // Each note is a multi-line area in its own removable block, and the tab scrolls for any
        // number of notes.
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        notesPanel = new JPanel();
        notesPanel.setOpaque(true); notesPanel.setBackground(theme.background);
        notesPanel.setLayout(new BoxLayout(notesPanel, BoxLayout.Y_AXIS));

        // The Notes tab edits the contact's notes list. buildContact returns the edited areas as
        // the notes list passed after dates.
        for (String note : contact.getNotes()) {
            JTextArea ta = createTextArea(note);
            noteAreas.add(ta);
            // areaRow nests the area twice, area inside row inside wrapper, so the remove closure
            // climbs two parents to reach the wrapper that was added to notesPanel.
            notesPanel.add(areaRow(ta, () -> {
                noteAreas.remove(ta);
                notesPanel.remove(ta.getParent().getParent());
                notesPanel.revalidate(); notesPanel.repaint();
            }));
            notesPanel.add(Box.createVerticalStrut(4));
        }
        p.add(notesPanel);

        ThemedButton addNoteBtn = new ThemedButton(Messages.get("contactdialog.add-note"), theme, false);
        addNoteBtn.addActionListener(e -> addNoteRow());
        p.add(addNoteBtn);
        p.add(Box.createVerticalGlue());

        JScrollPane jsp = new JScrollPane(p);
        jsp.setBorder(BorderFactory.createEmptyBorder());
        jsp.setBackground(theme.background);
        jsp.setOpaque(false);
        jsp.getViewport().setBackground(theme.background);
          jsp.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(jsp, theme);
        return jsp;
    }

    // ── Organization tab ────────────────────────────────────────────────────

    private JPanel buildOrganizationTab() {
        // Three fixed single-line fields; unlike the list tabs, this one does not scroll.
        JPanel p = new JPanel();
        p.setOpaque(true); p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        companyField = createTextField(contact.getCompany());
        jobTitleField = createTextField(contact.getJobTitle());
        departmentField = createTextField(contact.getDepartment());

        p.add(labeledRow(Messages.get("contactdialog.company"), companyField));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.job-title"), jobTitleField));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.department"), departmentField));
        p.add(Box.createVerticalGlue());
        return p;
    }

    // ── Custom tab ──────────────────────────────────────────────────────────

    private JPanel buildCustomTab() {
        // Four fixed free-text fields, passed to buildContact's four custom slots in the same
        // order.
        JPanel p = new JPanel();
        p.setOpaque(true); p.setBackground(theme.background);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        custom1Field = createTextField(contact.getCustomField1());
        custom2Field = createTextField(contact.getCustomField2());
        custom3Field = createTextField(contact.getCustomField3());
        custom4Field = createTextField(contact.getCustomField4());

        p.add(labeledRow(Messages.get("contactdialog.custom-1"), custom1Field));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.custom-2"), custom2Field));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.custom-3"), custom3Field));
        p.add(Box.createVerticalStrut(8));
        p.add(labeledRow(Messages.get("contactdialog.custom-4"), custom4Field));
        p.add(Box.createVerticalGlue());
        return p;
    }

    // ── Row helpers ──────────────────────────────────────────────────────────

    private void addEmailField() {
        // Adds an empty email row while the dialog is showing. It mirrors the seeding loop in
        // buildContactTab, and the final revalidate and repaint are needed because the panel has
        // already been laid out; without them the new row would not appear until the next layout
        // pass.
        JTextField f = createTextField("");
        emailFields.add(f);
        emailsPanel.add(fieldRow(f, () -> {
            emailFields.remove(f);
            emailsPanel.remove(f.getParent());
            emailsPanel.revalidate(); emailsPanel.repaint();
        }));
        emailsPanel.add(Box.createVerticalStrut(4));
        emailsPanel.revalidate(); emailsPanel.repaint();
    }

    /**
     * Same as addEmailField, for the websites section.
     */
    private void addWebsiteField() {
        JTextField f = createTextField("");
        websiteFields.add(f);
        websitesPanel.add(fieldRow(f, () -> {
            websiteFields.remove(f);
            websitesPanel.remove(f.getParent());
            websitesPanel.revalidate(); websitesPanel.repaint();
        }));
        websitesPanel.add(Box.createVerticalStrut(4));
        websitesPanel.revalidate(); websitesPanel.repaint();
    }

    private void addPhoneRow() {
        // New phones start with an empty number and the mobile type; the row stays on screen even
        // if left empty, but buildContact skips it.
        PhoneRow row = new PhoneRow("", "mobile");
        phoneRows.add(row);
        phonesPanel.add(row.buildRow(theme, () -> {
            phoneRows.remove(row);
            phonesPanel.remove(row.rowPanel);
            phonesPanel.revalidate(); phonesPanel.repaint();
        }));
        phonesPanel.add(Box.createVerticalStrut(4));
        phonesPanel.revalidate(); phonesPanel.repaint();
    }

    /**
     * New address blocks start with four empty fields and are kept by buildContact even if left
     * empty.
     */
    private void addAddressRow() {
        AddressRow row = new AddressRow("", "", "", "");
        addressRows.add(row);
        addressesPanel.add(row.buildRow(theme, () -> {
            addressRows.remove(row);
            addressesPanel.remove(row.rowPanel);
            addressesPanel.revalidate(); addressesPanel.repaint();
        }));
        addressesPanel.add(Box.createVerticalStrut(8));
        addressesPanel.revalidate(); addressesPanel.repaint();
    }

    private void addSpecialDateRow() {
        // New dates start as a birthday on month 1, day 1, the first entry of each of the three
        // lists.
        SpecialDateRow row = new SpecialDateRow("birthday", 1, 1);
        dateRows.add(row);
        datesPanel.add(row.buildRow(theme, () -> {
            dateRows.remove(row);
            datesPanel.remove(row.rowPanel);
            datesPanel.revalidate(); datesPanel.repaint();
        }));
        datesPanel.add(Box.createVerticalStrut(4));
        datesPanel.revalidate(); datesPanel.repaint();
    }

    /**
     * Adds an empty note block; its remove closure uses the same two-level parent lookup as the
     * seeded notes.
     */
    private void addNoteRow() {
        JTextArea ta = createTextArea("");
        noteAreas.add(ta);
        notesPanel.add(areaRow(ta, () -> {
            noteAreas.remove(ta);
            notesPanel.remove(ta.getParent().getParent());
            notesPanel.revalidate(); notesPanel.repaint();
        }));
        notesPanel.add(Box.createVerticalStrut(4));
        notesPanel.revalidate(); notesPanel.repaint();
    }

    /** Copies chosen avatar/photo to the avatars directory and stores path. */
    private void choosePhoto() {
        // Nothing changes when the chooser is cancelled or the selected file does not exist. On
        // success photoPath points at the copy, not at the chosen file; on failure it keeps its
        // previous value and an error message is shown over this dialog.
        JFileChooser chooser = new ThemedFileChooser(theme);
        chooser.setDialogTitle(Messages.get("contactdialog.choose-photo"));
        // Only files ending in jpg, jpeg or png are listed by the chooser.
        chooser.setFileFilter(new FileNameExtensionFilter(Messages.get("contactdialog.images-filter"),
                "jpg", "jpeg", "png"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File src = chooser.getSelectedFile();
        if (src == null || !src.exists()) return;
        try {
            photoPath = savePhoto(src);
            refreshPhotoPreview();
        } catch (IOException e) {
            log.log(Level.WARNING, "Slike ni bilo mogoče shraniti", e);
            Dialogs.showMessage(this, theme,
                    Messages.get("contactdialog.avatar-save-failed"),
                    Messages.get("contactdialog.error"));
        }
    }

    /**
     * Copies the file into an avatars folder under the application base directory, creating the
     * folder when it is missing, and returns the new path as a string. The target name is the
     * current time in milliseconds, a hyphen and the original name, so me.png copied at
     * millisecond 5000 becomes 5000-me.png. Files.copy without options throws when the target
     * already exists, and choosePhoto reports that like any other failed save.
     */
    private String savePhoto(File src) throws IOException {
        Path avatarDir = AppDirs.baseDir().resolve("avatars");
        Files.createDirectories(avatarDir);
        String fileName = src.getName();
        // A file with an empty name falls back to "avatar" so the target name still has a part
        // after the hyphen.
        if (fileName == null || fileName.isBlank()) fileName = "avatar";
        Path dst = avatarDir.resolve(System.currentTimeMillis() + "-" + fileName);
        // Because a copy is stored, the avatar stays usable if the chosen source file is later
        // moved or deleted.
        Files.copy(src.toPath(), dst);
        return dst.toString();
    }

    /**
     * Shows either the scaled photo or the contact's initials in photoLabel, and shows the remove
     * button only while photoPath is non-blank. Initials appear both for no photo and for a path
     * whose file no longer exists, while the remove button follows the path string alone, so a
     * path to a missing file still offers removal.
     */
    private void refreshPhotoPreview() {
        // Returns early when called before buildPersonalTab has created the label.
        if (photoLabel == null) return;
        if (photoPath == null || photoPath.isBlank()) {
            photoLabel.setIcon(null);
            // Initials come from the contact as it was when the dialog opened, not from the name
            // fields being edited.
            photoLabel.setText(contact.getInitials());
        } else {
            File f = new File(photoPath);
            if (f.exists()) {
                ImageIcon icon = new ImageIcon(photoPath);
                // Scales to exactly 48 by 48, whatever the source aspect ratio.
                Image scaled = icon.getImage().getScaledInstance(48, 48, Image.SCALE_SMOOTH);
                photoLabel.setIcon(new ImageIcon(scaled));
                photoLabel.setText("");
            } else {
                photoLabel.setIcon(null);
                photoLabel.setText(contact.getInitials());
            }
        }
        if (removePhotoButton != null) {
            removePhotoButton.setVisible(photoPath != null && !photoPath.isBlank());
        }
        photoLabel.setForeground(theme.text);
        photoLabel.setFont(UiStyles.createFont(Font.SANS_SERIF, Font.BOLD, 16));
        photoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        photoLabel.setVerticalAlignment(SwingConstants.CENTER);
        // Made opaque so the accent tint fills the whole square behind the initials or the image.
        photoLabel.setOpaque(true);
        photoLabel.setBackground(theme.accentTint);
        photoLabel.repaint();
    }

    // ── Widget builders ──────────────────────────────────────────────────────

    private JTextField createTextField(String value) {
        // Shared editor factory: null becomes an empty field, and the maximum height of 36 keeps
        // vertical BoxLayouts from stretching single-line fields while still letting them widen.
        JTextField f = new JTextField(value != null ? value : "");
        f.setFont(FIELD_FONT);
        f.setBackground(theme.fieldBackground);
        f.setForeground(theme.text);
        f.setCaretColor(theme.text);
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(theme.border),
                BorderFactory.createEmptyBorder(6, 10, 6, 10)));
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return f;
    }

    private JTextArea createTextArea(String value) {
        // Three visible rows and thirty columns set the preferred size; wrapping at word
        // boundaries keeps long notes inside the width instead of growing sideways.
        JTextArea a = new JTextArea(value != null ? value : "", 3, 30);
        a.setFont(FIELD_FONT);
        a.setBackground(theme.fieldBackground);
        a.setForeground(theme.text);
        a.setCaretColor(theme.text);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        return a;
    }

    private JLabel createSectionLabel(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(theme.text);
        l.setFont(TITLE_FONT);
        l.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        return l;
    }

    /**
     * Caption on the left with a preferred width of 130, so fields in consecutive rows line up;
     * the row height is capped at 44.
     */
    private JPanel labeledRow(String label, JTextField field) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        JLabel lbl = new JLabel(label);
        lbl.setForeground(theme.textMuted);
        lbl.setFont(LABEL_FONT);
        lbl.setPreferredSize(new Dimension(130, 20));
        row.add(lbl, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    /**
     * A single-line editor with a square remove button to its right. The field is added directly
     * to the returned row, which is what lets callers remove the row through field.getParent().
     */
    private JPanel fieldRow(JTextField field, Runnable onRemove) {
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.setOpaque(false);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        row.add(field, BorderLayout.CENTER);
        ThemedButton rm = new ThemedButton("×", theme, false);
        rm.setFixedSize(28, 28);
        rm.addActionListener(e -> onRemove.run());
        row.add(rm, BorderLayout.EAST);
        return row;
    }

    /**
     * Returns a wrapper rather than the row itself, so the area's grandparent is the component
     * callers must remove.
     */
    private JPanel areaRow(JTextArea area, Runnable onRemove) {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        // Caps the block at 80 pixels high; longer notes wrap inside that space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        row.add(area, BorderLayout.CENTER);
        ThemedButton rm = new ThemedButton("×", theme, false);
        rm.setFixedSize(28, 28);
        rm.addActionListener(e -> onRemove.run());
        // remove button floats to top-right
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(row, BorderLayout.CENTER);
        // The FlowLayout keeps the remove button at its preferred size; placed directly in the
        // BorderLayout east slot it would stretch to the full block height.
        JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        top.setOpaque(false);
        top.add(rm);
        wrapper.add(top, BorderLayout.EAST);
        return wrapper;
    }

    // ── Inner row types ──────────────────────────────────────────────────────

    private final class PhoneRow {
        /**
         * Holds one phone line's editors; rowPanel is null until buildRow runs, and the remove
         * closure passed in relies on it being set by then.
         */
        final JTextField numberField;
        final JComboBox<String> typeBox;
        JPanel rowPanel;

        PhoneRow(String number, String type) {
            numberField = createTextField(number);
            typeBox = new JComboBox<>(new String[]{"mobile", "work", "home", "fax"});
            ComboBoxStyles.styleComboBox(typeBox, theme);
            typeBox.setRenderer(new PhoneTypeRenderer());
            typeBox.setFont(FIELD_FONT);
            typeBox.setBackground(theme.fieldBackground);
            typeBox.setForeground(theme.text);
            // A null type leaves the first entry, mobile, selected; any other value goes through
            // toPhoneType, so the selection is always one of the four listed types.
            if (type != null) typeBox.setSelectedItem(toPhoneType(type));
        }

        /**
         * Type selector on the left, number in the middle, remove button on the right. The theme
         * parameter shadows the enclosing field only for the button; the editors were already
         * styled with the enclosing theme in the constructor.
         */
        JPanel buildRow(Theme theme, Runnable onRemove) {
            rowPanel = new JPanel(new BorderLayout(4, 0));
            rowPanel.setOpaque(false);
            rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            rowPanel.add(typeBox, BorderLayout.WEST);
            rowPanel.add(numberField, BorderLayout.CENTER);
            ThemedButton rm = new ThemedButton("×", theme, false);
            rm.setFixedSize(28, 28);
            rm.addActionListener(e -> onRemove.run());
            rowPanel.add(rm, BorderLayout.EAST);
            return rowPanel;
        }
    }

    /**
     * Holds one address block's four editors; as in PhoneRow, rowPanel is assigned by buildRow and
     * then used by the remove closure.
     */
    private final class AddressRow {
        final JTextField streetField, cityField, postalField, countryField;
        JPanel rowPanel;

        AddressRow(String street, String city, String postal, String country) {
            streetField = createTextField(street);
            cityField = createTextField(city);
            postalField = createTextField(postal);
            countryField = createTextField(country);
        }

        JPanel buildRow(Theme theme, Runnable onRemove) {
            rowPanel = new JPanel();
            rowPanel.setOpaque(false);
            rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
            rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 160));
            JPanel header = new JPanel(new BorderLayout(4, 0));
            header.setOpaque(false);
            header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            JLabel lbl = new JLabel(Messages.get("contactdialog.address"));
            lbl.setForeground(theme.textMuted); lbl.setFont(LABEL_FONT);
            header.add(lbl, BorderLayout.WEST);
            ThemedButton rm = new ThemedButton("×", theme, false);
            rm.setFixedSize(28, 28);
            rm.addActionListener(e -> onRemove.run());
            header.add(rm, BorderLayout.EAST);
            rowPanel.add(header);
            // Two by two grid: street and city on the first line, postal code and country on the
            // second, each captioned through labeledRow.
            JPanel grid = new JPanel(new GridLayout(2, 2, 6, 4));
            grid.setOpaque(false);
            grid.add(labeledRow(Messages.get("contactdialog.street"), streetField));
            grid.add(labeledRow(Messages.get("contactdialog.city"), cityField));
            grid.add(labeledRow(Messages.get("contactdialog.postal"), postalField));
            grid.add(labeledRow(Messages.get("contactdialog.country"), countryField));
            rowPanel.add(grid);
            return rowPanel;
        }
    }

    /**
     * Holds one dated entry as a type plus month and day selectors; no year is kept.
     */
    private final class SpecialDateRow {
        final JComboBox<String> typeBox;
        final JComboBox<Integer> monthBox;
        final JComboBox<Integer> dayBox;
        JPanel rowPanel;

        SpecialDateRow(String type, int month, int day) {
            typeBox = new JComboBox<>(new String[]{"birthday", "anniversary"});
            ComboBoxStyles.styleComboBox(typeBox, theme);
            typeBox.setRenderer(new DateTypeRenderer());
            typeBox.setFont(FIELD_FONT); typeBox.setBackground(theme.fieldBackground); typeBox.setForeground(theme.text);
            if (type != null) typeBox.setSelectedItem(toDateType(type));

            // Month and day lists hold boxed Integers, so the clamped int passed to
            // setSelectedItem is boxed and found by equality.
            Integer[] months = {1,2,3,4,5,6,7,8,9,10,11,12};
            monthBox = new JComboBox<>(months);
            ComboBoxStyles.styleComboBox(monthBox, theme);
            monthBox.setFont(FIELD_FONT); monthBox.setBackground(theme.fieldBackground); monthBox.setForeground(theme.text);
            // Clamps out-of-range months into 1 to 12, e.g. 0 selects 1 and 14 selects 12.
            monthBox.setSelectedItem(Math.max(1, Math.min(12, month)));

            // Days 1 to 31 are offered for every month; the stored day is clamped the same way
            // below, e.g. 40 selects 31 and 0 selects 1.
            Integer[] days = new Integer[31];
            for (int i = 0; i < 31; i++) days[i] = i + 1;
            dayBox = new JComboBox<>(days);
            ComboBoxStyles.styleComboBox(dayBox, theme);
            dayBox.setFont(FIELD_FONT); dayBox.setBackground(theme.fieldBackground); dayBox.setForeground(theme.text);
            dayBox.setSelectedItem(Math.max(1, Math.min(31, day)));
        }

        /**
         * Type on the left, month stretching in the centre, and the day selector grouped with the
         * remove button on the right.
         */
        JPanel buildRow(Theme theme, Runnable onRemove) {
            rowPanel = new JPanel(new BorderLayout(4, 0));
            rowPanel.setOpaque(false);
            rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
            rowPanel.add(typeBox, BorderLayout.WEST);
            rowPanel.add(monthBox, BorderLayout.CENTER);
            JPanel rightBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            rightBtns.setOpaque(false);
            rightBtns.add(dayBox);
            ThemedButton rm = new ThemedButton("×", theme, false);
            rm.setFixedSize(28, 28);
            rm.addActionListener(e -> onRemove.run());
            rightBtns.add(rm);
            rowPanel.add(rightBtns, BorderLayout.EAST);
            return rowPanel;
        }
    }

    // ── Type helpers ─────────────────────────────────────────────────────────

    private static String toPhoneType(Object val) {
        // Maps a stored or localized phone type to one of the four internal values, ignoring case;
        // null, empty or unrecognized input becomes "mobile". For example "WORK" lowercases to
        // "work" and stays work, while "cell" falls to the default. Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return switch (val == null ? "" : String.valueOf(val).toLowerCase(Locale.ROOT)) {
            case "work", "službeni" -> "work";
            case "home", "domači"   -> "home";
            case "fax", "faks"      -> "fax";
            default                 -> "mobile";
        };
    }

    /**
     * Shows a translated label by appending the item value to the contactdialog.phone. message
     * prefix, while the combo model keeps the internal value that buildContact stores.
     */
    private static final class PhoneTypeRenderer extends PlainListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(Messages.get("contactdialog.phone." + value));
            return this;
        }
    }

    /**
     * Same approach as PhoneTypeRenderer for the date types, using the contactdialog.date. prefix.
     */
    private static final class DateTypeRenderer extends PlainListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(Messages.get("contactdialog.date." + value));
            return this;
        }
    }

    private static String toDateType(Object val) {
        // Only the listed anniversary spellings map to "anniversary"; everything else, including
        // null, becomes "birthday".
        return switch (val == null ? "" : String.valueOf(val).toLowerCase(Locale.ROOT)) {
            case "anniversary", "obletnica" -> "anniversary";
            default -> "birthday";
        };
    }

    // ── Public API ───────────────────────────────────────────────────────────

    public boolean isSaved()   { return saved; }
    /**
     * Both flags are read after the modal dialog has closed; at most one of them is true, since
     * confirming a delete clears saved and both paths dispose the window.
     */
    public boolean isDeleted() { return deleted; }

    /**
     * Creates a new Contact from the current widget values without changing the original contact
     * object. All text is stripped; blank emails, websites, phone numbers and notes are left out,
     * while every address block and date row is kept. The id comes from the original contact, its
     * creation time is kept when positive and otherwise replaced by now, and the last argument is
     * always the current time.
     */
    public Contact buildContact() {
        // Emails
        List<String> emails = new ArrayList<>();
        // Entries keep the on-screen order, since the editor lists are only appended to or pruned.
        for (JTextField f : emailFields) { String v = f.getText().strip(); if (!v.isEmpty()) emails.add(v); }

        // Websites
        List<String> websites = new ArrayList<>();
        for (JTextField f : websiteFields) { String v = f.getText().strip(); if (!v.isEmpty()) websites.add(v); }

        // Phones
        List<Contact.PhoneNumber> phones = new ArrayList<>();
        for (PhoneRow pr : phoneRows) {
            String num = pr.numberField.getText().strip();
            // The stored type is the internal model value, e.g. "work", not the translated label
            // shown by PhoneTypeRenderer.
            if (!num.isEmpty()) phones.add(new Contact.PhoneNumber(num, (String) pr.typeBox.getSelectedItem()));
        }

        // Addresses
        List<Contact.Address> addrs = new ArrayList<>();
        for (AddressRow ar : addressRows) {
            addrs.add(new Contact.Address(
                ar.streetField.getText().strip(),
                ar.cityField.getText().strip(),
                ar.postalField.getText().strip(),
                ar.countryField.getText().strip()));
        }

        // Dates
        List<Contact.ImportantDate> dates = new ArrayList<>();
        for (SpecialDateRow dr : dateRows) {
            dates.add(new Contact.ImportantDate(
                (String) dr.typeBox.getSelectedItem(),
                dr.monthBox.getSelectedIndex() + 1,
                dr.dayBox.getSelectedIndex() + 1));
        }

        // Notes
        List<String> notes = new ArrayList<>();
        for (JTextArea ta : noteAreas) { String v = ta.getText().strip(); if (!v.isEmpty()) notes.add(v); }

        // One timestamp serves both time arguments, so a new contact gets equal creation and
        // update times.
        long now = System.currentTimeMillis();
        return new Contact(
            contact.getId(),
            firstNameField.getText().strip(),
            lastNameField.getText().strip(),
            displayNameField.getText().strip(),
            nicknameField.getText().strip(),
            emails, websites, addrs, phones,
            (String) timezoneBox.getSelectedItem(),
            dates, notes,
            companyField.getText().strip(),
            jobTitleField.getText().strip(),
            departmentField.getText().strip(),
            custom1Field.getText().strip(),
            custom2Field.getText().strip(),
            custom3Field.getText().strip(),
            custom4Field.getText().strip(),
            photoPath != null ? photoPath : "",
            contact.getCreatedAt() > 0 ? contact.getCreatedAt() : now,
            now);
    }
}
