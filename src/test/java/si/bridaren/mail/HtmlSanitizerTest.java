/*
 * Parses a small HTML message through MimeParser and checks that HtmlSanitizer reports its remote
 * images. Sanitizing with false as the second argument must strip the script, the event handler
 * and both remote image URLs while keeping the text and the alt attribute.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HtmlSanitizerTest {
    @Test
    void scriptTrackingPixelAndRemoteImageAreRemovedOrBlocked() throws Exception {
        // The text block uses line feeds, so they are turned into CRLF for the MIME parser, and
        // the blank line separates the headers from the HTML body.
        byte[] eml = """
                Subject: Novice
                Content-Type: text/html; charset=UTF-8

                <p onclick="steal()">Novice<script>steal()</script>
                <img src="https://track.example.com/open.gif" width="1" height="1">
                <img src="https://images.example.com/photo.jpg" alt="foto"></p>
                """.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        MailMessage message = MimeParser.parse(eml, "1", "acc-1", "INBOX");
        assertTrue(HtmlSanitizer.hasRemoteContent(message.htmlBody()));

        String html = HtmlSanitizer.sanitizeHtml(message.htmlBody(), false);
        assertTrue(html.contains("Novice"));
        assertFalse(html.contains("script") || html.contains("onclick") || html.contains("steal"));
        assertFalse(html.contains("track.example.com"));
        assertFalse(html.contains("images.example.com"));
        assertTrue(html.contains("alt=\"foto\""));
    }
}
