package si.bridaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import si.bridaren.mail.MailMessage;
import si.bridaren.mail.MimeParser;

/** The reader pane under a display; HTML goes through the shared Chromium. */
@Timeout(value = 300, unit = TimeUnit.SECONDS)
class MessageView2Test {
    private JFrame frame;
    private MessageView2 view;

    static MailMessage parse(String type, String body) throws Exception {
        String eml = "From: Ana Novak <ana@example.org>\r\nTo: bob@example.org\r\nSubject: Hello\r\n"
                + "Date: Mon, 14 Dec 2026 10:00:00 +0000\r\nMessage-ID: <m1@example.org>\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: " + type + "; charset=UTF-8\r\n\r\n" + body + "\r\n";
        return MimeParser.parse(eml.getBytes(StandardCharsets.UTF_8), "1:1", "acc", "INBOX");
    }

    @BeforeEach
    void open() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Fails at once when Chromium cannot start; the first start unpacks it.
        ChromiumManager.initialize().get(240, TimeUnit.SECONDS);
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            view = new MessageView2(Theme.resolve("light", "blue"));
            frame.add(view);
            frame.setSize(900, 700);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
    }

    static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show(MailMessage message) throws Exception {
        SwingUtilities.invokeAndWait(() -> view.refreshMessage(message));
    }

    @Test
    void showsPlainTextThenHtmlRenderedByChromium() throws Exception {
        show(parse("text/plain", "Plain hello, see https://example.org"));
        LinkTextPane text = find(view, LinkTextPane.class);
        assertTrue(text.getText().contains("Plain hello"), text.getText());
        assertTrue(find(view, MessageView.class) == null);

        show(parse("text/html", "<html><body><h1>Big heading</h1><table><tr><td>a</td><td>b</td></tr></table>"
                + "<div style='height:1200px'>tall block</div></body></html>"));
        MessageView html = find(view, MessageView.class);
        CompletableFuture<Void> ready = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> html.runWhenReady(() -> ready.complete(null)));
        ready.get(60, TimeUnit.SECONDS);
        // The height is what Chromium measured for the laid-out page (the default is 360).
        int height = html.getPreferredSize().height;
        assertTrue(height > 1200 && height < 1600, "height " + height);
        assertTrue(find(html, LinkTextPane.class) == null);
    }

    @Test
    void opensALinkWhoseAddressChromiumGivesASlash() throws Exception {
        // Chromium reports the href https://example.com as https://example.com/ when it is clicked.
        CompletableFuture<String> opened = new CompletableFuture<>();
        MessageView[] html = new MessageView[1];
        SwingUtilities.invokeAndWait(() -> {
            html[0] = new MessageView("<p><a href=\"https://example.com\">" + "Stran ".repeat(300) + "</a></p>",
                    Theme.resolve("light", "blue"), opened::complete);
            frame.setContentPane(html[0]);
            frame.validate();
        });
        CompletableFuture<Void> ready = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> html[0].runWhenReady(() -> ready.complete(null)));
        ready.get(60, TimeUnit.SECONDS);
        Point at = html[0].getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(at.x + 60, at.y + 40);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        assertEquals("https://example.com/", opened.get(30, TimeUnit.SECONDS));
    }

    @Test
    void showsAnEmlWithoutDateAndItsAttachedMessageWithoutDate() throws Exception {
        String eml = "From: Ana <ana@example.org>\r\nSubject: Brez datuma\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nZunaj\r\n"
                + "--b\r\nContent-Type: message/rfc822\r\n\r\nFrom: bor@example.org\r\nSubject: Znotraj\r\n\r\nNoter\r\n--b--\r\n";
        show(MimeParser.parse(eml.getBytes(StandardCharsets.UTF_8), "pismo.eml", null, null));
        assertTrue(find(view, LinkTextPane.class).getText().contains("Zunaj"));
    }

    @Test
    void fallsBackToPlainTextWhenTheHtmlViewFails() throws Exception {
        // A page taller than the view's limit makes MessageView give up on Chromium.
        show(parse("text/html", "<html><body><h1>Huge page</h1><table><tr><td>x</td></tr></table>"
                + "<div style='height:30000px'>end</div></body></html>"));
        MessageView html = find(view, MessageView.class);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        LinkTextPane[] fallback = new LinkTextPane[1];
        while (fallback[0] == null && System.nanoTime() < deadline) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> fallback[0] = find(html, LinkTextPane.class));
        }
        assertFalse(fallback[0] == null, "no fallback");
        assertTrue(fallback[0].getText().contains("Huge page"), fallback[0].getText());
    }
}
