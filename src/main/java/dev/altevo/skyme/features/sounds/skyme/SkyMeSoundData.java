/*
 * Adapts one SkyMeSound to the VolumeData interface so it can be listed and edited alongside other
 * volume entries. It converts between the float volume the base type uses and the integer percent
 * the sound stores. Reads and writes go straight to the sound's config accessors. changed() only
 * flags SkyMeSounds for a later save, and previews come from SkyMeSounds so they are registered as
 * previews.
 */
package dev.altevo.skyme.features.sounds.skyme;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.sounds.VolumeData;

import java.util.Locale;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class SkyMeSoundData extends VolumeData {

    private final SkyMeSound sound;

    public SkyMeSoundData(SkyMeSound sound) {
        // For CHAT_PING the resulting path is "feature/chat_ping" under the mod's namespace.
        super(SkyMe.id("feature/" + sound.id()));
        this.sound = sound;
    }

    public SkyMeSound sound() {
        return this.sound;
    }

    @Override
    public Float getVolume() {
        return this.sound.percent() / 100.0F;
    }

    @Override
    public void setVolume(float value) {
        // Rounds to the nearest whole percent, for example 0.756 becomes 76. setPercent then
        // clamps the result into 0..200.
        this.sound.setPercent(Math.round(value * 100.0F));
    }

    @Override
    public boolean isMuted() {
        return this.sound.muted();
    }

    @Override
    public void setMuted(boolean mute) {
        this.sound.setMuted(mute);
    }

    @Override
    protected boolean matches(String query) {
        // An empty query matches everything. Otherwise the label and group text are lowercased
        // with Locale.ROOT and checked for the query as given, and the id is checked as well.
        return query.isEmpty()
                || this.sound.label().getString().toLowerCase(Locale.ROOT).contains(query)
                || this.sound.group.label().getString().toLowerCase(Locale.ROOT).contains(query)
                || this.sound.id().contains(query);
    }

    @Override
    public Component caption() {
        return this.sound.label();
    }

    @Override
    public @Nullable Component tooltip() {
        return Component.translatable("skyme.sounds.skyme.tooltip", this.sound.group.label());
    }

    @Override
    public void changed() {
        SkyMeSounds.markChanged();
    }

    @Override
    protected SoundInstance createPreview() {
        return SkyMeSounds.previewInstance(this.sound);
    }
}
