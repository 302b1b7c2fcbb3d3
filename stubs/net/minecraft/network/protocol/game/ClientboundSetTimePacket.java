// Stand-in for Minecraft's ClientboundSetTimePacket (game not available here): the world's game time and time of day.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTimePacket(long gameTime, long dayTime, boolean tickDayTime) implements Packet<ClientGamePacketListener> {
}
