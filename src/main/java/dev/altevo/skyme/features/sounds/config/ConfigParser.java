/*
 * Converts between the sound-settings JSON and a map of VolumeData keyed by sound id. parseInto
 * accepts either layout and skips entries it can't use. write always emits the nested "volumes"
 * layout with a "subtitles" flag beside it, which parseInto reads back because it looks under
 * "volumes" first.
 */
package dev.altevo.skyme.features.sounds.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.sounds.VolumeData;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/**
 * Reads and writes the per-sound volume file. Each sound is either a bare number (its volume) or
 * an object with "volume", "muted" and "frequency"; the sounds sit at the top level or under
 * "volumes".
 */
public final class ConfigParser {
    private ConfigParser() {
    }

    /** Adds every valid entry of {@code json} to {@code into}, handing each to {@code each}. */
    public static void parseInto(JsonObject json, Map<Identifier, VolumeData> into, Consumer<VolumeData> each) {
        // A "volumes" key whose value isn't an object is ignored and the root is scanned instead,
        // so the root's own keys are then treated as sound ids.
        JsonObject volumes = json.has("volumes") && json.get("volumes").isJsonObject() ? json.getAsJsonObject("volumes") : json;
        for (Map.Entry<String, JsonElement> entry : volumes.entrySet()) {
            Identifier id = Identifier.tryParse(entry.getKey());
            JsonElement value = entry.getValue();
            // Keys that don't parse as an id are dropped without notice, and so are null or array
            // values.
            if (id == null || value == null || value.isJsonNull() || value.isJsonArray()) {
                continue;
            }
            VolumeData data = new VolumeData(id);
            try {
                // A bare number sets only the volume; mute and frequency keep VolumeData's own
                // starting values.
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    data.setVolume(value.getAsFloat());
                } else if (value.isJsonObject()) {
                    JsonObject object = value.getAsJsonObject();
                    if (object.has("volume")) data.setVolume(object.get("volume").getAsFloat());
                    if (object.has("muted")) data.setMuted(object.get("muted").getAsBoolean());
                    if (object.has("frequency")) data.setFrequency(object.get("frequency").getAsInt());
                } else {
                    // Other primitives land here and are skipped, such as a string or the boolean
                    // "subtitles" flag when the root is scanned.
                    continue;
                }
            } catch (RuntimeException ignored) {
                continue;
            }
            into.put(id, data);
            each.accept(data);
        }
    }

    /** The changed entries as a "volumes" object. */
    public static JsonObject write(Map<Identifier, VolumeData> volumes, boolean subtitles) {
        JsonObject sounds = new JsonObject();
        for (VolumeData data : volumes.values()) {
            // Only entries marked modified are written, so an untouched sound has no key in the
            // file and is absent after the next load.
            if (!data.isModified()) continue;
            JsonObject object = new JsonObject();
            // Every written entry carries all three fields, even if only one of them changed.
            object.addProperty("volume", data.getVolume());
            object.addProperty("muted", data.isMuted());
            object.addProperty("frequency", data.getFrequency());
            sounds.add(data.getId().toString(), object);
        }
        JsonObject root = new JsonObject();
        root.add("volumes", sounds);
        root.addProperty("subtitles", subtitles);
        return root;
    }
}
