// Stand-in for the game's PlainTextContents (game not available here): literal text of a component.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    // Empty text holds no chunk to visit (the mod's formatted-text readers expect a message's empty root to add nothing).
    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return text().isEmpty() ? Optional.empty() : consumer.accept(text());
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return text().isEmpty() ? Optional.empty() : consumer.accept(style, text());
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }
}
