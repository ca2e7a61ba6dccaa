/*
 * Shows an offscreen Chromium browser inside a Swing panel and feeds the panel's input back to the
 * browser. The native side pulls the view size and screen origin from `viewRect` and
 * `screenPoint`, which `updateBounds` keeps current from Swing component events. Each painted
 * frame is copied into `image` under `imageLock`, and `paintComponent` draws it later. Mouse and
 * focus events are forwarded directly. Key events are forwarded directly too, or, after
 * `useEditableKeyboard`, as DevTools `Input.dispatchKeyEvent` JSON. The outer class's
 * render-handler methods all forward to the inner `renderHandler` adapter.
 */
package org.cef.browser;

import com.google.gson.JsonObject;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefRenderHandlerAdapter;
import org.cef.handler.CefScreenInfo;

public final class SwingChromiumBrowser extends CefBrowser_N implements CefRenderHandler {

  /**
   * Upper bound on width times height of a frame. `onPaint` drops larger frames, and
   * `updateBounds` caps the height so the view never asks for more; for example, a width of 8000
   * caps the height at 4000.
   */
  private static final long                         MAX_PIXELS    = 32_000_000;

  /**
   * Guards `image`, which `onPaint` writes on the render callback thread while `paintComponent`,
   * `createScreenshot` and `onBeforeClose` use it from other threads.
   */
  private final Object                              imageLock     = new Object();

  /**
   * Copy-on-write, so `onPaint` can iterate without a lock while listeners are added or removed
   * elsewhere.
   */
  private final CopyOnWriteArrayList<Consumer<CefPaintEvent>> paintListeners = new CopyOnWriteArrayList<>();

  /**
   * Volatile because `updateBounds` replaces these objects on the Swing side while render
   * callbacks read them. Readers copy them before handing them out. The rect starts at 1x1, so the
   * reported size is never zero.
   */
  private volatile Rectangle                        viewRect      = new Rectangle(0, 0, 1, 1);
  private volatile Point                            screenPoint   = new Point();
  /**
   * Latest frame in premultiplied ARGB. It is null before the first paint and after close, and is
   * only touched while holding `imageLock`.
   */
  private BufferedImage image;

  /**
   * Set once by `useEditableKeyboard`; it chooses the DevTools key path in `processKeyEvent`.
   */
  private boolean editableKeyboard;

  /**
   * Non-opaque, so transparent pixels in a frame let the parent show through. Focusable, so it can
   * receive key events.
   */
  private final JPanel                              component     = new JPanel() {
    {
      setFocusable(true);
      setOpaque(false);
      // `enableEvents` makes the `process*Event` overrides below receive these events even though
      // no listeners of those kinds are added.
      enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
          | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

      addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(final ComponentEvent e) {
          updateBounds();
        }

        @Override
        public void componentMoved(final ComponentEvent e) {
          updateBounds();
        }

        @Override
        public void componentShown(final ComponentEvent e) {
          updateBounds();
        }
      });

      // Moving or resizing an ancestor changes this panel's screen position without a
      // `componentMoved` on the panel itself, so these events also refresh `screenPoint`.
      addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
        @Override
        public void ancestorMoved(final HierarchyEvent e) {
          updateBounds();
        }

        @Override
        public void ancestorResized(final HierarchyEvent e) {
          updateBounds();
        }
      });
    }

    @Override
    public void addNotify() {
      super.addNotify();
      // Deferred so size and screen location have settled after joining the hierarchy.
      // Displayability and closure are rechecked because either may change before the task runs.
      // Invalidation is only requested once the native browser reference is non-zero.
      SwingUtilities.invokeLater(() -> {
        if (!isDisplayable() || isClosed()) {
          return;
        }
        updateBounds();
        if (getNativeRef("CefBrowser") != 0) {
          invalidateBrowser();
        }
      });
    }

    @Override
    protected void paintComponent(final Graphics g) {
      super.paintComponent(g);
      // Drawn unscaled at the origin. The frame size follows `viewRect`, so it matches the panel
      // except when `updateBounds` capped the height.
      synchronized (imageLock) {
        if (image != null) {
          g.drawImage(image, 0, 0, null);
        }
      }
    }

    @Override
    protected void processMouseEvent(final MouseEvent e) {
      super.processMouseEvent(e);
      // A press moves keyboard focus to the panel, so later key events reach the browser.
      if (e.getID() == MouseEvent.MOUSE_PRESSED) {
        requestFocusInWindow();
      }
      // Events consumed by a Swing listener during `super.processMouseEvent` are not forwarded.
      if (!e.isConsumed() && !isClosed()) {
        sendMouseEvent(e);
      }
    }

    @Override
    protected void processMouseMotionEvent(final MouseEvent e) {
      super.processMouseMotionEvent(e);
      if (!e.isConsumed() && !isClosed()) {
        sendMouseEvent(e);
      }
    }

    @Override
    protected void processKeyEvent(final KeyEvent e) {
      super.processKeyEvent(e);
      if (!e.isConsumed() && !isClosed()) {
        if (editableKeyboard) {
          sendEditableKeyEvent(e);
        } else {
          sendKeyEvent(e);
        }
      }
    }

    @Override
    protected void processFocusEvent(final FocusEvent e) {
      super.processFocusEvent(e);
      if (isClosed()) {
        return;
      }
      // `FOCUS_GAINED` gives the browser focus; any other focus event, such as `FOCUS_LOST`, takes
      // it away.
      final boolean setFocus = e.getID() == FocusEvent.FOCUS_GAINED;
      if (setFocus) {
        // Clearing the selected path closes any open Swing menu when the browser panel takes
        // focus.
        MenuSelectionManager.defaultManager().clearSelectedPath();
      }
      SwingChromiumBrowser.this.setFocus(setFocus);
    }
  };

  /**
   * Holds the render logic. `onPopupShow` and `onPopupSize` fall back to the adapter's defaults.
   */
  private final CefRenderHandler                    renderHandler = new CefRenderHandlerAdapter() {

    @Override
    public Rectangle getViewRect(final CefBrowser browser) {
      return new Rectangle(viewRect);
    }

    @Override
    public Point getScreenPoint(final CefBrowser browser, final Point viewPoint) {
      // Screen point is the panel's screen origin plus the view offset; a panel at (100,50) and a
      // view point of (10,20) give (110,70).
      final Point p = new Point(screenPoint);
      p.translate(viewPoint.x, viewPoint.y);
      return p;
    }

    @Override
    public boolean getScreenInfo(final CefBrowser browser, final CefScreenInfo screenInfo) {
      final Rectangle view = new Rectangle(viewRect);
      // Reports scale factor 1.0 and 32-bit colour with 8 bits per component, not monochrome, with
      // the view rect as both the screen rect and the available rect.
      screenInfo.Set(1.0, 32, 8, false, view, view);
      return true;
    }

    @Override
    public void onPaint(final CefBrowser browser, final boolean popup, final Rectangle[] dirtyRects, final ByteBuffer buffer, final int width, final int height) {
      // Popup frames are ignored, and empty or oversized frames are dropped before any allocation.
      // The long cast keeps the product from overflowing: 50000 x 50000 would wrap as an int.
      if (popup || isClosed() || width < 1 || height < 1 || (long) width * height > MAX_PIXELS) {
        return;
      }
      synchronized (imageLock) {
        // After a size change the image is reallocated and starts blank, so dirty rects are not
        // enough and the whole buffer is copied.
        final boolean fullRepaint = image == null || image.getWidth() != width || image.getHeight() != height;
        if (fullRepaint) {
          image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        }
        // This is the image's own backing array, so writes to it change the image directly.
        final int[] target = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // `duplicate` keeps the position changes below off the caller's buffer. Reading in
        // little-endian order turns each 4-byte pixel into one int with its last byte in the top
        // (alpha) bits.
        final IntBuffer source = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        if (!fullRepaint && dirtyRects != null) {
          for (final Rectangle rect : dirtyRects) {
            // Clipping to the frame keeps every index inside both the source and the target.
            final Rectangle clipped = rect.intersection(new Rectangle(0, 0, width, height));
            if (clipped.isEmpty()) {
              continue;
            }
            for (int row = clipped.y; row < clipped.y + clipped.height; row++) {
              // Both arrays are row-major: pixel (x,y) sits at y*width+x. With width 800 and a
              // rect at (10,5), row 5 starts at index 4010.
              final int offset = row * width + clipped.x;
              source.position(offset);
              source.get(target, offset, clipped.width);
            }
          }
        } else {
          // The buffer must hold at least width*height ints, or `IntBuffer.get` throws
          // `BufferUnderflowException`.
          source.get(target, 0, target.length);
        }
      }
      // Called after the lock is released; Swing later runs `paintComponent`, which takes the lock
      // itself.
      component.repaint();
      if (!paintListeners.isEmpty()) {
        // One event is shared by all listeners and wraps the native buffer. The popup flag is
        // always false because popup frames returned early.
        final CefPaintEvent paintEvent = new CefPaintEvent(browser, false, dirtyRects, buffer, width, height);
        paintListeners.forEach(listener -> listener.accept(paintEvent));
      }
    }

    @Override
    public boolean onCursorChange(final CefBrowser browser, final int cursorType) {
      // Applied on the event dispatch thread. Only types within AWT's predefined range from
      // `DEFAULT_CURSOR` to `MOVE_CURSOR` are used; others are ignored, yet true is still
      // returned.
      SwingUtilities.invokeLater(() -> {
        if (!isClosed() && cursorType >= Cursor.DEFAULT_CURSOR && cursorType <= Cursor.MOVE_CURSOR) {
          component.setCursor(Cursor.getPredefinedCursor(cursorType));
        }
      });
      return true;
    }

    @Override
    public void addOnPaintListener(final Consumer<CefPaintEvent> listener) {
      paintListeners.add(listener);
    }

    @Override
    public void setOnPaintListener(final Consumer<CefPaintEvent> listener) {
      // Replaces every listener with the given one; passing null leaves none.
      paintListeners.clear();
      if (listener != null) {
        paintListeners.add(listener);
      }
    }

    @Override
    public void removeOnPaintListener(final Consumer<CefPaintEvent> listener) {
      paintListeners.remove(listener);
    }
  };

  /**
   * Creates a top-level browser with no request context, parent browser or inspect point.
   */
  public SwingChromiumBrowser(final CefClient client, final String url) {
    this(client, url, null, null, null);
  }

  /**
   * Used by `createDevToolsBrowser` to pass the parent browser and inspect point.
   */
  private SwingChromiumBrowser(final CefClient client, final String url, final CefRequestContext requestContext, final CefBrowser_N parent, final Point inspectAt) {
    super(client, url, requestContext, parent, inspectAt, null);
  }

  @Override
  public Component getUIComponent() {
    return component;
  }

  @Override
  public CefRenderHandler getRenderHandler() {
    return this;
  }

  /**
   * A one-way switch; nothing in this class turns it off again.
   */
  public void useEditableKeyboard() {
    editableKeyboard = true;
  }

  /**
   * Modifier bits are Alt 1, Control 2, Meta 4 and Shift 8, so Ctrl+Shift gives 10.
   */
  private void sendEditableKeyEvent(final KeyEvent e) {
    final JsonObject payload = new JsonObject();
    int modifiers = (e.isAltDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isMetaDown() ? 4 : 0) | (e.isShiftDown() ? 8 : 0);
    if (e.getID() == KeyEvent.KEY_TYPED) {
      final char c = e.getKeyChar();
      // Skips undefined and control characters. Because `&&` binds tighter than `||`, it also
      // skips chars typed with Control or Meta unless AltGr is held, so shortcuts arrive only as
      // key down and key up.
      if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || (e.isControlDown() || e.isMetaDown()) && !e.isAltGraphDown()) {
        return;
      }
      payload.addProperty("type", "char");
      payload.addProperty("text", String.valueOf(c));
      payload.addProperty("unmodifiedText", String.valueOf(c));
      // For example, AltGr reporting Alt+Control gives 3, which becomes 0, while a Shift bit of 8
      // would remain.
      if (e.isAltGraphDown()) {
        modifiers &= ~3; // drop the Alt and Control bits for AltGr input
      }
    } else {
      final int keyCode = e.getKeyCode();
      // A released key sends `keyUp`. Pressing Enter sends `keyDown` with text "\r". Other presses
      // send `rawKeyDown` without text, since their characters come through the separate
      // `KEY_TYPED` path.
      final boolean enter = keyCode == KeyEvent.VK_ENTER && e.getID() == KeyEvent.KEY_PRESSED;
      payload.addProperty("type", e.getID() == KeyEvent.KEY_RELEASED ? "keyUp" : enter ? "keyDown" : "rawKeyDown");
      payload.addProperty("windowsVirtualKeyCode", Integer.valueOf(windowsKeyCode(keyCode)));
      payload.addProperty("key", domKey(e));
      payload.addProperty("code", domCode(e));
      if (enter) {
        payload.addProperty("text", "\r");
        payload.addProperty("unmodifiedText", "\r");
      }
      // Numpad keys add `isKeypad`. Left and right keys add location 1 or 2, and a standard
      // location adds no field.
      if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
        payload.addProperty("isKeypad", Boolean.valueOf(true));
      }
      if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) {
        payload.addProperty("location", Integer.valueOf(1));
      } else if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) {
        payload.addProperty("location", Integer.valueOf(2));
      }
    }
    payload.addProperty("modifiers", Integer.valueOf(modifiers));
    getDevToolsClient().executeDevToolsMethod("Input.dispatchKeyEvent", payload.toString());
  }

  /**
   * Listed keys get a specific code. F13 to F24 map upward from 0x7C, so F13 gives 0x7C and F14
   * gives 0x7D. Any other code from 0 to 255 passes through unchanged, and the rest become 0.
   */
  private static int windowsKeyCode(final int keyCode) {
    switch (keyCode) {
      case KeyEvent.VK_ENTER:
        return 0x0D;
      case KeyEvent.VK_INSERT:
        return 0x2D;
      case KeyEvent.VK_SEMICOLON:
        return 0xBA;
      case KeyEvent.VK_EQUALS:
        return 0xBB;
      case KeyEvent.VK_COMMA:
        return 0xBC;
      case KeyEvent.VK_MINUS:
        return 0xBD;
      case KeyEvent.VK_PERIOD:
        return 0xBE;
      case KeyEvent.VK_SLASH:
        return 0xBF;
      case KeyEvent.VK_OPEN_BRACKET:
        return 0xDB;
      case KeyEvent.VK_BACK_SLASH:
        return 0xDC;
      case KeyEvent.VK_CLOSE_BRACKET:
        return 0xDD;
      case KeyEvent.VK_DELETE:
        return 0x2E;
      case KeyEvent.VK_META:
      case KeyEvent.VK_WINDOWS:
        return 0x5B;
      case KeyEvent.VK_CONTEXT_MENU:
        return 0x5D;
      case KeyEvent.VK_ALT_GRAPH:
        return 0x12;
      default:
        if (keyCode >= KeyEvent.VK_F13 && keyCode <= KeyEvent.VK_F24) {
          return 0x7C + keyCode - KeyEvent.VK_F13;
        }
        return keyCode >= 0 && keyCode < 256 ? keyCode : 0;
    }
  }

  /**
   * Named keys get fixed names. Otherwise the printable key char is used. Failing that, a letter
   * code is lowercased unless Shift is held: `VK_A` (65) plus 32 gives 'a'. Anything else is
   * "Unidentified".
   */
  private static String domKey(final KeyEvent e) {
    switch (e.getKeyCode()) {
      case KeyEvent.VK_ENTER:
        return "Enter";
      case KeyEvent.VK_BACK_SPACE:
        return "Backspace";
      case KeyEvent.VK_TAB:
        return "Tab";
      case KeyEvent.VK_ESCAPE:
        return "Escape";
      case KeyEvent.VK_SHIFT:
        return "Shift";
      case KeyEvent.VK_CONTROL:
        return "Control";
      case KeyEvent.VK_ALT:
        return "Alt";
      case KeyEvent.VK_ALT_GRAPH:
        return "AltGraph";
      case KeyEvent.VK_META:
      case KeyEvent.VK_WINDOWS:
        return "Meta";
      case KeyEvent.VK_CAPS_LOCK:
        return "CapsLock";
      case KeyEvent.VK_PAGE_UP:
        return "PageUp";
      case KeyEvent.VK_PAGE_DOWN:
        return "PageDown";
      case KeyEvent.VK_HOME:
        return "Home";
      case KeyEvent.VK_END:
        return "End";
      case KeyEvent.VK_LEFT:
        return "ArrowLeft";
      case KeyEvent.VK_RIGHT:
        return "ArrowRight";
      case KeyEvent.VK_UP:
        return "ArrowUp";
      case KeyEvent.VK_DOWN:
        return "ArrowDown";
      case KeyEvent.VK_DELETE:
        return "Delete";
      default:
        if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(e.getKeyChar())) {
          return String.valueOf(e.getKeyChar());
        }
        if (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z) {
          return String.valueOf((char) (e.getKeyCode() + (e.isShiftDown() ? 0 : 32)));
        }
        return "Unidentified";
    }
  }

  private static String domCode(final KeyEvent e) {
    final int keyCode = e.getKeyCode();
    // `VK_A` to `VK_Z` and `VK_0` to `VK_9` equal their ASCII characters, so the cast yields the
    // letter or digit; `VK_Q` gives "KeyQ".
    if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
      return "Key" + (char) keyCode;
    }
    if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
      return "Digit" + (char) keyCode;
    }
    // Offset from `VK_NUMPAD0`, so `VK_NUMPAD3` gives "Numpad3"; likewise `VK_F5` below gives
    // "F5".
    if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9) {
      return "Numpad" + (keyCode - KeyEvent.VK_NUMPAD0);
    }
    if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
      return "F" + (keyCode - KeyEvent.VK_F1 + 1);
    }
    // Any location other than right, including standard, counts as left.
    final String side = e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT ? "Right" : "Left";
    switch (keyCode) {
      case KeyEvent.VK_SPACE:
        return "Space";
      case KeyEvent.VK_ENTER:
      case KeyEvent.VK_BACK_SPACE:
      case KeyEvent.VK_TAB:
      case KeyEvent.VK_ESCAPE:
      case KeyEvent.VK_PAGE_UP:
      case KeyEvent.VK_PAGE_DOWN:
      case KeyEvent.VK_END:
      case KeyEvent.VK_HOME:
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_UP:
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_DELETE:
        // These keys use the same string for code and key, so `domKey` supplies it.
        return domKey(e);
      case KeyEvent.VK_SHIFT:
        return "Shift" + side;
      case KeyEvent.VK_CONTROL:
        return "Control" + side;
      case KeyEvent.VK_ALT:
      case KeyEvent.VK_ALT_GRAPH:
        return "Alt" + side;
      case KeyEvent.VK_META:
      case KeyEvent.VK_WINDOWS:
        return "Meta" + side;
      case KeyEvent.VK_CAPS_LOCK:
        return "CapsLock";
      case KeyEvent.VK_INSERT:
        return "Insert";
      case KeyEvent.VK_SEMICOLON:
        return "Semicolon";
      case KeyEvent.VK_EQUALS:
        return "Equal";
      case KeyEvent.VK_COMMA:
        return "Comma";
      case KeyEvent.VK_MINUS:
        return "Minus";
      case KeyEvent.VK_PERIOD:
        return "Period";
      case KeyEvent.VK_SLASH:
        return "Slash";
      case KeyEvent.VK_BACK_QUOTE:
        return "Backquote";
      case KeyEvent.VK_OPEN_BRACKET:
        return "BracketLeft";
      case KeyEvent.VK_BACK_SLASH:
        return "Backslash";
      case KeyEvent.VK_CLOSE_BRACKET:
        return "BracketRight";
      case KeyEvent.VK_QUOTE:
        return "Quote";
      default:
        // Unlisted keys that produce a char get an empty code; others reuse `domKey`'s result.
        return e.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? domKey(e) : "";
    }
  }

  @Override
  public Rectangle getViewRect(final CefBrowser browser) {
    return renderHandler.getViewRect(browser);
  }

  @Override
  public Point getScreenPoint(final CefBrowser browser, final Point viewPoint) {
    return renderHandler.getScreenPoint(browser, viewPoint);
  }

  @Override
  public boolean getScreenInfo(final CefBrowser browser, final CefScreenInfo screenInfo) {
    return renderHandler.getScreenInfo(browser, screenInfo);
  }

  @Override
  public void onPaint(final CefBrowser browser, final boolean popup, final Rectangle[] dirtyRects, final ByteBuffer buffer, final int width, final int height) {
    renderHandler.onPaint(browser, popup, dirtyRects, buffer, width, height);
  }

  @Override
  public boolean onCursorChange(final CefBrowser browser, final int cursorType) {
    return renderHandler.onCursorChange(browser, cursorType);
  }

  @Override
  public void onPopupShow(final CefBrowser browser, final boolean show) {
    renderHandler.onPopupShow(browser, show);
  }

  @Override
  public void onPopupSize(final CefBrowser browser, final Rectangle size) {
    renderHandler.onPopupSize(browser, size);
  }

  @Override
  public boolean startDragging(final CefBrowser browser, final CefDragData dragData, final int mask, final int x, final int y) {
    // Dragging is not supported.
    return false;
  }

  @Override
  public void updateDragCursor(final CefBrowser browser, final int operation) {
    // No-op: dragging is not supported.
  }

  @Override
  public void addOnPaintListener(final Consumer<CefPaintEvent> listener) {
    renderHandler.addOnPaintListener(listener);
  }

  @Override
  public void setOnPaintListener(final Consumer<CefPaintEvent> listener) {
    renderHandler.setOnPaintListener(listener);
  }

  @Override
  public void removeOnPaintListener(final Consumer<CefPaintEvent> listener) {
    renderHandler.removeOnPaintListener(listener);
  }

  @Override
  public void createImmediately() {
    // Bounds are computed first so the native browser's first view-rect query sees the panel's
    // size. With a parent browser, a DevTools browser is created instead of loading the URL.
    updateBounds();
    if (getParentBrowser() != null) {
      createDevTools(getParentBrowser(), getClient(), 0, true, false, null, getInspectAt());
    } else {
      createBrowser(getClient(), 0, getUrl(), true, false, null, getRequestContext());
    }
  }

  @Override
  protected CefBrowser_N createDevToolsBrowser(final CefClient client, final String url, final CefRequestContext context,
      final CefBrowser_N parent, final Point inspectAt) {
    return new SwingChromiumBrowser(client, url, context, parent, inspectAt);
  }

  private void updateBounds() {
    final int width = Math.max(1, component.getWidth());
    // Height is capped at MAX_PIXELS/width so width*height stays within the limit; width 10000
    // allows at most 3200 rows. If the width exceeds MAX_PIXELS the division gives 0, and the
    // `Math.max` on the next line restores 1.
    final int height = Math.min(Math.max(1, component.getHeight()), (int) (MAX_PIXELS / width));
    final Rectangle newRect = new Rectangle(0, 0, width, Math.max(1, height));
    final boolean changed = !newRect.equals(viewRect);
    viewRect = newRect;
    // `getLocationOnScreen` throws `IllegalComponentStateException` when the component is not
    // showing, so in that case the previous point is kept.
    if (component.isShowing()) {
      screenPoint = component.getLocationOnScreen();
    }
    // The native side is told only about real size changes, and only while the browser exists and
    // is open.
    if (changed && getNativeRef("CefBrowser") != 0 && !isClosed()) {
      wasResized(newRect.width, newRect.height);
    }
  }

  private void invalidateBrowser() {
    invalidate();
  }

  @Override
  public CompletableFuture<BufferedImage> createScreenshot(final boolean nativeResolution) {
    // The copy is made under the lock, so later paints cannot alter the returned image. When no
    // frame exists yet, the future holds null.
    synchronized (imageLock) {
      if (image == null) {
        return CompletableFuture.completedFuture(null);
      }
      final BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
      final Graphics2D g = copy.createGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      return CompletableFuture.completedFuture(copy);
    }
  }

  @Override
  public void onBeforeClose() {
    // Listeners and the frame are released after the base close. Any later paint is rejected by
    // the `isClosed` check in `onPaint`.
    super.onBeforeClose();
    paintListeners.clear();
    synchronized (imageLock) {
      image = null;
    }
  }
}
