/*
 * List cell renderer that sets html.disable, so Swing shows cell text literally instead of as
 * HTML.
 */
package si.bridaren.ui;

import javax.swing.DefaultListCellRenderer;

class PlainListCellRenderer extends DefaultListCellRenderer {
    PlainListCellRenderer() {
        putClientProperty(PlainLabel.HTML_DISABLE_KEY, Boolean.TRUE);
    }
}
