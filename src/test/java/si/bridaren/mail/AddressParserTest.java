/*
 * Checks AddressParser on recipient lists and on single addresses. Names are kept, commas inside
 * quoted names and quoted local parts do not split, semicolons and commas both separate entries,
 * and empty entries are skipped. Reply addresses are extracted, lower-cased and validated.
 */
package si.bridaren.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class AddressParserTest {

    @Test
    void recipientListKeepsNamesAndSplitsOnlyOutsideBrackets() {
        // The semicolon and the two commas give four pieces. The empty piece is dropped and the
        // comma inside the quotes does not split, which leaves three.
        List<AddressParser.MailAddress> list = AddressParser.parseAddressList(
                "\"Ana Novak\" <ana@example.com>; bor@example.org, , Cene <\"x,y\"@example.net>");
        assertEquals(3, list.size());
        assertEquals(new AddressParser.MailAddress("Ana Novak", "ana@example.com"), list.get(0));
        assertEquals(new AddressParser.MailAddress("", "bor@example.org"), list.get(1));
        assertEquals("\"x,y\"@example.net", list.get(2).email());
        // A bare address in angle brackets gets an empty name.
        assertEquals(List.of(new AddressParser.MailAddress("Novak, Ana", "ana@example.com"),
                new AddressParser.MailAddress("", "bor@example.org")),
                AddressParser.parseAddressList("\"Novak, Ana\" <ana@example.com>, <bor@example.org>"));
    }

    @Test
    void replyAddressIsExtractedAndValidated() {
        assertEquals("ana@example.com", AddressParser.extractEmail(" Ana <ana@example.com> "));
        assertEquals("ana@example.com", AddressParser.normalizeEmail("Ana <Ana@Example.COM>"));
        assertTrue(AddressParser.isValidEmail("ana@example.com"));
        assertFalse(AddressParser.isValidEmail("ana@@example.com"));
        assertFalse(AddressParser.isValidEmail(" "));
    }
}
