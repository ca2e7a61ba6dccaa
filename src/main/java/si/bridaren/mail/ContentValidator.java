package si.bridaren.mail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public final class ContentValidator {
    public static final int MAX_IMAGE_BYTES = 12 * 1024 * 1024;
    public static final long MAX_IMAGE_PIXELS = 16_000_000L;
    private static final int MAX_GIF_FRAMES = 512;
    private static final long MAX_GIF_TOTAL_PIXELS = 128_000_000L;
    public static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;
    private static final Set<String> SAFE_EXTENSIONS =
            Set.of("txt", "pdf", "png", "jpg", "jpeg", "gif");

    private ContentValidator() {}

    public static boolean isValidUrl(String url) { return LinkChecker.check(url).valid(); }

    public static LinkChecker.LinkCheck resolveUrl(String base, String ref) {
        return LinkChecker.check(base, ref);
    }

    /** Ali je HTTP(S) URL veljaven, na privzetih vratih in, če je gostitelj IP, z javnim naslovom. */
    public static boolean isPublicHttpUrl(String url) {
        if (!LinkChecker.check(url).valid()) return false;
        try {
            var uri = URI.create(url);
            int defaultPort = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            if (uri.getPort() != -1 && uri.getPort() != defaultPort) return false;
            if (!LinkChecker.isIpLiteral(uri.getHost())) return true;
            String host = uri.getHost();
            if (host.length() > 1 && host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
                host = host.substring(1, host.length() - 1);
            }
            return HttpFetcher.isPublicAddress(InetAddress.getByName(host));
        }
        catch (IllegalArgumentException | UnknownHostException e) { return false; }
    }

    /** Ali je to veljaven mailto: naslov brez kontrolnih znakov. */
    public static boolean isMailtoUrl(String url) {
        try {
            if (url == null || url.length() > 8192 || url.chars().anyMatch(c -> c < 0x20 || c == 0x7f)
                    || LinkChecker.hasUnsafeCharacters(url)) return false;
            var uri = URI.create(url);
            return "mailto".equalsIgnoreCase(uri.getScheme())
                    && !uri.getRawSchemeSpecificPart().isBlank();
        } catch (IllegalArgumentException e) { return false; }
    }

    /** Ali je povezava veljaven mailto: ali URL naslov. */
    public static boolean isSafeLink(String url) {
        return isMailtoUrl(url) || isValidUrl(url);
    }

    public static String detectMimeType(byte[] data) throws IOException {
        return inspectImage(data).mimeType();
    }

    /** Ugotovi format po vsebini, ne po njeni razširitvi. */
    public static ImageInfo inspectImage(byte[] data) throws IOException {
        if (data == null || data.length == 0 || data.length > MAX_IMAGE_BYTES) {
            throw new IOException("Image size limit");
        }
        try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported image");
            var reader = readers.next();
            try {
                var format = reader.getFormatName().toLowerCase(Locale.ROOT);
                if (!Set.of("png", "jpeg", "gif").contains(format)) {
                    throw new IOException("Unsupported image");
                }
                reader.setInput(input, false, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384
                        || (long) width * height > MAX_IMAGE_PIXELS) {
                    throw new IOException("Image dimensions limit");
                }
                if (format.equals("gif")) {
                    // Logični zaslon podaja dovoljeno platno; slikovni okviri ga ne smejo obiti.
                    int canvasWidth = (data[6] & 0xff) | ((data[7] & 0xff) << 8);
                    int canvasHeight = (data[8] & 0xff) | ((data[9] & 0xff) << 8);
                    long canvasPixels = (long) canvasWidth * canvasHeight;
                    if (canvasWidth <= 0 || canvasHeight <= 0 || canvasWidth > 16_384
                            || canvasHeight > 16_384 || canvasPixels > MAX_IMAGE_PIXELS) {
                        throw new IOException("Image dimensions limit");
                    }
                    int frames = reader.getNumImages(true);
                    if (frames <= 0 || frames > MAX_GIF_FRAMES
                            || canvasPixels * frames > MAX_GIF_TOTAL_PIXELS) {
                        throw new IOException("Image animation limit");
                    }
                    for (int i = 0; i < frames; i++) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Image inspection interrupted");
                        }
                        int frameWidth = reader.getWidth(i);
                        int frameHeight = reader.getHeight(i);
                        if (frameWidth <= 0 || frameHeight <= 0
                                || frameWidth > canvasWidth || frameHeight > canvasHeight) {
                            throw new IOException("Image dimensions limit");
                        }
                    }
                    return new ImageInfo("image/gif", canvasPixels);
                }
                if (format.equals("png")) validatePng(data);
                return new ImageInfo("image/" + format, (long) width * height);
            } finally {
                reader.dispose();
            }
        }
    }

    /** Preveri zgradbo blokov PNG do IEND in zavrne animiran PNG (blok acTL). */
    private static void validatePng(byte[] data) throws IOException {
        int position = 8;
        while (position <= data.length - 12) {
            long length = Integer.toUnsignedLong(ByteBuffer.wrap(data, position, 4).getInt());
            if (length > data.length - position - 12) throw new IOException("Truncated PNG");
            String type = new String(data, position + 4, 4, StandardCharsets.US_ASCII);
            if (type.equals("acTL")) throw new IOException("Animated image rejected");
            position += 12 + (int) length;
            if (type.equals("IEND")) {
                if (position != data.length) throw new IOException("Unexpected PNG trailer");
                return;
            }
        }
        throw new IOException("Truncated PNG");
    }

    /** Dekodira sliko šele po preverjanju njene vsebine. */
    public static BufferedImage decodeImage(byte[] data) throws IOException {
        detectMimeType(data);
        var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
        try {
            return ImageIO.read(input);
        } finally {
            try { input.close(); }
            catch (IOException ignored) {}
        }
    }

    /** Odobri sliko šele po pregledu vsebine in jo veže na dejansko ugotovljeni tip. */
    public static String toDataUri(byte[] data, String declaredType) {
        if (declaredType == null) return null;
        String requested = declaredType.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
        if (!Set.of("image/png", "image/jpeg", "image/gif", "image/jpg").contains(requested)) {
            return null;
        }
        try {
            var image = inspectImage(data);
            if (!Set.of("image/png", "image/jpeg", "image/gif").contains(image.mimeType())) return null;
            boolean compatible = requested.equals(image.mimeType())
                    || requested.equals("image/jpg") && image.mimeType().equals("image/jpeg");
            return compatible
                    ? "data:" + image.mimeType() + ";base64," + Base64.getEncoder().encodeToString(data)
                    : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Ali ima priloga dovoljeno razširitev in vsebino, ki tej razširitvi ustreza. */
    public static boolean isSafeAttachment(String name, byte[] data) {
        if (name == null || data == null || name.contains("/") || name.contains("\\")
                || name.codePoints().anyMatch(c -> Character.isISOControl(c)
                || Character.getType(c) == Character.FORMAT)) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        int dot = lower.lastIndexOf('.');
        if (dot < 1 || !SAFE_EXTENSIONS.contains(lower.substring(dot + 1))) return false;
        String head = stripInvisiblePrefix(new String(
                data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8));
        if (head.startsWith("MZ") || head.startsWith("\u007fELF") || head.startsWith("#!")) {
            return false;
        }
        String extension = lower.substring(dot + 1);
        if (Set.of("png", "jpg", "jpeg", "gif").contains(extension)) {
            try {
                return detectMimeType(data).equals("image/"
                        + (extension.equals("jpg") ? "jpeg" : extension));
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        if (extension.equals("pdf")) return head.startsWith("%PDF-");
        return !head.contains("\u0000") && !head.startsWith("<");
    }

    /** Prepozna signature tudi, če so pred njimi BOM ali zero-width znaki. */
    private static String stripInvisiblePrefix(String value) {
        int start = 0;
        while (start < value.length()) {
            char ch = value.charAt(start);
            if (Character.isWhitespace(ch) || ch == '\uFEFF' || ch == '\u200B'
                    || ch == '\u2060' || ch == '\uFFFD') {
                start++;
            }
            else break;
        }
        return value.substring(start);
    }

    public record ImageInfo(String mimeType, long pixels) {}
}
