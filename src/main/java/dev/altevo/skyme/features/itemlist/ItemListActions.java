/*
 * Turns item-list clicks on an item stack into actions: recipe, usage and loot screens, wiki
 * pages, bazaar or auction searches, and favorite toggles. Most entry points first read the loaded
 * repo data, then treat the stack as a mob when it has a mob key and otherwise resolve it to a
 * SkyblockId. Clicks carrying an NPC target go to ItemListNpcs instead. A shared static testing
 * flag, set through the two testing accessors, makes openWiki and searchMarket store their result
 * and stop before opening a browser or running a command.
 */
package dev.altevo.skyme.features.itemlist;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.itemlist.data.SkyblockId;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;
import dev.altevo.skyme.features.itemlist.ui.LootScreen;
import dev.altevo.skyme.features.itemlist.ui.RecipeScreen;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ItemListActions {

	/**
	 * Set by openWiki to the URL it resolved, and cleared each time lastWikiForTesting is read.
	 */
	@Nullable
	private static String lastWikiForTesting = null;
	@Nullable
	private static String lastMarketSearchForTesting = null;
	/**
	 * When true, openWiki and searchMarket return right after recording their result.
	 */
	private static boolean testing = false;

	/**
	 * Characters that cleanName turns into spaces, along with private-use code points.
	 */
	private static final String NAME_NOISE = "✪➊➋➌➍➎⚚";

	/**
	 * Each constant pairs a menu label key with a command prefix that ends in a space, so
	 * appending an item name yields a full command.
	 */
	public enum Market {

		BAZAAR("skyme.itemList.menu.searchBazaar", "bz "),
		AUCTION_HOUSE("skyme.itemList.menu.searchAuction", "auctionsearch ");

		public final String translationKey;
		private final String command;

		Market(String translationKey, String command) {
			this.translationKey = translationKey;
			this.command = command;
		}
	}

	/**
	 * For example, BAZAAR with name "Enchanted Diamond" gives the command "bz Enchanted Diamond".
	 */
	public record MarketSearch(Market market, String name) {
		public String command() {
			return this.market.command + name;
		}

		public Component label() {
			return Component.translatable(this.market.translationKey);
		}
	}

	private ItemListActions() {}

	public static void run(ItemListConfig.ClickAction action, ItemStack stack, @Nullable NpcTarget npc) {
		switch (action) {
			case OPEN_RECIPE -> openRecipes(stack, npc);
			case OPEN_USAGE -> openUsages(stack, npc);
			case OPEN_INDEPENDENT_WIKI -> openWiki(stack, npc);
			case NOTHING -> {
			}
		}
	}

	/**
	 * Button 0, 1 and 2 map to the configured left, right and middle actions, and any other button
	 * maps to NOTHING. The config is read on every call.
	 */
	public static ItemListConfig.ClickAction actionFor(int button) {
		ItemListConfig.General general = ItemListModel.config().general;
		return switch (button) {
			case 0 -> general.leftClickAction;
			case 1 -> general.rightClickAction;
			case 2 -> general.middleClickAction;
			default -> ItemListConfig.ClickAction.NOTHING;
		};
	}

	/**
	 * An NPC target takes priority over the stack. A mob stack opens its loot. Otherwise the
	 * item's recipes, favorites first, are shown along with the mobs that drop it, and the
	 * not-found message appears only when both lists are empty.
	 */
	public static void openRecipes(ItemStack stack, @Nullable NpcTarget npc) {
		if (npc != null) {
			ItemListNpcs.onClick(npc);
			return;
		}

		RepoData data = ItemListRepo.data();
		// With no repo data or an empty stack, this returns silently without a message.
		if (data == null || stack.isEmpty()) {
			return;
		}

		String mobKey = RepoStacks.mobKey(stack);
		if (mobKey != null) {
			openLoot(data, mobKey, stack);
			return;
		}

		SkyblockId id = SkyblockId.of(stack);
		if (id == null) {
			return;
		}

		List<RepoData.Recipe> recipes = favoritesFirst(data.recipesFor(id));
		List<RepoData.Mob> droppedBy = droppedBy(data, id);
		if (recipes.isEmpty() && droppedBy.isEmpty()) {
			notFound("skyme.itemList.noRecipes", stack);
			return;
		}

		open(new RecipeScreen(current(), recipes, droppedBy));
	}

	/**
	 * Follows the same order of checks as openRecipes, but lists only recipes that use the item
	 * and passes no drop list.
	 */
	public static void openUsages(ItemStack stack, @Nullable NpcTarget npc) {
		if (npc != null) {
			ItemListNpcs.onClick(npc);
			return;
		}

		RepoData data = ItemListRepo.data();
		if (data == null || stack.isEmpty()) {
			return;
		}

		String mobKey = RepoStacks.mobKey(stack);
		if (mobKey != null) {
			openLoot(data, mobKey, stack);
			return;
		}

		SkyblockId id = SkyblockId.of(stack);
		if (id == null) {
			return;
		}

		List<RepoData.Recipe> usages = favoritesFirst(data.usagesOf(id));
		if (usages.isEmpty()) {
			notFound("skyme.itemList.noUsages", stack);
			return;
		}

		open(new RecipeScreen(current(), usages, List.of()));
	}

	/**
	 * A mob key missing from data.mobs, or a mob without loot tables, ends in the no-loot message.
	 */
	private static void openLoot(RepoData data, String mobKey, ItemStack stack) {
		RepoData.Mob mob = data.mobs.get(mobKey);
		NpcTarget npc = mob != null && mob.isNpc() ? ItemListModel.npcTarget(mobKey) : null;
		// NPCs open their shop instead of a loot table.
		if (npc != null) {
			// NPCs open their shop instead of a loot table.
			ItemListNpcs.onShopHead(npc);
			return;
		}
		if (mob == null || mob.lootTables().isEmpty()) {
			notFound("skyme.itemList.noLoot", stack);
			return;
		}
		open(new LootScreen(current(), mob));
	}

	/**
	 * The npc argument is not consulted here. NPC and mob stacks get their URL through the mob
	 * overlay in wikiUrl.
	 */
	public static void openWiki(ItemStack stack, @Nullable NpcTarget npc) {
		RepoData data = ItemListRepo.data();
		if (data == null || stack.isEmpty()) {
			return;
		}

		String url = wikiUrl(data, stack);
		if (url == null) {
			notFound("skyme.itemList.noWiki", stack);
			return;
		}

		// The URL is recorded before the testing check, so tests can read it back even though
		// nothing opens.
		lastWikiForTesting = url;
		if (testing)
			return;

		// A runtime failure while opening the URI is logged and swallowed, so a click never
		// propagates the exception.
		try {
			Util.getPlatform().openUri(URI.create(url));
		} catch (RuntimeException e) {
			SkyMe.LOGGER.warn("[SkyMe] Could not open {}", url, e);
		}
	}

	/**
	 * Builds an overlay key from the id type, upper-cased. For example, a pet with id "bal" and
	 * extra "legendary" looks up pet overlay "BAL;LEGENDARY", and a pet with no extra uses
	 * "COMMON".
	 */
	@Nullable
	public static String wikiUrl(RepoData data, ItemStack stack) {
		String mobKey = RepoStacks.mobKey(stack);
		if (mobKey != null) {
			return wiki(data.overlay("mob", mobKey));
		}
		SkyblockId id = SkyblockId.of(stack);
		if (id == null) {
			return null;
		}
		String upper = id.id().toUpperCase(Locale.ROOT);
		return switch (id.type()) {
			case ITEM -> wiki(data.overlay("item", upper));
			case PET -> wiki(data.overlay("pet", upper + ";" + (id.extra() == null ? "COMMON" : id.extra().toUpperCase(Locale.ROOT))));
			case ENCHANTMENT -> wiki(data.overlay("enchantment", upper + ";" + id.extra()));
			case POTION -> wiki(data.overlay("potion", upper + ";" + id.extra()));
			case RUNE -> wiki(data.overlay("rune", upper + ";" + id.extra()));
			// The key uses the resolved attribute's id when the repo knows it, else the
			// upper-cased id, and always ends in ";1".
			case ATTRIBUTE -> {
				RepoData.Attribute attribute = data.attribute(id.id());
				yield wiki(data.overlay("attribute", "ATTRIBUTE_SHARD_" + (attribute != null ? attribute.id() : upper) + ";1"));
			}
		};
	}

	@Nullable
	private static String wiki(RepoData.@Nullable Overlay o) {
		return o == null ? null : o.wiki();
	}

	/**
	 * Mob stacks and stacks without a SkyblockId return null. The API id comes from
	 * ItemsItemUtils, and if that throws, from id.hypixelId(). A bazaar price is checked first, so
	 * an item priced on both markets is searched on the bazaar.
	 */
	@Nullable
	public static MarketSearch marketSearch(ItemStack stack) {
		if (stack.isEmpty() || RepoStacks.mobKey(stack) != null) {
			return null;
		}

		SkyblockId id = SkyblockId.of(stack);
		if (id == null) {
			return null;
		}

		String apiId;
		try {
			apiId = ItemsItemUtils.getSkyblockApiId(stack);
		} catch (RuntimeException e) {
			apiId = id.hypixelId();
		}
		if (apiId == null || apiId.isEmpty()) {
			return null;
		}

		Market market;
		if (PriceService.bazaar(apiId) != null) {
			market = Market.BAZAAR;
		} else if (PriceService.lowestBin(apiId).isPresent()) {
			market = Market.AUCTION_HOUSE;
		} else {
			return null;
		}

		String name = marketName(stack, id);
		// A name that cleans down to nothing gives null rather than a command with no search term.
		return name.isEmpty() ? null : new MarketSearch(market, name);
	}

	public static void searchMarket(ItemStack stack) {
		MarketSearch search = marketSearch(stack);
		if (search == null) {
			return;
		}

		String command = search.command();
		lastMarketSearchForTesting = command;
		if (testing)
			return;

		CommandLinks.run(command);
	}

	/**
	 * An enchantment known to the repo becomes its name plus a Roman level, so extra "5" gives
	 * "<name> V". A missing or non-numeric level counts as 1. A known pet uses its repo name.
	 * Anything else falls back to the cleaned hover name.
	 */
	public static String marketName(ItemStack stack, SkyblockId id) {
		RepoData data = ItemListRepo.data();
		if (data != null && id.type() == SkyblockId.Type.ENCHANTMENT) {
			RepoData.Enchant enchant = data.enchantments.get(id.id().toUpperCase(Locale.ROOT));
			if (enchant != null) {
				int level = 1;
				try {
					if (id.extra() != null) {
						level = Integer.parseInt(id.extra());
					}
				} catch (NumberFormatException _) {
				}

				return enchant.name() + " " + roman(level);
			}
		}
		if (data != null && id.type() == SkyblockId.Type.PET) {
			RepoData.Pet pet = data.pets.get(id.id().toUpperCase(Locale.ROOT));
			if (pet != null) {
				return pet.name();
			}
		}
		return cleanName(stack.getHoverName().getString());
	}

	/**
	 * Strips formatting, turns private-use code points (U+E000 to U+F8FF, and U+F0000 upward) and
	 * noise characters into spaces, then trims and collapses runs of whitespace. For example, "A✪✪
	 * B" becomes "A B".
	 */
	public static String cleanName(String name) {
		String stripped = ChatFormatting.stripFormatting(name);
		if (stripped == null) {
			return "";
		}

		StringBuilder builder = new StringBuilder(stripped.length());
		stripped.codePoints().forEach(codePoint -> {
			boolean formatCode = (codePoint >= 0xE000 && codePoint <= 0xF8FF) || codePoint >= 0xF0000;
			if (formatCode || NAME_NOISE.indexOf(codePoint) >= 0) {
				builder.append(' ');
				return;
			}

			builder.appendCodePoint(codePoint);
		});
		return builder.toString().trim().replaceAll("\\s+", " ");
	}

	/**
	 * Numbers outside 1 to 3999 return as decimal text. Inside that range, the loop subtracts the
	 * largest value greedily: 14 takes X (leaving 4), then IV, giving "XIV".
	 */
	private static String roman(int number) {
		if (number <= 0 || number > 3999) {
			return String.valueOf(number);
		}

		int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
		String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
		StringBuilder builder = new StringBuilder();
		int remaining = number;
		for (int index = 0; index < values.length; index++) {
			while (remaining >= values[index]) {
				builder.append(digits[index]);
				remaining -= values[index];
			}
		}
		return builder.toString();
	}

	/**
	 * NPC entries toggle by entry.sortId. Otherwise a mob key wins over a SkyblockId, and a stack
	 * with neither is ignored.
	 */
	public static void toggleFavorite(ItemStack stack, @Nullable ItemListEntry entry) {
		if (entry != null && entry.npc != null) {
			ItemListFavorites.toggleMob(entry.sortId);
			return;
		}
		String mobKey = RepoStacks.mobKey(stack);
		SkyblockId id = SkyblockId.of(stack);
		if (mobKey == null && id != null) {
			ItemListFavorites.toggle(id);
		} else if (mobKey != null) {
			ItemListFavorites.toggleMob(mobKey);
		}
	}

	/**
	 * Checks in the same order as toggleFavorite so both agree on which key a stack uses.
	 */
	public static boolean isFavorite(ItemStack stack, @Nullable ItemListEntry entry) {
		if (entry != null && entry.npc != null) {
			return ItemListFavorites.isFavoriteMob(entry.sortId);
		}

		String mobKey = RepoStacks.mobKey(stack);
		if (mobKey != null) {
			return ItemListFavorites.isFavoriteMob(mobKey);
		}

		SkyblockId id = SkyblockId.of(stack);
		return id != null && ItemListFavorites.isFavorite(id);
	}

	/**
	 * Collects the string form of each favorite recipe's output id, skipping recipes that fail to
	 * parse or have no output id, for later lookups by makesAny.
	 */
	public static Set<String> favoriteRecipeOutputs() {
		Set<String> outputs = new HashSet<>();
		for (JsonObject json : ItemListFavorites.recipes()) {
			RepoData.Recipe recipe = recipe(json);
			SkyblockId id = recipe == null ? null : recipe.output().skyblockId();
			if (id != null) {
				outputs.add(id.toString());
			}
		}
		return outputs;
	}

	/**
	 * Matching compares id.toString() values, the same form favoriteRecipeOutputs stores.
	 */
	public static boolean makesAny(ItemStack stack, Set<String> outputs) {
		if (outputs.isEmpty() || RepoStacks.mobKey(stack) != null) {
			return false;
		}

		SkyblockId id = SkyblockId.of(stack);
		return id != null && outputs.contains(id.toString());
	}

	/**
	 * Uses the same favorites-first ordering as openRecipes, so a favorite recipe is returned
	 * ahead of the others.
	 */
	@Nullable
	public static JsonObject firstRecipe(ItemStack stack) {
		RepoData data = ItemListRepo.data();
		if (data == null || stack.isEmpty() || RepoStacks.mobKey(stack) != null) {
			return null;
		}

		SkyblockId id = SkyblockId.of(stack);
		if (id == null) {
			return null;
		}

		List<RepoData.Recipe> recipes = favoritesFirst(data.recipesFor(id));
		return recipes.isEmpty() ? null : recipes.getFirst().json();
	}

	/**
	 * True only when the pinned recipe parses and its output id equals the stack's id. Mob stacks
	 * never match.
	 */
	public static boolean isPinnedFor(ItemStack stack) {
		JsonObject pinned = ItemListFavorites.pinned();
		if (pinned == null || RepoStacks.mobKey(stack) != null) {
			return false;
		}

		RepoData.Recipe recipe = recipe(pinned);
		SkyblockId id = SkyblockId.of(stack);
		return recipe != null && id != null && id.equals(recipe.output().skyblockId());
	}

	/**
	 * Each mob is added at most once, because the labelled break leaves all of its tables on the
	 * first matching drop. Attribute ids also match when both resolve to the same attribute.
	 */
	private static List<RepoData.Mob> droppedBy(RepoData data, SkyblockId id) {
		List<RepoData.Mob> result = new ArrayList<>();
		for (RepoData.Mob mob : data.mobs.values()) {
			searchMob: for (RepoData.LootTable table : mob.lootTables()) {
				for (RepoData.Drop drop : table.drops()) {
					SkyblockId dropId = drop.what().skyblockId();
					if (dropId != null && (dropId.equals(id) || (id.type() == SkyblockId.Type.ATTRIBUTE && dropId.type() == SkyblockId.Type.ATTRIBUTE && sameAttribute(data, dropId.id(), id.id())))) {
						result.add(mob);
						break searchMob;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compares by reference, and an unknown first id never matches, so two unresolved ids are not
	 * treated as equal.
	 */
	private static boolean sameAttribute(RepoData data, String a, String b) {
		RepoData.Attribute attributeA = data.attribute(a);
		return attributeA != null && attributeA == data.attribute(b);
	}

	/**
	 * A stable partition: favorites keep their relative order, followed by the rest in their
	 * original order. contains relies on Recipe equality and scans the list for each recipe.
	 */
	private static List<RepoData.Recipe> favoritesFirst(List<RepoData.Recipe> recipes) {
		List<RepoData.Recipe> ordered = new ArrayList<>();
		for (RepoData.Recipe recipe : recipes) {
			if (ItemListFavorites.isFavoriteRecipe(recipe.json())) {
				ordered.add(recipe);
			}
		}
		for (RepoData.Recipe recipe : recipes) {
			if (!ordered.contains(recipe)) {
				ordered.add(recipe);
			}
		}
		return ordered;
	}

	public static RepoData.@Nullable Recipe recipe(JsonObject json) {
		return RepoData.parseRecipeForFavorites(json);
	}

	/**
	 * Sends a red chat line with the stack's name in light purple as the argument.
	 */
	private static void notFound(String key, ItemStack stack) {
		SkyMe.message(Component.translatable(key, stack.getHoverName().copy().withStyle(ChatFormatting.LIGHT_PURPLE)).withStyle(ChatFormatting.RED));
	}

	/**
	 * The screen showing now, possibly null, which is handed to each new screen as its first
	 * argument.
	 */
	@Nullable
	private static Screen current() {
		return Minecraft.getInstance().gui.screen();
	}

	private static void open(Screen screen) {
		Minecraft.getInstance().gui.setScreen(screen);
	}

	/**
	 * Sets testing mode and returns the last recorded URL, clearing it so each result is read only
	 * once.
	 */
	@Nullable
	public static String lastWikiForTesting(boolean mode) {
		testing = mode;
		String url = lastWikiForTesting;
		lastWikiForTesting = null;
		return url;
	}

	@Nullable
	public static String lastMarketSearchForTesting(boolean mode) {
		testing = mode;
		String search = lastMarketSearchForTesting;
		lastMarketSearchForTesting = null;
		return search;
	}
}
