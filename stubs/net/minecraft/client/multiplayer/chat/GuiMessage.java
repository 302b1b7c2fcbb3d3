// Stand-in for the game's chat message entry (game not available here): the message text, when it was added, where it came from and its tag.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

public record GuiMessage(int addedTime, Component content, @Nullable MessageSignature signature, GuiMessageSource source,
        @Nullable GuiMessageTag tag) {

    /** One displayed line of a message, with the message it belongs to. */
    public record Line(GuiMessage parent, int addedTime, FormattedCharSequence content, @Nullable GuiMessageTag tag, boolean endOfEntry) {
    }
}
