package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Heart of the Mountain perk tree read from the NEU repository's constants/hotmlayout.json: id,
 * name, grid position, max level, powder, cost and the per-level scaling behind each tooltip,
 * interpreted with a small expression language (see {@link NeuExpr}).
 */
final class HotmLayout {
	/** Perk ids treated as removed from the game. */
	static final List<String> REMOVED = List.of("mining_madness", "subzero_mining");

	/**
	 * Lore for this perk uses its own level, even 0; every other perk is resolved at level 1 or
	 * higher.
	 */
	static final String CORE = "core_of_the_mountain";

	/** Old perk ids, mapped onto the repository's names. */
	static final Map<String, String> LEGACY_IDS = Map.ofEntries(
		Map.entry("special_0", "core_of_the_mountain"),
		Map.entry("forge_time", "quick_forge"),
		Map.entry("pickaxe_toss", "pickobulus"),
		Map.entry("mining_speed_2", "speedy_mineman"),
		Map.entry("mining_fortune_2", "fortunate_mineman"),
		Map.entry("fortunate", "gem_lover"),
		Map.entry("mining_experience", "seasoned_mineman"),
		Map.entry("daily_effect", "sky_mall"),
		Map.entry("random_event", "luck_of_the_cave"),
		Map.entry("hungry_for_more", "dead_mans_chest"),
		Map.entry("warm_hearted", "warm_heart"));

	/**
	 * Perks whose cost is computed as floor((level + 2)^exponent) instead of from the repository's
	 * cost expression.
	 */
	private static final Map<String, Double> COST_EXPONENT_FIXES = Map.of(
		"mole", 2.17883,
		"quick_forge", 3.2,
		"subterranean_fisher", 3.07);

	/**
	 * Private-use characters from the repository text are mapped to displayable symbols.
	 * Private-use characters without an entry are dropped in glyphs().
	 */
	private static final Map<Character, String> GLYPHS = Map.ofEntries(
		Map.entry('\uE005', "\u24C5"), Map.entry('\uE006', "\u2744"), Map.entry('\uE007', "\u2620"),
		Map.entry('\uE008', "\u2748"), Map.entry('\uE00C', "\u2602"), Map.entry('\uE00D', "\u2741"),
		Map.entry('\uE00F', "\u259A"), Map.entry('\uE010', "\u2764"), Map.entry('\uE012', "\u2668"),
		Map.entry('\uE015', "\u2E15"), Map.entry('\uE016', "\u259A"), Map.entry('\uE01A', "\u272F"),
		Map.entry('\uE01C', "\u2727"), Map.entry('\uE021', "\u03B1"), Map.entry('\uE02C', "\u2623"),
		Map.entry('\uE053', "\u2618"));

	private static volatile @Nullable HotmLayout loaded;
	/**
	 * Marks a failed read so that get() does not parse the file again on every call before the
	 * next repository generation.
	 */
	private static volatile boolean missing;
	private static volatile int readGeneration = Integer.MIN_VALUE;

	private final Map<String, Perk> perks;
	private final Map<String, String> costLines;

	/** An interpreted perk. Expressions are {@link NeuExpr} trees; plain strings mean "literal". */
	record Perk(
		String id, String name, int x, int y, int maxLevel,
		@Nullable Object powder, @Nullable Object item, @Nullable Object cost,
		Map<String, Object> stats, List<LoreLine> lore) {

		boolean core() { return id.equals(CORE); }

		/** True when the item expression is a list whose first element is "api". */
		boolean ability() {
			return item instanceof List<?> list && !list.isEmpty() && "api".equals(list.getFirst());
		}

		int tier() { return 10 - y; }
	}

	/** Tooltip text of one line, shown only when its {@code onlyIf} condition holds. */
	record LoreLine(String text, @Nullable Object onlyIf) {}

	private HotmLayout(Map<String, Perk> perks, Map<String, String> costLines) {
		this.perks = perks;
		this.costLines = costLines;
	}

	/** The loaded layout, or {@code null} while the repository or its layout file is unavailable. */
	static @Nullable HotmLayout get() {
		int generation = NeuRepoManager.generation();
		// Checked twice around the lock so that concurrent callers reset the cache only once per
		// generation.
		if (generation != readGeneration) {
			synchronized (HotmLayout.class) {
				if (generation != readGeneration) {
					loaded = null;
					missing = false;
					readGeneration = generation;
				}
			}
		}
		HotmLayout result = loaded;
		// A read is tried only while the repository is loaded. A null result sets missing, so the
		// read is not repeated.
		if (result == null && !missing && NeuRepoManager.isLoaded()) {
			synchronized (HotmLayout.class) {
				if (loaded == null && !missing) {
					loaded = read();
					missing = loaded == null;
				}
				result = loaded;
			}
		}
		return result;
	}

	private static @Nullable HotmLayout read() {
		try {
			NEURepoFile file = NeuRepoManager.file("constants/hotmlayout.json");
			JsonObject root = file != null ? file.json(JsonObject.class) : null;
			JsonObject hotm = root != null && root.get("hotm") instanceof JsonObject object ? object : null;
			if (hotm == null || !(hotm.get("perks") instanceof JsonObject perksJson)) return null;

			Map<String, Perk> perks = new LinkedHashMap<>();
			for (String id : perksJson.keySet()) {
				// Entries that are not objects are skipped, so one malformed perk does not drop
				// the whole layout.
				if (!(perksJson.get(id) instanceof JsonObject data)) continue;
				Map<String, Object> stats = new HashMap<>();
				for (String key : data.keySet()) {
					// Every key starting with "stat" becomes a "{key}" token that lore() can
					// substitute.
					if (key.startsWith("stat")) stats.put(key, expression(data.get(key)));
				}
				List<LoreLine> lore = new ArrayList<>();
				if (data.get("lore") instanceof JsonArray array) {
					for (JsonElement element : array) {
						if (element.isJsonPrimitive()) {
							lore.add(new LoreLine(element.getAsString(), null));
						} else if (element instanceof JsonObject object
							&& object.get("text") != null) {
							lore.add(new LoreLine(object.get("text").getAsString(),
								NeuExpr.parse(string(object, "onlyIf"))));
						}
					}
				}
				perks.put(id, new Perk(id, string(data, "name"),
					integer(data, "x"), integer(data, "y"),
					Math.max(1, integer(data, "maxLevel")),
					expression(data.get("powder")), expression(data.get("item")),
					expression(data.get("cost")), stats, lore));
			}

			Map<String, String> costLines = new HashMap<>();
			if (hotm.get("powders") instanceof JsonObject powders) {
				for (String powder : powders.keySet()) {
					if (powders.get(powder) instanceof JsonObject info) {
						costLines.put(powder, string(info, "costLine"));
					}
				}
			}
			// A file with no usable perks counts as missing.
			return perks.isEmpty() ? null : new HotmLayout(perks, costLines);
		} catch (Exception ignored) {
			// Any repository shape problem means no layout.
			return null;
		}
	}

	/** Parses one json node into an expression tree or a plain string. */
	private static @Nullable Object expression(@Nullable JsonElement element) {
		if (element == null || !element.isJsonPrimitive()) return null;
		String raw = element.getAsString().trim();
		// Only text starting with "(" is parsed. Anything else is kept as a literal, and blank
		// text becomes null.
		if (raw.startsWith("(")) return NeuExpr.parse(raw);
		return raw.isEmpty() ? null : raw;
	}

	private static String string(JsonObject object, String key) {
		return object.get(key) instanceof JsonElement element && element.isJsonPrimitive()
			? element.getAsString() : "";
	}

	private static int integer(JsonObject object, String key) {
		try {
			return object.get(key) instanceof JsonElement element && element.isJsonPrimitive()
				? element.getAsInt() : 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	Collection<Perk> perks() { return perks.values(); }

	@Nullable Perk perk(String id) { return perks.get(id); }

	/** The powder a tier-up out of {@code level} costs, upper-cased; empty when unknown. */
	String powder(Perk perk, int level) {
		Object value = NeuExpr.eval(perk.powder(), vars(perk, level, 0, 0));
		return value instanceof String string ? string.toUpperCase(Locale.ROOT) : "";
	}

	/** Powder price of the tier-up out of {@code level}. */
	long costToNext(Perk perk, int level) {
		// Levels below 1 and levels at or past the maximum have no next tier, so they cost 0.
		if (level < 1 || level >= perk.maxLevel()) return 0;
		Double fix = COST_EXPONENT_FIXES.get(perk.id());
		// For quick_forge at level 1 this gives floor(3^3.2) = floor(33.6...) = 33.
		if (fix != null) return (long) Math.floor(Math.pow(level + 2, fix));
		Object value = NeuExpr.eval(perk.cost(), vars(perk, level, 0, 0));
		return value instanceof Number number ? Math.max(0, (long) Math.floor(number.doubleValue())) : 0;
	}

	/** Powder standing between the perk and its maximum, indexed by {@link MiningData#powderIndex}. */
	long[] toMax(Perk perk, int level) {
		long[] result = new long[3];
		// Level 0 is summed as if it were level 1. Tiers whose powder has no index are left out.
		for (int tier = Math.max(1, level); tier < perk.maxLevel(); tier++) {
			int type = MiningData.powderIndex(powder(perk, tier));
			if (type >= 0) result[type] += costToNext(perk, tier);
		}
		return result;
	}

	/** The perk's item id at the given level, upper-cased; "COAL" when unknown. */
	String item(Perk perk, int level) {
		Object value = NeuExpr.eval(perk.item(), vars(perk, level, 0, 0));
		return value instanceof String string ? string.toUpperCase(Locale.ROOT) : "COAL";
	}

	/**
	 * Tooltip lines with every {@code {stat}} substituted for the given tree levels and bonuses.
	 * Core of the Mountain resolves against its own level; everything else at least at level 1.
	 */
	List<Component> lore(Perk perk, int level, int potmLevel, int scatterings) {
		Map<String, Object> vars = vars(perk, perk.core() ? level : Math.max(1, level),
			potmLevel, scatterings);
		List<Component> result = new ArrayList<>();
		for (LoreLine line : perk.lore()) {
			// A line is shown only when its condition evaluates to exactly Boolean.TRUE. Null, a
			// non-boolean or a failed result hides the line.
			if (line.onlyIf() != null && !Boolean.TRUE.equals(NeuExpr.eval(line.onlyIf(), vars))) continue;
			String text = line.text();
			for (Map.Entry<String, Object> stat : perk.stats().entrySet()) {
				String token = "{" + stat.getKey() + "}";
				if (text.contains(token)) text = text.replace(token, format(NeuExpr.eval(stat.getValue(), vars)));
			}
			result.add(NeuItemStacks.fromLegacy(glyphs(text)));
		}
		return result;
	}

	/** The "Cost: ..." tooltip line for one powder. */
	Component costLine(String powder, long cost) {
		// A powder with no cost line in the repository falls back to a plain grey/white "Cost: N
		// POWDER".
		String format = costLines.getOrDefault(powder, "\u00A77Cost: \u00A7f{cost} " + powder);
		return NeuItemStacks.fromLegacy(format.replace("{cost}",
			String.format(Locale.US, "%,d", cost)));
	}

	private static Map<String, Object> vars(Perk perk, int level, int potmLevel, int scatterings) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("level", (double) level);
		// "level0" is given the same value as "level".
		vars.put("level0", (double) level);
		vars.put("maxLevel", (double) perk.maxLevel());
		vars.put("potm", (double) potmLevel);
		// The expression variable "hotm" carries the scatterings count, not a tree level.
		vars.put("hotm", (double) scatterings);
		return vars;
	}

	private static String format(@Nullable Object value) {
		if (value instanceof Double number) {
			// Whole numbers are grouped (1234.0 becomes "1,234"). Other values are rounded to 2
			// places with trailing zeros removed (2.50 becomes "2.5", 0.004 becomes "0").
			if (number == Math.rint(number)) return String.format(Locale.US, "%,d", number.longValue());
			return String.format(Locale.US, "%.2f", number)
				.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return value == null ? "\u2013" : String.valueOf(value);
	}

	private static String glyphs(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			// This is the Unicode private-use range U+E000 to U+F8FF.
			if (character >= '\uE000' && character <= '\uF8FF') {
				out.append(GLYPHS.getOrDefault(character, ""));
			} else {
				out.append(character);
			}
		}
		return out.toString();
	}
}
