// Stand-in for the game's text collector (game not available here): takes text lines to draw at a place; scrolling text is taken as one line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public interface ActiveTextCollector {
    void accept(int x, int y, FormattedCharSequence text);

    default void accept(int x, int y, Component text) {
        accept(x, y, text.getVisualOrderText());
    }

    default void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom) {
        accept(left, top, text);
    }

    default void acceptScrollingWithDefaultCenter(Component text, int left, int right, int top, int bottom) {
        acceptScrolling(text, (left + right) / 2, left, right, top, bottom);
    }
}
