/*
 * Holds the live settings of every sound id, plus a subtitles flag, backed by its file. It loads
 * lazily on the first getInstance call, uses ConfigParser for the file format and rewrites the
 * whole file on every save. Presets are taken from this map through snapshot and applied to it
 * through applyPreset, and updateVolumes reloads the map from disk.
 */
package dev.altevo.skyme.features.sounds.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.Utils;
import dev.altevo.skyme.features.sounds.VolumeData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Volume, mute and frequency of every sound id (config/skyme/sounds.json). */
public final class VolumeConfig {
    private static VolumeConfig instance;
    private final Map<Identifier, VolumeData> volumes = new HashMap<>();
    /**
     * This is replaced only when the file parses as far as this key, so a missing or unreadable
     * file keeps the previous value.
     */
    private boolean subtitles = false;

    private VolumeConfig() {
    }

    public static VolumeConfig getInstance() {
        if (instance == null) {
            instance = new VolumeConfig();
            instance.load();
        }
        return instance;
    }

    static Path file() {
        return SoundControl.configDir().resolve("sounds.json");
    }

    private void load() {
        // The map is cleared first so that a reload drops sounds removed from the file. VolumeData
        // objects held elsewhere from before the reload are no longer the ones in the map.
        volumes.clear();
        if (!Files.isRegularFile(file())) {
            return;
        }
        try {
            // A root that isn't an object throws here, and the map stays empty.
            JsonObject json = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The callback does nothing; only the map collects the entries.
            ConfigParser.parseInto(json, volumes, data -> {
            });
            // If this throws, the volumes parsed just before stay loaded.
            subtitles = json.has("subtitles") && json.get("subtitles").getAsBoolean();
        } catch (Exception exception) {
            SoundControl.LOGGER.error("Couldn't read {}", file(), exception);
        }
    }

    public Map<Identifier, VolumeData> getVolumes() {
        return volumes;
    }

    /** The settings of {@code id}, or null when it has none. */
    public VolumeData get(Identifier id) {
        return volumes.get(id);
    }

    public void save() {
        try {
            Files.createDirectories(file().getParent());
            // Only the entries that ConfigParser.write counts as modified reach the file.
            Files.writeString(file(), new GsonBuilder().setPrettyPrinting().create()
                    .toJson(ConfigParser.write(volumes, subtitles)), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            SoundControl.LOGGER.error("Couldn't save {}", file(), exception);
        }
    }

    /** Puts every sound back to its defaults and saves. */
    public void resetAll() {
        // Only sounds already in the map are reset, and none are removed.
        for (VolumeData data : volumes.values()) {
            data.setVolume(VolumeData.DEFAULT_VOLUME);
            data.setMuted(false);
            data.setFrequency(VolumeData.DEFAULT_FREQUENCY);
        }
        save();
    }

    public boolean areSubtitlesEnabled() {
        return subtitles;
    }

    public void toggleSubtitles() {
        subtitles = !subtitles;
        save();
    }

    /** Whether the live volumes and mutes are exactly the preset's. */
    public boolean matches(PresetData preset) {
        // The snapshot's name plays no part, since only the two collections are compared.
        PresetData current = snapshot(preset.getName());
        return current.getSounds().equals(preset.getSounds()) && current.getMuted().equals(preset.getMuted());
    }

    /** The live volumes and mutes as a preset named {@code name}. */
    public PresetData snapshot(String name) {
        Map<Identifier, Float> sounds = new HashMap<>();
        Set<Identifier> muted = new HashSet<>();
        for (VolumeData data : volumes.values()) {
            // Volumes equal to DEFAULT_VOLUME are left out, and the Float is compared with equals,
            // so the match is exact. Example: volumes of 0.5 and DEFAULT_VOLUME give one entry, so
            // a preset that lists a sound at DEFAULT_VOLUME never matches.
            if (!data.getVolume().equals(VolumeData.DEFAULT_VOLUME)) sounds.put(data.getId(), data.getVolume());
            if (data.isMuted()) muted.add(data.getId());
        }
        return new PresetData(name, sounds, muted);
    }

    /** Sets every sound to the preset (sounds it doesn't name go back to full, unmuted) and saves. */
    public void applyPreset(PresetData preset) {
        // Volume and mute are reset first so that sounds the preset doesn't name don't keep
        // earlier values; frequency is left as it is.
        for (VolumeData data : volumes.values()) {
            data.setVolume(VolumeData.DEFAULT_VOLUME);
            data.setMuted(false);
        }
        // computeIfAbsent creates entries for ids that aren't loaded yet, so a preset can set
        // sounds that weren't in the map.
        preset.getSounds().forEach((id, volume) -> volumes.computeIfAbsent(id, VolumeData::new).setVolume(volume));
        preset.getMuted().forEach(id -> volumes.computeIfAbsent(id, VolumeData::new).setMuted(true));
        save();
    }

    /** Re-reads the file after a resource reload and refreshes playing sounds. */
    public void updateVolumes() {
        load();
        Utils.updateExistingSounds();
    }
}
