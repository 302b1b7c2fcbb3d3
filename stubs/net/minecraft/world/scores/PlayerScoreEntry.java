// Stand-in for Minecraft's PlayerScoreEntry (game not available here): one holder's score in an objective, with its optional display text and format.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormatOverride) {
    /** Holders whose name starts with # are not shown. */
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public MutableComponent formatValue(NumberFormat format) {
        return (numberFormatOverride != null ? numberFormatOverride : format).format(value);
    }
}
