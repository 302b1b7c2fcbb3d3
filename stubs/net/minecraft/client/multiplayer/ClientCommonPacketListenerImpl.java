// Stand-in for the game's common connection handler (game not available here): answers the server's pings; keeps the connection and the packets sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundPingPacket;

public abstract class ClientCommonPacketListenerImpl {
    protected final Connection connection;
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    protected ClientCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** Sends a packet to the server; no server is connected here, so the packets are kept in `sentPackets`. */
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Does nothing in this stub; the game answers with a pong packet carrying the ping's id.
     */
    public void handlePing(ClientboundPingPacket packet) {
    }
}
