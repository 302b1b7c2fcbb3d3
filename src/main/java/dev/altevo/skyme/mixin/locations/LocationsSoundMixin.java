/*
 * Runs at the head of the client's handler for server sound packets. It cancels the packet when
 * either the Endermen mute or the phantom silencer rejects the sound. Each check returns true to
 * let a sound through.
 */
package dev.altevo.skyme.mixin.locations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.hunting.SilencePhantoms;
import dev.altevo.skyme.features.locations.end.MuteEndermenSounds;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server sounds: Endermen are muted in the End, phantoms in Galatea and the Safari, when those options are on. */
@Mixin(ClientPacketListener.class)
public abstract class LocationsSoundMixin {
    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$locationsSound(ClientboundSoundPacket packet, CallbackInfo ci) {
        // If a feature throws, the error is logged and the cancel is skipped, so the sound plays
        // as usual.
        try {
            SoundEvent sound = packet.getSound().value();
            // If the Endermen check already returns false, the phantom check is never called.
            // Either check returning false drops the packet before vanilla plays it.
            if (!MuteEndermenSounds.onSound(sound) || !SilencePhantoms.onSound(sound)) ci.cancel();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Location sound hook failed", e);
        }
    }
}
