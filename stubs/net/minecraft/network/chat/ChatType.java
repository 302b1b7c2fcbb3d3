// Stand-in for the game's ChatType (game not available here): the chat and narration decorations of one kind of player message.
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;

public record ChatType(ChatTypeDecoration chat, ChatTypeDecoration narration) {
    /** A chat type together with the sender's name and the optional target's name. */
    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
        public Component decorate(Component content) {
            return chatType.value().chat().decorate(content, this);
        }
    }
}
