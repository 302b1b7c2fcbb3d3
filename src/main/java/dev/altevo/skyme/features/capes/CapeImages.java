package dev.altevo.skyme.features.capes;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Node;

/**
 * Decodes, fits, splits and re-encodes cape artwork. Errors are reported as a
 * {@link BadImageException} carrying a {@code skyme.capes.error.*} translation key
 * for the caller to resolve. Everything handed back is TYPE_INT_ARGB.
 */
public final class CapeImages {
    /**
     * Skyme's ceiling: a cape stacks at most 64 frames, each 2:1, up to 4096px
     * across, and never more than 32 million pixels in total.
     */
    public static final int MAX_FRAME_WIDTH = 4096;
    /**
     * At 4096px a frame holds 4096 * 2048 = 8,388,608 pixels, so the 32 million budget allows only
     * 3 frames that wide. For large frames the pixel budget binds before MAX_FRAMES does.
     */
    public static final int MAX_FRAMES = 64;
    public static final long MAX_TOTAL_PIXELS = 32_000_000L;
    public static final int MAX_PNG_BYTES = 16_000_000;

    /** What {@link #read} accepts before anything decodes. */
    public static final int MAX_INPUT_BYTES = 64 * 1024 * 1024;
    /**
     * Compared with the dimensions a file declares, before any pixel buffer is allocated.
     */
    public static final long MAX_INPUT_PIXELS = 64_000_000L;

    public static final int DEFAULT_FRAMETIME = 2;
    /** Stricter limits for sharing, applied by {@link #encodeForSharing}. */
    public static final long SHARE_MAX_PIXELS = 8_388_608L;
    /**
     * 64 frames at 512px are 512 * 256 * 64 = 8,388,608 pixels in a 256 * 64 = 16,384px strip,
     * which meets both sharing limits exactly.
     */
    public static final int SHARE_MAX_STRIP_HEIGHT = 16_384;
    public static final int SHARE_MAX_BYTES = 8 * 1024 * 1024;

    public static final int VIEWER_MAX_WIDTH = 1024;

    public static final long VIEWER_MAX_PIXELS = 4_194_304L;

    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    private CapeImages() {
    }

    /**
     * A decoded cape: its frames, 2:1 each, plus the frametime the strip animates
     * at. A still decodes to one frame.
     */
    public record Animation(List<BufferedImage> frames, int frametime) {
        public int width() {
            return frames.getFirst().getWidth();
        }

        public int height() {
            return frames.getFirst().getHeight();
        }

        public boolean animated() {
            return frames.size() > 1;
        }
    }

    /** A bad cape file, as the translation key the client should show + its arguments. */
    public static final class BadImageException extends Exception {
        private final String key;
        private final Object[] args;

        public BadImageException(final String key, final Object... args) {
            super(key);
            this.key = key;
            this.args = args;
        }

        public String key() {
            return this.key;
        }

        public Object[] args() {
            return this.args;
        }
    }

    /** How many 2:1 frames a strip of these dimensions holds; 0 if not a whole number. */
    public static int framesOf(final int width, final int height) {
        // The width checks come before the modulo so width / 2 is never 0. Example: 64x96 gives 96
        // / 32 = 3 frames, while 64x48 gives 0 because 48 is not a multiple of 32.
        if (width < 2 || height < 1 || width % 2 != 0 || height % (width / 2) != 0) {
            return 0;
        }
        return height / (width / 2);
    }

    /**
     * Why a strip would not fit Skyme's ceiling, as the lang key the client should show;
     * null when it fits.
     */
    public static @Nullable String checkStrip(final int width, final int height) {
        // The ratio is checked first, so the other keys only report strips with a whole number of
        // 2:1 frames. The pixel product is a long because width * height can overflow int.
        final int frames = framesOf(width, height);
        if (frames == 0) {
            return "skyme.capes.error.ratio";
        } else if (width > MAX_FRAME_WIDTH) {
            return "skyme.capes.error.tooBig";
        } else if (frames > MAX_FRAMES) {
            return "skyme.capes.error.tooManyFrames";
        } else if ((long) width * height > MAX_TOTAL_PIXELS) {
            return "skyme.capes.error.tooManyPixels";
        }
        return null;
    }

    public static boolean isPng(final byte[] bytes) {
        // 33 bytes are the 8-byte signature plus the IHDR chunk's length (4), type (4), 13 data
        // bytes and CRC (4). pngSize reads bytes 16..23, so this length check must pass first.
        if (bytes.length < 33) {
            return false;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                return false;
            }
        }

        // The first chunk after the signature must be IHDR.
        return bytes[12] == 'I' && bytes[13] == 'H' && bytes[14] == 'D' && bytes[15] == 'R';
    }

    /**
     * The declared dimensions of a PNG, straight from its IHDR (width at byte 16,
     * height at byte 20) — no decode, no pixel buffer.
     */
    public static int[] pngSize(final byte[] bytes) {
        // Precondition: isPng returned true, or short input throws. ByteBuffer reads big-endian,
        // as PNG stores it. A declared size with the top bit set comes back negative, and
        // checkStrip rejects it as a ratio error.
        final ByteBuffer header = ByteBuffer.wrap(bytes);
        return new int[]{header.getInt(16), header.getInt(20)};
    }

    /**
     * A cape PNG as frames, for callers that hold raw bytes instead of an Animation.
     * Null when the bytes are too large, not a PNG, outside Skyme's ceiling, IHDR
     * disagreeing with the decoder, or a decode that fails in any way (OOM included).
     */
    public static @Nullable List<BufferedImage> readCapePng(final byte[] bytes) {
        if (bytes.length > MAX_PNG_BYTES || !isPng(bytes)) {
            return null;
        }

        final int[] size = pngSize(bytes);
        if (checkStrip(size[0], size[1]) != null) {
            return null;
        }

        try {
            final BufferedImage strip = decode(bytes);
            // The decoded size must match IHDR, so an image larger than the header that checkStrip
            // approved is never split.
            return strip != null && strip.getWidth() == size[0] && strip.getHeight() == size[1] ? split(strip) : null;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Requires width of at least 2 and height of at least width / 2. A strip that is not a whole
     * number of frames yields only its top frame.
     */
    public static List<BufferedImage> split(final BufferedImage strip) {
        final int frameWidth = strip.getWidth();
        final int frameHeight = frameWidth / 2;
        final int frameCount = Math.max(1, framesOf(frameWidth, strip.getHeight()));
        final List<BufferedImage> frames = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            final BufferedImage frame = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);

            final int[] rgb = strip.getRGB(0, i * frameHeight, frameWidth, frameHeight, null, 0, frameWidth);
            frame.setRGB(0, 0, frameWidth, frameHeight, rgb, 0, frameWidth);
            frames.add(frame);
        }

        return frames;
    }

    /** fittingWidth against Skyme's own ceiling, for the editor's frames. */
    public static int fittingWidth(final int width, final int frameCount) {
        return fittingWidth(width, frameCount, MAX_FRAME_WIDTH, MAX_TOTAL_PIXELS, Integer.MAX_VALUE);
    }

    /**
     * The largest frame width at or under {@code width} that keeps every 2:1 frame
     * within the given width cap, frame count x pixel budget and strip height;
     * rounded down to a multiple of 64 (or of 2 below 64px), never below 2px.
     */
    public static int fittingWidth(
        final int width,
        final int frameCount,
        final int maxFrameWidth,
        final long maxTotalPixels,
        final int maxStripHeight
    ) {
        // Example: width 4096 with 64 frames and a 32,000,000 budget needs 536,870,912 pixels, so
        // the square root gives 1000. That is 1000 * 500 * 64 = 32,000,000 and fits, then rounding
        // gives 1000 - 40 = 960.
        int maxWidth = Math.min(width, maxFrameWidth);
        if ((long) maxWidth * (maxWidth / 2) * frameCount > maxTotalPixels) {
            // Solve frameCount * w^2 / 2 <= budget; floor so the fit can never leave the budget.
            maxWidth = (int) Math.floor(Math.sqrt(2d * maxTotalPixels / frameCount));
        }
        // This corrects floating-point error from the square root and enforces the strip height.
        // It stops at 2 even if 2px still exceeds a limit.
        while (maxWidth > 2
            && ((long) maxWidth * (maxWidth / 2) * frameCount > maxTotalPixels
                || (long) maxWidth / 2 * frameCount > maxStripHeight)
        ) {
            maxWidth--;
        }

        // Rounding may only ever shrink.
        final int fitWidth = maxWidth >= 64 ? maxWidth - maxWidth % 64 : maxWidth - maxWidth % 2;
        return Math.max(2, fitWidth);
    }

    /** Downscales frames to what Skyme needs. Returns new buffers; callers keep originals. */
    public static List<BufferedImage> fitLimits(final List<BufferedImage> frames) {
        return fit(frames, MAX_FRAME_WIDTH, MAX_TOTAL_PIXELS, Integer.MAX_VALUE);
    }

    public static List<BufferedImage> fit(
        List<BufferedImage> frames,
        final int maxFrameWidth,
        final long maxTotalPixels,
        final int maxStripHeight
    ) {
        // Truncate first so the frame count used for the pixel budget matches what is encoded.
        if (frames.size() > MAX_FRAMES) {
            frames = frames.subList(0, MAX_FRAMES);
        }
        final int srcWidth = frames.getFirst().getWidth();
        final int fitWidth = fittingWidth(srcWidth, frames.size(), maxFrameWidth, maxTotalPixels, maxStripHeight);
        // The list is copied only when nothing needs scaling. This requires frames to be exactly
        // 2:1 already.
        if (fitWidth == srcWidth && frames.getFirst().getHeight() == srcWidth / 2) {
            return new ArrayList<>(frames);
        }
        final List<BufferedImage> fit = new ArrayList<>(frames.size());
        for (final BufferedImage frame : frames) {
            fit.add(scale(frame, fitWidth, fitWidth / 2));
        }
        return fit;
    }

    /** Stacks frames into one strip, downscaling if the strip would bust the cap. */
    public static byte[] encodeStrip(final List<BufferedImage> frames) throws IOException {
        return encodeStrip(fitLimits(frames), MAX_PNG_BYTES);
    }

    /**
     * Encodes a strip under the sharing limits. Frames that fit below 32px wide are
     * scaled up to 64x32.
     */
    public static byte[] encodeForSharing(final List<BufferedImage> frames) throws IOException {
        List<BufferedImage> fit = fit(frames, MAX_FRAME_WIDTH, SHARE_MAX_PIXELS, SHARE_MAX_STRIP_HEIGHT);
        // Enlarging in scale is nearest-neighbour, so tiny art stays blocky. 64 frames of 64x32
        // are 131,072 pixels in a 2048px strip, well inside the sharing limits.
        if (fit.getFirst().getWidth() < 32) {
            final List<BufferedImage> smooth = new ArrayList<>(fit.size());
            for (final BufferedImage frame : fit) {
                smooth.add(scale(frame, 64, 32));
            }
            fit = smooth;
        }
        return encodeStrip(fit, SHARE_MAX_BYTES);
    }

    private static byte[] encodeStrip(List<BufferedImage> frames, final int maxBytes) throws IOException {
        while (true) {
            // Each pass re-stacks and re-encodes everything. Example: 960 becomes 480, 240, 120,
            // then 64. At 64px or narrower the PNG is returned even if it is over maxBytes.
            final byte[] png = encodePng(stack(frames));

            // Halve the frame width until the file fits, but not below 64px.
            final int wide = frames.getFirst().getWidth();
            if (png.length <= maxBytes || wide <= 64) {
                return png;
            }
            final int next = Math.max(64, wide / 2 - wide / 2 % 2);
            final List<BufferedImage> smaller = new ArrayList<>(frames.size());
            for (final BufferedImage f : frames) {
                smaller.add(scale(f, next, next / 2));
            }
            frames = smaller;
        }
    }

    /** Frames stacked top to bottom into one strip. No scaling, no validation. */
    public static BufferedImage stack(final List<BufferedImage> frames) {
        // Every frame must match the first frame's size. Larger frames are cropped, and smaller
        // ones make getRGB throw.
        final int frameWidth = frames.getFirst().getWidth();
        final int frameHeight = frames.getFirst().getHeight();
        final BufferedImage strip = new BufferedImage(frameWidth, frameHeight * frames.size(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < frames.size(); i++) {
            final BufferedImage f = frames.get(i);

            final int[] rgb = f.getRGB(0, 0, frameWidth, frameHeight, null, 0, frameWidth);
            strip.setRGB(0, i * frameHeight, frameWidth, frameHeight, rgb, 0, frameWidth);
        }
        return strip;
    }

    public static byte[] encodePng(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer matches.
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }

    /**
     * Halving steps while the target is below half the source on both axes, then
     * straight to size. Shrinking is bilinear, enlarging nearest-neighbour.
     */
    public static BufferedImage scale(BufferedImage img, final int w, final int h) {
        // A single bilinear pass over a far larger source samples only a few pixels per target
        // pixel. Example: 4096x2048 to 960x480 halves to 2048x1024 and 1024x512, then draws at
        // 960x480.
        img = toArgb(img);
        if (img.getWidth() == w && img.getHeight() == h) {
            return img;
        }
        // If either axis shrinks, the final draw is bilinear even when the other axis grows.
        final boolean shrink = w < img.getWidth() || h < img.getHeight();
        if (shrink) {
            while (img.getWidth() / 2 >= w && img.getHeight() / 2 >= h) {
                img = draw(img, img.getWidth() / 2, img.getHeight() / 2, true);
            }
        }
        return draw(img, w, h, shrink);
    }

    private static BufferedImage draw(final BufferedImage img, final int w, final int h, final boolean smooth) {
        // Clamped to 1px, because BufferedImage rejects zero dimensions.
        final BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        g.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
        );
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    public static BufferedImage toArgb(final BufferedImage image) {
        // Returns the same instance when already ARGB, so the result may share pixels with the
        // input.
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    public static String sha256(final byte[] bytes) {
        try {
            // Lowercase hex, 64 characters. SHA-256 is required on every Java platform, so the
            // catch should not trigger.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lowercase format name ImageIO detected ("png", "gif", ...), by content not name. */
    public static @Nullable String format(final byte[] bytes) {
        // Only the first matching reader is used. Unreadable or unrecognised bytes give null, not
        // an exception.
        try (final ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                return null;
            }
            final var reader = readers.next();
            try {
                return reader.getFormatName().toLowerCase(Locale.ROOT);
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes the first image of a file into ARGB. */
    public static @Nullable BufferedImage decode(final byte[] bytes) throws BadImageException {
        try (final ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                throw new BadImageException("skyme.capes.error.notImage");
            }
            final var reader = readers.next();
            try {
                // Seek-forward-only and metadata ignored, since only image 0 is read.
                reader.setInput(iis, true, true);

                // Refuse before read(): a small file can declare huge dimensions.
                final long declaredPixels = (long) reader.getWidth(0) * reader.getHeight(0);
                // A zero or negative product also rejects empty declared sizes. BadImageException
                // is checked, so it passes through both catches below and keeps its tooBig key.
                if (declaredPixels <= 0 || declaredPixels > MAX_INPUT_PIXELS) {
                    throw new BadImageException("skyme.capes.error.tooBig");
                }
                return toArgb(reader.read(0));
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new BadImageException("skyme.capes.error.notImage");
        } catch (OutOfMemoryError e) {
            throw new BadImageException("skyme.capes.error.tooBig");
        }
    }

    /**
     * Decodes a GIF frame by frame, compositing per the disposal method; frames
     * past the 64 cap are skipped and the pace stretched to keep the cycle length.
     */
    public static Animation decodeGif(final byte[] bytes) throws BadImageException {
        try (final ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) {
                throw new BadImageException("skyme.capes.error.notImage");
            }
            final var reader = readers.next();
            try {
                // Not seek-forward-only: getNumImages(true) scans the whole stream, and frames and
                // metadata are then read by index.
                reader.setInput(iis, false, false);
                final int total = reader.getNumImages(true);
                if (total <= 0) {
                    throw new BadImageException("skyme.capes.error.notImage");
                }

                // Canvas size from the logical screen descriptor, checked before any frame is read.
                int screenWidth = 0;
                int screenHeight = 0;
                final IIOMetadata streamMetadata = reader.getStreamMetadata();
                if (streamMetadata != null) {
                    final Node lsd = child(streamMetadata.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                    if (lsd != null) {
                        screenWidth = intAttribute(lsd, "logicalScreenWidth", 0);
                        screenHeight = intAttribute(lsd, "logicalScreenHeight", 0);
                    }
                }
                if (screenWidth <= 0 || screenHeight <= 0) {
                    // No usable descriptor: fall back to the first frame's size.
                    screenWidth = reader.getWidth(0);
                    screenHeight = reader.getHeight(0);
                }
                if ((long) screenWidth * screenHeight > MAX_PNG_BYTES) {
                    throw new BadImageException("skyme.capes.error.tooBig");
                }

                // Example: 150 frames give stride (150 + 63) / 64 = 3 and keep (150 + 2) / 3 = 50.
                // A 1000x1000 screen with 64 kept frames needs 64M pixels, so scale is sqrt(0.5)
                // and frames become 707x707.
                final int stride = Math.max(1, (total + MAX_FRAMES - 1) / MAX_FRAMES);
                final int kept = (total + stride - 1) / stride;

                // Shrink kept frames so all of them together stay under Skyme's pixel ceiling.
                final double scale = Math.min(
                    1d,
                    Math.sqrt((double) MAX_TOTAL_PIXELS / ((double) screenWidth * screenHeight * kept))
                );

                BufferedImage canvas = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
                final List<BufferedImage> frames = new ArrayList<>();
                long delayCs = 0;
                for (int i = 0; i < total; i++) {
                    final BufferedImage raw = reader.read(i);
                    final Node data = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    final Node desc = child(data, "ImageDescriptor");
                    final Node gce = child(data, "GraphicControlExtension");
                    final int x = desc == null ? 0 : intAttribute(desc, "imageLeftPosition", 0);
                    final int y = desc == null ? 0 : intAttribute(desc, "imageTopPosition", 0);
                    final String disposal = gce == null ? "none" : attribute(gce, "disposalMethod", "none");
                    final int delay = gce == null ? 10 : intAttribute(gce, "delayTime", 10);
                    delayCs += delay <= 1 ? 10 : delay; // a delay of 0 or 1 is treated as unset

                    // Snapshot of the canvas to restore after this frame.
                    final BufferedImage restore = disposal.equals("restoreToPrevious") ? copy(canvas) : null;

                    // Each frame is composited onto the running canvas at its offset. Anything
                    // past the canvas edge is clipped.
                    final Graphics2D g = canvas.createGraphics();
                    g.drawImage(raw, x, y, null);
                    g.dispose();
                    // The kept frame is captured before disposal, so disposal only affects what
                    // the next frame draws on.
                    if (i % stride == 0 && frames.size() < MAX_FRAMES) {
                        frames.add(scale < 1
                            ? scale(canvas, Math.max(1, (int) (screenWidth * scale)), Math.max(1, (int) (screenHeight * scale)))
                            : copy(canvas));
                    }

                    // The frame's rectangle is cleared to transparent, not to the GIF's background
                    // colour.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        final Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(x, y, raw.getWidth(), raw.getHeight());
                        clear.dispose();
                    } else if (restore != null) {
                        canvas = restore;
                    }
                }

                // GIF delays are hundredths of a second. Example: 150 frames of 4cs with stride 3
                // give 4 * 3 / 5 = 2.4, which rounds to 2, clamped to 1..100.
                final long frametime = Math.max(1, Math.min(100, Math.round(((double) delayCs / total * stride) / 5)));
                return new Animation(frames, (int) frametime);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            throw new BadImageException("skyme.capes.error.notImage");
        } catch (OutOfMemoryError e) {
            throw new BadImageException("skyme.capes.error.tooBig");
        }
    }

    /** Decodes anything: GIF animated, everything else one still ARGB frame. */
    public static Animation read(final byte[] bytes) throws BadImageException {
        // Size is checked before format sniffing, so ImageIO never opens oversized input.
        if (bytes.length == 0) {
            throw new BadImageException("skyme.capes.error.notImage");
        }

        // Refuse oversized files before ImageIO touches them.
        if (bytes.length > MAX_INPUT_BYTES) {
            throw new BadImageException("skyme.capes.error.fileTooBig");
        }

        final String format = format(bytes);
        if (format == null) {
            throw new BadImageException("skyme.capes.error.notImage");
        }
        // Detection is by content, so a GIF is animated whatever its name. Other formats decode to
        // their first image only.
        if (format.equals("gif")) {
            return decodeGif(bytes);
        }
        final BufferedImage image = decode(bytes);
        if (image == null) {
            throw new BadImageException("skyme.capes.error.notImage");
        }
        return new Animation(List.of(image), 2);
    }

    /**
     * Always a new buffer, unlike toArgb. Used where the canvas keeps changing after capture.
     */
    private static BufferedImage copy(final BufferedImage image) {
        final BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        final int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        out.setRGB(0, 0, image.getWidth(), image.getHeight(), rgb, 0, image.getWidth());
        return out;
    }

    private static @Nullable Node child(final Node node, final String name) {
        // Only direct children are searched, and the first match wins.
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String attribute(final Node node, final String name, final String fallback) {
        // Nodes without an attribute map, such as text nodes, give the fallback.
        final Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    private static int intAttribute(final Node node, final String name, final int fallback) {
        try {
            // Missing or unparsable values both fall back.
            return Integer.parseInt(attribute(node, name, String.valueOf(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
