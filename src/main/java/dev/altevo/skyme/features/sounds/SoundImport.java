package dev.altevo.skyme.features.sounds;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.sounds.config.ConfigParser;
import dev.altevo.skyme.features.sounds.config.PresetConfigParser;
import dev.altevo.skyme.features.sounds.config.PresetData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * A one time import of Sound Controller's settings.
 * <p>
 * The original volume file is taken over as our configuration, the original presets are merged into ours
 * together with one extra preset holding the imported volumes and mutes, and region rules are copied over.
 */
public final class SoundImport {

    private SoundImport() {
    }

    public static final String ORIGINAL_VOLUMES = "soundcontroller.json";
    public static final String ORIGINAL_PRESETS = "soundcontroller-presets.json";
    public static final String ORIGINAL_REGIONS = "soundcontroller-regions.json";

    public static boolean importOnce(Path originalDir, Path ourDir) {
        var opFile = ourDir.resolve("sounds.json");
        var originalVolume = originalDir.resolve(ORIGINAL_VOLUMES);
        // An existing sounds.json marks the import as done, so it runs only once. It also does
        // nothing without an original volume file.
        if (Files.exists(opFile) || !Files.exists(originalVolume)) return false; // exists or there's nothing to import
        try {
            Files.createDirectories(ourDir);
            JsonObject originalJson;
            try (var reader = Files.newBufferedReader(originalVolume, StandardCharsets.UTF_8)) {
                // An empty file parses to null, which is handled below by skipping the volume
                // parse.
                originalJson = new Gson().fromJson(reader, JsonObject.class);
            }
            // parse the original volumes
            HashMap<Identifier, VolumeData> volumes = new HashMap<>();
            // The per-entry callback does nothing because only the filled map is needed.
            if (originalJson != null) ConfigParser.parseInto(originalJson, volumes, volume -> {
            });
            // take over the original volume file as our configuration
            Files.copy(originalVolume, opFile, StandardCopyOption.REPLACE_EXISTING);

            // keep our existing presets
            var presetFile = ourDir.resolve("sound-presets.json").toFile();
            // add the original presets
            var presets = new ArrayList<>(PresetConfigParser.read(presetFile));
            // Original presets are appended after ours without comparing names, so presets with
            // the same name are all kept.
            presets.addAll(PresetConfigParser.read(originalDir.resolve(ORIGINAL_PRESETS).toFile()));
            // and one preset holding the imported volumes and mutes
            presets.add(backup(volumes));
            PresetConfigParser.write(presetFile, presets);

            // copy region rules unless we already have some
            var originalRegions = originalDir.resolve(ORIGINAL_REGIONS);
            var ourRegions = ourDir.resolve("sound-regions.json");
            // Existing region rules are never overwritten.
            if (Files.exists(originalRegions) && !Files.exists(ourRegions)) {
                Files.copy(originalRegions, ourRegions);
            }
            SoundControl.LOGGER.info("Imported Sound Controller's settings ({} changed sounds, {} presets)",
                    volumes.size(), presets.size());
            return true;
        } catch (Exception e) {
            // Files written before a failure stay in place. If sounds.json was already copied,
            // later calls return early and the import is not retried.
            SoundControl.LOGGER.error("Couldn't import Sound Controller's settings", e);
            return false;
        }
    }

    private static PresetData backup(HashMap<Identifier, VolumeData> volumes) {
        Map<Identifier, Float> volume = new HashMap<>();
        Set<Identifier> muted = new HashSet<>();
        for (var entry : volumes.values()) {
            // The backup keeps only non-default volumes and mutes, and one sound can appear in
            // both.
            var isOriginal = entry.getVolume().equals(VolumeData.DEFAULT_VOLUME);
            if (!isOriginal) volume.put(entry.getId(), entry.getVolume());
            if (entry.isMuted()) muted.add(entry.getId());
        }
        return new PresetData("Sound Controller settings (imported " + LocalDate.now() + ")", volume, muted);
    }
}
