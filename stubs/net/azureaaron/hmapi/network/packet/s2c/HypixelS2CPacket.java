// Stand-in for the Hypixel mod API (library not available here): a packet the Hypixel server sends to the client.
package net.azureaaron.hmapi.network.packet.s2c;

public interface HypixelS2CPacket {
}
