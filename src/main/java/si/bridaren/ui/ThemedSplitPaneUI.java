/*
 * Paints a split pane divider in theme colors. It fills the divider with the theme background,
 * lets BackgroundImages paint over it, then draws a one-pixel line in the border color at alpha 80
 * through the divider's middle. The UI is constructed with a Theme and supplies this divider
 * through createDefaultDivider.
 */
package si.bridaren.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public final class ThemedSplitPaneUI extends BasicSplitPaneUI {
    private final Theme theme;

    public ThemedSplitPaneUI(Theme theme) {
        this.theme = theme;
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this){

            @Override
            public void paint(Graphics graphics) {
                // Drawing on a copy of the Graphics keeps color changes from leaking into later
                // painting. The copy is disposed in finally.
                Graphics2D g2 = (Graphics2D)graphics.create();
                try {
                    g2.setColor(ThemedSplitPaneUI.this.theme.background);
                    g2.fillRect(0, 0, this.getWidth(), this.getHeight());
                    BackgroundImages.paintBackgroundFor(g2, this);
                    // Uses the border color's RGB with alpha 80 of 255, so the line is faint.
                    g2.setColor(new Color(ThemedSplitPaneUI.this.theme.border.getRed(), ThemedSplitPaneUI.this.theme.border.getGreen(), ThemedSplitPaneUI.this.theme.border.getBlue(), 80));
                    // A horizontal split's divider stands upright, so the line runs top to bottom
                    // at half the width.
                    if (this.getBasicSplitPaneUI().getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                        g2.fillRect(this.getWidth() / 2, 0, 1, this.getHeight());
                    } else {
                        g2.fillRect(0, this.getHeight() / 2, this.getWidth(), 1);
                    }
                }
                finally {
                    g2.dispose();
                }
            }
        };
        // The empty border keeps a default divider border from drawing over the custom paint.
        divider.setBackground(this.theme.border);
        divider.setBorder(BorderFactory.createEmptyBorder());
        return divider;
    }
}
