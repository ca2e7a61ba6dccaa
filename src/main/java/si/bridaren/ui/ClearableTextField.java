/*
 * Text field that paints a grey hint while empty and carries a small clear button as a child
 * component. The button stays hidden until installTheme has run, and after that it shows only
 * while the field holds text. A document listener, setEnabled and installTheme all go through
 * updateClearButton to keep that state current. doLayout pins the button to the right edge. The
 * nested button and icon read the shared theme field on each paint, so updateTheme can recolour
 * them without a new layout.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import si.bridaren.messages.Messages;

/**
 * Text field with a placeholder hint and a clear button that appears once a theme
 * is installed and text is present.
 */
public final class ClearableTextField extends JTextField {
    /**
     * Square side of the clear button in pixels; installTheme reserves this plus buttonGap in the
     * right margin, and doLayout uses both to place the button.
     */
    private static final int buttonSize = 24;
    private static final int buttonGap = 2;

    private String hint = "";
    private Color hintColor;

    private final JButton clearButton = createClearButton();
    private Theme theme;
    private boolean themed;

    public ClearableTextField() {
        init();
    }

    public ClearableTextField(int columns) {
        super(columns);
        init();
    }

    /**
     * A null hint is stored as an empty string, which turns hint painting off; a null colour makes
     * paintComponent fall back to the disabled text colour.
     */
    public void setHint(String hint, Color hintColor) {
        this.hint = hint == null ? "" : hint;
        this.hintColor = hintColor;
        repaint();
    }

    /**
     * Sets the flag that lets the button show and widens only the right margin to at least 26
     * pixels (2 + 24), so typed text stops short of the button. For example, a right margin of 4
     * becomes 26, while 30 stays 30.
     */
    public void installTheme(Theme theme) {
        this.themed = true;
        this.theme = theme;
        Insets insets = getMargin();
        if (insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }
        int requiredRight = buttonGap + buttonSize;
        setMargin(new Insets(insets.top, insets.left, insets.bottom, Math.max(insets.right, requiredRight)));
        updateClearButton();
    }

    /**
     * Only swaps the colours the button and icon read while painting; it neither sets themed nor
     * changes the margin, so before installTheme the button stays hidden.
     */
    public void updateTheme(Theme theme) {
        this.theme = theme;
        clearButton.repaint();
    }

    /**
     * Runs from the field initializer, so the listeners it adds see the finished field by the time
     * they fire.
     */
    private JButton createClearButton() {
        JButton button = new ClearButton();
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setToolTipText(Messages.get("common.clear-search"));
        button.getAccessibleContext().setAccessibleName(Messages.get("common.clear-search"));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The button is not focusable, so after clearing, focus is handed back to the field so
        // typing can go on at once; on an empty field the click does nothing.
        button.addActionListener(e -> {
            if (!getText().isEmpty()) {
                setText("");
                requestFocusInWindow();
            }
        });
        // Hover changes both the button background and the icon colour, so each crossing of the
        // edge forces a repaint.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.repaint();
            }
        });
        return button;
    }

    /**
     * Both constructors call this after the field initializer has created the button, so the
     * button is added exactly once.
     */
    private void init() {
        add(clearButton);
        // Every kind of document change re-runs updateClearButton, so the button appears on the
        // first typed character and hides when the text becomes empty.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent ev) {
                updateClearButton();
            }

            @Override
            public void removeUpdate(DocumentEvent ev) {
                updateClearButton();
            }

            @Override
            public void changedUpdate(DocumentEvent ev) {
                updateClearButton();
            }
        });
        updateClearButton();
    }

    private void updateClearButton() {
        // A superclass constructor can call overridden methods before this class's field
        // initializers run, and clearButton is null then; this check and the ones in setEnabled
        // and doLayout cover that window.
        if (clearButton == null) {
            return;
        }
        // Visible only after installTheme and while text is present; the enabled state mirrors the
        // field's own.
        clearButton.setVisible(themed && !getText().isEmpty());
        clearButton.setEnabled(isEnabled());
        clearButton.repaint();
        revalidate();
        repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Keeps the button's enabled state in line with the field whenever the field is switched
        // on or off.
        super.setEnabled(enabled);
        if (clearButton != null) {
            updateClearButton();
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (clearButton == null) {
            return;
        }
        Insets insets = super.getInsets();
        // Anchors the button against the inner edge of the right inset and centres it vertically.
        // For example, a width of 200, right inset 30 and height 30 give x = 200 - 30 - 24 - 2 =
        // 144 and y = 3. A height of 20 would give -2, which is clamped to 0.
        int x = getWidth() - insets.right - buttonSize - buttonGap;
        int y = Math.max(0, (getHeight() - buttonSize) / 2);
        clearButton.setBounds(new Rectangle(x, y, buttonSize, buttonSize));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The hint is drawn on top of the normal painting only while the hint is non-empty and the
        // field is empty. It uses a copied Graphics, so the antialiasing, font and colour set here
        // do not leak into later painting.
        if (!hint.isEmpty() && (getText() == null || getText().isEmpty())) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            g2.setColor(hintColor != null ? hintColor : getDisabledTextColor());
            Insets ins = getInsets();
            FontMetrics fm = g2.getFontMetrics();
            int x = ins.left;
            // Centres the text box vertically and then moves down by the ascent to reach the
            // baseline. For example, a height of 30 with font height 16 and ascent 12 gives a
            // baseline at 19.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(hint, x, y);
            g2.dispose();
        }
    }

    private final class ClearButton extends JButton {
        private ClearButton() {
            super(new CrossIcon());
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The rounded highlight is painted before super.paintComponent, so the cross icon
            // lands on top of it. The theme is read once into a local, and with no theme no
            // highlight is drawn.
            if (getModel().isRollover() || getModel().isPressed()) {
                Theme t = theme;
                if (t != null) {
                    Color border = t.border;
                    Graphics2D g2 = (Graphics2D) g.create();
                    // Uses the theme border colour with alpha 112 on a dark theme and 88
                    // otherwise, so the same hue stays translucent over the field.
                    g2.setColor(new Color(border.getRed(), border.getGreen(), border.getBlue(), t.dark ? 112 : 88));
                    g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 9, 9);
                    g2.dispose();
                }
            }
            super.paintComponent(g);
        }
    }

    /**
     * A 14 by 14 cross whose colour follows the clear button's hover and press state; without a
     * theme it uses the enclosing field's foreground.
     */
    private final class CrossIcon implements Icon {
        @Override
        public int getIconWidth() {
            return 14;
        }

        @Override
        public int getIconHeight() {
            return 14;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = theme == null ? getForeground() : theme.textMuted;
            if (clearButton.getModel().isRollover() || clearButton.getModel().isPressed()) {
                color = theme == null ? getForeground() : theme.text;
            }
            g2.setColor(color);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Two diagonals span 3 to 11 on each axis, leaving a 3-pixel margin inside the
            // 14-pixel box, and are offset by the x, y the button passes in.
            g2.drawLine(x + 3, y + 3, x + 11, y + 11);
            g2.drawLine(x + 11, y + 3, x + 3, y + 11);
            g2.dispose();
        }
    }
}
