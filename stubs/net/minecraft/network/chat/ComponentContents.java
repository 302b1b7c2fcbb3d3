// Stand-in for the game's ComponentContents (game not available here): the own text of one component, without its siblings.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
