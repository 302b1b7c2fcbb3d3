/*
 * Turns pasted text into routes by trying formats in a fixed order. A Waypointer share is tried
 * first, then the Skysoft share prefix. Otherwise the text is taken as JSON, after Base64 gzip
 * decoding when it doesn't start with a brace or bracket. That JSON is tested as a Skysoft
 * library, then an Odin room pack, then an Odin export array. Every failure reaches the caller as
 * IllegalArgumentException, and results come back as ImportResult, where a null label or metadata
 * becomes a default.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonElement;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRouteImporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reads pasted route text in any supported format into routes. */
public final class WaypointImporter {
    /** Where imported text came from. Each name matches a constant of the public {@code ImportSource}. */
    public enum Source {
        WAYPOINTER,
        ODIN,
        SKYSOFT
    }

    /** Imported routes, the format they came in, and the share's label. */
    public record ImportResult(Source source, List<WaypointGroup> groups, String label, RouteLibraryMetadata metadata) {
        /**
         * List.copyOf makes groups unmodifiable, so later changes to the caller's list don't reach
         * the result. A null list or a null entry throws NullPointerException.
         */
        public ImportResult {
            groups = List.copyOf(groups);
            label = label == null ? "" : label;
            metadata = metadata == null ? RouteLibraryMetadata.empty() : metadata;
        }

        public ImportResult(Source source, List<WaypointGroup> groups, String label) {
            this(source, groups, label, RouteLibraryMetadata.empty());
        }

        /**
         * Adds up the sizes of all groups; no groups gives 0.
         */
        public int waypointCount() {
            return groups.stream().mapToInt(WaypointGroup::size).sum();
        }
    }

    /** Decompressed text past this many characters is refused. */
    static final int MAX_TEXT = V10Transport.MAX_BODY_BYTES;

    private WaypointImporter() {}

    /**
     * Detects the format and decodes it: Waypointer shares, Skysoft shares and libraries, Odin
     * area lists and room packs, also as gzip + Base64. Imported room routes get a fresh pack.
     */
    public static ImportResult decode(String text) {
        // Null and whitespace-only input are refused before any format detection runs.
        if (text == null || text.isBlank()) throw new IllegalArgumentException("nothing to import");
        String clean = text.strip();
        if (WaypointCodec.isShare(clean)) {
            WaypointCodec.Decoded decoded = WaypointCodec.decodeFull(clean);
            // Share routes are given the WAYPOINTER pack format before they are returned, just as
            // room packs get ODIN_PACK below.
            DungeonRouteImporter.assignPack(decoded.groups(), DungeonRouteImporter.Format.WAYPOINTER);
            return new ImportResult(Source.WAYPOINTER, decoded.groups(), decoded.label(), decoded.metadata());
        }
        // A Skysoft share returns the importer's own result directly, with no pack assignment
        // here.
        if (clean.startsWith(SkysoftWaypointImporter.PREFIX)) return SkysoftWaypointImporter.decodeShare(clean);
        // Text starting with a brace or bracket is read as raw JSON, and anything else must be
        // Base64 gzip. Bad Base64 throws IllegalArgumentException, and gzip or size trouble throws
        // IOException. Both become "unrecognised route format" with the cause kept.
        if (!clean.startsWith("{") && !clean.startsWith("[")) {
            try {
                clean = decodeBase64Gzip(clean).strip();
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalArgumentException("unrecognised route format", e);
            }
        }
        JsonElement root = parseBoundedJson(clean);
        // The library test comes before the Odin tests, so JSON matching more than one shape is
        // read as a Skysoft library.
        if (SkysoftWaypointImporter.looksLikeLibrary(root)) return SkysoftWaypointImporter.decodeJson(root.getAsJsonObject());
        if (DungeonRouteImporter.looksLikeOdinRoomPack(root)) {
            List<WaypointGroup> groups = DungeonRouteImporter.decodeOdinRoomPack(root.getAsJsonObject());
            // A pack that yields nothing is refused rather than returned as an empty import.
            if (groups.isEmpty()) throw new IllegalArgumentException("the Odin room pack holds no waypoints");
            DungeonRouteImporter.assignPack(groups, DungeonRouteImporter.Format.ODIN_PACK);
            return new ImportResult(Source.ODIN, groups, "");
        }
        // An Odin export must have an array root; object roots that matched nothing above fall
        // through to the error.
        if (root.isJsonArray() && OdinWaypointImporter.looksLikeExport(root.getAsJsonArray())) {
            List<WaypointGroup> groups = OdinWaypointImporter.decode(root.getAsJsonArray());
            if (groups.isEmpty()) throw new IllegalArgumentException("the Odin export holds no usable waypoints");
            return new ImportResult(Source.ODIN, groups, "");
        }
        throw new IllegalArgumentException("unrecognised route format");
    }

    /** Parses JSON within {@link BoundedJson}'s limits; any failure is an IllegalArgumentException. */
    public static JsonElement parseBoundedJson(String json) {
        // Catching RuntimeException means callers see only IllegalArgumentException, whatever
        // BoundedJson throws, with its message kept in the new message.
        try {
            return BoundedJson.parse(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid JSON: " + e.getMessage(), e);
        }
    }

    /** Base64 (standard or URL-safe) of gzip data, as text. */
    public static String decodeBase64Gzip(String text) throws IOException {
        String clean = text.strip();
        // '-' and '_' occur only in the URL-safe alphabet, so either one selects the URL decoder.
        // Text with neither, and no '+' or '/', decodes the same way under both alphabets.
        byte[] packed = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0
                ? Base64.getUrlDecoder().decode(clean) : Base64.getDecoder().decode(clean);
        try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            // Reading one byte past the limit shows an oversize stream without inflating all of
            // it. With a limit of 1000, getting 1001 bytes back means too large, while exactly
            // 1000 is accepted.
            byte[] bytes = stream.readNBytes(MAX_TEXT + 1);
            if (bytes.length > MAX_TEXT) throw new IOException("import is too large");
            // The limit counts decompressed bytes, checked before they are decoded as UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /** A foreign island or area name as a Waypointer zone id ("Dwarven Mines" → dwarven_mines). */
    public static String normalizeZone(String value) {
        if (value == null || value.isBlank()) return Zone.UNKNOWN.id();
        Zone byName = Zone.resolveFromDisplayName(value);
        // A display-name match wins. Otherwise apostrophes are dropped before canonicalId, so
        // "Jerry's Workshop" is passed on as "Jerrys Workshop".
        return byName != Zone.UNKNOWN ? byName.id() : Zone.canonicalId(value.replace("'", ""));
    }
}
