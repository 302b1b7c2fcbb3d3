// Stand-in for the game's ResolvableProfile (game not available here): the player profile of a head item, complete or to be looked up by name or id.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.Codec;
import java.util.Objects;
import java.util.UUID;

public final class ResolvableProfile {
    /** A bare name string, or {"name", "id" (UUID text), "properties": [{"name", "value", "signature"}]}. */
    public static final Codec<ResolvableProfile> CODEC = Codec.ofJson(ResolvableProfile::fromJson, ResolvableProfile::toJson);

    private static final UUID NIL = new UUID(0L, 0L);

    private final GameProfile partialProfile;
    private final boolean resolved;

    private ResolvableProfile(GameProfile partialProfile, boolean resolved) {
        this.partialProfile = partialProfile;
        this.resolved = resolved;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile, true);
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(new GameProfile(NIL, name), false);
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(new GameProfile(id, ""), false);
    }

    public GameProfile partialProfile() {
        return partialProfile;
    }

    public boolean isResolved() {
        return resolved;
    }

    public java.util.Optional<String> name() {
        return partialProfile.name().isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(partialProfile.name());
    }

    private static ResolvableProfile fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return createUnresolved(json.getAsString());
        }
        JsonObject object = json.getAsJsonObject();
        String name = object.has("name") ? object.get("name").getAsString() : "";
        UUID id = object.has("id") ? uuid(object.get("id")) : NIL;
        PropertyMap properties = new PropertyMap();
        if (object.has("properties")) {
            for (JsonElement element : object.getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                String key = property.get("name").getAsString();
                properties.put(key, new Property(key, property.get("value").getAsString(),
                        property.has("signature") ? property.get("signature").getAsString() : null));
            }
        }
        boolean complete = object.has("id") && object.has("name") && !properties.isEmpty();
        return new ResolvableProfile(new GameProfile(id, name, properties), complete);
    }

    /** Reads a UUID written as text or as four ints. */
    private static UUID uuid(JsonElement json) {
        if (json.isJsonArray()) {
            JsonArray parts = json.getAsJsonArray();
            return new UUID((long) parts.get(0).getAsInt() << 32 | parts.get(1).getAsInt() & 0xFFFFFFFFL,
                    (long) parts.get(2).getAsInt() << 32 | parts.get(3).getAsInt() & 0xFFFFFFFFL);
        }
        return UUID.fromString(json.getAsString());
    }

    private static JsonElement toJson(ResolvableProfile profile) {
        JsonObject object = new JsonObject();
        GameProfile game = profile.partialProfile;
        if (!game.name().isEmpty()) {
            object.addProperty("name", game.name());
        }
        if (!NIL.equals(game.id())) {
            // This stub writes the id as UUID text; the game's codec writes it as four ints. This
            // stub also reads the id back from either form.
            object.addProperty("id", game.id().toString());
        }
        if (!game.properties().isEmpty()) {
            JsonArray properties = new JsonArray();
            for (Property property : game.properties().values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", property.name());
                entry.addProperty("value", property.value());
                if (property.signature() != null) {
                    entry.addProperty("signature", property.signature());
                }
                properties.add(entry);
            }
            object.add("properties", properties);
        }
        return object;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResolvableProfile that && resolved == that.resolved
                && Objects.equals(partialProfile, that.partialProfile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partialProfile, resolved);
    }
}
