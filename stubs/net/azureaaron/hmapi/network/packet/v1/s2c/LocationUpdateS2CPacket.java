// Stand-in for the Hypixel mod API (library not available here): the server's location update (server, type, lobby, mode, map).
package net.azureaaron.hmapi.network.packet.v1.s2c;

import java.util.Optional;

import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;

public record LocationUpdateS2CPacket(String serverName, Optional<String> serverType, Optional<String> lobbyName,
        Optional<String> mode, Optional<String> map) implements HypixelS2CPacket {
    public static final String ID = "hypixel:location";
}
