/*
 * Gives a JComboBox a themed look with a rounded background. styleComboBox sets the font, colours
 * and cell renderer first, then installs StyledComboBoxUI, so the popup that the UI builds during
 * installation picks up the themed renderer. StyledComboBoxUI fills a rounded rectangle before the
 * basic painting and draws the closed-box value through the combo's renderer with transparent
 * cells, so that fill shows through. ComboCellRenderer tells popup rows (index 0 and up) from the
 * closed-box value (index -1), and only popup rows get the selection highlight.
 */
package si.bridaren.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public final class ComboBoxStyles {

    private ComboBoxStyles() {
    }

    public static void styleComboBox(JComboBox<?> comboBox, Theme theme) {
        comboBox.setFont(UiStyles.createFont("SansSerif", Font.PLAIN, 12));
        comboBox.setForeground(theme.text);
        comboBox.setBackground(theme.fieldBackground);
        comboBox.setOpaque(false);
        // The renderer must be set before setUI: buildPopup copies comboBox.getRenderer() into the
        // popup list while the UI is being installed.
        comboBox.setRenderer(new ComboCellRenderer(theme));
        comboBox.setUI(new StyledComboBoxUI(theme));
        // Arc 14 (scaled) matches the arc that StyledComboBoxUI.paint fills, so the border follows
        // the painted background.
        comboBox.setBorder(new RoundedBorder(theme.border, UiStyles.scale(14)));
    }

    /**
     * A UI delegate bound to one Theme; every colour it paints or assigns comes from that theme's
     * fields.
     */
    public static final class StyledComboBoxUI extends BasicComboBoxUI {
        private final Theme theme;

        public StyledComboBoxUI(Theme theme) {
            this.theme = theme;
        }

        @Override
        protected void installDefaults() {
            // Runs after the basic defaults are applied, so the theme colours and non-opacity set
            // by styleComboBox still hold once the UI is installed.
            super.installDefaults();
            comboBox.setForeground(theme.text);
            comboBox.setBackground(theme.fieldBackground);
            comboBox.setOpaque(false);
        }

        @Override
        public void paint(Graphics graphics, JComponent component) {
            // Works on a copy so the antialiasing hint does not leak to the caller's Graphics; the
            // copy is disposed after super.paint.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A disabled box is filled with the surface colour instead of the field colour; the
            // basic painting then draws the value and arrow on top.
            g2.setColor(comboBox.isEnabled() ? theme.fieldBackground : theme.surface);
            int arc = UiStyles.scale(14);
            g2.fillRoundRect(0, 0, component.getWidth(), component.getHeight(), arc, arc);
            super.paint(g2, component);
            g2.dispose();
        }

        /**
         * Reached through createPopup during UI installation; the anonymous subclass hooks
         * configureScroller so the scroll pane the basic popup creates is themed too.
         */
        protected BasicComboPopup buildPopup() {
            BasicComboPopup popup = new BasicComboPopup(comboBox) {
                @Override
                protected void configureScroller() {
                    super.configureScroller();
                    scroller.setBackground(theme.fieldBackground);
                    scroller.getViewport().setBackground(theme.fieldBackground);
                    UiStyles.styleScrollPane(scroller, theme);
                }
            };
            popup.setBackground(theme.fieldBackground);
            popup.setBorder(BorderFactory.createLineBorder(theme.border));
            popup.getList().setBackground(theme.fieldBackground);
            popup.getList().setForeground(theme.text);
            popup.getList().setSelectionBackground(theme.separator);
            popup.getList().setSelectionForeground(theme.caret);
            // Popup rows use the same renderer as the closed box, so ComboCellRenderer highlights
            // the row under selection.
            popup.getList().setCellRenderer(comboBox.getRenderer());
            return popup;
        }

        @Override
        public void paintCurrentValue(Graphics graphics, Rectangle bounds, boolean hasFocus) {
            // Index -1 and selected=false make ComboCellRenderer return its plain, unhighlighted
            // form; the colours are then replaced according to the enabled state.
            Component component = comboBox.getRenderer().getListCellRendererComponent(
                    listBox, comboBox.getSelectedItem(), -1, false, false);
            component.setFont(comboBox.getFont());
            component.setForeground(comboBox.isEnabled() ? theme.text : theme.textMuted);
            component.setBackground(comboBox.isEnabled() ? theme.fieldBackground : theme.surface);
            // The renderer makes itself opaque on each call, so opacity is switched off here after
            // that call; otherwise its rectangle would cover the rounded fill from paint.
            if (component instanceof JComponent rendererComponent) {
                rendererComponent.setOpaque(false);
            }
            int x = bounds.x;
            int y = bounds.y;
            int w = bounds.width;
            int h = bounds.height;
            // padding is the basic UI's inset for the value area; for example bounds width 100
            // with padding left 4 and right 4 leaves w = 92 starting at x + 4.
            if (padding != null) {
                x += padding.left;
                y += padding.top;
                w -= padding.left + padding.right;
                h -= padding.top + padding.bottom;
            }
            // The last argument asks the cell pane to validate JPanel renderers before painting,
            // since their child layout may not have run yet.
            currentValuePane.paintComponent(graphics, component, comboBox, x, y, w, h, component instanceof JPanel);
        }

        /**
         * Left empty so no rectangular selection or focus background is drawn over the rounded
         * fill.
         */
        @Override
        public void paintCurrentValueBackground(Graphics graphics, Rectangle bounds, boolean hasFocus) {
        }

        @Override
        protected JButton createArrowButton() {
            // A plain glyph button with no filled content area or opaque background, so the arrow
            // sits on the combo's rounded fill.
            JButton button = new JButton("▾");
            button.setFont(UiStyles.createFont("SansSerif", Font.BOLD, 12));
            button.setForeground(theme.text);
            button.setBackground(theme.fieldBackground);
            button.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            button.setFocusPainted(false);
            button.setContentAreaFilled(false);
            button.setOpaque(false);
            return button;
        }

        @Override
        protected ComboPopup createPopup() {
            return buildPopup();
        }
    }

    public static final class ComboCellRenderer extends PlainListCellRenderer {
        private final Theme theme;

        public ComboCellRenderer(Theme theme) {
            this.theme = theme;
            setHorizontalAlignment(LEFT);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
            // The base call sets the text from value; everything after it overrides colours and
            // border on every call because the same instance serves all rows.
            super.getListCellRendererComponent(list, value, index, selected, hasFocus);
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
            // index -1 is the closed combo value, so it never shows the selection colours even
            // when it is the selected item.
            boolean highlighted = selected && index >= 0;
            setBackground(highlighted ? theme.separator : theme.fieldBackground);
            setForeground(highlighted ? theme.caret : theme.text);
            return this;
        }
    }
}
