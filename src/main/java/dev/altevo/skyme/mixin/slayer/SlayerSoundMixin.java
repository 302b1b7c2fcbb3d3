/*
 * Cancels server sound packets at the head of the handler when MuteSlayerSounds matches the
 * sound's location path.
 */
package dev.altevo.skyme.mixin.slayer;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.MuteSlayerSounds;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the slayer fight sounds {@link MuteSlayerSounds} silences. */
@Mixin(ClientPacketListener.class)
public abstract class SlayerSoundMixin {
    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$muteSlayerSounds(ClientboundSoundPacket packet, CallbackInfo ci) {
        // An array lets the lambda set the flag. The flag stays false if the check throws, so a
        // failure never mutes.
        boolean[] mute = {false};
        // Only the path of the sound's location is matched; the namespace is ignored.
        Slayers.safe("mute slayer sounds", () -> mute[0] = MuteSlayerSounds.shouldMute(packet.getSound().value().location().getPath()));
        if (mute[0]) ci.cancel();
    }
}
