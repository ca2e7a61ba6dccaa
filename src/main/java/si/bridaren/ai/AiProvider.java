/*
 * Contract for an AI backend: an id, a prompt-to-response call, and model listing through
 * ModelCatalog by default.
 */
package si.bridaren.ai;

import java.util.List;

interface AiProvider {
    String id();

    AiResponse ask(ProviderConfig config, AiPrompt prompt) throws Exception;

    default List<String> listModels(ProviderConfig config) throws Exception {
        return ModelCatalog.listModels(config);
    }
}
