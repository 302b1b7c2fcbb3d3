// Stand-in for Minecraft's ClientboundPlayerPositionPacket (game not available here): the server moves (teleports) the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ClientboundPlayerPositionPacket(int id, Vec3 position, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
}
