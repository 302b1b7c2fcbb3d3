/*
 * Keeps an in-memory, sorted snapshot of the font faces found in one folder, together with a JSON
 * index of the names given at install time and a marker file listing which default families were
 * ever installed. reload rescans the folder under LOCK, merges each file's own name tables with
 * its index entry, publishes an immutable list, bumps the generation counter and notifies
 * SkyMeFonts. init, install, delete and restoreDefaults change files under the same lock and then
 * call reload once it is released. Every file write goes through a temporary sibling and a move,
 * so a failed write leaves the previous file in place.
 */
package dev.altevo.skyme.features.fonts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The fonts on disk and what they are called.
 *
 * <p>The folder {@code config/skyme/fonts/} holds the font files; {@code fonts.json} remembers
 * the family and style names, weight, italic flag, source and licence given at install time.
 * One file is one face.
 *
 * <p>Default families are installed from the bundled fonts; {@code .defaults-installed} records
 * which ones were ever installed, so removing one sticks until the defaults are restored.
 */
public final class FontLibrary {

    /** Families installed from the bundled fonts. */
    public static final List<String> DEFAULT_FAMILIES =
        List.of("Inter", "Lato", "Playfair Display", "DM Sans", "Assistant", "Work Sans");

    /**
     * Classpath prefix for the bundled fonts; the file index.txt under it lists their file names.
     */
    private static final String BUNDLED = "/skyme_fonts/";
    private static final String INDEX = "fonts.json";
    private static final String DEFAULTS_MARKER = ".defaults-installed";
    /**
     * Pretty printing keeps fonts.json hand-editable, and without HTML escaping, names containing
     * characters such as '<' or '&' are stored as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Serialises every change to the folder, the index and the marker; readers of faces() never
     * take it and only see the published snapshot.
     */
    private static final Object LOCK = new Object();

    /** One font file. {@code id} is the stable key; family/style are the names people read. */
    public record Face(
        String id,
        Path file,
        String family,
        String style,
        int weight,
        boolean italic,
        float capHeight,
        String source,
        String licence
    ) {
        public String displayName() {
            return family + " " + style;
        }
    }

    /**
     * Replaced as a whole with an immutable copy; volatile so other threads see the newest list
     * without locking.
     */
    private static volatile List<Face> faces = List.of();
    /**
     * Incremented only inside LOCK in reload.
     */
    private static volatile int generation;
    private static @Nullable Path dirOverride;

	/**
	 * Gson fills these fields from fonts.json; a missing key leaves family and style null and an
	 * explicit null overrides the empty defaults, which is why read checks each field.
	 */
	@SuppressWarnings("NullAway.Init") // POJO filled in by Gson during parsing
	static final class Entry {
        String family, style;
        int weight;
        boolean italic;
        String source = "", licence = "";
    }

    private FontLibrary() {
    }

    /** Override the font folder -- for tests, which must never touch the real config. */
	public static void setDirForTesting(@Nullable Path dir) {
	    dirOverride = dir;
	    // Reloads at once so faces() reflects the new folder straight away.
	    reload();
	}
    public static Path dir() {
		Path override = dirOverride;
		return override != null ? override : FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("fonts");
	}

	/** Installs any default families not yet installed, failing soft, then rescans the folder. */
	public static void init() {
        try {
            // Without force, families already named in the marker are skipped, so a family the
            // user removed stays removed.
            installDefaults(false);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't install the default fonts", e);
        }
        // Runs even when installing failed, so fonts already on disk still load.
        reload();
    }

    public static List<Face> faces() {
        return faces;
    }

    /** Changes whenever the library is reloaded, for caches keyed on it. */
    public static int generation() {
        return generation;
    }

    public static @Nullable Face face(@Nullable String id) {
        // Linear scan of the current snapshot; a null or empty id matches nothing.
        if (id == null || id.isEmpty()) return null;
        for (Face face : faces) if (face.id.equals(id)) return face;
        return null;
    }

    public static List<Face> family(String family) {
        List<Face> out = new ArrayList<>();
        // Case-insensitive; an unknown family gives an empty list.
        for (Face face : faces) if (face.family.equalsIgnoreCase(family)) out.add(face);
        return out;
    }

	public static List<String> families() {
        // Insertion order follows the sorted snapshot, so families come out in the same order,
        // with exact duplicates collapsed.
        Set<String> out = new LinkedHashSet<>();
        for (Face face : faces) out.add(face.family);
        return List.copyOf(out);
    }

	/** Rescan the folder: every readable font is a face, names come from the index or the files themselves. */
	public static void reload() {
        synchronized (LOCK) {
            Path dir = dir();
            // Keyed by file name; read fresh on every reload so hand edits to fonts.json take
            // effect.
            Map<String, Entry> index = readIndex(dir);
            List<Face> fresh = new ArrayList<>();
            Set<String> usedIds = new LinkedHashSet<>();
            if (Files.isDirectory(dir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                    for (Path file : stream) {
                        String name = file.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        // Only regular .ttf and .otf files are faces; fonts.json, the marker,
                        // licence texts and leftover .tmp files are skipped.
                        if (!(lower.endsWith(".ttf") || lower.endsWith(".otf")) || !Files.isRegularFile(file)) {
                            continue;
                        }
                        Face face = read(file, index.get(name));
                        if (face == null) continue;
                        String id = face.id;
                        // idFor drops the extension and lowercases, so Inter-Bold.ttf and
                        // inter-bold.otf both give "inter-bold"; whichever the directory stream
                        // yields second becomes "inter-bold_2".
                        for (int n = 2; usedIds.contains(id); n++) id = face.id + "_" + n;
                        usedIds.add(id);
                        fresh.add(id.equals(face.id) ? face : new Face(id, face.file, face.family,
                            face.style, face.weight, face.italic, face.capHeight, face.source, face.licence));
                    }
                } catch (IOException e) {
                    SkyMe.LOGGER.warn("[SkyMe] Couldn't read the fonts folder {}", dir, e);
                }
            }
            // Order: family ignoring case, upright before italic, then weight ascending, then
            // style; so Inter Regular (400) and Inter Bold (700) come before Inter Italic.
            fresh.sort(Comparator.comparing((Face face) -> face.family.toLowerCase(Locale.ROOT))
                .thenComparing(Face::italic)
                .thenComparingInt(Face::weight)
                .thenComparing(Face::style));
            faces = List.copyOf(fresh);
            generation++;
        }
        // Called after the lock is released.
        SkyMeFonts.libraryChanged();
    }

	private static @Nullable Face read(Path file, @Nullable Entry entry) {
        try {
            // Checked before reading so an oversized file is never loaded into memory.
            if (Files.size(file) > FontFileInfo.MAX_SIZE) return null;
            FontFileInfo info = FontFileInfo.parse(Files.readAllBytes(file));
            if (info == null) {
                SkyMe.LOGGER.warn("[SkyMe] {} isn't a font SkyMe can use, skipping it", file.getFileName());
                return null;
            }
            String name = file.getFileName().toString();
            // The folder and fonts.json are hand-editable, so names are cleaned here too.
            String family = entry != null && entry.family != null && !entry.family.isBlank() ? entry.family : info.family();
            String style = entry != null && entry.style != null && !entry.style.isBlank() ? entry.style : info.styleName();
            int weight = entry != null && entry.weight > 0 ? entry.weight : info.weight();
            boolean italic = entry != null ? entry.italic || info.italic() : info.italic();
            // The id comes from the file name, not the family, so renaming a face in the index
            // keeps its id.
            return new Face(FontFileInfo.idFor(name), file, FontFileInfo.clean(family), FontFileInfo.clean(style),
                weight, italic, info.capHeight(),
                entry != null && entry.source != null ? entry.source : "",
                entry != null && entry.licence != null ? entry.licence : "");
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read the font {}", file.getFileName(), e);
            return null;
        }
    }

	private static Map<String, Entry> readIndex(Path dir) {
        Path index = dir.resolve(INDEX);
        // Returned maps are mutable because install and delete add and remove entries before
        // writing them back.
        if (!Files.isRegularFile(index)) return new LinkedHashMap<>();
        try {
            Map<String, Entry> parsed = GSON.fromJson(Files.readString(index),
                new TypeToken<LinkedHashMap<String, Entry>>() { }.getType());
            // Gson returns null for an empty file.
            return parsed == null ? new LinkedHashMap<>() : parsed;
        } catch (IOException | RuntimeException e) {
            // Hand edits break it; the fonts' own names still label every face.
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read {}", index, e);
            return new LinkedHashMap<>();
        }
    }

    private static void writeIndex(Path dir, Map<String, Entry> index) throws IOException {
        // The whole index is rewritten on every change.
        writeAtomically(dir.resolve(INDEX), GSON.toJson(index).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Installs a font file under its family-style name. Re-installing the same font (same
     * source or same bytes) overwrites it; a different font claiming the name gets a numbered
     * suffix instead.
     *
     * @return the id the new face is filed under
     */
	public static String install(byte[] bytes, String family, String style, int weight, boolean italic,
        String source, String licence) throws IOException {
		// Parsed before taking the lock or writing anything, so unusable bytes leave the folder
		// untouched.
		FontFileInfo parsed = FontFileInfo.parse(bytes);
		if (parsed == null) throw new IOException("not a font");
		String fileName;
		synchronized (LOCK) {
			Path d = dir();
            Files.createDirectories(d);
            Map<String, Entry> index = readIndex(d);
            // For example family "DM Sans", style "Bold" gives "DMSans-Bold", then ".otf" when the
            // file has the CFF signature, else ".ttf".
            String base = FontFileInfo.fileSafe(family) + "-" + FontFileInfo.fileSafe(style);
            String ext = parsed.openType() ? ".otf" : ".ttf";
            fileName = base + ext;
            // A taken name is reused when it holds the same font and is overwritten; otherwise
            // "-2", "-3" and so on are tried, e.g. DMSans-Bold-2.ttf, until a name is free or
            // matches.
            for (int n = 2; Files.exists(d.resolve(fileName)) && !sameFont(d.resolve(fileName), bytes, index.get(fileName), source); n++) {
			    fileName = base + "-" + n + ext;
            }
			Path target = d.resolve(fileName).normalize();
			// The written file must sit directly in the font folder.
			if (!target.getParent().equals(d.normalize())) throw new IOException("bad file name");
			writeAtomically(target, bytes);

			Entry e = new Entry();
            e.family = FontFileInfo.clean(family);
            e.style = FontFileInfo.clean(style);
            e.weight = weight;
            e.italic = italic;
            e.source = FontFileInfo.clean(source);
            // The licence is cut to 200 characters but not cleaned, unlike the names and source,
            // which clean also trims and caps at 64 code points.
            e.licence = licence.length() > 200 ? licence.substring(0, 200) : licence;
            // Keyed by file name, replacing the entry of an overwritten file.
            index.put(fileName, e);
            writeIndex(d, index);
        }
        reload();
        // Derived from the file name the same way reload derives ids.
        return FontFileInfo.idFor(fileName);
    }

    private static boolean sameFont(Path existing, byte[] incoming, @Nullable Entry entry, String source) {
        // A matching non-empty source counts as the same font even when the bytes differ, so a
        // re-download replaces the old file; otherwise the bytes must be equal, and an unreadable
        // file counts as different.
        if (entry != null && entry.source != null && !entry.source.isEmpty() && entry.source.equals(FontFileInfo.clean(source))) {
            return true;
        }
        try {
            return Arrays.equals(Files.readAllBytes(existing), incoming);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes a family's licence text beside its font files. */
	public static void saveLicence(String family, String text) throws IOException {
        synchronized (LOCK) {
            Path d = dir();
            Files.createDirectories(d);
            // E.g. "Playfair Display" gives PlayfairDisplay-LICENSE.txt; reload ignores it since
            // it is neither .ttf nor .otf.
            Path target = d.resolve(FontFileInfo.fileSafe(family) + "-LICENSE.txt").normalize();
            if (!target.getParent().equals(d.normalize())) throw new IOException("bad file name");
            writeAtomically(target, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Deletes a face's file and index entry, and the family licence once no other face of it remains. */
	public static boolean delete(Face face) {
        boolean deleted;
        synchronized (LOCK) {
            Path d = dir();
            Path file = face.file.normalize();
            // Refuses any face whose file is not directly in the current folder, such as one read
            // from an earlier folder.
            if (!file.getParent().equals(d.normalize())) return false;
            try {
				// False when the file was already gone; its index entry is still removed below.
				deleted = Files.deleteIfExists(file);
	            Map<String, Entry> index = readIndex(d);
                if (index.remove(file.getFileName().toString()) != null) writeIndex(d, index);
                // family() still reads the snapshot from before this delete, so a size of one
                // means this face was the family's last.
                if (family(face.family).size() <= 1) {
                    Files.deleteIfExists(d.resolve(FontFileInfo.fileSafe(face.family) + "-LICENSE.txt"));
                }
	        } catch (IOException e) {
	            SkyMe.LOGGER.warn("[SkyMe] Couldn't delete the font {}", file.getFileName(), e);
	            return false;
            }
        }
        reload();
        // Runs after the reload has dropped the face from the snapshot.
        SkyMeFonts.forget(face.id);
        return deleted;
    }

    /** Puts the default fonts back, overwriting their files. */
    public static void restoreDefaults() throws IOException {
        // Force ignores the marker, so every default family is rewritten and listed again.
        installDefaults(true);
        reload();
    }

    private static void installDefaults(boolean force) throws IOException {
        synchronized (LOCK) {
            Path d = dir();
            Files.createDirectories(d);
            Path marker = d.resolve(DEFAULTS_MARKER);
            Set<String> installed = new LinkedHashSet<>();
            if (!force && Files.isRegularFile(marker)) {
                // One family name per line.
                installed.addAll(Files.readAllLines(marker));
            }
            List<String> bundled = bundledFiles();
            for (String family : DEFAULT_FAMILIES) {
                if (installed.contains(family)) continue;
                // E.g. "Work Sans" matches bundled files beginning with "WorkSans-".
                String prefix = FontFileInfo.fileSafe(family) + "-";
                for (String file : bundled) {
                    if (!file.startsWith(prefix)) continue;
                    try (InputStream in = FontLibrary.class.getResourceAsStream(BUNDLED + file)) {
                        // A listed resource that is missing is skipped.
                        if (in == null) continue;
                        writeAtomically(d.resolve(file), in.readAllBytes());
                    }
                }
                // Recorded even when no bundled file matched, so it is not retried on the next
                // start.
                installed.add(family);
            }
            // Rewritten with every family installed so far, old and new.
            writeAtomically(marker, String.join("\n", installed).getBytes(StandardCharsets.UTF_8));
        }
    }

	private static List<String> bundledFiles() throws IOException {
        try (InputStream in = FontLibrary.class.getResourceAsStream(BUNDLED + "index.txt")) {
            if (in == null) return List.of();
            List<String> files = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                line = line.trim();
                // Names with a path separator or a leading dot are dropped, so the listing can
                // only name plain files inside the folder.
                if (!line.isEmpty() && !line.contains("/") && !line.contains("\\") && !line.startsWith(".")) {
                    files.add(line);
                }
            }
            return files;
        }
    }

    private static void writeAtomically(Path target, byte[] bytes) throws IOException {
        // Same directory as the target, so the move is a rename within one file system.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to an ordinary replacing move where the file system cannot move
            // atomically.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
