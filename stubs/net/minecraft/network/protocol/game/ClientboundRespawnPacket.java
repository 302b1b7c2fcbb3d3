// Stand-in for Minecraft's ClientboundRespawnPacket (game not available here): the player respawns or moves to another world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRespawnPacket() implements Packet<ClientGamePacketListener> {
}
