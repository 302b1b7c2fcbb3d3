/*
 * Filters and orders the game's key mappings for a searchable keybind list, comparing each mapping
 * by its translated name and translated key text. filter builds a per-mapping predicate from a
 * text query, a display mode and an optional pressed key. SortOrder supplies the matching
 * comparator. showsAll reports when none of these settings narrows or reorders the list.
 */
package dev.altevo.skyme.features.misc.keybindsearch;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class KeybindSearch {
	private KeybindSearch() {}

	public static boolean enabled() {
		return SkyMeConfigManager.get().misc.keybindSearch;
	}

	public enum DisplayMode {
		ALL,
		NONE,
		CONFLICTING;

		/**
		 * NONE keeps only unbound mappings. CONFLICTING keeps mappings whose key is shared with
		 * another bound mapping.
		 */
		boolean test(KeyMapping mapping) {
			return switch (this) {
				case ALL -> true;
				case NONE -> mapping.isUnbound();
				case CONFLICTING -> conflicting(mapping);
			};
		}
	}

	public enum SortOrder {
		NONE("None"),
		AZ("A->Z"),
		ZA("Z->A"),
		KEY_AZ("Key A->Z"),
		KEY_ZA("Key Z->A");

		final String label;

		SortOrder(String label) {
			this.label = label;
		}

		/**
		 * Wraps around to the first constant, so KEY_ZA (ordinal 4) goes back to NONE because (4 +
		 * 1) % 5 = 0.
		 */
		public SortOrder cycle() {
			return values()[(ordinal() + 1) % values().length];
		}

		public Component display() {
			return Component.translatable("skyme.keybindSearch.sort", label);
		}

		/**
		 * Key orders break ties by name. KEY_ZA reverses both parts, so two mappings on the same
		 * key also run Z to A by name. NONE treats every pair as equal, so a stable sort keeps the
		 * incoming order.
		 */
		public Comparator<KeyMapping> comparator() {
			var az = Comparator.<KeyMapping, String>comparing(KeybindSearch::name);
			var key = Comparator.<KeyMapping, String>comparing(KeybindSearch::keyName);
			return switch (this) {
				case NONE -> (a, b) -> 0;
				case AZ -> az;
				case ZA -> az.reversed();
				case KEY_AZ -> key.thenComparing(az);
				case KEY_ZA -> key.reversed().thenComparing(az.reversed());
			};
		}
	}

	static String name(KeyMapping mapping) {
		return Component.translatable(mapping.getName()).getString();
	}

	static String keyName(KeyMapping mapping) {
		return mapping.getTranslatedKeyMessage().getString();
	}

	static boolean conflicting(KeyMapping mapping) {
		// Mappings are matched by raw key code. Comparing names skips the mapping itself, and
		// unbound mappings are never counted as a conflict.
		int key = KeyMappingHelper.getBoundKeyOf(mapping).getValue();
		for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
			if (!other.getName().equals(mapping.getName())
					&& !other.isUnbound()
					&& KeyMappingHelper.getBoundKeyOf(other).getValue() == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only in the default state: empty query, ALL, NONE and no pressed key, where the list
	 * needs neither filtering nor sorting.
	 */
	public static boolean showsAll(String query, DisplayMode display, SortOrder sort, InputConstants.@Nullable Key pressed) {
		return query.isEmpty() && display == DisplayMode.ALL && sort == SortOrder.NONE && pressed == null;
	}

	// Every whitespace-separated token must match (AND), case-insensitive. A bound-key
	// query shows all keys mapped to that key, including any conflicts.
	public static Predicate<KeyMapping> filter(String query, DisplayMode display, InputConstants.@Nullable Key pressed) {
		// Example: "  Key:W  move" becomes ["key:w", "move"]. A blank query becomes [""], which
		// the empty-token check skips, so every mapping passes the text stage.
		var tokens = List.of(query.trim().toLowerCase(Locale.ROOT).split("\\s+"));
		return mapping -> {
			if (!display.test(mapping)) return false;
			// A pressed key keeps only bound mappings whose whole bound Key equals it, so every
			// mapping on that key appears, conflicts included.
			if (pressed != null && (mapping.isUnbound() || !KeyMappingHelper.getBoundKeyOf(mapping).equals(pressed))) {
				return false;
			}
			for (String token : tokens) {
				if (token.isEmpty()) continue;
				// Strips the 4-character "key:" prefix. A bare "key:" matches every bound mapping,
				// since any string contains "", while unbound mappings never pass.
				if (token.startsWith("key:")) {
					if (mapping.isUnbound()
							|| !keyName(mapping).toLowerCase(Locale.ROOT).contains(token.substring(4))) {
						return false;
					}
				} else if (token.startsWith("category:")) {
					// Strips the 9-character "category:" prefix and matches it against the
					// category label only, not the mapping name.
					if (!mapping.getCategory().label().getString().toLowerCase(Locale.ROOT)
							.contains(token.substring(9))) {
						return false;
					}
				} else if (name(mapping).toLowerCase(Locale.ROOT).contains(token)
						|| mapping.getCategory().label().getString().toLowerCase(Locale.ROOT).contains(token)) {
					// plain tokens match name or category
				} else {
					return false;
				}
			}
			return true;
		};
	}
}
