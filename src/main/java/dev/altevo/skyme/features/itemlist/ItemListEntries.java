/*
 * Turns the repo data and NPC targets into one ItemListEntry per attribute, enchant level, item,
 * non-NPC mob, NPC target, pet tier, potion level and rune tier, each with a lambda that builds
 * its stack. The list is then sorted with compareIds, which orders ids by text but compares a
 * trailing number numerically. single and families turn that sorted list into inventory slots.
 * families asks repo.family for each entry's relatives and claims every member it groups, so no
 * entry appears in two slots.
 */
package dev.altevo.skyme.features.itemlist;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the Item List's entries and groups them into inventory slots. */
public final class ItemListEntries {
	private ItemListEntries() {
	}

	public static List<ItemListEntry> build(RepoData repo, List<NpcTarget> npcTargets) {
		List<ItemListEntry> entries = new ArrayList<>();
		for (RepoData.Attribute attribute : repo.attributes.values()) {
			// Attribute overlays are keyed as a shard item at level 1. The vanilla flag is true
			// only when an overlay exists and reports vanilla.
			RepoData.Overlay overlay = repo.overlay("attribute", "ATTRIBUTE_SHARD_" + attribute.id() + ";1");
			entries.add(new ItemListEntry(ItemListCategoryFilter.ATTRIBUTE, attribute.id(), attribute.id(),
					overlay != null && overlay.vanilla(), null, null,
					() -> RepoStacks.fromTemplate(attribute.template())));
		}
		for (RepoData.Enchant enchant : repo.enchantments.values()) {
			// ULTIMATE_ enchants sort without the prefix.
			String itemId = enchant.id().startsWith("ULTIMATE_") ? enchant.id().substring("ULTIMATE_".length()) : enchant.id();
			for (RepoData.Level level : enchant.levels()) {
				RepoData.Overlay overlay = repo.overlay("enchantment", enchant.id() + ";" + level.level());
				entries.add(new ItemListEntry(ItemListCategoryFilter.ENCHANTMENT, itemId + ";" + level.level(), enchant.id() + ";" + level.level(),
						overlay != null && overlay.vanilla(), null, null,
						() -> RepoStacks.fromTemplate(level.template())));
			}
		}
		for (Map.Entry<String, JsonObject> entry : repo.items.entrySet()) {
			RepoData.Overlay overlay = repo.overlay("item", entry.getKey());
			entries.add(new ItemListEntry(ItemListCategoryFilter.ITEM, entry.getKey(), entry.getKey(),
					overlay != null && overlay.vanilla(), null, null,
					() -> RepoStacks.fromTemplate(entry.getValue())));
		}
		// Mobs marked as NPCs are left out here; NPCs come from the targets.
		for (RepoData.Mob mob : repo.mobs.values()) {
			if (mob.isNpc()) {
				continue;
			}
			RepoData.Overlay overlay = repo.overlay("mob", mob.key());
			entries.add(new ItemListEntry(ItemListCategoryFilter.MOB, mob.key(), mob.key(),
					overlay != null && overlay.vanilla(), mob.key(), null,
					() -> RepoStacks.mob(mob)));
		}
		for (NpcTarget target : npcTargets) {
			entries.add(new ItemListEntry(ItemListCategoryFilter.NPC, target.sortId(), target.sortId(), false,
					target.mobKey(), target, () -> ItemListNpcs.stack(repo, target)));
		}
		for (RepoData.Pet pet : repo.pets.values()) {
			for (RepoData.PetTier tier : pet.tiers().values()) {
				// The sort id carries the rarity's index rather than its name, so tiers sort by
				// their position in RARITIES; for the index 4 the id becomes "ID;4". A rarity
				// missing from RARITIES gives -1, and "ID;-1" has no plain digit suffix for
				// compareIds.
				int rarity = RepoData.RARITIES.indexOf(tier.rarity());
				RepoData.Overlay overlay = repo.overlay("pet", pet.id() + ";" + tier.rarity());
				entries.add(new ItemListEntry(ItemListCategoryFilter.PET, pet.id() + ";" + rarity, pet.id() + ";" + rarity,
						overlay != null && overlay.vanilla(), null, null,
						() -> RepoStacks.pet(tier)));
			}
		}
		for (RepoData.Potion potion : repo.potions.values()) {
			// Same prefix stripping as for ULTIMATE_ enchants, applied to the sort id only.
			String itemId = potion.id().startsWith("POTION_") ? potion.id().substring("POTION_".length()) : potion.id();
			for (RepoData.Level level : potion.levels()) {
				RepoData.Overlay overlay = repo.overlay("potion", potion.id() + ";" + level.level());
				entries.add(new ItemListEntry(ItemListCategoryFilter.POTION, itemId + ";" + level.level(), potion.id() + ";" + level.level(),
						overlay != null && overlay.vanilla(), null, null,
						() -> RepoStacks.fromTemplate(level.template())));
			}
		}
		for (List<RepoData.Rune> tiers : repo.runes.values()) {
			for (RepoData.Rune rune : tiers) {
				RepoData.Overlay overlay = repo.overlay("rune", rune.id() + ";" + rune.tier());
				entries.add(new ItemListEntry(ItemListCategoryFilter.RUNE, rune.id() + ";" + rune.tier(),
						rune.id() + ";" + rune.tier(), overlay != null && overlay.vanilla(), null, null,
						() -> RepoStacks.fromTemplate(rune.template())));
			}
		}
		// The sort is stable, so equal ids keep their build order.
		entries.sort(java.util.Comparator.comparing(entry -> entry.sortId, ItemListEntries::compareIds));
		return entries;
	}

	/**
	 * The greedy ".*" makes group 1 run up to the last '_' or ';' that is followed only by digits:
	 * "EFFICIENCY;10" splits into "EFFICIENCY;" and "10".
	 */
	private static final java.util.regex.Pattern NUMBER_SUFFIX = java.util.regex.Pattern.compile("^(.*[_;])(\\d+)$");

	/** Compares ids numerically when only their final number differs, so
	 * EFFICIENCY_10 follows EFFICIENCY_9. */
	public static int compareIds(String first, String second) {
		java.util.regex.Matcher left = NUMBER_SUFFIX.matcher(first);
		java.util.regex.Matcher right = NUMBER_SUFFIX.matcher(second);
		boolean leftMatches = left.matches();
		boolean rightMatches = right.matches();
		// Ids are ordered by prefix first; an id without a number suffix is its own prefix.
		int prefixes = (leftMatches ? left.group(1) : first).compareTo(rightMatches ? right.group(1) : second);
		if (prefixes != 0) {
			return prefixes;
		}
		if (leftMatches && rightMatches) {
			try {
				// When both suffixes parse, this result is final even when it is 0, so "A;01" and
				// "A;1" compare as equal.
				return Long.compare(Long.parseLong(left.group(2)), Long.parseLong(right.group(2)));
			} catch (NumberFormatException exception) {
				// too large for a long: plain comparison.
			}
		}
		// Reached only when a side has no suffix or a number overflows a long. "A;" has no digits,
		// yet its own text equals the prefix of "A;5", so plain text puts "A;" first.
		return first.compareTo(second);
	}

	/** One inventory slot: the representative entry plus the family's other members. */
	public record Slot(ItemListEntry main, List<ItemListEntry> members) {
		public boolean isFamily() {
			// single always gives exactly one member, so only families can produce true here.
			return members.size() > 1;
		}
	}

	/** One slot per entry, no families. */
	public static List<Slot> single(List<ItemListEntry> entries) {
		List<Slot> slots = new ArrayList<>(entries.size());
		for (ItemListEntry entry : entries) {
			slots.add(new Slot(entry, List.of(entry)));
		}
		return slots;
	}

	/** Collapses the entries into one slot per family; a slot's main entry is the
	 * family's first listed member. Slots keep the position of the first entry
	 * that reaches them. */
	public static List<Slot> families(RepoData repo, List<ItemListEntry> entries) {
		Map<String, ItemListEntry> byFamilyId = new HashMap<>();
		for (ItemListEntry entry : entries) {
			// Only the first entry with a given familyId is reachable through a family lookup.
			// Later duplicates still get their own single slot when the outer loop visits them.
			byFamilyId.putIfAbsent(entry.familyId, entry);
		}
		Set<ItemListEntry> claimed = new HashSet<>();
		List<Slot> slots = new ArrayList<>();
		for (ItemListEntry entry : entries) {
			if (claimed.contains(entry)) {
				continue;
			}
			List<ItemListEntry> members = new ArrayList<>();
			// Members follow the order repo.family lists them, which makes the first listed,
			// unclaimed one the slot's main entry.
			for (String familyId : repo.family(entry.familyId)) {
				ItemListEntry member = byFamilyId.get(familyId);
				if (member != null && !claimed.contains(member)) {
					members.add(member);
				}
			}
			// When only one member is found, it may be another entry and not this one. This entry
			// still gets a single slot, and that other entry stays unclaimed for a later slot of
			// its own.
			if (members.size() <= 1) {
				claimed.add(entry);
				slots.add(new Slot(entry, List.of(entry)));
				continue;
			}
			claimed.addAll(members);
			// The slot sits where the current entry is in the sorted list, even when its main
			// entry sorts later.
			slots.add(new Slot(members.getFirst(), List.copyOf(members)));
		}
		return slots;
	}
}
