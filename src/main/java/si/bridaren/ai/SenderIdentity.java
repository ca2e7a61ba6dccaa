package si.bridaren.ai;

/**
 * One turn of the chat history: the role ("user" or "assistant") and the text.
 */
public record SenderIdentity(String role, String text) {
}
