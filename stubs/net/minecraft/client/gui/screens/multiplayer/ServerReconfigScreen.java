// Stand-in for the game's "reconfiguring" screen (game not available here): shown while the server reconfigures the connection it keeps.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerReconfigScreen extends Screen {
    private final Connection connection;

    public ServerReconfigScreen(Component title, Connection connection) {
        super(title);
        this.connection = connection;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
