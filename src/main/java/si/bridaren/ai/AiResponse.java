package si.bridaren.ai;

/** Provider answer and optional usage counters. */
public record AiResponse(String text, Integer inputTokens, Integer outputTokens) {
    /**
     * Text is never null. The token counts may be null when the provider reports none.
     */
    public AiResponse {
        text = text == null ? "" : text.strip();
    }
}
