// Stand-in for the game's tickable sound base (game not available here): a sound that is ticked while playing until it stops itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}
