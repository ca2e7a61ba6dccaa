package si.bridaren.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds http(s) and www. links in plain text. Only links ContentValidator.isSafeLink accepts are reported. */
public final class LinkFinder {
    private static final Pattern LINK = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+");
    private static final String TRAILING = ".,;:!?)]}'";

    private LinkFinder() {}

    /** A link at [start, end) of the text; url is what gets opened. */
    public record Match(int start, int end, String url) {}

    public static List<Match> find(String text) {
        List<Match> matches = new ArrayList<>();
        if (text == null || text.isEmpty()) return matches;
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Trailing punctuation belongs to the sentence, not the link.
            while (end > start && TRAILING.indexOf(text.charAt(end - 1)) >= 0) end--;
            String found = text.substring(start, end);
            String url = found.regionMatches(true, 0, "www.", 0, 4) ? "https://" + found : found;
            if (ContentValidator.isSafeLink(url)) matches.add(new Match(start, end, url));
        }
        return matches;
    }
}
