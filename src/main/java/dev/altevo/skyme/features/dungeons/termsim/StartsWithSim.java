/*
 * Simulates the starts-with terminal. A random letter is fixed at construction, create fills the
 * middle 3 by 7 area with vanilla items, and each click on a correct item marks it with a glint.
 * The letter is always the first letter of an ITEMS id, so the matching pool is never empty. When
 * no matching, unmarked item remains, onComplete fires for this terminal type.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The title names a letter, and the player must click every item whose name starts with it. An
 * enchantment glint marks a selected item.
 */
public final class StartsWithSim extends TermSimScreen {
    /** Items to draw from, by id; their names start with many different letters. */
    private static final List<String> ITEMS = List.of(
            "apple", "arrow", "anvil", "bone", "book", "bread", "bucket", "cactus", "carrot", "clock", "compass",
            "diamond", "dirt", "egg", "emerald", "feather", "flint", "glass", "gold_ingot", "gravel", "hopper",
            "iron_ingot", "ladder", "lever", "melon", "paper", "potato", "pumpkin", "redstone", "saddle", "sand",
            "snowball", "stick", "stone", "string", "sugar", "torch", "wheat");

    private final char letter;

    public StartsWithSim() {
        this(randomLetter());
    }

    private StartsWithSim(char letter) {
        super(TerminalType.STARTS_WITH.termName + " '" + Character.toUpperCase(letter) + "'?", TerminalType.STARTS_WITH.windowSize);
        this.letter = letter;
    }

    private static char randomLetter() {
        // Drawing an item rather than a letter weights each letter by how many ids start with it.
        return ITEMS.get(ThreadLocalRandom.current().nextInt(ITEMS.size())).charAt(0);
    }

    private static Item byName(String name) {
        // Looks the item up in the registry under the minecraft namespace.
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", name));
    }

    private boolean matches(ItemStack stack) {
        if (stack.isEmpty()) return false;
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // An item outside ITEMS never matches, even if its id starts with the letter.
        return ITEMS.contains(path) && path.charAt(0) == letter;
    }

    @Override
    protected void create() {
        List<String> matching = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String id : ITEMS) (id.charAt(0) == letter ? matching : others).add(id);
        // One slot of rows 1-3, columns 1-7 always holds a matching item.
        int target = (1 + ThreadLocalRandom.current().nextInt(3)) * 9 + 1 + ThreadLocalRandom.current().nextInt(7);
        setSlots(slot -> {
            int row = slot.index / 9;
            int column = slot.index % 9;
            // Row 0, rows from 4 on, and the edge columns are filler.
            if (row < 1 || row > 3 || column < 1 || column > 7) return blackPane();
            // Apart from the target, each slot matches with a 30% chance, so the number of items
            // to find varies from round to round.
            boolean match = slot.index == target || ThreadLocalRandom.current().nextDouble() < 0.3;
            List<String> pool = match ? matching : others;
            return new ItemStack(byName(pool.get(ThreadLocalRandom.current().nextInt(pool.size()))));
        });
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        ItemStack stack = slot.getItem();
        // The clicked item is checked first, then whether it already glints, so each correct item
        // is accepted only once.
        if (!matches(stack)) {
            SkyMe.message(Component.literal("§cThat item does not start with: " + Character.toUpperCase(letter) + "!"));
            return;
        }
        if (SelectAllSim.hasGlint(stack)) {
            SkyMe.message(Component.literal("§cAlready selected!"));
            return;
        }
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        setSlot(slot, stack);
        // Completion is judged over the whole GUI inventory after this click's glint is in place.
        if (guiInventorySlots().stream().noneMatch(candidate -> matches(candidate.getItem()) && !SelectAllSim.hasGlint(candidate.getItem()))) {
            onComplete(TerminalType.STARTS_WITH);
        }
        // Only accepted clicks reach this point; wrong or repeated ones return above.
        super.slotClick(slot, button);
    }

}
