/*
 * Wraps a ComposeEditor in a panel and keeps the current content in a Snapshot of plain text,
 * optional HTML and selection, which is mirrored into a PlainDocument for listeners. Every user
 * edit goes through applyEdit: it first asks the editor for a fresh snapshot, which applyResult
 * folds into state, and only then runs the edit, queueing later edits in order while a request is
 * outstanding. setState records bounded undo history and bumps revision, and renderEditor pushes
 * state back to the editor with a new request number so stale results are dropped. Clipboard, drag
 * and source imports run slow conversions in a SwingWorker and apply the result only if revision
 * did not change meanwhile.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.jsoup.Jsoup;

import si.bridaren.messages.Messages;
import si.bridaren.mail.ClipboardHtml;
import si.bridaren.mail.HtmlCleaner;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailDecoder;

/**
 * Both the panel and the inner editor share one popup menu and one transfer handler, and shortcuts
 * are bound on the editor's focused input map.
 */
final class RichTextEditor extends JPanel implements Scrollable {
    /**
     * html is null while the content is plain text; text is the plain rendering of the content,
     * and the selection offsets index into text.
     */
    private record Snapshot(String text, String html, int selectionStart, int selectionEnd) {
    }

    /**
     * Rewritten wholesale by syncDocument whenever text or HTML changes, never edited in place.
     */
    private final PlainDocument document = new PlainDocument();
    /**
     * Newest snapshot sits at the tail (addLast/removeLast), so trimHistory drops the oldest from
     * the head.
     */
    private final ArrayDeque<Snapshot> undoStack = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redoStack = new ArrayDeque<>();
    /**
     * Counted in characters of text plus HTML, not encoded bytes, so the size cap is 32 Mi
     * characters per stack.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    private static final long MAX_HISTORY_BYTES = 32L * 1024L * 1024L;
    /**
     * Decides in applyResult whether plain-mode editor output has gained real formatting;
     * case-insensitive, so "<B>" or "<h3 class" match, while "<br>" and "<p>" do not, because the
     * word boundary after "b" fails on "r".
     */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile(
            "(?i)<(?:b|strong|i|em|u|s|span|table|img|blockquote|ul|ol|h[1-6])\\b");

    private final ComposeEditor editor;
    /**
     * Starts as empty plain text with the caret at 0.
     */
    private Snapshot state = new Snapshot("", null, 0, 0);
    /**
     * Both come from the last editor snapshot and are reset by setSelection; cut and copy rely on
     * them.
     */
    private String selectedHtml;
    private boolean selectionCollapsed = true;
    private boolean editable = true;
    private boolean disposed;
    /**
     * True while a snapshot request is outstanding; applyEdit queues edits that arrive meanwhile
     * instead of starting a second request.
     */
    private boolean loading;
    /**
     * Set by the editor's failure callback; afterwards queueEdit only reports an error, while
     * queueEditNow still runs its task.
     */
    private boolean loadFailed;
    /**
     * Set during insertHtml so applyResult keeps the returned HTML even when it contains none of
     * the tags HTML_TAG_PATTERN looks for.
     */
    private boolean replacing;
    /**
     * Keeps isBusy true until the editor confirms an asynchronous replace or insert.
     */
    private boolean changePending;
    private record DeferredEdit(Runnable task, boolean immediate) {
    }

    private final ArrayDeque<DeferredEdit> deferredEdits = new ArrayDeque<>();
    /**
     * Incremented on each content change and each undo or redo; runImport compares it to discard
     * results that arrive after the user edited.
     */
    private long revision;
    /**
     * Incremented by each renderEditor call; applyResult ignores any snapshot whose version
     * differs, so only the answer to the latest load is used.
     */
    private long requestCounter;
    /**
     * Non-null while an import runs; runImport refuses to start a second one.
     */
    private SwingWorker<String, Void> worker;
    /**
     * Receives status and error text; the code passes an empty string to clear the status.
     */
    private Consumer<String> errorHandler = message -> {
    };
    private Runnable previewAction = () -> {
    };

    RichTextEditor(Theme theme) {
        super(new BorderLayout());
        setForeground(theme.text);
        setBackground(theme.fieldBackground);
        // Snapshots from the editor arrive in applyResult; the second callback handles an editor
        // that could not load.
        editor = new ComposeEditor(theme, this::applyResult,
                () -> {
                    // Clearing loading here lets later edits reach the loadFailed branch of
                    // applyEdit instead of being queued forever.
                    loadFailed = true;
                    loading = false;
                    errorHandler.accept(Messages.get("compose.html.editor-failed"));
                });
        add(editor, BorderLayout.CENTER);

        // getMenuShortcutKeyMaskEx throws HeadlessException without a display, so headless runs
        // fall back to Ctrl.
        var shortcut = java.awt.GraphicsEnvironment.isHeadless()
                ? InputEvent.CTRL_DOWN_MASK
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bindKey(KeyEvent.VK_V, shortcut, "compose-paste", this::paste);
        bindKey(KeyEvent.VK_V, shortcut | InputEvent.SHIFT_DOWN_MASK, "compose-paste-plain", this::pastePlain);
        bindKey(KeyEvent.VK_X, shortcut, "compose-cut", this::cut);
        bindKey(KeyEvent.VK_C, shortcut, "compose-copy", this::copy);
        bindKey(KeyEvent.VK_A, shortcut, "compose-select-all", this::selectAll);
        bindKey(KeyEvent.VK_Z, shortcut, "compose-undo", this::undo);
        bindKey(KeyEvent.VK_Z, shortcut | InputEvent.SHIFT_DOWN_MASK, "compose-redo", this::redo);
        bindKey(KeyEvent.VK_Y, shortcut, "compose-redo-y", this::redo);
        // Routed through queueEdit so the preview sees content captured from the editor just
        // before it runs.
        bindKey(KeyEvent.VK_P, shortcut | InputEvent.SHIFT_DOWN_MASK, "compose-preview",
                () -> queueEdit(previewAction));

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(theme.surface);
        menu.setForeground(theme.text);
        addMenuItem(menu, theme, "compose.html.undo", this::undo);
        addMenuItem(menu, theme, "compose.html.redo", this::redo);
        menu.addSeparator();
        addMenuItem(menu, theme, "compose.html.cut", this::cut);
        addMenuItem(menu, theme, "compose.html.copy", this::copy);
        addMenuItem(menu, theme, "compose.html.paste", this::paste);
        addMenuItem(menu, theme, "compose.html.paste-plain", this::pastePlain);
        addMenuItem(menu, theme, "compose.html.paste-source",
                () -> pasteSourceText(false));
        addMenuItem(menu, theme, "compose.html.paste-page",
                () -> pasteSourceText(true));
        menu.addSeparator();
        // The item just added is the last menu component; the accelerator only displays the
        // shortcut, which is bound separately above.
        addMenuItem(menu, theme, "compose.html.preview",
                () -> queueEdit(previewAction));
        ((JMenuItem) menu.getComponent(menu.getComponentCount() - 1))
                .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                        shortcut | InputEvent.SHIFT_DOWN_MASK));
        addMenuItem(menu, theme, "compose.html.select-all", this::selectAll);
        editor.setComponentPopupMenu(menu);
        setComponentPopupMenu(menu);
        setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                // Accepts plain text, images, file lists, or any HTML text flavor, but only while
                // the panel is enabled and editable.
                return isEnabled() && canEdit()
                        && (support.isDataFlavorSupported(DataFlavor.stringFlavor)
                        || support.isDataFlavorSupported(DataFlavor.imageFlavor)
                        || support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                        || findHtmlFlavor(support.getTransferable()) != null);
            }

            @Override
            public boolean importData(TransferSupport support) {
                if (!canImport(support)) {
                    return false;
                }
                // The drop is reported as accepted before the import runs; a later failure reaches
                // the user only through errorHandler.
                queueEdit(() -> importTransferable(support.getTransferable(), false));
                return true;
            }

            @Override
            public boolean importData(JComponent component, Transferable transferable) {
                // This older entry point imports directly without queueing behind a snapshot
                // request.
                return importTransferable(transferable, false);
            }
        });
        // Sharing the handler makes drops on the editor and on the panel behave the same.
        editor.setTransferHandler(getTransferHandler());
        // Pushes the initial empty state so the editor has content and a request number to answer.
        renderEditor();
    }

    void setErrorHandler(Consumer<String> errorHandler) {
        this.errorHandler = errorHandler;
    }

    void setPreviewAction(Runnable action) {
        previewAction = action;
    }

    Document getDocument() {
        return document;
    }

    String getText() {
        return state.text();
    }

    String getHtml() {
        return state.html();
    }

    boolean canEdit() {
        return editable && !disposed;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
        editor.setEditable(editable);
    }

    void applyLinkColor(Color ignored) {
        // Intentionally empty.
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (editor != null && font != null) {
            editor.applyFont(font);
            renderEditor();
        }
    }

    void queueEdit(Runnable task) {
        applyEdit(task, false);
    }

    void queueEditNow(Runnable task) {
        // Still runs the task when the editor failed to load.
        applyEdit(task, true);
    }

    /**
     * Example: edits A and B arrive while a request is pending, so both are queued; when the
     * snapshot returns, A runs, then A's callback dequeues B, which issues its own snapshot
     * request, so each edit sees fresh editor content.
     */
    private void applyEdit(Runnable task, boolean immediate) {
        if (disposed) {
            return;
        }
        if (loading) {
            deferredEdits.addLast(new DeferredEdit(task, immediate));
            return;
        }
        if (loadFailed) {
            // After a load failure there is no editor snapshot, so immediate tasks run on the
            // current state at once.
            if (immediate) {
                task.run();
            } else {
                errorHandler.accept(Messages.get("compose.html.editor-failed"));
            }
            return;
        }
        // Set before the request so edits issued from inside the request are queued.
        loading = true;
        editor.requestSnapshot(() -> {
            loading = false;
            // Disposal or a load failure can occur while waiting, so both are checked again here.
            if (!disposed && (!loadFailed || immediate)) {
                task.run();
            }
            if (!disposed && !deferredEdits.isEmpty()) {
                var next = deferredEdits.removeFirst();
                applyEdit(next.task(), next.immediate());
            }
        });
    }

    /**
     * Registers the action on the editor itself, so the shortcuts work only while the editor has
     * focus.
     */
    private void bindKey(int key, int modifiers, String name, Runnable action) {
        editor.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(key, modifiers), name);
        editor.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    private static void addMenuItem(JPopupMenu menu, Theme theme, String label, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.get(label));
        item.setBackground(theme.surface);
        item.setForeground(theme.text);
        item.addActionListener(event -> action.run());
        menu.add(item);
    }

    void setPlainText(String text) {
        // Goes through setState, so the previous content is undoable and the caret returns to 0.
        setState(new Snapshot(MailDecoder.decode(text), null, 0, 0), true);
    }

    void setHtmlSource(String html) {
        // Text is extracted from the sanitized HTML, keeping text offsets consistent with what the
        // editor displays.
        String safe = HtmlSanitizer.sanitizeHtmlForReply(html, true);
        setState(new Snapshot(HtmlText.extractText(safe), safe, 0, 0), true);
    }

    /**
     * Replaces only the differing middle so HTML formatting around unchanged text survives.
     * Example: "hello world" to "hello there world" gives a common prefix of 6 and suffix of 5, so
     * "there " is inserted at 6..6. The suffix bound stops prefix and suffix overlapping: "aa" to
     * "aaa" inserts "a" at 2..2.
     */
    void setContent(String content) {
        content = content == null ? "" : content;
        String current = getText();
        if (current.equals(content)) {
            return;
        }
        // Plain content has no formatting to keep, so it is replaced whole.
        if (state.html() == null) {
            setPlainText(content);
            return;
        }
        int start = 0;
        while (start < current.length() && start < content.length()
                && current.charAt(start) == content.charAt(start)) {
            start++;
        }
        int end = 0;
        while (end < current.length() - start && end < content.length() - start
                && current.charAt(current.length() - end - 1)
                == content.charAt(content.length() - end - 1)) {
            end++;
        }
        replaceRange(content.substring(start, content.length() - end),
                start, current.length() - end);
    }

    void replaceRange(String replacement, int start, int end) {
        // Invalid ranges and non-editable state are ignored silently, with no error reported.
        if (!canEdit() || start < 0 || end < start || end > state.text().length()) {
            return;
        }
        if (state.html() == null) {
            // Example: "abc" with 1..2 replaced by "XY" becomes "aXYc" with the caret at 3.
            String next = state.text().substring(0, start) + replacement
                    + state.text().substring(end);
            setState(new Snapshot(next, null, start + replacement.length(),
                    start + replacement.length()), true);
        } else if (editor.isReady()) {
            // The editor applies the change itself; state catches up later through the next
            // snapshot in applyResult.
            changePending = true;
            editor.replaceText(replacement, start, end, () -> {
                changePending = false;
            });
        } else {
            // Without a ready editor the HTML is edited directly and text re-extracted from it.
            String html = HtmlText.replaceRange(state.html(), replacement, start, end, false);
            setState(new Snapshot(HtmlText.extractText(html), html,
                    start + replacement.length(), start + replacement.length()), true);
        }
    }

    /**
     * An empty document with no image references is replaced outright and the caret placed at its
     * end.
     */
    private void replaceRangeHtml(String content, int start, int end) {
        if (getText().isBlank() && (state.html() == null
                || !HtmlSanitizer.hasImageReferences(state.html()))) {
            setHtmlSource(content);
            setCaretPosition(getText().length());
            return;
        }
        if (editor.isReady()) {
            replacing = true;
            changePending = true;
            editor.insertHtml(content, start, end, () -> {
                changePending = false;
                replacing = false;
            });
            return;
        }
        // Fallback merge without the editor: the fragment is spliced into the current HTML, or
        // into plain text converted to an HTML document, and each style element of the fragment is
        // copied into the merged head.
        var middle = Jsoup.parse(content);
        var document = org.jsoup.Jsoup.parse(HtmlText.replaceRange(
                state.html() == null ? HtmlText.toHtmlDocument(getText()) : state.html(),
                content, start, end, true));
        for (var style : middle.select("style")) {
            document.head().appendChild(style.clone());
        }
        // Disabling jsoup pretty printing keeps it from adding indentation whitespace that would
        // change the extracted text.
        document.outputSettings().prettyPrint(false);
        String safe = HtmlSanitizer.sanitizeHtmlForReply(document.outerHtml(), true);
        // Caret goes after the inserted text, capped at the new text length in case sanitizing
        // removed content.
        int caret = Math.min(HtmlText.extractText(safe).length(),
                start + HtmlText.extractText(content).length());
        setState(new Snapshot(HtmlText.extractText(safe), safe, caret, caret), true);
    }

    private void applyResult(ComposeEditor.Snapshot result) {
        // Results for an older load request, or arriving after dispose, are dropped.
        if (disposed || result.version() != requestCounter) {
            return;
        }

        selectedHtml = result.selectedHtml();
        selectionCollapsed = result.collapsed();

        String resultHtml = state.html();
        String resultText = result.text();
        if (result.html() != null) {
            // Plain content switches to HTML only if the editor output contains a formatting tag
            // or an HTML insert is in progress, so typing plain text keeps html null; once HTML,
            // it stays HTML.
            String candidate = result.html();
            resultHtml = state.html() != null || replacing
                    || HTML_TAG_PATTERN.matcher(candidate).find()
                    ? candidate : null;
        }
        // Offsets from the editor are clamped into the new text.
        int start = Math.min(resultText.length(), result.start());
        int end = Math.min(resultText.length(), result.end());
        // No render here, because the editor already shows this content.
        setState(new Snapshot(resultText, resultHtml, start, end), false);
    }

    private void setState(Snapshot next, boolean render) {
        // Only text or HTML changes count; selection-only updates replace state without touching
        // history, revision or the document.
        boolean changed = !state.text().equals(next.text())
                || !Objects.equals(state.html(), next.html());
        if (changed) {
            undoStack.addLast(state);
            trimHistory(undoStack);
            // A new change invalidates redo, as in common undo models.
            redoStack.clear();
            revision++;
        }
        state = next;
        if (changed) {
            syncDocument();
        }
        if (render) {
            renderEditor();
        }
    }

    private void syncDocument() {
        // Replaced as a whole; listeners see a remove and an insert rather than a minimal diff.
        try {
            document.remove(0, document.getLength());
            document.insertString(0, state.text(), null);
            if (state.text().isEmpty()) {
                // Fires document events even when the new text is empty.
                document.insertString(0, " ", null);
                document.remove(0, 1);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void renderEditor() {
        if (disposed) {
            return;
        }
        // Plain text is converted to an HTML document for the editor; the pre-increment
        // invalidates any snapshot still in flight for an earlier load.
        editor.load(state.html() == null ? HtmlText.toHtmlDocument(state.text()) : state.html(),
                ++requestCounter, state.selectionStart(), state.selectionEnd(),
                editable && isEnabled());
    }

    /**
     * Drops the oldest entries while over 100 entries or the character cap, but never the last
     * remaining one. Example: after a push to 101 entries one oldest snapshot is removed; a single
     * snapshot above the cap is kept.
     */
    private static void trimHistory(ArrayDeque<Snapshot> history) {
        long bytes = 0;
        for (var snapshot : history) {
            bytes += snapshot.text().length()
                    + (snapshot.html() == null ? 0 : snapshot.html().length());
        }
        while (history.size() > 1
                && (history.size() > MAX_HISTORY_SIZE || bytes > MAX_HISTORY_BYTES)) {
            var removed = history.removeFirst();
            bytes -= removed.text().length()
                    + (removed.html() == null ? 0 : removed.html().length());
        }
    }

    void undo() {
        // Queued so typing not yet captured from the editor is in state before it is pushed onto
        // the redo stack.
        queueEdit(() -> moveHistory(undoStack, redoStack));
    }

    void redo() {
        queueEdit(() -> moveHistory(redoStack, undoStack));
    }

    /**
     * Unlike setState, the opposite stack is not cleared, so undo and redo can alternate; bumping
     * revision also makes any running import discard its result.
     */
    private void moveHistory(ArrayDeque<Snapshot> source, ArrayDeque<Snapshot> target) {
        if (!canEdit() || source.isEmpty()) {
            return;
        }
        target.addLast(state);
        trimHistory(target);
        state = source.removeLast();
        ++revision;
        syncDocument();
        renderEditor();
    }

    void clearHistory() {
        // The current state is kept; only the ability to step back or forward is lost.
        undoStack.clear();
        redoStack.clear();
    }

    int getSelectionStart() {
        return state.selectionStart();
    }

    int getSelectionEnd() {
        return state.selectionEnd();
    }

    String getSelectedText() {
        // Returns null, not an empty string, when the selection is collapsed.
        return state.selectionStart() == state.selectionEnd()
                ? null : state.text().substring(state.selectionStart(), state.selectionEnd());
    }

    /**
     * Offsets are clamped into the text, and end is never before start. Example: with 10 chars,
     * setSelection(12, 3) gives 10..10. selectedHtml is cleared because it belonged to the previous
     * selection.
     */
    void setSelection(int start, int end) {
        int safeStart = Math.max(0, Math.min(start, getText().length()));
        int safeEnd = Math.max(safeStart, Math.min(end, getText().length()));
        state = new Snapshot(state.text(), state.html(), safeStart, safeEnd);
        selectionCollapsed = safeStart == safeEnd;
        selectedHtml = null;
        editor.select(safeStart, safeEnd);
    }

    void selectAll() {
        setSelection(0, getText().length());
        // Also selects in the editor directly, in addition to the offset-based select done by
        // setSelection.
        editor.selectAll();
    }

    void setCaretPosition(int position) {
        setSelection(position, position);
    }

    @Override
    public boolean requestFocusInWindow() {
        return editor.requestFocusInWindow();
    }

    void copy() {
        // Queued so selectionCollapsed and selectedHtml come from a fresh snapshot.
        queueEdit(RichTextEditor.this::copyToClipboard);
    }

    void cut() {
        queueEdit(() -> {
            if (selectionCollapsed || !canEdit()) {
                return;
            }
            copyToClipboard();
            // The editor cut keeps formatting consistent; without a ready editor the range is
            // removed by offsets.
            if (editor.isReady()) {
                editor.cut();
            } else {
                replaceRange("", state.selectionStart(), state.selectionEnd());
            }
        });
    }

    /**
     * selectionCollapsed and selectedHtml come from the last editor snapshot. When HTML for the
     * selection is known, both HTML and plain text are offered.
     */
    private void copyToClipboard() {
        String selected = getSelectedText();
        if (selectionCollapsed) {
            return;
        }
        String plain = selected == null ? "" : selected;
        String html = selectedHtml;
        Transferable transferable = html == null
                ? new StringSelection(plain)
                : new Transferable() {
                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{DataFlavor.selectionHtmlFlavor,
                                DataFlavor.stringFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return flavor.equals(DataFlavor.selectionHtmlFlavor)
                                || flavor.equals(DataFlavor.stringFlavor);
                    }

                    @Override
                    public Object getTransferData(DataFlavor flavor)
                            throws UnsupportedFlavorException {
                        if (!isDataFlavorSupported(flavor)) {
                            throw new UnsupportedFlavorException(flavor);
                        }
                        // The same pair is returned each time, HTML for the HTML flavor and plain
                        // text for the string flavor.
                        return flavor.equals(DataFlavor.stringFlavor) ? plain : html;
                    }
                };
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }

    /**
     * Prefers the standard selection, fragment and whole-document HTML flavors in that order, then
     * any textual text/html flavor the source offers.
     */
    private static DataFlavor findHtmlFlavor(Transferable transferable) {
        if (transferable == null) {
            return null;
        }
        for (var candidate : new DataFlavor[]{
                DataFlavor.selectionHtmlFlavor,
                DataFlavor.fragmentHtmlFlavor,
                DataFlavor.allHtmlFlavor
        }) {
            if (transferable.isDataFlavorSupported(candidate)) {
                return candidate;
            }
        }
        for (var flavor : transferable.getTransferDataFlavors()) {
            if (flavor.isMimeTypeEqual("text/html") && flavor.isFlavorTextType()) {
                return flavor;
            }
        }
        return null;
    }

    private Transferable readClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    }

    void paste() {
        pasteClipboard(false);
    }

    private void pastePlain() {
        pasteClipboard(true);
    }

    private void pasteClipboard(boolean plainTextOnly) {
        // Checked here and again inside importTransferable, since the state may change before the
        // queued task runs.
        if (!canEdit() || !isEnabled()) {
            return;
        }
        queueEdit(() -> {
            try {
                importTransferable(readClipboard(), plainTextOnly);
            } catch (IllegalStateException e) {
                errorHandler.accept(Messages.get("compose.html.clipboard-failed"));
            }
        });
    }

    /**
     * Reads up to 4 Mi characters; a chunk that would exceed the limit fails the whole read and
     * nothing partial is returned. A null transferable is reported as an IOException.
     */
    private static String readTransferText(Transferable transferable, DataFlavor flavor)
            throws IOException, UnsupportedFlavorException {
        if (transferable == null) {
            throw new IOException(Messages.get("compose.html.clipboard-failed"));
        }
        try (var reader = flavor.getReaderForText(transferable)) {
            var value = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                if (value.length() + read > 4 * 1024 * 1024) {
                    throw new IOException(Messages.get("compose.html.invalid"));
                }
                value.append(buffer, 0, read);
            }
            return value.toString();
        }
    }

    /**
     * Order of precedence: files or images, then HTML, then plain text; the plain-only flag skips
     * the first two. Returns true once an import has started, not when it finishes.
     */
    boolean importTransferable(Transferable transferable, boolean plainTextOnly) {
        if (!canEdit() || !isEnabled() || transferable == null) {
            return false;
        }
        try {
            if (!plainTextOnly && (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                    || transferable.isDataFlavorSupported(DataFlavor.imageFlavor))) {
                // Passes the full current document as HTML so the loader works against it.
                String html = state.html() == null
                        ? HtmlText.toHtmlDocument(getText()) : state.html();
                importAsync(() -> ClipboardHtml.pasteToHtml(transferable, html),
                        false, "compose.image.failed");
                return true;
            }
            DataFlavor htmlFlavor = plainTextOnly ? null : findHtmlFlavor(transferable);
            String raw = readTransferText(transferable,
                    htmlFlavor == null ? DataFlavor.stringFlavor : htmlFlavor);
            if (htmlFlavor == null) {
                // Plain text is inserted synchronously over the selection and the status cleared.
                replaceRange(raw, state.selectionStart(), state.selectionEnd());
                errorHandler.accept("");
            } else {
                importAsync(() -> HtmlCleaner.absolutize(raw, ""),
                        false, "compose.html.import-failed");
            }
            return true;
        } catch (IOException | UnsupportedFlavorException | IllegalStateException e) {
            errorHandler.accept(Messages.get("compose.html.clipboard-failed"));
            return false;
        }
    }

    /**
     * Treats clipboard text as HTML source, or with fetchArticle as input to
     * HtmlCleaner.fetchArticle, and replaces the whole document.
     */
    private void pasteSourceText(boolean fetchArticle) {
        if (!canEdit() || !isEnabled()) {
            return;
        }
        queueEdit(() -> {
            try {
                String source = readTransferText(readClipboard(), DataFlavor.stringFlavor);
                // Written on the worker thread and read later on the event thread in the success
                // supplier, hence the atomic.
                var partial = new java.util.concurrent.atomic.AtomicBoolean();
                runImport(() -> {
                    if (!fetchArticle) {
                        return HtmlCleaner.absolutize(source, "");
                    }
                    var result = HtmlCleaner.fetchArticle(source);
                    partial.set(result.truncated());
                    return result.html();
                }, true, "compose.html.import-failed",
                        () -> partial.get()
                                ? Messages.get("compose.html.import-partial") : "");
            } catch (IOException | UnsupportedFlavorException | IllegalStateException e) {
                errorHandler.accept(Messages.get("compose.html.clipboard-failed"));
            }
        });
    }

    private void importAsync(java.util.concurrent.Callable<String> loader,
                             boolean replaceWholeDocument, String failureMessage) {
        runImport(loader, replaceWholeDocument, failureMessage, () -> "");
    }

    /**
     * Selection and revision are captured at start; the result is applied at those offsets only if
     * no edit changed the content meanwhile.
     */
    private void runImport(java.util.concurrent.Callable<String> loader,
                           boolean replaceWholeDocument, String failureMessage,
                           java.util.function.Supplier<String> success) {
        if (worker != null || disposed) {
            return;
        }
        long versionAtStart = revision;
        int start = state.selectionStart();
        int end = state.selectionEnd();
        errorHandler.accept(Messages.get("compose.html.importing"));
        worker = new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                return loader.call();
            }

            @Override
            protected void done() {
                // Cleared first so a new import can start even when this result is discarded.
                worker = null;
                if (disposed || !isDisplayable() || isCancelled()) {
                    return;
                }
                // Queued so the result is applied on top of the latest editor content.
                queueEdit(() -> {
                    try {
                        // get rethrows a loader failure as ExecutionException, which the catch
                        // below reports with failureMessage.
                        String clean = get();
                        if (revision != versionAtStart || !canEdit()) {
                            errorHandler.accept(Messages.get("compose.html.changed"));
                            return;
                        }
                        if (replaceWholeDocument) {
                            setHtmlSource(clean);
                        } else {
                            replaceRangeHtml(clean, start, end);
                        }
                        errorHandler.accept(success.get());
                        requestFocusInWindow();
                    } catch (Exception e) {
                        errorHandler.accept(Messages.get(failureMessage));
                    }
                });
            }
        };
        worker.execute();
    }

    /**
     * True while an import, a snapshot request or an editor-side change is still outstanding.
     */
    boolean isBusy() {
        return worker != null || loading || changePending;
    }

    void dispose() {
        disposed = true;
        if (worker != null) {
            // done still runs after cancel, but returns early on isCancelled.
            worker.cancel(true);
        }
        editor.dispose();
        undoStack.clear();
        redoStack.clear();
        deferredEdits.clear();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Deferred so a panel that is removed and re-added in the same event is not disposed.
        SwingUtilities.invokeLater(() -> {
            if (!isDisplayable()) {
                dispose();
            }
        });
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return new Dimension(UiStyles.scale(600), UiStyles.scale(400));
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
                                          int direction) {
        return UiStyles.scale(20);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
                                           int direction) {
        // One page minus one unit, at least 1; with a 500-pixel view and a 20-pixel unit the jump
        // is 480.
        return Math.max(1, visibleRect.height - UiStyles.scale(20));
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking both sizes makes the panel fill the viewport, so an enclosing scroll pane never
        // scrolls the panel itself.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return true;
    }
}
