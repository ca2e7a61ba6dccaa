package si.bridaren.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class BackgroundPanel extends JPanel {
    private final boolean softBackground;

    BackgroundPanel(LayoutManager layout) {
        this(layout, false);
    }

    BackgroundPanel(LayoutManager layout, boolean softBackground) {
        super(layout);
        this.softBackground = softBackground;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Painted over the default fill. The constructor flag chooses which of the two blurred
        // variants is shown.
        BackgroundImages.paintBackgroundFor((Graphics2D) graphics, this, softBackground);
    }
}
