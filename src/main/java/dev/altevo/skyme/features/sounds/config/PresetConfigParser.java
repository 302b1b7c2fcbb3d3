/*
 * Reads the preset file into PresetData and writes it back. read accepts a bare array or an object
 * with a "presets" array, and it always returns a mutable list, which is empty when the file is
 * absent. write always emits the bare-array form. Both log failures through SoundControl.LOGGER
 * instead of throwing.
 */
package dev.altevo.skyme.features.sounds.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.sounds.SoundControl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The preset file: an array of {"name", "sounds": {id: volume}, "muted": [id...]} (a root
 * object with a "presets" array is read too).
 */
public final class PresetConfigParser {
    private PresetConfigParser() {
    }

    /** The presets in {@code file}; none when it is missing or unreadable. */
    public static List<PresetData> read(File file) {
        List<PresetData> presets = new ArrayList<>();
        if (!file.isFile()) {
            return presets;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            // Any other root shape gives an empty array. A "presets" value that isn't an array
            // throws here and ends in the catch below.
            JsonArray array = root.isJsonArray() ? root.getAsJsonArray()
                    : root.isJsonObject() && root.getAsJsonObject().has("presets") ? root.getAsJsonObject().getAsJsonArray("presets") : new JsonArray();
            for (JsonElement element : array) {
                // Non-object elements are passed over and don't count toward default names.
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                Map<Identifier, Float> sounds = new HashMap<>();
                if (object.has("sounds") && object.get("sounds").isJsonObject()) {
                    for (var entry : object.getAsJsonObject("sounds").entrySet()) {
                        Identifier id = Identifier.tryParse(entry.getKey());
                        // A volume that isn't a number throws, and the catch ends the whole read:
                        // presets already added are returned, and the rest of the file is not
                        // read.
                        if (id != null) sounds.put(id, entry.getValue().getAsFloat());
                    }
                }
                Set<Identifier> muted = new HashSet<>();
                if (object.has("muted") && object.get("muted").isJsonArray()) {
                    for (JsonElement id : object.getAsJsonArray("muted")) {
                        // Muted ids that aren't strings throw in the same way and also end the
                        // read.
                        Identifier parsed = Identifier.tryParse(id.getAsString());
                        if (parsed != null) muted.add(parsed);
                    }
                }
                // The default number counts only presets already kept. With elements [object, 5,
                // object without name], the second preset is named "Preset 2".
                String name = object.has("name") ? object.get("name").getAsString() : "Preset " + (presets.size() + 1);
                presets.add(new PresetData(name, sounds, muted));
            }
        } catch (IOException | RuntimeException exception) {
            SoundControl.LOGGER.error("Couldn't read sound presets from {}", file, exception);
        }
        return presets;
    }

    public static void write(File file, List<PresetData> presets) {
        JsonArray array = new JsonArray();
        for (PresetData preset : presets) {
            JsonObject object = new JsonObject();
            object.addProperty("name", preset.getName());
            JsonObject sounds = new JsonObject();
            // Volumes are written as numbers keyed by the id text, which is the shape read parses.
            preset.getSounds().forEach((id, volume) -> sounds.addProperty(id.toString(), volume));
            object.add("sounds", sounds);
            JsonArray muted = new JsonArray();
            preset.getMuted().forEach(id -> muted.add(id.toString()));
            object.add("muted", muted);
            array.add(object);
        }
        try {
            // toAbsolutePath makes sure there is a parent, because a bare relative file name has
            // none and createDirectories would receive null.
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(array), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            SoundControl.LOGGER.error("Couldn't save sound presets to {}", file, exception);
        }
    }
}
