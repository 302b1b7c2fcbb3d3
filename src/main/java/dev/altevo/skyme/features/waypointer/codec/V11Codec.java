/*
 * Turns lists of waypoint groups into "WP:"-prefixed wire-version-11 share strings and parses them
 * back. Encoding copies each group through share JSON, applies the metadata, and projects away the
 * fields the options switch off. It then tries the compact binary body, keeping it only if
 * decoding it gives the same fingerprint, and otherwise frames a JSON body behind a version byte.
 * encodeBest may instead return a v10 string when it is shorter and round-trips to the same
 * fingerprint. Decoding probes the prefix and frame, then dispatches on content kind to the JSON
 * or compact decoder.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.config.Storage;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.dungeon.data.DungeonRoomCatalogEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Version 11 share framing and the JSON body. The JSON body is laid out as:
 * byte 0x0B   JSON bytes
 */
public final class V11Codec {
    /**
     * Used both as the version checked by the transport and as the first byte of every JSON body.
     */
    static final int WIRE_VERSION = 11;
    /**
     * Content kinds accepted by probe; a frame of any other kind is rejected as not a v11 share.
     */
    static final int KIND_JSON = 0;
    static final int KIND_COMPACT = 1;
    /**
     * Limits enforced by validate before encoding and after JSON decoding.
     */
    static final int MAX_ROUTES = 256;
    static final int MAX_TOTAL_WAYPOINTS = 50000;

    /**
     * Copies groups into an unmodifiable list and turns a null label into "" and null metadata
     * into the empty metadata, so accessors for those two need no null checks.
     */
    public record Decoded(List<WaypointGroup> groups, String label, RouteLibraryMetadata metadata) {
        public Decoded(List<WaypointGroup> groups, String label, RouteLibraryMetadata metadata) {
            List<WaypointGroup> copiedGroups = List.copyOf(groups);
            String safeLabel = label == null ? "" : label;
            RouteLibraryMetadata safeMetadata = metadata == null ? RouteLibraryMetadata.empty() : metadata;
            this.groups = copiedGroups;
            this.label = safeLabel;
            this.metadata = safeMetadata;
        }
    }

    private V11Codec() {
    }

    /**
     * Runs the full frame probe, not just a prefix test, so a true result means decode will at
     * least find a supported kind.
     */
    public static boolean isPayload(String text) {
        return probe(text) != null;
    }

    /**
     * Reports every rejection as null rather than throwing: null text, no "WP:" prefix after
     * trimming, a wrong version, transport errors, or an unknown content kind.
     */
    private static V10Transport.CheckedFrame probe(String text) {
        if (text == null) return null;
        String clean = text.trim();
        if (!clean.startsWith("WP:")) return null;
        String body = clean.substring("WP:".length());
        // Cheap version check that rejects other wire versions before any frame decoding is
        // attempted.
        if (!V10Transport.looksLikeWireVersion(body, WIRE_VERSION)) return null;
        try {
            V10Transport.CheckedFrame frame = V10Transport.probe(body, WIRE_VERSION);
            return switch (frame.contentKind()) {
                case KIND_JSON, KIND_COMPACT -> frame;
                default -> null;
            };
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Unlike isPayload this throws IllegalArgumentException for rejected text, and it rewraps
     * IOException from either body decoder with the cause kept.
     */
    public static Decoded decode(String text) {
        V10Transport.CheckedFrame frame = probe(text);
        if (frame == null) throw new IllegalArgumentException("not a v11 share");
        try {
            return switch (frame.contentKind()) {
                case KIND_JSON -> decodeJsonBody(frame.semantic());
                case KIND_COMPACT -> V11CompactCodec.decode(frame.semantic());
                default -> throw new IllegalArgumentException("unsupported v11 share kind " + frame.contentKind());
            };
        } catch (IOException exception) {
            throw new IllegalArgumentException("invalid v11 share: " + exception.getMessage(), exception);
        }
    }

    /**
     * groups must be non-null. Null options mean full fidelity and null metadata means empty. Each
     * group is copied first, so applyTo and projection work on copies rather than the caller's
     * groups.
     */
    public static String encodeBest(List<WaypointGroup> groups,
                                    WaypointCodec.Options options,
                                    RouteLibraryMetadata metadata) {
        WaypointCodec.Options safeOptions = options == null ? WaypointCodec.Options.FULL_FIDELITY : options;
        RouteLibraryMetadata safeMetadata = metadata == null ? RouteLibraryMetadata.empty() : metadata;
        List<WaypointGroup> copiedGroups = new ArrayList<>(groups.size());
        for (WaypointGroup group : groups) {
            copiedGroups.add(shareCopy(group));
        }
        safeMetadata.applyTo(copiedGroups);
        List<WaypointGroup> projected = project(copiedGroups, safeOptions);
        String label = WaypointCodec.Options.sanitizeLabel(safeOptions.label);
        List<RouteLibraryMetadata.FolderDefinition> folders = safeMetadata.folders();
        String best = encodeV11(projected, label, folders);
        // v10 is tried only when every export field is off and there are no folders. It must be
        // strictly shorter and decode to the same fingerprint, e.g. v11 of 120 characters against
        // a matching v10 of 100 returns v10; on a tie v11 is kept.
        if (safeOptions.hasAllExportFieldsOff() && folders.isEmpty()) {
            try {
                String v10 = RouteLibraryCodec.encode(groups, safeOptions, safeMetadata);
                if (v10.length() < best.length() && v10RoundTrips(v10, fingerprint(projected, label, folders))) best = v10;
            } catch (RuntimeException ignored) {
                // Keep the v11 encoding when v10 cannot encode the input.
            }
        }
        return best;
    }

    /** Dungeon segments are always encoded as v11 at full fidelity. */
    public static String encodeBestDungeon(Collection<WaypointGroup> groups) {
        // No label, no folders and no v10 comparison; List.copyOf rejects null groups.
        return encodeV11(project(List.copyOf(groups), WaypointCodec.Options.FULL_FIDELITY), "", List.of());
    }

    /**
     * Validates route and waypoint limits, then checks that the folder ordinals fit these groups,
     * before trying the compact body.
     */
    static String encodeV11(List<WaypointGroup> groups,
                            String label,
                            List<RouteLibraryMetadata.FolderDefinition> folders) {
        validate(groups);
        new RouteLibraryMetadata(List.of(), folders).validateForGroups(groups);
        try {
            byte[] compact = V11CompactCodec.encode(groups, label, folders);
            // The compact body is used only when it exists and decoding it reproduces the input
            // fingerprint exactly; any mismatch or exception falls through to JSON.
            if (compact != null && fingerprint(groups, label, folders).equals(fingerprint(V11CompactCodec.decode(compact)))) {
                // Compact bytes go out with direct transport only, with no deflate candidate.
                return "WP:" + V10Transport.direct(compact).transport();
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall back to the JSON body when the compact encoding fails.
        }
        return "WP:" + frame(encodeJsonBody(groups, label, folders));
    }

    /**
     * Any runtime failure while decoding the v10 string counts as not round-tripping, which keeps
     * the v11 result.
     */
    private static boolean v10RoundTrips(String share, String fingerprint) {
        try {
            WaypointCodec.Decoded decoded = WaypointCodec.decodeFull(share);
            return fingerprint.equals(fingerprint(decoded.groups(), decoded.label(), decoded.metadata().folders()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Compares direct transport with deflated transport using algorithms 0 and 1 and keeps the
     * lowest; only a strictly smaller candidate replaces the current best, so ties favour direct.
     */
    static String frame(byte[] body) {
        try {
            V10Transport.Outbound best = V10Transport.direct(body);
            for (int algorithm : new int[]{0, 1}) {
                V10Transport.Outbound candidate = V10Transport.deflated(body, algorithm);
                if (candidate.compareTo(best) < 0) best = candidate;
            }
            return best.transport();
        } catch (IOException exception) {
            throw new IllegalStateException("v11 framing failed", exception);
        }
    }

    static byte[] encodeJsonBody(List<WaypointGroup> groups,
                                 String label,
                                 List<RouteLibraryMetadata.FolderDefinition> folders) {
        // Body layout is byte 0 = WIRE_VERSION (11) followed by the UTF-8 JSON, e.g. 40 JSON bytes
        // give a 41-byte body.
        byte[] json = toJson(groups, label, folders).toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[json.length + 1];
        body[0] = WIRE_VERSION;
        System.arraycopy(json, 0, body, 1, json.length);
        return body;
    }

    static Decoded decodeJsonBody(byte[] body) throws IOException {
        try {
            // The leading version byte is skipped, not checked. An empty body yields an invalid
            // offset and length, and that runtime exception is reported as IOException like any
            // parse error.
            return fromJson(BoundedJson.parse(new String(body, 1, body.length - 1, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (RuntimeException exception) {
            throw new IOException("invalid v11 routes: " + exception.getMessage(), exception);
        }
    }

    /**
     * "routes" is required and each entry is rebuilt through share JSON. "folders", "label" and
     * each folder's "collapsed" are optional, with collapsed defaulting to false. A missing
     * required member fails with a runtime exception.
     */
    static Decoded fromJson(JsonObject root) {
        List<WaypointGroup> groups = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("routes")) {
            groups.add(Storage.routeFromShareJson(element.getAsJsonObject()));
        }
        validate(groups);
        List<RouteLibraryMetadata.FolderDefinition> folders = new ArrayList<>();
        if (root.has("folders")) {
            for (JsonElement element : root.getAsJsonArray("folders")) {
                JsonObject object = element.getAsJsonObject();
                List<Integer> ordinals = new ArrayList<>();
                for (JsonElement ordinal : object.getAsJsonArray("routes")) ordinals.add(ordinal.getAsInt());
                folders.add(new RouteLibraryMetadata.FolderDefinition(
                        object.get("name").getAsString(),
                        object.get("color").getAsInt(),
                        object.has("collapsed") && object.get("collapsed").getAsBoolean(),
                        ordinals));
            }
        }
        String label = root.has("label") ? WaypointCodec.Options.sanitizeLabel(root.get("label").getAsString()) : "";
        RouteLibraryMetadata metadata = new RouteLibraryMetadata(List.of(), folders);
        // Rejects folder ordinals that do not fit the decoded routes.
        metadata.validateForGroups(groups);
        return new Decoded(groups, label, metadata);
    }

    /**
     * Omits an empty label, empty folders and a false collapsed flag, matching the defaults
     * fromJson applies, so omitted values decode to the same state.
     */
    static JsonObject toJson(List<WaypointGroup> groups,
                             String label,
                             List<RouteLibraryMetadata.FolderDefinition> folders) {
        JsonObject root = new JsonObject();
        if (label != null && !label.isEmpty()) root.addProperty("label", label);
        JsonArray routes = new JsonArray();
        for (WaypointGroup group : groups) routes.add(Storage.routeToShareJson(group));
        root.add("routes", routes);
        if (folders != null && !folders.isEmpty()) {
            JsonArray array = new JsonArray();
            for (RouteLibraryMetadata.FolderDefinition folder : folders) {
                JsonObject object = new JsonObject();
                object.addProperty("name", folder.name());
                object.addProperty("color", folder.color());
                if (folder.collapsed()) object.addProperty("collapsed", true);
                JsonArray ordinals = new JsonArray();
                folder.memberOrdinals().forEach(ordinals::add);
                object.add("routes", ordinals);
                array.add(object);
            }
            root.add("folders", array);
        }
        return root;
    }

    /** Drops paintEnabled from routes without paint so absent and explicit equivalent fields compare equal. */
    static String fingerprint(List<WaypointGroup> groups,
                              String label,
                              List<RouteLibraryMetadata.FolderDefinition> folders) {
        // Comparison relies on Gson keeping member insertion order, so equal content serialized
        // the same way gives equal strings.
        JsonObject json = toJson(groups, label, folders);
        for (JsonElement element : json.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            if (!route.has("paint")) route.remove("paintEnabled");
        }
        return json.toString();
    }

    /**
     * Fingerprint of a decoded result, used to compare a re-decoded share with its source.
     */
    static String fingerprint(Decoded decoded) {
        return fingerprint(decoded.groups(), decoded.label(), decoded.metadata().folders());
    }

    /**
     * Null or empty input is "nothing to share". 256 routes pass but 257 fail. The waypoint total
     * is summed as a long and must not exceed 50,000.
     */
    private static void validate(List<WaypointGroup> groups) {
        if (groups == null || groups.isEmpty()) throw new IllegalArgumentException("nothing to share");
        if (groups.size() > MAX_ROUTES) throw new IllegalArgumentException("too many routes to share");
        long total = 0L;
        for (WaypointGroup group : groups) total += group.size();
        if (total > MAX_TOTAL_WAYPOINTS) throw new IllegalArgumentException("too many waypoints to share");
    }

    /**
     * Copies by round-tripping through share JSON, so the copy holds only what share JSON carries.
     */
    static WaypointGroup shareCopy(WaypointGroup group) {
        return Storage.routeFromShareJson(Storage.routeToShareJson(group));
    }

    /**
     * Each group is rewritten in its share JSON according to the options, then rebuilt into a new
     * group, and the result keeps input order.
     */
    static List<WaypointGroup> project(List<WaypointGroup> groups, WaypointCodec.Options options) {
        List<WaypointGroup> projected = new ArrayList<>(groups.size());
        for (WaypointGroup source : groups) {
            WaypointGroup copy = shareCopy(source);
            JsonObject json = Storage.routeToShareJson(copy);
            boolean dungeon = copy.routeKind() == WaypointGroup.RouteKind.DUNGEON;
            if (dungeon) {
                // Dungeon routes always keep a normalized zone id, even when includeZone is off.
                json.addProperty("zone", DungeonRoomCatalogEntry.normalizeId(copy.zoneId()));
            } else if (!options.includeZone) {
                json.addProperty("zone", Zone.UNKNOWN.id());
            }
            // The route name is blanked only when every export field is off.
            if (options.hasAllExportFieldsOff()) json.addProperty("name", "");
            // Without group metadata, load mode, skip-ahead and radius are forced to fixed
            // defaults and icon and style fields are dropped.
            if (!options.includeGroupMeta) {
                json.addProperty("loadMode", WaypointGroup.LoadMode.SEQUENCE.name());
                json.addProperty("skipAheadEnabled", true);
                json.addProperty("defaultRadius", 3.0);
                json.remove("icon");
                json.remove("stylePresetId");
                json.remove("styleOverride");
            }
            // Gradient and paint are reset when either colors or group metadata are excluded,
            // while manualColors depends on colors alone.
            if (!options.includeColors || !options.includeGroupMeta) {
                json.addProperty("gradientMode", WaypointGroup.GradientMode.MANUAL.name());
                json.addProperty("staticColor", 0x4FE05A);
                json.addProperty("gradientStartColor", 0x00BFFF);
                json.addProperty("gradientEndColor", 0xFF3040);
                json.remove("paint");
                json.addProperty("paintEnabled", false);
            }
            if (!options.includeColors) json.remove("manualColors");

            JsonArray waypoints = json.getAsJsonArray("waypoints");
            for (int index = 0; index < waypoints.size(); index++) {
                JsonObject point = waypoints.get(index).getAsJsonObject();
                // Flag and precise-position decisions come from the copied waypoint at the same
                // index as this JSON point.
                Waypoint waypoint = copy.get(index);
                int flags = WaypointCodec.exportedWaypointFlags(waypoint, options);
                // A zero flag set is omitted entirely rather than written as 0.
                if (flags == 0) point.remove("flags");
                else point.addProperty("flags", flags);
                if (!options.includeNames) point.remove("name");
                if (!options.includeColors) {
                    point.addProperty("color", 0x4FE05A);
                    point.remove("styleOverride");
                }
                if (!options.includeRadii) point.remove("radius");
                if (!WaypointCodec.shouldExportPrecisePosition(waypoint, options)) {
                    point.remove("preciseX");
                    point.remove("preciseY");
                    point.remove("preciseZ");
                }
            }
            projected.add(Storage.routeFromShareJson(json));
        }
        return projected;
    }
}
