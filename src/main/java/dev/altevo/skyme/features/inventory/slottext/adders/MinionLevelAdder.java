/*
 * Labels a minion with its tier in aqua, taken from the digits after "_GENERATOR_" at the end of
 * the item id. An id without that ending, an empty one included, matches nothing and gets no
 * label.
 */
package dev.altevo.skyme.features.inventory.slottext.adders;

import dev.altevo.skyme.features.inventory.slottext.SlotTextAdder;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A minion's tier, read from its id ("COBBLESTONE_GENERATOR_11"). */
public final class MinionLevelAdder extends SlotTextAdder {
	private static final Pattern TIER = Pattern.compile("_GENERATOR_(\\d+)$");

	public MinionLevelAdder() {
		super(new ConfigInformation("minionLevel"));
	}

	@Override
	public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		Matcher matcher = TIER.matcher(ItemsItemUtils.getItemId(stack));
		// Because the pattern is anchored with $, "COBBLESTONE_GENERATOR_11" gives "11" while
		// "X_GENERATOR_11_A" gives nothing.
		if (!matcher.find()) return List.of();
		return SlotText.topLeftList(Component.literal(matcher.group(1)).withStyle(ChatFormatting.AQUA));
	}
}
