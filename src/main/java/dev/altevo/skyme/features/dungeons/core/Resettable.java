package dev.altevo.skyme.features.dungeons.core;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Run {@link #reset()} on every join — the one world-entry recall point. */
public interface Resettable extends ClientPlayConnectionEvents.Join {

    void reset();

    /**
     * Implementers still have to be registered on ClientPlayConnectionEvents.JOIN; this default
     * only forwards the join to reset.
     */
    @Override
    default void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client) {
        reset();
    }
}
