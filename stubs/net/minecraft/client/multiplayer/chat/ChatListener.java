// Stand-in for the game's chat message handler (game not available here): shows incoming system and player messages in the chat HUD (or the action bar).
package net.minecraft.client.multiplayer.chat;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) minecraft.gui.hud.setOverlayMessage(message, false);
        else minecraft.gui.hud.getChat().addMessage(message);
    }

    public void handlePlayerChatMessage(PlayerChatMessage message, GameProfile sender, ChatType.Bound boundChatType) {
        // The message is shown at once. The game may queue it behind the chat delay, check its
        // signature and hide it when it comes from a blocked player.
        minecraft.gui.hud.getChat().addMessage(boundChatType.decorate(message.decoratedContent()));
    }

    protected UUID guessChatUUID(Component message) {
        return new UUID(0L, 0L);
    }
}
