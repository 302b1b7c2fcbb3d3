// Stand-in for Minecraft's ClientGamePacketListener (game not available here): the client side that receives game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
