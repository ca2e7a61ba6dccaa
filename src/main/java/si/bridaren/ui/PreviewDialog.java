/*
 * Shows HTML in a modal preview, with a MessageView inside a scroll pane and an optional checkbox
 * that loads remote images. The constructor adds a style rule to the document and serializes it
 * once into sourceHtml, which is used for the first load and for every reload. Ticking the
 * checkbox starts a SwingWorker that sanitizes the HTML in the background and loads the result
 * into the view. The worker field is shared by the listener, done and dispose, so only the newest
 * worker's result is applied. Escape, Enter and the platform shortcut with W close the dialog
 * through both root-pane bindings and the view's key handler.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.messages.Messages;

final class PreviewDialog extends JDialog {
    /**
     * The current image-loading worker, or null when none is running; SwingWorker runs done on the
     * event thread, where the listener and dispose also use this field.
     */
    SwingWorker<MessageView2.SanitizedHtml, Void> worker;
    final MessageView view;

    private PreviewDialog(Window owner, Theme theme, String html, String fallback) {
        super(owner, Messages.get("compose.html.preview-title"), Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Without HTML, the fallback text is escaped inside pre so its line breaks show.
        Document document = Jsoup.parse(html == null ? "<pre>" + Entities.escape(fallback) + "</pre>" : html);
        // Images with no src attribute are hidden in the preview.
        document.head().appendElement("style").text("img:not([src]) { display: none; }");
        String sourceHtml = document.outerHtml();
        JPanel root = new JPanel(new BorderLayout(0, UiStyles.scale(8)));
        root.setBackground(theme.background);
        root.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
        JLabel status = new JLabel();
        status.setForeground(theme.textMuted);

        JPanel toolbar = new JPanel(new BorderLayout());
        toolbar.setOpaque(false);
        JCheckBox remoteImages = new JCheckBox(Messages.get("messageview.load-remote-images"));
        UiStyles.styleCheckBox(remoteImages, theme, UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        remoteImages.setToolTipText(UiStyles.toHtml(Messages.get("messageview.remote-images-tip")));
        // The checkbox appears only when HtmlSanitizer finds remote content in the prepared HTML.
        remoteImages.setVisible(HtmlSanitizer.hasRemoteContent(sourceHtml));
        toolbar.add(remoteImages, BorderLayout.WEST);
        toolbar.add(status, BorderLayout.SOUTH);
        root.add(toolbar, BorderLayout.NORTH);

        // The platform menu-shortcut modifier, used for the W binding below.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Escape, Enter and W with Ctrl or Meta are claimed here. afterKey closes the dialog on the
        // key press, not on its release.
        MessageView.KeyHandler keyHandler = new MessageView.KeyHandler() {
            @Override
            public boolean filterKey(int keyCode, int modifiers, boolean released) {
                // && binds tighter than ||, so the modifier test applies only to W; Escape and
                // Enter are claimed with any modifiers.
                return keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER
                        || keyCode == KeyEvent.VK_W && (modifiers & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0;
            }

            @Override
            public void afterKey(int keyCode, int modifiers, boolean released) {
                if (!released) {
                    PreviewDialog.this.dispose();
                }
            }
        };
        // Link activations in the preview are ignored.
        view = new MessageView(sourceHtml, theme, (url, label) -> {
        }, false, keyHandler);
        view.enablePreviewMode();
        view.load(sourceHtml, theme);

        // Tracking the viewport width makes the content wrap to the visible width, while untracked
        // height lets it scroll vertically.
        class PreviewPanel extends JPanel implements Scrollable {
            PreviewPanel() {
                super(new BorderLayout());
                setOpaque(false);
                add(view);
            }

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                return getPreferredSize();
            }

            @Override
            public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
                return UiStyles.scale(20);
            }

            @Override
            public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
                // A page scroll leaves a 20-unit overlap, and is at least 1; for a visible height
                // of 500 at scale 1, that is 480.
                return Math.max(1, visible.height - UiStyles.scale(20));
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
        JScrollPane scroll = new JScrollPane(new PreviewPanel());
        UiStyles.styleScrollPane(scroll, theme);
        scroll.setBackground(theme.background);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(theme.background);
        root.add(scroll, BorderLayout.CENTER);

        remoteImages.addActionListener(event -> {
            if (worker != null) {
                // Any earlier worker is cancelled first, so its done sees isCancelled or a newer
                // worker and discards its result.
                worker.cancel(true);
            }
            // Unticking restores the HTML without remote images and clears the status.
            if (!remoteImages.isSelected()) {
                worker = null;
                status.setText("");
                view.load(sourceHtml, theme);
                return;
            }
            status.setText(Messages.get("compose.html.images-loading"));
            worker = new SwingWorker<>() {
                @Override
                protected MessageView2.SanitizedHtml doInBackground() throws Exception {
                    // The HTML is sanitized for reply first; the check passed in turns false once
                    // this worker is cancelled.
                    return MessageView2.sanitizeHtml(HtmlSanitizer.sanitizeHtmlForReply(sourceHtml, true), () -> !isCancelled());
                }

                @Override
                protected void done() {
                    // Ignore results of workers that were replaced, cancelled or outlived the dialog.
                    if (worker != this || !isDisplayable() || isCancelled()) {
                        return;
                    }
                    // The field is cleared before loading, so a later toggle or dispose has no
                    // finished worker to cancel.
                    worker = null;
                    try {
                        MessageView2.SanitizedHtml content = get();
                        view.loadIfAlive(content.html(), theme, true);
                        // Some blocked content, or an exception from get, shows the images-failed
                        // message.
                        status.setText(content.blocked() > 0 ? Messages.get("messageview.images-failed") : "");
                    } catch (Exception ex) {
                        status.setText(Messages.get("messageview.images-failed"));
                    }
                }
            };
            worker.execute();
        });

        setContentPane(root);
        // All three bindings apply anywhere in the focused window, and each one only disposes the
        // dialog.
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "preview-close");
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "preview-done");
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask), "preview-close-window");
        WindowChrome.decorate(this, theme, true);
        setSize(UiStyles.scale(850), UiStyles.scale(650));
        setLocationRelativeTo(owner);
    }

    private void bindKey(KeyStroke stroke, String action) {
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(stroke, action);
        getRootPane().getActionMap().put(action, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
    }

    /**
     * The worker is cancelled before the view is disposed. done() also checks isDisplayable, so
     * no result reaches a closed dialog.
     */
    @Override
    public void dispose() {
        if (worker != null) {
            worker.cancel(true);
        }
        if (view != null) {
            view.dispose();
        }
        super.dispose();
    }

    static void show(Window owner, Theme theme, String html, String fallback) {
        // setVisible blocks until the modal dialog is disposed.
        new PreviewDialog(owner, theme, html, fallback).setVisible(true);
    }
}
