/*
 * Keeps the list of RegionData in memory, loaded once from its file by Gson reflection on the
 * first getInstance call. Changes made through addRegion, removeRegion or the live list stay in
 * memory until save writes the whole list back as a pretty-printed array.
 */
package dev.altevo.skyme.features.sounds.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.region.RegionData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The sound regions (config/skyme/sound-regions.json, a JSON array of regions). */
public final class RegionConfig {
    /**
     * One shared Gson is used for reading and writing, so both use the same field mapping.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static RegionConfig instance;
    private final List<RegionData> regions = new ArrayList<>();

    private RegionConfig() {
    }

    public static RegionConfig getInstance() {
        if (instance == null) {
            instance = new RegionConfig();
            instance.load();
        }
        return instance;
    }

    static Path file() {
        return SoundControl.configDir().resolve("sound-regions.json");
    }

    private void load() {
        // When the file is missing, the list stays empty and nothing is logged.
        if (!Files.isRegularFile(file())) {
            return;
        }
        try {
            // The TypeToken carries the generic element type that a plain class literal would
            // lose, so the elements come back as RegionData rather than maps.
            List<RegionData> loaded = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), new TypeToken<List<RegionData>>() { }.getType());
            // An empty file, or one holding only null, makes fromJson return null.
            if (loaded != null) {
                // Entries without geometry are dropped on load, so they are also gone from the
                // file after the next save.
                loaded.stream().filter(region -> region != null && region.getGeometry() != null).forEach(regions::add);
            }
        } catch (Exception exception) {
            SoundControl.LOGGER.error("Couldn't read {}", file(), exception);
        }
    }

    public List<RegionData> getRegions() {
        return regions;
    }

    public void addRegion(RegionData region) {
        regions.add(region);
    }

    public void removeRegion(RegionData region) {
        regions.remove(region);
    }

    public void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(regions), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            SoundControl.LOGGER.error("Couldn't save {}", file(), exception);
        }
    }
}
