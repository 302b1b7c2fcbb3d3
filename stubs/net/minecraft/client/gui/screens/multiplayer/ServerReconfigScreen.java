// Stand-in for the game's "reconfiguring" screen (game not available here): shown while the server reconfigures the connection it keeps; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerReconfigScreen extends Screen implements dev.altevo.skyme.mixin.misc.hudqol.HudQolServerReconfigScreenAccessor {
    private final Connection connection;

    public ServerReconfigScreen(Component title, Connection connection) {
        super(title);
        this.connection = connection;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public Connection skyme$getConnection() {
        return connection;
    }
}
