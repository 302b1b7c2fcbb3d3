/*
 * Labels a potion with its level in aqua, read from the potion_level integer in the item's custom
 * data.
 */
package dev.altevo.skyme.features.inventory.slottext.adders;

import dev.altevo.skyme.features.inventory.slottext.SlotTextAdder;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A SkyBlock potion's level, from its {@code potion_level} data. */
public final class PotionLevelAdder extends SlotTextAdder {
	public PotionLevelAdder() {
		super(new ConfigInformation("potionLevel"));
	}

	@Override
	public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		// A missing key reads as 0, so items that are not potions fail the level check and get no
		// label; a stored level of 3 is drawn as "3".
		int level = data.getIntOr("potion_level", 0);
		if (level <= 0) return List.of();
		return SlotText.topLeftList(Component.literal(String.valueOf(level)).withStyle(ChatFormatting.AQUA));
	}
}
