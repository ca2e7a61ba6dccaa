/*
 * Shows decoded message text in a read-only styled pane, underlines each link found in it and
 * opens links on a single left click or on Enter. The constructor sets the text, then runs the
 * finder over the document text and stores each match's URL as a character attribute on its range.
 * linkAt reads that attribute back for any offset. Mouse moves use it to switch the cursor and
 * tooltip. Clicks and Enter go through linkRefAt, which runs the finder again to get the link's
 * visible text and passes the URL and that text to the opener. Popup menus and copy shortcuts go
 * to CopyMenus.
 */
package si.bridaren.ui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import si.bridaren.mail.LinkFinder;
import si.bridaren.mail.MailDecoder;

final class LinkTextPane extends JTextPane {
    /**
     * Attribute key that holds each link's URL on its characters; it is written in the constructor
     * and read only by linkAt.
     */
    private static final String LINK_KEY = "bridaren.link";
    private static final String OPEN_LINK_KEY = "bridaren.open-link";

    private final Theme theme;
    private final LinkOpener opener;
    /**
     * When false, mouseMoved sets a null tooltip instead of the URL.
     */
    private boolean tooltipsEnabled = true;

    /**
     * The URL together with the visible text of the matched range, passed to the opener as a pair.
     */
    private record LinkRef(String url, String text) {
    }

    LinkTextPane(String text, Theme theme, Consumer<String> onOpen) {
        // Wraps a URL-only callback as a LinkOpener and drops the label.
        this(text, theme, (url, label) -> onOpen.accept(url));
    }

    LinkTextPane(String text, Theme theme, LinkOpener opener) {
        this.theme = theme;
        this.opener = opener;
        setEditorKit(new StyledEditorKit() {
            @Override
            public ViewFactory getViewFactory() {
                // Maps element names to the same view kinds as the standard styled kit, except
                // that content views have a zero minimum width; any unknown name gets a plain
                // LabelView.
                return elem -> {
                    String kind = elem.getName();
                    return switch (kind) {
                        case AbstractDocument.ContentElementName -> new LabelView(elem) {
                            @Override
                            public float getMinimumSpan(int axis) {
                                // Zero minimum width so long text wraps with the viewport
                                return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
                            }
                        };
                        case AbstractDocument.ParagraphElementName -> new ParagraphView(elem);
                        case AbstractDocument.SectionElementName -> new BoxView(elem, View.Y_AXIS);
                        case StyleConstants.ComponentElementName -> new ComponentView(elem);
                        case StyleConstants.IconElementName -> new IconView(elem);
                        default -> new LabelView(elem);
                    };
                };
            }
        });
        setEditable(false);
        setOpaque(true);
        setBackground(theme.surface);
        setForeground(theme.text);
        setCaretColor(theme.text);
        setSelectionColor(theme.separator);
        setSelectedTextColor(theme.text);
        setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 15));
        // Keep the text area borderless.
        setBorder(BorderFactory.createEmptyBorder());
        // The text is decoded before the scan, so the match offsets below refer to the decoded
        // text, not to the raw input.
        setText(MailDecoder.decode(text));
        var matches = LinkFinder.find(getDocumentText());
        for (var match : matches) {
            var style = new SimpleAttributeSet();
            StyleConstants.setForeground(style, theme.caret);
            StyleConstants.setUnderline(style, true);
            style.addAttribute(LINK_KEY, match.url());
            // The length is end minus start, so a match spanning 10 to 25 styles 15 characters;
            // false merges the link style into the existing attributes instead of replacing them.
            getStyledDocument().setCharacterAttributes(match.start(), match.end() - match.start(), style, false);
        }
        // Puts the caret back at offset 0 so the pane opens at the top and Enter starts from the
        // first character.
        setCaretPosition(0);
        // Every caret change passes the current selection to CopyMenus; getSelectedText returns
        // null when nothing is selected.
        addCaretListener(e -> CopyMenus.copyToSelection(getSelectedText()));
        // With the keyboard there is no mouse position, so the shortcut opens the menu at the
        // fixed point (8, 8) inside the pane.
        CopyMenus.bindTextShortcuts(this, () -> CopyMenus.copyText(getSelectedText(), theme), this::selectAll,
                () -> showPopupMenu(new Point(8, 8)));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which of the two events reports it.
                if (e.isPopupTrigger()) {
                    showPopupMenu(e.getPoint());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopupMenu(e.getPoint());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a plain single left click opens a link; double clicks and clicks that leave
                // a selection are ignored, so text inside a link can still be selected.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1
                        || getSelectionStart() != getSelectionEnd()) {
                    return;
                }
                openLink(linkRefAt(e.getPoint()));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Resets the cursor and tooltip when the mouse leaves, so the hand cursor does not
                // stay on after the pointer exits over a link.
                setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                setToolTipText(null);
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                var url = linkAt(e.getPoint());
                // Use hand cursor only over links.
                setCursor(Cursor.getPredefinedCursor(url == null ? Cursor.TEXT_CURSOR : Cursor.HAND_CURSOR));
                setToolTipText(tooltipsEnabled ? url : null);
            }
        });
        // Enter opens the link at the caret.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), OPEN_LINK_KEY);
        getActionMap().put(OPEN_LINK_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // As with clicks, Enter does nothing while text is selected.
                if (getSelectionStart() == getSelectionEnd()) {
                    openLink(linkRefAt(getCaretPosition()));
                }
            }
        });
    }

    // Opens right-click menu.
    private void showPopupMenu(Point point) {
        // The menu is built again on each call, so it reflects the selection at that moment.
        CopyMenus.createTextMenu(theme, getSelectedText(), this::selectAll).show(this, point.x, point.y);
    }

    // Launches a parsed link.
    private void openLink(LinkRef link) {
        if (link != null) {
            opener.open(link.url(), link.text());
        }
    }

    @Override
    public JToolTip createToolTip() {
        return new LinkTooltip(theme);
    }

    // The pane shows plain text only, so it has no images to switch.
    void setRemoteImagesEnabled(boolean enabled) {
    }

    // Turns link tooltips on or off.
    void setToolTipsEnabled(boolean enabled) {
        tooltipsEnabled = enabled;
        if (!enabled) {
            // Clearing the text also removes the tooltip for the current mouse position right away
            // instead of waiting for the next move.
            setToolTipText(null);
        }
    }

    // Returns link URL from one document offset.
    String linkAt(int offset) {
        // Offsets outside 0 to length minus 1 give null; this covers the offset minus 1 of -1 that
        // comes from a hit at offset 0.
        if (offset < 0 || offset >= getDocument().getLength()) return null;
        var attributes = getStyledDocument().getCharacterElement(offset).getAttributes();
        var value = attributes.getAttribute(LINK_KEY);
        return value instanceof String url ? url : null;
    }

    private LinkRef linkRefAt(int offset) {
        String url = linkAt(offset);
        if (url == null) {
            return null;
        }
        // Finds the match that contains the offset and reads its text. For example, offset 12
        // inside a match from 10 to 25 yields characters 10 to 24. If no match covers the offset
        // or the range cannot be read, the label is empty.
        for (var match : LinkFinder.find(getDocumentText())) {
            if (offset >= match.start() && offset < match.end()) {
                try {
                    return new LinkRef(url, getDocument().getText(match.start(), match.end() - match.start()));
                } catch (BadLocationException e) {
                    return new LinkRef(url, "");
                }
            }
        }
        return new LinkRef(url, "");
    }

    private String getDocumentText() {
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {
            // Any read failure is treated as an empty document, so the finder gets no matches.
            return "";
        }
    }

    // Maps a mouse point to a link, checking the character on either side of the hit offset.
    private LinkRef linkRefAt(Point point) {
        // viewToModel2D returns the nearest boundary between characters, so a hit on the right
        // half of a character gives the next offset; checking offset and offset minus 1 covers
        // both halves.
        int offset = viewToModel2D(point);
        for (int candidate : new int[]{offset, offset - 1}) {
            if (linkAt(candidate) == null) {
                continue;
            }
            try {
                Rectangle2D bounds = modelToView2D(candidate);
                // Builds a box from the character's left edge, its glyph width (at least 1 pixel)
                // and the line height, so a click in blank space past the end of a line that ends
                // in a link does not count as a hit.
                int width = getFontMetrics(getFont()).charWidth(getDocument().getText(candidate, 1).charAt(0));
                if (bounds != null && new Rectangle2D.Double(bounds.getX(), bounds.getY(),
                        Math.max(1, width), bounds.getHeight()).contains(point)) {
                    return linkRefAt(candidate);
                }
            } catch (BadLocationException ignored) {
            }
        }
        return null;
    }

    // Returns the link URL under a mouse point.
    private String linkAt(Point point) {
        var link = linkRefAt(point);
        return link == null ? null : link.url();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Tracking the viewport width makes the text wrap to the visible width instead of
        // scrolling sideways.
        return true;
    }

}
