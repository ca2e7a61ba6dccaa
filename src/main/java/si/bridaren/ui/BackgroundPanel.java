/*
 * Panel that, after its normal painting, draws the shared background image aligned to its root
 * pane, using the strongly or softly blurred variant chosen once at construction.
 */
package si.bridaren.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class BackgroundPanel extends JPanel {
    private final boolean strongBackground;

    BackgroundPanel(LayoutManager layout) {
        // Defaults to the soft variant.
        this(layout, false);
    }

    BackgroundPanel(LayoutManager layout, boolean strongBackground) {
        super(layout);
        this.strongBackground = strongBackground;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        BackgroundImages.paintBackgroundFor((Graphics2D) graphics, this, strongBackground);
    }
}
