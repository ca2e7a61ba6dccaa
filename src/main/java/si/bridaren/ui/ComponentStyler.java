/*
 * Walks a Swing component tree and restyles it in place for a Theme: push and toggle buttons get a
 * rounded painting UI, spinners get themed arrow buttons and rounded borders, line-bordered text
 * fields, combo boxes and scroll panes get rounded borders, and right- or trailing-aligned button
 * rows get spacing and minimum sizes. Each component is styled before its children are visited, so
 * the whole subtree is covered by one call. The button-row layout is set only once per panel
 * through a client property.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

/**
 * Rounded, theme-aware styling for standard Swing component trees.
 */
final class ComponentStyler {
	/**
	 * Client property that marks a button row whose gaps, border and button sizes are already set,
	 * so later calls only refresh its background.
	 */
	private static final String STYLED_KEY = ComponentStyler.class.getName() + ".styled";

	private ComponentStyler() {
	}

	/**
	 * Applies the rounded theme styling to a component and all of its descendants.
	 */
	static void applyTheme(Component c, Theme t) {
		if (c instanceof AbstractButton b) {
			// Skips ThemedButton, check boxes, radio buttons and the arrow button a JComboBox
			// holds as a child, which would otherwise lose their own look.
			if (!(b instanceof ThemedButton) && !(b instanceof JCheckBox) && !(b instanceof JRadioButton)
					&& !(b.getParent() instanceof JComboBox) && (b instanceof JButton || b instanceof JToggleButton)) {
				b.setUI(new StyledButtonUI(t));
				b.setForeground(t.text);
				b.setOpaque(false);
				b.setContentAreaFilled(false);
				b.setBorderPainted(false);
				b.setFocusPainted(false);
				b.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
			}
		}
		if (c instanceof JSpinner s) {
			// Keeps an existing StyledSpinnerUI, so repeated calls don't rebuild the spinner's
			// arrow buttons.
			if (!(s.getUI() instanceof StyledSpinnerUI)) s.setUI(new StyledSpinnerUI(t));
			s.setBackground(t.fieldBackground);
			s.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(t.border, UiStyles.scale(12)), BorderFactory.createEmptyBorder(5, 8, 5, 5)));
			// Only the default editor exposes a text field, so custom editors keep their own
			// colours.
			if (s.getEditor() instanceof JSpinner.DefaultEditor ed) {
				ed.setOpaque(false);
				JTextField f = ed.getTextField();
				f.setBackground(t.fieldBackground);
				f.setForeground(t.text);
				f.setCaretColor(t.caret);
				f.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
				f.setFont(s.getFont());
			}
		}
		if (c instanceof JScrollPane p) UiStyles.styleScrollPane(p, t);
		if (c instanceof JComponent jc && (jc.getBorder() instanceof LineBorder
				|| jc.getBorder() instanceof CompoundBorder cb && cb.getOutsideBorder() instanceof LineBorder)) {
			// Other components with line borders keep them unchanged.
			if (jc instanceof JScrollPane || jc instanceof JTextField || jc instanceof JComboBox) {
				Insets in = jc.getBorder().getBorderInsets(jc);
				// Each old inset shrinks by one pixel, clamped at zero, so a 1-pixel LineBorder
				// becomes zero padding inside the rounded border.
				jc.setBorder(BorderFactory.createCompoundBorder(new RoundedBorder(t.border, UiStyles.scale(12)),
						BorderFactory.createEmptyBorder(Math.max(0, in.top - 1), Math.max(0, in.left - 1), Math.max(0, in.bottom - 1), Math.max(0, in.right - 1))));
			}
		}

		// Right- or trailing-aligned rows made only of buttons get spacing, padding and a minimum
		// size for labelled buttons, once per panel.
		if (c instanceof JPanel p && p.getLayout() instanceof FlowLayout fl
				&& !Boolean.TRUE.equals(p.getClientProperty("bridaren.keep-button-layout"))
				&& (fl.getAlignment() == FlowLayout.RIGHT || fl.getAlignment() == FlowLayout.TRAILING)
				&& p.getComponentCount() > 0
				&& Arrays.stream(p.getComponents()).allMatch(child -> child instanceof JButton)
				&& Arrays.stream(p.getComponents()).anyMatch(child -> ((JButton) child).getText() != null && !((JButton) child).getText().isBlank())) {
			if (!Boolean.TRUE.equals(p.getClientProperty(STYLED_KEY))) {
				fl.setHgap(UiStyles.scale(10));
				fl.setVgap(0);
				p.setBorder(BorderFactory.createEmptyBorder(UiStyles.scale(16), UiStyles.scale(22), UiStyles.scale(18), UiStyles.scale(22)));
				for (Component child : p.getComponents()) {
					JButton b = (JButton) child;
					// Icon-only buttons keep their own preferred size.
					if (b.getText() == null || b.getText().isBlank()) continue;
					Dimension preferred = b.getPreferredSize();
					// Sizes only grow: a button narrower than the scaled 96 is widened to it, a
					// wider one keeps its width.
					b.setPreferredSize(new Dimension(Math.max(UiStyles.scale(96), preferred.width), Math.max(UiStyles.scale(38), preferred.height)));
				}
				p.putClientProperty(STYLED_KEY, Boolean.TRUE);
			}
			p.setBackground(t.background);
			// A BorderLayout parent with nothing in CENTER or NORTH takes the same background and no border.
			if (p.getParent() instanceof JPanel buttonParent && buttonParent.getLayout() instanceof BorderLayout bl
					&& bl.getLayoutComponent(BorderLayout.CENTER) == null && bl.getLayoutComponent(BorderLayout.NORTH) == null) {
				buttonParent.setBackground(t.background);
				buttonParent.setBorder(BorderFactory.createEmptyBorder());
			}
		}

		if (c instanceof Container container) {
			// Recursion runs after this node's styling, so a panel's buttons are reached even
			// after the panel itself was changed.
			for (Component child : container.getComponents()) applyTheme(child, t);
		}
	}

	private static final class StyledButtonUI extends BasicButtonUI {
		private final Theme t;

		StyledButtonUI(Theme t) {
			this.t = t;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			AbstractButton b = (AbstractButton) c;
			// Paints on a copy so the hints and colour don't reach super.paint, which uses the
			// original Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Pressed, selected and hovered states share one tint.
			g2.setColor(b.getModel().isPressed() || b.getModel().isSelected() || b.getModel().isRollover()
					? t.accentTint : t.surfaceAlt);
			g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), 12, 12);
			if (b.isFocusOwner()) {
				g2.setColor(t.caret);
				// The one-pixel offset and the width minus three keep the focus ring inside the
				// button bounds.
				g2.drawRoundRect(1, 1, c.getWidth() - 3, c.getHeight() - 3, 12, 12);
			}
			g2.dispose();
			// The base UI then draws the text and icon over the filled background.
			super.paint(g, c);
		}
	}

	private static final class StyledSpinnerUI extends BasicSpinnerUI {
		private final Theme t;

		StyledSpinnerUI(Theme t) {
			this.t = t;
		}

		@Override
		protected Component createNextButton() {
			JButton b = createArrowButton(true);
			// Without these listeners the arrow buttons would not step the spinner's value.
			installNextButtonListeners(b);
			return b;
		}

		@Override
		protected Component createPreviousButton() {
			JButton b = createArrowButton(false);
			installPreviousButtonListeners(b);
			return b;
		}

		private JButton createArrowButton(boolean up) {
			ThemedButton b = new ThemedButton("", t, false);
			// The arrow buttons have a fixed 20 by 16 size and take no focus, so clicks don't move
			// focus away from the text field.
			b.setBorderless(true);
			b.setFixedSize(20, 16);
			b.setFocusable(false);
			b.setIcon(new Icon() {
				public int getIconWidth() { return 10; }
				public int getIconHeight() { return 6; }
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setColor(c.isEnabled() ? t.text : t.textMuted);
					g2.setStroke(new BasicStroke(1.5f));
					// For up the middle point sits at y + 1 between two at y + 5, giving an upward
					// chevron; down mirrors it within the 10 by 6 icon.
					g2.drawPolyline(new int[]{x + 1, x + 5, x + 9}, up ? new int[]{y + 5, y + 1, y + 5} : new int[]{y + 1, y + 5, y + 1}, 3);
					g2.dispose();
				}
			});
			return b;
		}
	}
}
