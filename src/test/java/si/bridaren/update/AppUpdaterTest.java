package si.bridaren.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.bridaren.messages.Messages;

import static org.junit.jupiter.api.Assertions.*;

class AppUpdaterTest {
    @TempDir
    Path dir;

    @Test
    void applyReplacesTheInstalledJar() throws IOException {
        Path staged = Files.writeString(dir.resolve("staged.jar"), "new");
        Path installed = Files.writeString(dir.resolve("bridaren.jar"), "old");
        String[] args = {"--apply-update", staged.toString(), installed.toString()};
        assertTrue(AppUpdater.isApplyCommand(args));
        assertEquals(0, AppUpdater.applyUpdate(args));
        assertEquals("new", Files.readString(installed));
    }

    @Test
    void signedDocumentAcceptedTamperedRefused() throws Exception {
        byte[] jar = "jar bytes".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String payload = "{\"version\":\"9.0\",\"url\":\"" + base + "/jar\",\"sha256\":\"" + sha + "\"}";
        serve(server, "/good", signed(payload, payload));
        serve(server, "/bad", signed(payload, payload.replace("9.0", "9.1")));
        serve(server, "/jar", jar);
        server.start();
        try {
            AppUpdater.UpdateInfo info = AppUpdater.fetchUpdateInfo(URI.create(base + "/good"));
            assertEquals("9.0", info.version());
            IOException refused = assertThrows(IOException.class, () -> AppUpdater.fetchUpdateInfo(URI.create(base + "/bad")));
            assertEquals(Messages.format("security.update-signature"), refused.getMessage());

            Path target = dir.resolve("update/bridaren-9.0.jar");
            AppUpdater.download(URI.create(info.url()), target, info.sha256(), new AtomicBoolean());
            assertArrayEquals(jar, Files.readAllBytes(target));
            assertThrows(IOException.class, () -> AppUpdater.download(URI.create(info.url()), target, "00", new AtomicBoolean()));
            assertFalse(Files.exists(target));
        } finally {
            server.stop(0);
        }
    }

    /** Signs the first text and ships the second as the payload. */
    private static byte[] signed(String signedText, String shippedText) throws Exception {
        String keyText;
        try (InputStream in = AppUpdaterTest.class.getResourceAsStream("/update-test-private-key.b64")) {
            keyText = new String(in.readAllBytes(), StandardCharsets.US_ASCII).strip();
        }
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyText))));
        signer.update(signedText.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return ("{\"payload\": \"" + b64.encodeToString(shippedText.getBytes(StandardCharsets.UTF_8))
                + "\", \"signature\": \"" + b64.encodeToString(signer.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
