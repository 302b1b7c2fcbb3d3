// Stand-in for Fabric API's packet sender (library not available here): handed to connection listeners; nothing here sends packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
