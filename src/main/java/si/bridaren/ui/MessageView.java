/*
 * Shows one mail message's HTML in an embedded Chromium browser inside a Swing panel, sized to the
 * content's height, and swaps in a plain-text pane when the browser, the rendering or the
 * measurement fails. Each render takes a new value from a generation counter, builds the page on a
 * shared two-thread executor and posts it to the Swing thread, where the browser loads a per-view
 * URL whose bytes a resource handler serves from memory. The CEF handlers refuse popups,
 * downloads, cookies and external protocols, cancel every navigation other than that URL, and send
 * user clicks to the link opener. After a load, the zoom is set from an estimated content width
 * and a script measures the page height. Queued tasks then run, and dispose marks the view dead so
 * that late callbacks are dropped.
 */
package si.bridaren.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;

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
import org.cef.handler.CefFocusHandlerAdapter;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.EventFlags;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefCookie;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import si.bridaren.messages.Messages;
import si.bridaren.mail.ContentValidator;
import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailDecoder;
import si.bridaren.mail.MailMessage;

/**
 * Renders sanitized message HTML in an embedded CEF browser, with a plain-text fallback.
 */
public final class MessageView extends JPanel {
    /**
     * Provisional height used before any measurement and after each new render; MAX_HEIGHT is the
     * largest measured height accepted before the view switches to plain text.
     */
    private static final int DEFAULT_HEIGHT = 360;
    private static final int MAX_HEIGHT = 16_000;

    /**
     * The only network permission granted to the generated document is
     * image data.
     */
    static final String CONTENT_SECURITY_POLICY =
            "default-src 'none'; script-src 'none'; connect-src 'none'; img-src data:; "
                    + "style-src 'unsafe-inline'; font-src 'none'; media-src 'none'; frame-src 'none'; "
                    + "object-src 'none'; base-uri 'none'; form-action 'none'; sandbox allow-same-origin";

    /**
     * Takes the largest bottom edge, in document coordinates, of every body element whose box has
     * a nonzero width and height, then adds a 16 px margin; for example a last bottom of 812.3
     * returns 829, in CSS pixels before zoom.
     */
    private static final String HEIGHT_SCRIPT =
            "(() => { let bottom=0; for(const e of document.body.querySelectorAll('*')) { "
                    + "const r=e.getBoundingClientRect(); if(r.width && r.height) "
                    + "bottom=Math.max(bottom,r.bottom+window.scrollY); } "
                    + "return Math.ceil(bottom)+16; })()";

    /**
     * Shared by all views: exactly two worker threads and an unbounded queue, so renders beyond
     * two wait in the queue; render and dispose remove cancelled tasks from it.
     */
    private static final ThreadPoolExecutor RENDER_EXECUTOR = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                // Daemon threads, so pending renders never keep the JVM running.
                Thread thread = new Thread(runnable, "bridaren-safe-html");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Cleared once by dispose; every posted callback checks it before touching the view.
     */
    private final AtomicBoolean alive = new AtomicBoolean(true);
    /**
     * Set by the first focus request from Chromium and cleared on the next Swing event turn; see
     * onSetFocus.
     */
    private final AtomicBoolean focusing = new AtomicBoolean();
    /**
     * Completed when the native browser closes, or directly by dispose when no browser was ever
     * created.
     */
    private final CompletableFuture<Void> closed = new CompletableFuture<>();
    /**
     * Incremented by each render and by dispose; async callbacks capture the value and discard
     * their result once it has moved on.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Random per-view prefix under the reserved .invalid domain; the page URL is this plus the
     * generation, so every render loads a distinct URL such as "…/<uuid>/3".
     */
    private final String baseUrl = "https://message.bridaren.invalid/" + UUID.randomUUID() + "/";
    private final LinkOpener opener;
    private final KeyHandler keyHandler;
    /**
     * Hosts the browser component; its tooltip text comes from Chromium status messages and is
     * drawn by a LinkTooltip using the current theme.
     */
    final JPanel browserPanel = new JPanel(new BorderLayout()) {
        @Override
        public javax.swing.JToolTip createToolTip() {
            return new LinkTooltip(theme);
        }
    };
    /**
     * Themed cover stacked above the browser until the height of the current page has been
     * measured, hiding partial or stale content.
     */
    private final JPanel backgroundPanel = new JPanel();
    /**
     * OverlayLayout gives browserPanel and backgroundPanel the same bounds, so the cover hides the
     * browser completely.
     */
    private final JLayeredPane layers = new JLayeredPane();
    /**
     * Shown above the content only while the plain-text view is active.
     */
    private final JLabel notice = new JLabel();
    /**
     * Holds either the layered browser view or the plain-text pane, swapped by showContent and
     * showFallback.
     */
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    /**
     * Non-repeating 150 ms debounce: each load or zoom change restarts it, so a burst of resizes
     * yields one measurement.
     */
    private final Timer heightTimer = new Timer(150, event -> measureHeight());
    /**
     * Non-repeating 60 ms delay after a drag, mouse release or key release, then copies the
     * current selection with CopyMenus.copyToSelection.
     */
    final Timer selectionTimer = new Timer(60, event -> getSelectedText(CopyMenus::copyToSelection));
    private volatile Theme theme;
    private volatile boolean tooltipsEnabled = true;
    /**
     * When non-null, render passes it to MessageView2.inlineCids and prefers it for the plain-text
     * conversion when rendering fails.
     */
    private volatile MailMessage source;
    /**
     * Latest rendered page; volatile because CEF threads read it in the resource and request
     * handlers. It is null between a new render and its result, and after dispose.
     */
    private volatile RenderedPage page;
    /**
     * Null until Chromium has initialized and the browser is created, and again after dispose.
     */
    private volatile CefBrowser browser;
    private CefClient client;
    /**
     * Latest executor submission; a newer render or dispose cancels it and removes it from the
     * queue.
     */
    private Future<?> pendingLoad;
    private boolean fallbackMode;
    /**
     * Set when Chromium cannot be initialized or the browser cannot be created; later renders then
     * go straight to the plain-text view.
     */
    private boolean loadFailed;
    private boolean previewMode;
    /**
     * Prevents a second height script from starting while one is still in flight.
     */
    private boolean measuring;
    /**
     * True once the current generation's height is settled; reset by render and by any zoom
     * change, which decides whether runWhenReady runs a task now or queues it.
     */
    private boolean ready;
    private final java.util.List<Runnable> pendingTasks = new java.util.ArrayList<>();
    /**
     * Generation whose page finished loading in the main frame, or 0 for none; measureHeight runs
     * only when it equals the page's generation.
     */
    private long loadedId;
    /**
     * Scale factor applied to the browser, between 0 (exclusive) and 1; 1 means no shrinking.
     */
    private double zoom = 1;
    private LinkTextPane fallbackView;

    /**
     * These overloads adapt a plain URL consumer to LinkOpener by dropping the link label, and
     * pass false or null for the arguments they omit.
     */
    MessageView(String html, Theme theme, Consumer<String> opener) {
        this(html, theme, (url, label) -> opener.accept(url), false, null, null);
    }

    MessageView(String html, Theme theme, Consumer<String> opener, boolean alreadySanitized) {
        this(html, theme, (url, label) -> opener.accept(url), alreadySanitized, null, null);
    }

    MessageView(String html, Theme theme, Consumer<String> opener,
                boolean alreadySanitized, KeyHandler keyHandler) {
        this(html, theme, (url, label) -> opener.accept(url), alreadySanitized, keyHandler, null);
    }

    MessageView(String html, Theme theme, LinkOpener opener,
                boolean alreadySanitized, KeyHandler keyHandler) {
        this(html, theme, opener, alreadySanitized, keyHandler, null);
    }

    /**
     * Builds the layout, starts Chromium initialization asynchronously and starts the first render
     * at once; the two race, and are joined through page and onAfterCreated, or through the direct
     * loadURL in render.
     */
    MessageView(String html, Theme theme, LinkOpener opener,
                boolean alreadySanitized, KeyHandler keyHandler, MailMessage source) {
        super(new BorderLayout());
        this.opener = opener;
        this.keyHandler = keyHandler;
        this.source = source;
        this.theme = theme;
        ChromiumManager.trackView(this, closed);
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);
        // Reserves the provisional height so the enclosing layout has a size before any content
        // exists.
        applyHeight(DEFAULT_HEIGHT);
        notice.setVisible(false);
        notice.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 8, 4, 8));
        layers.setLayout(new javax.swing.OverlayLayout(layers));
        layers.add(browserPanel, JLayeredPane.DEFAULT_LAYER);
        layers.add(backgroundPanel, JLayeredPane.PALETTE_LAYER);
        add(notice, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
        heightTimer.setRepeats(false);
        selectionTimer.setRepeats(false);
        showContent();
        // Width changes alter the zoom and the wrapped text, so the matching view is resized or
        // rezoomed.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                if (fallbackMode) {
                    sizeFallbackView();
                } else {
                    updateZoom();
                }
            }
        });
        // Initialization completes on another thread, so everything hops to the Swing thread; a
        // view disposed in the meantime creates no client.
        ChromiumManager.initialize().whenComplete((app, failure) ->
                SwingUtilities.invokeLater(() -> {
                    if (!alive.get()) return;
                    // If the page is still null, showFallback returns early; render's own callback
                    // then calls showFallback once its page arrives, because loadFailed is set.
                    if (failure != null) {
                        loadFailed = true;
                        showFallback(generation.get());
                        return;
                    }
                    try {
                        // Handlers are registered before the browser exists, so the very first
                        // navigation is already filtered.
                        client = app.createClient();
                        registerHandlers();
                        // Starts on about:blank; onAfterCreated loads the page URL if render has
                        // already finished.
                        browser = new SwingChromiumBrowser(client, "about:blank");
                        java.awt.Component component = browser.getUIComponent();
                        browserPanel.add(component, BorderLayout.CENTER);
                        // Keyboard shortcuts for copying the selection, selecting and copying all,
                        // and opening the context menu at a fixed (8, 8) offset.
                        CopyMenus.bindTextShortcuts(
                                (javax.swing.JComponent) component,
                                this::handleSelection,
                                this::selectAllAndCopy,
                                () -> showContextMenu(8, 8));
                        // Drags restart the selection copy; moves are forwarded to the
                        // ToolTipManager in browserPanel coordinates, because the tooltip belongs
                        // to browserPanel, not to the browser component.
                        component.addMouseMotionListener(new MouseMotionAdapter() {
                            @Override public void mouseDragged(MouseEvent event) {
                                selectionTimer.restart();
                            }
                            @Override public void mouseMoved(MouseEvent event) {
                                ToolTipManager.sharedInstance().mouseMoved(
                                        SwingUtilities.convertMouseEvent(
                                                component, event, browserPanel));
                            }
                        });
                        component.addMouseListener(new MouseAdapter() {
                            @Override public void mouseReleased(MouseEvent event) {
                                selectionTimer.restart();
                            }
                            @Override public void mouseExited(MouseEvent event) {
                                ToolTipManager.sharedInstance().mouseExited(
                                        SwingUtilities.convertMouseEvent(
                                                component, event, browserPanel));
                            }
                        });
                        // Wheel events scroll the enclosing scroll pane instead of the browser.
                        java.awt.event.MouseWheelListener[] wheelListeners =
                                component.getMouseWheelListeners();
                        // Removes every wheel listener the browser component already had, so its
                        // own scrolling never runs.
                        for (java.awt.event.MouseWheelListener previous : wheelListeners) {
                            component.removeMouseWheelListener(previous);
                        }
                        // Redirects the wheel event to the nearest enclosing scroll pane and
                        // consumes it even when there is none, so the page itself never scrolls by
                        // wheel.
                        component.addMouseWheelListener(event -> {
                            javax.swing.JScrollPane scroll =
                                    (javax.swing.JScrollPane) SwingUtilities.getAncestorOfClass(
                                            javax.swing.JScrollPane.class, this);
                            if (scroll != null) {
                                scroll.dispatchEvent(SwingUtilities.convertMouseEvent(
                                        component, event, scroll));
                            }
                            event.consume();
                        });
                        browserPanel.revalidate();
                        browser.createImmediately();
                    } catch (RuntimeException | LinkageError browserFailure) {
                        loadFailed = true;
                        showFallback(generation.get());
                    }
        }));
        // Rendering starts regardless of whether the browser exists yet.
        render(html, theme, alreadySanitized);
    }

    /**
     * Always treats the HTML as unsanitized and keeps the current source.
     */
    void load(String html, Theme theme) {
        loadIfAlive(html, theme, false);
    }

    /**
     * Affects only renders started afterwards, because render copies the flag when it submits its
     * job.
     */
    void enablePreviewMode() {
        previewMode = true;
    }

    void loadIfAlive(String html, Theme theme, boolean alreadySanitized) {
        if (alive.get()) render(html, theme, alreadySanitized);
    }

    /**
     * Sets the source before rendering, so the new render captures it.
     */
    void loadFrom(String html, Theme theme, boolean alreadySanitized, MailMessage source) {
        this.source = source;
        loadIfAlive(html, theme, alreadySanitized);
    }

    /**
     * Runs on the Swing thread: takes a new generation, cancels the previous job, resets the view
     * to its covered, default-height state, then submits the slow work to the executor. The worker
     * decodes, sanitizes, optionally inlines, sanitizes again, builds the document and collects
     * the links, then posts a RenderedPage that is kept only if the generation still equals id.
     */
    private void render(String html, Theme theme, boolean alreadySanitized) {
        long id = generation.incrementAndGet();
        this.theme = theme;
        if (pendingLoad != null) {
            // cancel(true) interrupts a running worker, which checks the interrupt flag before
            // posting anything.
            pendingLoad.cancel(true);
            // Also drop the task from the executor queue.
            if (pendingLoad instanceof Runnable queued) RENDER_EXECUTOR.remove(queued);
        }
        heightTimer.stop();
        selectionTimer.stop();
        measuring = false;
        ready = false;
        // With page null, isCurrentUrl is false, so late load events and resource requests for the
        // previous URL are ignored; loadedId 0 blocks measurement until the new page loads.
        page = null;
        loadedId = 0;
        fallbackMode = false;
        fallbackView = null;
        notice.setVisible(false);
        browserPanel.setToolTipText(null);
        backgroundPanel.setBackground(theme.surface);
        // The cover hides the old page until the new height is measured.
        backgroundPanel.setVisible(true);
        showContent();
        applyHeight(DEFAULT_HEIGHT);
        // The source and the previewMode flag are copied so that later calls cannot change this
        // run's inputs.
        MailMessage originalSource = source;
        boolean renderPreview = previewMode;
        pendingLoad = RENDER_EXECUTOR.submit(() -> {
            try {
                String decoded = MailDecoder.decode(html);
                // Preview renders use sanitizeHtmlForPreview; otherwise HTML already marked
                // sanitized gets sanitizeHtmlLarge, and anything else gets sanitizeHtml with
                // false.
                String sanitized = renderPreview ? HtmlSanitizer.sanitizeHtmlForPreview(
                        decoded, alreadySanitized)
                        : alreadySanitized
                                ? HtmlSanitizer.sanitizeHtmlLarge(decoded)
                                : HtmlSanitizer.sanitizeHtml(decoded, false);
                    // Inlining happens only when there is a source message.
                    if (originalSource != null)
                        sanitized = MessageView2.inlineCids(originalSource, sanitized);
                // The inlined result goes through the preview or large sanitizer again before the
                // document is built.
                sanitized = renderPreview
                        ? HtmlSanitizer.sanitizeHtmlForPreview(sanitized, true)
                        : HtmlSanitizer.sanitizeHtmlLarge(sanitized);
                String body = buildDocument(sanitized, theme);
                Document document = Jsoup.parse(body);
                // Maps each distinct href to the text of its first anchor, via putIfAbsent;
                // openLink uses this text as the label passed to the opener.
                LinkedHashMap<String, String> links = new LinkedHashMap<>();
                for (Element link : document.select("a[href]")) {
                    links.putIfAbsent(link.attr("href"), link.text());
                }
                // Preview pages get width 0, which keeps the zoom at 1, because viewport /
                // max(viewport, 0) = 1.
                RenderedPage rendered = new RenderedPage(
                        id,
                        baseUrl + id,
                        body.getBytes(StandardCharsets.UTF_8),
                        HtmlSanitizer.toPlainText(sanitized),
                        renderPreview ? 0 : estimateContentWidth(body),
                        Map.copyOf(links));
                // A cancelled job posts nothing.
                if (Thread.currentThread().isInterrupted()) return;
                SwingUtilities.invokeLater(() -> {
                    // Drops the result if the view was disposed or a newer render started after
                    // this job was submitted.
                    if (!alive.get() || generation.get() != id) return;
                    page = rendered;
                    // With a browser, the page URL is loaded now; without one, the page waits for
                    // onAfterCreated unless Chromium already failed.
                    if (browser != null) browser.loadURL(rendered.url());
                    else if (loadFailed) showFallback(id);
                });
            } catch (RuntimeException ex) {
                // On any rendering failure the page becomes plain text: taken from the source
                // message when present, otherwise from the raw HTML, and empty if that conversion
                // fails too.
                if (Thread.currentThread().isInterrupted()) return;
                String plainText;
                try {
                    plainText = Objects.toString(originalSource != null
                            ? HtmlSanitizer.messageToPlainText(originalSource)
                            : HtmlSanitizer.toPlainText(html), "");
                } catch (RuntimeException textFailure) {
                    plainText = "";
                }
                String fallbackText = plainText;
                SwingUtilities.invokeLater(() -> {
                    if (!alive.get() || generation.get() != id) return;
                    // An empty body is enough, because showFallback only needs the text.
                    page = new RenderedPage(id, baseUrl + id,
                            new byte[0], fallbackText, 0, Map.of());
                    showFallback(id);
                });
            }
        });
    }

    /**
     * CEF calls these handlers on its own threads, so each one either answers from volatile or
     * atomic state or posts its work to the Swing thread.
     */
    private void registerHandlers() {
        client.addFocusHandler(new CefFocusHandlerAdapter() {
            @Override
            public boolean onSetFocus(CefBrowser source, FocusSource focusSource) {
                // Lets the first focus request through (false), and cancels every further request
                // (true) until the next Swing event turn clears the flag, which breaks focus
                // ping-pong between Swing and Chromium.
                if (!focusing.compareAndSet(false, true)) return true;
                SwingUtilities.invokeLater(() -> focusing.set(false));
                return false;
            }
        });
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onBeforeBrowse(CefBrowser source, CefFrame frame,
                                          CefRequest request, boolean user, boolean redirect) {
                // Lets only the main frame go to the current page URL; user clicks in the main
                // frame that are not redirects go to openLink, and every other navigation is
                // cancelled.
                if (isCurrentUrl(request.getURL()) && frame.isMain()) return false;
                if (user && frame.isMain() && !redirect) openLink(request.getURL());
                return true;
            }

            @Override
            public boolean onOpenURLFromTab(CefBrowser source, CefFrame frame,
                                            String targetUrl, boolean user) {
                // Links meant for a new tab are offered to openLink when the user triggered them,
                // and never open inside the browser.
                if (user) openLink(targetUrl);
                return true;
            }

            @Override
            public CefResourceRequestHandler getResourceRequestHandler(
                    CefBrowser source, CefFrame frame, CefRequest request,
                    boolean navigation, boolean download, String initiator, BoolRef disableDefault) {
                // Chromium's default handling is disabled for everything except base64 PNG, JPEG
                // and GIF data URLs.
                disableDefault.set(!isImageDataUrl(request.getURL()));
                return new CefResourceRequestHandlerAdapter() {
                    @Override
                    public boolean onBeforeResourceLoad(
                            CefBrowser source, CefFrame frame, CefRequest request) {
                        // Returning true cancels the request, so only the page URL and image data
                        // URLs ever load.
                        return !isCurrentUrl(request.getURL())
                                && !isImageDataUrl(request.getURL());
                    }

                    @Override
                    public CefResourceHandler getResourceHandler(
                            CefBrowser source, CefFrame frame, CefRequest request) {
                        // Serves the current page's bytes from memory; any other URL gets null and
                        // the default handling.
                        RenderedPage current = page;
                        return current != null && isCurrentUrl(request.getURL())
                                ? new HtmlResourceHandler(current.body()) : null;
                    }

                    @Override
                    public CefCookieAccessFilter getCookieAccessFilter(
                            CefBrowser source, CefFrame frame, CefRequest request) {
                        // Cookies are never sent or stored for any request.
                        return new CefCookieAccessFilter() {
                            @Override public boolean canSendCookie(
                                    CefBrowser source, CefFrame frame,
                                    CefRequest request, CefCookie cookie) {
                                return false;
                            }

                            @Override public boolean canSaveCookie(
                                    CefBrowser source, CefFrame frame, CefRequest request,
                                    CefResponse response, CefCookie cookie) {
                                return false;
                            }
                        };
                    }

                    @Override
                    public void onProtocolExecution(
                            CefBrowser source, CefFrame frame, CefRequest request, BoolRef allow) {
                        // External protocol handlers are never launched.
                        allow.set(false);
                    }
                };
            }

            @Override
            public void onRenderProcessTerminated(
                    CefBrowser source, TerminationStatus status, int errorCode, String details) {
                // A crashed render process leaves a blank browser, so the view switches to plain
                // text for the current generation.
                SwingUtilities.invokeLater(() -> showFallback(generation.get()));
            }
        });
        client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            @Override
            public boolean onBeforePopup(
                    CefBrowser source, CefFrame frame, String targetUrl, String targetFrame) {
                // Every popup is cancelled.
                return true;
            }

            @Override
            public void onAfterCreated(CefBrowser source) {
                SwingUtilities.invokeLater(() -> {
                    RenderedPage current = page;
                    // Covers the case where render finished before the browser existed, while
                    // render's own loadURL was skipped because browser was still null.
                    if (alive.get() && current != null) source.loadURL(current.url());
                });
            }

            @Override
            public void onBeforeClose(CefBrowser source) {
                // Completed on the Swing thread once the native browser is about to close.
                SwingUtilities.invokeLater(() -> closed.complete(null));
            }
        });
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser source, CefFrame frame, int httpStatusCode) {
                // Ignores subframes and stale URLs, and checks again on the Swing thread because a
                // render may run in between.
                if (!frame.isMain() || !isCurrentUrl(frame.getURL())) return;
                SwingUtilities.invokeLater(() -> {
                    if (!alive.get() || !isCurrentUrl(source.getURL())) return;
                    // Equal to the page's generation, since isCurrentUrl has just checked both.
                    loadedId = generation.get();
                    // Now that loadedId matches, updateZoom also restarts the height timer.
                    updateZoom();
                });
            }

            @Override
            public void onLoadError(
                    CefBrowser source, CefFrame frame, ErrorCode errorCode, String errorText, String url) {
                // Cancelled navigations report ERR_ABORTED, for example when the next render
                // replaces this load, so they do not trigger the plain-text view.
                if (frame.isMain() && isCurrentUrl(url) && errorCode != ErrorCode.ERR_ABORTED) {
                    long current = generation.get();
                    SwingUtilities.invokeLater(() -> showFallback(current));
                }
            }
        });
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public boolean onTooltip(CefBrowser source, String text) {
                // Chromium's own tooltip is suppressed; link URLs appear through browserPanel's
                // Swing tooltip instead.
                return true;
            }

            @Override
            public void onStatusMessage(CefBrowser source, String value) {
                SwingUtilities.invokeLater(() -> {
                    // Shows the status text, such as a hovered link's URL, only when tooltips are
                    // enabled and ContentValidator.isSafeLink accepts it; anything else clears the
                    // tooltip.
                    if (alive.get()) browserPanel.setToolTipText(
                            tooltipsEnabled && ContentValidator.isSafeLink(value)
                                    ? value : null);
                });
            }

            @Override
            public boolean onConsoleMessage(
                    CefBrowser source, CefSettings.LogSeverity level, String message, String file, int lineNumber) {
                // Page console output is swallowed.
                return true;
            }
        });
        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(
                    CefBrowser source, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
                // Replace Chromium's browser menu entirely with the application's own menu.
                model.clear();
                // Coordinates are relative to the browser component, which showContextMenu uses as
                // the menu's invoker.
                int x = params.getXCoord();
                int y = params.getYCoord();
                SwingUtilities.invokeLater(() -> showContextMenu(x, y));
            }
        });
        client.addDownloadHandler(new CefDownloadHandlerAdapter() {
            @Override
            public boolean onBeforeDownload(CefBrowser source, CefDownloadItem item,
                                            String suggestedName, CefBeforeDownloadCallback callback) {
                return true;
            }

            @Override
            public void onDownloadUpdated(CefBrowser source, CefDownloadItem item,
                                          CefDownloadItemCallback callback) {
                // Every download is cancelled as soon as it reports progress.
                callback.cancel();
            }
        });
        client.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
            @Override
            public boolean onPreKeyEvent(CefBrowser source, CefKeyEvent event, BoolRef isSystem) {
                // Key releases restart the selection copy, even when there is no key handler.
                if (event.type == CefKeyEvent.EventType.KEYEVENT_KEYUP) {
                    SwingUtilities.invokeLater(() -> {
                        if (alive.get()) selectionTimer.restart();
                    });
                }
                // Without a handler Chromium receives every key.
                if (keyHandler == null) return false;
                boolean keyUp = event.type == CefKeyEvent.EventType.KEYEVENT_KEYUP;
                int modifiers = 0;
                // Bit flags combine with OR, so Ctrl+Shift gives 3 and Ctrl+Alt gives 10.
                if ((event.modifiers & EventFlags.EVENTFLAG_SHIFT_DOWN) != 0) modifiers |= KeyHandler.SHIFT_MASK;
                if ((event.modifiers & EventFlags.EVENTFLAG_CONTROL_DOWN) != 0) modifiers |= KeyHandler.CTRL_MASK;
                if ((event.modifiers & EventFlags.EVENTFLAG_COMMAND_DOWN) != 0) modifiers |= KeyHandler.META_MASK;
                if ((event.modifiers & EventFlags.EVENTFLAG_ALT_DOWN) != 0) modifiers |= KeyHandler.ALT_MASK;
                int keyCode = toJavaKeyCode(event.windows_key_code);
                // When filterKey returns true the event is consumed; afterKey is then posted for
                // key-down and key-up events only, so a keystroke that also produces a char event
                // reaches it once per press and release.
                if (!keyHandler.filterKey(keyCode, modifiers, keyUp)) return false;
                if (event.type != CefKeyEvent.EventType.KEYEVENT_CHAR) {
                    int finalModifiers = modifiers;
                    SwingUtilities.invokeLater(() -> {
                        if (alive.get()) keyHandler.afterKey(keyCode, finalModifiers, keyUp);
                    });
                }
                return true;
            }
        });
    }

    /** Converts the CEF/Windows virtual key code emitted by CEF to a Java VK_* code. */
    static int toJavaKeyCode(int windowsKeyCode) {
        // The listed codes are remapped; any other code is returned unchanged.
        switch (windowsKeyCode) {
            case 91: case 92: return KeyEvent.VK_META;
            case 221: return KeyEvent.VK_CLOSE_BRACKET;
            case 219: return KeyEvent.VK_OPEN_BRACKET;
            case 220: return KeyEvent.VK_BACK_SLASH;
            case 189: return KeyEvent.VK_MINUS;
            case 187: return KeyEvent.VK_EQUALS;
            case 186: return KeyEvent.VK_SEMICOLON;
            case 222: return KeyEvent.VK_QUOTE;
            case 188: return KeyEvent.VK_COMMA;
            case 190: return KeyEvent.VK_PERIOD;
            case 191: return KeyEvent.VK_SLASH;
            case 192: return KeyEvent.VK_BACK_QUOTE;
            case 45: return KeyEvent.VK_INSERT;
            case 46: return KeyEvent.VK_DELETE;
            case 13: return KeyEvent.VK_ENTER;
            default: return windowsKeyCode;
        }
    }

    /**
     * True only for the exact URL of the page from the latest generation while the view is alive;
     * once a render moves the generation from 4 to 5, late callbacks carrying the URL for 4 no
     * longer match.
     */
    private boolean isCurrentUrl(String url) {
        RenderedPage current = page;
        return alive.get() && current != null && current.generation() == generation.get()
                && current.url().equals(url);
    }

    /**
     * Only base64 PNG, JPEG and GIF prefixes are accepted, case-sensitively, so
     * "data:image/PNG;base64," and SVG data URLs are rejected.
     */
    static boolean isImageDataUrl(String url) {
        return url != null && (url.startsWith("data:image/png;base64,")
                || url.startsWith("data:image/jpeg;base64,")
                || url.startsWith("data:image/gif;base64,"));
    }

    /**
     * Called on a CEF thread; the URL must pass isSafeLink and must match an href collected from
     * the current page, otherwise nothing is opened.
     */
    private void openLink(String url) {
        RenderedPage current = page;
        // Only safe links that appear in the rendered page are opened.
        if (current == null || !ContentValidator.isSafeLink(url)) return;
        String linkKey = findLinkKey(current.links(), url);
        if (linkKey == null) return;
        SwingUtilities.invokeLater(() -> {
            // A newer render or dispose since the click cancels the open.
            if (!alive.get() || page != current) return;
            CefBrowser currentBrowser = browser;
            java.awt.Component component = currentBrowser == null
                    ? null : currentBrowser.getUIComponent();
            // Focus is taken from the browser while the opener runs, and is handed back later only
            // if the same browser is still showing.
            if (currentBrowser != null) currentBrowser.setFocus(false);
            try {
                opener.open(url, current.links().get(linkKey));
            } finally {
                // Runs from finally, so focus is restored even when the opener throws.
                SwingUtilities.invokeLater(() -> {
                    if (!alive.get() || page != current || browser != currentBrowser
                            || component == null || !component.isShowing()) return;
                    component.requestFocusInWindow();
                    if (component.isFocusOwner()) currentBrowser.setFocus(true);
                });
            }
        });
    }

    /**
     * Returns the raw href in the page that matches the given URL, comparing an href without a
     * path as if it had "/" and ignoring case in the scheme and host, or null if none matches.
     */
    private static String findLinkKey(Map<String, String> links, String url) {
        // Fast path for an exact href match.
        if (links.containsKey(url)) return url;
        java.net.URI target;
        try {
            target = new java.net.URI(url);
        } catch (java.net.URISyntaxException invalid) {
            return null;
        }
        for (String href : links.keySet()) {
            try {
                java.net.URI uri = new java.net.URI(href.strip());
                if (uri.getRawAuthority() != null && uri.getRawPath().isEmpty())
                    uri = new java.net.URI(uri.getScheme() + "://" + uri.getRawAuthority() + "/"
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                            + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
                if (uri.equals(target)) return href;
            } catch (java.net.URISyntaxException ignored) {
                // Not a comparable URI.
            }
        }
        return null;
    }

    /**
     * Runs the expression through the DevTools Runtime.evaluate method with returnByValue, fails
     * after 5 seconds, and yields result.value; this is null when the script produced no value,
     * and callers treat null as failure. It fails at once when there is no browser.
     */
    private CompletableFuture<JsonElement> evaluateScript(String script) {
        CefBrowser current = browser;
        if (current == null) return CompletableFuture.failedFuture(new IllegalStateException());
        JsonObject parameters = new JsonObject();
        parameters.addProperty("expression", script);
        parameters.addProperty("returnByValue", true);
        return current.getDevToolsClient()
                .executeDevToolsMethod("Runtime.evaluate", parameters.toString())
                .orTimeout(5, TimeUnit.SECONDS)
                .thenApply(result -> JsonParser.parseString(result).getAsJsonObject()
                        .getAsJsonObject("result").get("value"));
    }

    /**
     * zoom = viewport / max(viewport, page width): a 600 px view of an 800 px page gives 0.75,
     * sent as log(0.75)/log(1.2) ≈ -1.58, since Chromium's zoom level scales by 1.2 per step;
     * pages of width 0 or narrower than the view stay at level 0.
     */
    private void updateZoom() {
        RenderedPage current = page;
        if (browser == null || current == null || fallbackMode) return;
        double viewport = Math.max(1, getWidth());
        double nextZoom = viewport / Math.max(viewport, current.width());
        // A real zoom change invalidates the measured height, so new tasks queue until it is
        // measured again.
        if (Math.abs(nextZoom - zoom) > 0.0001) ready = false;
        zoom = nextZoom;
        browser.setZoomLevel(Math.log(zoom) / Math.log(1.2));
        // Measure only once the current page has finished loading.
        if (loadedId == current.generation()) heightTimer.restart();
    }

    /**
     * Runs only for a loaded, current, non-fallback page with no script in flight. The CSS height
     * is scaled by the zoom with a floor of 80, for example 829 × 0.75 = 621.75, giving 622. A
     * failed script or a height above MAX_HEIGHT switches to plain text.
     */
    private void measureHeight() {
        RenderedPage current = page;
        if (!alive.get() || browser == null || current == null || measuring
                || fallbackMode || loadedId != current.generation()) return;
        measuring = true;
        evaluateScript(HEIGHT_SCRIPT).whenComplete((result, failure) ->
                SwingUtilities.invokeLater(() -> {
                    measuring = false;
                    if (!alive.get() || page != current) return;
                    if (failure != null || result == null) {
                        showFallback(current.generation());
                        return;
                    }
                    int measured = Math.max(80, (int) Math.ceil(result.getAsDouble() * zoom));
                    if (measured > MAX_HEIGHT) {
                        showFallback(current.generation());
                        return;
                    }
                    applyHeight(measured);
                    // Uncovers the browser and releases the queued tasks only after a successful
                    // measurement.
                    backgroundPanel.setVisible(false);
                    flushPending(current.generation());
                }));
    }

    /**
     * Uses the current width and does nothing when the preferred size is unchanged, avoiding
     * needless revalidation; the maximum width is unbounded, so containers may stretch the view
     * horizontally but not vertically.
     */
    private void applyHeight(int height) {
        Dimension dimension = new Dimension(Math.max(1, getWidth()), height);
        if (dimension.equals(getPreferredSize())) return;
        setPreferredSize(dimension);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        revalidate();
    }

    /**
     * Idempotent: the layered view is reinstalled only if something else occupies the content
     * panel.
     */
    private void showContent() {
        if (contentPanel.getComponentCount() == 1
                && contentPanel.getComponent(0) == layers) return;
        contentPanel.removeAll();
        contentPanel.add(layers, BorderLayout.CENTER);
        contentPanel.revalidate();
    }

    /**
     * Ignores stale generations and calls made before the page exists; each accepted call builds a
     * new LinkTextPane from the page's plain text.
     */
    private void showFallback(long generation) {
        if (!alive.get() || generation != this.generation.get() || page == null) return;
        fallbackMode = true;
        heightTimer.stop();
        notice.setText(Messages.get("messageview.html-fallback"));
        notice.setForeground(theme.textMuted);
        notice.setVisible(true);
        fallbackView = new LinkTextPane(page.text(), theme, opener);
        fallbackView.setToolTipsEnabled(tooltipsEnabled);
        contentPanel.removeAll();
        contentPanel.add(fallbackView, BorderLayout.CENTER);
        contentPanel.revalidate();
        contentPanel.repaint();
        // Sizing is deferred so the content panel has its laid-out width first.
        SwingUtilities.invokeLater(this::sizeFallbackView);
    }

    /**
     * The provisional height is (length + 1) × lineHeight, kept between 100,000 and 268,435,455;
     * for example 2,000 characters at 17 px give 34,017, raised to 100,000. The final height is
     * the bottom of the last character plus 16, at least 80.
     */
    private void sizeFallbackView() {
        if (!alive.get() || fallbackView == null) return;
        int width = Math.max(1, contentPanel.getWidth());
        int lineHeight = Math.max(1, fallbackView.getFontMetrics(
                fallbackView.getFont()).getHeight());
        int estimatedHeight = (int) Math.min(268_435_455L,
                Math.max(100_000L,
                        (fallbackView.getDocument().getLength() + 1L) * lineHeight));
        // Give the pane a bounded provisional height before measuring the end of the text.
        fallbackView.setSize(width, estimatedHeight);
        try {
            java.awt.geom.Rectangle2D end = fallbackView.modelToView2D(
                    fallbackView.getDocument().getLength());
            if (end != null) {
                applyHeight(Math.max(80, (int) Math.ceil(end.getMaxY()) + 16));
                // The plain-text view counts as ready once sized, so queued tasks run.
                flushPending(generation.get());
            }
        } catch (BadLocationException ignored) {
            // Keep the current height.
        }
    }

    /**
     * Tasks always run later on the Swing thread, never inline; until ready they wait in
     * pendingTasks, which render does not clear, so they survive re-renders.
     */
    void runWhenReady(Runnable task) {
        if (task == null) return;
        if (ready) SwingUtilities.invokeLater(task);
        else pendingTasks.add(task);
    }

    /**
     * Focuses the browser component when one exists, otherwise the plain-text pane, and does
     * nothing when neither exists.
     */
    void focusContent() {
        java.awt.Component component = browser == null
                ? fallbackView : browser.getUIComponent();
        if (component != null) component.requestFocusInWindow();
    }

    /**
     * Runs once per generation: ready blocks repeats, and the list is copied before posting and
     * then cleared.
     */
    private void flushPending(long expectedGeneration) {
        if (!alive.get() || generation.get() != expectedGeneration || ready) return;
        ready = true;
        for (Runnable task : java.util.List.copyOf(pendingTasks))
            SwingUtilities.invokeLater(task);
        pendingTasks.clear();
    }

    boolean isDisposed() {
        return !alive.get();
    }

    /**
     * True only after a measurement has uncovered the browser and the plain-text view is not
     * active.
     */
    boolean isBrowserShowing() {
        return !backgroundPanel.isVisible() && !fallbackMode;
    }

    // Remote images reach the page only as data: URIs that MessageView2 has inlined, and the
    // policy blocks every other image source, so the view itself has nothing to switch.
    void setRemoteImagesEnabled(boolean enabled) {
    }

    /**
     * Disabling clears the current tooltip at once; enabling takes effect with the next status
     * message.
     */
    void setTooltipsEnabled(boolean enabled) {
        this.tooltipsEnabled = enabled;
        if (!enabled) browserPanel.setToolTipText(null);
    }

    /**
     * Without a live browser, or in the plain-text view, the pane's selection (or "") is delivered
     * synchronously; otherwise a script reads it and "" is delivered on failure or when the
     * generation has changed. The consumer is called on every path.
     */
    void getSelectedText(Consumer<String> consumer) {
        if (consumer == null) return;
        if (!alive.get() || browser == null || fallbackMode) {
            consumer.accept(fallbackView == null
                    ? "" : Objects.toString(fallbackView.getSelectedText(), ""));
            return;
        }
        long currentGeneration = generation.get();
        evaluateScript("window.getSelection().toString()").whenComplete((value, failure) ->
                SwingUtilities.invokeLater(() -> consumer.accept(alive.get()
                        && generation.get() == currentGeneration && failure == null
                        && value != null ? value.getAsString() : "")));
    }

    private void handleSelection() {
        getSelectedText(text -> CopyMenus.copyText(text, theme));
    }

    /**
     * Selects the whole body inside the page and copies the text with copyToSelection, only if the
     * generation is unchanged when the script returns.
     */
    private void selectAllAndCopy() {
        if (!alive.get() || browser == null || fallbackMode) return;
        long currentGeneration = generation.get();
        evaluateScript("(() => {const s=window.getSelection();const r=" +
                "document.createRange();r.selectNodeContents(document.body);" +
                "s.removeAllRanges();s.addRange(r);return s.toString();})()")
                .whenComplete((value, failure) -> SwingUtilities.invokeLater(() -> {
                    if (alive.get() && generation.get() == currentGeneration
                            && failure == null && value != null)
                        CopyMenus.copyToSelection(value.getAsString());
                }));
    }

    /**
     * Fetches the selection first so the menu can offer it; the select-all action checks the
     * generation again when it is chosen.
     */
    private void showContextMenu(int x, int y) {
        long currentGeneration = generation.get();
        getSelectedText(selection -> {
            if (!alive.get() || generation.get() != currentGeneration || browser == null)
                return;
            java.awt.Component component = browser.getUIComponent();
            if (!component.isShowing()) return;
            CopyMenus.createTextMenu(theme, selection, () -> {
                if (alive.get() && generation.get() == currentGeneration)
                    selectAllAndCopy();
            }).show(component, x, y);
        });
    }

    /** Terminates rendering and releases the native browser and client handlers. */
    void dispose() {
        // compareAndSet makes a second call a no-op.
        if (!alive.compareAndSet(true, false)) return;
        // Moving the generation makes every posted callback drop its result.
        generation.incrementAndGet();
        heightTimer.stop();
        selectionTimer.stop();
        if (pendingLoad != null) {
            pendingLoad.cancel(true);
            if (pendingLoad instanceof Runnable queued) RENDER_EXECUTOR.remove(queued);
        }
        page = null;
        CefBrowser currentBrowser = browser;
        browser = null;
        disposeClient();
        // With no browser, onBeforeClose will never run, so closed is completed here.
        if (currentBrowser == null) closed.complete(null);
    }

    private void disposeClient() {
        CefClient currentClient = client;
        client = null;
        if (currentClient != null) currentClient.dispose();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        // Deferred so that a view which is only moved to another parent is not disposed.
        SwingUtilities.invokeLater(() -> {
            // Checked on the next event turn, so a view that is only moved to another parent is
            // displayable again by then and is kept.
            if (!isDisplayable()) dispose();
        });
    }

    /**
     * Returns 0 when there is no table. Otherwise it takes the largest table width attribute of
     * one to four digits, and each "max-width: Npx" in style blocks plus 1, capped at 1600; for
     * example width="700" and max-width: 640px give 700, while width="100%" is ignored.
     */
    static double estimateContentWidth(String html) {
        Document document = Jsoup.parse(html);
        if (document.select("table").isEmpty()) return 0;
        double required = 0;
        for (Element table : document.select("table[width]")) {
            String width = table.attr("width").strip();
            if (width.matches("[0-9]{1,4}"))
                required = Math.max(required, Math.min(1600D, Double.parseDouble(width)));
        }
        java.util.regex.Pattern maxWidth = java.util.regex.Pattern.compile(
                "(?i)max-width\\s*:\\s*([0-9]+)px");
        for (Element style : document.select("style")) {
            java.util.regex.Matcher match = maxWidth.matcher(style.data());
            while (match.find())
                required = Math.max(required, Math.min(1600D,
                        Double.parseDouble(match.group(1)) + 1));
        }
        return required;
    }

    static String prepare(String html, Theme theme) {
        return prepareWith(html, theme, false);
    }

    /**
     * Sanitizes with the same choice as a non-preview render, without decoding or inlining, then
     * builds the full document.
     */
    static String prepareWith(String html, Theme theme, boolean alreadySanitized) {
        String safeHtml = alreadySanitized ? HtmlSanitizer.sanitizeHtmlLarge(html)
                : HtmlSanitizer.sanitizeHtml(html, false);
        return buildDocument(safeHtml, theme);
    }

    /**
     * Parses the sanitized HTML, adds the security policy, charset and theme colours, applies
     * dark-mode overrides when the theme is dark, and serializes it without pretty printing.
     */
    private static String buildDocument(String html, Theme theme) {
        Document document = Jsoup.parse(html);
        // A background attribute holding an image data URL is copied into the inline style as
        // background-image.
        for (Element element : document.select("[background]")) {
            String imageUrl = element.attr("background");
            if (isImageDataUrl(imageUrl)) {
                element.attr("style", element.attr("style")
                        + ";background-image:url(\"" + imageUrl + "\");");
            }
        }
        for (Element link : document.select("a[href]")) {
            // Record valid link targets in a data attribute.
            if (ContentValidator.isValidUrl(link.attr("href")))
                link.attr("data-bridaren-link-target", link.attr("href"));
        }
        // The meta policy is prepended as the first head element, so it is in force before any
        // other head content; the response header repeats it.
        document.head().prependElement("meta")
                .attr("http-equiv", "Content-Security-Policy")
                .attr("content", CONTENT_SECURITY_POLICY);
        document.head().appendElement("meta").attr("charset", "UTF-8");
        // Base colours go first in the head, so the message's own stylesheets still override them
        // in light mode.
        document.head().prependElement("style").appendChild(new org.jsoup.nodes.DataNode(
                "html, body { background: %s; color: %s; }\n".formatted(
                        toHex(theme.surface), toHex(theme.text))
                        + "a { color: %s; }\n".formatted(toHex(theme.caret))));
        // Any style using background-clip:text also gets the -webkit- prefixed form.
        for (Element element : document.select("[style]")) {
            if (element.attr("style").matches(
                    "(?is).*background-clip\\s*:\\s*text.*")) {
                element.attr("style", element.attr("style")
                        + ";-webkit-background-clip:text;");
            }
        }
        // Dark mode appends !important inline rules to html, body and every element in body: html
        // and body get the surface colour, every other element a transparent background, text
        // inside links the caret colour, and background images are removed unless the element has
        // a background attribute.
        if (theme.dark) {
            for (Element element : document.select("html, body, body *")) {
                boolean surface = element == document.body()
                        || element.tagName().equals("html");
                String foreground = toHex(element.closest("a") == null
                        ? theme.text : theme.caret);
                String background = surface ? toHex(theme.surface) : "transparent";
                String rule = ";background-color:" + background
                        + " !important;color:" + foreground
                        + " !important;-webkit-text-fill-color:" + foreground
                        + " !important;border-color:" + toHex(theme.border) + " !important;";
                if (!element.hasAttr("background"))
                    rule += "background-image:none !important;";
                element.attr("style", element.attr("style") + rule);
            }
            // The stylesheet repeats the dark rules for any element the inline pass did not cover.
            document.head().appendElement("style").appendChild(new org.jsoup.nodes.DataNode(
                    "html, body { background: %s !important; color: %s !important; }\n"
                            .formatted(toHex(theme.surface), toHex(theme.text))
                            + "body, body * { background-color: transparent !important;\n"
                            + "               color: %s !important; border-color: %s !important; }\n"
                                    .formatted(toHex(theme.text), toHex(theme.border))
                            + "body a, body a * { color: %s !important; }\n"
                                    .formatted(toHex(theme.caret))));
        }
        // Hides images marked as blocked, hides scrollbars because the enclosing scroll pane does
        // the scrolling, and applies themed selection colours.
        document.head().appendElement("style").text(
                "img[data-bridaren-remote-image=\"blocked\"] { visibility: hidden; }\n" +
                "::-webkit-scrollbar { width: 0; height: 0; background: transparent; }\n" +
                "::selection { background: %s; color: %s; }\n".formatted(
                        toHex(theme.separator), toHex(theme.text)));
        document.outputSettings().prettyPrint(false);
        return document.outerHtml();
    }

    /**
     * Alpha is dropped; for example (255, 128, 0) gives "#ff8000".
     */
    private static String toHex(Color color) {
        return String.format("#%02x%02x%02x",
                color.getRed(), color.getGreen(), color.getBlue());
    }

    /** Key events reported before Chromium handles a CEF key event. */
    interface KeyHandler {
        /**
         * Single-bit flags, combined with OR in onPreKeyEvent.
         */
        int SHIFT_MASK = 1;
        int CTRL_MASK = 2;
        int META_MASK = 4;
        int ALT_MASK = 8;

        /** @return true to consume the event. */
        boolean filterKey(int javaKeyCode, int modifierMask, boolean released);

        /**
         * Called on the Swing thread after a key-down or key-up event that filterKey consumed.
         */
        void afterKey(int javaKeyCode, int modifierMask, boolean released);
    }

    /**
     * Result of one render: the generation ties it to its URL, the body holds the UTF-8 bytes
     * served to Chromium, and a width of 0 means no zooming out.
     */
    private record RenderedPage(
            long generation,
            String url,
            byte[] body,
            String text,
            double width,
            Map<String, String> links) {
    }

    /**
     * Created per request with its own offset, so a page loaded twice is streamed from the start
     * each time.
     */
    private static final class HtmlResourceHandler extends CefResourceHandlerAdapter {
        private final byte[] content;
        private int offset;

        private HtmlResourceHandler(byte[] content) {
            this.content = content;
        }

        @Override
        public boolean open(CefRequest request, BoolRef handleRequest, CefCallback callback) {
            // Setting handleRequest and returning true makes CEF continue at once, without waiting
            // on the callback.
            handleRequest.set(true);
            return true;
        }

        @Override
        public void getResponseHeaders(
                CefResponse response, IntRef responseLength, StringRef redirectUrl) {
            response.setStatus(200);
            response.setMimeType("text/html");
            // The response headers repeat the security policy and forbid caching, MIME sniffing
            // and referrers.
            response.setHeaderMap(Map.of(
                    "Content-Security-Policy", CONTENT_SECURITY_POLICY,
                    "Content-Type", "text/html; charset=UTF-8",
                    "Cache-Control", "no-store",
                    "X-Content-Type-Options", "nosniff",
                    "Referrer-Policy", "no-referrer"));
            // The exact length tells CEF how many bytes read will supply.
            responseLength.set(content.length);
        }

        @Override
        public boolean read(
                byte[] destination, int bytesToRead, IntRef bytesRead, CefResourceReadCallback callback) {
            // Copies up to bytesToRead bytes from offset; returning false with 0 bytes ends the
            // response. For example 10,000 bytes read 4,096 at a time arrive as 4,096, 4,096,
            // 1,808, then 0.
            int length = Math.min(bytesToRead, content.length - offset);
            bytesRead.set(length);
            if (length == 0) return false;
            System.arraycopy(content, offset, destination, 0, length);
            offset += length;
            return true;
        }
    }
}
