/*
 * Sends one prompt to chat/completions under whatever provider id this instance was created with.
 * The system prompt and the user prompt both go in the messages list, and the reply's text and
 * prompt and completion token counts become an AiResponse.
 */
package si.bridaren.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The OpenAI-compatible chat completions API, used by every other provider id. */
final class ChatCompletionsProvider implements AiProvider {
    private final String id;

    ChatCompletionsProvider(String id) {
        this.id = id;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public AiResponse ask(ProviderConfig config, AiPrompt prompt) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.model());
        body.put("messages", List.of(
                Map.of("role", "system", "content", SystemPrompt.forLanguage(prompt.language())),
                Map.of("role", "user", "content", prompt.toPrompt())));
        body.put("max_tokens", config.maxTokens());
        // Local servers run without a key, so the header is sent only when one is set.
        Map<String, String> headers = config.apiKey().isBlank()
                ? Map.of() : Map.of("Authorization", "Bearer " + config.apiKey());
        Object response = Json.parse(HttpTransport.postJson(config, "chat/completions",
                Json.write(body), headers));
        // A finish_reason of length means the token limit cut the answer, so it is raised as an
        // error rather than returned.
        if ("length".equals(JsonValues.getPath(response, "choices", "finish_reason"))) {
            throw ProviderException.outputLimitExceeded();
        }
        String text = JsonValues.extractText(JsonValues.getPath(response, "choices", "message", "content"));
        if (text.isBlank()) {
            throw ProviderException.invalidResponse();
        }
        // Plain-text prompts get their answer passed through TextCleaner; all others keep the
        // model's text as it came.
        return new AiResponse(prompt.plainText() ? TextCleaner.toPlainText(text) : text,
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "prompt_tokens")),
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "completion_tokens")));
    }
}
