package dev.altevo.skyme.util.container;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A solver that labels slots of its container. */
public interface SlotTextAdder {
    /** The labels for one slot ({@code slotId} is its index); empty for none. */
    List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId);
}
