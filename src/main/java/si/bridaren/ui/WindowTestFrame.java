/*
 * Shows a test window: a themed content pane with a 16-pixel margin holds one ThemedCardPanel, and
 * WindowChrome decorates the frame.
 */
package si.bridaren.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import si.bridaren.messages.Messages;

/**
 * The `--window-test` frame: WindowChrome decoration (drag, resize, close) around a card of the
 * current theme. Closing disposes it, and with nothing else open the JVM ends.
 */
public final class WindowTestFrame extends JFrame {

    public WindowTestFrame(Theme theme) {
        super(Messages.get("app.name"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(theme.background);
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        content.add(new ThemedCardPanel(theme), BorderLayout.CENTER);
        setContentPane(content);
        setMinimumSize(new Dimension(360, 240));
        WindowChrome.decorate(this, theme, true);
        // setSize runs before setLocationRelativeTo, so centering uses the final 640×420 size.
        setSize(640, 420);
        setLocationRelativeTo(null);
    }
}
