// Stand-in for the game's ExtraCodecs (game not available here): the profile property map codec.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.Codec;
import java.util.Map;

public final class ExtraCodecs {
    /** A list of {"name", "value", "signature"?} objects, or an object of name to list of values. */
    public static final Codec<PropertyMap> PROPERTY_MAP = Codec.ofJson(ExtraCodecs::readProperties, ExtraCodecs::writeProperties);

    private ExtraCodecs() {
    }

    private static PropertyMap readProperties(JsonElement json) {
        PropertyMap map = new PropertyMap();
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    map.put(entry.getKey(), new Property(entry.getKey(), value.getAsString()));
                }
            }
            return map;
        }
        for (JsonElement element : json.getAsJsonArray()) {
            JsonObject object = element.getAsJsonObject();
            String name = object.get("name").getAsString();
            map.put(name, new Property(name, object.get("value").getAsString(),
                    object.has("signature") ? object.get("signature").getAsString() : null));
        }
        return map;
    }

    private static JsonElement writeProperties(PropertyMap map) {
        JsonArray array = new JsonArray();
        for (Property property : map.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("name", property.name());
            object.addProperty("value", property.value());
            if (property.signature() != null) {
                object.addProperty("signature", property.signature());
            }
            array.add(object);
        }
        return array;
    }
}
