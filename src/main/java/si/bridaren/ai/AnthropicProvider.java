/*
 * Sends one prompt to the Messages endpoint, with the key in x-api-key and a fixed version header,
 * and turns the reply into an AiResponse holding the text and the input and output token counts;
 * listModels hands the same headers to ModelCatalog.
 */
package si.bridaren.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Anthropic's Messages API. */
final class AnthropicProvider implements AiProvider {
    private static final String API_VERSION = "2023-06-01";

    @Override
    public String id() {
        return ProviderRegistry.ANTHROPIC;
    }

    @Override
    public AiResponse ask(ProviderConfig config, AiPrompt prompt) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.model());
        body.put("max_tokens", config.maxTokens());
        // The system prompt goes in its own top-level field, not in the messages list.
        body.put("system", SystemPrompt.forLanguage(prompt.language()));
        body.put("messages", List.of(Map.of("role", "user", "content", prompt.toPrompt())));
        Object response = Json.parse(HttpTransport.postJson(config, "messages", Json.write(body),
                headers(config)));
        // A reply cut off at max_tokens is raised as an error instead of being returned as
        // truncated text.
        if ("max_tokens".equals(JsonValues.get(response, "stop_reason"))) {
            throw ProviderException.outputLimitExceeded();
        }
        String text = JsonValues.extractText(JsonValues.get(response, "content"));
        // An empty or whitespace-only answer counts as an invalid response.
        if (text.isBlank()) {
            throw ProviderException.invalidResponse();
        }
        return new AiResponse(prompt.plainText() ? TextCleaner.toPlainText(text) : text,
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "input_tokens")),
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "output_tokens")));
    }

    /** The API takes the key as x-api-key, not as a Bearer token, for the model list too. */
    @Override
    public List<String> listModels(ProviderConfig config) throws Exception {
        return ModelCatalog.listModels(config, headers(config));
    }

    private static Map<String, String> headers(ProviderConfig config) {
        return Map.of("x-api-key", config.apiKey(), "anthropic-version", API_VERSION);
    }
}
