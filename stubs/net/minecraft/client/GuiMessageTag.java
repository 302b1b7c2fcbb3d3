// Stand-in for the game's chat message tag (game not available here): the indicator colour and text shown beside a chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public record GuiMessageTag(int indicatorColor, @Nullable Component text, @Nullable String logTag) {
    private static final GuiMessageTag SYSTEM_SINGLE_PLAYER = new GuiMessageTag(0xC0C0C0, null, "Single player");

    /** The tag of messages the client itself shows. */
    public static GuiMessageTag systemSinglePlayer() {
        return SYSTEM_SINGLE_PLAYER;
    }
}
