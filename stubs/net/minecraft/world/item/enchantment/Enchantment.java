// Stand-in for the game's Enchantment (game not available here): an enchantment's description and maximum level.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public record Enchantment(Component description, int maxLevel, boolean curse) {
    public int getMaxLevel() {
        return maxLevel;
    }

    /** The name with the level as a roman numeral (none for a one-level enchantment); curses are red, others gray. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment value = enchantment.value();
        // Curse status here comes from the record's flag, whereas the game checks the holder
        // against the curse enchantment tag.
        MutableComponent name = value.description().copy().withStyle(value.curse() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || value.getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
