/*
 * Runs AiService against a stub AI server started as a separate Java process, checking answers,
 * token counts, model listing, and how provider failures are mapped to message keys. The server
 * prints its base URL on its first output line, and every ProviderConfig built here points at that
 * URL. All tests share one AiService, which is closed when the server is stopped.
 */
package si.bridaren.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import si.bridaren.messages.Messages;

/** The providers against stubs/ai-server on loopback. */
class AiProvidersTest {
    private static Process server;
    private static String baseUrl;
    private static final AiService SERVICE = new AiService();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the stub choose a free port, and test-key is the key the tests treat as
        // valid. Standard error is discarded so that an unread pipe cannot fill up.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ai-server/AiServer.java", "0", "test-key").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Everything before the first "http" in the line is dropped. A line without "http" makes
        // indexOf return -1 and substring throw, and a missing line makes readLine return null.
        baseUrl = line.substring(line.indexOf("http"));
    }

    @AfterAll
    static void stopServer() {
        SERVICE.close();
        server.destroy();
    }

    private static ProviderConfig config(String host, String model, String key, int timeout) {
        return new ProviderConfig(host, host, model, key, baseUrl, 128, timeout);
    }

    private static ProviderException failure(ProviderConfig config, String question) {
        // The failure arrives through the future: get wraps it in ExecutionException, and that
        // exception's cause must be a ProviderException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> SERVICE.generate(config,
                new AiPrompt(new TruncatedContext("Hi", "Body", false), question, List.of())).get());
        return assertInstanceOf(ProviderException.class, e.getCause());
    }

    @ParameterizedTest
    @ValueSource(strings = {"openai", "anthropic", "custom"})
    void answersListsModelsAndStopsAtTheOutputLimit(String host) throws Exception {
        ProviderConfig config = config(host, "upper", "test-key", 30);
        AiResponse response = SERVICE.generate(config,
                new AiPrompt(new TruncatedContext("Hi", "Body", false), "what now", List.of())).get();
        assertEquals("You asked: WHAT NOW", response.text());
        assertTrue(response.inputTokens() > 10);
        assertEquals(4, response.outputTokens());
        assertEquals(List.of("echo", "upper", "slow"), SERVICE.listModels(config).get());
        // A 200-word question must hit the output limit and be described with the output-limit
        // message rather than the generic fallback key.
        assertEquals(Messages.get("ai.ask.error-output-limit"),
                failure(config, "word ".repeat(200)).describe("ai.ask.error-generic"));
    }

    @Test
    void wrongKeyIsAnAuthenticationError() {
        // A key other than test-key is rejected with status 401 and described with the
        // authentication message.
        ProviderException e = failure(config("openai", "echo", "wrong", 30), "hello");
        assertEquals(401, e.statusCode());
        assertEquals(Messages.get("ai.ask.error-auth"), e.describe("ai.ask.error-generic"));
    }

    @Test
    void slowAnswerTimesOut() {
        // The slow model against a 5-second timeout must end with the timeout message.
        ProviderException e = failure(config("ollama", "slow", "test-key", 5), "hello");
        assertEquals(Messages.get("ai.ask.error-timeout"), e.describe("ai.ask.error-generic"));
    }
}
