// Stand-in for Minecraft's ClientboundSetTitleTextPacket (game not available here): the big title text the server shows.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
