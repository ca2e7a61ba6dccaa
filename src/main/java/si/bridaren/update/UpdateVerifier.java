/*
 * Checks an Ed25519 signature on an update description and returns the signed payload as text.
 * verifyBundled loads the public key from a PEM resource on the classpath and passes it to
 * verifyPayload. verifyPayload extracts the payload and signature from a fixed JSON shape and
 * verifies them. Every failure is reported as the same IOException.
 */
package si.bridaren.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.bridaren.messages.Messages;

final class UpdateVerifier {
  // Expects {"payload": "<base64>", "signature": "<base64>"}
  private static final Pattern SIGNED_PAYLOAD_PATTERN = Pattern.compile(
    "\\s*\\{\\s*\"payload\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"\\s*,\\s*\"signature\"\\s*:\\s*\"([A-Za-z0-9+/=]+)\"\\s*}\\s*");

  private UpdateVerifier() {
  }

  static String verifyBundled(String candidateJson) throws IOException {
    try (InputStream keyStream = UpdateVerifier.class.getResourceAsStream("/update-public-key.pem")) {
      if (keyStream == null) {
        throw new GeneralSecurityException();
      }
      // At most 4096 bytes of the PEM are read; the armour lines and whitespace are then stripped
      // to leave the Base64 DER key.
      String pem = new String(keyStream.readNBytes(4096), StandardCharsets.US_ASCII);
      String encodedKey = pem
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replaceAll("\\s", "");
      byte[] keyBytes = Base64.getDecoder().decode(encodedKey);
      PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(
        new X509EncodedKeySpec(keyBytes));
      return verifyPayload(candidateJson, publicKey);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new IOException(Messages.format("security.update-signature"));
    }
  }

  static String verifyPayload(String candidateJson, PublicKey publicKey) throws IOException {
    try {
      // Null input and input longer than 131072 characters (128 × 1024) are rejected before any
      // regex work.
      if (candidateJson == null || candidateJson.length() > 128 * 1024) {
        throw new GeneralSecurityException();
      }
      Matcher matcher = SIGNED_PAYLOAD_PATTERN.matcher(candidateJson);
      // matches requires the whole string to fit the pattern, so extra fields or a different key
      // order are rejected.
      if (!matcher.matches()) {
        throw new GeneralSecurityException();
      }
      // Decoding may still throw IllegalArgumentException for badly placed padding, which the
      // catch below turns into the same error.
      byte[] payload = Base64.getDecoder().decode(matcher.group(1));
      byte[] signature = Base64.getDecoder().decode(matcher.group(2));
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(publicKey);
      verifier.update(payload);
      if (!verifier.verify(signature)) {
        throw new GeneralSecurityException();
      }
      return new String(payload, StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new IOException(Messages.format("security.update-signature"));
    }
  }
}
