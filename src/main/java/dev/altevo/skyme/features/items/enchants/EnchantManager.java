/*
 * Reads the enchantments stored in an item's custom data, matches them against tooltip lines and
 * rewrites those lines. parseEnchants is the entry point for each tooltip. loreNames turns the
 * data into lowercase lore names with levels, and parts accepts a line only if every
 * comma-separated piece is one of those enchants. line then renders a group with the configured
 * colours. Each parseEnchants call also stores the item's missing enchants in cachedMissing;
 * missing derives them from the rarity line's item type and memoises them in MISSING_CACHE until
 * markCacheDirty clears it.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Finds the enchantment section of SkyBlock tooltips, recolours each enchant by how close its
 * level is to the maximum, drops the enchant descriptions, lays the section out as configured, and
 * works out which enchants the item could still take.
 */
public final class EnchantManager {
	/** One enchant of a lore line: its name and level (roman or arabic). */
	private static final Pattern PART = Pattern.compile("^(?<name>[A-Za-z' -]+?) (?<level>[IVXLCDM]+|\\d+)$");
	/** The rarity line at the bottom of the lore; the item type follows the rarity. */
	private static final Pattern RARITY_LINE = Pattern.compile("^(?:a )?(?:COMMON|UNCOMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|VERY SPECIAL|ULTIMATE|ADMIN)(?: DUNGEON)? (?<type>[A-Z ]+?)(?: a)?$");
	/**
	 * Matched against the end of the item type, so multi-word types ending in one of these names
	 * count too.
	 */
	private static final Set<String> MINING_TOOLS = Set.of("PICKAXE", "DRILL", "GAUNTLET");
	private static final int LORE_BLUE = 0xFF5555FF;
	private static final int LORE_GRAY = 0xFFAAAAAA;

	/** Missing enchants by item uuid or id and the enchants it has, rebuilt when the config changes. */
	private static final Map<String, List<Component>> MISSING_CACHE = new HashMap<>();
	/**
	 * Set on every parseEnchants call before its no-enchant early return, so it always belongs to
	 * the last item parsed.
	 */
	private static List<Component> cachedMissing = List.of();

	private EnchantManager() {
	}

	/** Drops the cached lines, so the next tooltip is built with the current config. */
	public static void markCacheDirty() {
		MISSING_CACHE.clear();
		cachedMissing = List.of();
	}

	/** The missing enchants of the item whose tooltip {@link #parseEnchants} handled last. */
	public static List<Component> getCachedMissingEnchantsComponent() {
		return cachedMissing;
	}

	/** 1.2k, 3.4M, 5B style: one decimal above a thousand, the number itself below. */
	public static String abbreviate(long value) {
		// Values under 1,000 in magnitude come back unchanged. 1234 divides once to 1.234, formats
		// as "1.2" and becomes "1.2k"; 2,000,000 divides twice to 2.0, loses its ".0" and becomes
		// "2M".
		if (Math.abs(value) < 1_000) return Long.toString(value);
		String[] units = {"k", "M", "B", "T"};
		double shown = value;
		int unit = -1;
		// Division stops at T, so larger values keep gaining digits before the T.
		while (Math.abs(shown) >= 1_000 && unit < units.length - 1) {
			shown /= 1_000;
			unit++;
		}
		String text = String.format(Locale.ROOT, "%.1f", shown);
		if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
		return text + units[unit];
	}

	/** Whether the plain lore line lists (only) enchantments the item holds. */
	public static boolean isEnchantLine(ItemStack stack, String plain) {
		Map<String, Integer> names = loreNames(stack);
		// Both checks use the item's own data, so a line naming an enchant the item does not hold
		// is not treated as an enchant line.
		return !names.isEmpty() && parts(plain, names) != null;
	}

	/** Whether the item is a pickaxe, drill or gauntlet by its rarity line. */
	public static boolean isMiningTool(ItemStack stack) {
		String type = itemType(ItemsItemUtils.getLoreStrings(stack));
		if (type == null) return false;
		for (String tool : MINING_TOOLS) {
			if (type.endsWith(tool)) return true;
		}
		return false;
	}

	/**
	 * Rewrites the enchant section of the tooltip and returns its inclusive line range, or null when
	 * the item shows no enchants. Also refreshes the missing enchants of this item.
	 */
	public static int @Nullable [] parseEnchants(List<Component> tooltip, ItemStack stack) {
		ItemsConfig.Enchants config = SkyMeConfigManager.get().items.enchants;
		Map<String, Integer> names = loreNames(stack);
		List<String> lore = new ArrayList<>();
		// The plain strings of every line serve both for matching and for finding the rarity
		// line's item type.
		for (Component line : tooltip) lore.add(line.getString());
		// Computed before the early return, so items without enchants still get a missing list.
		cachedMissing = missing(stack, lore);
		if (names.isEmpty()) return null;

		int first = -1;
		int last = -1;
		List<Entry> entries = new ArrayList<>();
		List<List<Entry>> groups = new ArrayList<>();
		// Index 0 is skipped because it holds the item's name, never an enchant line.
		for (int i = 1; i < tooltip.size(); i++) {
			List<Entry> parts = parts(lore.get(i), names);
			if (parts == null) continue;
			if (first < 0) first = i;
			last = i;
			entries.addAll(parts);
			// Each matching line is kept as a group for the NORMAL layout and also flattened into
			// entries for the other layouts.
			groups.add(parts);
		}
		if (first < 0) return null;

		// Description lines sit between the enchant names; the blank line after the last one stays.
		boolean descriptions = last - first + 1 > groups.size();
		if (descriptions && !config.hideEnchantmentLore) {
			for (int i = first; i <= last; i++) {
				List<Entry> parts = parts(lore.get(i), names);
				if (parts != null) tooltip.set(i, line(parts, config));
			}
			return new int[]{first, last};
		}
		// Enchants per rebuilt line: NORMAL keeps the lines as the lore grouped them, COMPRESS
		// packs three per line and EXPAND one, both in sorted order.
		int perLine = switch (config.layout) {
			case NORMAL -> -1;
			case COMPRESS -> 3;
			case EXPAND -> 1;
		};
		List<Component> lines = new ArrayList<>();
		if (perLine < 0) {
			for (List<Entry> group : groups) lines.add(line(group, config));
		} else {
			entries.sort((a, b) -> a.enchant().compareTo(b.enchant()));
			for (int i = 0; i < entries.size(); i += perLine) {
				lines.add(line(entries.subList(i, Math.min(entries.size(), i + perLine)), config));
			}
		}
		// Removing from last down to first keeps earlier indices valid; when descriptions are
		// hidden, this also drops the description lines between the enchant lines.
		for (int i = last; i >= first; i--) tooltip.remove(i);
		tooltip.addAll(first, lines);
		// For example, seven enchants under COMPRESS become lines of 3, 3 and 1, so a section
		// starting at 2 is returned as [2, 4].
		return new int[]{first, first + lines.size() - 1};
	}

	/**
	 * Joins one group into a single line with ", " separators in the configured comma style.
	 * Highlighted enchants take their name and level style from the enchant at that level;
	 * otherwise all text is lore blue. The level keeps the text the lore showed, roman or arabic.
	 */
	private static Component line(List<Entry> parts, ItemsConfig.Enchants config) {
		MutableComponent line = Component.empty();
		Style comma = config.defaultCommaStyle ? Style.EMPTY.withColor(LORE_BLUE)
				: EnchantData.Enchant.build(config.commaColor, config.commaBold, config.commaItalic,
				config.commaUnderlined, config.commaStrikethrough).style();
		for (int i = 0; i < parts.size(); i++) {
			Entry entry = parts.get(i);
			if (i > 0) line.append(Component.literal(", ").withStyle(comma));
			if (config.highlightEnchantments) {
				line.append(entry.enchant().getFormattedName(entry.level()))
						.append(Component.literal(" " + entry.levelText()).withStyle(entry.enchant().getStyle(entry.level()).style()));
			} else {
				line.append(Component.literal(entry.name() + " " + entry.levelText()).withColor(LORE_BLUE));
			}
		}
		return line;
	}

	/** The enchants of one lore line, or null when any part of it is no enchant of the item. */
	private static @Nullable List<Entry> parts(String plain, Map<String, Integer> names) {
		String trimmed = plain.strip();
		if (trimmed.isEmpty()) return null;
		List<Entry> parts = new ArrayList<>();
		// Any piece that fails the pattern, or names an enchant the item lacks, rejects the whole
		// line; for example, "Sharpness V, Critical VI" with sharpness 5 and critical 6 in the
		// data gives two entries.
		for (String part : trimmed.split(", ")) {
			Matcher matcher = PART.matcher(part.strip());
			if (!matcher.matches()) return null;
			String name = matcher.group("name");
			Integer level = names.get(name.toLowerCase(Locale.US));
			if (level == null) return null;
			// The level stored comes from the data, while levelText keeps what the line displayed.
			parts.add(new Entry(EnchantData.getFromLore(name), name, level, matcher.group("level")));
		}
		return parts;
	}

	/** Lowercase lore name to level, for every enchantment in the item's data. */
	private static Map<String, Integer> loreNames(ItemStack stack) {
		CompoundTag enchantments = ItemsItemUtils.getCustomData(stack).getCompoundOrEmpty("enchantments");
		Map<String, Integer> names = new HashMap<>();
		for (String nbtName : enchantments.keySet()) {
			EnchantData.Enchant enchant = byNbtName(nbtName);
			// Enchants unknown to EnchantData fall back to the data name with underscores turned
			// into spaces, so first_strike becomes "first strike".
			String loreName = enchant != null ? enchant.getLoreName() : nbtName.replace('_', ' ');
			names.put(loreName.toLowerCase(Locale.US), enchantments.getIntOr(nbtName, 0));
		}
		return names;
	}

	private static EnchantData.@Nullable Enchant byNbtName(String nbtName) {
		for (EnchantData.Enchant enchant : EnchantData.getAllEnchants()) {
			if (enchant.getNbtName().equals(nbtName)) return enchant;
		}
		// When no exact match exists, a name starting with "ultimate_" is retried without that
		// prefix, so ultimate_wise is looked up as wise.
		String stripped = nbtName.startsWith("ultimate_") ? nbtName.substring("ultimate_".length()) : null;
		return stripped == null ? null : byNbtName(stripped);
	}

	/**
	 * The enchants that apply to the item's type and that it lacks, leaving out those that share a
	 * pool with one it has, at their maximum level.
	 */
	private static List<Component> missing(ItemStack stack, List<String> lore) {
		String type = itemType(lore);
		if (type == null) return List.of();
		Set<String> owned = ItemsItemUtils.getCustomData(stack).getCompoundOrEmpty("enchantments").keySet();
		String key = ItemsItemUtils.getItemUuid(stack);
		// Without a uuid, the key falls back to the item id and the lore length. The sorted owned
		// names are appended in both cases, so the same enchant set in any order hits the same
		// entry.
		if (key.isEmpty()) key = ItemsItemUtils.getItemId(stack) + "|" + lore.size();
		key += "|" + new TreeSet<>(owned);
		List<Component> cached = MISSING_CACHE.get(key);
		if (cached != null) return cached;

		// Owning any ultimate enchant rules out every other ultimate.
		boolean hasUltimate = owned.stream().anyMatch(name -> name.startsWith("ultimate_"));
		List<EnchantData.Enchant> lacking = new ArrayList<>();
		for (EnchantData.Enchant enchant : EnchantData.getAllEnchants()) {
			if (!enchant.getAppliedTo().contains(type) || owned.contains(enchant.getNbtName())) continue;
			if (enchant.isUltimate() && hasUltimate) continue;
			boolean blocked = false;
			for (List<String> pool : EnchantData.getEnchantPools()) {
				// An enchant is dropped when any pool it belongs to already has an owned member.
				if (pool.contains(enchant.getNbtName()) && pool.stream().anyMatch(owned::contains)) {
					blocked = true;
					break;
				}
			}
			if (!blocked) lacking.add(enchant);
		}
		// Sorts by the natural order of EnchantData.Enchant.
		lacking.sort(null);
		List<Component> lines = new ArrayList<>();
		MutableComponent line = null;
		for (int i = 0; i < lacking.size(); i++) {
			EnchantData.Enchant enchant = lacking.get(i);
			// Three enchants per line with gray commas between them; for example, seven lacking
			// enchants give lines of 3, 3 and 1.
			if (i % 3 == 0) {
				if (line != null) lines.add(line);
				line = Component.empty();
			} else {
				// line is never null here, because the branch above created it at i = 0.
				line.append(Component.literal(", ").withColor(LORE_GRAY));
			}
			line.append(enchant.getFormattedName(enchant.getMaxLevel()));
		}
		if (line != null) lines.add(line);
		// An unmodifiable copy is cached and shared between callers.
		List<Component> result = List.copyOf(lines);
		MISSING_CACHE.put(key, result);
		return result;
	}

	/** The item type named on the rarity line ("SWORD", "DUNGEON PICKAXE" gives "PICKAXE"), or null. */
	private static @Nullable String itemType(List<String> lore) {
		// Searched from the bottom, so the last matching line wins.
		for (int i = lore.size() - 1; i >= 0; i--) {
			Matcher matcher = RARITY_LINE.matcher(lore.get(i).strip());
			if (matcher.matches()) return matcher.group("type").strip();
		}
		return null;
	}

	/**
	 * One matched enchant: its EnchantData entry, the name as written, the level from the data and
	 * the level text as displayed.
	 */
	private record Entry(EnchantData.Enchant enchant, String name, int level, String levelText) {
	}
}
