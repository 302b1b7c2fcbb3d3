package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.constants.PetLevelingBehaviourOverride;
import io.github.moulberry.repo.constants.PetLevelingData;
import io.github.moulberry.repo.constants.PetNumbers;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The Pets tab's NEU-driven model, rebuilt in place whenever the repository (items / pet_numbers /
 * constants) changes. One place decides every number the tab shows:
 * <ul>
 *   <li>the displayed rarity/level behind Tier Boost pet items;</li>
 *   <li>the pet score — the higher of the API's own {@code leveling.highest_pet_score} and a
 *       recomputation summing the best owned version of each pet type by rarity (+1 at max level);</li>
 *   <li>a named missing-pet list with the best obtainable version of each pet the player doesn't own;</li>
 *   <li>a "How to raise your pet score" list combining upgrades, XP-to-max and missing pets.</li>
 * </ul>
 */
final class PetsData {

	/** The wisp line; only one of these is ever listed as missing. */
	static final List<String> WISPS = List.of("DROPLET_WISP", "FROST_WISP", "GLACIAL_WISP", "SUBZERO_WISP");

	// Pet types never listed as missing.
	private static final Set<String> HIDDEN_MISSING = Set.of("BINGO");

	private static final Pattern LEVEL_PREFIX = Pattern.compile("^\\[Lvl [^]]*] ");

	/** Score points for a rarity from the repo's constants/bonuses.json pet_value, falling back to ordinal+1 capped at 6. */
	static int rarityPoints(SkyblockItemRarity rarity) {
		Integer points = petValues().get(rarity.name());
		// Without a pet_value entry, ordinal 0 scores 1 and ordinal 7 scores 6.
		return points != null ? points : Math.min(rarity.ordinal() + 1, 6);
	}

	/** One owned pet with its rarity/level behind Pet Item boosts already applied. */
	static final class Owned {
		final PetInfo info;
		final int order; // the API's display order
		final boolean active;
		final String uuid;
		Pet pet;
		String name = "";
		SkyblockItemRarity rarity;
		boolean boosted;
		int level;
		int maxLevel;
		long xpInto;
		long xpNext;
		long xpMax;

		// recomputed every rebuild:
		int scorePoints;
		boolean maxPoint;
		boolean countsForScore;
		private double value = -1.0; // cached price, -1 until first computed
		private long valueTried;

		Owned(PetInfo info, int order, boolean active, String uuid) {
			this.info = info;
			this.order = order;
			this.active = active;
			this.uuid = uuid;
			this.rarity = info.tier();
		}

		ItemStack icon() { return pet.getIcon(); }

		boolean maxed() { return level >= maxLevel; }

		/** Raw XP the pet carries. */
		double xp() { return info.exp(); }

		/** The rarity's own colour (the {@code 0xAARRGGBB} full-alpha ARGB text colours take). */
		int nameColor() { return 0xFF000000 | rarity.color; }

		/** Networth pet price in coins, cached; a zero result is retried after 3 seconds. */
		double value() {
			long now = System.currentTimeMillis();
			// A positive price is kept for good. A zero is served until 3 seconds after the last
			// attempt, and the initial -1 forces a first try.
			if (value > 0 || (value >= 0 && now - valueTried < 3000)) return Math.max(0, value);
			valueTried = now;
			try {
				value = net.azureaaron.networth.PetCalculator.calculate(
						new net.azureaaron.networth.item.PetInfo(
								info.type(), info.exp(), info.tier().name(), info.candyUsed(), info.item(), info.skin()),
						k -> dev.altevo.skyme.util.price.PriceService.getItemPrice(k, true, true).orElse(0.0),
						net.azureaaron.networth.data.ModifierValues.DEFAULT).price();
			} catch (Exception e) {
				value = 0; // retried after 3s
			}
			return Math.max(0, value);
		}
	}

	/** One unowned pet row, rarity = the best obtainable one. */
	record Missing(String type, String name, SkyblockItemRarity rarity, ItemStack icon, int points) {}

	/** One "How to raise your pet score" row. */
	record Raise(ItemStack icon, String name, int nameColor, String how, String detail, int points) {}

	/** One summarised autopet rule. */
	record Rule(String petName, String trigger, String detail, boolean disabled, int exceptions, @Nullable Owned pet) {}

	final List<Owned> owned = new ArrayList<>();
	final List<String> sacrificed = new ArrayList<>(); // pretty names of the sacrificed pet types
	final List<Rule> rules = new ArrayList<>();

	final boolean hasPetsData;  // pets_data present with a pets array
	final boolean hasAutopet;   // autopet block present
	final int rulesLimit;       // API's rules_limit
	final int apiScore;         // highest_pet_score from the API, 0 when absent
	List<Missing> missing = List.of();
	List<Raise> raises = List.of();

	int rarityPoints;
	int maxPoints;
	int typesOwned;
	int typesKnown;
	TreeMap<Integer, Integer> rewards = defaultRewards();

	private long repoState = Long.MIN_VALUE;

	PetsData(JsonObject profileJson) {
		JsonObject petData = profileJson.get("pets_data") instanceof JsonObject petDataJson ? petDataJson : null;
		this.hasPetsData = petData != null && petData.get("pets") instanceof JsonArray;
		this.apiScore = profileJson.get("leveling") instanceof JsonObject leveling ? integer(leveling, "highest_pet_score") : 0;

		if (petData != null && petData.get("pets") instanceof JsonArray petArray) {
			int order = 0;
			for (JsonElement element : petArray) {
				if (!(element instanceof JsonObject petJson)) continue;
				try {
					String uuid = string(petJson, "uuid");
					// Some entries carry the id under uniqueId instead of uuid.
					if (uuid.isEmpty()) uuid = string(petJson, "uniqueId");
					owned.add(new Owned(PetInfo.parse(petJson), order++, petJson.get("active") instanceof JsonElement activeElement && activeElement.isJsonPrimitive() && activeElement.getAsBoolean(), uuid));
				} catch (Exception e) {
					ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read pet {}", element, e);
				}
			}
		}

		if (petData != null && petData.get("pet_care") instanceof JsonObject petCare
				&& petCare.get("pet_types_sacrificed") instanceof JsonArray sacrificedArray) {
			for (JsonElement element : sacrificedArray) {
				if (element.isJsonPrimitive()) this.sacrificed.add(pretty(element.getAsString()));
			}
		}

		JsonObject autopet = petData != null && petData.get("autopet") instanceof JsonObject autopetJson ? autopetJson : null;
		this.hasAutopet = autopet != null;
		this.rulesLimit = autopet != null ? integer(autopet, "rules_limit") : 0;

		if (autopet != null && autopet.get("rules") instanceof JsonArray rulesArray) {
			for (JsonElement element : rulesArray) {
				if (element instanceof JsonObject ruleJson) rules.add(rule(ruleJson));
			}
		}

		rebuild();
	}

	/** Re-applies the repo-derived fact layer if the repository changed since the last build. */
	void refreshIfNeeded() {
		if (repoState() != repoState) rebuild();
	}

	private static long repoState() {
		// Changes when the repository or the imported item stacks change, and when either finishes loading.
		return ((long) NeuRepoManager.generation() << 32) ^ (NeuItemStacks.generation() * 4L)
				+ (NeuRepoManager.isLoaded() ? 1 : 0) + (NeuItemStacks.filesImported() ? 2 : 0);
	}

	private void rebuild() {
		// Taken before rebuilding, so a repo change during the rebuild triggers another one on the
		// next refresh.
		repoState = repoState();
		for (Owned pet : owned) {
			// Resolved pets are kept, so only unresolved ones are rebuilt once the repo loads.
			if (pet.pet == null || !pet.pet.isResolved()) pet.pet = new Pet(pet.info);
			// Formatting is stripped first so the "[Lvl …] " prefix matches at the start of the
			// name.
			pet.name = LEVEL_PREFIX.matcher(ChatFormatting.stripFormatting(pet.pet.getIcon().getHoverName().getString())).replaceFirst("");
			levels(pet);
		}
		rewards = rewards();
		// countScore must run before missing(), which reads typesOwned. raises() needs both
		// missing and countsForScore.
		countScore();
		missing = missing();
		raises = raises();
	}

	/**
	 * Applies a Tier Boost pet item to the displayed rarity, unless the repo has only the unboosted
	 * version, then works out level and XP from the repo's leveling table for that rarity, falling
	 * back to the pet's own level when the table is missing or doesn't fit.
	 */
	private static void levels(Owned p) {
		PetInfo info = p.info;
		SkyblockItemRarity parsed = info.tier();
		boolean boost = info.item().filter(modifier -> "PET_ITEM_TIER_BOOST".equals(modifier)).isPresent();
		// The boost is ignored only when the repo has the pet at its parsed rarity but not one
		// above it. If both ids are missing, the boost still applies. Item ids are "TYPE;ordinal".
		boolean supersede = boost
				&& NeuRepoManager.getItemByNeuId(info.type() + ";" + (parsed.ordinal() + 1)) == null
				&& NeuRepoManager.getItemByNeuId(info.type() + ";" + parsed.ordinal()) != null;
		p.rarity = boost && !supersede ? parsed.next() : parsed;
		// True only if the rarity really changed, not merely because a Tier Boost item is held.
		p.boosted = p.rarity != parsed;

		var constants = NeuRepoManager.getConstants();
		PetLevelingData data = constants != null ? constants.getPetLevelingData() : null;
		io.github.moulberry.repo.data.Rarity rarity = neuRarity(p.rarity);
		if (data == null || data.getPetExpCostForLevel() == null || data.getPetExpCostForLevel().isEmpty()
				|| data.getPetLevelStartOffset() == null || !data.getPetLevelStartOffset().containsKey(rarity)) {
			// Without a usable table the XP bar values are 0 and the max level comes from
			// defaultMaxLevel.
			p.level = p.pet.getLevel(); p.maxLevel = defaultMaxLevel(info.type()); p.xpInto = 0; p.xpNext = 0; p.xpMax = 0;
			return;
		}

		try {
			levels(p, data, rarity);
		} catch (RuntimeException missingShape) {
			p.level = p.pet.getLevel(); p.maxLevel = defaultMaxLevel(info.type()); p.xpInto = 0; p.xpNext = 0; p.xpMax = 0;
		}
	}

	private static void levels(Owned p, PetLevelingData data, io.github.moulberry.repo.data.Rarity rarity) {
		String type = p.info.type();
		int maxLevel = 100;
		int offset = data.getPetLevelStartOffset().get(rarity);
		List<Integer> costs = new java.util.ArrayList<>(data.getPetExpCostForLevel());
		Map<String, PetLevelingBehaviourOverride> overrides = data.getPetLevelingBehaviourOverrides();

		if (overrides != null && overrides.containsKey(type)) {
			PetLevelingBehaviourOverride over = overrides.get(type);
			if (over.getMaxLevel() != null) maxLevel = over.getMaxLevel();
			if (over.getPetExpCostModifierType() != null && over.getPetExpCostModifier() != null) {
				switch (over.getPetExpCostModifierType()) {
					// APPEND extends the shared table and REPLACE discards it for this pet type.
					case APPEND -> costs.addAll(over.getPetExpCostModifier());
					case REPLACE -> costs = new java.util.ArrayList<>(over.getPetExpCostModifier());
				}
			}
			// A per-type offset for this rarity wins over the global one.
			if (over.getPetLevelStartOffset() != null && over.getPetLevelStartOffset().containsKey(rarity)) offset = over.getPetLevelStartOffset().get(rarity);
		}

		// Levels 1 to maxLevel need maxLevel - 1 steps, so the slice starts at the rarity's offset
		// and is cut short if the table ends first. An offset beyond the table makes subList
		// throw, and the caller falls back to the pet's own level.
		List<Integer> steps = costs.subList(offset, Math.min(costs.size(), offset + maxLevel - 1));
		long maxTotal = 0;
		for (int cost : steps) maxTotal += cost;

		int level = 1;
		// Fractional XP is dropped before the level walk.
		long remaining = (long) p.info.exp();
		// Each cost is paid in full before the next level counts. With costs 100, 200, 300 and 350
		// XP: level 2 with 250 left, level 3 with 50 left, and 50 < 300 stops there.
		for (int cost : steps) {
			if (remaining < cost) break;
			level++;
			remaining -= cost;
		}

		// Running out of steps also counts as max, so a short table still gives a maxed pet.
		// maxLevel is then set to the reached level so maxed() agrees.
		boolean max = level >= maxLevel || level - 1 >= steps.size();
		p.level = level;
		p.maxLevel = max ? level : maxLevel;
		p.xpInto = max ? 0 : remaining;
		// Reached only when not max, so level - 1 is a valid index: the cost from the current
		// level to the next.
		p.xpNext = max ? 0 : steps.get(level - 1);
		p.xpMax = maxTotal;
	}

	private static io.github.moulberry.repo.data.Rarity neuRarity(SkyblockItemRarity rarity) {
		try {
			return io.github.moulberry.repo.data.Rarity.valueOf(rarity.name());
		} catch (IllegalArgumentException e) { // rarities the repo library doesn't know
			return io.github.moulberry.repo.data.Rarity.UNKNOWN;
		}
	}

	private static int defaultMaxLevel(String type) { return type.equals("GOLDEN_DRAGON") ? 200 : 100; }

	// ===== rarity → score points, read from the repo's constants/bonuses.json =====

	private static final java.util.Comparator<Owned> BEST = java.util.Comparator
			.comparingInt((Owned p) -> p.info.tier().ordinal()).thenComparingInt(p -> p.level)
			.thenComparingDouble(Owned::xp);

	private static Map<String, Integer> petValuesCache;
	private static JsonObject bonusesCache;
	private static int bonusesGeneration = -1;

	/** Repo swaps flush the process-wide caches below — never serve values from a previous repository. */
	private static void checkBonusesGeneration() {
		int generation = NeuRepoManager.generation();
		if (generation != bonusesGeneration) {
			bonusesGeneration = generation;
			petValuesCache = null;
			bonusesCache = null;
		}
	}

	private static Map<String, Integer> petValues() {
		checkBonusesGeneration();
		if (petValuesCache != null) return petValuesCache;
		JsonObject bonuses = bonuses();
		// A missing file or key is not cached, so it is retried on the next call.
		if (bonuses == null || !(bonuses.get("pet_value") instanceof JsonObject values)) return Map.of();
		Map<String, Integer> map = new HashMap<>();
		for (String key : values.keySet()) {
			// Keys are upper-cased to match the enum names rarityPoints looks up.
			if (values.get(key).isJsonPrimitive()) map.put(key.toUpperCase(Locale.ROOT), values.get(key).getAsInt());
		}
		return petValuesCache = map;
	}

	private static @Nullable JsonObject bonuses() {
		checkBonusesGeneration();
		if (bonusesCache != null) return bonusesCache;
		try {
			NEURepoFile file = NeuRepoManager.file("constants/bonuses.json");
			if (file == null) return null;
			try (BufferedReader reader = java.nio.file.Files.newBufferedReader(file.getFsPath())) {
				return bonusesCache = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// ===== magic find rewards — constants/bonuses.json pet_rewards =====

	/** Fallback rewards table, used when the repository's one is unreadable. */
	private static final int[][] DEFAULT_REWARDS = {
		{0, 0}, {10, 1}, {25, 2}, {50, 3}, {75, 4}, {100, 5}, {130, 6}, {175, 7}, {225, 8}, {275, 9}, {325, 10}
	};

	private static TreeMap<Integer, Integer> defaultRewards() {
		TreeMap<Integer, Integer> fallback = new TreeMap<>();
		for (int[] row : DEFAULT_REWARDS) fallback.put(row[0], row[1]);
		return fallback;
	}

	private static TreeMap<Integer, Integer> rewards() {
		JsonObject bonuses = bonuses();
		if (bonuses == null || !(bonuses.get("pet_rewards") instanceof JsonObject rewardsJson)) return defaultRewards();
		TreeMap<Integer, Integer> map = new TreeMap<>();
		for (String key : rewardsJson.keySet()) {
			try {
				// Keys that aren't integers or lack magic_find are skipped one by one.
				if (rewardsJson.get(key) instanceof JsonObject reward && reward.get("magic_find") instanceof JsonElement magicFind) map.put(Integer.parseInt(key), magicFind.getAsInt());
			} catch (Exception ignored) {}
		}
		// An empty result falls back to the defaults, so the map always has a 0 tier.
		return map.isEmpty() ? defaultRewards() : map;
	}

	/** The higher of the API's score and the recomputed one. */
	int score() { return Math.max(apiScore, rarityPoints + maxPoints); }

	int computedScore() { return rarityPoints + maxPoints; }

	/**
	 * A score below the lowest tier gives 0 magic find.
	 */
	int magicFind() { java.util.Map.Entry<Integer, Integer> entry = rewards.floorEntry(score()); return entry != null ? entry.getValue() : 0; }

	java.util.Map.@Nullable Entry<Integer, Integer> nextTier() { return rewards.higherEntry(score()); }

	java.util.Map.@Nullable Entry<Integer, Integer> currentTier() { return rewards.floorEntry(score()); }

	/** Rarity points of the best owned pet of each type, +1 per type that has a pet at max level. */
	private void countScore() {
		Map<String, Owned> best = new HashMap<>();
		Set<String> typesMaxed = new HashSet<>();
		for (Owned pet : owned) {
			// Reset because rebuild runs again on every repo change.
			pet.scorePoints = 0; pet.maxPoint = false; pet.countsForScore = false;
			String type = pet.info.type();
			Owned current = best.get(type);
			// Ranked by the parsed tier, not the boosted display rarity, then level, then XP. On a
			// tie the pet seen first stays.
			if (current == null || BEST.compare(pet, current) > 0) best.put(type, pet);
			// The max-level point goes to the type even when the maxed pet isn't the best one. It
			// is credited to the best pet below.
			if (pet.maxed()) typesMaxed.add(type);
		}

		rarityPoints = 0;
		maxPoints = 0;
		for (Owned pet : best.values()) {
			pet.countsForScore = true;
			// Score points use the parsed tier, so a Tier Boost doesn't raise the score.
			pet.scorePoints = rarityPoints(pet.info.tier());
			pet.maxPoint = typesMaxed.contains(pet.info.type());
			rarityPoints += pet.scorePoints;
			if (pet.maxPoint) maxPoints++;
		}
		typesOwned = best.size();
	}

	private List<Missing> missing() {
		Map<String, Map<io.github.moulberry.repo.data.Rarity, PetNumbers>> numbers = NeuItemStacks.petNumbers();
		typesKnown = 0;
		// Without pet numbers there is no missing list, and typesKnown stays 0.
		if (numbers.isEmpty()) return List.of();

		Set<String> owns = new HashSet<>();
		// Upper-cased on both sides, so ownership matches regardless of the API's case.
		for (Owned pet : owned) owns.add(pet.info.type().toUpperCase(Locale.ROOT));

		List<Missing> result = new ArrayList<>();
		for (var entry : numbers.entrySet()) {
			String type = entry.getKey().toUpperCase(Locale.ROOT);
			if (HIDDEN_MISSING.contains(type) || owns.contains(type) || !showAsMissing(type, owns)) continue;
			SkyblockItemRarity rarity = bestRarity(type, entry.getValue());
			if (rarity == null) continue;
			ItemStack icon = NeuItemStacks.getItemStack(type + ";" + rarity.ordinal());
			String name = icon != null
					? LEVEL_PREFIX.matcher(ChatFormatting.stripFormatting(icon.getHoverName().getString())).replaceFirst("")
					: pretty(type);
			// A bone stands in when the repo has no stack for that id.
			result.add(new Missing(type, name, rarity, icon != null ? icon : new ItemStack(net.minecraft.world.item.Items.BONE), rarityPoints(rarity)));
		}
		result.sort(java.util.Comparator.comparing(missing -> missing.name().toLowerCase(Locale.ROOT)));
		// typesKnown counts only types shown in the list, so hidden types and extra wisps are left
		// out.
		typesKnown = typesOwned + result.size();
		return List.copyOf(result);
	}

	/** Only one wisp of the line is listed as missing: none if any wisp is owned, otherwise the first one. */
	private static boolean showAsMissing(String type, Set<String> owned) {
		int index = WISPS.indexOf(type);
		if (index < 0) return true;
		for (String wisp : WISPS) if (owned.contains(wisp)) return false;
		// Only the first wisp is ever listed, and only when no wisp at all is owned.
		return index == 0;
	}

	/** Best rarity the repo lists for a pet, capped at MYTHIC. */
	static @Nullable SkyblockItemRarity bestRarity(String petType, @Nullable Map<io.github.moulberry.repo.data.Rarity, PetNumbers> numbers) {
		if (numbers == null) return null;
		SkyblockItemRarity result = null;
		for (var rarity : numbers.keySet()) {
			java.util.Optional<SkyblockItemRarity> known = SkyblockItemRarity.byName(rarity.name());
			// Rarities the local enum doesn't know, and any above MYTHIC, are ignored.
			if (known.isPresent() && known.get().ordinal() <= SkyblockItemRarity.MYTHIC.ordinal()
					&& (result == null || known.get().ordinal() > result.ordinal())) result = known.get();
		}
		return result;
	}

	private List<Raise> raises() {
		List<Raise> all = new ArrayList<>();
		for (Missing pet : missing) {
			all.add(new Raise(pet.icon(), pet.name(), 0xFF000000 | pet.rarity().color,
					"Missing · " + rarityName(pet.rarity()),
					"Not owned · best rarity " + rarityName(pet.rarity()) + " (+1 more at max level)", pet.points()));
		}
		Map<String, Map<io.github.moulberry.repo.data.Rarity, PetNumbers>> numbers = NeuItemStacks.petNumbers();
		for (Owned pet : owned) {
			if (!pet.countsForScore) continue;
			SkyblockItemRarity cap = bestRarity(pet.info.type(), numbers.get(pet.info.type()));
			// Compared against the parsed tier, the same one the score counts.
			if (cap != null && cap.ordinal() > pet.info.tier().ordinal()) {
				// Skipped when the cap's points don't exceed the current ones.
				int delta = rarityPoints(cap) - pet.scorePoints;
				if (delta > 0) all.add(new Raise(pet.icon(), pet.name, pet.nameColor(), rarityName(pet.info.tier()) + " → " + rarityName(cap), "Upgrade from " + rarityName(pet.info.tier()) + " to " + rarityName(cap), delta));
			}
			// Each counting type not yet at max level can earn its +1.
			if (!pet.maxPoint) all.add(new Raise(pet.icon(), pet.name, pet.nameColor(), "Lvl " + pet.level + " → " + pet.maxLevel, "Level it to " + pet.maxLevel + " (now " + pet.level + ")", 1));
		}
		// Highest gain first, then by name ignoring case.
		all.sort(java.util.Comparator.comparingInt(Raise::points).reversed().thenComparing(raise -> raise.name().toLowerCase(Locale.ROOT)));
		return List.copyOf(all);
	}

	// ===== autopet rules =====

	private Rule rule(JsonObject json) {
		String trigger = string(json, "id");
		JsonObject data = json.get("data") instanceof JsonObject dataJson ? dataJson : null;
		String category = data != null ? string(data, "category") : "";
		String boss = data != null ? string(data, "boss") : "";
		// Both present gives "Category · Boss". With only one, that one is shown, and with neither
		// the detail is empty.
		String detail = category.isEmpty() || boss.isEmpty() ? !boss.isEmpty() ? pretty(boss) : pretty(category) : pretty(category) + " · " + pretty(boss);
		boolean disabled = json.get("disabled") instanceof JsonElement element && element.isJsonPrimitive() && element.getAsBoolean();
		int exceptions = json.get("exceptions") instanceof JsonArray array ? array.size() : 0;
		String uniqueId = string(json, "uniqueId");
		Owned linked = null;
		if (!uniqueId.isEmpty()) {
			for (Owned pet : owned) {
				// Case-insensitive match. If several pets match, the last one wins.
				if (uniqueId.equalsIgnoreCase(pet.uuid)) linked = pet;
			}
		}
		return new Rule(ChatFormatting.stripFormatting(string(json, "name")).trim(), trigger(trigger), detail, disabled, exceptions, linked);
	}

	/** Readable label for an autopet trigger id. */
	private static String trigger(String id) {
		if (id.isEmpty()) return "Rule";
		return switch (id.toUpperCase(Locale.ROOT)) {
			case "BOSS_SPAWN" -> "Boss spawn";
			case "START_SLAYER_QUEST" -> "Start slayer quest";
			case "ENTER_DUNGEON" -> "Enter dungeon";
			case "ENTER_LOCATION" -> "Enter location";
			default -> {
				String pretty = pretty(id);
				// The first letter is kept upper-case and the rest lowered, so "FOO_BAR" becomes
				// "Foo bar".
				yield pretty.isEmpty() ? pretty : pretty.charAt(0) + pretty.substring(1).toLowerCase(Locale.ROOT);
			}
		};
	}

	// ===== shared helpers =====

	static String count(long amount, String singular) { return amount + " " + singular + (amount == 1 ? "" : "s"); }

	static String rarityName(SkyblockItemRarity rarity) { return pretty(rarity.name()); }

	static String pretty(String raw) {
		StringBuilder builder = new StringBuilder();
		// Splits on underscores and spaces and drops empty parts, so "A__B" becomes "A B".
		for (String part : raw.toLowerCase(Locale.ROOT).split("[_ ]")) {
			if (part.isEmpty()) continue;
			if (!builder.isEmpty()) builder.append(' ');
			builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return builder.toString();
	}

	private static String string(JsonObject json, String key) {
		try {
			return json.get(key) instanceof JsonElement element && element.isJsonPrimitive() ? element.getAsString() : "";
		} catch (Exception e) {
			return "";
		}
	}

	private static int integer(JsonObject json, String key) {
		try {
			// Fractions are truncated and negatives clamped to 0. Missing or non-primitive values
			// give 0.
			return json.get(key) instanceof JsonElement element && element.isJsonPrimitive() ? Math.max(0, (int) element.getAsDouble()) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

}
