// Stand-in for Minecraft's ClientboundContainerClosePacket (game not available here): the server closes an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
}
