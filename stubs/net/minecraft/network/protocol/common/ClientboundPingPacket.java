// Stand-in for Minecraft's ClientboundPingPacket (game not available here): the server's ping, sent once per server tick on SkyBlock.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public class ClientboundPingPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundPingPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
