// Stand-in for Minecraft's ClientboundSetEntityLinkPacket (game not available here): an entity leashed to another (dest 0 = unleashed).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityLinkPacket implements Packet<ClientGamePacketListener> {
    private final int sourceId;
    private final int destId;

    public ClientboundSetEntityLinkPacket(int sourceId, int destId) {
        this.sourceId = sourceId;
        this.destId = destId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getDestId() {
        return destId;
    }
}
