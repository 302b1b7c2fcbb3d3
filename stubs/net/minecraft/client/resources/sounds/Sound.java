// Stand-in for the game's sound file entry (game not available here): which file or event to play, how loud, the pitch, weight and streaming.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
    private final Identifier location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(Identifier location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream, boolean preload,
            int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getPath() {
        return location.withPath(path -> "sounds/" + path + ".ogg");
    }

    public float getVolume(RandomSource random) {
        return volume.sample(random);
    }

    public float getPitch(RandomSource random) {
        return pitch.sample(random);
    }

    public int getWeight() {
        return weight;
    }

    public Type getType() {
        return type;
    }

    public boolean shouldStream() {
        return stream;
    }

    public boolean shouldPreload() {
        return preload;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
