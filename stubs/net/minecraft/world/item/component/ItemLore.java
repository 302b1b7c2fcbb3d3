// Stand-in for the game's ItemLore (game not available here): the lore lines of an item stack.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    private static final Style LORE_STYLE = Style.EMPTY.withColor(ChatFormatting.DARK_PURPLE).withItalic(true);

    /** Each styled line is the line itself (its parts kept at the top) with its style over the default lore style (dark purple, italic). */
    public ItemLore(List<Component> lines) {
        this(List.copyOf(lines), lines.stream().map(line -> (Component) line.copy().setStyle(line.getStyle().applyTo(LORE_STYLE))).toList());
    }
}
