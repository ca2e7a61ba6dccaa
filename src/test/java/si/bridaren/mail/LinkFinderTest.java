/*
 * Runs LinkFinder.find over one sentence that mixes links, trailing punctuation, a link with user
 * info and a script scheme. Only the two safe links come back, start and end index the exact
 * source span, and a bare www host is returned as an https URL without its trailing dot.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LinkFinderTest {
    @Test
    void findsLinksInPlainTextAndSkipsUnsafeOnes() {
        String text = "Glej https://example.com/a?b=1, www.example.org. in https://user@evil.example/ ter javascript:alert(1)";
        List<LinkFinder.Match> matches = LinkFinder.find(text);
        assertEquals(2, matches.size());
        assertEquals("https://example.com/a?b=1", matches.get(0).url());
        assertEquals("https://example.com/a?b=1", text.substring(matches.get(0).start(), matches.get(0).end()));
        assertEquals("https://www.example.org", matches.get(1).url());
    }
}
