/*
 * A preset's name plus its sound volumes and muted ids. The constructor, setContents and copy each
 * take copies of the collections, so two presets never share them, while the getters hand out the
 * live collections for callers to read or change.
 */
package dev.altevo.skyme.features.sounds.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** A named set of sound volumes and mutes that can be applied at once. */
public class PresetData {
    private String name;
    private Map<Identifier, Float> sounds;
    private Set<Identifier> muted;

    public PresetData(String name, Map<Identifier, Float> sounds, Set<Identifier> muted) {
        this.name = name;
        this.sounds = new HashMap<>(sounds);
        this.muted = new HashSet<>(muted);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Volumes that differ from 1. */
    public Map<Identifier, Float> getSounds() {
        return sounds;
    }

    public Set<Identifier> getMuted() {
        return muted;
    }

    /** Takes over the volumes and mutes of {@code other}; the name stays. */
    public void setContents(PresetData other) {
        // These are fresh copies, so later changes to other don't reach this preset.
        this.sounds = new HashMap<>(other.sounds);
        this.muted = new HashSet<>(other.muted);
    }

    /**
     * The copy gets its own collections through the constructor, so editing it leaves this preset
     * unchanged.
     */
    public PresetData copy(String name) {
        return new PresetData(name, sounds, muted);
    }
}
