// Stand-in for Fabric API's hooks on sending and receiving chat (library not available here): runs the message events in the order the game meets them.
package net.fabricmc.fabric.impl.client.message;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.chat.Component;

public final class ClientMessageHooks {
    private ClientMessageHooks() {
    }

    /** A game message arrives: null if a listener hid it, else the message as listeners changed it (already announced to GAME). */
    public static Component receiveGame(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowGame(message, overlay)) {
            ClientReceiveMessageEvents.GAME_CANCELED.invoker().onGameCanceled(message, overlay);
            return null;
        }
        Component modified = ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyGame(message, overlay);
        ClientReceiveMessageEvents.GAME.invoker().onGame(modified, overlay);
        return modified;
    }

    /** The player sends a command (without its slash): null if a listener stopped it, else the command to send. */
    public static String sendCommand(String command) {
        // When ALLOW_COMMAND refuses, nothing more runs here, while Fabric API then runs
        // COMMAND_CANCELED.
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowCommand(command)) return null;
        String modified = ClientSendMessageEvents.MODIFY_COMMAND.invoker().modifyCommand(command);
        ClientSendMessageEvents.COMMAND.invoker().onCommand(modified);
        return modified;
    }

    /** The player sends a chat line: null if a listener stopped it, else the line to send. */
    public static String sendChat(String message) {
        // Only ALLOW_CHAT runs here; Fabric API also runs MODIFY_CHAT and CHAT on an allowed line,
        // and CHAT_CANCELED on a refused one.
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowChat(message)) return null;
        return message;
    }
}
