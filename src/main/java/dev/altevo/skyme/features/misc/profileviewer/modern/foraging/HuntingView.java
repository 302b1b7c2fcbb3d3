/*
 * Builds the Galatea hunting page of a profile as a list of cards, and draws it with a scroll
 * state that the mouse wheel and key handlers also use. The cards are built lazily inside render
 * and cached against the ForagingRepo instance they were built from, so a later repo instance
 * causes a rebuild. A map from each repo shard's owned key to the shard feeds the Hunting Box
 * names and the trap catches; without a repo that map is empty and names fall back to prettified
 * ids. As a side effect, building the critter card sets critterCount, which texts() reads, so the
 * critter count appears in the search texts only after a render has built the cards with a repo
 * present.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Galatea hunting page of the profile: shard hunting, shard drops, the hunting
 * toolkit, active traps, the Safari, the critter catalogue and the Safari
 * essence shop.
 */
final class HuntingView implements FView {
	/** Trap times are epoch millis, shown as dates. */
	static final DateTimeFormatter DATE =
		DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.US).withZone(ZoneId.systemDefault());
	/** What an uncaught critter looks like in the catalogue: a plain gray dye, never its real head. */
	private static final ItemStack UNKNOWN = new ItemStack(Items.DYE.gray());
	/** Gold tint for SPARKLING critters. */
	private static final int SPARKLING = 0xFFFFAA00;

	/**
	 * Profile data read on every build; this view only reads it.
	 */
	private final ForagingData data;
	/**
	 * One scroll state shared by render, mouseScrolled and keyPressed, so the scroll position
	 * persists between frames and rebuilds.
	 */
	private final FScroll scroll = new FScroll(11);
	/**
	 * Cached cards; null until the first render.
	 */
	private @org.jspecify.annotations.Nullable List<FCards.Card> cards;
	/**
	 * The repo the cache was built from, compared by identity, so a null repo becoming a loaded
	 * one also triggers a rebuild.
	 */
	private @org.jspecify.annotations.Nullable ForagingRepo builtWith;
	/** Total critter count of the last build, shown in the search texts. */
	private int critterCount;

	HuntingView(ForagingData data) {
		this.data = data;
	}

	@Override
	public void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
		ForagingRepo repo = ForagingRepo.get();
		// Example: the first render gets null from ForagingRepo.get(), so the cards are built
		// without a repo and builtWith is null; once get() returns a repo R, R != null forces a
		// rebuild with the full critter list.
		if (cards == null || repo != builtWith) {
			cards = build(repo);
			builtWith = repo;
		}
		// flow draws the cards and returns the hovered element's tooltip, or null; the tooltip is
		// drawn after the cards.
		List<Component> tip = FCards.flow(g, cards, scroll, mx, my, x, y, w, h);
		if (tip != null) {
			PvKit.tooltip(g, tip, mx, my);
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double amount) {
		// Returns whether the scroll state consumed the wheel event.
		return scroll.wheel(mx, my, amount);
	}

	@Override
	public boolean keyPressed(int key) {
		return scroll.key(key);
	}

	@Override
	public List<String> texts() {
		// Copied into an ArrayList because List.of is immutable and a count line may be appended.
		List<String> texts = new ArrayList<>(
			List.of("Hunting", "Shard drops", "Hunting toolkit", "Safari", "Critters", "Safari essence shop"));
		// The numerator is the save's critter set size, not the card's discovered count; for
		// example, 40 owned of 120 known gives "40/120 critters".
		if (critterCount > 0) {
			texts.add(data.critters.size() + "/" + critterCount + " critters");
		}
		return texts;
	}

	private List<FCards.Card> build(@org.jspecify.annotations.Nullable ForagingRepo repo) {
		// Keyed by ownedKey() so that owned-shard types and trap shard ids can be resolved to repo
		// entries.
		Map<String, ForagingRepo.Shard> shards = new java.util.HashMap<>();
		if (repo != null) {
			for (ForagingRepo.Shard s : repo.shards) {
				shards.put(s.ownedKey(), s);
			}
		}
		List<FCards.Card> cards = new ArrayList<>();
		cards.add(hunting(shards));
		cards.add(drops());
		cards.add(toolkit());
		// The traps card is added only when the profile has traps, so the number of cards varies.
		if (!data.traps.isEmpty()) {
			cards.add(traps(shards));
		}
		cards.add(safari());
		cards.add(critters(repo));
		// The shop gets a null catalogue while the repo is missing.
		cards.add(OverviewView.shop("Safari essence shop", FIcons.SAFARI_ESSENCE, data.safariEssence,
			repo == null ? null : repo.safariShop, data.essencePerks, "Safari"));
		return cards;
	}

	/** The Galatea skill, the shard box, and the tracked unique counters. */
	private FCards.Card hunting(Map<String, ForagingRepo.Shard> shards) {
		FCards.Card card = new FCards.Card("Hunting", FIcons.of(Items.LEAD)).add(FSkills.hunting(data));
		// A negative counter means unknown: the row shows "–" while the tooltip clamps it to 0
		// through Math.max. For example, uniqueShards = -1 gives "–" and "found: 0".
		card.add(FCards.stat(FIcons.of(Items.PRISMARINE_SHARD), "Unique shards",
			data.uniqueShards >= 0 ? PvKit.full(data.uniqueShards) : "–", 0xFFE6EAF0,
			List.of(FCards.line("§aUnique shards"), FCards.line("§7Different shards ever found: §e" + Math.max(0, data.uniqueShards)))));
		card.add(FCards.stat(FIcons.of(Items.AMETHYST_SHARD), "Shards fused",
			data.fusedShards >= 0 ? PvKit.full(data.fusedShards) : "–", 0xFFE6EAF0,
			List.of(FCards.line("§dFusions"), FCards.line("§7Shards fused: §e" + Math.max(0, data.fusedShards)))));
		card.add(FCards.stat(FIcons.of(Items.RABBIT_HIDE), "Pelts",
			data.pelts >= 0 ? PvKit.full(data.pelts) : "–", 0xFFE6EAF0,
			List.of(FCards.line("§aTrevor's pelts"), FCards.line("§7Pelts: §e" + Math.max(0, data.pelts)))));
		// Summed as a long over every owned shard, not just the 15 listed below.
		long total = 0;
		for (ForagingData.OwnedShard s : data.ownedShards) {
			total += s.amount();
		}
		List<Component> box = new ArrayList<>();
		box.add(FCards.line("§aHunting Box"));
		box.add(FCards.line("§7Shard types: §e" + data.ownedShards.size() + " §7· shards: §e" + PvKit.full(total)));
		if (!data.ownedShards.isEmpty()) {
			box.add(Component.empty());
		}
		// Lists at most the first 15 types, in the order of data.ownedShards.
		for (ForagingData.OwnedShard s : data.ownedShards.subList(0, Math.min(15, data.ownedShards.size()))) {
			ForagingRepo.Shard shard = shards.get(s.type());
			// Without a repo entry the type id is prettified and " Shard" is appended.
			String name = shard != null ? shard.shardName() : ForagingRepo.pretty(s.type()) + " Shard";
			// An unknown shard passes "" to rarityCode, which falls to white.
			box.add(FCards.line(rarityCode(shard == null ? "" : shard.rarity()) + name + " §8x§e" + PvKit.full(s.amount())));
		}
		// Example: 20 types give 15 lines plus "…and 5 more".
		if (data.ownedShards.size() > 15) {
			box.add(FCards.line("§8…and " + (data.ownedShards.size() - 15) + " more"));
		}
		// The value is the compact total followed by the number of types, e.g. "1.2k (20)" style,
		// or "–" for an empty box.
		card.add(FCards.stat(FIcons.TOOLKIT, "Hunting Box",
			data.ownedShards.isEmpty() ? "–" : PvKit.compact(total) + " §8(" + data.ownedShards.size() + ")",
			0xFFE6EAF0, box));
		return card;
	}

	/** Shard drops per hunting method. */
	private FCards.Card drops() {
		FCards.Card card = new FCards.Card("Shard drops", FIcons.of(Items.PRISMARINE_SHARD));
		if (data.hunts.isEmpty()) {
			return card.add(FCards.note("No shard hunts on this profile", 0xFFA3ACB9));
		}
		long total = 0;
		// Rows follow the iteration order of data.hunts, and the total collects every method for
		// the header.
		for (var e : data.hunts.entrySet()) {
			total += e.getValue();
			String method = ForagingRepo.pretty(e.getKey());
			// Method keys without an icon of their own get the prismarine shard.
			Item icon = switch (e.getKey()) {
				case "forest" -> Items.OAK_SAPLING;
				case "fishing" -> Items.FISHING_ROD;
				case "salt" -> Items.SUGAR;
				case "trap" -> Items.TRIPWIRE_HOOK;
				case "combat" -> Items.IRON_SWORD;
				default -> Items.PRISMARINE_SHARD;
			};
			card.add(FCards.stat(FIcons.of(icon), method, PvKit.full(e.getValue()), 0xFFE6EAF0,
				List.of(FCards.line("§a" + method + " hunts"), FCards.line("§7Shards found this way: §e" + PvKit.full(e.getValue())))));
		}
		// The sum of all methods goes in the card header.
		return card.right(PvKit.compact(total), 0xFFFFC857);
	}

	/**
	 * Hunting toolkit. Shows unlock state, slotted tools grouped by
	 * toolkit group, and their hover lines.
	 */
	private FCards.Card toolkit() {
		FCards.Card card = new FCards.Card("Hunting toolkit", FIcons.TOOLKIT);
		if (!data.hasToolkit) {
			return card.add(FCards.note("No toolkit data on this profile", 0xFFA3ACB9));
		}
		// The header shows the lock state even when no slots are stored.
		card.right(data.toolkitUnlocked ? "Unlocked" : "Locked",
			data.toolkitUnlocked ? PvKit.progressColor() : 0xFFA3ACB9);

		// Group slots by toolkit group. Empty slots show a light gray pane.
		Map<String, List<FCards.Cell>> groups = new LinkedHashMap<>();
		for (ForagingData.ToolkitSlot s : data.toolkit) {
			String group = ForagingRepo.pretty(s.group());
			FCards.Cell cell;
			if (s.stack().isEmpty()) {
				// Slot index is shown 1-based, so index 0 reads "slot 1".
				cell = new FCards.Cell(FIcons.of(Items.STAINED_GLASS_PANE.lightGray()), "", 0,
					false, List.of(FCards.line("§7" + group + " slot " + (s.index() + 1)), FCards.line("§8Empty")));
			} else {
				ItemStack stack = s.stack();
				// The item's own tooltip lines are wrapped so that the "In use" line can be
				// appended.
				List<Component> tip = new PvKit.ItemLines(stack,
					Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
				if (s.inUse()) {
					tip.add(FCards.line("§6In use"));
				}
				// The cell captures the stack; in-use tools get the gold highlight and others no
				// tint.
				cell = new FCards.Cell(() -> stack, "", s.inUse() ? 0xFFFFC857 : 0, false, tip);
			}
			groups.computeIfAbsent(group, k -> new ArrayList<>()).add(cell);
		}

		// This is true only when data.toolkit has no slots at all, since every slot, empty or
		// filled, adds a cell.
		if (groups.isEmpty()) {
			card.add(FCards.note("No tools stored", 0xFFA3ACB9));
		}
		for (var entry : groups.entrySet()) {
			// Filled slots are recounted by rescanning data.toolkit with the same prettified key;
			// the denominator is the group's cell count. For example, 3 slots of which 2 hold
			// tools give "2/3".
			long filled = data.toolkit.stream()
				.filter(s -> ForagingRepo.pretty(s.group()).equals(entry.getKey()) && !s.stack().isEmpty())
				.count();
			card.add(FCards.heading(entry.getKey(), filled + "/" + entry.getValue().size(), 0xFFA3ACB9));
			card.add(FCards.grid(entry.getValue()));
		}
		return card;
	}

	/** Active traps with their location, placement time and catch. */
	private FCards.Card traps(Map<String, ForagingRepo.Shard> shards) {
		FCards.Card card = new FCards.Card("Active traps", FIcons.of(Items.TRIPWIRE_HOOK))
			.right(String.valueOf(data.traps.size()), 0xFFA3ACB9);
		for (ForagingData.Trap t : data.traps) {
			// The trap's shard id is lowercased with Locale.ROOT before the lookup, so it finds a
			// repo shard only when ownedKey() produces that form.
			ForagingRepo.Shard shard = shards.get(t.shard().toLowerCase(Locale.ROOT));
			// Falls back to the prettified id plus " Shard", or to "" when the trap names no
			// shard.
			String shardName = shard != null ? shard.shardName()
				: t.shard().isEmpty() ? "" : ForagingRepo.pretty(t.shard()) + " Shard";
			// The caught shard, when known, joins the tooltip and the row's value.
			List<Component> tip = new ArrayList<>();
			tip.add(FCards.line("§a" + (t.item().isEmpty() ? "Trap" : ForagingRepo.pretty(t.item()))));
			if (!t.location().isEmpty()) {
				tip.add(FCards.line("§7Location: §e" + ForagingRepo.pretty(t.location())));
			}
			// A placement time of 0 or below is treated as unknown and omitted.
			if (t.placedAt() > 0) {
				tip.add(FCards.line("§7Placed: §e" + DATE.format(java.time.Instant.ofEpochMilli(t.placedAt()))));
			}
			tip.add(FCards.line(t.captured() ? "§aCaught " + (shardName.isEmpty() ? "a shard" : shardName)
				: "§7Waiting for a catch"));
			// The catch time is shown only for captured traps with a positive timestamp.
			if (t.captured() && t.captureTime() > 0) {
				tip.add(FCards.line("§7Caught: §e" + DATE.format(java.time.Instant.ofEpochMilli(t.captureTime()))));
			}
			// The label is the location or "Trap"; a caught shard's name is passed through
			// PvKit.fit with 80 before it becomes the value.
			card.add(FCards.stat(FIcons.of(Items.TRIPWIRE_HOOK), t.location().isEmpty() ? "Trap"
				: ForagingRepo.pretty(t.location()), t.captured()
				? "§a" + (shardName.isEmpty() ? "Caught" : PvKit.fit(shardName, 80)) : "§7Waiting",
				0xFFE6EAF0, tip));
		}
		return card;
	}

	/** Total captures, sparkling critters, tickets and biome captures. */
	private FCards.Card safari() {
		FCards.Card card = new FCards.Card("Safari", FIcons.repo("TORRHUS_SAFARI_ENTRANCE_TRAVEL_SCROLL", Items.MAP));
		if (!data.hasSafari) {
			return card.add(FCards.note("No Galatea Safari data on this profile", 0xFFA3ACB9));
		}
		long captures = 0;
		// Total captures are derived by summing the per-biome counts.
		for (long c : data.biomeCaptures.values()) {
			captures += c;
		}
		card.add(FCards.stat(FIcons.of(Items.LEAD), "Total captures", PvKit.full(captures), 0xFFE6EAF0,
			List.of(FCards.line("§aCritters captured: §e" + PvKit.full(captures)))));
		// Sparkling critters get their own row, listing up to 12 of them.
		List<Component> tip = new ArrayList<>();
		tip.add(FCards.line("§6§lSPARKLING §6critters"));
		tip.add(FCards.line("§7Discovered: §6" + data.sparklingIds.size()));
		tip.add(FCards.line("§7Captured: §e" + PvKit.full(data.sparklingCaptured)));
		// The tooltip names at most 12 sparkling critters, in the order of data.sparklingIds.
		for (String n : data.sparklingIds.subList(0, Math.min(12, data.sparklingIds.size()))) {
			tip.add(FCards.line("§8 • §6" + ForagingRepo.pretty(n)));
		}
		card.add(FCards.stat(FIcons.of(Items.GLOWSTONE_DUST), "Sparkling",
			data.sparklingIds.size() + " §8/ §e" + PvKit.full(data.sparklingCaptured), 0xFFFFAA00, tip));
		card.add(FCards.heading("Tickets", "", 0));
		// Every ticket kind in ForagingData.TICKETS gets a row in that fixed order; a missing
		// count shows as 0.
		for (String ticket : ForagingData.TICKETS) {
			long count = data.tickets.getOrDefault(ticket, 0L);
			// "first_class" gets a hand-written name with a hyphen instead of the prettified form.
			String name = ticket.equals("first_class") ? "First-Class" : ForagingRepo.pretty(ticket);
			int color = switch (ticket) {
				case "first_class" -> 0xFFFFC857;
				case "premium" -> 0xFFAA00AA;
				case "economy" -> 0xFF5555FF;
				default -> 0xFF00AA00;
			};
			card.add(FCards.stat(FIcons.of(Items.PAPER), name, PvKit.full(count), color,
				List.of(FCards.line("§a" + name + " tickets"), FCards.line("§7Owned: §e" + PvKit.full(count)))));
		}
		// Known biomes first, then any other biome with captures
		card.add(FCards.heading("Biomes", "captures · milestone", 0xFFA3ACB9));
		// Starts with the known biomes in their fixed order; biomes only seen in the save's
		// captures are appended after them.
		List<String> biomes = new ArrayList<>(List.of(ForagingData.BIOMES));
		for (String b : data.biomeCaptures.keySet()) {
			if (!biomes.contains(b)) {
				biomes.add(b); // biome not in the known list
			}
		}
		for (String biome : biomes) {
			// A biome appears if it has captures or a milestone; for example, a milestone of 2
			// with no captures shows "0 · T2".
			if (!data.biomeCaptures.containsKey(biome) && !data.milestones.containsKey(biome)) {
				continue; // never visited
			}
			long count = data.biomeCaptures.getOrDefault(biome, 0L);
			int tier = data.milestones.getOrDefault(biome, 0);
			String biomeName = ForagingRepo.pretty(biome);
			card.add(FCards.stat(FIcons.of(biomeIcon(biome)), biomeName,
				PvKit.full(count) + " §8· §bT" + tier, 0xFFE6EAF0,
				List.of(FCards.line(biomeColor(biome) + biomeName + " biome"), FCards.line("§7Captures: §e" + PvKit.full(count)),
					FCards.line("§7Milestone tier claimed: §b" + tier))));
		}
		return card;
	}

	/**
	 * Critter catalogue: one row of heads per biome. Owned critters show their
	 * real head, undiscovered ones a gray dye with their name in red. Critters
	 * the save knows but the repo doesn't list go under "other" with a
	 * skeleton skull.
	 */
	private FCards.Card critters(@org.jspecify.annotations.Nullable ForagingRepo repo) {
		FCards.Card card = new FCards.Card("Critters", FIcons.of(Items.TURTLE_SCUTE));
		if (repo == null) {
			// A failed repo load and a still-loading repo get different notes; critterCount is
			// left untouched here.
			return card.add(FCards.note(ForagingRepo.failed()
				? "The NEU repo's critter list isn't available" : "Loading the NEU repo…", 0xFFA3ACB9));
		}
		// Known biome rows come first in their fixed order, empty ones skipped;
		// any other biome, including "other", follows.
		Map<String, List<FCards.Cell>> rows = new LinkedHashMap<>();
		// Seeding the known biomes first fixes their row order, even for biomes whose critters
		// come later in the repo list.
		for (String b : ForagingData.BIOMES) {
			rows.put(b, new ArrayList<>());
		}
		Set<String> known = new HashSet<>();
		Map<String, Integer> discoveredByBiome = new HashMap<>();
		int discovered = 0;
		for (ForagingRepo.Critter c : repo.critters) {
			// Collects every repo critter key, so that save-only critters can be told apart below.
			known.add(c.key());
			boolean owned = data.critters.contains(c.key());
			boolean sparkling = data.sparkling.contains(c.key());
			if (owned) {
				discovered++;
				discoveredByBiome.merge(c.biome(), 1, Integer::sum);
			}
			// A repo biome outside BIOMES gets a new row after the seeded ones.
			rows.computeIfAbsent(c.biome(), k -> new ArrayList<>())
				.add(critterCell(c.name(), c.biome(), c.head(), owned, sparkling));
		}
		// Critters the save knows but the repo doesn't list go under "other".
		for (String id : data.critterIds) {
			// The id is normalised with ForagingRepo.key; add returns false for keys already
			// listed, which also drops duplicates within critterIds.
			String k = ForagingRepo.key(id);
			if (!known.add(k)) {
				continue; // already listed
			}
			// Save-only critters always count as discovered, and they are shown with a skeleton
			// skull.
			discovered++;
			discoveredByBiome.merge("other", 1, Integer::sum);
			rows.computeIfAbsent("other", x -> new ArrayList<>())
				.add(critterCell(ForagingRepo.pretty(id), "other", new ItemStack(Items.SKELETON_SKULL), true, data.sparkling.contains(k)));
		}
		// Counts repo critters plus save-only ones, so the total can exceed the repo list.
		critterCount = known.size();
		int total = known.size();
		card.right(discovered + "/" + total,
			discovered >= total && discovered > 0 ? PvKit.maxedColor() : 0xFFFFC857);
		for (var row : rows.entrySet()) {
			// Seeded biomes with no critters are skipped.
			if (row.getValue().isEmpty()) {
				continue;
			}
			card.add(FCards.heading(ForagingRepo.pretty(row.getKey()),
				discoveredByBiome.getOrDefault(row.getKey(), 0) + "/" + row.getValue().size(), 0xFFA3ACB9));
			card.add(FCards.grid(row.getValue()));
		}
		// Added after the rows, so an empty-looking catalogue is explained rather than left blank.
		if (!data.hasSafari) {
			card.add(FCards.note("No safari data: nothing discovered yet", 0xFFA3ACB9));
		}
		return card;
	}

	/**
	 * Owned critters get their biome colour and real head; the rest get a red name and the gray
	 * dye.
	 */
	private static FCards.Cell critterCell(String name, String biome, ItemStack head, boolean owned, boolean sparkling) {
		List<Component> tip = new ArrayList<>();
		tip.add(FCards.line((owned ? biomeColor(biome) : "§c") + name));
		tip.add(FCards.line("§7" + ForagingRepo.pretty(biome) + " biome"));
		tip.add(FCards.line(owned ? "§aDiscovered" : "§8Undiscovered"));
		if (sparkling) {
			tip.add(FCards.line("§6§lSPARKLING §6discovered"));
		}
		// Sparkling adds the star and gold tint independently of ownership, so an undiscovered but
		// sparkling critter still shows them.
		return new FCards.Cell(FIcons.of(owned ? head : UNKNOWN),
			sparkling ? "§6★" : "", sparkling ? SPARKLING : 0, false, tip);
	}

	/**
	 * Biomes not listed here, including "other", get a grass block.
	 */
	private static Item biomeIcon(String biome) {
		return switch (biome) {
			case "forest" -> Items.OAK_SAPLING;
			case "cavern" -> Items.STONE;
			case "desert" -> Items.SAND;
			case "haunted" -> Items.SOUL_LANTERN;
			case "icy" -> Items.PACKED_ICE;
			default -> Items.GRASS_BLOCK;
		};
	}

	/** The biome's colour code for tooltip text. */
	private static String biomeColor(String biome) {
		return switch (biome) {
			case "forest" -> "§2";
			case "cavern" -> "§6";
			case "desert" -> "§e";
			case "haunted" -> "§5";
			case "icy" -> "§9";
			default -> "§a";
		};
	}

	/** Rarity colour code for the shard names, the game's own rarity ladder (off-ladder names just render white). */
	static String rarityCode(String rarity) {
		return switch (rarity) {
			case "UNCOMMON" -> "§a";
			case "RARE" -> "§9";
			case "EPIC" -> "§5";
			case "LEGENDARY" -> "§6";
			case "MYTHIC" -> "§d";
			default -> "§f";
		};
	}
}
