/*
 * Holds one request for a provider. The compact constructor cleans the question, the language and
 * each history text through TextCleaner. toPrompt joins them with the context's subject and body
 * into one labelled text block. The other constructors default language to
 * AiConfig.DEFAULT_LANGUAGE and plainText to true.
 */
package si.bridaren.ai;

import java.util.List;
import si.bridaren.messages.Messages;

/** Immutable AI request contract. */
public record AiPrompt(TruncatedContext context, String question, List<SenderIdentity> history,
                       String language, boolean plainText) {

    public AiPrompt(TruncatedContext context, String question, List<SenderIdentity> history) {
        this(context, question, history, AiConfig.DEFAULT_LANGUAGE, true);
    }

    public AiPrompt(TruncatedContext context, String question, List<SenderIdentity> history,
                    String language) {
        this(context, question, history, language, true);
    }

    public AiPrompt(TruncatedContext context, String question, List<SenderIdentity> history,
                    boolean plainText) {
        this(context, question, history, AiConfig.DEFAULT_LANGUAGE, plainText);
    }

    public AiPrompt {
        // The context is required because toPrompt reads its subject and body without a null
        // check.
        if (context == null) {
            throw new IllegalArgumentException(Messages.get("ai.error.missing-context"));
        }
        // A null question becomes an empty string here, so toPrompt never appends "null" for it.
        question = TextCleaner.toPlainText(question);
        language = TextCleaner.toPlainText(language);
        if (language.isBlank()) {
            language = AiConfig.DEFAULT_LANGUAGE;
        }
        // Same limit as AiConfig: over 100 characters, the first 100 are kept and then stripped.
        if (language.length() > AiConfig.MAX_LANGUAGE_LENGTH) {
            language = language.substring(0, AiConfig.MAX_LANGUAGE_LENGTH).strip();
        }
        // A null list becomes empty, and null entries become a "user" entry with empty text. Only
        // text() is cleaned; role() goes into the prompt as given. The resulting list is
        // unmodifiable.
        history = history == null ? List.of()
                : history.stream()
                .map(sender -> sender == null ? new SenderIdentity("user", "")
                        : new SenderIdentity(sender.role(), TextCleaner.toPlainText(sender.text())))
                .toList();
    }

    /**
     * Sections come in this order: Subject, Message, the optional history, then Question. Each is
     * a label line followed by its content and a blank line. History is left out when empty, and
     * nothing follows the question. Subject and body are appended as the context holds them,
     * without cleaning here.
     */
    public String toPrompt() {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Subject:\n").append(context.subject()).append("\n\n");
        prompt.append("Message:\n").append(context.body()).append("\n\n");
        if (!history.isEmpty()) {
            prompt.append("Conversation so far:\n");
            for (SenderIdentity item : history) {
                prompt.append(item.role()).append(":\n").append(item.text()).append("\n\n");
            }
        }
        prompt.append("Question:\n").append(question);
        return prompt.toString();
    }
}
