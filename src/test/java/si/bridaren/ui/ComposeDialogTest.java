/*
 * Drives the real ComposeDialog under a display and skips when headless. The helpers poll Swing
 * state on the event thread until a condition holds, search component trees by type and tooltip,
 * open a dialog once ChromiumManager is ready, and click Send while a CompletableFuture captures
 * what the send listener receives. The draft test attaches a file through the file chooser, pastes
 * HTML into the RichTextEditor, waits for the autosave in LocalMailCache, then reopens the draft
 * in a second dialog and sends it. The reply test checks that a plain-text original is quoted
 * under its headers.
 */
package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import si.bridaren.config.LocalMailCache;
import si.bridaren.config.LocalMailCache.ComposeDraft;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

/** The composer under a display; its editor is the shared Chromium. */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
class ComposeDialogTest {
    /**
     * Resolved once so both tests build their dialogs with the same theme.
     */
    private static final Theme THEME = Theme.resolve("dark", "blue");

    /**
     * Keeps only the listener arguments the tests assert on; bcc, sender, schedule and encryption
     * arguments are dropped.
     */
    record Sent(String to, String cc, String subject, String body, String html, List<si.bridaren.mail.Attachment> files) {
    }

    /**
     * Evaluates the supplier on the event dispatch thread every 200 ms and returns the first value
     * that is neither null nor Boolean.FALSE, so it serves both for lookups and for boolean
     * conditions; after 60 seconds it fails with AssertionError.
     */
    static <T> T await(Supplier<T> value) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < deadline) {
            // The one-element array carries the value out of the lambda, which cannot assign a
            // local variable.
            Object[] box = new Object[1];
            SwingUtilities.invokeAndWait(() -> box[0] = value.get());
            @SuppressWarnings("unchecked") T result = (T) box[0];
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(200);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search for the first component of the given type whose tooltip equals tip, or
     * with any tooltip when tip is null; the cast to JComponent means a tip can only be given for
     * JComponent types.
     */
    static <T extends Component> T find(Component root, Class<T> type, String tip) {
        if (type.isInstance(root) && (tip == null || tip.equals(((javax.swing.JComponent) root).getToolTipText())))
            return type.cast(root);
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, tip);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ComposeDialog open(Supplier<ComposeDialog> create, CompletableFuture<Sent> sent) throws Exception {
        // Waits up to 240 seconds for ChromiumManager to be ready before any dialog is built,
        // since the editor runs on it.
        ChromiumManager.initialize().get(240, TimeUnit.SECONDS);
        ComposeDialog[] dialog = new ComposeDialog[1];
        // Creation and listener wiring happen on the event thread, and the listener completes the
        // future with the fields kept in Sent.
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = create.get();
            dialog[0].setSendListener((to, cc, bcc, subject, body, files, fromId, from, name, at, encrypt, html) ->
                    sent.complete(new Sent(to, cc, subject, body, html, files)));
        });
        // invokeLater does not wait for setVisible to return; await then polls until the dialog is
        // showing.
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        await(() -> dialog[0].isShowing());
        return dialog[0];
    }

    static Sent send(ComposeDialog dialog, CompletableFuture<Sent> sent) throws Exception {
        // The Send button is matched by its localised text, so the lookup follows the current
        // Messages language.
        AbstractButton button = await(() -> {
            for (Component c : allButtons(dialog)) {
                if (c instanceof AbstractButton b && Messages.get("compose.send").equals(b.getText())) return b;
            }
            return null;
        });
        SwingUtilities.invokeLater(button::doClick);
        // Waits up to 60 seconds for the listener to complete the future.
        Sent result = sent.get(60, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> {
            // The listener only captures its arguments, so success is reported back through
            // completeSend before the dialog is disposed.
            dialog.completeSend(true);
            dialog.dispose();
        });
        return result;
    }

    /**
     * Collects every AbstractButton in the tree, nested ones included, in depth-first order.
     */
    static List<Component> allButtons(Component root) {
        List<Component> out = new java.util.ArrayList<>();
        if (root instanceof AbstractButton) out.add(root);
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) out.addAll(allButtons(child));
        }
        return out;
    }

    @Test
    void draftAutosavesLoadsBackAndSendsBodiesAndAttachment(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        LocalMailCache cache = new LocalMailCache(dir.resolve("cache.sqlite3"));
        Path file = Files.write(dir.resolve("report.txt"), "numbers".getBytes());
        // The first dialog is never sent, so this future is never completed.
        CompletableFuture<Sent> unused = new CompletableFuture<>();
        ComposeDialog first = open(() -> {
            ComposeDialog dialog = new ComposeDialog(null, THEME, cache, "draft-1");
            dialog.prefill("bob@example.org", List.of("cc@example.org"), null, "Report", "");
            return dialog;
        }, unused);
        // Attach through the button and its file chooser, as the user does.
        AbstractButton attach = await(() -> find(first, AbstractButton.class, Messages.get("compose.attach")));
        // doClick is queued rather than awaited so the test thread can go on to find the chooser
        // it opens among the showing windows.
        SwingUtilities.invokeLater(attach::doClick);
        JFileChooser chooser = await(() -> {
            for (Window window : Window.getWindows()) {
                JFileChooser found = window.isShowing() ? find(window, JFileChooser.class, null) : null;
                if (found != null) return found;
            }
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            // approveSelection accepts the chosen file as the approve button would.
            chooser.approveSelection();
        });
        // Paste HTML into the editor, which makes the body rich text.
        RichTextEditor editor = await(() -> find(first, RichTextEditor.class, null));
        // A transferable with one HTML string flavor, the form a rich text paste takes.
        Transferable html = new Transferable() {
            final DataFlavor flavor = new DataFlavor("text/html;class=java.lang.String");
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{flavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return flavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return "<p>Hello <b>Bob</b></p>"; }
        };
        // Retried until canEdit is true and the import returns true; await counts a false result
        // as not ready yet.
        await(() -> editor.canEdit() && editor.importTransferable(html, false));
        // Polls the cache until the autosaved draft holds both the attachment and HTML, which
        // shows the autosave ran after both edits.
        ComposeDraft draft = await(() -> {
            try {
                ComposeDraft saved = cache.loadDraft("draft-1");
                return saved != null && !saved.attachments().isEmpty() && saved.bodyHtml() != null ? saved : null;
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        SwingUtilities.invokeAndWait(first::dispose);

        CompletableFuture<Sent> sent = new CompletableFuture<>();
        ComposeDialog second = open(() -> {
            ComposeDialog dialog = new ComposeDialog(null, THEME, cache, "draft-1");
            // The second dialog has the same draft id and is filled only from the saved draft, so
            // everything sent below came through the cache.
            dialog.loadDraft(draft);
            return dialog;
        }, sent);
        Sent result = send(second, sent);
        // The prefilled address, the single cc address and the subject come back as the to, cc and
        // subject strings.
        assertEquals(List.of("bob@example.org", "cc@example.org", "Report"), List.of(result.to(), result.cc(), result.subject()));
        // The plain body holds the pasted text with its markup dropped, while the HTML body keeps
        // the bold tag.
        assertEquals("Hello Bob", result.body().strip());
        assertTrue(result.html().contains("<b>Bob</b>"), result.html());
        assertEquals("report.txt", result.files().get(0).fileName());
        // The sent attachment carries the chosen file's name and content bytes.
        assertArrayEquals("numbers".getBytes(), result.files().get(0).data());
    }

    @Test
    void replyQuotesTheOriginalUnderItsHeaders() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The original is plain text with CRLF line breaks; the quoted form checked below has LF
        // lines each prefixed with "> ".
        MailMessage original = MessageView2Test.parse("text/plain", "First line\r\nSecond line");
        CompletableFuture<Sent> sent = new CompletableFuture<>();
        // This constructor builds a reply to the original, with its plain body as the text to
        // quote.
        ComposeDialog reply = open(() -> new ComposeDialog(null, THEME, original, null, original.plainBody()), sent);
        Sent result = send(reply, sent);
        // The reply goes to the original sender, and its subject is the compose.re-prefix pattern
        // applied to the original subject.
        assertEquals(List.of("ana@example.org", Messages.get("compose.re-prefix", "Hello")),
                List.of(result.to(), result.subject()));
        assertTrue(result.body().contains("Ana Novak <ana@example.org>"), result.body());
        assertTrue(result.body().contains("> First line\n> Second line"), result.body());
    }
}
