package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class WrapLayoutTest {

    @Test
    void preferredHeightGrowsWhenTheRowWraps() {
        JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 0, 2));
        for (int i = 0; i < 4; i++) {
            JPanel item = new JPanel();
            item.setPreferredSize(new Dimension(50, 20));
            panel.add(item);
        }
        panel.setSize(400, 10);
        int oneRow = panel.getPreferredSize().height;
        panel.setSize(120, 10);
        int wrapped = panel.getPreferredSize().height;
        assertTrue(wrapped >= oneRow + 20, oneRow + " -> " + wrapped);
    }
}
