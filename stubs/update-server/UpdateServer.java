/*
 * Stand-in update server for trying bridaRen's update check (not the real update service).
 *
 * Run:  java stubs/update-server/UpdateServer.java <jar-to-offer> <version> [port] [state-dir]
 *
 * It makes an Ed25519 key pair on first start (kept in state-dir, default ./update-server-data),
 * writes the public key there as update-public-key.pem, and serves on 127.0.0.1:<port> (8090):
 *   /update.json   the signed document {"payload","signature"}; payload {"version","url","sha256"}
 *   /bridaren.jar  the offered jar
 * bridaRen accepts the document only when that update-public-key.pem is on its class path and
 * the settings' updateUrl points at http://127.0.0.1:<port>/update.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Builds and signs the update document once at start, so both routes answer with the same bytes
 * until a restart, and a new jar or version needs one. On later starts update-private-key.der is
 * reloaded, so the first public key file stays valid; an emptied state directory yields a new
 * pair, which bridaRen accepts only once the new pem is on its class path.
 */
public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java UpdateServer.java <jar-to-offer> <version> [port] [state-dir]");
            System.exit(2);
        }
        Path jar = Path.of(args[0]).toAbsolutePath();
        String version = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8090;
        Path state = Path.of(args.length > 3 ? args[3] : "update-server-data").toAbsolutePath();
        PrivateKey key = loadOrMakeKey(state);

        byte[] jarBytes = Files.readAllBytes(jar);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jarBytes));
        String payload = "{\"version\":\"" + version + "\",\"url\":\"http://127.0.0.1:" + port
                + "/bridaren.jar\",\"sha256\":\"" + sha256 + "\"}";
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        String document = "{\"payload\": \"" + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\", \"signature\": \"" + b64.encodeToString(signer.sign()) + "\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/update.json", ex -> send(ex, document.getBytes(StandardCharsets.UTF_8), "application/json"));
        server.createContext("/bridaren.jar", ex -> send(ex, jarBytes, "application/java-archive"));
        server.start();
        System.out.println("Offering " + jar + " as version " + version);
        System.out.println("Update URL: http://127.0.0.1:" + port + "/update.json");
        System.out.println("Public key: " + state.resolve("update-public-key.pem"));
    }

    private static PrivateKey loadOrMakeKey(Path state) throws Exception {
        Path privateFile = state.resolve("update-private-key.der");
        if (Files.exists(privateFile)) {
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile)));
        }
        Files.createDirectories(state);
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Files.write(privateFile, pair.getPrivate().getEncoded());
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        Files.writeString(state.resolve("update-public-key.pem"), pem);
        return pair.getPrivate();
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
