/*
 * Entry point for Waypointer share strings. isShare() and decodeFull() pick the decoder by prefix
 * and frame, trying WP9: first, then v11, then v10, and Options decides which route fields an
 * export keeps. The version 9 path lives here: encodeCatalog() writes each route's settings and
 * points as JSON, zlib-deflates it and Base64s it behind "WP9:", and decodeCanonicalV9() turns it
 * back into groups. exportedWaypointFlags() and shouldExportPrecisePosition() are also used by
 * RouteLibraryCodec, so both formats strip fields the same way.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Waypointer's own share strings. Version 9 ({@code WP9:}) is the plain catalogue form: URL-safe
 * Base64 of zlib-deflated JSON holding each route's name, zone, mode, radius, colours and block
 * positions. Versions 10 and 11 ({@code WP:}) are framed by {@link V10Transport}; see
 * {@link RouteLibraryCodec} and {@link V11Codec}.
 */
public final class WaypointCodec {
    static final String V9_PREFIX = "WP9:";
    /** Flags a share always keeps: they decide the route's structure, not its look. */
    static final int STRUCTURAL_FLAGS = Waypoint.FLAG_SUBWAYPOINT | Waypoint.FLAG_DISABLED;

    /** A decoded share. */
    public record Decoded(List<WaypointGroup> groups, String label, RouteLibraryMetadata metadata) {
        public Decoded {
            // Null labels and metadata become empty values; List.copyOf keeps the decoded list
            // from changing through the caller's list and refuses null groups.
            groups = List.copyOf(groups);
            label = label == null ? "" : label;
            metadata = metadata == null ? RouteLibraryMetadata.empty() : metadata;
        }
    }

    /** Which parts of the routes an export carries. */
    public static final class Options {
        /**
         * Every field switched on and an empty label.
         */
        public static final Options FULL_FIDELITY = builder().build();
        private static final int MAX_LABEL = 64;

        public final boolean includeNames;
        public final boolean includeColors;
        public final boolean includeZone;
        public final boolean includeRadii;
        public final boolean includeWaypointFlags;
        public final boolean includeGroupMeta;
        public final String label;

        private Options(Builder builder) {
            includeNames = builder.includeNames;
            includeColors = builder.includeColors;
            includeZone = builder.includeZone;
            includeRadii = builder.includeRadii;
            includeWaypointFlags = builder.includeWaypointFlags;
            includeGroupMeta = builder.includeGroupMeta;
            // The label is cleaned once here, so every built Options holds a sanitized label.
            label = sanitizeLabel(builder.label);
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Whether the export carries nothing but positions. */
        public boolean hasAllExportFieldsOff() {
            // The label is not part of this test.
            return !includeNames && !includeColors && !includeZone && !includeRadii && !includeWaypointFlags && !includeGroupMeta;
        }

        /** Drops formatting and control characters, trims, and cuts to 64 characters. */
        public static String sanitizeLabel(String label) {
            if (label == null) return "";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                // A section sign starts a formatting code, so it and the next character are both
                // dropped: "§aMy Route" keeps "My Route".
                if (c == '\u00a7') {
                    i++;
                    continue;
                }
                // Other control characters below 0x20 and DEL are dropped; everything else stays,
                // including non-ASCII text.
                if (c >= 0x20 && c != 0x7F) out.append(c);
            }
            String clean = out.toString().strip();
            // Cut to 64 characters, then stripped again so the cut can't leave a trailing space.
            return clean.length() > MAX_LABEL ? clean.substring(0, MAX_LABEL).strip() : clean;
        }

        public static final class Builder {
            private boolean includeNames = true;
            private boolean includeColors = true;
            private boolean includeZone = true;
            private boolean includeRadii = true;
            private boolean includeWaypointFlags = true;
            private boolean includeGroupMeta = true;
            private String label = "";

            public Builder includeNames(boolean value) { includeNames = value; return this; }
            public Builder includeColors(boolean value) { includeColors = value; return this; }
            public Builder includeZone(boolean value) { includeZone = value; return this; }
            public Builder includeRadii(boolean value) { includeRadii = value; return this; }
            public Builder includeWaypointFlags(boolean value) { includeWaypointFlags = value; return this; }
            public Builder includeGroupMeta(boolean value) { includeGroupMeta = value; return this; }
            public Builder label(String value) { label = value == null ? "" : value; return this; }

            public Options build() {
                return new Options(this);
            }
        }
    }

    private WaypointCodec() {}

    /** Whether the text is one of Waypointer's own share strings. */
    public static boolean isShare(String text) {
        if (text == null) return false;
        String clean = text.strip();
        // "WP9:" does not start with "WP:", so the prefixes can't be confused; the two "WP:" forms
        // are told apart by their own isPayload checks.
        return clean.startsWith(V9_PREFIX) || V11Codec.isPayload(clean) || RouteLibraryCodec.isPayload(clean);
    }

    /** Decodes any version of Waypointer share. */
    public static Decoded decodeFull(String text) {
        if (text == null) throw new IllegalArgumentException("nothing to import");
        String clean = text.strip();
        if (clean.startsWith(V9_PREFIX)) return decodeCanonicalV9(clean);
        // V11 is tried before v10, so a string both checks accept is decoded as v11.
        if (V11Codec.isPayload(clean)) {
            V11Codec.Decoded decoded = V11Codec.decode(clean);
            return new Decoded(decoded.groups(), decoded.label(), decoded.metadata());
        }
        if (RouteLibraryCodec.isPayload(clean)) return RouteLibraryCodec.decode(clean);
        // Failures inside the chosen decoder propagate as they are; this message is only for text
        // that no format claims.
        throw new IllegalArgumentException("not a Waypointer share");
    }

    /** The flags an export writes: look flags only when waypoint flags are included. */
    public static int exportedWaypointFlags(Waypoint waypoint, Options options) {
        // With flags excluded, only the subwaypoint and disabled bits survive, so a route keeps
        // its shape but not its look.
        return options.includeWaypointFlags ? waypoint.flags() : waypoint.flags() & STRUCTURAL_FLAGS;
    }

    /** A waypoint placed off its block centre keeps its precise position. */
    public static boolean shouldExportPrecisePosition(Waypoint waypoint, Options options) {
        // Block-centred waypoints need only their block coordinates, so precise values are written
        // only for off-centre ones, whatever the options say.
        return !waypoint.isBlockCentered();
    }

    // ---- version 9

    public static String encodeCatalog(List<WaypointGroup> groups) {
        JsonArray routes = new JsonArray();
        for (WaypointGroup group : groups) {
            JsonObject route = new JsonObject();
            // Each route stores its name, zone, load mode, skip-ahead, radius, gradient mode and
            // three colours: static, gradient start and gradient end.
            route.addProperty("name", group.name());
            route.addProperty("zone", group.zoneId());
            route.addProperty("mode", group.loadMode().name());
            route.addProperty("skip", group.skipAheadEnabled());
            route.addProperty("radius", group.defaultRadius());
            route.addProperty("gradient", group.gradientMode().name());
            JsonArray colors = new JsonArray();
            colors.add(group.staticColor());
            colors.add(group.gradientStartColor());
            colors.add(group.gradientEndColor());
            route.add("colors", colors);
            JsonArray points = new JsonArray();
            for (Waypoint waypoint : group.waypoints()) {
                JsonArray point = new JsonArray();
                point.add(waypoint.x());
                point.add(waypoint.y());
                point.add(waypoint.z());
                point.add(waypoint.color());
                // A point is [x, y, z, color], with the name added as a fifth element only when
                // the waypoint has one.
                if (waypoint.hasName()) point.add(waypoint.name());
                points.add(point);
            }
            route.add("points", points);
            routes.add(route);
        }
        JsonObject root = new JsonObject();
        root.add("routes", routes);
        // Zlib-wrapped deflate, then URL-safe Base64 without padding, behind "WP9:".
        return V9_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(deflate(root.toString()));
    }

    public static Decoded decodeCanonicalV9(String text) {
        if (text == null || !text.strip().startsWith(V9_PREFIX)) throw new IllegalArgumentException("not a v9 share");
        JsonObject root;
        try {
            // Base64 errors (IllegalArgumentException) and inflate errors (IOException) both come
            // out as "invalid v9 share".
            byte[] packed = Base64.getUrlDecoder().decode(text.strip().substring(V9_PREFIX.length()));
            root = BoundedJson.parse(inflate(packed)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("invalid v9 share: " + e.getMessage(), e);
        }
        List<WaypointGroup> groups = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            // Route names from the share are cleaned like labels, and a missing zone falls back to
            // the unknown zone.
            WaypointGroup group = WaypointGroup.create(Options.sanitizeLabel(route.get("name").getAsString()),
                    route.has("zone") ? route.get("zone").getAsString() : Zone.UNKNOWN.id());
            // valueOf needs the exact enum name that encodeCatalog() wrote.
            group.setLoadMode(WaypointGroup.LoadMode.valueOf(route.get("mode").getAsString()));
            group.setSkipAheadEnabled(route.get("skip").getAsBoolean());
            group.setDefaultRadius(route.get("radius").getAsDouble());
            JsonArray colors = route.getAsJsonArray("colors");
            group.setStaticColor(colors.get(0).getAsInt());
            group.setGradientStartColor(colors.get(1).getAsInt());
            group.setGradientEndColor(colors.get(2).getAsInt());
            for (JsonElement pointElement : route.getAsJsonArray("points")) {
                JsonArray point = pointElement.getAsJsonArray();
                // The fifth element, when present, is the name, cleaned like a label; index 3 is
                // the colour.
                group.add(new Waypoint(point.get(0).getAsInt(), point.get(1).getAsInt(), point.get(2).getAsInt(),
                        point.size() > 4 ? Options.sanitizeLabel(point.get(4).getAsString()) : "", point.get(3).getAsInt(), 0, 0));
            }
            group.setGradientMode(WaypointGroup.GradientMode.valueOf(route.get("gradient").getAsString()));
            groups.add(group);
        }
        // A share whose routes array is empty is refused.
        if (groups.isEmpty()) throw new IllegalArgumentException("the share holds no routes");
        return new Decoded(groups, "", RouteLibraryMetadata.empty());
    }

    static byte[] deflate(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The default wrapper is zlib, which matches the InflaterInputStream in inflate().
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        // DeflaterOutputStream does not end a Deflater it was handed, so end() in finally frees
        // it.
        try (DeflaterOutputStream stream = new DeflaterOutputStream(out, deflater)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }

    static String inflate(byte[] packed) throws IOException {
        try (InflaterInputStream stream = new InflaterInputStream(new ByteArrayInputStream(packed))) {
            // Reading one byte past the cap tells an oversized body apart from one of exactly 16
            // MiB, without inflating the rest.
            byte[] text = stream.readNBytes(V10Transport.MAX_BODY_BYTES + 1);
            if (text.length > V10Transport.MAX_BODY_BYTES) throw new IOException("share is too large");
            return new String(text, StandardCharsets.UTF_8);
        }
    }
}
