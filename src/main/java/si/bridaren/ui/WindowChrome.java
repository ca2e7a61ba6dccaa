/*
 * Replaces the platform title bar of a Swing frame or dialog with a themed, rounded shell. It
 * marks the window undecorated, wraps or recolours the content pane in a panel painted as a
 * rounded rectangle, and builds or reworks a header holding the icon, title and close button.
 * decorateWindow builds its own header around the existing content, while the decorateHeader
 * variants rework a caller-supplied BorderLayout header in place. Mouse listeners on the header
 * move the window by dragging and toggle maximize on double click, a resize listener keeps the
 * window shape rounded, and resizable windows get a glass pane that resizes from the edges. Client
 * properties on the header and content pane record completed work, so repeated calls don't nest
 * shells, compound borders or stack listeners.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import si.bridaren.messages.Messages;

public final class WindowChrome {
	/**
	 * Unscaled width of the side band, passed through UiStyles.scale both for RoundedBorder's left
	 * and right insets and for ResizeGlassPane's resize hit zone.
	 */
	private static final int EDGE_MARGIN = 7;
	private static final int HEADER_GAP = 8;
	private static final int BORDER_WIDTH = 2;
	/**
	 * Keys are prefixed with the class name. ORIGINAL_BORDER stores Boolean.FALSE when the content
	 * pane had no border, so a null lookup always means nothing has been recorded yet.
	 */
	private static final String HEADER_DECORATED_KEY = WindowChrome.class.getName() + ".headerDecorated";
	private static final String ORIGINAL_BORDER_KEY = WindowChrome.class.getName() + ".originalContentBorder";
	private static final String TITLE_DRAG_LISTENER_KEY = WindowChrome.class.getName() + ".titleDragListener";

	private WindowChrome() {
	}

	public static void decorate(Window window, Theme theme, boolean resizable) {
		decorateWindow(window, theme, resizable, true);
	}

	/**
	 * The window's own content pane becomes the CENTER of a new RoundedPanel shell, with a
	 * generated header at NORTH; showClose controls only whether that header gets a close button.
	 */
	public static void decorateWindow(Window window, Theme theme, boolean resizable, boolean showClose) {
		RootPaneContainer root = prepareWindow(window, resizable);
		Container originalContent = root.getContentPane();
		// For dialogs the theme is applied now and again on every componentShown, followed by
		// validate so the layout reflects the restyled components.
		if (window instanceof JDialog) {
			ComponentStyler.applyTheme(originalContent, theme);
			window.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					ComponentStyler.applyTheme(originalContent, theme);
					originalContent.validate();
				}
			});
		}

		// originalContent was captured above because, once the shell is set, getContentPane
		// returns the shell.
		RoundedPanel shell = new RoundedPanel(theme.background);
		shell.setBorder(new RoundedBorder(theme.border));
		root.setContentPane(shell);

		JLabel title = new PlainLabel(getTitleText(window));
		title.setForeground(theme.text);
		title.setFont(UiStyles.titleFont);

		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, HEADER_GAP, 0));
		titlePanel.setOpaque(false);

		// prepareWindow has already run applyIcons, so this is the owner's first icon or the
		// bundled one; with neither, the header shows only the title.
		Image icon = getFirstIcon(window);
		ScaledImagePanel iconLabel = icon == null ? null : new ScaledImagePanel(icon);
		if (iconLabel != null) {
			titlePanel.add(iconLabel);
		}
		titlePanel.add(title);

		JPanel header = new JPanel(new BorderLayout(HEADER_GAP, 0)) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;
				BackgroundImages.paintBackgroundFor(g2, this, false);
			}
		};
		// Dialogs blend the header into the background with wider padding; frames use the surface
		// colour with a one-pixel bottom divider. The right padding shrinks when a close button
		// sits there, for example 6 instead of 12 on a frame.
		header.setBackground(window instanceof JDialog ? theme.background : theme.surface);
		header.setBorder(window instanceof JDialog
				? BorderFactory.createEmptyBorder(10, 22, 8, showClose ? 12 : 22)
				: BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(0, 0, 1, 0, theme.border),
						BorderFactory.createEmptyBorder(5, 12, 5, showClose ? 6 : 12)));
		header.add(titlePanel, BorderLayout.CENTER);
		if (showClose) {
			header.add(createCloseButton(window, theme), BorderLayout.EAST);
		}

		shell.add(header, BorderLayout.NORTH);
		shell.add(originalContent, BorderLayout.CENTER);
		// Runs after the header is filled, because the walk reaches only components present now;
		// it covers the title panel, icon and label but skips the close button.
		installDragListeners(window, header, null);
		bindTitle(window, title);
		// Runs last; its immediate shape update does nothing while the window still has zero size.
		installGlassPane(window, root, resizable);
	}

	public static void decorateHeader(Window window, Theme theme, boolean resizable, boolean compactHeader, JPanel header) {
		decorateHeaderFull(window, theme, resizable, compactHeader, header, null, true);
	}

	public static void decorateHeaderWithAction(Window window, Theme theme, boolean resizable, boolean compactHeader, JPanel header, Runnable titleDoubleClickAction) {
		decorateHeaderFull(window, theme, resizable, compactHeader, header, titleDoubleClickAction, true);
	}

	/**
	 * The header must use BorderLayout, with the title in WEST and any extra controls in EAST. A
	 * close button is added only when compactHeader is true, and dialogs have their header
	 * background and padding overridden first.
	 */
	public static void decorateHeaderFull(Window window, Theme theme, boolean resizable, boolean compactHeader, JPanel header, Runnable titleDoubleClickAction, boolean showIcon) {
		RootPaneContainer root = prepareWindow(window, resizable);
		if (window instanceof JDialog) {
			ComponentStyler.applyTheme(root.getContentPane(), theme);
			header.setBackground(theme.background);
			header.setBorder(BorderFactory.createEmptyBorder(10, 22, 8, 12));
		}
		applyBackground(root, theme);
		applyRoundedBorder(root, theme);
		configureHeaderLayout(window, theme, compactHeader, header, showIcon);
		installDragListeners(window, header, titleDoubleClickAction);
		installGlassPane(window, root, resizable);
	}

	/**
	 * For windows that may already be displayable: it skips prepareWindow, so there is no
	 * undecorating, resizable or icon change, no glass pane and no resize listener, only a single
	 * shape update. A repeat call reuses the shell, the recorded border and the decorated header,
	 * and replaces the drag listener.
	 */
	public static void decorateExistingHeader(Window window, Theme theme, boolean compactHeader, JPanel header, Runnable titleDoubleClickAction, boolean showIcon) {
		if (!(window instanceof RootPaneContainer) || header == null) {
			throw new IllegalArgumentException(Messages.get("windowchrome.error.invalid-window-or-header"));
		}
		applyBackground((RootPaneContainer) window, theme);
		applyRoundedBorder((RootPaneContainer) window, theme);
		configureHeaderLayout(window, theme, compactHeader, header, showIcon);
		installDragListeners(window, header, titleDoubleClickAction);
		updateWindowShape(window);
	}

	/**
	 * Places the rounded outline outside whatever border the content pane had before the first
	 * call. After applyBackground the pane is the shell, whose border is null: the first call
	 * stores FALSE and sets just the outline, and a second call reads FALSE and again sets just
	 * the outline instead of wrapping the previous one.
	 */
	private static void applyRoundedBorder(RootPaneContainer root, Theme theme) {
		Container content = root.getContentPane();
		if (!(content instanceof JComponent)) {
			return;
		}
		JComponent component = (JComponent) content;
		Object original = component.getClientProperty(ORIGINAL_BORDER_KEY);
		Border originalBorder = null;
		if (original == null) {
			originalBorder = component.getBorder();
			component.putClientProperty(ORIGINAL_BORDER_KEY, originalBorder == null ? Boolean.FALSE : originalBorder);
		} else if (original instanceof Border) {
			originalBorder = (Border) original;
		}
		Border chromeBorder = new RoundedBorder(theme.border);
		component.setBorder(originalBorder == null ? chromeBorder : BorderFactory.createCompoundBorder(chromeBorder, originalBorder));
	}

	/**
	 * An existing shell is only recoloured, so calling twice never nests one RoundedPanel inside
	 * another.
	 */
	private static void applyBackground(RootPaneContainer root, Theme theme) {
		Container content = root.getContentPane();
		if (content instanceof RoundedPanel) {
			((RoundedPanel) content).setFillColor(theme.background);
			return;
		}
		RoundedPanel shell = new RoundedPanel(theme.background);
		shell.add(content, BorderLayout.CENTER);
		root.setContentPane(shell);
	}

	/**
	 * Throws IllegalArgumentException for a null header or a non-BorderLayout one. The WEST
	 * component moves into a left-aligned panel after the optional icon; in compact mode the EAST
	 * component moves into a right-aligned panel followed by a close button.
	 */
	private static void configureHeaderLayout(Window window, Theme theme, boolean compactHeader, JPanel header, boolean showIcon) {
		if (header == null || !(header.getLayout() instanceof BorderLayout)) {
			throw new IllegalArgumentException(Messages.get("windowchrome.error.header-borderlayout"));
		}
		if (Boolean.TRUE.equals(header.getClientProperty(HEADER_DECORATED_KEY))) {
			return;
		}

		BorderLayout layout = (BorderLayout) header.getLayout();
		Component title = layout.getLayoutComponent(BorderLayout.WEST);
		Image icon = showIcon ? getFirstIcon(window) : null;
		if (icon != null || title != null) {
			if (title != null) {
				header.remove(title);
			}
			JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, HEADER_GAP, 0));
			titlePanel.setOpaque(false);
			if (icon != null) {
				titlePanel.add(new ScaledImagePanel(icon));
			}
			if (title != null) {
				titlePanel.add(title);
			}
			header.add(titlePanel, BorderLayout.WEST);
		}
		if (compactHeader) {
			Component right = layout.getLayoutComponent(BorderLayout.EAST);
			if (right != null) {
				header.remove(right);
			}
			JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
			actions.setOpaque(false);
			if (right != null) {
				actions.add(right);
			}
			actions.add(createCloseButton(window, theme));
			header.add(actions, BorderLayout.EAST);
		}
		// Without this mark, a second call would treat the new title panel as the WEST title and
		// wrap it again, and would add a second close button.
		header.putClientProperty(HEADER_DECORATED_KEY, Boolean.TRUE);
	}

	/**
	 * Rejects windows without a root pane, and windows that are already displayable, because Swing
	 * refuses setUndecorated once a frame or dialog is displayable. Icons are applied here so
	 * later getFirstIcon calls see them.
	 */
	private static RootPaneContainer prepareWindow(Window window, boolean resizable) {
		if (!(window instanceof RootPaneContainer)) {
			throw new IllegalArgumentException(Messages.get("windowchrome.error.no-root-pane"));
		}
		if (window.isDisplayable()) {
			throw new IllegalStateException(Messages.get("windowchrome.error.decorate-before-visible"));
		}
		makeUndecorated(window);
		applyResizable(window, resizable);
		applyIcons(window);
		return (RootPaneContainer) window;
	}

	/**
	 * Every decorated window gets shape tracking and NativeActivator tracking; only resizable ones
	 * get the edge glass pane.
	 */
	private static void installGlassPane(Window window, RootPaneContainer root, boolean resizable) {
		installShapeListener(window);
		NativeActivator.trackWindow(window);
		if (!resizable) {
			return;
		}
		JRootPane rootPane = root.getRootPane();
		ResizeGlassPane glassPane = new ResizeGlassPane(window);
		rootPane.setGlassPane(glassPane);
		// Glass panes start hidden and receive no mouse events until shown;
		// ResizeGlassPane.contains keeps the interior clickable.
		glassPane.setVisible(true);
	}

	/**
	 * Closing goes through a WINDOW_CLOSING event rather than dispose, so the window's default
	 * close operation and its WindowListeners decide what happens. The button isn't focusable, so
	 * clicking it leaves focus where it was.
	 */
	private static ThemedButton createCloseButton(Window window, Theme theme) {
		ThemedButton close = new ThemedButton("", theme, false);
		close.setFixedSize(32, 32);
		close.setIcon(new CloseIcon());
		close.setIconTextGap(0);
		close.setToolTipText(Messages.get("windowchrome.close"));
		close.setFocusable(false);
		close.addActionListener(e -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		return close;
	}

	/**
	 * Other RootPaneContainer windows, such as JWindow, have no native decorations and are left as
	 * they are.
	 */
	private static void makeUndecorated(Window window) {
		if (window instanceof JFrame) {
			((JFrame) window).setUndecorated(true);
			return;
		}
		if (window instanceof JDialog) {
			((JDialog) window).setUndecorated(true);
		}
	}

	private static void applyResizable(Window window, boolean resizable) {
		if (window instanceof JFrame) {
			((JFrame) window).setResizable(resizable);
		} else if (window instanceof JDialog) {
			((JDialog) window).setResizable(resizable);
		}
	}

	/**
	 * Copies the owner's icons; when there is no owner or it has none, the classpath image is
	 * used, and if that resource is also missing the window's icons stay untouched.
	 */
	private static void applyIcons(Window window) {
		Window owner = window.getOwner();
		List<Image> icons = owner == null ? List.of() : owner.getIconImages();
		if (icons == null || icons.isEmpty()) {
			URL iconResource = WindowChrome.class.getResource("/bridaRen.png");
			if (iconResource != null) {
				icons = List.of(new ImageIcon(iconResource).getImage());
			}
		}
		if (icons != null && !icons.isEmpty()) {
			window.setIconImages(icons);
		}
	}

	private static Image getFirstIcon(Window window) {
		List<Image> icons = window.getIconImages();
		return icons == null || icons.isEmpty() ? null : icons.get(0);
	}

	/**
	 * Only frames and dialogs carry a title; any other window shows the fixed fallback text.
	 */
	private static String getTitleText(Window window) {
		if (window instanceof JFrame) {
			return ((JFrame) window).getTitle();
		}
		if (window instanceof JDialog) {
			return ((JDialog) window).getTitle();
		}
		return "bridaRen";
	}

	/**
	 * Keeps the label in step with later setTitle calls; a null title shows as empty text.
	 */
	private static void bindTitle(Window window, JLabel title) {
		window.addPropertyChangeListener("title", event -> title.setText(event.getNewValue() == null ? "" : event.getNewValue().toString()));
	}

	/**
	 * Any adapter stored by an earlier call is removed first, so re-decorating a header never
	 * moves the window twice per drag.
	 */
	private static void installDragListener(Window window, JComponent dragArea, Runnable titleDoubleClickAction) {
		Object existing = dragArea.getClientProperty(TITLE_DRAG_LISTENER_KEY);
		if (existing instanceof MouseAdapter) {
			dragArea.removeMouseListener((MouseAdapter) existing);
			dragArea.removeMouseMotionListener((MouseAdapter) existing);
		}
		MouseAdapter adapter = new MouseAdapter() {
			// pressScreen and windowStart anchor the drag in screen coordinates, lastScreen is the
			// latest pointer position, nativeMove holds NativeWindowMover.moveWindow's result,
			// fallbackDrag marks that the native-or-manual choice is already made, and pressedAt
			// is when that attempt began.
			private Point pressScreen;
			private Point windowStart;
			private Point lastScreen;
			private boolean nativeMove;
			private boolean fallbackDrag;
			private long pressedAt;

			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				window.toFront();
				window.requestFocus();
				pressScreen = e.getLocationOnScreen();
				windowStart = window.getLocation();
				lastScreen = pressScreen;
				// After a single press outside an isGnomeSession session, fallbackDrag stays false
				// and the native attempt waits for the first drag. After a multi-click press,
				// nativeMove is always false, so a double click never begins a native move.
				fallbackDrag = e.getClickCount() != 1 || NativeWindowMover.isGnomeSession();
				nativeMove = e.getClickCount() == 1
						&& NativeWindowMover.isGnomeSession()
						&& NativeWindowMover.moveWindow(window, pressScreen);
				pressedAt = System.nanoTime();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Drags that didn't start with a left press leave these fields null and are
				// ignored.
				if (pressScreen == null || windowStart == null) {
					return;
				}
				Point current = e.getLocationOnScreen();
				lastScreen = current;
				// While maximized the pointer is still tracked, but the window is not moved.
				if (isMaximized(window)) {
					return;
				}
				if (!fallbackDrag) {
					fallbackDrag = true;
					nativeMove = NativeWindowMover.moveWindow(window, current);
					pressedAt = System.nanoTime();
				}
				// While the native move is in effect, the manual move is skipped once the window
				// has left its start, and always when isGnomeSession is true. Otherwise, after 75
				// ms without the window moving, it falls back: a press at (100,50), window at
				// (400,300) and a drag to (130,60) 80 ms later put the window at (430,310).
				if (nativeMove) {
					if (!window.getLocation().equals(windowStart)) {
						return;
					}
					if (NativeWindowMover.isGnomeSession()) {
						return;
					}
					if (System.nanoTime() - pressedAt < TimeUnit.MILLISECONDS.toNanos(75)) {
						return;
					}
					nativeMove = false;
				}
				moveWindow(window, pressScreen, windowStart, current);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				// If the native move never shifted the window, the final offset is applied
				// manually outside isGnomeSession sessions, so a quick drag is not lost. All
				// fields are then cleared, so the next drag needs a fresh press.
				if (nativeMove) {
					NativeWindowMover.cancelMove(window);
				}
				if (nativeMove && pressScreen != null && windowStart != null && lastScreen != null && window.getLocation().equals(windowStart)) {
					if (!NativeWindowMover.isGnomeSession()) {
						moveWindow(window, pressScreen, windowStart, lastScreen);
					}
				}
				pressScreen = null;
				windowStart = null;
				lastScreen = null;
				nativeMove = false;
				pressedAt = 0L;
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// A supplied double-click action replaces the maximize toggle completely.
				if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				if (titleDoubleClickAction != null) {
					titleDoubleClickAction.run();
					return;
				}
				if (window instanceof Frame) {
					Frame frame = (Frame) window;
					if (frame.isResizable()) {
						int state = frame.getExtendedState();
						// Any MAXIMIZED_BOTH bit counts as maximized, so a window maximized in
						// only one direction has both bits cleared rather than set.
						frame.setExtendedState((state & Frame.MAXIMIZED_BOTH) != 0 ? state & ~Frame.MAXIMIZED_BOTH : state | Frame.MAXIMIZED_BOTH);
					}
				}
			}
		};
		dragArea.addMouseListener(adapter);
		dragArea.addMouseMotionListener(adapter);
		dragArea.putClientProperty(TITLE_DRAG_LISTENER_KEY, adapter);
	}

	/**
	 * The offset is always measured from the press, not from the previous drag event, so rounding
	 * errors don't build up over many events.
	 */
	private static void moveWindow(Window window, Point pressScreen, Point windowStart, Point currentScreen) {
		window.setLocation(
				windowStart.x + currentScreen.x - pressScreen.x,
				windowStart.y + currentScreen.y - pressScreen.y);
	}

	/**
	 * Buttons and everything inside them are skipped, so pressing the close or action buttons
	 * never drags the window. Non-JComponent containers are walked but get no listener.
	 */
	private static void installDragListeners(Window window, Component component, Runnable titleDoubleClickAction) {
		if (component instanceof AbstractButton) {
			return;
		}
		if (component instanceof JComponent) {
			installDragListener(window, (JComponent) component, titleDoubleClickAction);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				installDragListeners(window, child, titleDoubleClickAction);
			}
		}
	}

	private static void installShapeListener(Window window) {
		window.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateWindowShape(window);
			}
		});
		updateWindowShape(window);
	}

	/**
	 * A zero-sized window, for example before pack, is skipped. Maximized frames drop the shape so
	 * they fill the screen; otherwise the 16-pixel corner arc matches RoundedPanel's fill.
	 */
	private static void updateWindowShape(Window window) {
		if (window.getWidth() <= 0 || window.getHeight() <= 0) {
			return;
		}
		try {
			if (isMaximized(window)) {
				window.setShape(null);
			} else {
				window.setShape(new RoundRectangle2D.Double(
						0,
						0,
						window.getWidth(),
						window.getHeight(),
						16.0,
						16.0));
			}
		} catch (UnsupportedOperationException | IllegalComponentStateException ignored) {
			// The decorated fallback still paints rounded content when shaped windows are unavailable.
		}
	}

	/**
	 * Either maximize bit counts; a non-Frame window such as a dialog is never maximized.
	 */
	private static boolean isMaximized(Window window) {
		return window instanceof Frame && (((Frame) window).getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
	}

	/**
	 * Non-opaque so the corners outside the rounded fill show what lies behind. Background images
	 * and then the children are clipped to the same 16-pixel shape, so nothing overdraws the
	 * corners.
	 */
	private static final class RoundedPanel extends JPanel {
		private Color fillColor;

		RoundedPanel(Color fillColor) {
			super(new BorderLayout());
			this.fillColor = fillColor;
			setOpaque(false);
		}

		void setFillColor(Color fillColor) {
			this.fillColor = fillColor;
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(fillColor);
			g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 16.0, 16.0));
			g2.clip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 16.0, 16.0));
			BackgroundImages.paintBackgroundFor(g2, this, false);
			g2.dispose();
		}

		@Override
		protected void paintChildren(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.clip(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 16.0, 16.0));
			super.paintChildren(g2);
			g2.dispose();
		}
	}

	/**
	 * Insets are BORDER_WIDTH at top and bottom and the scaled EDGE_MARGIN at the sides. The
	 * second getBorderInsets fills the passed Insets instead of allocating one.
	 */
	private static final class RoundedBorder extends AbstractBorder {
		private final Color color;

		RoundedBorder(Color color) {
			this.color = color;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			int edge = UiStyles.scale(EDGE_MARGIN);
			return new Insets(BORDER_WIDTH, edge, BORDER_WIDTH, edge);
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			int edge = UiStyles.scale(EDGE_MARGIN);
			insets.set(BORDER_WIDTH, edge, BORDER_WIDTH, edge);
			return insets;
		}

		@Override
		public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);
			g2.setStroke(new BasicStroke(1f));
			// A one-pixel stroke centred 1.5 pixels in falls on the second pixel row. The arc
			// shrinks by twice the inset, 16 minus 3 giving 13, so the outline stays concentric
			// with the rounded fill; a 400-wide component gets a 397-wide outline.
			double inset = BORDER_WIDTH - 0.5;
			double arc = Math.max(0, 16.0 - inset * 2);
			g2.draw(new RoundRectangle2D.Double(
					x + inset,
					y + inset,
					Math.max(0, width - inset * 2),
					Math.max(0, height - inset * 2),
					arc,
					arc));
			g2.dispose();
		}
	}

	/**
	 * Always reports 20 by 20 and scales the image to its actual size with bicubic interpolation.
	 * Passing this as observer repaints it when an image loads late.
	 */
	private static final class ScaledImagePanel extends JComponent {
		private final Image image;

		ScaledImagePanel(Image image) {
			this.image = image;
			Dimension size = new Dimension(20, 20);
			setPreferredSize(size);
			setMinimumSize(size);
			setMaximumSize(size);
			setOpaque(false);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.drawImage(image, 0, 0, getWidth(), getHeight(), this);
			g2.dispose();
		}
	}

	/**
	 * Draws a 16 by 16 cross in the host component's foreground colour, so it follows whatever
	 * colour the button is given.
	 */
	private static final class CloseIcon implements Icon {
		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}

		@Override
		public void paintIcon(Component component, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(component.getForeground());
			g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawLine(x + 3, y + 3, x + 13, y + 13);
			g2.drawLine(x + 13, y + 3, x + 3, y + 13);
			g2.dispose();
		}
	}

	/**
	 * resizeEdges is a bitmask of the grabbed sides, zero when no resize is active. dragStart and
	 * startBounds are captured at press, and savedCursor keeps the window cursor from before the
	 * first resize cursor.
	 */
	private static final class ResizeGlassPane extends JComponent {
		private static final int EDGE_WEST = 1 << 0;
		private static final int EDGE_EAST = 1 << 1;
		private static final int EDGE_NORTH = 1 << 2;
		private static final int EDGE_SOUTH = 1 << 3;

		private final Window owner;
		private int resizeEdges;
		private Point dragStart;
		private Rectangle startBounds;
		private Cursor savedCursor;
		private boolean cursorChanged;

		ResizeGlassPane(Window owner) {
			this.owner = owner;
			setOpaque(false);
			MouseAdapter adapter = new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					setResizeCursor(edgeAt(e.getPoint()));
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					setResizeCursor(edgeAt(e.getPoint()));
				}

				// While a resize is active the cursor is kept, since the pointer often leaves the
				// band mid-drag.
				@Override
				public void mouseExited(MouseEvent e) {
					if (resizeEdges == 0) {
						restoreCursor();
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isLeftMouseButton(e) || isMaximized(owner)) {
						return;
					}
					resizeEdges = edgeAt(e.getPoint());
					if (resizeEdges == 0) {
						return;
					}
					dragStart = e.getLocationOnScreen();
					startBounds = owner.getBounds();
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					resizeWindow(e.getLocationOnScreen());
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					resizeEdges = 0;
					dragStart = null;
					startBounds = null;
					setResizeCursor(edgeAt(e.getPoint()));
				}
			};
			addMouseListener(adapter);
			addMouseMotionListener(adapter);
		}

		/**
		 * The pane covers the whole root pane but claims only points in the edge band, so Swing
		 * routes interior events to the content below. With margin 7 and width 400 it claims x
		 * below 7 or from 393 up; a maximized window claims nothing.
		 */
		@Override
		public boolean contains(int x, int y) {
			if (isMaximized(owner)) {
				return false;
			}
			int margin = UiStyles.scale(EDGE_MARGIN);
			return x < margin
					|| y < margin
					|| x >= getWidth() - margin
					|| y >= getHeight() - margin;
		}

		/**
		 * West takes priority over east, and north over south, when the pane is narrower than two
		 * margins. Corners combine bits: (2,395) in a 400 by 400 pane gives WEST plus SOUTH.
		 */
		private int edgeAt(Point point) {
			if (point == null || isMaximized(owner)) {
				return 0;
			}
			int edges = 0;
			int margin = UiStyles.scale(EDGE_MARGIN);
			if (point.x < margin) {
				edges |= EDGE_WEST;
			} else if (point.x >= getWidth() - margin) {
				edges |= EDGE_EAST;
			}
			if (point.y < margin) {
				edges |= EDGE_NORTH;
			} else if (point.y >= getHeight() - margin) {
				edges |= EDGE_SOUTH;
			}
			return edges;
		}

		/**
		 * Opposite corners share a cursor type: NW serves both north-west and south-east.
		 */
		private void setResizeCursor(int edges) {
			if (edges == 0) {
				restoreCursor();
				return;
			}
			int type;
			switch (edges) {
				case EDGE_WEST:
				case EDGE_EAST:
					type = edges == EDGE_WEST ? Cursor.W_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR;
					break;
				case EDGE_NORTH:
				case EDGE_SOUTH:
					type = edges == EDGE_NORTH ? Cursor.N_RESIZE_CURSOR : Cursor.S_RESIZE_CURSOR;
					break;
				case EDGE_NORTH | EDGE_WEST:
				case EDGE_SOUTH | EDGE_EAST:
					type = Cursor.NW_RESIZE_CURSOR;
					break;
				case EDGE_NORTH | EDGE_EAST:
				case EDGE_SOUTH | EDGE_WEST:
					type = Cursor.NE_RESIZE_CURSOR;
					break;
				default:
					type = Cursor.DEFAULT_CURSOR;
					break;
			}
			Cursor cursor = Cursor.getPredefinedCursor(type);
			// Only the first change saves the window cursor, so restoreCursor returns to the
			// cursor from before any resize cursor, not to an earlier resize cursor.
			if (!cursorChanged) {
				savedCursor = owner.getCursor();
				cursorChanged = true;
			}
			setCursor(cursor);
			owner.setCursor(cursor);
		}

		private void restoreCursor() {
			setCursor(Cursor.getDefaultCursor());
			if (!cursorChanged) {
				return;
			}
			owner.setCursor(savedCursor == null ? Cursor.getDefaultCursor() : savedCursor);
			savedCursor = null;
			cursorChanged = false;
		}

		/**
		 * Each event works from the press-time bounds, not the previous event. Moving the west or
		 * north edge shifts the origin so the opposite edge stays fixed: with x 100, width 500 and
		 * minimum width 300, dragging west by dx 250 gives width 300 and x 300, keeping the east
		 * edge at 600.
		 */
		private void resizeWindow(Point current) {
			if (resizeEdges == 0 || dragStart == null || startBounds == null || current == null || isMaximized(owner)) {
				return;
			}
			int dx = current.x - dragStart.x;
			int dy = current.y - dragStart.y;
			Rectangle bounds = new Rectangle(startBounds);
			Dimension min = owner.getMinimumSize();
			int minWidth = Math.max(1, min.width);
			int minHeight = Math.max(1, min.height);

			if ((resizeEdges & EDGE_WEST) != 0) {
				bounds.width = Math.max(minWidth, startBounds.width - dx);
				bounds.x = startBounds.x + startBounds.width - bounds.width;
			} else if ((resizeEdges & EDGE_EAST) != 0) {
				bounds.width = Math.max(minWidth, startBounds.width + dx);
			}
			if ((resizeEdges & EDGE_NORTH) != 0) {
				bounds.height = Math.max(minHeight, startBounds.height - dy);
				bounds.y = startBounds.y + startBounds.height - bounds.height;
			} else if ((resizeEdges & EDGE_SOUTH) != 0) {
				bounds.height = Math.max(minHeight, startBounds.height + dy);
			}
			owner.setBounds(bounds);
		}
	}
}
