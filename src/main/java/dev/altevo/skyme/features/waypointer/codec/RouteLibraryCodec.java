/*
 * Encodes and decodes the positions-only version 10 share. encode() builds the JSON routes array,
 * puts the wire version byte in front, has V10Transport frame it both uncompressed and
 * raw-deflated, and keeps the shorter text after "WP:". For decoding, isPayload() peeks at the
 * first frame byte, probe() checks the frame and its checksum, and each point array becomes a
 * waypoint in a group set to the defaults an all-off export stands for.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.Zone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Version 10 shares: positions only, for exports with every field switched off. The body is the
 * wire version byte (10) and JSON {@code {"routes": [[point, ...], ...]}}, each point
 * {@code [x, y, z]}, {@code [x, y, z, flags]} or {@code [x, y, z, flags, preciseX, preciseY, preciseZ]}.
 * Decoded routes take the defaults an all-off export stands for.
 */
final class RouteLibraryCodec {
    /**
     * Serves both as the first body byte and as the frame's version byte; probe() reports kind 0
     * only when the body starts with it.
     */
    static final int WIRE_VERSION = 10;

    private RouteLibraryCodec() {}

    static boolean isPayload(String text) {
        if (text == null) return false;
        String clean = text.strip();
        // Only the first four Base64 characters after "WP:" are decoded here; the full checks
        // happen in decode().
        return clean.startsWith("WP:") && V10Transport.looksLikeWireVersion(clean.substring(3), WIRE_VERSION);
    }

    static String encode(List<WaypointGroup> groups, WaypointCodec.Options options, RouteLibraryMetadata metadata) {
        // The JSON has no place for folders, so a library that carries folders is refused rather
        // than sent without them.
        if (!metadata.folders().isEmpty()) throw new IllegalArgumentException("v10 shares carry no folders");
        JsonArray routes = new JsonArray();
        for (WaypointGroup group : groups) {
            JsonArray points = new JsonArray();
            for (Waypoint waypoint : group.waypoints()) {
                JsonArray point = new JsonArray();
                point.add(waypoint.x());
                point.add(waypoint.y());
                point.add(waypoint.z());
                int flags = WaypointCodec.exportedWaypointFlags(waypoint, options);
                boolean precise = WaypointCodec.shouldExportPrecisePosition(waypoint, options);
                // Flags are written when non-zero or when a precise position follows, because the
                // precise values sit at indices 4 to 6 after them. A block-centred point with no
                // flags is [10, 64, -3]; an off-centre one is [10, 64, -3, 0, px, py, pz].
                if (flags != 0 || precise) point.add(flags);
                if (precise) {
                    point.add(waypoint.preciseX());
                    point.add(waypoint.preciseY());
                    point.add(waypoint.preciseZ());
                }
                points.add(point);
            }
            routes.add(points);
        }
        JsonObject root = new JsonObject();
        root.add("routes", routes);
        byte[] json = root.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[json.length + 1];
        // Byte 0 holds 10, so V10Transport writes 10 as the frame version and probe() reads the
        // body as JSON.
        body[0] = WIRE_VERSION;
        System.arraycopy(json, 0, body, 1, json.length);
        try {
            V10Transport.Outbound best = V10Transport.direct(body);
            V10Transport.Outbound deflated = V10Transport.deflated(body, 0);
            // Algorithm 0 is raw deflate. compareTo prefers the shorter transport and breaks ties
            // by text order, so the same routes always give the same string.
            if (deflated.compareTo(best) < 0) best = deflated;
            return "WP:" + best.transport();
        } catch (IOException e) {
            throw new IllegalStateException("v10 framing failed", e);
        }
    }

    static WaypointCodec.Decoded decode(String text) {
        try {
            // substring(3) drops "WP:". Base64 errors (IllegalArgumentException) and frame errors
            // (IOException) are both wrapped below.
            V10Transport.CheckedFrame frame = V10Transport.probe(text.strip().substring(3), WIRE_VERSION);
            // Kind 0 means the body starts with 10 and holds JSON; every other kind is refused.
            if (frame.contentKind() != 0) throw new IllegalArgumentException("unsupported v10 share kind");
            byte[] body = frame.semantic();
            // Skips the version byte at index 0 and parses only the JSON that follows.
            JsonObject root = BoundedJson.parse(new String(body, 1, body.length - 1, StandardCharsets.UTF_8)).getAsJsonObject();
            List<WaypointGroup> groups = new ArrayList<>();
            for (JsonElement routeElement : root.getAsJsonArray("routes")) {
                // The share carries no names or zones, so each route gets an empty name, the
                // unknown zone, sequence loading, skip-ahead and manual gradient.
                WaypointGroup group = WaypointGroup.create("", Zone.UNKNOWN.id());
                group.setLoadMode(WaypointGroup.LoadMode.SEQUENCE);
                group.setSkipAheadEnabled(true);
                group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
                for (JsonElement pointElement : routeElement.getAsJsonArray()) {
                    JsonArray point = pointElement.getAsJsonArray();
                    int x = point.get(0).getAsInt();
                    int y = point.get(1).getAsInt();
                    int z = point.get(2).getAsInt();
                    // A three-element point has no flags, which read as 0.
                    int flags = point.size() > 3 ? point.get(3).getAsInt() : 0;
                    // More than six elements means the precise position at indices 4 to 6 is
                    // present; otherwise only the block position is kept.
                    group.add(point.size() > 6
                            ? new Waypoint(x, y, z, "", WaypointGroup.DEFAULT_STATIC_COLOR, flags, 0, 0, 0L,
                                    point.get(4).getAsInt(), point.get(5).getAsInt(), point.get(6).getAsInt())
                            : new Waypoint(x, y, z, "", WaypointGroup.DEFAULT_STATIC_COLOR, flags, 0));
                }
                groups.add(group);
            }
            // This exception is also caught below, so callers see it as "invalid v10 share: the
            // share holds no routes".
            if (groups.isEmpty()) throw new IllegalArgumentException("the share holds no routes");
            return new WaypointCodec.Decoded(groups, "", RouteLibraryMetadata.empty());
        } catch (IOException | RuntimeException e) {
            // Every failure, including missing keys or wrong JSON types, reaches callers as
            // IllegalArgumentException.
            throw new IllegalArgumentException("invalid v10 share: " + e.getMessage(), e);
        }
    }
}
