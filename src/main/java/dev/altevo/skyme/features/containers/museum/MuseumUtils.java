/*
 * Pure string helpers for naming museum armor sets: isEquipment classifies an id by its ending,
 * and formatArmorName builds a display name from a set id with an equipment flag the caller
 * chooses.
 */
package dev.altevo.skyme.features.containers.museum;

import java.util.List;
import java.util.Locale;

/** Naming helpers for museum armor sets. */
public final class MuseumUtils {
	/** The id endings of the equipment slots (necklace, cloak, belt, gloves/bracelet). */
	private static final List<String> EQUIPMENT_SUFFIXES = List.of("NECKLACE", "CLOAK", "CAPE", "BELT", "GLOVES", "BRACELET", "GAUNTLET");

	private MuseumUtils() {
	}

	/** Whether the item id names an equipment piece rather than an armor piece. */
	public static boolean isEquipment(String id) {
		// The check ignores case, so "wither_cloak" matches "CLOAK" and returns true.
		String upper = id.toUpperCase(Locale.ROOT);
		for (String suffix : EQUIPMENT_SUFFIXES) {
			if (upper.endsWith(suffix)) return true;
		}
		return false;
	}

	/**
	 * Turns a set id such as {@code SUPERIOR_DRAGON} into "Superior Dragon Armor", or "... Equipment"
	 * when every piece of the set is equipment. A name that already ends that way is kept.
	 */
	public static String formatArmorName(String setId, boolean equipment) {
		StringBuilder name = new StringBuilder();
		// Splits on runs of underscores or spaces. Example: "SUPERIOR_DRAGON" becomes "Superior
		// Dragon", then " Armor" is appended. A leading separator yields an empty word, which the
		// next line skips.
		for (String word : setId.toLowerCase(Locale.ROOT).split("[_ ]+")) {
			if (word.isEmpty()) continue;
			if (!name.isEmpty()) name.append(' ');
			name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		String suffix = equipment ? "Equipment" : "Armor";
		// The comparison is case-sensitive and runs on the built name. "FROZEN_BLAZE_ARMOR"
		// becomes "Frozen Blaze Armor" with no second suffix.
		if (!name.toString().endsWith(suffix)) name.append(' ').append(suffix);
		return name.toString();
	}
}
