// Stand-in for the game's chat message tag (game not available here): the indicator colour and text shown beside a chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public record GuiMessageTag(int indicatorColor, @Nullable Component text, @Nullable String logTag) {
}
