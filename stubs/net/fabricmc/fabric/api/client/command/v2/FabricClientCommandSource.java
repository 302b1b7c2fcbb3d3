// Stand-in for Fabric API's client command source (library not available here): what a client command runs as — feedback goes to the chat HUD.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource extends SharedSuggestionProvider {
    void sendFeedback(Component message);

    void sendError(Component message);

    LocalPlayer getPlayer();
}
