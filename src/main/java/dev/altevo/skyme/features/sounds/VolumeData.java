/*
 * Holds the editable settings of one sound id and the handle of its preview. Setters clamp their
 * input. Volume and mute changes are pushed to sounds already playing, while a frequency change
 * only affects later plays. Screens use inFilter, caption and tooltip for the list rows and
 * toggleSound to play the sound.
 */
package dev.altevo.skyme.features.sounds;

import dev.altevo.skyme.features.sounds.config.VolumeConfig;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

/**
 * The settings of one sound id: volume (1 = unchanged, up to 2), mute, and frequency (the share
 * of plays, in percent, that are let through).
 */
public class VolumeData {
    /**
     * Boxed so that isModified can compare it with equals against the boxed getVolume.
     */
    public static final Float DEFAULT_VOLUME = 1.0F;
    public static final int DEFAULT_FREQUENCY = 100;
    private static final int[] FREQUENCIES = {100, 75, 50, 25, 10};

    private final Identifier id;
    private float volume = DEFAULT_VOLUME;
    private boolean muted = false;
    private int frequency = DEFAULT_FREQUENCY;
    private @Nullable SoundInstance preview;

    public VolumeData(Identifier id) {
        this.id = id;
    }

    /** The preview of a sound from the settings screens; it is never tracked as heard. */
    public static class PreviewSoundInstance extends SimpleSoundInstance {
        public PreviewSoundInstance(Identifier id) {
            // Plays on the master channel at volume and pitch 1, not looping, with no attenuation
            // and relative to the listener, so it sounds the same wherever the player stands.
            super(id, SoundSource.MASTER, 1.0F, 1.0F, RandomSource.create(), false, 0, Attenuation.NONE, 0, 0, 0, true);
        }
    }

    public Identifier getId() {
        return id;
    }

    public Float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        // Clamped to 0 to 2: 2.5 becomes 2 and -1 becomes 0.
        volume = Math.max(0F, Math.min(2F, value));
        Utils.updateExistingSounds();
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean mute) {
        muted = mute;
        Utils.updateExistingSounds();
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        // Clamped to 0 to 100; playing sounds are not updated, because frequency is only applied
        // when a sound starts.
        this.frequency = Math.max(0, Math.min(100, frequency));
    }

    /** The next step of the frequency button (100, 75, 50, 25, 10, then 100 again). */
    public int nextFrequency() {
        // Returns the first step below the current value: 100 gives 75 and 10 gives 100 again; a
        // value off the list such as 60 gives 50, and 5 or 0 gives 100.
        for (int value : FREQUENCIES) {
            if (value < frequency) {
                return value;
            }
        }
        return FREQUENCIES[0];
    }

    public static String frequencyLabel(int frequency) {
        return frequency + "%";
    }

    /** Whether anything differs from the defaults. */
    public boolean isModified() {
        // Volume 1, not muted and frequency 100 give false; any one difference gives true.
        return !getVolume().equals(DEFAULT_VOLUME) || isMuted() || frequency != DEFAULT_FREQUENCY;
    }

    /** Whether the sound matches a lowercase search, and (with {@code changedOnly}) has been changed. */
    public boolean inFilter(String filter, boolean changedOnly) {
        return (!changedOnly || isModified()) && matches(filter);
    }

    protected boolean matches(String query) {
        return SoundNames.matches(id, query);
    }

    /** The row's name: the id, led by the subtitle when subtitles are on. */
    public Component caption() {
        // A missing subtitle falls back to the bare id even when subtitles are on.
        String subtitle = VolumeConfig.getInstance().areSubtitlesEnabled() ? SoundNames.subtitle(id) : null;
        return Component.literal(subtitle == null ? id.toString() : subtitle + " (" + id + ")");
    }

    public @Nullable Component tooltip() {
        String subtitle = SoundNames.subtitle(id);
        return subtitle == null ? null : Component.literal(subtitle);
    }

    /** Called after an edit from a screen; the config is saved when the screen closes. */
    public void changed() {
        Utils.updateExistingSounds();
    }

    protected SoundInstance createPreview() {
        return new PreviewSoundInstance(id);
    }

    public boolean isActive(SoundManager soundManager) {
        // False before the first preview and after one is stopped, because preview is then null.
        return preview != null && soundManager.isActive(preview);
    }

    /** Plays the preview, or stops it while it plays. */
    public void toggleSound(SoundManager soundManager) {
        if (isActive(soundManager)) {
            soundManager.stop(preview);
            // Cleared so isActive reports false until the next play.
            preview = null;
            return;
        }
        // A new instance is made for each play; a finished earlier preview is simply replaced.
        preview = createPreview();
        soundManager.play(preview);
    }
}
