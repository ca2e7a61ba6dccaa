package si.bridaren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import si.bridaren.ai.AiConfig;
import si.bridaren.ai.ProviderConfig;

class ConfigStoreTest {
    private final Path dir = AppDirs.dataDirectory();

    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(dir.resolve("ai-config.json"));
        Files.deleteIfExists(dir.resolve("ai-key.bin"));
    }

    @Test
    void keysAreStoredEncryptedAndLoadBlankWithoutTheKeyFile() throws Exception {
        ProviderConfig openai = new ProviderConfig("openai", "openai", "gpt", "sk-secret-1", "", 2048, 60);
        ConfigStore.save(new AiConfig("openai", List.of(openai)));

        assertFalse(Files.readString(dir.resolve("ai-config.json")).contains("sk-secret-1"));
        assertEquals("sk-secret-1", ConfigStore.load().findProfile("openai").apiKey());
        assertFalse(ConfigStore.needsRecoveryKey());

        Files.delete(dir.resolve("ai-key.bin"));
        assertTrue(ConfigStore.needsRecoveryKey());
        ProviderConfig loaded = ConfigStore.load().findProfile("openai");
        assertEquals("", loaded.apiKey());
        assertEquals("gpt", loaded.model());
    }
}
