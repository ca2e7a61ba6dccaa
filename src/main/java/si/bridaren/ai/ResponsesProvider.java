/*
 * Calls the Responses endpoint with the system prompt as instructions, the prompt as input and
 * store set to false. It then checks for a cut-off answer, extracts the output text and records
 * the input and output token counts.
 */
package si.bridaren.ai;

import java.util.LinkedHashMap;
import java.util.Map;

/** OpenAI's Responses API. */
final class ResponsesProvider implements AiProvider {

    @Override
    public String id() {
        return ProviderRegistry.OPENAI;
    }

    @Override
    public AiResponse ask(ProviderConfig config, AiPrompt prompt) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.model());
        body.put("instructions", SystemPrompt.forLanguage(prompt.language()));
        body.put("input", prompt.toPrompt());
        body.put("max_output_tokens", config.maxTokens());
        body.put("store", false);
        Object response = Json.parse(HttpTransport.postJson(config, "responses", Json.write(body),
                Map.of("Authorization", "Bearer " + config.apiKey())));
        // Only an incomplete status caused by max_output_tokens is a limit error; other incomplete
        // replies go on to the text check.
        if ("incomplete".equals(JsonValues.get(response, "status"))
                && "max_output_tokens".equals(JsonValues.getNested(response, "incomplete_details", "reason"))) {
            throw ProviderException.outputLimitExceeded();
        }
        String text = JsonValues.extractText(JsonValues.get(response, "output"));
        if (text.isBlank()) {
            throw ProviderException.invalidResponse();
        }
        // Ask-AI answers are cleaned of links and HTML; compose drafts are kept as written.
        return new AiResponse(prompt.plainText() ? TextCleaner.toPlainText(text) : text,
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "input_tokens")),
                JsonValues.asInteger(JsonValues.getNested(response, "usage", "output_tokens")));
    }
}
