/*
 * Keeps the player's capes as files and serves them as catalog entries. Save, import and delete
 * write or remove the PNG and its JSON side file. refresh lists both folders, reads each PNG's
 * size and metadata, and publishes the result as one immutable list. Lookups by CapeRef map its
 * kind to a folder and its id to a file name. Textures loaded from these files are keyed by
 * "file:" plus the absolute path, which is why refresh drops them all.
 */
package dev.altevo.skyme.features.capes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The player's own capes on disk: uploads (config/skyme/capes/uploaded) and capes saved from the
 * community library (config/skyme/capes/library), each a PNG strip with a small JSON beside it
 * (name, creator, frametime). Saving and deleting only touch the files; the picker re-reads them
 * through {@link #refresh} (on the game thread) once it is done.
 */
public final class CapeStore {
    /**
     * Frame times are always clamped into 1..20 before they are stored or used.
     */
    public static final int MIN_FRAMETIME = 1;
    public static final int MAX_FRAMETIME = 20;

    /** An imported file: saved as a cape, waiting for the editor, or failed with a lang key. */
    public record ImportResult(Path file, @Nullable CapeRef saved, CapeImages.@Nullable Animation forEditor,
                               @Nullable String errorKey, Object[] errorArgs) {
    }

    /**
     * Volatile and swapped as a whole immutable list, so readers always see either the old scan or
     * the new one, never a half-built one.
     */
    private static volatile List<CapeCatalog.Entry> entries = List.of();

    private CapeStore() {
    }

    static Path root() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("capes");
    }

    public static Path uploadedDir() {
        return root().resolve("uploaded");
    }

    public static Path libraryDir() {
        return root().resolve("library");
    }

    /**
     * For example, 0 becomes 1, 35 becomes 20 and 7 stays 7.
     */
    public static int clampFrametime(int frametime) {
        return Math.max(MIN_FRAMETIME, Math.min(MAX_FRAMETIME, frametime));
    }

    /** The stored capes as catalog entries (uploads split into static and animated, then the library). */
    static List<CapeCatalog.Entry> entries() {
        return entries;
    }

    /** Re-reads both folders; textures of stored capes load afresh, since a file may have been replaced. */
    public static void refresh() {
        // Drops every cached texture whose key starts with "file:", the prefix each entry gets at
        // the end of scan.
        CapeTextures.forgetAll("file:");
        List<CapeCatalog.Entry> out = new ArrayList<>();
        // Uploads are scanned before the library, which gives the order entries() promises.
        scan(uploadedDir(), CapeRef.UPLOAD, out);
        scan(libraryDir(), CapeRef.LIBRARY, out);
        entries = List.copyOf(out);
    }

    private static void scan(Path dir, String kind, List<CapeCatalog.Entry> out) {
        // A missing folder just yields no entries.
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only .png files are listed, sorted by path so the order is stable. Any read or parse
            // error ends the scan of this folder, and entries added before it are kept.
            for (Path png : files.filter(file -> file.getFileName().toString().endsWith(".png")).sorted().toList()) {
                // The id is the file name without ".png", which is also the key for the JSON side
                // file.
                String id = png.getFileName().toString().replaceFirst("\\.png$", "");
                JsonObject meta = meta(dir, id);
                int frametime = meta.has("frametime") ? clampFrametime(meta.get("frametime").getAsInt()) : CapeImages.DEFAULT_FRAMETIME;
                byte[] bytes = Files.readAllBytes(png);
                // Files that are not PNG are skipped even though they end in .png.
                if (!CapeImages.isPng(bytes)) {
                    continue;
                }
                int[] size = CapeImages.pngSize(bytes);
                // An unreadable size counts as static. More than one frame in the strip counts as
                // animated.
                boolean animated = size != null && size.length == 2 && CapeImages.framesOf(size[0], size[1]) > 1;
                // Library capes stay in one group whatever their frame count; only uploads are
                // split by animation.
                CapeCatalog.Group group = kind.equals(CapeRef.LIBRARY) ? CapeCatalog.Group.LIBRARY
                        : animated ? CapeCatalog.Group.UPLOADED_ANIMATED : CapeCatalog.Group.UPLOADED_STATIC;
                // Without metadata, the name falls back to the id and the creator to an empty
                // string.
                String name = meta.has("name") ? meta.get("name").getAsString() : id;
                String creator = meta.has("creator") ? meta.get("creator").getAsString() : "";
                out.add(new CapeCatalog.Entry(new CapeRef(kind, id), group, name, creator, animated,
                        "file:" + png.toAbsolutePath(), frametime, null));
            }
        } catch (IOException | RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Capes: could not read {}", dir, e);
        }
    }

    private static JsonObject meta(Path dir, String id) {
        Path file = dir.resolve(id + ".json");
        try {
            // A missing file, or one that is unreadable, not JSON or not an object, gives an empty
            // object, so every field takes its default.
            return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static @Nullable Path dirOf(CapeRef ref) {
        return switch (ref.kind()) {
            case CapeRef.UPLOAD -> uploadedDir();
            case CapeRef.LIBRARY -> libraryDir();
            // Unknown kinds have no folder, so lookups and deletes with them return null or false.
            default -> null;
        };
    }

    /** The PNG of a stored cape, or null. */
    public static byte @Nullable [] bytes(CapeRef ref) {
        Path dir = dirOf(ref);
        // Refuses an id that does not match CapeRef.UPLOAD_ID before building a file name from it.
        if (dir == null || !CapeRef.UPLOAD_ID.matcher(ref.id()).matches()) {
            return null;
        }
        try {
            Path png = dir.resolve(ref.id() + ".png");
            return Files.isRegularFile(png) ? Files.readAllBytes(png) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static int frametime(CapeRef ref) {
        Path dir = dirOf(ref);
        if (dir == null) {
            return CapeImages.DEFAULT_FRAMETIME;
        }
        JsonObject meta = meta(dir, ref.id());
        // Same defaulting and clamping as the scan, so picker and renderer agree on the frame
        // time.
        return meta.has("frametime") ? clampFrametime(meta.get("frametime").getAsInt()) : CapeImages.DEFAULT_FRAMETIME;
    }

    /** Removes a stored cape; false when there was none. */
    public static boolean delete(CapeRef ref) {
        Path dir = dirOf(ref);
        if (dir == null || !CapeRef.UPLOAD_ID.matcher(ref.id()).matches()) {
            return false;
        }
        try {
            // Only the PNG decides the result. The JSON is removed either way, and a side file
            // left on its own is harmless because scan lists PNGs.
            boolean removed = Files.deleteIfExists(dir.resolve(ref.id() + ".png"));
            Files.deleteIfExists(dir.resolve(ref.id() + ".json"));
            return removed;
        } catch (IOException e) {
            return false;
        }
    }

    /** Saves rendered frames as an upload named {@code name}. */
    public static CapeRef saveUpload(String name, List<BufferedImage> frames, int frametime) throws IOException {
        // freeId picks an unused name, so a new upload never overwrites an existing one. Uploads
        // are stored with an empty creator.
        String id = freeId(uploadedDir(), name);
        write(uploadedDir(), id, CapeImages.encodeStrip(frames), name, "", frametime);
        return new CapeRef(CapeRef.UPLOAD, id);
    }

    /** Saves a cape from the community library under its card id. */
    public static CapeRef saveLibrary(long id, String name, String creator, byte[] png) throws IOException {
        // The card id in decimal is the file name, so saving the same card again replaces its
        // files.
        String key = Long.toString(id);
        write(libraryDir(), key, png, name, creator, CapeImages.DEFAULT_FRAMETIME);
        return new CapeRef(CapeRef.LIBRARY, key);
    }

    /**
     * A dropped file: a PNG that already is a cape strip is saved as is; other images and videos
     * go to the editor.
     */
    public static ImportResult importFile(Path file) {
        try {
            // Videos are checked first and go through the converter without the size limit below.
            if (VideoImport.isVideo(file)) {
                return new ImportResult(file, null, VideoImport.convert(file), null, new Object[0]);
            }
            // The size is checked before the whole file is read into memory.
            if (Files.size(file) > CapeImages.MAX_INPUT_BYTES) {
                return new ImportResult(file, null, null, "skyme.capes.error.fileTooBig", new Object[0]);
            }
            byte[] bytes = Files.readAllBytes(file);
            if (CapeImages.isPng(bytes)) {
                int[] size = CapeImages.pngSize(bytes);
                // A PNG that already has a valid strip shape (checkStrip reports no problem) and
                // decodes is stored byte for byte.
                if (size != null && size.length == 2 && CapeImages.checkStrip(size[0], size[1]) == null && CapeImages.readCapePng(bytes) != null) {
                    // Drops only the last extension, so "flag.cape.png" gives the name "flag.cape"
                    // and the id "flag_cape".
                    String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                    String id = freeId(uploadedDir(), name);
                    write(uploadedDir(), id, bytes, name, "", CapeImages.DEFAULT_FRAMETIME);
                    return new ImportResult(file, new CapeRef(CapeRef.UPLOAD, id), null, null, new Object[0]);
                }
            }
            // Everything else is decoded for the editor; nothing is saved yet.
            return new ImportResult(file, null, CapeImages.read(bytes), null, new Object[0]);
        } catch (CapeImages.BadImageException e) {
            // These two exceptions carry their own lang key and args. Any other failure becomes
            // the generic read error.
            return new ImportResult(file, null, null, e.key(), e.args());
        } catch (VideoImport.VideoException e) {
            return new ImportResult(file, null, null, e.key(), e.args());
        } catch (IOException | RuntimeException e) {
            return new ImportResult(file, null, null, "skyme.capes.error.read", new Object[0]);
        }
    }

    private static void write(Path dir, String id, byte[] png, String name, String creator, int frametime) throws IOException {
        Files.createDirectories(dir);
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("creator", creator);
        meta.addProperty("frametime", clampFrametime(frametime));
        // The PNG is written before the JSON. If the JSON write fails, the cape still appears,
        // with default metadata.
        CapeCatalog.writeCache(dir.resolve(id + ".png"), png);
        Files.writeString(dir.resolve(id + ".json"), meta.toString(), StandardCharsets.UTF_8);
    }

    /** A file id from the name (lower case, a-z 0-9 _ -), numbered while taken. */
    private static String freeId(Path dir, String name) {
        // Example: "My Cape!" becomes "my cape!", then "my_cape_", then "my_cape". Runs of other
        // characters collapse to one underscore, and underscores at either end are trimmed.
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) base = "cape";
        if (base.length() > 40) base = base.substring(0, 40);
        String id = base;
        // While "my_cape.png" exists it tries "my_cape-2", then "my_cape-3", and so on. Only the
        // PNG is checked, and the suffix may take the id past 40 characters.
        for (int n = 2; Files.exists(dir.resolve(id + ".png")); n++) {
            id = base + "-" + n;
        }
        return id;
    }
}
