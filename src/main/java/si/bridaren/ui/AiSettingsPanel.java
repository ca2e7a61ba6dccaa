/*
 * Edits the AI settings in a Swing form, keeping per-provider form values in providerConfigs by
 * provider id alongside context questions, a language and an enabled flag. Saved settings and the
 * model cache are read on a background thread and applied on the event thread; until then
 * notLoaded turns saving, capturing and provider switches into no-ops. Edits go through
 * scheduleSave, whose one-shot timer runs saveSettings: it validates the form, converts every
 * stored entry to a ProviderConfig, picks the active provider and writes through ConfigStore on
 * one shared thread. The updating flag silences listeners while the code fills fields itself.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;

import si.bridaren.ai.AiConfig;
import si.bridaren.ai.ProviderInfo;
import si.bridaren.config.ConfigStore;
import si.bridaren.messages.Messages;

/**
 * Panel with the AI settings.
 *
 * <p>The basic fields (provider, key, model) are always shown; the connection
 * details are hidden behind a "Show advanced settings" button. Changes are
 * saved automatically after a short delay, without an extra save button.
 * "Check connection" sends a short test question with the settings shown in
 * the form.
 */
public final class AiSettingsPanel extends JPanel {
    /**
     * Creates the panel and loads the saved settings in the background.
     */
    public AiSettingsPanel(Theme theme) {
        // Passes no snapshot, so the constructor selects "openai" as a placeholder and starts
        // loadSettings, which later replaces the form with the saved values.
        this(theme, null);
    }

    /**
     * Creates the panel from a snapshot of earlier form values. Without a
     * snapshot, or when the snapshot was not loaded yet, the saved settings are
     * loaded in the background.
     */
    public AiSettingsPanel(Theme theme, AiSettingsState snapshot) {
        super(new BorderLayout());
        this.theme = theme;
        setOpaque(true);
        setBackground(theme.background);

        // The list starts with the registry providers; added custom providers, each keyed by a
        // "custom-" id, are inserted later by loadCustomProviders and saveSettings.
        providerBox = new JComboBox<>(si.bridaren.ai.ProviderRegistry.getProviders().toArray(ProviderInfo[]::new));
        styleComboBox(providerBox);
        providerBox.setRenderer(new ProviderCellRenderer(theme));
        // JComboBox fires DESELECTED for the old item before SELECTED for the new one, so the
        // fields still hold the old provider's values when storeProviderConfig files them under
        // its id; only then does onProviderChanged overwrite the fields with the new provider's
        // values. Both steps do nothing while updating or notLoaded is set, so selections made by
        // selectProvider or during loading store nothing.
        providerBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.DESELECTED
                    && event.getItem() instanceof ProviderInfo changed) {
                storeProviderConfig(changed);
            } else if (event.getStateChange() == ItemEvent.SELECTED
                    && event.getItem() instanceof ProviderInfo selected) {
                onProviderChanged(selected);
            }
        });

        // ScrollablePanel tracks the viewport width, so the wrapped hint areas below narrow with
        // the window instead of forcing horizontal scrolling.
        JPanel content = new ScrollablePanel();
        content.setOpaque(true);
        content.setBackground(theme.background);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(24, 34, 24, 34));

        content.add(createLabel(Messages.get("ai.settings.title"), UiStyles.labelFont));

        content.add(Box.createVerticalStrut(5));
        JTextArea intro = createTextArea(
                Messages.get("ai.settings.explanation"),
                UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        intro.setAlignmentX(LEFT_ALIGNMENT);
        content.add(intro);

        // Starts checked; loading or a snapshot later sets the stored value with setSelected,
        // which does not fire this action listener, so only a user click marks the form dirty and
        // schedules a save.
        enabledBox = new JCheckBox(Messages.get("ai.settings.enabled"), true);
        UiStyles.styleCheckBox(enabledBox, theme, UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        enabledBox.setAlignmentX(LEFT_ALIGNMENT);
        enabledBox.addActionListener(event -> {
            enabled = enabledBox.isSelected();
            scheduleSave();
        });
        content.add(Box.createVerticalStrut(12));
        content.add(enabledBox);
        content.add(Box.createVerticalStrut(3));
        content.add(hintArea(Messages.get("ai.settings.enabled-hint")));

        content.add(Box.createVerticalStrut(16));
        JPanel providerRow = new JPanel(new BorderLayout(8, 0));
        providerRow.setOpaque(false);
        providerRow.add(providerBox, BorderLayout.CENTER);
        // Starts a fresh unnamed entry under the generic "custom" id; see addCustomProvider.
        addProviderButton = new ThemedButton(Messages.get("ai.settings.provider-add"), theme, false);
        addProviderButton.addActionListener(event -> addCustomProvider());
        providerRow.add(addProviderButton, BorderLayout.EAST);
        content.add(labeledRow(Messages.get("ai.settings.provider"), providerRow));
        content.add(Box.createVerticalStrut(4));
        // Styled for one row; updateVisibility fills it with the selected provider's description.
        styleTextArea(providerHintArea, UiStyles.createFont("SansSerif", Font.PLAIN, 11), theme.textMuted, 1);
        providerHintArea.setAlignmentX(LEFT_ALIGNMENT);
        content.add(providerHintArea);
        content.add(Box.createVerticalStrut(14));
        // The cast holds because providerNameField is created as a ClearableTextField although it
        // is declared as JTextField; the same applies to modelField and questionField below.
        styleTextField(providerNameField);
        ((ClearableTextField) providerNameField).setHint(
                Messages.get("ai.settings.provider-name-placeholder"), theme.textMuted);
        // Kept in a field so updateVisibility can show the name row only for custom providers.
        providerNameRow = labeledRow(Messages.get("ai.settings.provider-name"), providerNameField);
        content.add(providerNameRow);

        content.add(Box.createVerticalStrut(14));
        styleTextField(apiKeyField);
        // Label and row are kept so updateVisibility can put the provider's display name in the
        // label and hide the row for providers that need no key.
        apiKeyLabel = createLabel(
                Messages.get("ai.settings.api-key"),
                UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        apiKeyRow = rowWithLabel(apiKeyLabel, apiKeyField);
        content.add(apiKeyRow);

        content.add(Box.createVerticalStrut(14));
        styleTextField(modelField);
        ((ClearableTextField) modelField).setHint(
                Messages.get("ai.settings.model-placeholder"), theme.textMuted);
        // Fixed at 32 pixels high to match the text fields, with unbounded maximum width, so the
        // vertical BoxLayout stretches the row sideways only.
        JPanel modelRow = new JPanel(new BorderLayout(8, 0));
        modelRow.setOpaque(false);
        modelRow.setMinimumSize(new Dimension(0, 32));
        modelRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        modelRow.add(modelField, BorderLayout.CENTER);
        // Fetches the provider's model list into a popup menu; see fetchModels.
        modelsButton = new ThemedButton(Messages.get("ai.settings.models"), theme, false);
        modelsButton.addActionListener(event -> fetchModels());
        modelRow.add(modelsButton, BorderLayout.EAST);
        content.add(labeledRow(Messages.get("ai.settings.model"), modelRow));
        content.add(Box.createVerticalStrut(4));
        content.add(hintArea(Messages.get("ai.settings.model-hint")));

        content.add(Box.createVerticalStrut(14));
        // Clear is always visible, while updateVisibility shows Delete only for added custom
        // providers.
        JPanel providerActions = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        providerActions.setOpaque(false);
        clearProviderButton = new ThemedButton(Messages.get("ai.settings.provider-clear"), theme, false);
        clearProviderButton.addActionListener(event -> clearProvider());
        deleteProviderButton = new ThemedButton(Messages.get("ai.settings.provider-delete"), theme, false);
        deleteProviderButton.addActionListener(event -> deleteProvider());
        providerActions.add(clearProviderButton);
        providerActions.add(deleteProviderButton);
        providerActions.setAlignmentX(LEFT_ALIGNMENT);
        content.add(providerActions);

        content.add(Box.createVerticalStrut(14));
        content.add(createLabel(
                Messages.get("ai.settings.questions-title"),
                UiStyles.createFont("SansSerif", Font.PLAIN, 13)));
        content.add(Box.createVerticalStrut(5));
        content.add(hintArea(Messages.get("ai.settings.questions-hint")));
        content.add(Box.createVerticalStrut(7));
        // The question field has no document listener: questions are saved only when addQuestion
        // or removeQuestion change the list.
        styleTextField(questionField);
        ((ClearableTextField) questionField)
                .setHint(Messages.get("ai.settings.questions-placeholder"), theme.textMuted);
        addQuestionButton = new ThemedButton(Messages.get("ai.settings.questions-add"), theme, false);
        addQuestionButton.addActionListener(event -> addQuestion());
        removeQuestionButton = new ThemedButton(Messages.get("ai.settings.questions-remove"), theme, false);
        removeQuestionButton.addActionListener(event -> removeQuestion());
        JPanel questionRow = new JPanel(new BorderLayout(8, 0));
        questionRow.setOpaque(false);
        questionRow.setMinimumSize(new Dimension(0, 32));
        questionRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        questionRow.add(questionField, BorderLayout.CENTER);
        JPanel questionButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        questionButtons.setOpaque(false);
        questionButtons.add(addQuestionButton);
        questionButtons.add(removeQuestionButton);
        questionRow.add(questionButtons, BorderLayout.EAST);
        content.add(questionRow);
        content.add(Box.createVerticalStrut(6));
        questionsList.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        questionsList.setForeground(theme.text);
        questionsList.setBackground(theme.fieldBackground);
        questionsList.setSelectionBackground(theme.separator);
        questionsList.setSelectionForeground(theme.caret);
        JScrollPane questionsScroll = new JScrollPane(questionsList);
        // The question list is held at 88 pixels tall through preferred, minimum and maximum size,
        // so it scrolls instead of growing the form.
        questionsScroll.setPreferredSize(new Dimension(0, 88));
        questionsScroll.setMinimumSize(new Dimension(0, 88));
        questionsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));
        questionsScroll.setBorder(new RoundedBorder(theme.border, 8));
        questionsScroll.setBackground(theme.fieldBackground);
        questionsScroll.getViewport().setBackground(theme.fieldBackground);
        questionsScroll.getViewport().setOpaque(true);
        UiStyles.styleScrollPane(questionsScroll, theme);
        content.add(questionsScroll);

        content.add(Box.createVerticalStrut(14));
        // Toggles the advanced section; updateVisibility forces it open for custom providers and
        // closes it when a built-in provider is selected.
        showAdvancedButton = new ThemedButton(Messages.get("ai.settings.show-advanced"), theme, false);
        showAdvancedButton.setAlignmentX(LEFT_ALIGNMENT);
        showAdvancedButton.addActionListener(event -> setAdvancedVisible(!advancedVisible));
        content.add(showAdvancedButton);
        content.add(Box.createVerticalStrut(8));

        advancedPanel.setOpaque(false);
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.Y_AXIS));
        advancedPanel.setAlignmentX(LEFT_ALIGNMENT);
        styleTextField(baseUrlField);
        advancedPanel.add(labeledRow(Messages.get("ai.settings.base-url"), baseUrlField));
        advancedPanel.add(Box.createVerticalStrut(4));
        advancedPanel.add(hintArea(Messages.get("ai.settings.base-url-hint")));
        advancedPanel.add(Box.createVerticalStrut(14));
        styleTextField(maxTokensField);
        advancedPanel.add(labeledRow(Messages.get("ai.settings.max-output"), maxTokensField));
        advancedPanel.add(Box.createVerticalStrut(14));
        styleTextField(timeoutField);
        advancedPanel.add(labeledRow(Messages.get("ai.settings.timeout"), timeoutField));
        // Starts hidden, matching advancedVisible, which starts false.
        advancedPanel.setVisible(false);
        content.add(advancedPanel);

        content.add(Box.createVerticalStrut(20));
        JPanel statusRow = new JPanel(new BorderLayout(12, 0));
        statusRow.setOpaque(false);
        statusRow.setAlignmentX(LEFT_ALIGNMENT);
        JPanel checkWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checkWrapper.setOpaque(false);
        // Runs testConnection with the values currently in the form, whether they were saved yet
        // or not.
        checkButton = new ThemedButton(Messages.get("ai.settings.check"), theme, false);
        checkButton.addActionListener(event -> testConnection());
        checkWrapper.add(checkButton);
        statusRow.add(checkWrapper, BorderLayout.WEST);
        // The status area is two rows high; it shows the loading, saving, validation and
        // connection messages next to the check button.
        styleTextArea(statusArea, UiStyles.createFont("SansSerif", Font.PLAIN, 12), theme.textMuted, 2);
        statusRow.add(statusArea, BorderLayout.CENTER);
        content.add(statusRow);
        content.add(Box.createVerticalStrut(8));
        content.add(hintArea(Messages.get("ai.settings.privacy")));

        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(theme.background);
        scrollPane.setOpaque(true);
        scrollPane.getViewport().setBackground(theme.background);
        scrollPane.getViewport().setOpaque(true);
        // Horizontal scrolling is off; together with ScrollablePanel tracking the viewport width,
        // the content scrolls vertically only.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        UiStyles.styleScrollPane(scrollPane, theme);
        add(scrollPane, BorderLayout.CENTER);

        saveTimer.setRepeats(false);
        // Selection changes also schedule a save; selections made by selectProvider fire while
        // updating is set, so scheduleSave ignores them.
        ActionListener changed = event -> scheduleSave();
        providerBox.addActionListener(changed);
        // Every edit of these fields schedules a save; showProviderConfig fills them with updating
        // set, so switching providers is not taken for an edit.
        apiKeyField.getDocument().addDocumentListener(new DocumentChangeListener(this::scheduleSave));
        modelField.getDocument().addDocumentListener(new DocumentChangeListener(this::scheduleSave));
        baseUrlField.getDocument().addDocumentListener(new DocumentChangeListener(this::scheduleSave));
        maxTokensField.getDocument().addDocumentListener(new DocumentChangeListener(this::scheduleSave));
        timeoutField.getDocument().addDocumentListener(new DocumentChangeListener(this::scheduleSave));
        providerNameField.getDocument().addDocumentListener(
                new DocumentChangeListener(this::scheduleSave));

        // Order matters: providerConfigs is filled first, restoreCustomProviders then re-inserts
        // the added custom entries into the box, and only after that can selectProvider find a
        // saved "custom-" id. notLoaded is still true throughout, so none of these steps stores or
        // saves anything.
        if (snapshot != null) {
            providerConfigs.putAll(snapshot.providers());
            restoreCustomProviders(snapshot.providers());
            setQuestions(snapshot.questions());
            language = snapshot.language();
            enabled = snapshot.enabled();
            activeProviderId = snapshot.activeProviderId();
            enabledBox.setSelected(enabled);
            selectProvider(snapshot.providerId());
            // A snapshot taken before loading finished carries loaded false; the form then reloads
            // from ConfigStore, which replaces providerConfigs and the selection applied above.
            notLoaded = !snapshot.loaded();
            if (notLoaded) {
                // The snapshot was not loaded yet: load the saved settings now.
                loadSettings();
            } else {
                // A loaded snapshot needs no disk access: onLoaded only enables the controls and
                // refreshes the visible fields.
                onLoaded();
            }
        } else {
            // Placeholder selection while loading; loadSettings then selects the saved active
            // provider.
            selectProvider("openai");
            loadSettings();
        }
    }


    /**
     * The settings collected from the form. Pending changes are saved first.
     */
    public AiSettingsState buildState() {
        // Stopping the timer first prevents a second save from firing after this one. saveSettings
        // is a no-op when nothing is dirty, so captureSelectedProvider runs again to make
        // providerConfigs hold what the fields show.
        saveTimer.stop();
        saveSettings();
        if (!notLoaded) {
            captureSelectedProvider();
        }
        String providerId = selectedProvider().id();
        // The record copies providerConfigs and the question list, so later edits in this panel do
        // not change the returned state. loaded is true only once settings were applied, which
        // tells a panel rebuilt from this state whether it must load again.
        return new AiSettingsState(
                providerId,
                providerConfigs,
                !notLoaded,
                Collections.list(questionsModel.elements()),
                language,
                enabled,
                activeProviderId);
    }

    /**
     * Sets a listener that is told, after each successful save, whether the
     * saved configuration is ready to use.
     */
    public void setStatusListener(Consumer<Boolean> listener) {
        // Replaces any earlier listener; only one is kept.
        statusListener = listener;
    }

    /**
     * Called from the save thread, so the listener is handed to the event thread with invokeLater;
     * the field is read once into a local for the null check and the call.
     */
    private void notifyStatus(boolean usable) {
        Consumer<Boolean> listener = statusListener;
        if (listener != null) {
            SwingUtilities.invokeLater(() -> listener.accept(usable));
        }
    }

    /**
     * Disables the controls and shows the loading message, then reads on a background thread
     * whether a recovery key is needed, the AI configuration and the model cache. A failed config
     * read falls back to AiConfig.defaults() and keeps the exception for the status message, while
     * a failed cache read just gives an empty map.
     */
    private void loadSettings() {
        setControlsEnabled(false);
        statusArea.setText(Messages.get("ai.settings.loading"));
        CompletableFuture
                .supplyAsync(() -> {
                    boolean keyRecoveryNeeded = ConfigStore.needsRecoveryKey();
                    AiConfig loaded;
                    java.util.Map<String, si.bridaren.config.ModelCache.ModelCacheEntry> cacheEntries;
                    Exception error = null;
                    try {
                        loaded = ConfigStore.loadAiConfig();
                    } catch (Exception ex) {
                        loaded = AiConfig.defaults();
                        error = ex;
                    }
                    try {
                        cacheEntries = si.bridaren.config.ModelCache.load();
                    } catch (Exception ex) {
                        cacheEntries = java.util.Map.of();
                    }
                    return new LoadResult(loaded, cacheEntries, error, keyRecoveryNeeded);
                })
                .thenAccept(loadResult -> SwingUtilities.invokeLater(() -> {
                    // The panel may have been removed while loading ran; a panel that is neither
                    // displayable nor inside a parent drops the result.
                    if (!isDisplayable() && getParent() == null) {
                        return;
                    }
                    // providerConfigs is rebuilt from the saved profiles, keyed by profile name;
                    // for an added custom provider that name is its "custom-" id.
                    providerConfigs.clear();
                    for (si.bridaren.ai.ProviderConfig configured : loadResult.state().profiles()) {
                        providerConfigs.put(configured.name(), toProviderSettings(configured));
                    }
                    loadCustomProviders(loadResult.state().profiles());
                    setQuestions(loadResult.state().contextNotes());
                    language = loadResult.state().language();
                    enabled = loadResult.state().enabled();
                    enabledBox.setSelected(enabled);
                    // Cached model lists are dropped, and only entries matching a loaded profile
                    // are taken back below.
                    cachedModels.clear();
                    modelsFetchedAt.clear();
                    loadResult.providerEntries().forEach((providerId, cacheEntry) -> {
                        ProviderSettings config = providerConfigs.get(providerId);
                        ProviderInfo info = findProvider(providerId);
                        if (config == null || info == null) {
                            return;
                        }
                        String currentBase = si.bridaren.ai.ProviderRegistry
                                .resolveBaseUrl(apiProviderId(info), config.baseUrl());
                        // A cached list is kept only when it was fetched from the base URL the
                        // profile now resolves to; for example, a list fetched from base URL A is
                        // ignored once the profile resolves to base URL B, so the popup does not
                        // offer models from another server.
                        if (cacheEntry.baseUrl().equals(currentBase)) {
                            cachedModels.put(providerId, cacheEntry.models());
                            modelsFetchedAt.put(providerId, cacheEntry.fetchedAt());
                        }
                    });
                    // Select the saved active provider.
                    si.bridaren.ai.ProviderConfig active = loadResult.state().resolveActiveProfile();
                    // Without a resolvable active profile the form falls back to "openai".
                    String activeId = active == null ? "openai" : active.name();
                    activeProviderId = activeId;
                    selectProvider(activeId);
                    // notLoaded is cleared only after selectProvider has filled the fields, so
                    // that filling is not captured or saved as an edit.
                    notLoaded = false;
                    onLoaded();
                    // onLoaded has just cleared the loading text, so these messages stay visible.
                    // A load error takes precedence over the recovery-key message, which also
                    // requires ConfigStore to report that a recovery key is needed.
                    if (loadResult.error() != null) {
                        statusArea.setText(Messages.get("ai.settings.load-failed"));
                        statusArea.setForeground(theme.caret);
                    } else if (loadResult.keyRecoveryNeeded()
                            && loadResult.state().profiles().stream()
                                    .anyMatch(profile -> {
                                        var profileInfo = si.bridaren.ai.ProviderRegistry.findProvider(profile.providerId());
                                        return profileInfo != null
                                                && profileInfo.requiresApiKey()
                                                && profile.apiKey().isBlank();
                                    })) {
                        // Only shown when a provider that needs a key has none.
                        statusArea.setText(Messages.get("ai.settings.recovery-key-needed"));
                    }
                }));
    }

    /**
     * Re-enables the controls and clears the status only if it still shows the loading message, so
     * a message set meanwhile stays.
     */
    private void onLoaded() {
        setControlsEnabled(true);
        refreshDetails();
        if (statusArea.getText().equals(Messages.get("ai.settings.loading"))) {
            statusArea.setText("");
        }
    }

    /**
     * Returns early until settings are loaded and something changed. The selected provider is
     * validated only when the AI is enabled and a model is entered: a new custom provider needs a
     * name, the base URL must be present and pass the registry check, maxTokens must lie in
     * 128..32768 and the timeout in 5..300 seconds. Any failure shows an error and leaves dirty
     * set, so the next change or flush tries again.
     */
    private void saveSettings() {
        if (notLoaded || !dirty) {
            return;
        }
        captureSelectedProvider();
        ProviderInfo selected = selectedProvider();
        ProviderSettings config = providerConfigs.get(selected.id());
        if (config == null) {
            config = defaultConfig(selected);
        }
        // Unparsable numbers fall back to 2048 and 60 and so pass the range check: "64" parses and
        // fails it, while "abc" becomes 2048 and passes.
        int tokens = parseIntOr(config.maxTokens(), 2048);
        int timeout = parseIntOr(config.timeoutSeconds(), 60);
        boolean enabling = enabledBox.isSelected();
        boolean wantsConfig = !config.model().isBlank();
        // The name check covers just the generic "custom" entry, which without a name could not be
        // promoted to its own list item below.
        if (enabling && isCustomKind(selected) && "custom".equals(selected.id()) && wantsConfig && config.name().isBlank()) {
            showError(Messages.get("ai.settings.provider-name-missing"));
            return;
        }
        if (enabling && wantsConfig && config.baseUrl().isBlank()) {
            showError(Messages.get("ai.settings.base-url-missing"));
            return;
        }
        if (enabling && wantsConfig && !isValidBaseUrl(apiProviderId(selected), config.baseUrl())) {
            showError(Messages.get("ai.settings.base-url-invalid"));
            return;
        }
        if (enabling && wantsConfig && (tokens < 128 || tokens > 32768 || timeout < 5 || timeout > 300)) {
            showError(Messages.get("ai.settings.number-invalid"));
            return;
        }
        // Every stored provider, not only the selected one, becomes a ProviderConfig. Entries
        // without model and key are skipped unless they are named added custom providers, and one
        // invalid base URL among them aborts the whole save with dirty still set.
        Map<String, si.bridaren.ai.ProviderConfig> configured = new LinkedHashMap<>();
        for (var entry : providerConfigs.entrySet()) {
            ProviderSettings saved = entry.getValue();
            ProviderInfo provider = findProvider(entry.getKey());
            if (saved == null || provider == null) {
                continue;
            }
            boolean custom = isCustomKind(provider);
            // An added custom provider with a name is kept even without a model or key.
            boolean keepEntry = custom && !"custom".equals(provider.id()) && !saved.name().isBlank();
            if (saved.model().isBlank() && saved.apiKey().isBlank() && !keepEntry) {
                // No model and no key: nothing to save for this provider.
                continue;
            }
            // The generic "custom" entry is stored under the reserved id from customProviderId, so
            // repeated saves of the same new provider reuse one key instead of creating several.
            String key = "custom".equals(provider.id()) ? customProviderId() : provider.id();
            // Generic and added custom entries both use the "custom" API type; built-in providers
            // use their own id.
            String apiProvider = custom ? "custom" : provider.id();
            if (!isValidBaseUrl(apiProvider, saved.baseUrl())) {
                showError(Messages.get("ai.settings.base-url-invalid"));
                return;
            }
            // Numbers are parsed again with the same fallbacks, and only custom kinds keep a
            // label.
            configured.put(key, new si.bridaren.ai.ProviderConfig(
                    key,
                    apiProvider,
                    saved.model(),
                    saved.apiKey(),
                    saved.baseUrl(),
                    parseIntOr(saved.maxTokens(), 2048),
                    parseIntOr(saved.timeoutSeconds(), 60),
                    custom ? saved.name() : ""));
        }
        // The selected provider becomes active if it is ready; otherwise the
        // active one stays if it still is, or the first ready provider is taken.
        String selectedKey = "custom".equals(selected.id()) ? customProviderId() : selected.id();
        java.util.List<si.bridaren.ai.ProviderConfig> formProviders = java.util.List.copyOf(configured.values());
        // Example: with a selected provider lacking its key and an active provider B that is
        // configured and ready, the first test fails and B stays active. Had B been dropped or
        // unready, the first profile ready on its own would win, and with none ready the selected
        // key is used anyway.
        if (new si.bridaren.ai.AiConfig(selectedKey, formProviders).isReady() && configured.containsKey(selectedKey)) {
            activeProviderId = selectedKey;
        } else if (!configured.containsKey(activeProviderId)
                || !new si.bridaren.ai.AiConfig(activeProviderId, formProviders).isReady()) {
            activeProviderId = formProviders.stream()
                    .filter(providerConfig -> new si.bridaren.ai.AiConfig(providerConfig.name(), java.util.List.of(providerConfig)).isReady())
                    .map(si.bridaren.ai.ProviderConfig::name)
                    .findFirst()
                    .orElse(selectedKey);
        }
        // The configuration is built before the custom entry is promoted below, so the promotion
        // does not change what is written.
        AiConfig configToSave = new AiConfig(
                activeProviderId,
                formProviders,
                Collections.list(questionsModel.elements()),
                language,
                enabledBox.isSelected());
        // Runs with updating set so that removing and selecting items neither stores the form
        // under the wrong id nor refills it; the form values move from the "custom" key to the
        // reserved id, and clearing pendingCustomId lets the next added provider reserve a fresh
        // one.
        if ("custom".equals(selected.id()) && configured.containsKey(selectedKey)
                && !config.name().isBlank()) {
            // A named new custom provider gets its own permanent entry in the list.
            updating = true;
            try {
                providerConfigs.remove("custom");
                providerConfigs.put(selectedKey, config);
                ProviderInfo saved = customProviderItem(configured.get(selectedKey));
                // The new item goes just ahead of the last entry of the box.
                providerBox.insertItemAt(saved, providerBox.getItemCount() - 1);
                providerBox.setSelectedItem(saved);
                pendingCustomId = null;
            } finally {
                updating = false;
            }
            // refreshDetails runs after updating is cleared, so the delete button and name row
            // match the promoted entry.
            refreshDetails();
        }
        enabled = configToSave.enabled();
        dirty = false;
        // writeVersion lets the callbacks recognise a newer edit: if the user types after this
        // save started, version has moved on, so this completion neither shows the saved message
        // nor sets dirty again. For example, a save taken at version 5 that finishes after an edit
        // raised version to 6 leaves the status alone.
        long writeVersion = version;
        statusArea.setForeground(theme.textMuted);
        statusArea.setText(Messages.get("ai.settings.saving"));
        // saveExecutor has one thread, so writes run in the order they were started and an older
        // configuration cannot land after a newer one.
        CompletableFuture
                .runAsync(() -> {
                    try {
                        ConfigStore.saveAiConfig(configToSave);
                    } catch (Exception ex) {
                        // Wrapping the checked exception lets exceptionally below receive the
                        // failure.
                        throw new java.util.concurrent.CompletionException(ex);
                    }
                }, saveExecutor)
                .thenRun(() -> {
                    // The status listener is told even when the panel is gone or a newer edit
                    // exists, since this configuration was written.
                    notifyStatus(configToSave.isReady());
                    SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable() && getParent() == null || version != writeVersion) {
                        return;
                    }
                    statusArea.setForeground(theme.caret);
                    statusArea.setText(Messages.get("ai.settings.saved"));
                    });
                })
                .exceptionally(ex -> {
                    SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable() && getParent() == null || version != writeVersion) {
                        return;
                    }
                    // Marking the form dirty again lets the next timer run, buildState or
                    // removeNotify retry the write.
                    dirty = true;
                    statusArea.setForeground(theme.caret);
                    statusArea.setText(Messages.get("ai.settings.save-failed"));
                    });
                    return null;
                });
    }

    /**
     * Sends a short test question with the settings of the selected provider.
     */
    private void testConnection() {
        // Returns silently before settings are loaded. The fields are captured first so the check
        // uses exactly what the form shows; unlike saveSettings it validates regardless of the
        // enabled box, in this order: model, key if the provider needs one, base URL (opening the
        // advanced section), then the number ranges.
        if (notLoaded) {
            return;
        }
        captureSelectedProvider();
        ProviderInfo selected = selectedProvider();
        if (selected == null) {
            return;
        }
        ProviderSettings config = providerConfigs.get(selected.id());
        if (config == null) {
            config = defaultConfig(selected);
        }
        int tokens = parseIntOr(config.maxTokens(), 2048);
        int timeout = parseIntOr(config.timeoutSeconds(), 60);
        if (config.model().isBlank()) {
            showError(Messages.get("ai.settings.model-missing"));
            return;
        }
        if (selected.requiresApiKey() && config.apiKey().isBlank()) {
            showError(Messages.get("ai.settings.api-key-missing"));
            return;
        }
        if (config.baseUrl().isBlank()) {
            showError(Messages.get("ai.settings.base-url-missing"));
            setAdvancedVisible(true);
            return;
        }
        if (tokens < 128 || tokens > 32768 || timeout < 5 || timeout > 300) {
            showError(Messages.get("ai.settings.number-invalid"));
            return;
        }
        si.bridaren.ai.ProviderConfig provider;
        try {
            // The ProviderConfig constructor rejecting its arguments with IllegalArgumentException
            // is reported as an invalid base URL, and the advanced section is opened to show the
            // field.
            provider = new si.bridaren.ai.ProviderConfig(
                    selected.id(),
                    apiProviderId(selected),
                    config.model(),
                    config.apiKey(),
                    config.baseUrl(),
                    tokens,
                    timeout,
                    isCustomKind(selected) ? config.name() : "");
        } catch (IllegalArgumentException invalid) {
            showError(Messages.get("ai.settings.base-url-invalid"));
            setAdvancedVisible(true);
            return;
        }
        // A test question with an empty context and no history.
        si.bridaren.ai.AiPrompt ping = new si.bridaren.ai.AiPrompt(
                new si.bridaren.ai.TruncatedContext("", "", false),
                Messages.get("ai.settings.connection-test-question"),
                java.util.List.of());
        // Controls stay disabled until the callback, so the form cannot change while the request
        // runs.
        setControlsEnabled(false);
        statusArea.setForeground(theme.textMuted);
        statusArea.setText(Messages.get("ai.settings.checking"));
        // A separate service instance, closed when the check finishes.
        si.bridaren.ai.AiService service = new si.bridaren.ai.AiService();
        service
                .generate(provider, ping)
                .whenComplete((response, error) -> {
                    // The service is closed on completion whatever the outcome, before the result
                    // is handed to the event thread.
                    service.close();
                    SwingUtilities.invokeLater(() -> {
                    if (!isDisplayable() && getParent() == null) {
                        return;
                    }
                    setControlsEnabled(true);
                    // A missing or blank reply counts as a failure; describeError then gives the
                    // generic message when no error object exists.
                    if (error != null || response == null || response.text().isBlank()) {
                        statusArea.setForeground(theme.caret);
                        statusArea.setText(describeError(error));
                        return;
                    }
                    statusArea.setForeground(theme.caret);
                    statusArea.setText(Messages.get("ai.settings.connection-ok"));
                    });
                });
    }

    /** Digs the underlying reason out of an async chain; a ProviderException may be wrapped. */
    private String describeError(Throwable error) {
        // Walks down getCause until it reaches a ProviderException or a throwable without a cause.
        // For example, a CompletionException wrapping a ProviderException stops at the inner one
        // and uses its own description; a chain without one, or a null error, yields the generic
        // failure message.
        Throwable cause = error;
        while (cause != null && cause.getCause() != null
                && !(cause instanceof si.bridaren.ai.ProviderException)) {
            cause = cause.getCause();
        }
        if (cause instanceof si.bridaren.ai.ProviderException providerError) {
            return providerError.describe("ai.settings.connection-failed");
        }
        return Messages.get("ai.settings.connection-failed");
    }

    /**
     * Fetches the available models of the selected provider and shows them in a
     * popup menu; when that fails, the cached list is shown instead.
     */
    private void fetchModels() {
        // Unlike testConnection, no model is required and the number fields are not checked, since
        // the request uses fixed limits.
        if (notLoaded) {
            return;
        }
        captureSelectedProvider();
        ProviderInfo selected = selectedProvider();
        ProviderSettings config = providerConfigs.get(selected.id());
        if (config == null) {
            config = defaultConfig(selected);
        }
        if (selected.requiresApiKey() && config.apiKey().isBlank()) {
            showError(Messages.get("ai.settings.api-key-missing"));
            return;
        }
        if (config.baseUrl().isBlank()) {
            showError(Messages.get("ai.settings.base-url-missing"));
            setAdvancedVisible(true);
            return;
        }
        // Listing models uses the default limits.
        si.bridaren.ai.ProviderConfig provider;
        try {
            provider = new si.bridaren.ai.ProviderConfig(
                    selected.id(),
                    apiProviderId(selected),
                    config.model(),
                    config.apiKey(),
                    config.baseUrl(),
                    2048,
                    60,
                    isCustomKind(selected) ? config.name() : "");
        } catch (IllegalArgumentException invalid) {
            showError(Messages.get("ai.settings.base-url-invalid"));
            setAdvancedVisible(true);
            return;
        }
        setControlsEnabled(false);
        statusArea.setForeground(theme.textMuted);
        statusArea.setText(Messages.get("ai.settings.models-loading"));
        // A separate AiService per listing, closed once the request completes.
        si.bridaren.ai.AiService service = new si.bridaren.ai.AiService();
        service
                .listModels(provider)
                .whenComplete((models, error) -> {
                    service.close();
                    SwingUtilities.invokeLater(() -> {
                        if (!isDisplayable() && getParent() == null) {
                            return;
                        }
                        setControlsEnabled(true);
                        // An empty list is treated like a failure. selected was captured when the
                        // button was pressed, so results are filed under that provider even if the
                        // user switched meanwhile.
                        if (error != null || models == null || models.isEmpty()) {
                            // Listing failed — fall back to cached models.
                            java.util.List<String> cached = cachedModels.get(selected.id());
                            if (cached != null && !cached.isEmpty()) {
                                statusArea.setForeground(theme.textMuted);
                                statusArea.setText(Messages.get("ai.settings.models-cached",
                                        cached.size(),
                                        describeModelAge(selected.id())));
                                showModelMenu(cached);
                            } else {
                                statusArea.setForeground(theme.caret);
                                statusArea.setText(Messages.get("ai.settings.models-failed"));
                            }
                            return;
                        }
                        // The in-memory cache and its timestamp are updated first; the disk copy
                        // stores provider.baseUrl(), which loadSettings later compares with the
                        // resolved base URL before reusing the list.
                        cachedModels.put(selected.id(), models);
                        modelsFetchedAt.put(selected.id(), System.currentTimeMillis());
                        CompletableFuture.runAsync(() -> {
                            try {
                                si.bridaren.config.ModelCache.save(
                                        selected.id(),
                                        provider.baseUrl(),
                                        models);
                            } catch (Exception ignored) {
                                // Cache persistence must not block usage.
                            }
                        });
                        statusArea.setForeground(theme.textMuted);
                        statusArea.setText(Messages.get("ai.settings.models-found", models.size()));
                        showModelMenu(models);
                    });
                });
    }

    /**
     * Each item writes its model into modelField, and that edit schedules a save through the
     * field's document listener. The menu opens just below the models button.
     */
    private void showModelMenu(java.util.List<String> models) {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        for (String model : models) {
            JMenuItem item = new JMenuItem(model);
            item.setForeground(theme.text);
            item.setBackground(theme.surface);
            item.addActionListener(event -> modelField.setText(model));
            menu.add(item);
        }
        menu.show(modelsButton, 0, modelsButton.getHeight());
    }

    /** Describes how old the cached model list of a provider is. */
    private String describeModelAge(String providerId) {
        // Ages are whole minutes rounded down, and a clock that went backwards clamps to zero.
        // Example: fetched 150 000 ms ago gives 2 minutes, 30 seconds ago gives the "now" message,
        // and a missing or non-positive timestamp gives the unknown message.
        Long fetchedAt = modelsFetchedAt.get(providerId);
        if (fetchedAt == null || fetchedAt <= 0L) {
            return Messages.get("ai.settings.models-age-unknown");
        }
        long minutes = Math.max(0L, (System.currentTimeMillis() - fetchedAt) / 60_000L);
        if (minutes == 0L) {
            return Messages.get("ai.settings.models-age-now");
        }
        return Messages.get("ai.settings.models-age-minutes", minutes);
    }

    /**
     * Stripped text is added only if non-blank, at most 2 000 characters long and while fewer than
     * 50 questions exist. A duplicate is not added again: its entry is selected and the field
     * cleared, without a save.
     */
    private void addQuestion() {
        String question = questionField.getText().strip();
        if (question.isBlank()) {
            return;
        }
        if (question.length() > 2_000) {
            showError(Messages.get("ai.settings.questions-too-long"));
            return;
        }
        if (questionsModel.getSize() >= 50) {
            showError(Messages.get("ai.settings.questions-limit"));
            return;
        }
        for (int i = 0; i < questionsModel.getSize(); i++) {
            if (question.equals(questionsModel.getElementAt(i))) {
                questionsList.setSelectedIndex(i);
                questionField.setText("");
                return;
            }
        }
        questionsModel.addElement(question);
        questionsList.setSelectedIndex(questionsModel.getSize() - 1);
        questionField.setText("");
        scheduleSave();
    }

    /**
     * After removal the same index is selected, or the last item when the removed one was last;
     * removing index 2 of three items leaves two and selects index 1.
     */
    private void removeQuestion() {
        int index = questionsList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        questionsModel.remove(index);
        if (!questionsModel.isEmpty()) {
            questionsList.setSelectedIndex(Math.min(index, questionsModel.getSize() - 1));
        }
        scheduleSave();
    }

    /**
     * Replaces the list without scheduling a save, as it runs while loading; null and blank
     * entries are skipped and at most 50 are kept, the same cap addQuestion enforces.
     */
    private void setQuestions(java.util.List<String> questions) {
        questionsModel.clear();
        if (questions == null) {
            return;
        }
        for (String question : questions) {
            if (question != null && !question.isBlank() && questionsModel.getSize() < 50) {
                questionsModel.addElement(question);
            }
        }
    }

    /**
     * Starts a new custom provider; it gets its own key when it is first saved.
     */
    private void addCustomProvider() {
        // Clearing pendingCustomId and the generic "custom" values makes the form start from
        // defaultConfig. The scheduled save skips this entry while it has neither model nor key.
        pendingCustomId = null;
        providerConfigs.remove("custom");
        selectProvider("custom");
        scheduleSave();
    }

    /**
     * Keeps a custom provider's name but clears key and model; the fields change with updating set
     * so their listeners stay quiet, and one storeProviderConfig plus one scheduleSave follow.
     */
    private void clearProvider() {
        si.bridaren.ai.ProviderInfo selected = selectedProvider();
        if (selected == null || notLoaded) {
            return;
        }
        updating = true;
        try {
            providerNameField.setText(isCustomKind(selected) ? providerNameField.getText() : "");
            apiKeyField.setText("");
            modelField.setText("");
        } finally {
            updating = false;
        }
        storeProviderConfig(selected);
        scheduleSave();
    }

    /**
     * Deletes an added custom provider; built-in entries cannot be deleted.
     */
    private void deleteProvider() {
        // Only added custom providers qualify. Everything changes under updating, so removing the
        // selected item does not store the form under the deleted id; afterwards the generic
        // "custom" entry is selected and shown. With the id gone from providerConfigs, the
        // scheduled save no longer writes that profile.
        ProviderInfo selected = selectedProvider();
        if (selected == null || !isAddedProvider(selected) || notLoaded) {
            return;
        }
        String selectedKey = selected.id();
        updating = true;
        try {
            providerConfigs.remove(selectedKey);
            for (int i = providerBox.getItemCount() - 1; i >= 0; i-- ) {
                if (selectedKey.equals(providerBox.getItemAt(i).id())) {
                    providerBox.removeItemAt(i);
                }
            }
            providerBox.setSelectedItem(si.bridaren.ai.ProviderRegistry.findProvider("custom"));
            showProviderConfig(si.bridaren.ai.ProviderRegistry.findProvider("custom"));
        } finally {
            updating = false;
        }
        refreshDetails();
        scheduleSave();
    }

    /**
     * The box is searched first because it also holds the added "custom-" entries; other ids fall
     * back to the registry, and null gives null.
     */
    private ProviderInfo findProvider(String id) {
        if (id == null) {
            return null;
        }
        for (int i = 0; i < providerBox.getItemCount(); i++ ) {
            ProviderInfo provider = providerBox.getItemAt(i);
            if (id.equals(provider.id())) {
                return provider;
            }
        }
        return si.bridaren.ai.ProviderRegistry.findProvider(id);
    }

    /**
     * Replaces the added custom providers in the list with the named custom
     * profiles given, inserted before the generic "custom" entry.
     */
    private void loadCustomProviders(java.util.List<si.bridaren.ai.ProviderConfig> profilesToLoad) {
        // Runs under updating so removals and insertions do not store or refill the form. New
        // items go where the generic "custom" entry sits, or at the end without one, and the index
        // advances per item so profiles keep their order ahead of that entry. Each accepted
        // profile's values also enter providerConfigs.
        updating = true;
        try {
            removeCustomItems();
            if (profilesToLoad == null) {
                return;
            }
            int index = providerBox.getItemCount();
            for (int i = 0; i < providerBox.getItemCount(); i++ ) {
                if ("custom".equals(providerBox.getItemAt(i).id())) {
                    index = i;
                    break;
                }
            }
            for (var profile : profilesToLoad) {
                // Only profiles of provider id "custom" with a non-blank label become list entries.
                if (profile == null || !"custom".equals(profile.providerId())
                        || profile.label().isBlank()) {
                    continue;
                }
                providerConfigs.put(profile.name(), toProviderSettings(profile));
                providerBox.insertItemAt(customProviderItem(profile), index++ );
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Restores the added custom providers from the form values of a snapshot.
     */
    private void restoreCustomProviders(Map<String, ProviderSettings> savedProviders) {
        // Only "custom-" keys with a name are turned back into ProviderConfig objects, with
        // numbers reparsed using the 2048 and 60 fallbacks, so loadCustomProviders can rebuild
        // their list items.
        if (savedProviders == null) {
            return;
        }
        java.util.List<si.bridaren.ai.ProviderConfig> profiles = new java.util.ArrayList<>();
        for (var entry : savedProviders.entrySet()) {
            ProviderSettings config = entry.getValue();
            if (entry.getKey().startsWith(customIdPrefix) && config != null
                    && !config.name().isBlank()) {
                profiles.add(new si.bridaren.ai.ProviderConfig(
                        entry.getKey(),
                        "custom",
                        config.model(),
                        config.apiKey(),
                        config.baseUrl(),
                        parseIntOr(config.maxTokens(), 2048),
                        parseIntOr(config.timeoutSeconds(), 60),
                        config.name()));
            }
        }
        loadCustomProviders(profiles);
    }

    /**
     * Iterates from the end so removing an item does not shift the indices still to be visited.
     */
    private void removeCustomItems() {
        for (int i = providerBox.getItemCount() - 1; i >= 0; i-- ) {
            if (isAddedProvider(providerBox.getItemAt(i))) {
                providerBox.removeItemAt(i);
            }
        }
    }

    /**
     * The profile name, a "custom-" id, becomes the item id, and its label becomes the note that
     * displayName shows instead of the generic name.
     */
    private static ProviderInfo customProviderItem(si.bridaren.ai.ProviderConfig profile) {
        return new ProviderInfo(
                profile.name(),
                "ai.provider.custom",
                "ai.provider.custom.description",
                profile.baseUrl(),
                false,
                true,
                profile.label());
    }

    /**
     * True for the generic "custom" entry and for every added "custom-" entry; false for null.
     */
    private static boolean isCustomKind(ProviderInfo provider) {
        return provider != null && ("custom".equals(provider.id()) || isAddedProvider(provider));
    }

    /**
     * Added providers are recognised purely by the "custom-" prefix of their id.
     */
    private static boolean isAddedProvider(ProviderInfo provider) {
        return provider != null && provider.id().startsWith(customIdPrefix);
    }

    /**
     * Both kinds of custom provider use the "custom" API type; others use their own id.
     */
    private static String apiProviderId(ProviderInfo provider) {
        return isCustomKind(provider) ? "custom" : provider.id();
    }

    /**
     * Creates "custom-" plus a random UUID on first use and returns the same id until
     * pendingCustomId is cleared by the promotion in saveSettings or by addCustomProvider.
     */
    private String customProviderId() {
        // One key is reserved until the new provider gets its own entry.
        if (pendingCustomId == null || pendingCustomId.isBlank()) {
            pendingCustomId = customIdPrefix + UUID.randomUUID();
        }
        return pendingCustomId;
    }

    /**
     * Empty key and model, the provider's default base URL and limits of 2048 tokens and 60
     * seconds as text; only added custom providers take their note as the name, so the generic
     * entry starts unnamed.
     */
    private ProviderSettings defaultConfig(ProviderInfo provider) {
        return new ProviderSettings("",
                "",
                provider.defaultBaseUrl(),
                String.valueOf(2048),
                String.valueOf(60),
                isCustomKind(provider) && !"custom".equals(provider.id()) ? provider.note() : "");
    }

    /**
     * Added custom providers show their note; others show the localised name from nameKey.
     */
    private static String displayName(ProviderInfo provider) {
        return provider.note().isBlank() ? Messages.get(provider.nameKey()) : provider.note();
    }

    /**
     * Ignored while the code itself changes the selection or before loading, so only user
     * selections refill the form.
     */
    private void onProviderChanged(ProviderInfo selected) {
        if (updating || notLoaded) {
            return;
        }
        showProviderConfig(selected);
        updateVisibility(selected);
    }

    /**
     * An unknown id falls back to the first registry provider. The selection and form fill run
     * under updating, so listeners neither store nor schedule a save; updateVisibility runs
     * afterwards.
     */
    private void selectProvider(String id) {
        ProviderInfo provider = findProvider(id);
        if (provider == null) {
            provider = si.bridaren.ai.ProviderRegistry.getProviders().get(0);
        }
        updating = true;
        try {
            providerBox.setSelectedItem(provider);
            showProviderConfig(provider);
        } finally {
            updating = false;
        }
        updateVisibility(provider);
    }

    /** Shows the saved settings for the given provider in the form. */
    private void showProviderConfig(ProviderInfo provider) {
        // Missing values come from defaultConfig, and the base URL goes through resolveBaseUrl
        // before display. All fields are written under updating, so their document listeners do
        // not schedule a save.
        ProviderSettings config = providerConfigs.get(provider.id());
        if (config == null) {
            config = defaultConfig(provider);
        }
        String baseUrl = si.bridaren.ai.ProviderRegistry.resolveBaseUrl(provider.id(), config.baseUrl());
        updating = true;
        try {
            providerNameField.setText(isCustomKind(provider) ? config.name() : "");
            apiKeyField.setText("");
            apiKeyField.setText(config.apiKey());
            modelField.setText(config.model());
            baseUrlField.setText(baseUrl);
            maxTokensField.setText(config.maxTokens());
            timeoutField.setText(config.timeoutSeconds());
        } finally {
            updating = false;
        }
    }

    /** Stores the form content for the selected provider. */
    private void captureSelectedProvider() {
        // Does nothing when the selection is not a ProviderInfo, which includes no selection at
        // all.
        if (providerBox.getSelectedItem() instanceof ProviderInfo selected) {
            storeProviderConfig(selected);
        }
    }

    /**
     * Skipped while updating or before loading, so programmatic field changes are not filed as
     * edits. The key is read from the password field as a String; the ProviderSettings constructor
     * strips it and the name, and non-custom providers get an empty name.
     */
    private void storeProviderConfig(ProviderInfo provider) {
        if (provider == null || updating || notLoaded) {
            return;
        }
        providerConfigs.put(provider.id(), new ProviderSettings(
                new String(apiKeyField.getPassword()),
                modelField.getText(),
                baseUrlField.getText(),
                maxTokensField.getText(),
                timeoutField.getText(),
                isCustomKind(provider) ? providerNameField.getText() : ""));
    }

    /** Schedules a save after a short delay, so that quick changes are written once. */
    private void scheduleSave() {
        // Changes during loading or programmatic updates are dropped. Raising version lets any
        // save already in flight see that newer edits exist.
        if (notLoaded || updating) {
            return;
        }
        version += 1L;
        dirty = true;
        saveTimer.restart();
    }

    /**
     * Flushes pending edits before removal; the write continues on saveExecutor, and its callbacks
     * skip UI updates once the panel is neither displayable nor parented.
     */
    @Override
    public void removeNotify() {
        // Write pending changes before the panel goes away.
        saveTimer.stop();
        saveSettings();
        super.removeNotify();
    }

    /**
     * Uses the caret colour for emphasis, like the other result messages; dirty is left unchanged.
     */
    private void showError(String message) {
        statusArea.setForeground(theme.caret);
        statusArea.setText(message);
    }

    /**
     * Whether the base URL passes the registry's check for the given provider type.
     */
    private static boolean isValidBaseUrl(String providerId, String urlText) {
        // Turns the registry's IllegalArgumentException into false, so callers can branch instead
        // of catching.
        try {
            si.bridaren.ai.ProviderRegistry.checkBaseUrl(providerId, urlText);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Returns null when the box has no selection.
     */
    private ProviderInfo selectedProvider() {
        return (ProviderInfo) providerBox.getSelectedItem();
    }

    /** Updates the note and the visible fields for the selected provider. */
    private void refreshDetails() {
        // Refreshes only visibility and texts; field values are left alone.
        ProviderInfo selected = selectedProvider();
        if (selected == null) {
            return;
        }
        updateVisibility(selected);
    }

    /**
     * Shows the provider's description and only the fields it needs; custom
     * providers always show the advanced settings.
     */
    private void updateVisibility(ProviderInfo selected) {
        // A built-in provider closes the advanced section even if the user opened it by hand; the
        // key label names the provider through displayName.
        providerHintArea.setText(Messages.get(selected.descriptionKey()));
        apiKeyLabel.setText(Messages.get("ai.settings.api-key-for", displayName(selected)));
        apiKeyRow.setVisible(selected.requiresApiKey());
        providerNameRow.setVisible(isCustomKind(selected));
        deleteProviderButton.setVisible(isAddedProvider(selected));
        clearProviderButton.setVisible(true);
        if (isCustomKind(selected)) {
            setAdvancedVisible(true);
        } else if (advancedVisible) {
            setAdvancedVisible(false);
        }
    }

    /**
     * Both the section and the whole panel are revalidated because the section's height changes
     * the scrollable content height.
     */
    private void setAdvancedVisible(boolean visible) {
        advancedVisible = visible;
        advancedPanel.setVisible(visible);
        showAdvancedButton.setText(Messages.get(visible
                ? "ai.settings.hide-advanced"
                : "ai.settings.show-advanced"));
        advancedPanel.revalidate();
        advancedPanel.repaint();
        revalidate();
        repaint();
    }

    /**
     * Used while loading and while a connection check or model listing runs, so the form cannot
     * change under a pending request.
     */
    private void setControlsEnabled(boolean enabled) {
        providerBox.setEnabled(enabled);
        enabledBox.setEnabled(enabled);
        apiKeyField.setEnabled(enabled);
        modelField.setEnabled(enabled);
        modelsButton.setEnabled(enabled);
        questionField.setEnabled(enabled);
        questionsList.setEnabled(enabled);
        addQuestionButton.setEnabled(enabled);
        removeQuestionButton.setEnabled(enabled);
        addProviderButton.setEnabled(enabled);
        clearProviderButton.setEnabled(enabled);
        deleteProviderButton.setEnabled(enabled);
        baseUrlField.setEnabled(enabled);
        maxTokensField.setEnabled(enabled);
        timeoutField.setEnabled(enabled);
        checkButton.setEnabled(enabled);
    }

    /**
     * Builds a row with the standard 13-point label font; see rowWithLabel.
     */
    private JPanel labeledRow(String labelText, Component field) {
        JLabel label = createLabel(labelText, UiStyles.createFont("SansSerif", Font.PLAIN, 13));
        return rowWithLabel(label, field);
    }

    /**
     * Rows are fixed at 38 pixels high with unbounded width, the label on the left and the field
     * taking the rest.
     */
    private JPanel rowWithLabel(JLabel label, Component field) {
        JPanel row = new JPanel(new BorderLayout(14, 0));
        row.setOpaque(false);
        row.setMinimumSize(new Dimension(0, 38));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        row.add(label, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        row.setAlignmentX(LEFT_ALIGNMENT);
        return row;
    }

    /**
     * Hints use an 11-point font; createTextArea picks the row count.
     */
    private JTextArea hintArea(String text) {
        return createTextArea(text, UiStyles.createFont("SansSerif", Font.PLAIN, 11));
    }

    /**
     * Text longer than 75 characters gets two rows, otherwise one: an 80-character hint gets two
     * rows, a 40-character one gets one.
     */
    private JTextArea createTextArea(String text, Font font) {
        JTextArea area = new JTextArea(text);
        styleTextArea(area, font, theme.textMuted, text.length() > 75 ? 2 : 1);
        area.setAlignmentX(LEFT_ALIGNMENT);
        return area;
    }

    /**
     * The area is read-only and unfocusable, and its caret never updates, so new text does not
     * move the caret or cause caret-driven scrolling. Height is fixed from the font as rows times
     * line height plus 2; a 14-pixel line gives 30 pixels for two rows, while width is left to the
     * layout.
     */
    private void styleTextArea(JTextArea area, Font font, Color color, int rows) {
        area.setFont(font);
        area.setForeground(color);
        area.setOpaque(false);
        area.setEditable(false);
        area.setFocusable(false);
        DefaultCaret caret = (DefaultCaret) area.getCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setRows(rows);
        area.setBorder(BorderFactory.createEmptyBorder());
        FontMetrics metrics = area.getFontMetrics(font);
        int height = metrics.getHeight() * rows + 2;
        Dimension size = new Dimension(0, height);
        area.setPreferredSize(size);
        area.setMinimumSize(size);
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }

    /**
     * Labels use the theme's main text colour.
     */
    private JLabel createLabel(String text, Font font) {
        JLabel label = new JLabel(text);
        label.setForeground(theme.text);
        label.setFont(font);
        return label;
    }

    /**
     * Fields are 32 pixels high with width left to the layout, matching the rows built around
     * them.
     */
    private void styleTextField(JTextField field) {
        field.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        field.setForeground(theme.text);
        field.setBackground(theme.fieldBackground);
        field.setCaretColor(theme.text);
        field.setBorder(new RoundedBorder(theme.border, 8));
        field.setPreferredSize(new Dimension(0, 32));
        field.setMinimumSize(new Dimension(0, 32));
    }

    /**
     * Styles the provider combo box with the theme colours and a line border,
     * at the same height as the text fields.
     */
    private void styleComboBox(JComboBox<?> comboBox) {
        // The font is set before the shared ComboBoxStyles call, and the colours, border and size
        // after it.
        comboBox.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        ComboBoxStyles.styleComboBox(comboBox, theme);
        comboBox.setForeground(theme.text);
        comboBox.setBackground(theme.fieldBackground);
        comboBox.setBorder(BorderFactory.createLineBorder(theme.border));
        comboBox.setOpaque(true);
        comboBox.setPreferredSize(new Dimension(0, 32));
        comboBox.setMinimumSize(new Dimension(0, 32));
    }

    /**
     * Content panel that follows the viewport width, so that long text wraps
     * instead of widening it; the JScrollPane scrolls it vertically.
     */
    private static final class ScrollablePanel extends JPanel
            implements javax.swing.Scrollable {
        /**
         * The preferred content size doubles as the viewport size; scrolling steps 20 pixels per
         * unit and one visible height or width per block. Tracking the viewport width but not its
         * height makes long content scroll vertically while text wraps to the width.
         */
        @Override
        public java.awt.Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(java.awt.Rectangle visible, int orientation, int direction) {
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(java.awt.Rectangle visible, int orientation, int direction) {
            return orientation == javax.swing.SwingConstants.VERTICAL ? visible.height : visible.width;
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


    /** Form values of one provider, kept as entered text. */
    public record ProviderSettings(String apiKey,
                                   String model,
                                   String baseUrl,
                                   String maxTokens,
                                   String timeoutSeconds,
                                   String name) {
        /**
         * Five-value form for providers without a name; the name becomes empty.
         */
        public ProviderSettings(String apiKey,
                                String model,
                                String baseUrl,
                                String maxTokens,
                                String timeoutSeconds) {
            this(apiKey, model, baseUrl, maxTokens, timeoutSeconds, "");
        }

        /**
         * Nulls become empty strings, so callers can call isBlank without null checks. Only key
         * and name are stripped; the numbers stay as typed and are parsed later by parseIntOr.
         */
        public ProviderSettings {
            apiKey = apiKey == null ? "" : apiKey.strip();
            model = model == null ? "" : model;
            baseUrl = baseUrl == null ? "" : baseUrl;
            maxTokens = maxTokens == null ? "" : maxTokens;
            timeoutSeconds = timeoutSeconds == null ? "" : timeoutSeconds;
            name = name == null ? "" : name.strip();
        }
    }

    /** State of the form; {@code activeProviderId} is the provider the AI uses. */
    public record AiSettingsState(String providerId,
                                  Map<String, ProviderSettings> providers,
                                  boolean loaded,
                                  java.util.List<String> questions,
                                  String language,
                                  boolean enabled,
                                  String activeProviderId) {
        /**
         * The shorter constructors fill defaults step by step: activeProviderId equals providerId,
         * enabled is true, language is "Slovenian" and questions are empty when omitted.
         */
        public AiSettingsState(String providerId,
                               Map<String, ProviderSettings> providers,
                               boolean loaded,
                               java.util.List<String> questions,
                               String language,
                               boolean enabled) {
            this(providerId, providers, loaded, questions, language, enabled, providerId);
        }

        public AiSettingsState(String providerId, Map<String, ProviderSettings> providers, boolean loaded) {
            this(providerId, providers, loaded, java.util.List.of(), "Slovenian", true);
        }

        public AiSettingsState(String providerId, Map<String, ProviderSettings> providers, boolean loaded,
                               java.util.List<String> questions) {
            this(providerId, providers, loaded, questions, "Slovenian", true);
        }

        public AiSettingsState(String providerId,
                               Map<String, ProviderSettings> providers,
                               boolean loaded,
                               java.util.List<String> questions,
                               String language) {
            this(providerId, providers, loaded, questions, language, true);
        }

        public AiSettingsState(String providerId,
                               Map<String, ProviderSettings> providers,
                               boolean loaded,
                               java.util.List<String> questions,
                               String language,
                               boolean enabled,
                               String activeProviderId) {
            // Order matters: providerId gets its "openai" default before activeProviderId falls
            // back to it, so a state with both null ends up with "openai" for each. Providers and
            // questions are copied into unmodifiable collections, null becoming empty, and a blank
            // language becomes "Slovenian".
            providerId = providerId == null ? "openai" : providerId;
            activeProviderId = activeProviderId == null ? providerId : activeProviderId;
            providers = providers == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(providers));
            questions = questions == null ? java.util.List.of() : java.util.List.copyOf(questions);
            language = language == null || language.isBlank() ? "Slovenian" : language.strip();
            this.providerId = providerId;
            this.providers = providers;
            this.loaded = loaded;
            this.questions = questions;
            this.language = language;
            this.enabled = enabled;
            this.activeProviderId = activeProviderId;
        }
    }

    private final Theme theme;
    /**
     * Holds the registry providers plus added "custom-" entries; its selection decides which
     * providerConfigs entry the fields show.
     */
    private final JComboBox<ProviderInfo> providerBox;
    private final JCheckBox enabledBox;
    private final JPasswordField apiKeyField = new JPasswordField();
    private final JLabel apiKeyLabel;
    private final JPanel apiKeyRow;
    private final JTextField providerNameField = new ClearableTextField();
    private final JPanel providerNameRow;
    private final JTextField modelField = new ClearableTextField();
    private final JTextField baseUrlField = new JTextField();
    private final JTextField maxTokensField = new JTextField();
    private final JTextField timeoutField = new JTextField();
    private final JTextArea providerHintArea = new JTextArea();
    private final JTextArea statusArea = new JTextArea();
    private final JPanel advancedPanel = new JPanel();
    private final ThemedButton showAdvancedButton;
    private final ThemedButton modelsButton;
    private final ThemedButton checkButton;
    /**
     * The 400 ms timer runs on the event thread. Because the timer restarts on each change (and
     * does not repeat, see saveTimer.setRepeats(false) in the constructor), a burst of typing
     * leads to one save.
     */
    private final javax.swing.Timer saveTimer = new javax.swing.Timer(400, event -> saveSettings());
    /**
     * Raised by scheduleSave on each accepted change; save callbacks compare it with the value
     * taken when their write started.
     */
    private long version;
    /**
     * Set by scheduleSave and by failed writes, cleared when saveSettings starts a write;
     * saveSettings does nothing while it is false.
     */
    private boolean dirty;
    /**
     * Id of the provider the AI uses; empty until loading or a snapshot sets it, and updated by
     * saveSettings.
     */
    private String activeProviderId = "";
    private final ThemedButton addProviderButton;
    private final ThemedButton clearProviderButton;
    private final ThemedButton deleteProviderButton;
    /**
     * Prefix of every added custom provider id; the rest is a random UUID from customProviderId.
     */
    private static final String customIdPrefix = "custom-";
    /**
     * Form values per provider id as typed; the generic "custom" key holds a new provider until
     * saveSettings moves it under its reserved id.
     */
    private final java.util.Map<String, ProviderSettings> providerConfigs = new LinkedHashMap<>();
    /**
     * Last fetched model list per provider id, offered when a new listing fails.
     */
    private final java.util.Map<String, java.util.List<String>> cachedModels = new LinkedHashMap<>();
    /**
     * Fetch time per provider in milliseconds since the epoch, shown as an age by
     * describeModelAge.
     */
    private final java.util.Map<String, Long> modelsFetchedAt = new LinkedHashMap<>();
    private final DefaultListModel<String> questionsModel = new DefaultListModel<>();
    private final JList<String> questionsList = new JList<>(questionsModel);
    private final JTextField questionField = new ClearableTextField();
    private final JButton addQuestionButton;
    private final JButton removeQuestionButton;
    /**
     * True until settings are applied; while true, saving, capturing, testing, listing and
     * provider changes return early.
     */
    private boolean notLoaded = true;
    /**
     * Set around programmatic selections and field updates so listeners skip storing and
     * scheduling saves.
     */
    private boolean updating;
    /**
     * Mirrors the advanced panel's visibility; changed only through setAdvancedVisible.
     */
    private boolean advancedVisible;
    /**
     * Carried through load, snapshot and save; no control in this panel changes it.
     */
    private String language = "Slovenian";
    private boolean enabled = true;
    /** Key reserved for a new custom provider that has no entry of its own yet. */
    private String pendingCustomId;
    private Consumer<Boolean> statusListener;

    /**
     * Static, so all panels share one writer thread and their writes run one after another; the
     * daemon flag keeps it from holding the JVM open.
     */
    private static final java.util.concurrent.ExecutorService saveExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ai-settings-save");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Everything the background load produced, handed to the event thread in one piece; error is
     * null after a successful config read.
     */
    private record LoadResult(AiConfig state,
                              java.util.Map<String, si.bridaren.config.ModelCache.ModelCacheEntry> providerEntries,
                              Exception error,
                              boolean keyRecoveryNeeded) {
    }

    /** Displays the user-defined provider name regardless of the key used in storage. */
    private static final class ProviderCellRenderer extends DefaultListCellRenderer {
        private final Theme theme;

        private ProviderCellRenderer(Theme theme) {
            this.theme = theme;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean selected,
                                                      boolean focused) {
            JLabel renderer = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
            // Only ProviderInfo values get a display name; anything else keeps the default text.
            if (value instanceof ProviderInfo provider) {
                renderer.setText(displayName(provider));
            }
            // Colours are set for every cell, selected cells taking the caret and separator
            // colours.
            renderer.setForeground(selected ? theme.caret : theme.text);
            renderer.setBackground(selected ? theme.separator : theme.fieldBackground);
            renderer.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
            return renderer;
        }
    }

    /**
     * Lets DocumentChangeListener take a method reference such as this::scheduleSave.
     */
    @FunctionalInterface
    private interface ChangeCallback {
        void changed();
    }

    /**
     * Forwards insertions, removals and attribute changes alike, so any change to a field's
     * document counts as an edit.
     */
    private static final class DocumentChangeListener implements DocumentListener {
        private final ChangeCallback callback;

        private DocumentChangeListener(ChangeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
            callback.changed();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
            callback.changed();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
            callback.changed();
        }
    }

    /**
     * Catches every exception, so null text, which makes strip throw, gets the fallback just like
     * non-numeric text. Example: " 4096 " gives 4096, while "" and "4k" give the fallback.
     */
    private static int parseIntOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.strip());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /** Converts a saved profile into form values. */
    private static ProviderSettings toProviderSettings(si.bridaren.ai.ProviderConfig profile) {
        // Numbers become text so the fields can show them, and the profile label becomes the name.
        return new ProviderSettings(
                profile.apiKey(),
                profile.model(),
                profile.baseUrl(),
                String.valueOf(profile.maxTokens()),
                String.valueOf(profile.timeoutSeconds()),
                profile.label());
    }
}
