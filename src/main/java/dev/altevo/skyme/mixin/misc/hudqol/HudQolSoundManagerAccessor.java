/*
 * Exposes SoundManager's private soundEngine field, giving callers the SoundEngine instance that
 * the other sound accessor and mixin apply to.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface HudQolSoundManagerAccessor {
    @Accessor("soundEngine")
    SoundEngine skyme$getSoundEngine();
}
