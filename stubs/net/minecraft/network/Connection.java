// Stand-in for Minecraft's Connection (game not available here): the network connection to a server; here it stays open until disconnected.
package net.minecraft.network;

public class Connection {
    private boolean connected = true;

    public boolean isConnected() {
        return connected;
    }

    /**
     * Empty here; the game's connection also ticks its packet listener.
     */
    public void tick() {
    }

    public void handleDisconnection() {
        connected = false;
    }
}
