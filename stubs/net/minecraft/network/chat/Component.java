// Stand-in for the game's Component (game not available here): styled text made of its own contents plus sibling components.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText, Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /**
     * Copies siblings recursively here; the game's copy puts the same sibling objects into a new
     * list.
     */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    FormattedCharSequence getVisualOrderText();

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /** Every leaf of this text as its own component with the style that applies to it. */
    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    default List<Component> toFlatList(Style style) {
        List<Component> parts = new ArrayList<>();
        visit((leafStyle, text) -> {
            if (!text.isEmpty()) {
                parts.add(literal(text).withStyle(leafStyle));
            }
            return Optional.empty();
        }, style);
        return parts;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }
}
