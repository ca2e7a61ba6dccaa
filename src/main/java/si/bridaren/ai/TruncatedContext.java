package si.bridaren.ai;

import si.bridaren.mail.HtmlSanitizer;
import si.bridaren.mail.MailMessage;
import si.bridaren.messages.Messages;

/**
 * Bounded email context submitted to a configured AI provider.
 * @param subject bounded subject text
 * @param body bounded plain-text message content
 * @param truncated whether any supplied content was shortened
 */
public record TruncatedContext(String subject, String body, boolean truncated) {
    /** Maximum retained subject length in UTF-16 units. */
    public static final int MAX_SUBJECT_LENGTH = 2_000;

    /** Maximum retained body length in UTF-16 units. */
    public static final int MAX_BODY_LENGTH = 100_000;

    /**
     * Creates a context, converting inputs to plain text and applying the
     * character limits.
     * @param subject message subject, if available
     * @param body message body to bound
     * @param truncated caller-provided truncation state
     */
    public TruncatedContext(String subject, String body, boolean truncated) {
        // Inputs are cleaned before truncation, so the limits apply to the cleaned text.
        String cleanSubject = TextCleaner.toPlainText(subject);
        TruncatedText cleanBody = truncate(TextCleaner.toPlainText(body), MAX_BODY_LENGTH);
        // The caller's flag is kept even when nothing is cut here.
        boolean changed = truncated || cleanBody.truncated();
        this.subject = truncate(cleanSubject, MAX_SUBJECT_LENGTH).text();
        this.body = cleanBody.text();
        this.truncated = changed;
    }

    /**
     * Builds bounded AI context from a mail message.
     * Plain text is preferred; sanitized HTML is used only when plain text is absent or blank.
     * @param message source message
     * @return bounded context for provider submission
     */
    public static TruncatedContext fromMessage(MailMessage message) {
        if (message == null) throw new IllegalArgumentException(
                Messages.format("ai.error.missing-message"));
        String body = message.plainBody();
        // The HTML body is used only when the plain body is null or blank.
        if (body == null || body.isBlank()) body = HtmlSanitizer.toPlainText(message.htmlBody());
        return new TruncatedContext(message.displayedSubject(), body, false);
    }

    /**
     * Returns the text unchanged or a bounded prefix with the flag set.
     * @param value text to bound
     * @param maxLength maximum UTF-16 length
     * @return bounded text and flag
     */
    private static TruncatedText truncate(String value, int maxLength) {
        // The cut counts UTF-16 units: a 100,001-unit body keeps its first 100,000 units.
        return value.length() <= maxLength ? new TruncatedText(value, false)
                : new TruncatedText(value.substring(0, maxLength), true);
    }

    /** Internal result for one bounded text field. */
    private record TruncatedText(String text, boolean truncated) {}
}
