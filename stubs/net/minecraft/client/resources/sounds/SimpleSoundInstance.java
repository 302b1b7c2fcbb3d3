// Stand-in for the game's plain sound (game not available here): a sound played once with a volume and pitch, at a place or in the UI.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(event.location(), source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z, false);
    }

    public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay,
            Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(identifier, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch) {
        return forUI(event.value(), pitch);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch, float volume) {
        return forUI(event.value(), pitch, volume);
    }
}
