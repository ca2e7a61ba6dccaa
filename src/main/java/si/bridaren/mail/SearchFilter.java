/*
 * Holds search criteria. The three text fields are stripped and null becomes "", while the size
 * bounds and Boolean switches may stay null, as empty() leaves them.
 */
package si.bridaren.mail;

public record SearchFilter(
        String text,
        String sender,
        String subject,
        Long minSize,
        Long maxSize,
        Boolean hasAttachments,
        Boolean unreadOnly,
        Boolean flaggedOnly,
        Boolean importantOnly) {

    public SearchFilter {
        text = text == null ? "" : text.strip();
        sender = sender == null ? "" : sender.strip();
        subject = subject == null ? "" : subject.strip();
    }

    public static SearchFilter empty() {
        return new SearchFilter("", "", "", null, null, null, null, null, null);
    }
}
