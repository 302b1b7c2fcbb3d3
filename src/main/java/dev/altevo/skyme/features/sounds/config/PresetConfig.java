/*
 * Holds the preset list in memory, read from its file the first time getInstance is called. The
 * list methods change memory only, and save writes the whole list back; nothing is saved on its
 * own.
 */
package dev.altevo.skyme.features.sounds.config;

import dev.altevo.skyme.features.sounds.SoundControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The saved presets (config/skyme/sound-presets.json). */
public final class PresetConfig {
    private static PresetConfig instance;
    private final List<PresetData> presets;

    private PresetConfig(List<PresetData> presets) {
        this.presets = presets;
    }

    public static PresetConfig getInstance() {
        if (instance == null) {
            // Copied into an ArrayList so that presets can later be added and removed.
            instance = new PresetConfig(new ArrayList<>(PresetConfigParser.read(file())));
        }
        return instance;
    }

    static File file() {
        return SoundControl.configDir().resolve("sound-presets.json").toFile();
    }

    /**
     * This is the live list, not a copy, and edits made through it are what save writes.
     */
    public List<PresetData> getPresets() {
        return presets;
    }

    public void addPreset(PresetData preset) {
        presets.add(preset);
    }

    /** Puts {@code added} right after {@code after} (at the end when {@code after} isn't listed). */
    public void insertPreset(PresetData after, PresetData added) {
        // indexOf matches by equals, which PresetData leaves as identity. Example: for [A, B, C]
        // with after B, index is 1 and X goes in at 2, giving [A, B, X, C].
        int index = presets.indexOf(after);
        presets.add(index < 0 ? presets.size() : index + 1, added);
    }

    public void removePreset(PresetData preset) {
        presets.remove(preset);
    }

    public void save() {
        PresetConfigParser.write(file(), presets);
    }
}
