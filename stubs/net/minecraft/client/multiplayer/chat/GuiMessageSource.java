// Stand-in for the game's GuiMessageSource (game not available here): where a chat message came from.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource {
    SYSTEM_SERVER, SYSTEM_CLIENT, PLAYER;
}
