/*
 * Feeds hand-written messages to MimeParser.parse and checks the resulting MailMessage. The checks
 * cover decoded encoded-word headers, alternative text and HTML bodies, the attachment list in
 * document order, a forwarded message parsed into its own MailMessage, and the refusal of a
 * message with too many parts. The last test hands parsed messages to MessageThreads.groupThreads
 * to check that In-Reply-To links a reply to its parent.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class MimeParserTest {
    /**
     * Base64 image text that MESSAGE places into its related part; the tests treat it as opaque
     * content only.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Text blocks use bare newlines, so each one is rewritten to CRLF, the line ending of mail
     * messages, before encoding as UTF-8 bytes.
     */
    private static byte[] eml(String text) {
        return text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The text is a template: %s takes the PNG text and %%PDF becomes a literal %PDF once
     * formatted runs. Mixed holds related (an alternative text/HTML pair plus an image with a
     * Content-ID), a PDF attachment and a message/rfc822 part.
     */
    static final byte[] MESSAGE = eml("""
            From: Ana Novak <ana@example.com>
            To: bor@example.com
            Cc: =?UTF-8?Q?Cene_Kova=C4=8D?= <cene@example.com>
            Subject: =?UTF-8?Q?Poro=C4=8Dilo?=
            Date: Tue, 1 Dec 2026 10:00:00 +0000
            Message-ID: <m1@example.com>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="outer"

            --outer
            Content-Type: multipart/related; boundary="rel"

            --rel
            Content-Type: multipart/alternative; boundary="alt"

            --alt
            Content-Type: text/plain; charset=UTF-8

            Pozdrav
            --alt
            Content-Type: text/html; charset=UTF-8

            <p>Pozdrav <img src="cid:logo@x"></p>
            --alt--
            --rel
            Content-Type: image/png
            Content-ID: <logo@x>
            Content-Transfer-Encoding: base64

            %s
            --rel--
            --outer
            Content-Type: application/pdf
            Content-Disposition: attachment; filename="a.pdf"

            %%PDF-1.4
            --outer
            Content-Type: message/rfc822

            From: cene@example.com
            Subject: Prej
            Message-ID: <m0@example.com>

            Staro sporocilo
            --outer--
            """.formatted(PNG));

    @Test
    void parsesBodiesInlineImageAttachmentAndForwardedMessage() throws Exception {
        // The last three arguments are the id, account id and folder carried on the result.
        MailMessage m = MimeParser.parse(MESSAGE, "7:42", "acc-1", "INBOX");
        assertEquals("Poročilo", m.subject());
        assertEquals("acc-1", m.accountId());
        assertEquals("<m1@example.com>", m.messageId());
        assertEquals("Ana Novak <ana@example.com>", m.sender());
        // A name beyond ASCII comes without the quotes toUnicodeString would give it.
        assertEquals("Cene Kovač <cene@example.com>", m.copyRecipients()[0]);
        assertTrue(m.plainBody().startsWith("Pozdrav"));
        assertTrue(m.htmlBody().contains("cid:logo@x"));

        List<Attachment> parts = m.attachments();
        // There are three attachments in document order: the inline image from the related part,
        // the PDF, and the forwarded message, whose parsed form is reached through source().
        assertEquals(3, parts.size());
        assertEquals("logo@x", parts.get(0).contentId());
        assertEquals("image/png", parts.get(0).mimeType());
        assertEquals("a.pdf", parts.get(1).fileName());
        assertEquals("message/rfc822", parts.get(2).mimeType());
        assertEquals("Prej", parts.get(2).source().subject());
        assertTrue(parts.get(2).source().plainBody().startsWith("Staro"));
        // The inline image is shown in the HTML, not in the attachment list.
        assertEquals(List.of(parts.get(1), parts.get(2)), m.visibleAttachments());
    }

    @Test
    void messageOverThePartLimitIsRefused() {
        // 600 single-line text parts, enough to pass the part limit; the boundary parameter is
        // unquoted here, unlike in MESSAGE.
        StringBuilder text = new StringBuilder("Content-Type: multipart/mixed; boundary=b\n\n");
        for (int i = 0; i < 600; i++) text.append("--b\nContent-Type: text/plain\n\nx\n");
        text.append("--b--\n");
        // Going over the limit ends in UnsupportedStructureException rather than in a partly
        // parsed message.
        assertThrows(MimeParser.UnsupportedStructureException.class,
                () -> MimeParser.parse(eml(text.toString()), "1", "acc-1", "INBOX"));
    }

    @Test
    void replyJoinsItsParentsThread() throws Exception {
        // The reply names this message's Message-ID in In-Reply-To, and its subject is spelled
        // without the diacritic, so the two subjects do not match exactly.
        MailMessage parent = MimeParser.parse(MESSAGE, "1:1", "acc-1", "INBOX");
        MailMessage reply = MimeParser.parse(eml("""
                From: bor@example.com
                Subject: Re: Porocilo
                Message-ID: <m2@example.com>
                In-Reply-To: <m1@example.com>

                Hvala
                """), "1:2", "acc-1", "INBOX");
        MailMessage other = MimeParser.parse(eml("Message-ID: <m9@example.com>\n\nDrugo\n"), "1:3", "acc-1", "INBOX");
        // The input order is reply first and parent last, yet the two-message thread must list 1:1
        // before 1:2, so grouping orders messages within a thread instead of keeping input order.
        List<List<MailMessage>> threads = MessageThreads.groupThreads(List.of(reply, other, parent));
        assertEquals(2, threads.size());
        assertEquals(List.of("1:1", "1:2"), threads.stream().filter(t -> t.size() == 2).findFirst()
                .orElseThrow().stream().map(MailMessage::id).toList());
    }
}
