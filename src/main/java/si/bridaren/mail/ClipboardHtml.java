/*
 * Builds inline data-URL img tags from clipboard content, which is either a list of files read
 * from disk or one AWT image redrawn and encoded as PNG. Each image passes appendImage, which
 * takes its MIME type from ContentValidator and enforces the combined HTML size cap. The image
 * markup is returned only if sanitizing the given HTML plus the new images keeps every img src
 * unchanged, and each failure surfaces as the same localized IOException.
 */
package si.bridaren.mail;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

import si.bridaren.messages.Messages;

/** Converts clipboard image data into inline HTML images. */
public final class ClipboardHtml {
    /**
     * Cap on the raw bytes of one image: 4 MiB.
     */
    private static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    /**
     * Cap on the existing HTML length plus all generated image markup.
     */
    private static final int MAX_HTML_BYTES = 4 * 1024 * 1024;

    private ClipboardHtml() {}

    /**
     * Turns pasted image files or a clipboard image into inline data-URL images, failing
     * unless every image source survives sanitizing together with the given HTML.
     */
    public static String pasteToHtml(Transferable source, String html) throws Exception {
        StringBuilder images = new StringBuilder();
        if (source.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // The file list must be a non-empty List with at most 64 entries.
            if (!(source.getTransferData(DataFlavor.javaFileListFlavor)
                    instanceof List<?> files) || files.isEmpty() || files.size() > 64) throw failure();
            for (Object item : files) {
                // Checked before each file, so a cancelled paste stops before the next read.
                if (Thread.currentThread().isInterrupted()) throw failure();
                if (!(item instanceof File file) || !Files.isRegularFile(file.toPath()))
                    throw failure();
                // Reading one byte past the cap keeps an oversized file from being silently
                // truncated, and its base64 form then fails the HTML cap in appendImage.
                try (InputStream input = Files.newInputStream(file.toPath())) {
                    appendImage(images, input.readNBytes(MAX_IMAGE_BYTES + 1), html.length());
                }
            }
        } else if (source.getTransferData(DataFlavor.imageFlavor) instanceof Image image) {
            ImageIcon icon = new ImageIcon(image);
            int width = icon.getIconWidth(), height = icon.getIconHeight();
            // Non-positive sizes, as when the image could not be loaded, and sides over 16384 or
            // areas over ContentValidator.MAX_IMAGE_PIXELS are rejected before the pixel buffer is
            // allocated.
            if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384
                    || (long) width * height > ContentValidator.MAX_IMAGE_PIXELS) throw failure();
            BufferedImage prepared = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = prepared.createGraphics();
            try {
                // Src replaces the destination pixels, alpha included, instead of blending them
                // with the blank buffer.
                graphics.setComposite(AlphaComposite.Src);
                graphics.drawImage(icon.getImage(), 0, 0, null);
            } finally {
                graphics.dispose();
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The wrapper checks the bytes already buffered before each write and throws once the
            // PNG would pass MAX_IMAGE_BYTES, so encoding stops early instead of growing without
            // bound.
            boolean written = ImageIO.write(prepared, "png", new FilterOutputStream(buffer) {
                @Override public void write(int value) throws IOException {
                    if (buffer.size() >= MAX_IMAGE_BYTES) throw failure();
                    out.write(value);
                }
                @Override public void write(byte[] values, int offset, int length) throws IOException {
                    if ((long) buffer.size() + length > MAX_IMAGE_BYTES) throw failure();
                    out.write(values, offset, length);
                }
            });
            // ImageIO.write returns false when no PNG writer is available.
            if (!written) throw failure();
            appendImage(images, buffer.toByteArray(), html.length());
        } else {
            throw failure();
        }
        String combined = html + images;
        // Both parses list img elements in document order, so the sanitizer must keep the count
        // and each src in the same position, or the paste fails.
        Elements before = Jsoup.parse(combined).select("img[src]");
        Elements after = Jsoup.parse(HtmlSanitizer.sanitizeHtml(combined, true)).select("img[src]");
        if (before.size() != after.size()) throw failure();
        for (int index = 0; index < before.size(); index++)
            if (!before.get(index).attr("src").equals(after.get(index).attr("src"))) throw failure();
        // Only the new image markup is returned, and html serves solely for the size and sanitizer
        // checks.
        return HtmlCleaner.absolutize(images.toString(), "");
    }

    /** Adds a validated, alt-labelled inline image without exceeding the HTML size cap. */
    private static void appendImage(StringBuilder html, byte[] data, int textLength) throws IOException {
        String mimeType = ContentValidator.inspectImage(data).mimeType();
        // The base64 length is ceil(n / 3) * 4; for example, 3,000,000 bytes give 4,000,000
        // characters, and with the 2048 allowance the existing text may then use at most 192,256
        // of the 4,194,304 characters; long math keeps the sum from overflowing.
        if ((long) textLength + html.length() + ((long) data.length + 2) / 3 * 4 + 2048 > MAX_HTML_BYTES)
            throw failure();
        // The alt text is entity-escaped so the localized message cannot break out of the
        // attribute.
        html.append("<img alt=\"").append(Entities.escape(Messages.get("compose.image.alt")))
            .append("\" style=\"max-width:100%;height:auto\" src=\"data:").append(mimeType)
            .append(";base64,").append(Base64.getEncoder().encodeToString(data)).append("\"><br>");
    }

    private static IOException failure() {
        return new IOException(Messages.get("compose.image.failed"));
    }
}
