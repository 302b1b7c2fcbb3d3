// Stand-in for the game's narration output (game not available here): receives what an element says to the narrator.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    default void add(NarratedElementType type, String text) {
        add(type, Component.literal(text));
    }
}
