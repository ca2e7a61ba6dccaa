/*
 * Embeds a Chromium browser in a Swing panel and turns it into a rich-text compose editor driven
 * through the DevTools protocol. load sanitizes the source HTML, stamps it with a version and
 * theme styles, and stores it as bytes that BytesResourceHandler serves from a per-instance URL
 * ending in that version. Once the main frame finishes loading, the load handler enables the
 * Runtime domain, registers a binding and injects editorScript, which exposes
 * window.__bridarenEditor and reports each input or selection change as a JSON snapshot.
 * applySnapshot drops stale or out-of-order snapshots and forwards the rest to onSnapshot;
 * commands reach the page through evaluate. Asynchronous results are moved onto the Swing thread,
 * and each continuation first checks alive, and in load callbacks the version, because dispose or
 * a newer load may have run meanwhile.
 */
package si.bridaren.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.SwingChromiumBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefCallback;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefResourceReadCallback;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefCookieAccessFilter;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefDownloadHandlerAdapter;
import org.cef.handler.CefFocusHandler;
import org.cef.handler.CefFocusHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import si.bridaren.mail.HtmlSanitizer;

final class ComposeEditor extends JPanel {

    /**
     * One report from the page. version is the document it belongs to; html is the full document
     * or null when unchanged or not requested; text is the page's plain-text projection, and start
     * and end are offsets into it with start never above end; selectedHtml is set only for a
     * non-collapsed selection.
     */
    record Snapshot(long version, String html, String text, int start, int end,
                    String selectedHtml, boolean collapsed) {}

    /**
     * Name of the Runtime binding added on each load. The page calls
     * window.__bridarenComposeSnapshot with a JSON string, and the listener added in
     * onAfterCreated accepts Runtime.bindingCalled events only when they carry this name.
     */
    private static final String bindingName = "__bridarenComposeSnapshot";

    /**
     * Sent as a response header with the editor page by BytesResourceHandler. It permits images
     * only from data: URLs and styles only inline, and denies other fetches, frames, objects,
     * fonts, media and form targets.
     */
    private static final String contentSecurityPolicy =
            "default-src 'none'; script-src 'none'; connect-src 'none'; "
                    + "img-src data:; style-src 'unsafe-inline'; font-src 'none'; "
                    + "media-src 'none'; frame-src 'none'; object-src 'none'; "
                    + "base-uri 'none'; form-action 'none'; sandbox allow-same-origin allow-scripts";

    /**
     * The random segment makes each editor's URL distinct. editorUrl appends the version, so a
     * page left over from an earlier load never matches isEditorUrl. Requests for this URL are
     * answered from htmlBytes and never leave the process.
     */
    private final String baseUrl = "https://compose.bridaren.invalid/" + UUID.randomUUID() + "/";
    private final Theme theme;
    private final Consumer<Snapshot> onSnapshot;
    private final Runnable onUnavailable;
    /**
     * Completed by onBeforeClose once the browser closes, or by dispose when no browser was ever
     * created.
     */
    private final CompletableFuture<Void> closedFuture = new CompletableFuture<>();
    private CefClient client;
    private CefBrowser browser;
    /**
     * The page bytes served for the current version. They are volatile because CEF resource
     * callbacks read them, and those callbacks may run off the Swing thread.
     */
    private volatile byte[] htmlBytes = new byte[0];
    /**
     * Version of the loaded document. It is part of the URL, stamped on the html element, and
     * compared against every snapshot and every load continuation.
     */
    private volatile long version;
    private volatile boolean alive = true;
    /**
     * True only after the editor script has been injected and the restore step has finished for
     * the current version. load resets it, so commands are skipped until the new page is set up.
     */
    private boolean ready;
    private boolean editable = true;
    /**
     * Records a focus request made before the browser existed, together with the component that
     * held focus at that moment, so focus can be handed to the browser once it is created.
     */
    private boolean focusRequested;
    private Component focusBeforeRequest;
    private Font font = UiStyles.createFont("SansSerif", Font.PLAIN, 14);
    /**
     * The last full HTML seen, used to report an unchanged document as null.
     */
    private String lastHtml;
    /**
     * Highest snapshot sequence accepted for this version. load resets it to 0 because the
     * injected page starts its counter again and its first snapshot is 1.
     */
    private long lastSequence;
    /**
     * Selection offsets to restore after each load. They are kept even while the page is not
     * ready.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Callbacks that requestSnapshot queued before the page was ready. The load handler replays
     * them through requestSnapshot, and fail runs them directly.
     */
    private final java.util.List<Runnable> pendingActions = new java.util.ArrayList<>();

    ComposeEditor(Theme theme, Consumer<Snapshot> onSnapshot, Runnable onUnavailable) {
        super(new BorderLayout());
        this.theme = theme;
        this.onSnapshot = onSnapshot;
        this.onUnavailable = onUnavailable;

        setBackground(theme.fieldBackground);
        setFocusable(true);
        // A pending focus request is dropped only when focus moves to a component outside this
        // panel. A null opposite component, for example when the window loses focus, keeps the
        // request.
        addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                Component opposite = event.getOppositeComponent();
                if (opposite != null && !SwingUtilities.isDescendingFrom(opposite, ComposeEditor.this)) {
                    clearFocusRequest();
                }
            }
        });

        ChromiumManager.track(this::dispose, closedFuture);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The browser is created lazily, the first time the panel becomes displayable. This is
        // skipped in headless mode, after a browser or client already exists, and after dispose.
        if (GraphicsEnvironment.isHeadless() || browser != null || client != null || !alive) {
            return;
        }
        ChromiumManager.initialize().whenComplete((app, error) -> SwingUtilities.invokeLater(() -> {
            // Checked again on the Swing thread, because dispose or an earlier completion may have
            // run between initialize finishing and this task running.
            if (!alive || client != null) {
                return;
            }
            if (error != null) {
                fail();
                return;
            }
            try {
                client = app.createClient();
                registerHandlers();
                // The browser starts on about:blank. The editor URL is loaded from onAfterCreated,
                // once the DevTools client exists to receive binding events.
                SwingChromiumBrowser swingBrowser = new SwingChromiumBrowser(client, "about:blank");
                swingBrowser.useEditableKeyboard();
                browser = swingBrowser;
                JComponent editor = (JComponent) browser.getUIComponent();
                // The browser component reuses this panel's key bindings, actions, popup menu and
                // transfer handler, so shortcuts and clipboard handling installed on the panel
                // keep working while the browser has focus.
                editor.setInputMap(JComponent.WHEN_FOCUSED, getInputMap(JComponent.WHEN_FOCUSED));
                editor.setActionMap(getActionMap());
                editor.setComponentPopupMenu(getComponentPopupMenu());
                editor.setTransferHandler(getTransferHandler());
                editor.addFocusListener(new java.awt.event.FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent event) {
                        if (isReady()) {
                            // Page focus is forwarded only when ready, because
                            // window.__bridarenEditor exists only after injection.
                            evaluate("window.__bridarenEditor.focus()");
                        }
                    }
                });
                // Wheel events are forwarded to the page through DevTools so scrolling works in the editor.
                editor.addMouseWheelListener(event -> {
                    JsonObject parameters = new JsonObject();
                    parameters.addProperty("type", "mouseWheel");
                    parameters.addProperty("x", event.getX());
                    parameters.addProperty("y", event.getY());
                    // Shift turns vertical wheel rotation into horizontal scrolling, and each unit
                    // of rotation becomes 40 pixels. For example, a rotation of 1.5 with Shift
                    // down sends deltaX 60 and deltaY 0.
                    parameters.addProperty("deltaX", event.isShiftDown()
                            ? event.getPreciseWheelRotation() * 40.0 : 0.0);
                    parameters.addProperty("deltaY", event.isShiftDown()
                            ? 0.0 : event.getPreciseWheelRotation() * 40.0);
                    browser.getDevToolsClient().executeDevToolsMethod(
                            "Input.dispatchMouseEvent", parameters.toString());
                    event.consume();
                });
                add(editor, BorderLayout.CENTER);
                revalidate();
                browser.createImmediately();
                // focusBrowser moves focus only while the earlier requestFocusInWindow still
                // stands.
                focusBrowser(editor);
            } catch (RuntimeException | LinkageError ex) {
                fail();
            }
        }));
    }

    /**
     * Prepares a new page and makes it current. Resetting ready, lastHtml and lastSequence first
     * makes applySnapshot and the load callbacks ignore anything still arriving from the previous
     * page. Without a browser, only htmlBytes is stored, and onAfterCreated loads it later.
     */
    void load(String sourceHtml, long version, int start, int end, boolean editable) {
        this.version = version;
        selectionStart = start;
        selectionEnd = end;
        this.editable = editable;
        ready = false;
        lastHtml = null;
        lastSequence = 0;
        Document document = Jsoup.parse(HtmlSanitizer.sanitizeHtmlForReply(sourceHtml, true));
        // Source markup must not carry these markers. Elements marked data-bridaren-editor-ui are
        // deleted from every snapshot, and data-bridaren-version is what snapshots are matched
        // against.
        document.select("[contenteditable], [data-bridaren-editor-ui], [data-bridaren-version]")
                .forEach(element -> element.removeAttr("contenteditable")
                        .removeAttr("data-bridaren-editor-ui")
                        .removeAttr("data-bridaren-version"));
        StringBuilder backgrounds = new StringBuilder();
        int backgroundIndex = 0;
        // The content policy permits images only from data: URLs, so only such background
        // attributes are turned into numbered CSS rules. For example, the second matching element
        // gets id 2 and the rule
        // [data-bridaren-editor-background="2"]{background-image:url("data:...")}.
        for (Element element : document.select("[background]")) {
            String source = element.attr("background");
            if (!MessageView.isImageDataUrl(source)) {
                continue;
            }
            String id = Integer.toString(++backgroundIndex);
            element.attr("data-bridaren-editor-background", id);
            backgrounds.append("[data-bridaren-editor-background=\"").append(id)
                    .append("\"]{background-image:url(\"").append(source).append("\")}");
        }
        // The background style element is added only when at least one data: URL was converted.
        if (!backgrounds.isEmpty()) {
            document.head().appendElement("style")
                    .attr("data-bridaren-editor-ui", "true")
                    .appendChild(new DataNode(backgrounds.toString()));
        }
        // The script reads this value through dataset.bridarenVersion into every snapshot, and
        // applySnapshot discards snapshots whose version differs.
        document.selectFirst("html").attr("data-bridaren-version", Long.toString(version));
        // Prepended so that the charset declaration is the first element in head. It matches the
        // UTF-8 bytes and the Content-Type header.
        document.head().prependElement("meta")
                .attr("charset", StandardCharsets.UTF_8.name())
                .attr("data-bridaren-editor-ui", "true");
        // %% produces a literal percent sign under formatted. The placeholders take, in order:
        // field background, text colour, font size, caret twice, separator and text for the
        // selection, field background for the scrollbar track, and border for the thumb. The size
        // comes from the current font, so applyFont only takes effect at the next load.
        document.head().appendElement("style")
                .attr("data-bridaren-editor-ui", "true")
                .appendChild(new DataNode("""
                        html { min-height:100%%; background:%s; color:%s; }
                        body { min-height:calc(100vh - 24px); margin:12px; outline:none;
                               font-family:sans-serif; font-size:%spx; overflow-wrap:anywhere; }
                        body { caret-color:%s !important; }
                        body * { caret-color:currentColor !important; user-select:text !important;
                                 -webkit-user-select:text !important; }
                        a { color:%s; } img { max-width:100%%; height:auto; }
                        ::selection { background:%s; color:%s; }
                        ::-webkit-scrollbar { width:10px; height:10px; }
                        ::-webkit-scrollbar-track { background:%s; }
                        ::-webkit-scrollbar-thumb { background:%s; border-radius:6px; }
                        """.formatted(toHex(theme.fieldBackground), toHex(theme.text),
                        font.getSize(), toHex(theme.caret), toHex(theme.caret),
                        toHex(theme.separator), toHex(theme.text), toHex(theme.fieldBackground),
                        toHex(theme.border))));
        // In dark themes every body element gets a transparent background and the theme text and
        // border colours with !important, overriding inline colours in the message, while links
        // take the caret colour.
        if (theme.dark) {
            document.head().appendElement("style")
                    .attr("data-bridaren-editor-ui", "true")
                    .appendChild(new DataNode("body,body *{background-color:transparent!important;"
                            + "color:" + toHex(theme.text)
                            + "!important;border-color:" + toHex(theme.border)
                            + "!important;}body{background-color:" + toHex(theme.fieldBackground)
                            + "!important;}a,a *{color:" + toHex(theme.caret)
                            + "!important;}"));
        }
        // Without pretty printing, serialization keeps the parsed whitespace instead of adding
        // indentation and line breaks, which would otherwise turn into new text nodes in the page.
        document.outputSettings().prettyPrint(false);
        htmlBytes = document.outerHtml().getBytes(StandardCharsets.UTF_8);
        if (browser != null) {
            // The version is part of the URL, so this navigation always targets a new address,
            // which the request handler admits.
            browser.loadURL(editorUrl());
        }
    }

    private String editorUrl() {
        // For example, version 7 yields baseUrl followed by "7".
        return baseUrl + version;
    }

    private boolean isEditorUrl(String url) {
        // Returns false after dispose, so every handler that consults it rejects all requests from
        // then on.
        return alive && editorUrl().equals(url);
    }

    boolean isReady() {
        return alive && ready;
    }

    void applyFont(Font selectedFont) {
        // Only stored; load reads it when building the theme style.
        font = selectedFont;
    }

    void selectAll() {
        if (isReady()) {
            evaluate("window.__bridarenEditor.selectAll()");
        }
    }

    /**
     * In the page, cut deletes the selection with execCommand('delete') and emits a snapshot
     * through the binding. It does not copy to the clipboard, and its return value is not applied
     * here.
     */
    void cut() {
        if (isReady()) {
            evaluate("window.__bridarenEditor.cut()");
        }
    }

    /**
     * Offsets count characters of the page's text projection. Text nodes contribute their data, a
     * br always adds a line break, and a block element adds one before and after itself unless the
     * text is empty or already ends in one. The trailing implicit break is then dropped. For
     * example, <p>a</p><p>b</p> projects to "a\nb", so offset 2 is just before b.
     */
    void select(int start, int end) {
        selectionStart = start;
        selectionEnd = end;
        if (isReady()) {
            evaluate("window.__bridarenEditor.select(" + start + "," + end + ")");
        }
    }

    void setEditable(boolean editable) {
        // Stored first so the restore step after a later load applies it. The page starts with
        // contentEditable false until this value is restored.
        this.editable = editable;
        if (isReady()) {
            evaluate("window.__bridarenEditor.editable(" + editable + ")");
        }
    }

    /**
     * Gson turns the text into a JSON string, which is also a valid JavaScript string literal, so
     * quotes and line breaks survive. The page selects start to end, inserts the text with
     * execCommand('insertText') and returns a full snapshot.
     */
    void replaceText(String text, int start, int end, Runnable afterUpdate) {
        runAndApply("window.__bridarenEditor.replace("
                + new com.google.gson.Gson().toJson(text) + "," + start + "," + end + ")",
                afterUpdate);
    }

    /**
     * The page parses the HTML, copies any style elements from its head into the document head,
     * replaces the selection with the body's nodes, and puts the caret after the last inserted
     * node. It reselects start to end first when the current selection is collapsed or differs.
     */
    void insertHtml(String html, int start, int end, Runnable afterUpdate) {
        runAndApply("window.__bridarenEditor.insert("
                + new com.google.gson.Gson().toJson(html) + "," + start + "," + end + ")",
                afterUpdate);
    }

    /**
     * Unlike the simple commands, this does not check ready. Without a browser, evaluate fails, so
     * fail runs. afterUpdate runs after either outcome but not after dispose.
     */
    private void runAndApply(String script, Runnable afterUpdate) {
        evaluate(script).whenComplete((value, error) -> SwingUtilities.invokeLater(() -> {
            if (!alive) {
                return;
            }
            if (error != null || value == null) {
                fail();
            } else {
                applySnapshot(value.getAsJsonObject());
            }
            afterUpdate.run();
        }));
    }

    /**
     * Has three paths. With no browser, the callback runs at once. Before the page is ready, it
     * waits in pendingActions. Otherwise a full snapshot is fetched and applied, and the callback
     * runs whether that succeeded or failed.
     */
    void requestSnapshot(Runnable afterUpdate) {
        if (!alive) {
            return;
        }
        if (browser == null) {
            afterUpdate.run();
            return;
        }
        if (!ready) {
            pendingActions.add(afterUpdate);
            return;
        }
        evaluate("window.__bridarenEditor.snapshot(true)").whenComplete((value, error) ->
                SwingUtilities.invokeLater(() -> {
                    if (!alive) {
                        return;
                    }
                    if (error != null || value == null) {
                        fail();
                    } else {
                        applySnapshot(value.getAsJsonObject());
                    }
                    afterUpdate.run();
                }));
    }

    /**
     * The browser reference is read once so a concurrent dispose cannot swap it mid-call.
     * returnByValue makes Runtime.evaluate return the script's object as JSON under result.value.
     * A thrown script exception shows up as exceptionDetails and fails the future, and so does a
     * reply taking more than 5 seconds. A script returning undefined yields null, which callers
     * treat as failure.
     */
    final CompletableFuture<JsonElement> evaluate(String script) {
        CefBrowser current = browser;
        if (current == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Editor unavailable"));
        }
        JsonObject parameters = new JsonObject();
        parameters.addProperty("expression", script);
        parameters.addProperty("returnByValue", true);
        return current.getDevToolsClient().executeDevToolsMethod("Runtime.evaluate", parameters.toString())
                .orTimeout(5, TimeUnit.SECONDS)
                .thenApply(response -> {
                    JsonObject result = JsonParser.parseString(response).getAsJsonObject();
                    if (result.has("exceptionDetails")) {
                        throw new IllegalStateException("Editor evaluation failed");
                    }
                    return result.getAsJsonObject("result").get("value");
                });
    }

    private void applySnapshot(JsonObject snapshot) {
        // The page sends its version as a string from the dataset, and Gson's getAsLong parses it.
        if (!alive || !snapshot.has("version") || snapshot.get("version").getAsLong() != version) {
            return;
        }
        long sequence = snapshot.get("sequence").getAsLong();
        // Binding events and evaluate results can arrive in either order. replace, for instance,
        // emits sequence n through the binding and returns n + 1; if n + 1 is applied first, n is
        // dropped here.
        if (sequence <= lastSequence) {
            return;
        }
        lastSequence = sequence;
        String text = snapshot.get("text").getAsString();
        String html = snapshot.has("html") ? snapshot.get("html").getAsString() : null;
        // Text or HTML longer than 4194304 characters makes the editor unavailable instead of
        // being forwarded.
        if (text.length() > 4194304
                || html != null && html.length() > 4194304) {
            fail();
            return;
        }
        // Unchanged HTML is reported as null so listeners can skip re-processing it.
        if (html != null) {
            String current = lastHtml;
            // lastHtml is updated before the comparison, so it always holds the newest full HTML
            // even when the snapshot reports null.
            lastHtml = html;
            if (html.equals(current)) {
                html = null;
            }
        }
        onSnapshot.accept(new Snapshot(version, html, text, snapshot.get("start").getAsInt(),
                snapshot.get("end").getAsInt(),
                snapshot.has("selectedHtml") ? snapshot.get("selectedHtml").getAsString() : null,
                snapshot.get("collapsed").getAsBoolean()));
    }

    private void registerHandlers() {
        client.addFocusHandler(new CefFocusHandlerAdapter() {
            private boolean ignoreFocus;

            // Refuses a repeated focus request within the same event cycle.
            @Override
            public boolean onSetFocus(CefBrowser sourceBrowser, CefFocusHandler.FocusSource source) {
                // Returning true cancels the focus change in CEF. The flag clears on the next
                // Swing event, so only requests arriving before then are refused.
                if (ignoreFocus) {
                    return true;
                }
                ignoreFocus = true;
                SwingUtilities.invokeLater(() -> ignoreFocus = false);
                return false;
            }
        });

        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onBeforeBrowse(CefBrowser sourceBrowser, CefFrame frame,
                                          CefRequest request, boolean userGesture, boolean redirect) {
                // Returning true cancels navigation. Only a main-frame navigation to the current
                // editor URL goes through; subframes and any other target are refused.
                return !frame.isMain() || !isEditorUrl(request.getURL());
            }

            @Override
            public boolean onOpenURLFromTab(CefBrowser sourceBrowser, CefFrame sourceFrame,
                                            String url, boolean userGesture) {
                return true;
            }

            @Override
            public CefResourceRequestHandler getResourceRequestHandler(CefBrowser sourceBrowser,
                                                                       CefFrame frame, CefRequest request,
                                                                       boolean isNavigation,
                                                                       boolean isDownload,
                                                                       String initiator,
                                                                       org.cef.misc.BoolRef disable) {
                // Default handling is disabled for everything except data: image URLs. A disabled
                // request proceeds only when getResourceHandler supplies a handler, which happens
                // just for the editor URL.
                disable.set(!MessageView.isImageDataUrl(request.getURL()));
                return new CefResourceRequestHandlerAdapter() {
                    @Override
                    public boolean onBeforeResourceLoad(CefBrowser sourceBrowser, CefFrame frame,
                                                        CefRequest request) {
                        // Returning true cancels the load, so only the editor page and data:
                        // images are fetched.
                        return !isEditorUrl(request.getURL()) && !MessageView.isImageDataUrl(request.getURL());
                    }

                    @Override
                    public CefResourceHandler getResourceHandler(CefBrowser sourceBrowser,
                                                                 CefFrame frame, CefRequest request) {
                        // Each request gets a new handler with its own read offset over the bytes
                        // current at that moment.
                        return isEditorUrl(request.getURL()) ? new BytesResourceHandler(htmlBytes) : null;
                    }

                    @Override
                    public CefCookieAccessFilter getCookieAccessFilter(CefBrowser sourceBrowser,
                                                                       CefFrame frame,
                                                                       CefRequest request) {
                        // Cookies are never sent or stored for any editor request.
                        return new CefCookieAccessFilter() {
                            @Override
                            public boolean canSendCookie(CefBrowser sourceBrowser, CefFrame frame,
                                                         CefRequest request, org.cef.network.CefCookie cookie) {
                                return false;
                            }

                            @Override
                            public boolean canSaveCookie(CefBrowser sourceBrowser, CefFrame frame,
                                                         CefRequest request,
                                                         org.cef.network.CefResponse response,
                                                         org.cef.network.CefCookie cookie) {
                                return false;
                            }
                        };
                    }

                    @Override
                    public void onProtocolExecution(CefBrowser sourceBrowser, CefFrame frame,
                                                    CefRequest request, org.cef.misc.BoolRef allow) {
                        // External protocol handlers are never launched.
                        allow.set(false);
                    }
                };
            }

            @Override
            public void onRenderProcessTerminated(CefBrowser sourceBrowser,
                                                  CefRequestHandler.TerminationStatus status, int errorCode,
                                                  String errorMessage) {
                // A render process crash leaves no usable page, so the editor is reported
                // unavailable on the Swing thread.
                SwingUtilities.invokeLater(ComposeEditor.this::fail);
            }
        });

        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public boolean onBeforePopup(CefBrowser sourceBrowser, CefFrame frame,
                                         String targetUrl, String targetFrameName) {
                // Returning true cancels every popup window.
                return true;
            }

            @Override
            public void onAfterCreated(CefBrowser createdBrowser) {
                // Payloads over 8388608 characters and any message that does not parse are
                // silently dropped. Accepted snapshots are applied on the Swing thread, where
                // version and sequence are checked.
                createdBrowser.getDevToolsClient().addEventListener((method, message) -> {
                    if (!"Runtime.bindingCalled".equals(method)) {
                        return;
                    }
                    try {
                        JsonObject notification = JsonParser.parseString(message).getAsJsonObject();
                        if (!bindingName.equals(notification.get("name").getAsString())) {
                            return;
                        }
                        String payload = notification.get("payload").getAsString();
                        if (payload.length() > 8388608L) {
                            return;
                        }
                        JsonObject snapshot = JsonParser.parseString(payload).getAsJsonObject();
                        SwingUtilities.invokeLater(() -> applySnapshot(snapshot));
                    } catch (RuntimeException ignored) {
                    }
                });
                // Deferred to the Swing thread and skipped after dispose. If load has not been
                // called yet, this serves the initial empty page, and a later load navigates
                // again.
                SwingUtilities.invokeLater(() -> {
                    if (alive) {
                        createdBrowser.loadURL(editorUrl());
                    }
                });
            }

            @Override
            public void onBeforeClose(CefBrowser closingBrowser) {
                SwingUtilities.invokeLater(() -> closedFuture.complete(null));
            }
        });

        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser loadedBrowser, CefFrame frame, int status) {
                // Only main-frame loads of the current version continue; about:blank and
                // superseded pages stop here.
                if (!frame.isMain() || !isEditorUrl(frame.getURL())) {
                    return;
                }
                // Captured so that each later step can detect that load ran again and drop its
                // result.
                long editorVersion = version;
                JsonObject bindingParameters = new JsonObject();
                bindingParameters.addProperty("name", bindingName);
                // The binding is added before the script runs, because the script's event
                // listeners call the binding function, which must already exist.
                loadedBrowser.getDevToolsClient().executeDevToolsMethod("Runtime.enable")
                        .thenCompose(ignored -> loadedBrowser.getDevToolsClient()
                                .executeDevToolsMethod("Runtime.addBinding",
                                        bindingParameters.toString()))
                        .thenCompose(ignored -> evaluate(editorScript))
                        .whenComplete((value, error) -> SwingUtilities.invokeLater(() -> {
                    if (!alive || version != editorVersion) {
                        return;
                    }
                    if (error != null || value == null) {
                        fail();
                        return;
                    }
                    // The script returns snapshot(true); its HTML becomes the baseline, so a first
                    // page snapshot with identical content reports html as null. lastSequence is
                    // not advanced by this value.
                    lastHtml = value.getAsJsonObject().get("html").getAsString();
                    // Focus counts as belonging to the editor if the browser component owns it or
                    // an earlier request still stands.
                    boolean hadEditorFocus = loadedBrowser.getUIComponent().isFocusOwner()
                            || hasEditorFocus();
                    if (focusRequested && !hadEditorFocus) {
                        clearFocusRequest();
                    }
                    // Applies the stored editable flag and selection. Page focus is restored only
                    // when the editor had focus, so a background reload does not take the caret.
                    String restore = "(()=>{const editor=window.__bridarenEditor;editor.editable("
                            + editable + ");editor.select(" + selectionStart + ","
                            + selectionEnd + ");" + (hadEditorFocus ? "editor.focus();" : "")
                            + "return true;})()";
                    evaluate(restore).whenComplete((restored, restoreError) ->
                            SwingUtilities.invokeLater(() -> {
                                if (!alive || version != editorVersion) {
                                    return;
                                }
                                if (restoreError != null) {
                                    fail();
                                    return;
                                }
                                ready = true;
                                // The browser component may have gained focus before ready was
                                // set, when its focus listener skipped the page call, so CEF and
                                // page focus are applied here.
                                if (loadedBrowser.getUIComponent().isFocusOwner()) {
                                    loadedBrowser.setFocus(true);
                                    evaluate("window.__bridarenEditor.focus()");
                                }
                                if (hadEditorFocus) {
                                    clearFocusRequest();
                                }
                                // Copied and cleared first so the list can change during the
                                // actions without affecting this pass. Because ready is now true,
                                // each replayed callback fetches a fresh snapshot before it runs.
                                java.util.List<Runnable> actions =
                                        java.util.List.copyOf(pendingActions);
                                pendingActions.clear();
                                actions.forEach(ComposeEditor.this::requestSnapshot);
                            }));
                }));
            }

            @Override
            public void onLoadError(CefBrowser errorBrowser, CefFrame frame, CefLoadHandler.ErrorCode errorCode,
                                    String errorText, String failedUrl) {
                // ERR_ABORTED is ignored because a navigation replaced by a newer load reports it;
                // other errors on the current editor URL are failures.
                if (frame.isMain() && isEditorUrl(failedUrl)
                        && errorCode != CefLoadHandler.ErrorCode.ERR_ABORTED) {
                    SwingUtilities.invokeLater(ComposeEditor.this::fail);
                }
            }
        });

        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(CefBrowser sourceBrowser, CefFrame frame,
                                            CefContextMenuParams params, CefMenuModel model) {
                // Clearing the model leaves no entries, so no native context menu appears.
                model.clear();
            }
        });

        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public boolean onConsoleMessage(CefBrowser consoleBrowser, CefSettings.LogSeverity level,
                                            String message, String source, int line) {
                // Returning true keeps page console messages out of the default log.
                return true;
            }
        });

        client.addDownloadHandler(new CefDownloadHandlerAdapter() {
            @Override
            public boolean onBeforeDownload(CefBrowser sourceBrowser, CefDownloadItem downloadItem,
                                            String suggestedName, CefBeforeDownloadCallback callback) {
                return true;
            }

            @Override
            public void onDownloadUpdated(CefBrowser sourceBrowser, CefDownloadItem downloadItem,
                                          CefDownloadItemCallback callback) {
                // Any download that starts is cancelled on its first update.
                callback.cancel();
            }
        });
    }

    /**
     * Before the browser exists, the request is recorded together with the current focus owner,
     * and the panel itself takes focus. Afterwards focus goes to the browser component, to CEF,
     * and to the page once ready.
     */
    @Override
    public boolean requestFocusInWindow() {
        if (browser == null) {
            focusRequested = true;
            focusBeforeRequest = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getFocusOwner();
            return super.requestFocusInWindow();
        }
        boolean accepted = browser.getUIComponent().requestFocusInWindow();
        browser.setFocus(true);
        if (isReady()) {
            evaluate("window.__bridarenEditor.focus()");
        }
        return accepted;
    }

    private void focusBrowser(JComponent component) {
        // Does nothing unless an earlier request still stands and focus has not moved elsewhere
        // since.
        if (!hasEditorFocus()) {
            return;
        }
        component.requestFocusInWindow();
        if (browser != null) {
            browser.setFocus(true);
        }
    }

    private boolean hasEditorFocus() {
        Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // True only while a request is pending and focus is still on the component that had it
        // before the request, on this panel, or on one of its descendants.
        return focusRequested && (owner == focusBeforeRequest || owner == this
                || owner != null && SwingUtilities.isDescendingFrom(owner, this));
    }

    private void clearFocusRequest() {
        focusRequested = false;
        focusBeforeRequest = null;
    }

    /**
     * Clears ready so commands stop until a successful load, tells the owner the editor is
     * unavailable, and runs every queued callback so nothing waits forever. After dispose it does
     * nothing.
     */
    private void fail() {
        if (!alive) {
            return;
        }
        ready = false;
        onUnavailable.run();
        java.util.List<Runnable> actions = java.util.List.copyOf(pendingActions);
        pendingActions.clear();
        actions.forEach(Runnable::run);
    }

    /**
     * Marks the editor dead before releasing anything, so pending continuations return early. When
     * a browser existed, closedFuture is completed later by onBeforeClose rather than here.
     */
    void dispose() {
        if (!alive) {
            return;
        }
        alive = false;
        ready = false;
        pendingActions.clear();
        CefClient oldClient = client;
        client = null;
        if (oldClient != null) {
            oldClient.dispose();
        }
        if (browser == null) {
            closedFuture.complete(null);
        }
        browser = null;
        // Releases the page bytes; later resource requests are refused anyway since isEditorUrl is
        // false.
        htmlBytes = new byte[0];
    }

    private static String toHex(Color color) {
        // Alpha is dropped. For example, red 255, green 128 and blue 0 yield "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    // Installed into the loaded page; exposes window.__bridarenEditor and reports snapshots through the binding.
    private static final String editorScript = """
            (() => {
              const root = document.body;
              let sequence = 0;
              const ensureEmptyCaret = () => {
                if (!root.firstChild) {
                  const placeholder=document.createElement('br');
                  placeholder.dataset.bridarenEditorUi='true';root.appendChild(placeholder);
                }
              };
              ensureEmptyCaret();
              const blocks = new Set('address article aside blockquote div dl dt dd fieldset figcaption figure footer form h1 h2 h3 h4 h5 h6 header hr li main nav ol p pre section table tr ul'.split(' '));
              const project = () => {
                let text = '', units = [];
                const add = (node, before, explicit) => {
                  if (!explicit && (!text.length || text.endsWith('\\n'))) return;
                  const parent = node.parentNode, index = Array.prototype.indexOf.call(parent.childNodes, node);
                  units.push({node:parent, offset:index+(before?0:1), start:text.length, end:text.length+1, text:false, explicit});
                  text += '\\n';
                };
                const walk = (node, top) => {
                  if (node.nodeType === Node.TEXT_NODE) {
                    if (!node.data.trim() && /[\\r\\n]/.test(node.data) && !node.parentElement.closest('pre')) return;
                    units.push({node, start:text.length, end:text.length+node.data.length, text:true});
                    text += node.data;
                  } else if (node.nodeType === Node.ELEMENT_NODE) {
                    if (node.hasAttribute('data-bridaren-editor-ui')) return;
                    const tag = node.tagName.toLowerCase();
                    if (['style','script','head'].includes(tag)) return;
                    if (tag === 'br') { add(node,true,true); return; }
                    const block = !top && blocks.has(tag);
                    if (block) add(node,true,false);
                    for (const child of node.childNodes) walk(child,false);
                    if (block) add(node,false,false);
                  }
                };
                walk(root,true);
                const last = units[units.length-1];
                if (last && !last.text && !last.explicit && last.end === text.length) {
                  text = text.slice(0,-1); units.pop();
                }
                return {text,units};
              };
              const offset = (node, at, projection) => {
                if (!node || !(node === root || root.contains(node))) return 0;
                const direct = projection.units.find(u => u.text && u.node === node);
                if (direct) return direct.start + Math.min(at,node.data.length);
                const target = document.createRange(); target.setStart(node,at); target.collapse(true);
                for (const u of projection.units) {
                  const point = document.createRange(); point.setStart(u.node,u.text?0:u.offset); point.collapse(true);
                  if (target.compareBoundaryPoints(Range.START_TO_START,point) <= 0) return u.start;
                }
                return projection.text.length;
              };
              const point = (at,p) => {
                if (!p.units.length) return [root,0];
                for (const u of p.units) {
                  if (u.text && at >= u.start && at <= u.end) return [u.node,at-u.start];
                  if (!u.text && at <= u.start) return [u.node,u.offset];
                }
                return [root,root.childNodes.length];
              };
              const select = (start,end) => {
                const p = project(), a = point(start,p), b = point(end,p), range = document.createRange();
                range.setStart(a[0],a[1]); range.setEnd(b[0],b[1]);
                const selection = getSelection(); selection.removeAllRanges(); selection.addRange(range);
              };
              const snapshot = (content) => {
                const p = project(), selection = getSelection();
                const start = offset(selection.anchorNode,selection.anchorOffset,p);
                const end = offset(selection.focusNode,selection.focusOffset,p);
                const state = {version:document.documentElement.dataset.bridarenVersion,sequence:++sequence,
                  start:Math.min(start,end),end:Math.max(start,end),text:p.text,collapsed:selection.isCollapsed};
                if (!selection.isCollapsed && selection.rangeCount) {
                  const fragment = document.createElement('div');
                  fragment.appendChild(selection.getRangeAt(0).cloneContents());
                  fragment.querySelectorAll('[data-bridaren-editor-background]').forEach(e=>e.removeAttribute('data-bridaren-editor-background'));
                  const head = document.head.cloneNode(true);
                  head.querySelectorAll('[data-bridaren-editor-ui]').forEach(e=>e.remove());
                  state.selectedHtml = '<html>'+head.outerHTML+'<body>'+fragment.innerHTML+'</body></html>';
                }
                if (content) {
                  const clone = document.documentElement.cloneNode(true);
                  clone.removeAttribute('data-bridaren-version');
                  clone.querySelectorAll('[data-bridaren-editor-ui]').forEach(e=>e.remove());
                  clone.querySelectorAll('[data-bridaren-editor-background]').forEach(e=>e.removeAttribute('data-bridaren-editor-background'));
                  const body = clone.querySelector('body');
                  body.removeAttribute('contenteditable'); body.removeAttribute('spellcheck');
                  state.html = '<!doctype html>'+clone.outerHTML;
                }
                return state;
              };
              const emit = content => window.__bridarenComposeSnapshot(JSON.stringify(snapshot(content)));
              root.contentEditable = 'false'; root.spellcheck = false;
              root.addEventListener('input',e=>{
                if(e.inputType.startsWith('delete') && root.childNodes.length===1 && root.firstChild.nodeName==='BR')
                  root.firstChild.dataset.bridarenEditorUi='true';
                ensureEmptyCaret();emit(true);
              });
              document.addEventListener('selectionchange',()=>emit(true));
              root.addEventListener('paste',e=>e.preventDefault());
              root.addEventListener('drop',e=>e.preventDefault());
              root.addEventListener('dragover',e=>e.preventDefault());
              root.addEventListener('click',e=>{if(e.target.closest('a'))e.preventDefault();});
              root.addEventListener('beforeinput',e=>{
                if (['insertFromPaste','insertFromDrop','historyUndo','historyRedo'].includes(e.inputType)) e.preventDefault();
              });
              window.__bridarenEditor = {snapshot,select,
                selectAll:()=>{const range=document.createRange();range.selectNodeContents(root);
                  const selection=getSelection();selection.removeAllRanges();selection.addRange(range);},
                editable:value=>{root.contentEditable=String(value);},
                focus:()=>root.focus(),
                cut:()=>{root.focus();document.execCommand('delete');emit(true);return snapshot(true);},
                insert:(html,start,end)=>{
                  root.focus();
                  const previous=snapshot(false);
                  if(previous.collapsed || previous.start!==start || previous.end!==end)select(start,end);
                  const incoming=new DOMParser().parseFromString(html,'text/html');
                  incoming.head.querySelectorAll('style').forEach(style=>document.head.appendChild(style.cloneNode(true)));
                  const range=getSelection().getRangeAt(0); range.deleteContents();
                  const fragment=document.createDocumentFragment();
                  while(incoming.body.firstChild)fragment.appendChild(incoming.body.firstChild);
                  const last=fragment.lastChild; range.insertNode(fragment);
                  if(last)range.setStartAfter(last); range.collapse(true);
                  const selection=getSelection();selection.removeAllRanges();selection.addRange(range);
                  emit(true);return snapshot(true);
                },
                replace:(text,start,end)=>{
                  root.focus(); select(start,end); document.execCommand('insertText',false,text); emit(true);
                  return snapshot(true);
                }};
              return snapshot(true);
            })()
            """;

    /**
     * Serves one byte array as a single 200 HTML response carrying the content policy and
     * no-store, no-referrer and nosniff headers. Each instance reads through its array once.
     */
    private static final class BytesResourceHandler extends CefResourceHandlerAdapter {
        private final byte[] data;
        private int offset;

        private BytesResourceHandler(byte[] data) {
            this.data = data;
        }

        @Override
        public boolean open(CefRequest request, org.cef.misc.BoolRef handleRequest,
                            CefCallback callback) {
            // Setting handleRequest to true and returning true tells CEF to continue with this
            // handler immediately, without a callback.
            handleRequest.set(true);
            return true;
        }

        @Override
        public void getResponseHeaders(CefResponse response,
                                       org.cef.misc.IntRef responseLength,
                                       org.cef.misc.StringRef redirectUrl) {
            response.setStatus(200);
            response.setMimeType("text/html");
            // The exact length is known up front, so CEF can stop after the final read.
            responseLength.set(data.length);
            response.setHeaderMap(Map.of(
                    "Content-Security-Policy", contentSecurityPolicy,
                    "Content-Type", "text/html; charset=UTF-8",
                    "Cache-Control", "no-store",
                    "X-Content-Type-Options", "nosniff",
                    "Referrer-Policy", "no-referrer"));
        }

        @Override
        public boolean read(byte[] buffer, int bytesToRead, org.cef.misc.IntRef bytesRead,
                            CefResourceReadCallback callback) {
            // Copies as much as fits and returns false once nothing remains. For example, 10000
            // bytes read 4096 at a time arrive as 4096, 4096 and 1808, and the next call returns
            // false.
            int count = Math.min(bytesToRead, data.length - offset);
            bytesRead.set(count);
            if (count == 0) {
                return false;
            }
            System.arraycopy(data, offset, buffer, 0, count);
            offset += count;
            return true;
        }
    }
}
