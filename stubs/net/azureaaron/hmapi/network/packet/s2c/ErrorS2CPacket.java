// Stand-in for the Hypixel mod API (library not available here): the server's error answer to a request, naming the request's packet id.
package net.azureaaron.hmapi.network.packet.s2c;

public record ErrorS2CPacket(String id, String reason) implements HypixelS2CPacket {
}
