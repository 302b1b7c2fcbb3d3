/*
 * Picks an encoding for a list of waypoint groups. It tries the v9 catalog form, decodes it back,
 * and keeps it only if the round trip shows the same routes. Otherwise it falls back to the V11
 * encoder with full fidelity and empty metadata.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.List;

public final class CatalogCodec {
    public static final int V11_CODEC_VERSION = 11;

    private CatalogCodec() {}

    public static String encode(List<WaypointGroup> groups) {
        String v9 = WaypointCodec.encodeCatalog(groups);
        WaypointCodec.Decoded decoded = WaypointCodec.decodeCanonicalV9(v9);
        // The comparison uses canonical fingerprints, not object equality.
        if (sameRoutes(groups, decoded)) return v9;
        return V11Codec.encodeBest(groups, WaypointCodec.Options.FULL_FIDELITY, RouteLibraryMetadata.empty());
    }

    public static boolean isV11(String payload) {
        return V11Codec.isPayload(payload);
    }

    public static V11Codec.Decoded decodeV11(String payload) {
        return V11Codec.decode(payload);
    }

    private static boolean sameRoutes(List<WaypointGroup> groups, WaypointCodec.Decoded decoded) {
        // The original side has no label, so the decoded label is the only label that can differ.
        return shown(groups, "").equals(shown(decoded.groups(), decoded.label()));
    }

    private static String shown(List<WaypointGroup> groups, String label) {
        JsonObject root = JsonParser.parseString(V11Codec.fingerprint(
                V11Codec.project(groups, WaypointCodec.Options.FULL_FIDELITY),
                label,
                List.of()
        )).getAsJsonObject();
        for (JsonElement element : root.getAsJsonArray("routes")) {
            JsonObject route = element.getAsJsonObject();
            // Colours are dropped unless the gradient mode is MANUAL, so unused colours that v9
            // does not keep cannot force the V11 fallback.
            if (!"MANUAL".equals(route.get("gradientMode").getAsString())) route.remove("manualColors");
        }
        return root.toString();
    }
}
