// Stand-in for the game's sound engine (game not available here): no audio device is opened; keeps the sounds "playing" (each with a channel handle, its volume through the mod's volume rules) and ticks the tickable ones until they stop; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.sounds;

import dev.altevo.skyme.features.sounds.SoundControl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

public class SoundEngine implements dev.altevo.skyme.mixin.misc.hudqol.HudQolSoundEngineAccessor {
    private final SoundManager soundManager;
    private final ChannelAccess channelAccess = new ChannelAccess();
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new HashMap<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /** Stand-in only: each sound started, "id volume", for the launcher to print (no sound is heard here). */
    public final List<String> played = new ArrayList<>();

    public PlayResult play(SoundInstance instance) {
        if (!instance.canPlaySound()) return PlayResult.NOT_STARTED;
        instance.resolve(soundManager);
        // The volume goes through the mod's rules (volumes, mutes, SkyMe sounds) first, as its SoundsSoundEngineMixin makes the game do.
        float volume = calculateVolume(SoundControl.volume(instance, instance.getVolume(), soundManager.getSoundEvent(instance.getIdentifier())),
                instance.getSource());
        played.add(instance.getIdentifier() + " " + String.format(Locale.ROOT, "%.2f", volume));
        instanceToChannel.put(instance, channelAccess.createHandle());
        return volume > 0.0F ? PlayResult.STARTED : PlayResult.STARTED_SILENTLY;
    }

    private float calculateVolume(float volume, SoundSource source) {
        // The source is ignored, so category volumes never scale the result here, where the game
        // multiplies by the source's set volume before clamping.
        return Math.clamp(volume, 0.0F, 1.0F);
    }

    public boolean isActive(SoundInstance instance) {
        return instanceToChannel.containsKey(instance);
    }

    public void stop(SoundInstance instance) {
        instanceToChannel.remove(instance);
    }

    public void stopAll() {
        instanceToChannel.clear();
    }

    /**
     * Does nothing, where the game resumes every paused channel.
     */
    public void resume() {
    }

    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance instance : new ArrayList<>(instanceToChannel.keySet())) {
            if (instance instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) stop(instance);
            } else if (!instance.isLooping()) {
                stop(instance);
            }
        }
    }

    public enum PlayResult {
        STARTED,
        STARTED_SILENTLY,
        NOT_STARTED
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public Map<SoundInstance, ChannelAccess.ChannelHandle> skyme$getInstanceToChannel() {
        return instanceToChannel;
    }
}
