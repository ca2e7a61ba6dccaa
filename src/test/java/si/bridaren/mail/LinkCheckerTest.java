/*
 * Exercises LinkChecker.check and the separate hasUnsafeCharacters probe. check turns a link,
 * optionally with the host text the reader is shown, into a LinkCheck record holding validity,
 * host and an ordered list of warning flags. Each case calls the static methods directly with no
 * shared state, so the assertions fix which inputs are refused outright and which pass with flags.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class LinkCheckerTest {

    @Test
    void safeLinkIsValidWithoutFlags() {
        LinkChecker.LinkCheck check = LinkChecker.check("https://www.example.com/pot?q=1", "www.example.com");
        assertTrue(check.valid());
        assertEquals("www.example.com", check.host());
        assertEquals(List.of(), check.flags());
    }

    @Test
    void lookAlikeAndUnsafeLinksAreFlaggedOrRefused() {
        LinkChecker.LinkCheck mismatch = LinkChecker.check("http://xn--bnk-sna.com:8080/", "https://bank.com");
        assertTrue(mismatch.valid());
        // The expected flags form an ordered list, so changing the order in which LinkChecker
        // emits them breaks this assertion even if the same flags are found.
        assertEquals(List.of(LinkChecker.LinkFlag.HTTP, LinkChecker.LinkFlag.NON_STANDARD_PORT,
                LinkChecker.LinkFlag.PUNYCODE, LinkChecker.LinkFlag.VISIBLE_HOST_MISMATCH), mismatch.flags());
        assertTrue(LinkChecker.check("http://192.168.1.1/").hasFlag(LinkChecker.LinkFlag.IP_ADDRESS));
        // The host ends in a trailing dot, and it must still count as local.
        assertTrue(LinkChecker.check("http://localhost./").hasFlag(LinkChecker.LinkFlag.LOCALHOST));
        assertFalse(LinkChecker.check("https://user@example.com/").valid());
        assertFalse(LinkChecker.check("javascript:alert(1)").valid());
        // An escaped sequence in the path is enough for refusal, while the next line checks the
        // raw character form through hasUnsafeCharacters.
        assertFalse(LinkChecker.check("https://example.com/%E2%80%AEfdp.exe").valid());
        assertTrue(LinkChecker.hasUnsafeCharacters("https://example.com/\u202Etxt"));
    }

    @Test
    void emptyLinkIsInvalid() {
        // Empty and null input both give an invalid result rather than an exception, and the host
        // for empty input is the empty string, not null.
        assertFalse(LinkChecker.check("").valid());
        assertFalse(LinkChecker.check(null).valid());
        assertEquals("", LinkChecker.check("").host());
    }
}
