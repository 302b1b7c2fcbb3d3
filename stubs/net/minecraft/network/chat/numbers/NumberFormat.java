// Stand-in for the game's scoreboard NumberFormat (game not available here): turns a score into display text.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

public interface NumberFormat {
    MutableComponent format(int value);
}
