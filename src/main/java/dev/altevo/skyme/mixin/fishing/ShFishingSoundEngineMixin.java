/*
 * Observes sounds played by the client sound engine and passes each one's name, pitch, volume and
 * position to fishing, wormhole, vanquisher and greenhouse listeners. All values are read once and
 * shared, and the whole hook is guarded so a failure is logged instead of reaching the sound
 * engine.
 */
package dev.altevo.skyme.mixin.fishing;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.crimson.nether.VanquisherWaypointShare;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.fishing.skyhanni.WormholeFinder;
import dev.altevo.skyme.features.garden.greenhouse.GreenhouseHelpers;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public abstract class ShFishingSoundEngineMixin {

    /**
     * Matches every getVolume call inside play, so the listeners run there rather than at the
     * method's start.
     */
    @Inject(
        method = "play",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/sounds/SoundInstance;getVolume()F")
    )
    private void skyme$shFishingSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        try {
            String name = sound.getIdentifier().toString();
            // Strips only the vanilla namespace, so "minecraft:entity.bat.ambient" becomes
            // "entity.bat.ambient" while sounds from other namespaces keep their prefix.
            if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
            float pitch = sound.getPitch();
            float volume = sound.getVolume();
            Vec3 pos = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            // The listeners are called in this fixed order with the same values; the wormhole and
            // greenhouse ones get a subset.
            WormholeFinder.onPlaySound(name, pitch);
            ShFishingApi.onPlaySound(name, pitch, volume, pos);
            VanquisherWaypointShare.onPlaySound(name, pitch, volume, pos);
            GreenhouseHelpers.onPlaySound(name, pitch, volume);
        } catch (Exception e) {
            // Any exception from reading the sound or from a listener is logged and swallowed, so
            // play continues, though listeners after the failing one are skipped for this sound.
            SkyMe.LOGGER.error("[SkyMe] Fishing sound hook failed", e);
        }
    }
}
