/*
 * Forwards sound packets to DungeonSoundHook as the sound event, pitch and position, once per
 * packet.
 */
package dev.altevo.skyme.mixin.waypointer;

import dev.altevo.skyme.features.waypointer.dungeon.DungeonSoundHook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands sound packets to the dungeon route listener. See {@link DungeonSoundHook}. */
@Mixin(ClientPacketListener.class)
public abstract class WaypointerSoundMixin {
    @Inject(method = "handleSoundEvent", at = @At("HEAD"))
    private void waypointer$onSound(ClientboundSoundPacket packet, CallbackInfo info) {
        // Vanilla handlers are entered first on the network thread and then again on the client
        // thread after rescheduling. This check keeps only the client-thread pass, so each packet
        // reaches the hook once and on the game thread.
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        // value() unwraps the packet's sound holder to its SoundEvent. Pitch and coordinates are
        // passed exactly as the packet carries them.
        DungeonSoundHook.onSoundPacket(packet.getSound().value(), packet.getPitch(), packet.getX(), packet.getY(), packet.getZ());
    }
}
