// Stand-in for the game's connecting screen (game not available here): no server can be joined here, so starting a connection returns to the given screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.translatable("connect.connecting"));
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay,
            @Nullable TransferState transferState) {
        minecraft.gui.setScreen(parent);
    }
}
