/*
 * Captures the player's block before a server position packet is applied and the block after it,
 * then fires DungeonsWorldEvents.TELEPORT with both. The two hooks on handleMovePlayer share one
 * field added to the packet listener, so the HEAD hook must run before the RETURN hook for the
 * same packet.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A server position packet moves the player: fires {@link DungeonsWorldEvents#TELEPORT} with the block before and after. */
@Mixin(ClientPacketListener.class)
public abstract class DungeonsTeleportMixin {
    /**
     * Holds the block from the HEAD of the latest handleMovePlayer; it is null when no player
     * existed then, and listeners receive that null as the start.
     */
    @Unique
    private @Nullable BlockPos skyme$teleportFrom;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void skyme$beforeTeleport(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        var player = Minecraft.getInstance().player;
        skyme$teleportFrom = player == null ? null : player.blockPosition();
    }

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void skyme$afterTeleport(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        var player = Minecraft.getInstance().player;
        // The event fires for every position packet that completes, even when from and to are the
        // same block.
        if (player == null) return;
        BlockPos from = skyme$teleportFrom;
        BlockPos to = player.blockPosition();
        DungeonsUtil.safe("teleport", () -> DungeonsWorldEvents.TELEPORT.invoker().onTeleport(from, to));
    }
}
