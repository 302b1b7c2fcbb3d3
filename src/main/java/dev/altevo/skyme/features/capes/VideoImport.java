package dev.altevo.skyme.features.capes;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Turns a video into still frames for a custom cape, with ffmpeg as an external
 * process.
 *
 * The file size is checked first, the whole decode runs under a deadline that kills
 * the process, the frame count is capped, and each frame is decoded alone — one bad
 * frame costs one frame.
 */
public final class VideoImport {
    /** Extensions recognised as video files. */
    public static final Set<String> EXTENSIONS =
            Set.of("mp4", "m4v", "webm", "mov", "mkv", "avi", "wmv", "flv", "mpg", "mpeg", "ogv");

    private static final long MAX_VIDEO_BYTES = 1024L * 1024 * 1024;
    private static final int TIMEOUT_SECONDS = 90;
    private static final int FPS = 10;
    private static final int MAX_FRAME_WIDTH = 1024;

    private VideoImport() {
    }

    /** A conversion failure whose message is a translation key. */
    public static final class VideoException extends Exception {
        private final String key;
        private final Object[] args;

        VideoException(String key, Object... args) {
            super(key);
            this.key = key;
            this.args = args;
        }

        public String key() {
            return key;
        }

        public Object[] args() {
            return args;
        }
    }

    public static boolean isVideo(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Matching ignores case: "Clip.MP4" gives "mp4". A name with no dot is never a video.
        return dot >= 0 && EXTENSIONS.contains(name.substring(dot + 1));
    }

    /**
     * The ffmpeg binary to use — the configured one when it still exists, else the one
     * found on {@code PATH}; {@code null} when there is none.
     */
    @Nullable
    public static Path ffmpeg() {
        String configured = SkyMeConfigManager.isInitialized()
                && SkyMeConfigManager.get().capes != null
                ? SkyMeConfigManager.get().capes.ffmpegPath : "";
        if (configured != null && !configured.isBlank()) {
            try {
                Path path = Path.of(configured.strip());
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                // A configured path that is gone, or whose file name is not ffmpeg or ffmpeg.exe,
                // silently falls back to the PATH search.
                if (Files.isRegularFile(path)
                        && (name.equals("ffmpeg") || name.equals("ffmpeg.exe"))) {
                    return path;
                }
            } catch (RuntimeException ignored) {
            }
        }
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null) return null;
        boolean windows = File.separatorChar == '\\';
        for (String dir : pathEnv.split(File.pathSeparator)) {
            if (dir.isBlank()) continue;
            try {
                // Quotes are stripped because PATH entries can be quoted. An entry that is not a
                // valid path throws and is skipped.
                Path candidate = Path.of(dir.strip().replace("\"", ""))
                        .resolve(windows ? "ffmpeg.exe" : "ffmpeg");
                if (Files.isRegularFile(candidate)) return candidate;
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Decode {@code file} into frames. The temporary directory is private to this call
     * and deleted whether or not the conversion succeeded.
     */
    public static CapeImages.Animation convert(Path file) throws VideoException {
        Path ffmpeg = ffmpeg();
        if (ffmpeg == null) throw new VideoException("skyme.capes.error.noFfmpeg");
        Path directory = null;
        try {
            // Checked before the temp directory exists, so a too-large file leaves nothing to
            // delete.
            if (Files.size(file) > MAX_VIDEO_BYTES) throw new VideoException("skyme.capes.error.fileTooBig");
            directory = Files.createTempDirectory("skyme-cape-video");
            // Only frames wider than the limit are scaled down; the height keeps the aspect ratio.
            List<String> command = List.of(
                    ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
                    "-i", file.toAbsolutePath().toString(), "-an",
                    "-vf", "fps=" + FPS + ",scale='min(" + MAX_FRAME_WIDTH + ",iw)':-2",
                    "-frames:v", String.valueOf(64),
                    "-f", "image2", directory.resolve("frame_%03d.png").toString());
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // The directory is deleted in finally, so frames already written on timeout are
                // discarded too.
                process.destroyForcibly();
                throw new VideoException("skyme.capes.error.videoTimeout");
            }
            List<Path> frames = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "frame_*.png")) {
                for (Path frame : stream) frames.add(frame);
            }
            // Names are zero-padded to three digits, so sorting by name keeps frame order.
            frames.sort(null);
            if (frames.isEmpty()) throw new VideoException("skyme.capes.error.video");
            List<BufferedImage> images = new ArrayList<>();
            for (Path frame : frames) {
                // The frame count is capped again in case the directory holds more than ffmpeg was
                // asked for.
                if (images.size() >= 64) break;
                try {
                    BufferedImage image = CapeImages.decode(Files.readAllBytes(frame));
                    if (image != null) images.add(image);
                } catch (CapeImages.BadImageException ignored) {
                    // One corrupt frame is skipped rather than failing the whole clip.
                }
            }
            if (images.isEmpty()) throw new VideoException("skyme.capes.error.video");
            return new CapeImages.Animation(images, 2);
        } catch (IOException e) {
            throw new VideoException("skyme.capes.error.video");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new VideoException("skyme.capes.error.video");
        } finally {
            if (directory != null) deleteAll(directory);
        }
    }

    /**
     * Only one level is deleted, since ffmpeg writes only files here. Any failure leaves the rest
     * in place.
     */
    private static void deleteAll(Path directory) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) Files.deleteIfExists(path);
            Files.deleteIfExists(directory);
        } catch (IOException ignored) {
        }
    }
}
