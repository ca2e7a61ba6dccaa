/*
 * Label wrapped in a rounded pill drawn by the panel itself: a filled capsule in the theme
 * separator colour with a translucent caret-coloured outline. The panel is non-opaque, so only the
 * pill shape is painted behind the label.
 */
package si.bridaren.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class PillPanel extends JPanel {
    private final Theme theme;
    private final JLabel label;

    public PillPanel(Theme theme, String text, Font font) {
        this.theme = theme;
        setOpaque(false);
        setLayout(new BorderLayout());
        label = new JLabel(text);
        label.setOpaque(false);
        label.setForeground(theme.text);
        label.setFont(font);
        add(label, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        setAlignmentX(JComponent.LEFT_ALIGNMENT);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(theme.separator);
        // Using the height as the arc diameter makes both ends fully round at any size.
        graphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
        Color caretColor = theme.caret;
        graphics2D.setStroke(new BasicStroke(1.2f));
        graphics2D.setColor(new Color(caretColor.getRed(), caretColor.getGreen(), caretColor.getBlue(), 130));
        // The outline is inset by 1 pixel and shrunk by 3, so the 1.2-pixel stroke is not clipped
        // at the edges; alpha 130 lets the fill show through it.
        graphics2D.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, getHeight() - 2, getHeight() - 2);
        graphics2D.dispose();
        // The pill is drawn before super.paintComponent; because the panel is not opaque, super
        // does not paint a background over it.
        super.paintComponent(graphics);
    }

    /**
     * Revalidates because new text can change the preferred width, and getMaximumSize follows that
     * width.
     */
    public void setLabel(String text) {
        label.setText(text);
        revalidate();
        repaint();
    }

    /**
     * Capping the maximum at the preferred size stops box layouts from stretching the pill across
     * the available width.
     */
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
}
