// Stand-in for Minecraft's ClientboundTickingStatePacket (game not available here): the server's tick rate and whether it is frozen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTickingStatePacket(float tickRate, boolean isFrozen) implements Packet<ClientGamePacketListener> {
}
