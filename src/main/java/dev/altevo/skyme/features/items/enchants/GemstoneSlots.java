/*
 * Reads the gems compound from an item's custom data into an ordered list of slots. Slot names
 * come first from unlocked_slots, then from the remaining keys, with duplicates removed and that
 * order kept. The trailing index is cut from each name to give the slot type. The quality value,
 * either plain or inside a compound, decides whether the slot is empty or filled.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The gemstone slots an item's data records ({@code gems}: {@code RUBY_0 -> FINE} or a compound
 * with {@code quality}, {@code COMBAT_0_gem -> SAPPHIRE} for the gem in a universal slot, and
 * {@code unlocked_slots}), in the order the data lists them.
 */
public final class GemstoneSlots {
	/**
	 * Ordered lowest to highest, so a quality's index plus one gives its level.
	 */
	private static final List<String> QUALITIES = List.of("ROUGH", "FLAWED", "FINE", "FLAWLESS", "PERFECT");
	/** The slot types that take any gem of their group; the gem sits under {@code <slot>_gem}. */
	private static final Set<String> GROUP_SLOTS = Set.of("COMBAT", "OFFENSIVE", "DEFENSIVE", "MINING", "UNIVERSAL", "CHISEL");

	private GemstoneSlots() {
	}

	/** The item's slots, or null when it has no gemstone data. */
	public static @Nullable List<Slot> of(ItemStack stack) {
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		if (!data.contains("gems")) return null;
		CompoundTag gems = data.getCompoundOrEmpty("gems");
		Set<String> names = new LinkedHashSet<>();
		for (Tag tag : gems.getListOrEmpty("unlocked_slots")) {
			tag.asString().ifPresent(names::add);
		}
		for (String key : gems.keySet()) {
			// Skips the list itself and the gem-name entries of group slots, which describe a slot
			// rather than being one.
			if (!key.equals("unlocked_slots") && !key.endsWith("_gem")) names.add(key);
		}
		List<Slot> slots = new ArrayList<>();
		for (String name : names) {
			// For example, "RUBY_0" gives "RUBY" and "COMBAT_1" gives "COMBAT".
			String type = name.replaceAll("_\\d+$", "");
			String quality = gems.getString(name).orElseGet(() -> gems.getCompoundOrEmpty(name).getStringOr("quality", ""));
			// An unlocked slot with no quality recorded holds no gem.
			if (quality.isEmpty()) {
				slots.add(new Slot(type, null, State.EMPTY, 0));
				continue;
			}
			String gem = GROUP_SLOTS.contains(type) ? gems.getStringOr(name + "_gem", "") : type;
			// A gem in a typed slot that names another gem is in the wrong slot.
			State state = gems.contains(name + "_gem") && !GROUP_SLOTS.contains(type) && !gem.equals(gems.getStringOr(name + "_gem", ""))
					? State.WRONG : State.RIGHT;
			// For example, "fine" becomes level 3; a quality not in the list gives indexOf −1 and
			// so level 0.
			slots.add(new Slot(type, gem.isEmpty() ? null : gem, state, QUALITIES.indexOf(quality.toUpperCase(Locale.ROOT)) + 1));
		}
		return slots;
	}

	/** A slot's type, the gem in it (null when empty), its state, and the gem's quality level (1 rough to 5 perfect, 0 unknown). */
	public record Slot(String type, @Nullable String gem, State state, int qualityLevel) {
	}

	public enum State {
		EMPTY, LOCKED, RIGHT, WRONG
	}
}
