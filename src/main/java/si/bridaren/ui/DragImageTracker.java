/*
 * Builds and shows the preview that follows the pointer while messages are dragged. The preview is
 * a 64-pixel page icon; when more than one message is dragged it adds a second page and a count
 * badge. The image always goes to the TransferHandler first. When the source is a showing Swing
 * component with a root pane and the environment is not headless, the tracker clears the handler
 * image and draws the preview itself as a component in the root pane's drag layer. A 30 ms timer
 * and the DragSource callbacks both feed pointer positions to moveImage on the event dispatch
 * thread. close, called at drag end, undoes every registration.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import si.bridaren.messages.Messages;

final class DragImageTracker extends DragSourceAdapter implements DragSourceMotionListener, AutoCloseable {
    private static final int DRAG_IMAGE_SIZE = 64;

    /**
     * Compared by identity with the payload of each drag event's transferable, so events from
     * other drags are ignored.
     */
    private final Object source;
    /**
     * The layer, view, timer and drag source stay null when the constructor returns early;
     * moveImage and close check them before use.
     */
    private JLayeredPane layer;
    private JComponent dragView;
    private Timer timer;
    private DragSource dragSource;

    DragImageTracker(Object source, Theme theme, int messageCount, TransferHandler handler) {
        this.source = source;
        // The drag preview always passes false for the flag and confidential marks.
        BufferedImage image = createDragImage(theme, messageCount, false, false);
        handler.setDragImage(image);
        handler.setDragImageOffset(new Point(12, 12));
        // On this early return the handler keeps the image, so the platform's own drag image is
        // used instead.
        if (GraphicsEnvironment.isHeadless()
                || !(source instanceof JComponent component)
                || !component.isShowing()
                || SwingUtilities.getRootPane(component) == null) {
            return;
        }
        // Draw the image ourselves in the drag layer instead of the platform drag image.
        layer = SwingUtilities.getRootPane(component).getLayeredPane();
        // contains always returns false, so the view never claims mouse events even though it sits
        // above everything in the layer.
        dragView = new JComponent() {
            @Override
            public boolean contains(int x, int y) {
                return false;
            }

            @Override
            protected void paintComponent(Graphics g) {
                g.drawImage(image, 0, 0, null);
            }
        };
        dragView.setOpaque(false);
        dragView.setSize(image.getWidth(), image.getHeight());
        // Stays hidden until moveImage finds the pointer inside the layer.
        dragView.setVisible(false);
        layer.add(dragView, JLayeredPane.DRAG_LAYER);
        // Clearing the handler image after the view is added leaves the layer view as the only
        // preview drawn.
        handler.setDragImage(null);
        dragSource = DragSource.getDefaultDragSource();
        dragSource.addDragSourceListener(this);
        dragSource.addDragSourceMotionListener(this);
        // Polling the pointer keeps the view moving even when no drag source event arrives;
        // coalescing merges ticks that back up.
        timer = new Timer(30, event -> updateFromPointer());
        timer.setCoalesce(true);
        timer.start();
        // Places the view at once instead of waiting for the first tick.
        updateFromPointer();
    }

    private void updateFromPointer() {
        // MouseInfo.getPointerInfo may return null, and that tick is then skipped.
        PointerInfo pointer = MouseInfo.getPointerInfo();
        if (pointer != null) {
            moveImage(pointer.getLocation());
        }
    }

    /**
     * Callers off the event dispatch thread are re-posted with a copy of the point, because the
     * caller may reuse its Point object.
     */
    void moveImage(Point screenPoint) {
        if (!SwingUtilities.isEventDispatchThread()) {
            Point point = new Point(screenPoint);
            SwingUtilities.invokeLater(() -> moveImage(point));
            return;
        }
        // Also reached after close has nulled the view and layer, when a queued call runs late.
        if (dragView == null || layer == null || !layer.isShowing()) {
            return;
        }
        Point point = new Point(screenPoint);
        SwingUtilities.convertPointFromScreen(point, layer);
        // A pointer outside the layer hides the view instead of clamping it to the edge.
        if (!layer.contains(point)) {
            dragView.setVisible(false);
            return;
        }
        // The view sits 12 px below and right of the pointer, and flips to the other side near an
        // edge. For example, with an 800 px layer, pointer x 780 and a 64 px view, 792 + 64 > 800,
        // so x becomes 780 - 64 - 12 = 704.
        int gap = 12;
        int x = point.x + gap;
        int y = point.y + gap;
        if (x + dragView.getWidth() > layer.getWidth()) {
            x = point.x - dragView.getWidth() - gap;
        }
        if (y + dragView.getHeight() > layer.getHeight()) {
            y = point.y - dragView.getHeight() - gap;
        }
        // Clamps a flipped position that went negative, as in a layer smaller than the view plus
        // gap.
        x = Math.max(0, x);
        y = Math.max(0, y);
        // Skips the repaint when the visible view would not move.
        if (dragView.isVisible() && dragView.getX() == x && dragView.getY() == y) {
            return;
        }
        Rectangle before = dragView.getBounds();
        dragView.setLocation(x, y);
        dragView.setVisible(true);
        // Repainting the union of old and new bounds erases the previous position and draws the
        // new one in one request.
        Rectangle dirty = before.union(dragView.getBounds());
        layer.repaint(dirty.x, dirty.y, dirty.width, dirty.height);
    }

    /**
     * Draws on a 64 by 64 transparent canvas with antialiasing and a 1.5 px stroke. The message
     * count also decides whether the back page and badge appear.
     */
    static BufferedImage createDragImage(Theme theme, int messageCount, boolean flagged, boolean confidential) {
        BufferedImage image = new BufferedImage(DRAG_IMAGE_SIZE, DRAG_IMAGE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setStroke(new BasicStroke(1.5f));
            // The back page is offset up and to the right of the front page, so it reads as a
            // stack.
            if (messageCount > 1) {
                g.setColor(theme.surfaceAlt);
                g.fillRoundRect(24, 11, 30, 39, 5, 5);
                g.setColor(theme.border);
                g.drawRoundRect(24, 11, 30, 39, 5, 5);
            }
            // The front page outline has its top-right corner cut from (40,16) to (50,26), and the
            // two fold lines below draw the turned-down corner.
            Path2D page = new Path2D.Double();
            page.moveTo(18, 16);
            page.lineTo(40, 16);
            page.lineTo(50, 26);
            page.lineTo(50, 55);
            page.lineTo(18, 55);
            page.closePath();
            g.setColor(theme.surface);
            g.fill(page);
            g.setColor(theme.accent);
            g.draw(page);
            g.drawLine(40, 16, 40, 26);
            g.drawLine(40, 26, 50, 26);
            g.setColor(theme.textMuted);
            // Three grey strokes stand for lines of text on the page.
            for (int y : new int[] { 33, 39, 45 }) {
                g.drawLine(24, y, 42, y);
            }
            if (messageCount > 1) {
                // The count is formatted in the message locale, so 1234 shows as "1,234" under an
                // English locale.
                String count = NumberFormat.getIntegerInstance(Messages.locale()).format(messageCount);
                g.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 11));
                // The badge is text width plus 12, capped at 60, and right-aligned to the canvas
                // edge. The text is centred in it on baseline 58, inside the badge's 45–63 band.
                int badgeWidth = Math.min(60, g.getFontMetrics().stringWidth(count) + 12);
                g.setColor(theme.accent);
                g.fillRoundRect(DRAG_IMAGE_SIZE - badgeWidth, 45, badgeWidth, 18, 12, 12);
                g.setColor(theme.onAccent);
                g.drawString(count, DRAG_IMAGE_SIZE - badgeWidth
                        + (badgeWidth - g.getFontMetrics().stringWidth(count)) / 2, 58);
            }
            // A small flag outline is drawn in the top-left corner.
            if (flagged) {
                Path2D flag = new Path2D.Double();
                flag.moveTo(1, 1);
                flag.lineTo(1, 21);
                flag.lineTo(6, 16);
                flag.lineTo(11, 25);
                flag.lineTo(15, 23);
                flag.lineTo(10, 14);
                flag.lineTo(18, 14);
                flag.closePath();
                g.setColor(theme.surface);
                g.fill(flag);
                g.setColor(theme.text);
                g.draw(flag);
            }
            // A circle crossed by a diagonal is drawn on the left edge.
            if (confidential) {
                g.setColor(theme.surface);
                g.fillOval(1, 34, 16, 16);
                g.setColor(theme.danger);
                g.drawOval(1, 34, 16, 16);
                g.drawLine(4, 47, 14, 37);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private void handleDragEvent(DragSourceEvent event) {
        // fromTransferable gives null for transferables of other flavors, so those events are
        // ignored.
        MessageTransferable data = MessageTransferable.fromTransferable(event.getDragSourceContext().getTransferable());
        if (data != null && data.payload == source && event.getLocation() != null) {
            moveImage(event.getLocation());
        }
    }

    @Override
    public void dragMouseMoved(DragSourceDragEvent event) {
        handleDragEvent(event);
    }

    @Override
    public void dragEnter(DragSourceDragEvent event) {
        // Enter, over and action changes all just reposition the view.
        dragMouseMoved(event);
    }

    @Override
    public void dragOver(DragSourceDragEvent event) {
        dragMouseMoved(event);
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent event) {
        dragMouseMoved(event);
    }

    @Override
    public void dragExit(DragSourceEvent event) {
        // Exit also repositions; moveImage hides the view when the point has left the layer.
        handleDragEvent(event);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
        close();
    }

    @Override
    public void close() {
        // Re-posted to the event dispatch thread because drop-end callbacks may arrive on another
        // thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::close);
            return;
        }
        // Each resource is nulled after release, so a second close does nothing.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (dragSource != null) {
            dragSource.removeDragSourceListener(this);
            dragSource.removeDragSourceMotionListener(this);
            dragSource = null;
        }
        if (dragView != null && layer != null) {
            layer.remove(dragView);
            // Repaints the whole layer so the removed view leaves no trace.
            layer.repaint();
            dragView = null;
            layer = null;
        }
    }
}
