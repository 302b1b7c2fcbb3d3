// Stand-in for the game's common connection handler (game not available here): answers the server's pings; keeps the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundPingPacket;

public abstract class ClientCommonPacketListenerImpl {
    protected final Connection connection;

    protected ClientCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void handlePing(ClientboundPingPacket packet) {
    }
}
