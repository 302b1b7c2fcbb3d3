/*
 * Watches sound packets from the server while in dungeons. Each sound's path and position go to
 * the secret route recorder first, and then the secret chime decides whether the packet is dropped
 * before vanilla plays it. Both calls run through DungeonsUtil.safe under their own labels, and
 * only the chime's answer can cancel.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.secrets.SecretChime;
import dev.altevo.skyme.features.dungeons.secrets.routes.SecretRoutes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands dungeon sounds to the route recorder and drops the chest/lever sounds the secret chime mutes. */
@Mixin(ClientPacketListener.class)
public abstract class DungeonsSoundMixin {
    @Inject(method = "handleSoundEvent", at = @At("HEAD"), cancellable = true)
    private void skyme$dungeonSound(ClientboundSoundPacket packet, CallbackInfo ci) {
        // Packet handlers are entered on the network thread and again on the client thread; this
        // check keeps the work to the client-thread pass, so each sound is handled once.
        if (!Minecraft.getInstance().isSameThread() || !DungeonsUtil.isInDungeons()) return;
        String key = packet.getSound().value().location().getPath();
        Vec3 pos = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        DungeonsUtil.safe("secret route sound", () -> SecretRoutes.onPlaySound(key, pos));
        // A lambda cannot assign a local, so this one-element array carries the answer out. It
        // stays false unless the lambda finishes its assignment, and the route call above has
        // already recorded even the sounds that get muted.
        boolean[] mute = {false};
        DungeonsUtil.safe("secret chime mute", () -> mute[0] = SecretChime.shouldMute(key, packet.getVolume(), packet.getPitch()));
        if (mute[0]) ci.cancel();
    }
}
