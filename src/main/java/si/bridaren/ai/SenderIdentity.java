package si.bridaren.ai;

/**
 * One turn of the chat history: name is the role ("user" or "assistant"), address the text.
 */
public record SenderIdentity(String name, String address) {
}
