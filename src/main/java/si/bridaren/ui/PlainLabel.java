/*
 * Label that sets Swing's html.disable client property, so text starting with html is shown
 * literally.
 */
package si.bridaren.ui;

import javax.swing.JLabel;

class PlainLabel extends JLabel {
    static final String HTML_DISABLE_KEY = "html.disable";

    PlainLabel() {
        putClientProperty(HTML_DISABLE_KEY, Boolean.TRUE);
    }

    PlainLabel(String text) {
        this();
        setText(text);
    }
}
