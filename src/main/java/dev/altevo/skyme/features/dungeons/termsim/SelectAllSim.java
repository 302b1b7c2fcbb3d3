/*
 * Runs a selection puzzle: a random dye colour is chosen, and the grid is filled with a mix of
 * items of that colour and of other colours. The player must click every item of the chosen
 * colour. getPossibleItems defines what counts as a match and is used both to fill the grid and to
 * judge clicks. A clicked match is marked with an enchantment glint, and the terminal completes
 * once no unmarked match remains.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SelectAllSim extends TermSimScreen {
    private final DyeColor color;

    public SelectAllSim() {
        this(DyeColor.values()[ThreadLocalRandom.current().nextInt(DyeColor.values().length)]);
    }

    private SelectAllSim(DyeColor color) {
        // The title spells LIGHT_GRAY as SILVER and turns underscores into spaces, so LIGHT_BLUE
        // reads "LIGHT BLUE".
        super("Select all the " + color.name().replace("LIGHT_GRAY", "SILVER").replace("_", " ") + " items!", TerminalType.SELECT.windowSize);
        this.color = color;
    }

    @Override
    protected void create() {
        List<Integer> possible = new ArrayList<>();
        // There are 28 candidate slots: rows 1 to 4, columns 1 to 7.
        for (int row = 1; row <= 4; row++) {
            for (int column = 1; column <= 7; column++) {
                possible.add(row * 9 + column);
            }
        }
        // This slot always holds a matching item, so there is at least one to select.
        int targetIndex = possible.get(ThreadLocalRandom.current().nextInt(possible.size()));
        setSlots(slot -> {
            int row = slot.index / 9;
            int column = slot.index % 9;
            if (row < 1 || row > 4 || column < 1 || column > 7) {
                return blackPane();
            }
            ItemStack stack = new ItemStack(random(getPossibleItems(color)));
            // Every slot other than the target holds a match with a 25% chance; otherwise it gets
            // an item of a colour drawn from the remaining colours.
            if (slot.index != targetIndex && !(Math.random() > 0.75)) {
                List<DyeColor> other = new ArrayList<>(List.of(DyeColor.values()));
                other.remove(color);
                return new ItemStack(random(getPossibleItems(other.get(ThreadLocalRandom.current().nextInt(other.size())))));
            }
            return stack;
        });
    }

    private static Item random(List<Item> list) {
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    private static Item byName(String name) {
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", name));
    }

    /**
     * Returns four items per colour, looked up by their minecraft identifiers; four colours use a
     * natural dye item instead of a _dye item.
     */
    public static List<Item> getPossibleItems(DyeColor color) {
        String name = color.name().toLowerCase(Locale.ROOT);
        Item dyeItem = switch (color) {
            case WHITE -> Items.BONE_MEAL;
            case BLUE -> Items.LAPIS_LAZULI;
            case BLACK -> Items.INK_SAC;
            case BROWN -> Items.COCOA_BEANS;
            default -> byName(name + "_dye");
        };
        return List.of(
            byName(name + "_stained_glass"),
            byName(name + "_wool"),
            byName(name + "_concrete"),
            dyeItem
        );
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        List<Item> possible = getPossibleItems(color);
        if (!possible.contains(slot.getItem().getItem())) {
            SkyMe.message(Component.literal("§cThat item is not: " + color.name().toUpperCase(Locale.ROOT) + "!"));
            return;
        }
        // A glint marks an item already selected; clicking it again only prints a message.
        if (hasGlint(slot.getItem())) {
            SkyMe.message(Component.literal("§cAlready selected!"));
            return;
        }

        ItemStack stack = slot.getItem();
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        setSlot(slot, stack);
        // Completes once no slot holds a matching item that still lacks the glint.
        if (guiInventorySlots().stream().noneMatch(candidate -> !hasGlint(candidate.getItem()) && possible.contains(candidate.getItem().getItem()))) {
            onComplete(TerminalType.SELECT);
        }
        super.slotClick(slot, button);
    }

    /**
     * Checks only that the component is set, not whether it is true or false.
     */
    static boolean hasGlint(ItemStack stack) {
        return stack.getComponents().get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE) != null;
    }

    public DyeColor colorForTesting() {
        return this.color;
    }
}
