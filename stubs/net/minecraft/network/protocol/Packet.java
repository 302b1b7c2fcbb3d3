// Stand-in for Minecraft's Packet (game not available here): a network packet for a listener of type T.
package net.minecraft.network.protocol;

/**
 * Declares no methods in this stub; the game's Packet also declares how a packet is handled and
 * its packet type.
 */
public interface Packet<T> {
}
