package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The bestiary definition, read from the NEU repo's {@code constants/bestiary.json}. Family names are exposed per mob
 * (level suffix stripped), only where a mob belongs to exactly one single-mob family name.
 *
 * Bracket handling: a family usually resolves its leveling ladder from the {@code brackets} table keyed by its bracket
 * number, but a family carrying an explicit {@code bracketType} resolves the same numeric bracket within that named
 * bracket set instead. A cap of zero or less leaves the ladder untouched; otherwise the ladder is truncated at the first
 * tier at or past the cap and the cap is appended as the last tier.
 */
final class BestiaryCatalog {

	/**
	 * One tracked family.
	 *
	 * @param name          Display name of the family.
	 * @param category      Display name of the category the family is listed under.
	 * @param subCategory   Display name of the subcategory the family sits under, or empty for a family filed directly under its category.
	 * @param cap           The family's kill cap as read from the repo.
	 * @param mobIds        The lowercase mob ids counting towards the family.
	 * @param icon          Pre-built icon for the browse grid.
	 * @param tiers         Kills required at tier 1, 2, 3...; index i is tier i+1.
	 * @param categoryId    The raw category key.
	 * @param subCategoryId The raw subcategory key, or empty.
	 */
	record Family(String name, String category, String subCategory, int cap, List<String> mobIds, ItemStack icon,
	              List<Long> tiers, String categoryId, String subCategoryId) {
	}

	/**
	 * One bestiary category tile.
	 *
	 * @param id       Raw category key.
	 * @param name     Human display name.
	 * @param icon     Tile icon built from the repo's icon entry.
	 * @param families The category's families in listing order (subcategory families flattened).
	 */
	record Category(String id, String name, ItemStack icon, List<Family> families) {
	}

	/**
	 * Categories keep the JSON key order. familyNames and familyIcons are keyed by mob id with its
	 * level stripped, not by family.
	 */
	final List<Category> categories;
	final Map<String, String> familyNames;
	final Map<String, ItemStack> familyIcons;

	private BestiaryCatalog(List<Category> categories, Map<String, String> familyNames, Map<String, ItemStack> familyIcons) {
		this.categories = categories;
		this.familyNames = familyNames;
		this.familyIcons = familyIcons;
	}

	/**
	 * Reads and parses the repo's bestiary.json, or null when the repo file is missing or cannot be read or parsed.
	 */
	static @Nullable BestiaryCatalog load() {
		// Any failure, including malformed JSON or a root that is not an object, ends in null
		// rather than a partial catalog.
		try {
			NEURepoFile file = NeuRepoManager.file("constants/bestiary.json");
			if (file == null) return null;
			try (BufferedReader reader = Files.newBufferedReader(file.getFsPath(), StandardCharsets.UTF_8)) {
				return parse(JsonParser.parseReader(reader).getAsJsonObject());
			}
		} catch (Exception e) {
			return null;
		}
	}

	static BestiaryCatalog parse(JsonObject json) {
		// A missing or non-object brackets table gives an empty map, so every family without a
		// bracketType ends with no tiers.
		Map<String, List<Long>> brackets = ladders(json.get("brackets") instanceof JsonObject b ? b : null);
		Map<String, Map<String, List<Long>>> bracketSets = new HashMap<>();
		if (json.get("bracketSets") instanceof JsonObject sets) {
			for (String type : sets.keySet()) {
				// Set names are uppercased so they match the uppercased bracketType lookup in
				// families().
				if (sets.get(type) instanceof JsonObject set) bracketSets.put(type.toUpperCase(Locale.ROOT), ladders(set));
			}
		}

		List<Category> categories = new ArrayList<>();
		Map<String, Set<String>> claims = new HashMap<>();
		Map<String, ItemStack> firsts = new HashMap<>();

		for (String categoryId : json.keySet()) {
			// These two keys hold bracket tables, not categories.
			if (categoryId.equals("brackets") || categoryId.equals("bracketSets")) continue;
			if (!(json.get(categoryId) instanceof JsonObject categoryJson)) continue;

			String categoryName = clean(string(categoryJson, "name"));
			if (categoryName.isEmpty()) categoryName = MobNames.titleCase(categoryId);

			List<Family> families = new ArrayList<>();
			if (categoryJson.get("hasSubcategories") instanceof JsonElement sub && sub.isJsonPrimitive() && sub.getAsBoolean()) {
				for (String subKey : categoryJson.keySet()) {
					// Only child objects carrying "mobs" count as subcategories; the name, icon
					// and flag entries fail this test.
					if (!(categoryJson.get(subKey) instanceof JsonObject sc) || !sc.has("mobs")) continue;
					String subName = clean(string(sc, "name"));
					families.addAll(families(categoryName, subName.isEmpty() ? MobNames.titleCase(subKey) : subName, categoryId, subKey, sc, brackets, bracketSets));
				}
			} else {
				families.addAll(families(categoryName, "", categoryId, "", categoryJson, brackets, bracketSets));
			}
			// A category with no families is dropped, so it gets neither a tile nor any name or
			// icon claims.
			if (families.isEmpty()) continue;

			JsonObject iconJson = categoryJson.get("icon") instanceof JsonObject i ? i : new JsonObject();
			categories.add(new Category(categoryId, categoryName, icon(iconJson), List.copyOf(families)));

			// a family collecting several distinct mobs claims no name of its own (""), so those mobs get no family name
			for (Family family : families) {
				Set<String> leveled = new LinkedHashSet<>();
				for (String mob : family.mobIds()) leveled.add(MobNames.stripLevel(mob));
				for (String mob : leveled) {
					// The claim set is per stripped mob id. A mob claimed as "Zombie" by one
					// family and "" by a multi-mob family holds two entries and so gets no name.
					claims.computeIfAbsent(mob, k -> new LinkedHashSet<>()).add(leveled.size() == 1 ? family.name() : "");
					// The first family in iteration order supplies the icon, even a multi-mob one.
					firsts.putIfAbsent(mob, family.icon());
				}
			}
		}

		Map<String, String> familyNames = new HashMap<>();
		claims.forEach((mob, names) -> {
			// Exactly one distinct, non-empty claim is required.
			if (names.size() == 1 && !names.iterator().next().isEmpty()) familyNames.put(mob, names.iterator().next());
		});
		return new BestiaryCatalog(List.copyOf(categories), Map.copyOf(familyNames), Map.copyOf(firsts));
	}

	/**
	 * An alias is consulted only when the exact set name is absent.
	 */
	private static final Map<String, String> BRACKET_ALIASES = Map.of("CRITTER", "CRITTERS");

	private static List<Family> families(String category, String subCategory, String categoryId, String subCategoryId,
	                                     JsonObject categoryJson, Map<String, List<Long>> brackets,
	                                     Map<String, Map<String, List<Long>>> bracketSets) {
		List<Family> families = new ArrayList<>();
		if (!(categoryJson.get("mobs") instanceof JsonArray mobs)) return families;
		for (JsonElement elem : mobs) {
			if (!(elem instanceof JsonObject familyJson)) continue;
			List<String> mobIds = new ArrayList<>();
			if (familyJson.get("mobs") instanceof JsonArray idArray) {
				for (JsonElement idElem : idArray) {
					// Blank and non-primitive ids are skipped; ids are lowercased so matching
					// ignores case.
					if (idElem.isJsonPrimitive() && !idElem.getAsString().isBlank()) mobIds.add(idElem.getAsString().toLowerCase(Locale.ROOT));
				}
			}
			String name = clean(string(familyJson, "name"));
			// The fallback name is the first mob id with its level stripped, title-cased, or "?"
			// when the family lists no ids.
			if (name.isEmpty()) name = mobIds.isEmpty() ? "?" : MobNames.titleCase(MobNames.stripLevel(mobIds.getFirst()));
			// A missing or non-numeric cap reads as 0, which leaves the ladder uncapped.
			int cap = (int) number(familyJson, "cap");
			// A missing bracket reads as 0, giving key "0"; keys match the raw JSON keys kept by
			// ladders().
			String bracketKey = String.valueOf((int) number(familyJson, "bracket"));
			// only an explicit bracketType binds the family to a bracket set; otherwise the base brackets table is used
			String bracketType = string(familyJson, "bracketType").toUpperCase(Locale.ROOT);
			List<Long> ladder;
			if (!bracketType.isEmpty()) {
				Map<String, List<Long>> set = bracketSets.getOrDefault(bracketType, bracketSets.get(BRACKET_ALIASES.getOrDefault(bracketType, bracketType)));
				// An unknown set or bracket gives an empty ladder, so the family gets no tiers and
				// is left out of the planner.
				ladder = set != null ? set.getOrDefault(bracketKey, List.of()) : List.of();
			} else {
				ladder = brackets.getOrDefault(bracketKey, List.of());
			}
			families.add(new Family(name, category, subCategory, cap, List.copyOf(mobIds), icon(familyJson), tiers(ladder, cap),
					categoryId, subCategoryId));
		}
		return families;
	}

	/**
	 * The usable ladder for a family: truncated at the first tier at or past the cap, with the cap appended as the last
	 * tier. Families with a cap of zero or less pass through untouched; an empty ladder stays empty.
	 */
	static List<Long> tiers(List<Long> ladder, int cap) {
		if (ladder.isEmpty()) return List.of();
		// No copy is needed here: ladders() already stores immutable lists.
		if (cap <= 0) return ladder;
		List<Long> tiers = new ArrayList<>();
		for (long required : ladder) {
			// Example: ladder [10, 50, 100, 250] with cap 100 gives [10, 50, 100], with cap 75
			// gives [10, 50, 75], and with cap 500 gives [10, 50, 100, 250, 500].
			if (required >= cap) break;
			tiers.add(required);
		}
		tiers.add((long) cap);
		return List.copyOf(tiers);
	}

	private static Map<String, List<Long>> ladders(@Nullable JsonObject bracketsJson) {
		Map<String, List<Long>> out = new LinkedHashMap<>();
		if (bracketsJson == null) return out;
		for (String key : bracketsJson.keySet()) {
			if (!(bracketsJson.get(key) instanceof JsonArray array)) continue;
			List<Long> ladder = new ArrayList<>();
			for (JsonElement elem : array) {
				try {
					// Negative entries clamp to 0. Non-numeric entries are dropped, which shifts
					// every later tier down one index.
					ladder.add(Math.max(0L, elem.getAsLong()));
				} catch (Exception ignored) {
				}
			}
			out.put(key, List.copyOf(ladder));
		}
		return out;
	}

	private static ItemStack icon(JsonObject json) {
		// a skull texture wins, otherwise the item id, otherwise a zombie head
		String texture = "";
		JsonElement iconElem = json.get("texture");
		if (iconElem != null && iconElem.isJsonPrimitive()) {
			texture = iconElem.getAsString();
		} else if (iconElem instanceof JsonArray array) {
			for (JsonElement e : array) {
				if (e.isJsonPrimitive() && !e.getAsString().isBlank()) {
					texture = e.getAsString();
					break;
				}
			}
		}
		if (!texture.isBlank()) {
			// some entries chain several textures separated by `", "`; only the first one is used
			int separator = texture.indexOf("\", \"");
			// Requiring > 0 keeps a texture that starts with the separator from being cut to
			// empty.
			if (separator > 0) texture = texture.substring(0, separator);
			return ProfileViewerUtils.createSkull(compact(texture.trim()));
		}
		String itemId = string(json, "item");
		Identifier id = itemId.isEmpty() ? null : Identifier.tryParse(itemId.toLowerCase(Locale.ROOT));
		Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
		return new ItemStack(item == Items.AIR ? Items.ZOMBIE_HEAD : item);
	}

	// Reduces a full base64 texture blob to the bare {"textures":{"SKIN":{"url":...}}} JSON by extracting the skin url and
	// re-encoding just that; the input is returned unchanged when it cannot be decoded.
	private static String compact(String texture) {
		try {
			// Trailing padding is removed, then re-added up to a multiple of 4. For example, 10
			// characters get two "=" appended.
			String padded = texture.replaceAll("=+$", "");
			padded += "=".repeat((4 - padded.length() % 4) % 4);
			String decoded = new String(Base64.getDecoder().decode(padded), StandardCharsets.UTF_8);
			String url = JsonParser.parseString(decoded).getAsJsonObject()
					.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
			return Base64.getEncoder().encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}")
					.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return texture;
		}
	}

	private static String clean(String name) {
		// Removes each § formatting code together with the character after it.
		return name.replaceAll("§.", "").trim();
	}

	private static String string(JsonObject json, String key) {
		return json.get(key) instanceof JsonElement elem && elem.isJsonPrimitive() ? elem.getAsString() : "";
	}

	private static long number(JsonObject json, String key) {
		try {
			// A non-numeric string makes getAsLong throw; that case reads as 0 like a missing key.
			return json.get(key) instanceof JsonElement elem && elem.isJsonPrimitive() ? elem.getAsLong() : 0;
		} catch (Exception e) {
			return 0;
		}
	}
}
