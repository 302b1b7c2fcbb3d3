/*
 * Builds the model behind the Collections tab from a PvContext. The constructor normalises coop
 * member UUIDs, reads each member's collection amounts and unlocked tier keys from the Hypixel
 * profile JSON, and then walks the collection definitions from ProfileViewerScreen category by
 * category. Each definition becomes an Entry that sums the members' amounts and computes its
 * tiers. The BOSS category is instead filled from dungeon and Kuudra completion counts. Category
 * and the top-level counters only sum over entries that were already built.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Model layer of the Collections tab: tier math, per-member amounts and icon mapping. */
final class CollectionsData {
	/**
	 * Floors 1 to 7 read dungeon completions, and any higher floor takes the Kuudra branch in
	 * bossEntries; tiers are ascending completion thresholds.
	 */
	record Boss(String id, String name, String iconId, int floor, long[] tiers) {
	}

	/**
	 * left is true when the member's data has a deletion_notice key.
	 */
	record Share(String uuid, long amount, boolean viewed, boolean left) {
	}

	/**
	 * This order sets the order of categories and of all(); BOSS has no definitions and is filled
	 * by bossEntries.
	 */
	static final List<String> CATEGORY_IDS = List.of("FARMING", "MINING", "COMBAT", "FORAGING", "FISHING", "RIFT",
			"BOSS");
	/**
	 * Only these seven ids have icons; categoryIcon falls back to a chest for any other id.
	 */
	private static final Map<String, ItemStack> CATEGORY_ICONS = Map.of("FARMING", new ItemStack(Items.GOLDEN_HOE),
			"MINING", new ItemStack(Items.STONE_PICKAXE), "COMBAT", new ItemStack(Items.STONE_SWORD), "FORAGING",
			new ItemStack(Items.JUNGLE_SAPLING), "FISHING", new ItemStack(Items.FISHING_ROD), "RIFT",
			new ItemStack(Items.MYCELIUM), "BOSS", new ItemStack(Items.WITHER_SKELETON_SKULL));
	/** Composite collections, summed from their parts when the profile has no amount of their own. */
	private static final Map<String, List<String>> COMPOSITE_PARTS = Map.of("MUSHROOM_COLLECTION",
			List.of("RED_MUSHROOM", "BROWN_MUSHROOM"), "GEMSTONE_COLLECTION",
			List.of("RUBY", "JADE", "SAPPHIRE", "AMETHYST", "AMBER", "TOPAZ", "JASPER", "OPAL", "AQUAMARINE", "CITRINE",
					"ONYX", "PERIDOT"));

	static final List<Boss> BOSSES = List.of(
			new Boss("BOSS_BONZO", "Bonzo", "GOLD_BONZO_HEAD", 1, new long[] { 25, 50, 100, 150, 250, 1000 }),
			new Boss("BOSS_SCARF", "Scarf", "GOLD_SCARF_HEAD", 2, new long[] { 25, 50, 100, 150, 250, 1000 }),
			new Boss("BOSS_PROFESSOR", "The Professor", "GOLD_PROFESSOR_HEAD", 3,
					new long[] { 25, 50, 100, 150, 250, 1000 }),
			new Boss("BOSS_THORN", "Thorn", "GOLD_THORN_HEAD", 4, new long[] { 50, 100, 150, 250, 400, 1000 }),
			new Boss("BOSS_LIVID", "Livid", "GOLD_LIVID_HEAD", 5, new long[] { 50, 100, 150, 250, 500, 750, 1000 }),
			new Boss("BOSS_SADAN", "Sadan", "GOLD_SADAN_HEAD", 6, new long[] { 50, 100, 150, 250, 500, 750, 1000 }),
			new Boss("BOSS_NECRON", "Necron", "GOLD_NECRON_HEAD", 7, new long[] { 50, 100, 150, 250, 500, 750, 1000 }),
			new Boss("BOSS_KUUDRA", "Kuudra", "KUUDRA;4", 8, new long[] { 10, 100, 500, 2000, 5000 }));
	/** nether_island_player_data.kuudra_completed_tiers.* keys, in Kuudra tier order (none/hot/burning/fiery/infernal). */
	static final String[] KUUDRA_TIERS = { "none", "hot", "burning", "fiery", "infernal" };
	/**
	 * Parallel to KUUDRA_TIERS by index; the entry at index i is weighted by i + 1.
	 */
	static final String[] KUUDRA_NAMES = { "Basic", "Hot", "Burning", "Fiery", "Infernal" };

	/** One collection: tier thresholds, per-member amounts, Hypixel-unlocked tier. */
	static final class Entry {
		final String id;
		final String name;
		final String category;
		final long[] tiers;
		final long total;
		final long personal;
		final List<Share> shares;
		/** Tier this amount unlocks (0 = below the first threshold). */
		final int amountTier;
		/** Tier Hypixel reports as unlocked in player_data.unlocked_coll_tiers. */
		final int unlockedTier;
		/** The tier actually shown: the higher of amount-based and Hypixel-unlocked. */
		final int tier;
		/** The Hypixel-unlocked tier when it is above the known cap, else 0. */
		final int legacyTier;
		final boolean boss;
		final List<String> bossDetail;
		final String iconId;

		Entry(String id, String name, String category, long[] tiers, long total, long personal, List<Share> shares,
				int unlockedTier, boolean boss, List<String> bossDetail, String iconId) {
			this.id = id;
			this.name = name;
			this.category = category;
			this.tiers = tiers;
			this.total = total;
			this.personal = personal;
			this.shares = shares;
			// Counts the thresholds the total reaches, e.g. tiers {50, 100, 250} and total 120
			// give 2.
			this.amountTier = tierFor(tiers, total);
			this.unlockedTier = unlockedTier;
			// The shown tier is clamped to the ladder length, e.g. unlocked 5 with three
			// thresholds gives 3, and an empty ladder gives 0.
			this.tier = tiers.length == 0 ? 0 : Math.min(Math.max(amountTier, unlockedTier), tiers.length);
			// For example, unlocked 12 on an 11-step ladder gives 12, which the clamped tier
			// cannot show.
			this.legacyTier = unlockedTier > tiers.length && tiers.length > 0 ? unlockedTier : 0;
			this.boss = boss;
			this.bossDetail = bossDetail;
			this.iconId = iconId;
		}

		int maxTier() {
			return tiers.length;
		}

		boolean maxed() {
			// An entry with no thresholds never counts as maxed.
			return tiers.length > 0 && tier >= tiers.length;
		}

		long nextAmount() {
			if (tiers.length == 0)
				return 0;
			// Once maxed, tier equals the length and the index is clamped, so the last threshold
			// is returned.
			return tiers[Math.min(tier, tiers.length - 1)];
		}

		/** Fill of the current tier band towards the next tier. */
		double nextFill() {
			if (maxed() || tiers.length == 0)
				return 1;
			// tier can come from unlockedTier and sit above what the amount reaches, so total may
			// be below floor; the clamp then gives 0.
			long floor = tier > 0 ? tiers[tier - 1] : 0;
			long ceiling = tiers[tier];
			// Guards against division by zero or a negative band when thresholds do not increase.
			if (ceiling <= floor)
				return 1;
			// For example, tiers {50, 100, 250}, tier 1 and total 70 give (70 − 50) / (100 − 50) =
			// 0.4.
			return Math.clamp((double) (total - floor) / (ceiling - floor), 0, 1);
		}

		/** Fill of the whole ladder towards the cap. */
		double maxFill() {
			if (tiers.length == 0)
				return 0;
			long top = tiers[tiers.length - 1];
			if (top <= 0)
				return 1;
			// For example, total 125 against a top threshold of 250 gives 0.5.
			return Math.clamp((double) total / top, 0, 1);
		}
	}

	record Category(String id, String name, ItemStack icon, List<Entry> entries) {
		int maxed() {
			int count = 0;
			for (Entry entry : entries)
				if (entry.maxed())
					count++;
			return count;
		}

		int tiers() {
			int total = 0;
			for (Entry entry : entries)
				total += entry.tier;
			return total;
		}

		int maxTiers() {
			int total = 0;
			for (Entry entry : entries)
				total += entry.maxTier();
			return total;
		}
	}

	final List<Category> categories;
	final String viewedUuid;
	final List<String> memberUuids;
	final boolean coop;
	/** Why the whole tab has no data – null when data exists. */
	final @Nullable String missing;

	CollectionsData(PvContext context) {
		// Lowercased and undashed so it matches the member keys normalised in the loop below.
		this.viewedUuid = UndashedUuid.toString(context.uuid()).toLowerCase(Locale.ROOT);
		JsonObject members = PvJson.object(context.hypixelProfile(), "members");
		Map<String, Map<String, Long>> amountsByMember = new HashMap<>();
		Map<String, Boolean> deletedByMember = new HashMap<>();
		Map<String, Integer> unlockedByKey = new HashMap<>();
		List<String> memberIds = new ArrayList<>();
		if (members != null) {
			for (Map.Entry<String, JsonElement> member : members.entrySet()) {
				if (!(member.getValue() instanceof JsonObject memberData))
					continue;
				String uuid = member.getKey().replace("-", "").toLowerCase(Locale.ROOT);
				memberIds.add(uuid);
				deletedByMember.put(uuid, memberData.has("deletion_notice"));
				amountsByMember.put(uuid, readAmounts(PvJson.object(memberData, "collection")));
				// Unlocked tiers from every member go into one shared map, which keeps the maximum
				// per collection key.
				readUnlocked(memberData, unlockedByKey);
			}
		}
		// The viewed player always gets a share, with amount 0 when the profile has no member data
		// for them.
		if (!memberIds.contains(viewedUuid))
			memberIds.addFirst(viewedUuid);
		// Stable order: the viewed player first, then the coop members as returned.
		memberIds.sort(Comparator.comparing(uuid -> !uuid.equals(viewedUuid)));
		this.memberUuids = List.copyOf(memberIds);
		this.coop = memberIds.size() > 1;

		Map<String, List<Collection>> defs = ProfileViewerScreen.getCollections();
		JsonObject player = context.playerProfile();
		// missing only describes the state; entries are still built, with zero amounts or no
		// entries.
		if (defs.isEmpty())
			missing = "Hypixel's collections list didn't download – reopen /pv";
		else if (player == null || !player.has("collection"))
			missing = "No collection data – the player's Collections API is off";
		else
			missing = null;

		List<Category> built = new ArrayList<>();
		for (String categoryId : CATEGORY_IDS) {
			List<Entry> entries = new ArrayList<>();
			if (categoryId.equals("BOSS")) {
				entries.addAll(bossEntries(player));
			} else {
				for (Collection collection : defs.getOrDefault(categoryId, List.of())) {
					// Definition thresholds are ints and are widened to long for the tier math.
					long[] tiers = collection.tiers().intStream().asLongStream().toArray();
					List<Share> shares = new ArrayList<>();
					long total = 0;
					long personal = 0;
					for (String uuid : memberIds) {
						// Members without an amount for this collection add a zero share.
						long amount = lookup(amountsByMember.getOrDefault(uuid, Map.of()), collection.id());
						total += amount;
						if (uuid.equals(viewedUuid))
							personal = amount;
						shares.add(new Share(uuid, amount, uuid.equals(viewedUuid),
								deletedByMember.getOrDefault(uuid, false)));
					}
					// Largest contributor first; the stable sort keeps member order for ties.
					shares.sort(Comparator.comparingLong(Share::amount).reversed());
					// Keys are the uppercase prefixes stored by readUnlocked, e.g. WHEAT.
					int unlocked = unlockedByKey.getOrDefault(collection.id().toUpperCase(Locale.ROOT), 0);
					entries.add(new Entry(collection.id(), collection.name(), categoryId, tiers, total, personal,
							List.copyOf(shares), unlocked, false, List.of(), iconId(collection.id())));
				}
			}
			// For example, "FARMING" becomes "Farming".
			String name = categoryId.charAt(0) + categoryId.substring(1).toLowerCase(Locale.ROOT);
			built.add(new Category(categoryId, name, CATEGORY_ICONS.get(categoryId), List.copyOf(entries)));
		}
		this.categories = List.copyOf(built);
	}

	static ItemStack categoryIcon(String id) {
		return CATEGORY_ICONS.getOrDefault(id, new ItemStack(Items.CHEST));
	}

	private static String iconId(String collectionId) {
		if (collectionId.equals("MUSHROOM_COLLECTION"))
			return "RED_MUSHROOM";
		// Colons become dashes, e.g. "INK_SACK:3" becomes "INK_SACK-3".
		return collectionId.replace(':', '-');
	}

	private static Map<String, Long> readAmounts(@Nullable JsonObject collection) {
		Map<String, Long> amounts = new HashMap<>();
		if (collection == null)
			return amounts;
		for (Map.Entry<String, JsonElement> entry : collection.entrySet()) {
			try {
				// Non-primitive values count as 0 and fractional values are truncated. A value
				// that getAsDouble rejects is skipped by the catch. Keys that differ only in case
				// are summed after uppercasing.
				long amount = entry.getValue().isJsonPrimitive() ? (long) entry.getValue().getAsDouble() : 0;
				if (amount > 0)
					amounts.merge(entry.getKey().toUpperCase(Locale.ROOT), amount, Long::sum);
			} catch (Exception ignored) {
			}
		}
		// A composite keeps its own positive amount; otherwise it takes the sum of its parts, e.g.
		// RED_MUSHROOM 10 and BROWN_MUSHROOM 5 give MUSHROOM_COLLECTION 15.
		for (Map.Entry<String, List<String>> composite : COMPOSITE_PARTS.entrySet()) {
			if (amounts.getOrDefault(composite.getKey(), 0L) > 0)
				continue;
			long sum = 0;
			for (String part : composite.getValue())
				sum += amounts.getOrDefault(part, 0L);
			if (sum > 0)
				amounts.put(composite.getKey(), sum);
		}
		return amounts;
	}

	/**
	 * Tries the id as given, then with colons as dashes, then with dashes as colons, so
	 * "INK_SACK:3" also matches a stored "INK_SACK-3"; a miss gives 0.
	 */
	private static long lookup(Map<String, Long> amounts, String id) {
		String key = id.toUpperCase(Locale.ROOT);
		Long amount = amounts.get(key);
		if (amount == null)
			amount = amounts.get(key.replace(':', '-'));
		if (amount == null)
			amount = amounts.get(key.replace('-', ':'));
		return amount == null ? 0 : amount;
	}

	/** Keeps the highest unlocked tier per collection-id prefix ("WHEAT_6" → WHEAT/6). */
	private static void readUnlocked(JsonObject memberData, Map<String, Integer> unlocked) {
		JsonArray tiers = PvJson.array(memberData, "player_data.unlocked_coll_tiers");
		// Used only when the nested path yields an empty array.
		if (tiers.isEmpty())
			tiers = PvJson.array(memberData, "unlocked_coll_tiers");
		for (JsonElement element : tiers) {
			if (!element.isJsonPrimitive())
				continue;
			String key = element.getAsString().trim().toUpperCase(Locale.ROOT);
			// The last underscore splits prefix from tier, so "MUSHROOM_COLLECTION_3" gives
			// MUSHROOM_COLLECTION and 3. Keys starting or ending with the underscore, or with no
			// underscore, are skipped.
			int cut = key.lastIndexOf('_');
			if (cut <= 0 || cut >= key.length() - 1)
				continue;
			try {
				int tier = Integer.parseInt(key.substring(cut + 1));
				if (tier > 0)
					unlocked.merge(key.substring(0, cut), tier, Math::max);
			} catch (NumberFormatException ignored) {
			}
		}
	}

	/** Bosses as pseudo-collections: completions, Kuudra tier-weighted (T1×1 … T5×5). */
	private List<Entry> bossEntries(@Nullable JsonObject player) {
		List<Entry> entries = new ArrayList<>();
		for (Boss boss : BOSSES) {
			long total = 0;
			List<String> detail = new ArrayList<>();
			// Master completions count double, e.g. 10 normal and 5 master give 20.
			if (boss.floor() <= 7) {
				long normal = PvJson.getLong(player,
						"dungeons.dungeon_types.catacombs.tier_completions." + boss.floor(), 0);
				long master = PvJson.getLong(player,
						"dungeons.dungeon_types.master_catacombs.tier_completions." + boss.floor(), 0);
				total = normal + master * 2;
				detail.add("Floor " + boss.floor() + ": " + String.format(Locale.US, "%,d", normal));
				detail.add("Master " + boss.floor() + ": " + String.format(Locale.US, "%,d", master) + " × 2");
			} else {
				for (int i = 0; i < KUUDRA_TIERS.length; i++) {
					long kills = PvJson.getLong(player, "nether_island_player_data.kuudra_completed_tiers."
							+ KUUDRA_TIERS[i], 0);
					// For example, 3 basic and 2 infernal runs give 3 × 1 + 2 × 5 = 13.
					total += kills * (i + 1);
					detail.add(KUUDRA_NAMES[i] + ": " + String.format(Locale.US, "%,d", kills)
							+ (i > 0 ? " × " + (i + 1) : ""));
				}
			}
			// The viewed player's count serves as both total and personal, with one share. The
			// unlocked tier is 0, so the tier comes from completions alone.
			entries.add(new Entry(boss.id(), boss.name(), "BOSS", boss.tiers(), total, total,
					List.of(new Share(viewedUuid, total, true, false)), 0, true, List.copyOf(detail), boss.iconId()));
		}
		return entries;
	}

	/**
	 * Counts every threshold at or below the amount without assuming order; on an ascending ladder
	 * this is the number of tiers reached.
	 */
	static int tierFor(long[] tiers, long amount) {
		int tier = 0;
		for (long threshold : tiers)
			if (amount >= threshold)
				tier++;
		return tier;
	}

	/**
	 * Returns a new list of all entries in category order.
	 */
	List<Entry> all() {
		List<Entry> all = new ArrayList<>();
		for (Category category : categories)
			all.addAll(category.entries());
		return all;
	}

	int maxed() {
		int count = 0;
		for (Category category : categories)
			count += category.maxed();
		return count;
	}

	int count() {
		int count = 0;
		for (Category category : categories)
			count += category.entries().size();
		return count;
	}
}
