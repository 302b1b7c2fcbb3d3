/*
 * On repo reload, reads two constants into one unmodifiable list of Reforge records. Entries from
 * "reforges" keep a null stone id, while entries from "reforgestones" take their JSON key as the
 * stone id. Each record holds the name, an upper-cased item-types string and per-rarity stat maps
 * in JSON order. byName scans the list case-insensitively and returns the first hit; blacksmith
 * reforges are read first, so they win when a name appears in both.
 */
package dev.altevo.skyme.features.shinventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The reforges of the item repo ({@code reforges}: the ones the blacksmith rolls; {@code
 * reforgestones}: the ones a stone applies), with the item types they fit and their stats per
 * rarity.
 */
final class ReforgeApi {
	private static List<Reforge> reforges = List.of();

	private ReforgeApi() {
	}

	static void onRepoReload() {
		List<Reforge> loaded = new ArrayList<>();
		read(MiscRepo.getConstant("reforges"), false, loaded);
		read(MiscRepo.getConstant("reforgestones"), true, loaded);
		// The whole list is swapped in at once.
		reforges = List.copyOf(loaded);
	}

	private static void read(@Nullable JsonObject root, boolean stones, List<Reforge> into) {
		if (root == null) return;
		for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
			// Entries without reforgeName are skipped.
			if (!(entry.getValue() instanceof JsonObject reforge) || !reforge.has("reforgeName")) continue;
			String name = reforge.get("reforgeName").getAsString();
			// A missing or non-primitive itemTypes becomes an empty string, which fits() treats as
			// fitting every item.
			String itemTypes = reforge.has("itemTypes") && reforge.get("itemTypes").isJsonPrimitive() ? reforge.get("itemTypes").getAsString() : "";
			Map<String, Map<String, Double>> stats = new LinkedHashMap<>();
			if (reforge.get("reforgeStats") instanceof JsonObject byRarity) {
				for (Map.Entry<String, JsonElement> rarity : byRarity.entrySet()) {
					Map<String, Double> values = new LinkedHashMap<>();
					if (rarity.getValue() instanceof JsonObject statObject) {
						statObject.entrySet().forEach(stat -> {
							// Only primitive stat values are kept; nested values are dropped.
							if (stat.getValue().isJsonPrimitive()) values.put(stat.getKey(), stat.getValue().getAsDouble());
						});
					}
					// Rarity keys are upper-cased to match the upper-cased rarity that
					// ReforgeHelper looks up.
					stats.put(rarity.getKey().toUpperCase(Locale.ROOT), values);
				}
			}
			into.add(new Reforge(name, stones ? entry.getKey() : null, itemTypes.toUpperCase(Locale.ROOT), stats));
		}
	}

	static List<Reforge> reforges() {
		return reforges;
	}

	/** A reforge by its shown name ("Fabled"), or null. */
	static @Nullable Reforge byName(String name) {
		for (Reforge reforge : reforges) {
			if (reforge.name().equalsIgnoreCase(name)) return reforge;
		}
		return null;
	}

	/** A reforge: its name, the stone that applies it (null for blacksmith reforges), the item types and stats per rarity. */
	record Reforge(String name, @Nullable String stoneId, String itemTypes, Map<String, Map<String, Double>> stats) {
		boolean basic() {
			return stoneId == null;
		}

		/** Whether it fits an item category ("SWORD"); an empty type list fits all. */
		boolean fits(@Nullable String category) {
			// A null category also fits; otherwise it is a containment test on the types string,
			// so "SWORD" fits a list that includes SWORD.
			return itemTypes.isEmpty() || category == null || itemTypes.contains(category);
		}
	}
}
