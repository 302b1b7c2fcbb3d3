// Stand-in for the game's sound manager (game not available here): keeps the sound events known by id and hands sounds to the sound engine, which plays nothing but keeps what is playing; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jspecify.annotations.Nullable;

public class SoundManager implements dev.altevo.skyme.mixin.misc.hudqol.HudQolSoundManagerAccessor {
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine(this);

    public @Nullable WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    /** Stand-in only: makes a sound event known, as the game's sounds.json would. */
    public void register(WeighedSoundEvents events) {
        registry.put(events.getLocation(), events);
    }

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return soundEngine.play(instance);
    }

    public void playDelayed(SoundInstance instance, int delay) {
        // The delay is ignored and the sound starts now, where the game queues it to begin after
        // that many ticks.
        soundEngine.play(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    /**
     * Does nothing, where the game applies the source's new volume to the sounds playing in it.
     */
    public void refreshCategoryVolume(SoundSource source) {
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public SoundEngine skyme$getSoundEngine() {
        return soundEngine;
    }
}
