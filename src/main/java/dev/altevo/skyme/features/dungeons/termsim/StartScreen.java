/*
 * Builds the simulator's three-row picker menu and routes clicks to terminal simulators, passing
 * on the ping the screen inherits. create fills every slot through setSlots, and slotClick maps a
 * clicked index back the same way.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The simulator's picker: one slot per terminal and one for a random terminal. A click opens that
 * terminal with the same ping.
 */
public final class StartScreen extends TermSimScreen {
    /** Slot of each terminal, in {@link TerminalType} order, then the random one. */
    private static final int[] SLOTS = {10, 11, 12, 14, 15, 16};
    private static final int RANDOM_SLOT = 22;

    public StartScreen() {
        super("Terminal Simulator", 27);
    }

    @Override
    protected void create() {
        setSlots(slot -> {
            // The random slot is checked first so it never falls through to the black-pane
            // default.
            if (slot.index == RANDOM_SLOT) return named(new ItemStack(Items.STAINED_GLASS_PANE.pick(DyeColor.LIME)), "§aRandom terminal");
            for (int i = 0; i < SLOTS.length; i++) {
                if (slot.index == SLOTS[i]) {
                    // Entry i of SLOTS pairs with TerminalType.values()[i], so the array and the
                    // enum order must stay aligned.
                    TerminalType type = TerminalType.values()[i];
                    return named(new ItemStack(Items.STAINED_GLASS_PANE.pick(DyeColor.WHITE)), "§e" + type.termName);
                }
            }
            // Every slot that is neither in SLOTS nor RANDOM_SLOT is filler.
            return blackPane();
        });
    }

    private static ItemStack named(ItemStack stack, String name) {
        // Sets the name on the given stack and returns that same stack, so calls can be nested.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        if (slot.index == RANDOM_SLOT) {
            TerminalSimulator.openRandomTerminal(ping);
            return;
        }
        // Clicks on filler slots match nothing and are ignored.
        for (int i = 0; i < SLOTS.length; i++) {
            if (slot.index == SLOTS[i]) {
                TerminalSimulator.simulator(TerminalType.values()[i]).open(ping);
                return;
            }
        }
    }
}
