/*
 * Exposes SoundEngine's private instanceToChannel map, which links SoundInstance objects to their
 * channel handles. This lets callers reach the channels of the engine's sounds directly.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface HudQolSoundEngineAccessor {
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> skyme$getInstanceToChannel();
}
