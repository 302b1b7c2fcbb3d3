/*
 * Holds one searched player's profile data: the Hypixel profile JSON, the player's own member
 * JSON, UUID, name and stats widget. It also lazily fetches further data sets through
 * ProfileViewer. Each fetch is created through computeIfAbsent on a concurrent map keyed by kind,
 * so repeated calls for a kind return the same CompletableFuture for the life of this context.
 * members() filters and orders the profile's co-op members.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewer;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class PvContext {
    private final JsonObject hypixelProfile;
    private final JsonObject playerProfile;
    private final UUID uuid;
    private final String playerName;
    private final ProfileViewerTextWidget stats;
    /**
     * One future per data kind; nothing is ever removed, so whatever a kind's first future
     * completes with is what every later caller sees.
     */
    private final Map<String, CompletableFuture<JsonObject>> extra = new ConcurrentHashMap<>();

    public PvContext(JsonObject hypixelProfile, JsonObject playerProfile, UUID uuid, String playerName,
                     ProfileViewerTextWidget stats) {
        this.hypixelProfile = hypixelProfile;
        this.playerProfile = playerProfile;
        this.uuid = uuid;
        this.playerName = playerName;
        this.stats = stats;
    }

    public JsonObject hypixelProfile() {
        return hypixelProfile;
    }

    public JsonObject playerProfile() {
        return playerProfile;
    }

    public UUID uuid() {
        return uuid;
    }

    public String playerName() {
        return playerName;
    }

    public ProfileViewerTextWidget stats() {
        return stats;
    }

    public String profileId() {
        // Returns "" when profile_id is missing or not a primitive, and that value is then passed
        // on as the museum and garden target.
        return hypixelProfile.get("profile_id") instanceof JsonElement id && id.isJsonPrimitive() ? id.getAsString() : "";
    }

    /**
     * Profile members that have not left, the searched player's own entry first.
     */
    public List<Map.Entry<String, JsonObject>> members() {
        List<Map.Entry<String, JsonObject>> result = new ArrayList<>();
        // Member keys are compared case-insensitively against the undashed form of this player's
        // UUID.
        String own = UndashedUuid.toString(uuid);
        if (hypixelProfile.get("members") instanceof JsonObject members) {
            for (String id : members.keySet()) {
                // Skips non-object entries and members carrying a deletion_notice, the same rule
                // PlayerCard uses for its co-op count.
                if (!(members.get(id) instanceof JsonObject json) || json.has("deletion_notice")) {
                    continue;
                }
                if (id.equalsIgnoreCase(own)) {
                    // The own entry goes to the front; the others keep the key iteration order of
                    // the members object.
                    result.addFirst(Map.entry(id, json));
                } else {
                    result.add(Map.entry(id, json));
                }
            }
        }
        return result;
    }

    // Extra data, fetched once per kind and cached.
    public CompletableFuture<JsonObject> museum() {
        // Museum and garden are looked up by profile id, while the remaining kinds use the
        // player's undashed UUID.
        return extra("museum", profileId());
    }

    public CompletableFuture<JsonObject> garden() {
        // Garden goes through its own ProfileViewer call but shares the same per-kind cache.
        return extra.computeIfAbsent("garden", key -> ProfileViewer.garden(profileId()));
    }

    public CompletableFuture<JsonObject> status() {
        return extra("status", UndashedUuid.toString(uuid));
    }

    public CompletableFuture<JsonObject> player() {
        return extra("player", UndashedUuid.toString(uuid));
    }

    public CompletableFuture<JsonObject> guild() {
        return extra("guild", UndashedUuid.toString(uuid));
    }

    /**
     * Hypixel BINGO profile.
     */
    public CompletableFuture<JsonObject> bingo() {
        return extra("bingo", UndashedUuid.toString(uuid));
    }

    public CompletableFuture<JsonObject> auctions() {
        // Cached under the kind "auction", which is also the type passed to ProfileViewer.extra.
        return extra("auction", UndashedUuid.toString(uuid));
    }

    private CompletableFuture<JsonObject> extra(String type, String target) {
        // The target is computed on every call but only used by the first one; later calls return
        // the cached future for that type.
        return extra.computeIfAbsent(type, key -> ProfileViewer.extra(type, target));
    }
}
