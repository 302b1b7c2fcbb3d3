/*
 * Pairs a label with a corner, and offers shortcuts for the common case of one top-left label.
 */
package dev.altevo.skyme.util.container;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A short label drawn over one slot, at one of its corners. */
public record SlotText(Component text, Position position) {
    public enum Position {
        TOP_LEFT,
        BOTTOM_RIGHT
    }

    public static SlotText topLeft(Component text) {
        return new SlotText(text, Position.TOP_LEFT);
    }

    /**
     * Returns an immutable one-element list.
     */
    public static List<SlotText> topLeftList(Component text) {
        return List.of(topLeft(text));
    }
}
