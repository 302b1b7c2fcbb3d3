package dev.altevo.skyme.features.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the skm_ key for SkyMe Tools, stored in config/skyme/skyme-tools.json.
 */
public final class ToolsKey {

    /** skm_ plus 43 chars of [A-Za-z0-9_-]. */
    static final Pattern SHAPE = Pattern.compile("skm_[A-Za-z0-9_-]{43}");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Not final, so useFileForTesting can re-point it.
     */
    private static Path path = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("skyme-tools.json");

    private static Stored stored = new Stored();
    private static boolean loaded;

    private ToolsKey() {}

    /** The key, or "". */
    public static synchronized String get() {
        // Loads lazily on first use. The synchronized methods share this one flag.
        if (!loaded) load();
        return stored.key == null ? "" : stored.key;
    }

    public static boolean isSet() {
        return !get().isEmpty();
    }

    /**
     * Pull the first key-shaped token out of pasted text, whether a bare key or
     * a longer line containing one. Null when nothing is in there.
     */
    public static String parse(String text) {
        if (text == null) return null;
        // The lookahead refuses a run longer than 43 key characters, so the token is never cut out
        // of a longer word.
        Matcher m = Pattern.compile("skm_[A-Za-z0-9_-]{43}(?![A-Za-z0-9_-])").matcher(text);
        return m.find() ? m.group() : null;
    }

    /**
     * Store a key. Blank clears it. A non-empty value that is not key-shaped is
     * refused.
     */
    public static synchronized boolean set(String key) {
        // Trimmed before the shape check. Null or blank clears the key.
        String k = key == null ? "" : key.trim();
        if (!k.isEmpty() && !SHAPE.matcher(k).matches()) return false;
        // Loading before overwriting sets loaded. Without it, a later get would read the file and
        // discard the new key.
        if (!loaded) load();
        stored.key = k;
        save();
        // Runs on every accepted set, even when the key is unchanged.
        ToolsApi.onKeyChanged();
        return true;
    }

    /** What a screen may show: the shape and last four chars, not the key. */
    public static String masked() {
        String k = get();
        if (k.isEmpty()) return "";
        // For a key of the stored shape this shows "skm_…" plus the last four characters.
        return "skm_…" + k.substring(k.length() - 4);
    }

    private static void load() {
        // Set first, so a missing or unreadable file is not retried. The empty Stored stays in
        // use.
        loaded = true;
        if (!Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Stored s = GSON.fromJson(r, Stored.class);
            // Gson returns null for an empty file, and the default is kept then.
            if (s != null) stored = s;
        } catch (Exception e) {
            // The exception is left out so no part of the file reaches the log.
            SkyMe.LOGGER.error("[SkyMe] Failed to read the SkyMe Tools key file (key not logged)");
        }
    }

    private static void save() {
        try {
            Files.createDirectories(path.getParent());
            // Writing a sibling temp file and then moving it keeps the old file whole if the write
            // fails. If the atomic move is refused, the error is only logged.
            Path tmp = path.resolveSibling("skyme-tools.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(stored, w);
            }
            Files.move(tmp, path,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // The exception is left out of the log line.
            SkyMe.LOGGER.error("[SkyMe] Failed to save the SkyMe Tools key file");
        }
    }

    /** Re-point at a scratch file for tests. */
    public static synchronized void useFileForTesting(Path file) {
        path = file;
        stored = new Stored();
        loaded = false;
    }

    private static final class Stored {
        /**
         * The JSON can still set this to null. get turns that into "".
         */
        String key = "";
    }
}
