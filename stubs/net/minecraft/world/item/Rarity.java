// Stand-in for the game's item Rarity (game not available here): the vanilla rarity tiers and their name colours.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }
}
