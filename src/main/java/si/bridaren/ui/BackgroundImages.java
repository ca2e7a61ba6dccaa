/*
 * Keeps one application-wide background image, an opacity and two blur radii, stored in a binary
 * settings file and painted behind Swing components. The initial load and every change run as
 * tasks on one single-thread executor. They therefore apply one at a time in submission order, and
 * the settings field is written only from that thread. Each change builds a new immutable
 * BackgroundSettings, writes it to disk, and only then publishes it through the volatile field,
 * repaints all windows and reports success on the event thread. Painting reads that field once per
 * call and draws the chosen image, scaled to cover the area, at the stored opacity.
 */
package si.bridaren.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import si.bridaren.config.AppDirs;
import si.bridaren.messages.Messages;

final class BackgroundImages {
    /**
     * Format written by save: format, opacity, soft radius, strong radius, an image flag, then the
     * image as PNG.
     */
    private static final int FORMAT_V2 = 2;
    private static final int FORMAT_V1 = 1;
    private static final int DEFAULT_BLUR = 3;
    static final int MAX_BLUR = 12;
    private static final int DEFAULT_OPACITY = 18;
    static final int MAX_OPACITY = 30;
    /**
     * Limit on width times height as declared by the reader, checked before any pixels are
     * decoded.
     */
    private static final long MAX_PIXELS = 100_000_000L;
    private static final int MAX_DIMENSION = 2048;
    /**
     * Caps both the settings file and an imported file at 32 MiB, a value that fits in int
     * arithmetic.
     */
    private static final long MAX_FILE_BYTES = 32 * 1024 * 1024;
    private static final Path settingsFile = AppDirs.configDirectory().resolve("appearance-background.bin");
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "bridaren-background");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Volatile so paint calls on the event thread see the snapshot last published by the executor.
     * The default has no image, so nothing is painted until a file loads.
     */
    private static volatile BackgroundSettings settings =
            new BackgroundSettings(null, DEFAULT_OPACITY, DEFAULT_BLUR, DEFAULT_BLUR);

    static {
        // The load is the executor's first task, queued during class initialization, so any change
        // submitted later builds on the loaded settings rather than the defaults.
        executor.execute(() -> {
            try {
                // A missing, oversized or unknown-format file leaves the defaults in place, as
                // does any IOException while reading.
                if (!Files.isRegularFile(settingsFile) || Files.size(settingsFile) > MAX_FILE_BYTES) {
                    return;
                }
                try (DataInputStream in = new DataInputStream(Files.newInputStream(settingsFile))) {
                    int format = in.readInt();
                    if (format != FORMAT_V2 && format != FORMAT_V1) {
                        return;
                    }
                    // Values read from the file are clamped to the same ranges the setters
                    // enforce.
                    int opacity = Math.max(0, Math.min(MAX_OPACITY, in.readInt()));
                    // Version 1 files carry no blur radii
                    int softRadius = format == FORMAT_V2 ? clampBlur(in.readInt()) : DEFAULT_BLUR;
                    int strongRadius = format == FORMAT_V2 ? clampBlur(in.readInt()) : DEFAULT_BLUR;
                    // The image follows the header in the same stream. Building the settings
                    // recomputes both blurred variants, since only the original is stored.
                    BufferedImage image = in.readBoolean() ? decodeImage(in) : null;
                    settings = new BackgroundSettings(image, opacity, softRadius, strongRadius);
                }
                repaintWindows();
            } catch (IOException ignored) {
            }
        });
    }

    private BackgroundImages() {
    }

    static int getOpacity() {
        return settings.opacity();
    }

    static int getSoftRadius() {
        return settings.softRadius();
    }

    static int getStrongRadius() {
        return settings.strongRadius();
    }

    /**
     * Keeps radii between 0 and MAX_BLUR; 0 means no blur.
     */
    private static int clampBlur(int radius) {
        return Math.max(0, Math.min(MAX_BLUR, radius));
    }

    /**
     * Blurs only the variant being changed and passes the other one unchanged to the six-argument
     * constructor, which avoids a second blur. The snapshot is read inside the task, so changes
     * queued earlier are included.
     */
    static void updateBlur(boolean strong, int radius, Consumer<Boolean> onComplete) {
        executor.execute(() -> {
            BackgroundSettings current = settings;
            int clamped = clampBlur(radius);
            BufferedImage blurred = blurImage(current.image(), clamped);
            save(new BackgroundSettings(
                    current.image(),
                    strong ? current.softImage() : blurred,
                    strong ? blurred : current.strongImage(),
                    current.opacity(),
                    strong ? current.softRadius() : clamped,
                    strong ? clamped : current.strongRadius()), onComplete);
        });
    }

    /**
     * The task is queued behind the load and earlier changes, and the value is read on the event
     * thread, so the consumer sees a value that includes them.
     */
    static void readOpacity(IntConsumer consumer) {
        executor.execute(() -> SwingUtilities.invokeLater(() -> consumer.accept(settings.opacity())));
    }

    /**
     * Accepts only png, jpg, jpeg, gif and bmp names, in any case, up to MAX_FILE_BYTES. Any
     * IOException or RuntimeException, including one from a path with no file name, reports false
     * and leaves the current settings untouched.
     */
    static void importBackground(Path source, Consumer<Boolean> onComplete) {
        executor.execute(() -> {
            try {
                String fileName = source.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!fileName.matches(".+\\.(png|jpe?g|gif|bmp)") ||
                        Files.size(source) > MAX_FILE_BYTES) {
                    throw new IOException(Messages.get("settings.background.failed"));
                }
                BufferedImage image;
                try (InputStream in = Files.newInputStream(source)) {
                    image = decodeImage(in);
                }
                // The four-argument constructor blurs the new image with both current radii before
                // it is saved.
                save(new BackgroundSettings(image, settings.opacity(), settings.softRadius(),
                        settings.strongRadius()), onComplete);
            } catch (IOException | RuntimeException error) {
                notifyResult(onComplete, false);
            }
        });
    }

    /**
     * A null image also makes both blurred variants null, so every paint method then draws
     * nothing.
     */
    static void clearBackground(Consumer<Boolean> onComplete) {
        executor.execute(() -> save(new BackgroundSettings(
                null, settings.opacity(), settings.softRadius(), settings.strongRadius()), onComplete));
    }

    /**
     * Only the opacity changes, clamped to 0..MAX_OPACITY, so the existing blurred images are
     * reused.
     */
    static void setOpacity(int opacity, Consumer<Boolean> onComplete) {
        executor.execute(() -> save(new BackgroundSettings(
                settings.image(), settings.softImage(), settings.strongImage(),
                Math.max(0, Math.min(MAX_OPACITY, opacity)),
                settings.softRadius(), settings.strongRadius()), onComplete));
    }

    /**
     * Throws IOException with the localized failure message in four cases: no stream or reader is
     * available, the declared size is non-positive or over MAX_PIXELS, or decoding returns
     * nothing. The reader is forward-only and skips metadata, since only image 0 is read.
     */
    private static BufferedImage decodeImage(InputStream input) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(input)) {
            if (stream == null) {
                throw new IOException(Messages.get("settings.background.failed"));
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new IOException(Messages.get("settings.background.failed"));
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0 || (long) width * height > MAX_PIXELS) {
                    throw new IOException(Messages.get("settings.background.failed"));
                }
                ImageReadParam parameters = reader.getDefaultReadParam();
                int largest = Math.max(width, height);
                // Subsample so the decoded image stays within MAX_DIMENSION
                int subsample = Math.max(1, (largest + MAX_DIMENSION - 1) / MAX_DIMENSION);
                parameters.setSourceSubsampling(subsample, subsample, 0, 0);
                BufferedImage image = reader.read(0, parameters);
                if (image == null) {
                    throw new IOException(Messages.get("settings.background.failed"));
                }
                return image;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Called only from executor tasks. The settings field changes only after the file has been
     * replaced, so a failed write leaves memory and disk on the previous settings. Only the
     * unblurred image is written.
     */
    private static void save(BackgroundSettings updated, Consumer<Boolean> onComplete) {
        Path temporary = null;
        try {
            Files.createDirectories(settingsFile.getParent());
            // Written to a temporary file first, then moved over the settings file
            temporary = Files.createTempFile(settingsFile.getParent(), "background-", ".tmp");
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temporary))) {
                out.writeInt(FORMAT_V2);
                out.writeInt(updated.opacity());
                out.writeInt(updated.softRadius());
                out.writeInt(updated.strongRadius());
                out.writeBoolean(updated.image() != null);
                // ImageIO.write returns false when no PNG writer accepts the image, and that is
                // treated as a failure.
                if (updated.image() != null && !ImageIO.write(updated.image(), "png", out)) {
                    throw new IOException(Messages.get("settings.background.failed"));
                }
            }
            Files.move(temporary, settingsFile, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            settings = updated;
            repaintWindows();
            notifyResult(onComplete, true);
        } catch (IOException | RuntimeException error) {
            notifyResult(onComplete, false);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // what a failed write left behind.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void notifyResult(Consumer<Boolean> onComplete, boolean success) {
        SwingUtilities.invokeLater(() -> onComplete.accept(success));
    }

    /**
     * Repaints every displayable window on the event thread so the new background appears at once.
     */
    private static void repaintWindows() {
        SwingUtilities.invokeLater(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isDisplayable()) {
                    window.repaint();
                }
            }
        });
    }

    /**
     * Paints the unblurred image over the given area.
     */
    static void paintBackground(Graphics2D graphics, int width, int height) {
        BackgroundSettings current = settings;
        drawScaledImage(graphics, width, height, current.image(), current.opacity());
    }

    static void paintBackgroundFor(Graphics2D graphics, Component component) {
        BackgroundSettings current = settings;
        drawBackgroundFor(graphics, component, current.image(), current.opacity());
    }

    static void paintBackgroundFor(Graphics2D graphics, Component component, boolean strong) {
        BackgroundSettings current = settings;
        drawBackgroundFor(graphics, component,
                strong ? current.strongImage() : current.softImage(), current.opacity());
    }

    /**
     * Aligns the image to the root pane so adjacent components show one continuous picture. The
     * image is sized for the whole root, shifted by the component's offset and clipped to the
     * component. For a component at (100, 40) in an 800x600 root, the 800x600 cover image is drawn
     * at (-100, -40) and only the component's own rectangle shows.
     */
    private static void drawBackgroundFor(Graphics2D graphics, Component component,
                                          BufferedImage image, int opacity) {
        Component root = SwingUtilities.getRootPane(component);
        if (root == null) {
            // Without a root pane the component is its own reference, which gives an offset of
            // zero.
            root = component;
        }
        Point location = SwingUtilities.convertPoint(component, 0, 0, root);
        Graphics2D copy = (Graphics2D) graphics.create();
        try {
            copy.clipRect(0, 0, component.getWidth(), component.getHeight());
            copy.translate(-location.x, -location.y);
            drawScaledImage(copy, root.getWidth(), root.getHeight(), image, opacity);
        } finally {
            copy.dispose();
        }
    }

    static void paintSoftBackground(Graphics2D graphics, int width, int height) {
        paintBackground(graphics, width, height, false);
    }

    static void paintBackground(Graphics2D graphics, int width, int height, boolean strong) {
        BackgroundSettings current = settings;
        drawScaledImage(graphics, width, height, strong ? current.strongImage() : current.softImage(), current.opacity());
    }

    /**
     * Returns the source itself for a null image or radius 0. Otherwise it shrinks the image so
     * its longer side is at most 512 pixels (smaller images keep their size) and blurs that copy;
     * drawScaledImage scales the small result up again. For a 2048x1024 source the scale is 0.25,
     * giving 512x256.
     */
    private static BufferedImage blurImage(BufferedImage source, int radius) {
        if (source == null || radius == 0) {
            return source;
        }
        double scale = Math.min(1.0, 512.0 / Math.max(source.getWidth(), source.getHeight()));
        BufferedImage small = new BufferedImage(
                Math.max(1, (int) (source.getWidth() * scale)),
                Math.max(1, (int) (source.getHeight() * scale)),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D drawing = small.createGraphics();
        drawing.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        drawing.drawImage(source, 0, 0, small.getWidth(), small.getHeight(), null);
        drawing.dispose();
        // The kernel side is 2r + 1. Radius 3 gives a 7x7 kernel of 49 equal weights of 1/49,
        // which sum to 1 and so keep brightness.
        int size = radius * 2 + 1;
        // An image smaller than the kernel is returned shrunk but not blurred.
        if (small.getWidth() < size || small.getHeight() < size) {
            return small;
        }
        float[] values = new float[size * size];
        Arrays.fill(values, 1 / (float) values.length);
        // Box blur applied twice
        ConvolveOp operation = new ConvolveOp(
                new Kernel(size, size, values), ConvolveOp.EDGE_NO_OP, null);
        // EDGE_NO_OP leaves a border of radius pixels unfiltered on each pass.
        return operation.filter(operation.filter(small, null), null);
    }

    /**
     * Scales to cover: the larger of the two ratios is used, so the image fills the whole area and
     * the overflow is cropped equally on both sides. For an 800x600 area and a 1600x900 image,
     * scale = max(0.5, 0.667) = 0.667, giving 1067x600 drawn at x = -133.
     */
    private static void drawScaledImage(Graphics2D graphics, int width, int height,
                                        BufferedImage image, int opacity) {
        if (image == null || width <= 0 || height <= 0 || opacity == 0) {
            return;
        }
        Graphics2D copy = (Graphics2D) graphics.create();
        try {
            // Opacity is a percentage, so the maximum of 30 draws at 30 percent alpha over what is
            // already painted.
            copy.setComposite(AlphaComposite.SrcOver.derive(opacity / 100f));
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double scale = Math.max(width / (double) image.getWidth(),
                    height / (double) image.getHeight());
            int scaledWidth = (int) Math.ceil(image.getWidth() * scale);
            int scaledHeight = (int) Math.ceil(image.getHeight() * scale);
            copy.drawImage(image, (width - scaledWidth) / 2, (height - scaledHeight) / 2,
                    scaledWidth, scaledHeight, null);
        } finally {
            copy.dispose();
        }
    }

    /**
     * The first three fields hold the original and its two blurred variants. The short constructor
     * derives the variants, running two blurs on the calling thread.
     */
    private record BackgroundSettings(BufferedImage image, BufferedImage softImage,
                                      BufferedImage strongImage, int opacity,
                                      int softRadius, int strongRadius) {
        BackgroundSettings(BufferedImage image, int opacity, int softRadius, int strongRadius) {
            this(image, blurImage(image, softRadius), blurImage(image, strongRadius),
                    opacity, softRadius, strongRadius);
        }
    }
}
