/*
 * Turns dungeon reward chests into priced loot and a profit figure. fromRewardChest reads an open
 * chest menu's items and the lore of its open button. fromLore reads a Croesus chest head's lore.
 * Both end in withCost, which scans the lore for coin cost, key and opened state. compute then
 * prices every drop through PriceService and subtracts the costs. init must be called to track
 * rerolls: it watches clicks in reward chest menus and resets the rerolled kinds whenever the
 * client's level changes.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Reads the loot of a dungeon reward chest (from the chest menu, or from the lore of a Croesus chest
 * head), prices each drop, and works out the chest's profit after its coin cost, the Dungeon Chest
 * Key and a Kismet Feather spent on a reroll.
 */
public final class DungeonChestCalculator {
	/** "Bedrock Chest", or the bare kind on a Croesus chest head. */
	private static final Pattern CHEST = Pattern.compile("^(?<kind>Wood|Gold|Diamond|Emerald|Obsidian|Bedrock)(?: Chest)?$");
	private static final Pattern COINS = Pattern.compile("^(?<coins>[\\d,]+) Coins$");
	/**
	 * "Enchanted Book (Sharpness V)" gives name Sharpness and level V; numeric levels such as 5
	 * are also accepted.
	 */
	private static final Pattern ENCHANTED_BOOK = Pattern.compile("^Enchanted Book \\((?<name>.+) (?<level>[IVX]+|\\d+)\\)$");
	/**
	 * "Item Name x4" gives name "Item Name" and amount 4; the lazy name leaves the last " xN" as
	 * the count.
	 */
	private static final Pattern AMOUNT = Pattern.compile("^(?<name>.+?) x(?<amount>\\d+)$");
	private static final String KEY_ID = "DUNGEON_CHEST_KEY";
	private static final String KISMET_ID = "KISMET_FEATHER";

	/**
	 * Copy-on-write, so the loop in recordReroll runs over a snapshot and a listener added
	 * meanwhile does not disturb it.
	 */
	private static final List<Runnable> REROLL_LISTENERS = new CopyOnWriteArrayList<>();
	/** The chest kinds rerolled since the world last changed; a reroll spends a Kismet Feather. */
	private static final Set<String> REROLLED = new HashSet<>();
	/**
	 * The level seen on the last tick; a different one, including null on leaving, clears
	 * REROLLED.
	 */
	private static @Nullable Level lastLevel;

	private DungeonChestCalculator() {
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.level != lastLevel) {
				lastLevel = client.level;
				REROLLED.clear();
			}
		});
		// A click on "Reroll Chest" in a reward chest spends a Kismet Feather on that chest.
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			// Only container screens whose title names a chest kind get the click hook.
			if (!(screen instanceof AbstractContainerScreen<?> container) || chestType(plain(screen.getTitle())) == null) return;
			ScreenMouseEvents.beforeMouseClick(screen).register((ignored, click) -> {
				Slot slot = hovered(container, click.x(), click.y());
				if (slot != null && slot.getItem().getHoverName().getString().contains("Reroll Chest")) {
					recordReroll(chestType(plain(screen.getTitle())));
				}
			});
		});
	}

	private static @Nullable Slot hovered(AbstractContainerScreen<?> screen, double x, double y) {
		int left = ((dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor) screen).skyme$items$dp$getLeftPos();
		int top = ((dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor) screen).skyme$items$dp$getTopPos();
		for (Slot slot : screen.getMenu().slots) {
			// Each slot covers a 16-by-16 pixel square offset by the screen's left and top
			// position; the first slot containing the point wins.
			if (x >= left + slot.x && x < left + slot.x + 16 && y >= top + slot.y && y < top + slot.y + 16) return slot;
		}
		return null;
	}

	static void recordReroll(@Nullable String kind) {
		// A null kind, from a title that names no chest, records nothing.
		if (kind == null) return;
		REROLLED.add(kind);
		for (Runnable listener : REROLL_LISTENERS) listener.run();
	}

	public static void onRerollRecorded(Runnable listener) {
		REROLL_LISTENERS.add(listener);
	}

	/** The chest kind ("Bedrock") a menu title or chest head name names, or null. */
	public static @Nullable String chestType(String title) {
		// Only the six listed kinds match, with or without " Chest"; "Gold Chest" gives Gold.
		Matcher matcher = CHEST.matcher(title.strip());
		return matcher.matches() ? matcher.group("kind") : null;
	}

	/** The chest's loot read from an open reward chest menu's items, or null when the title is no reward chest. */
	public static @Nullable Contents fromRewardChest(String title, List<ItemStack> contents) {
		String kind = chestType(title);
		if (kind == null) return null;
		List<ChestItem> items = new ArrayList<>();
		ItemStack button = null;
		for (ItemStack stack : contents) {
			// Empty slots are skipped; the "Open Reward Chest" button is kept aside because its
			// lore holds the cost.
			if (stack.isEmpty()) continue;
			String name = plain(stack.getHoverName());
			if (name.contains("Open Reward Chest")) {
				button = stack;
				continue;
			}
			String id = ItemsItemUtils.getSkyblockApiId(stack);
			Matcher essence = DungeonProfitPrices.ESSENCE_PATTERN.matcher(name);
			// Essence is matched by name before the id check; other stacks without an id are left
			// out.
			if (essence.matches()) {
				items.add(essenceItem(stack.getHoverName(), essence));
			} else if (id != null && !id.isEmpty()) {
				items.add(new ChestItem(stack.getHoverName(), id, stack.getCount(), false));
			}
		}
		// Without the button no cost is known, so the chest counts as free, keyless and unopened.
		if (button == null) return new Contents(kind, items, 0, false, false);
		List<String> lore = new ArrayList<>();
		for (Component line : ItemsItemUtils.getLore(button)) lore.add(plain(line));
		return withCost(kind, items, lore);
	}

	/** The chest's loot read from the lore of a Croesus chest head ("Contents" ... "Cost" ...). */
	public static @Nullable Contents fromLore(String kind, List<Component> lore) {
		List<ChestItem> items = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		boolean inside = false;
		for (Component component : lore) {
			String line = plain(component);
			lines.add(line);
			// Only lines between the "Contents" heading and the next blank line are loot; every
			// line, inside or not, is also kept for the cost scan.
			if (line.equals("Contents")) {
				inside = true;
			} else if (inside && line.isEmpty()) {
				inside = false;
			} else if (inside) {
				ChestItem item = fromName(component, line);
				if (item != null) items.add(item);
			}
		}
		return withCost(kind, items, lines);
	}

	private static Contents withCost(String kind, List<ChestItem> items, List<String> lore) {
		long coins = 0;
		boolean key = false;
		boolean opened = false;
		for (String line : lore) {
			Matcher matcher = COINS.matcher(line);
			// The last coin line wins; "250,000 Coins" gives 250000.
			if (matcher.matches()) coins = Long.parseLong(matcher.group("coins").replace(",", ""));
			if (line.equals("Dungeon Chest Key")) key = true;
			if (line.equals("Already opened!")) opened = true;
		}
		// The item list is copied, so the returned Contents cannot be changed through the caller's
		// list.
		return new Contents(kind, List.copyOf(items), coins, key, opened);
	}

	/** A loot line of a chest head: an item name (with " xN"), an essence or an enchanted book. */
	private static @Nullable ChestItem fromName(Component display, String line) {
		Matcher essence = DungeonProfitPrices.ESSENCE_PATTERN.matcher(line);
		if (essence.matches()) return essenceItem(display, essence);
		Matcher book = ENCHANTED_BOOK.matcher(line);
		if (book.matches()) {
			// An enchantment whose name cannot be mapped keeps an empty id, which compute counts
			// as unpriced.
			String nbt = SbaEnchantNames.nbtName(book.group("name"));
			if (nbt == null) return new ChestItem(display, "", 1, false);
			String level = book.group("level");
			int number = level.chars().allMatch(Character::isDigit) ? Integer.parseInt(level) : roman(level);
			// "Sharpness IV" with an nbt name of sharpness becomes ENCHANTMENT_SHARPNESS_4.
			return new ChestItem(display, "ENCHANTMENT_" + nbt.toUpperCase(Locale.ROOT) + "_" + number, 1, false);
		}
		int amount = 1;
		String name = line;
		Matcher counted = AMOUNT.matcher(line);
		if (counted.matches()) {
			name = counted.group("name");
			amount = Integer.parseInt(counted.group("amount"));
		}
		// Names ending in Shard go to the shard lookup (others pass an empty string); when that
		// gives null, the name without ✪ is looked up as an item name, and a miss leaves the id
		// empty.
		String shard = DungeonProfitPrices.shardApiId(name.endsWith("Shard") ? name : "");
		String id = shard != null ? shard : HypixelItemNames.getIdByName(name.replace("✪", "").strip());
		return new ChestItem(display, id == null ? "" : id, amount, false);
	}

	private static ChestItem essenceItem(Component display, Matcher essence) {
		// Essence ids are ESSENCE_ plus the upper-cased type, with 1 passed as the default amount.
		return new ChestItem(display, "ESSENCE_" + essence.group("type").toUpperCase(Locale.ROOT),
				DungeonProfitPrices.parseAmount(essence, "amount", 1), true);
	}

	private static int roman(String numeral) {
		int total = 0;
		int previous = 0;
		// Reads right to left and subtracts a numeral smaller than the largest seen so far: "XIV"
		// gives V 5, then I 5-1=4, then X 4+10=14. Unknown letters count 0.
		for (int i = numeral.length() - 1; i >= 0; i--) {
			int value = switch (numeral.charAt(i)) {
				case 'I' -> 1;
				case 'V' -> 5;
				case 'X' -> 10;
				case 'L' -> 50;
				case 'C' -> 100;
				default -> 0;
			};
			total += value < previous ? -value : value;
			previous = Math.max(previous, value);
		}
		return total;
	}

	/** Prices every drop and sums the chest's value and profit. */
	public static Result compute(Contents chest, Options options) {
		List<PricedItem> priced = new ArrayList<>();
		double value = 0;
		boolean incomplete = false;
		for (ChestItem item : chest.items()) {
			double each;
			boolean known = true;
			// An empty id means the drop was never identified: it is worth 0 and marks the result
			// incomplete.
			if (item.apiId().isEmpty()) {
				each = 0;
				known = false;
			} else if (DungeonProfitPrices.WORTHLESS_ITEMS.contains(item.apiId())) {
				each = 0;
			} else {
				OptionalDouble price = PriceService.getItemPrice(item.apiId());
				each = price.orElse(0);
				known = price.isPresent();
			}
			if (!known) incomplete = true;
			double total = each * item.amount();
			priced.add(new PricedItem(item, total, known));
			// Essence is always priced and listed, but only adds to the value when includeEssence
			// is set.
			if (!item.essence() || options.includeEssence()) value += total;
		}
		double keyCost = 0;
		if (chest.keyRequired()) {
			OptionalDouble key = PriceService.getItemPrice(KEY_ID);
			keyCost = key.orElse(0);
			if (key.isEmpty()) incomplete = true;
		}
		// The feather cost applies only when the option is on and this chest kind was rerolled in
		// the current world.
		boolean kismet = options.includeKismet() && REROLLED.contains(chest.kind());
		double kismetCost = 0;
		if (kismet) {
			OptionalDouble feather = PriceService.getItemPrice(KISMET_ID);
			kismetCost = feather.orElse(0);
			if (feather.isEmpty()) incomplete = true;
		}
		// E.g. value 1,000,000 minus coin cost 250,000, key 200,000 and no feather gives profit
		// 550,000; a missing price counts 0 but sets incomplete.
		long profit = Math.round(value - chest.coinCost() - keyCost - kismetCost);
		return new Result(List.copyOf(priced), value, keyCost, kismet, kismetCost, profit, incomplete);
	}

	private static String plain(Component component) {
		String text = ChatFormatting.stripFormatting(component.getString());
		return text == null ? "" : text.strip();
	}

	/** One drop: its shown name, API id (empty when unknown), amount, and whether it is essence. */
	public record ChestItem(Component displayName, String apiId, int amount, boolean essence) {
	}

	/** A chest: its kind, drops, coin cost, whether it takes a Dungeon Chest Key, and whether it was opened. */
	public record Contents(String kind, List<ChestItem> items, long coinCost, boolean keyRequired, boolean opened) {
	}

	/** Whether essence counts toward the value, and whether a reroll's Kismet Feather counts as a cost. */
	public record Options(boolean includeEssence, boolean includeKismet) {
	}

	/** A drop and its total value; {@code priced} is false when no price was known. */
	public record PricedItem(ChestItem item, double value, boolean priced) {
	}

	/**
	 * kismetApplied says whether the feather cost was subtracted; profit is rounded to whole
	 * coins, and incomplete is set when any needed price was missing.
	 */
	public record Result(List<PricedItem> items, double value, double keyCost, boolean kismetApplied, double kismetCost,
						 long profit, boolean incomplete) {
	}

	/** Used by the overlay: the current reward chest screen's result, or null. */
	static @Nullable Result current(Options options) {
		if (!(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen)) return null;
		List<ItemStack> stacks = new ArrayList<>();
		// A container menu lists the player's 36 inventory and hotbar slots after its own, so only
		// the leading slots are read; max guards smaller menus.
		int size = Math.max(0, screen.getMenu().slots.size() - 36);
		for (int i = 0; i < size; i++) stacks.add(screen.getMenu().slots.get(i).getItem());
		Contents contents = fromRewardChest(plain(screen.getTitle()), stacks);
		// A screen whose title names no chest yields null.
		return contents == null ? null : compute(contents, options);
	}
}
