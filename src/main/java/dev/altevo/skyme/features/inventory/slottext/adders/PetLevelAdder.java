/*
 * Labels a pet with its level in aqua, read from the "[Lvl N]" prefix of the item's displayed
 * name. The digits are shown exactly as written, without being parsed.
 */
package dev.altevo.skyme.features.inventory.slottext.adders;

import dev.altevo.skyme.features.inventory.slottext.SlotTextAdder;
import dev.altevo.skyme.util.container.SlotText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A pet's level, read from its name ("[Lvl 100] Golden Dragon"). */
public final class PetLevelAdder extends SlotTextAdder {
	private static final Pattern LEVEL = Pattern.compile("^\\[Lvl (\\d+)]");

	public PetLevelAdder() {
		super(new ConfigInformation("petLevel"));
	}

	@Override
	public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		Matcher matcher = LEVEL.matcher(stack.getHoverName().getString());
		// The prefix must start the name, and levels 100 and 200 are left unlabelled: "[Lvl 100]
		// Golden Dragon" gets nothing, while "[Lvl 57] ..." gets "57".
		if (!matcher.find() || matcher.group(1).equals("100") || matcher.group(1).equals("200")) return List.of();
		return SlotText.topLeftList(Component.literal(matcher.group(1)).withStyle(ChatFormatting.AQUA));
	}
}
