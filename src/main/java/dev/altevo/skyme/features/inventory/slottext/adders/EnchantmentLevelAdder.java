/*
 * Labels an enchanted book with its level in green when the item's custom data holds exactly one
 * enchantment. Books with no enchantment, with several, or with a level of zero or below get no
 * label. The level is read under the enchantment's own key, and the enchantment's name is not
 * shown.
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

/** The level of an enchanted book holding a single enchantment. */
public final class EnchantmentLevelAdder extends SlotTextAdder {
	public EnchantmentLevelAdder() {
		super(new ConfigInformation("enchantmentLevel"));
	}

	@Override
	public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		if (!"ENCHANTED_BOOK".equals(data.getStringOr("id", ""))) return List.of();
		CompoundTag enchantments = data.getCompoundOrEmpty("enchantments");
		// With two or more enchantments, one number cannot stand for the whole book.
		if (enchantments.size() != 1) return List.of();
		String name = enchantments.keySet().iterator().next();
		int level = enchantments.getIntOr(name, 0);
		if (level <= 0) return List.of();
		return SlotText.topLeftList(Component.literal(String.valueOf(level)).withStyle(ChatFormatting.GREEN));
	}
}
