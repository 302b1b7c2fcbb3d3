package dev.altevo.skyme.features.fishing.extras;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.fishing.skyhanni.ShFishingApi;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Tracks Trophy Fish catches (via Odger's inventory and the "TROPHY FISH!" chat line) and
 * renders a table of how many of each type you have, per rarity.
 *
 * <p>Counts live in the profile-specific combat tracker data and are rendered as a HUD element.
 */
public final class TrophyFishDisplay {
	public static final String HUD_ID = "fishing_trophy_fish_display";

	/**
	 * Matched against the colour-stripped whole line, so any extra text fails the match. An
	 * optional private-use character plus a space may lead, names may hold only word characters,
	 * spaces and hyphens, and the rarity must be one of the four upper-case words.
	 */
	static final Pattern TROPHY_FISH_CHAT =
			Pattern.compile("^(?:\ue02a )?TROPHY FISH! You caught (?<displayName>[\\w -]+) (?<rarity>BRONZE|SILVER|GOLD|DIAMOND)!$");

	/**
	 * Sort rank for ITEM_RARITY, looked up by the character after the leading § of the display
	 * name. For "§9Lavahorse" the rank is 2. Names whose code is not listed rank 6, after all
	 * listed ones.
	 */
	private static final String RARITY_ORDER = "fa95d6";

	/**
	 * Only names whose item id is not simply the upper-cased internal name need an entry here. For
	 * example "lavahorse" must become "LAVA_HORSE", not "LAVAHORSE".
	 */
	private static final Map<String, String> ITEM_ID = Map.ofEntries(
			Map.entry("sulphurskitter", "SULPHUR_SKITTER"),
			Map.entry("obfuscatedfish1", "OBFUSCATED_FISH_1"),
			Map.entry("steaminghotflounder", "STEAMING_HOT_FLOUNDER"),
			Map.entry("obfuscatedfish2", "OBFUSCATED_FISH_2"),
			Map.entry("gusher", "GUSHER"),
			Map.entry("blobfish", "BLOBFISH"),
			Map.entry("slugfish", "SLUGFISH"),
			Map.entry("obfuscatedfish3", "OBFUSCATED_FISH_3"),
			Map.entry("flyfish", "FLYFISH"),
			Map.entry("lavahorse", "LAVA_HORSE"),
			Map.entry("manaray", "MANA_RAY"),
			Map.entry("volcanicstonefish", "VOLCANIC_STONEFISH"),
			Map.entry("vanille", "VANILLE"),
			Map.entry("skeletonfish", "SKELETON_FISH"),
			Map.entry("moldfin", "MOLDFIN"),
			Map.entry("soulfish", "SOUL_FISH"),
			Map.entry("karatefish", "KARATE_FISH"),
			Map.entry("goldenfish", "GOLDEN_FISH")
	);

	/** Width reserved for the in-table item icon. */
	private static final int ICON_WIDTH = 10;
	private static final int COLUMN_GAP = 4;
	private static final int PADDING = 4;

	/** An item stack for an item id, cached; {@link ItemStack#EMPTY} if unknown. */
	private static ItemStack icon(String id) {
		// Empty stacks are not stored, so an unresolved id is looked up again on every draw.
		ItemStack cached = ICONS.get(id);
		if (cached != null) {
			return cached;
		}
		ItemStack stack = CombatUtils.icon(id);
		if (!stack.isEmpty()) {
			ICONS.put(id, stack);
		}
		return stack;
	}

	/** Fish we just dropped, keyed by internal name; highlighted for 5 seconds. */
	private static final Map<String, TrophyFishData.TrophyRarity> RECENT = new HashMap<>();
	/**
	 * Parallel to RECENT and keyed the same way; entries outlive the 5 second window and are only
	 * cleared by setForTesting. A later catch of the same fish overwrites both.
	 */
	private static final Map<String, Long> RECENT_TIME = new HashMap<>();
	/** Icon stacks cached by item id; empty results are not cached. */
	private static final Map<String, ItemStack> ICONS = new HashMap<>();
	/** Testing override: internal name -> rarity counts (replaces the persisted counts). */
	private static @Nullable Map<String, Map<TrophyFishData.TrophyRarity, Integer>> countsForTesting = null;
	private static boolean inCrimsonIsleForTesting = false;

	/** Cached rendered rows of the last real table; rebuilt every 250ms for live data. */
	private static @Nullable List<Row> cachedRows = null;
	private static long cachedAt = 0;

	static TrophyHud hud;

	private TrophyFishDisplay() {
	}

	public static void init() {
		TrophyFishData.init();
		CombatProfileStorage.init();
		MiscRepo.registerSkyHanniConstant("TrophyFish");
		hud = new TrophyHud();
		HudManager.register(hud);
		// Always returns true, so chat is never suppressed. Action-bar (overlay) messages are
		// ignored.
		ClientReceiveMessageEvents.ALLOW_GAME.register((Component message, boolean overlay) -> {
			if (!overlay) {
				FishingExtras.safe("trophy fish display", () -> onChat(MiscText.removeColor(message.getString())));
			}
			return true;
		});
		// Odger's Trophy Fish inventory shows the full counts; save them when it opens.
		MiscInventory.onFullyOpened(inventory -> FishingExtras.safe("trophy fish display", () -> {
			if (inventory.title.equals("Trophy Fish") && SkyblockState.skyblockFeaturesActive()) {
				saveOdgerCounts();
			}
		}));
		// Draw the table over the player inventory screen.
		ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
			// The overlay is attached per screen instance on every init, so a reopened inventory
			// gets its own registration.
			if (!(screen instanceof InventoryScreen)) {
				return;
			}
			ScreenOverlays.register(screen, (overlayScreen, graphics, mouseX, mouseY, partialTick) ->
					FishingExtras.safe("trophy fish display", () -> {
						// visible(true) lets ONLY_IN_INVENTORY pass here. The push/pop keeps the
						// HUD position and scale from leaking into later inventory drawing.
						if (hud.isEnabled() && visible(true) && !HudManager.hiddenByPlayer(hud)) {
							HudManager.Bounds bounds = HudManager.bounds(hud, false);
							graphics.pose().pushMatrix();
							graphics.pose().translate(bounds.x(), bounds.y());
							graphics.pose().scale(bounds.scale(), bounds.scale());
							hud.draw(graphics, table(false));
							graphics.pose().popMatrix();
						}
					}));
		});
	}

	private static FishingExtrasConfig.TrophyDisplay config() {
		return FishingExtras.config().trophyDisplay;
	}

	/** The trophy fish -> rarity -> count table currently in effect, or null without profile data. */
	static @Nullable Map<String, Map<TrophyFishData.TrophyRarity, Integer>> counts() {
		// The override wins even when it is empty, so tests never touch profile data.
		if (countsForTesting != null) {
			return countsForTesting;
		}
		CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
		if (data == null) {
			return null;
		}
		Map<String, Map<TrophyFishData.TrophyRarity, Integer>> result = new LinkedHashMap<>();
		// Rebuilt on every call from the string-keyed storage; unknown rarity names and null
		// counts are dropped.
		for (Map.Entry<String, Map<String, Integer>> entry : data.trophyFishes.entrySet()) {
			Map<TrophyFishData.TrophyRarity, Integer> rarities = FishingExtras.emptyCounts();
			for (Map.Entry<String, Integer> byRarity : entry.getValue().entrySet()) {
				TrophyFishData.TrophyRarity rarity =
						TrophyFishData.TrophyRarity.getByName(byRarity.getKey());
				if (rarity != null && byRarity.getValue() != null) {
					rarities.put(rarity, byRarity.getValue());
				}
			}
			result.put(entry.getKey(), rarities);
		}
		return result;
	}

	/** A "TROPHY FISH!" catch: bump the count and remember it for the recent-drop highlight. */
	public static void onChat(String message) {
		if (!SkyblockState.skyblockFeaturesActive()) {
			return;
		}
		Matcher matcher = TROPHY_FISH_CHAT.matcher(message);
		if (!matcher.matches()) {
			return;
		}
		String internal = TrophyFishData.internalName(matcher.group("displayName"));
		TrophyFishData.TrophyRarity rarity =
				TrophyFishData.TrophyRarity.getByName(matcher.group("rarity"));
		if (rarity == null) {
			return;
		}
		// setForTesting copies only the outer map, so the inner rarity maps are the caller's and
		// are incremented in place.
		if (countsForTesting != null) {
			countsForTesting.computeIfAbsent(internal, name -> FishingExtras.emptyCounts())
					.merge(rarity, 1, Integer::sum);
		} else {
			CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
			if (data == null) {
				return;
			}
			// Stored under rarity.name(), the same form counts() reads back through getByName.
			data.trophyFishes.computeIfAbsent(internal, name -> new LinkedHashMap<>())
					.merge(rarity.name(), 1, Integer::sum);
			CombatProfileStorage.markDirty();
		}
		RECENT.put(internal, rarity);
		RECENT_TIME.put(internal, System.currentTimeMillis());
		// Forces the next table() to rebuild at once instead of waiting out the 250ms cache.
		cachedRows = null;
	}

	/** Save all rarities of every repo trophy fish, as currently shown by Odger. */
	private static void saveOdgerCounts() {
		CombatProfileStorage.ProfileData data = CombatProfileStorage.profileSpecific();
		if (data == null) {
			return;
		}
		for (String internal : repoFish().keySet()) {
			Map<TrophyFishData.TrophyRarity, Integer> current =
					TrophyFishData.counts(internal);
			// Runs before the null check, so every repo fish gets at least an empty entry. That
			// keeps the table from falling back to the "No Trophy data found" rows after a visit
			// to Odger.
			Map<String, Integer> saved = data.trophyFishes.computeIfAbsent(internal, name -> new LinkedHashMap<>());
			if (current == null) {
				continue;
			}
			for (Map.Entry<TrophyFishData.TrophyRarity, Integer> entry : current.entrySet()) {
				// Overwrites rather than adds; rarities missing from Odger's counts keep their
				// saved value.
				saved.put(entry.getKey().name(), entry.getValue());
			}
		}
		CombatProfileStorage.markDirty();
		cachedRows = null;
	}

	/** The internal names of all known trophy fish, in repo order, with their repo entries. */
	static Map<String, JsonObject> repoFish() {
		Map<String, JsonObject> fish = new LinkedHashMap<>();
		JsonObject constant = MiscRepo.getConstant("TrophyFish");
		// A missing constant or a non-object "trophy_fish" yields an empty map; non-object entries
		// are skipped.
		if (constant != null && constant.get("trophy_fish") instanceof JsonObject repo) {
			for (Map.Entry<String, JsonElement> entry : repo.entrySet()) {
				if (entry.getValue() instanceof JsonObject obj) {
					fish.put(entry.getKey(), obj);
				}
			}
		}
		return fish;
	}

	private static TrophyFishData.@Nullable TrophyRarity recentlyDropped(String fishName) {
		Long time = RECENT_TIME.get(fishName);
		if (time == null || System.currentTimeMillis() - time > 5000) {
			return null;
		}
		return RECENT.get(fishName);
	}

	/** One display row: item-name cell, then count cells. */
	record Row(List<String> cells, @Nullable String iconId) {
	}

	/** The rows to draw: an editor preview, or the live table cached for 250ms. */
	static List<Row> table(boolean testing) {
		if (testing) {
			return buildTable(true);
		}
		long now = System.currentTimeMillis();
		// The editor preview is rebuilt on every call, and width, height and render each call it.
		if (cachedRows == null || now - cachedAt > 250) {
			cachedRows = buildTable(false);
			cachedAt = now;
		}
		return cachedRows;
	}

	/** Rebuilds the table rows — shared by the live HUD, the editor preview and the tests. */
	static List<Row> buildTable(boolean testing) {
		List<Row> result = new ArrayList<>();
		result.add(new Row(List.of("§e§lTrophy Fish Display"), null));
		if (testing) {
			result.add(new Row(List.of("§fBlobfish", "§512", "§89", "§72", "§61", "§b0"),
					"BLOBFISH_BRONZE"));
			result.add(new Row(List.of("§9Lavahorse", "§54", "§a3", "§71", "§60", "§b0"),
					"LAVA_HORSE_BRONZE"));
			return result;
		}
		Map<String, Map<TrophyFishData.TrophyRarity, Integer>> fishCounts = counts();
		// Null means no profile data, so only the title is returned; an empty map instead gets the
		// Odger hint rows.
		if (fishCounts == null) {
			// No profile data: keep only the title.
			return result;
		}
		if (fishCounts.isEmpty()) {
			result.add(new Row(List.of("§cNo Trophy data found!"), null));
			result.add(new Row(List.of("§eTalk to Odger to load the data!"), null));
			return result;
		}
		Map<String, JsonObject> repo = repoFish();
		// Always show every repo fish, with saved counts merged over missing ones.
		Map<String, Map<TrophyFishData.TrophyRarity, Integer>> displayed = new LinkedHashMap<>();
		// Repo fish come first in repo order, and fish absent from the counts get empty counts.
		// Fish only in the counts follow in their stored order.
		for (String fishName : repo.keySet()) {
			displayed.put(fishName, fishCounts.getOrDefault(fishName, FishingExtras.emptyCounts()));
		}
		// Custom/unknown fish: add and show them too (unless the repo already lists them).
		for (Map.Entry<String, Map<TrophyFishData.TrophyRarity, Integer>> entry : fishCounts.entrySet()) {
			displayed.putIfAbsent(entry.getKey(), entry.getValue());
		}
		// Row count before the fish rows, used to tell whether the filter hid every fish.
		int rows = result.size();
		for (Map.Entry<String, Map<TrophyFishData.TrophyRarity, Integer>> entry : getOrder(displayed, repo)) {
			addRow(entry.getKey(), entry.getValue(), repo, result);
		}
		if (result.size() > rows) {
			return result;
		}
		// Nothing rendered: everything is hidden by the current settings.
		TrophyFishData.TrophyRarity hideCaught = hideCaught(config().onlyShowMissing);
		// Reached only with a filter set, because without one addRow always adds a row.
		if (hideCaught != null) {
			result.add(new Row(List.of("§eYou caught all " + hideCaught.formatCode
					+ "§l" + hideCaught.name() + " §eTrophy Fishes"), null));
			// For DIAMOND no further hint row is added.
			if (hideCaught != TrophyFishData.TrophyRarity.DIAMOND) {
				result.add(new Row(List.of("§cChange §eOnly Show Missing §cin the config to show more."),
						null));
			}
		}
		return result;
	}

	/** Adds one fish row, honouring the per-fish hide-caught filter and new-drop highlighting. */
	private static void addRow(String fishName,
									   Map<TrophyFishData.TrophyRarity, Integer> rarityCounts,
									   Map<String, JsonObject> repo, List<Row> result) {
		TrophyFishData.TrophyRarity hideCaught = hideCaught(config().onlyShowMissing);
		// With showCaughtHigher on and SILVER hidden, a fish with only a diamond is still shown.
		if (hideCaught != null) {
			// Skip if it has any of the fish at the hideCaught rarity, or above it unless showCaughtHigher
			// Example for silver: If it has a silver, gold or diamond it will be skipped.
			for (TrophyFishData.TrophyRarity rarity : TrophyFishData.TrophyRarity.values()) {
				int count = rarityCounts.getOrDefault(rarity, 0);
				boolean hidden = rarity == hideCaught ||
						(!config().showCaughtHigher && rarity.ordinal() > hideCaught.ordinal());
				if (hidden && count > 0) {
					return;
				}
			}
		}
		TrophyFishData.TrophyRarity recent = config().highlightNew ? recentlyDropped(fishName) : null;
		List<String> cells = new ArrayList<>();
		cells.add(itemName(fishName, repo));
		int total = 0;
		for (int rarityCount : rarityCounts.values()) {
			total += rarityCount;
		}
		// The total turns green while the fish is within its 5 second highlight.
		cells.add((recent != null ? "§a" : "§5") + MiscText.addSeparators(total));
		for (TrophyFishData.TrophyRarity rarity : TrophyFishData.TrophyRarity.values()) {
			int count = rarityCounts.getOrDefault(rarity, 0);
			boolean livePet = rarity == recent;
			String cell;
			// A zero count shows the cross even when checkmarks are enabled; checkmarks replace
			// only counts of 1 or more.
			if (config().showCross && count == 0) {
				cell = "§c✖";
			} else {
				// Only the cell of the rarity just caught is drawn green.
				String color = livePet ? "§a" : rarity.formatCode;
				cell = color + (config().showCheckmark && count >= 1
						? "§l✔" : MiscText.addSeparators(count));
			}
			cells.add(cell);
		}
		// The icon is always the bronze item: "lavahorse" gives "LAVA_HORSE_BRONZE", an unmapped
		// "foo" gives "FOO_BRONZE".
		result.add(new Row(cells, itemId(fishName) + "_BRONZE"));
	}

	/** The rendered row order, applying the configured sorting. */
	private static List<Map.Entry<String, Map<TrophyFishData.TrophyRarity, Integer>>> getOrder(
			Map<String, Map<TrophyFishData.TrophyRarity, Integer>> fishCounts, Map<String, JsonObject> repo) {
		List<Map.Entry<String, Map<TrophyFishData.TrophyRarity, Integer>>> entries =
				new ArrayList<>(fishCounts.entrySet());
		// All orders sort ascending and List.sort is stable, so ties keep the repo-then-unknown
		// order. reverseOrder then flips the whole list, ties included.
		Comparator<Map.Entry<String, Map<TrophyFishData.TrophyRarity, Integer>>> comparator = switch (config().sortingType) {
			case TOTAL_AMOUNT -> Comparator.comparingInt(entry -> sum(entry.getValue()));
			case BRONZE_AMOUNT -> Comparator.comparingInt(entry ->
					entry.getValue().getOrDefault(TrophyFishData.TrophyRarity.BRONZE, 0));
			case SILVER_AMOUNT -> Comparator.comparingInt(entry ->
					entry.getValue().getOrDefault(TrophyFishData.TrophyRarity.SILVER, 0));
			case GOLD_AMOUNT -> Comparator.comparingInt(entry ->
					entry.getValue().getOrDefault(TrophyFishData.TrophyRarity.GOLD, 0));
			case DIAMOND_AMOUNT -> Comparator.comparingInt(entry ->
					entry.getValue().getOrDefault(TrophyFishData.TrophyRarity.DIAMOND, 0));
			case ITEM_RARITY -> Comparator.comparingInt(entry -> rarityIndex(entry.getKey(), repo));
			// Fish with nothing caught score -1 and sort first.
			case HIGHEST_RARITY -> Comparator.comparingInt(entry -> highestRarity(entry.getValue()));
			// Compares colour-free names with case-sensitive String ordering.
			case NAME -> Comparator.comparing(entry -> MiscText.removeColor(itemName(entry.getKey(), repo)));
		};
		entries.sort(comparator);
		if (config().reverseOrder) {
			Collections.reverse(entries);
		}
		return entries;
	}

	private static int sum(Map<TrophyFishData.TrophyRarity, Integer> counts) {
		int total = 0;
		for (int count : counts.values()) {
			total += count;
		}
		return total;
	}

	private static int highestRarity(Map<TrophyFishData.TrophyRarity, Integer> counts) {
		int highest = -1;
		for (Map.Entry<TrophyFishData.TrophyRarity, Integer> entry : counts.entrySet()) {
			if (entry.getValue() != null && entry.getValue() > 0) {
				highest = Math.max(highest, entry.getKey().ordinal());
			}
		}
		return highest;
	}

	private static int rarityIndex(String internal, Map<String, JsonObject> repo) {
		String name = itemName(internal, repo);
		// Names without a leading § code get -1 here and so rank last.
		int index = name.length() >= 2 && name.charAt(0) == '§'
				? RARITY_ORDER.indexOf(Character.toLowerCase(name.charAt(1)))
				: -1;
		return index < 0 ? RARITY_ORDER.length() : index;
	}

	/** Display name: the repo's name without the obfuscation code, else the internal name in white. */
	static String itemName(String internal, Map<String, JsonObject> repo) {
		JsonObject entry = repo.get(internal);
		if (entry != null && entry.has("displayName")) {
			// Only the §k code is removed; other colour codes stay for display and rarity ranking.
			return entry.get("displayName").getAsString().replace("§k", "");
		}
		return "§f" + internal;
	}

	/** Item id used for the sprite: curated for unpredictable items, internal name uppercased. */
	static String itemId(String internal) {
		String mapped = ITEM_ID.get(internal);
		return mapped != null ? mapped : internal.toUpperCase(Locale.ROOT);
	}

	/** The rarity to hide the caught state for, or null when nothing is hidden. */
	private static TrophyFishData.@Nullable TrophyRarity hideCaught(FishingExtrasConfig.HideCaught setting) {
		return switch (setting) {
			case NONE -> null;
			case BRONZE -> TrophyFishData.TrophyRarity.BRONZE;
			case SILVER -> TrophyFishData.TrophyRarity.SILVER;
			case GOLD -> TrophyFishData.TrophyRarity.GOLD;
			case DIAMOND -> TrophyFishData.TrophyRarity.DIAMOND;
		};
	}

	/** Whether the display should show; {@code openScreen} is true for the inventory overlay. */
	static boolean visible(boolean openScreen) {
		if (!config().enabled || !SkyblockState.skyblockFeaturesActive()) {
			return false;
		}
		// The testing flag bypasses only the Skyblock and Crimson Isle check; config, hook and
		// armor checks still apply.
		if (!inCrimsonIsleForTesting && (!SkyblockState.isOnSkyblock()
				|| !SkyblockState.mode().equals("crimson_isle"))) {
			return false;
		}
		boolean showCondition = switch (config().whenToShow) {
			case ALWAYS -> true;
			case ONLY_IN_INVENTORY -> openScreen;
			case ONLY_WITH_ROD_IN_HAND -> ShFishingApi.holdingLavaRod();
		};
		if (!showCondition) {
			return false;
		}
		// A treasure hook hides the table whatever whenToShow says.
		if (FishingExtras.hasTreasureHook()) {
			return false;
		}
		return !config().requireArmor || FishingExtras.isTrophyFishing();
	}

	/** The in-game table UI. */
	static final class TrophyHud extends HudElement {
		TrophyHud() {
			super(HUD_ID, Component.translatable("skyme.fishingExtras.hud.trophyDisplay"));
		}

		@Override
		public boolean isEnabled() {
			return config().enabled;
		}

		@Override
		public boolean shouldRender() {
			// In the inventory the screen overlay draws the table instead
			Screen screen = Minecraft.getInstance().gui.screen();
			// In the inventory the screen overlay already draws the table, so the HUD would draw
			// it twice.
			if (screen instanceof InventoryScreen) {
				return false;
			}
			return visible(false);
		}

		private int[] columnWidths(List<Row> rows) {
			Font font = Minecraft.getInstance().font;
			// Sized by the widest multi-cell row; single-cell rows such as the title are measured
			// separately so they don't widen a column.
			int[] widths = new int[rows.stream().filter(row -> row.cells().size() > 1)
					.mapToInt(row -> row.cells().size()).max().orElse(0)];
			for (Row row : rows) {
				if (row.cells().size() <= 1) {
					continue;
				}
				for (int i = 0; i < row.cells().size(); i++) {
					widths[i] = Math.max(widths[i], font.width(row.cells().get(i)));
				}
			}
			return widths;
		}

		private int contentWidth(List<Row> rows) {
			Font font = Minecraft.getInstance().font;
			int[] widths = columnWidths(rows);
			// Reserves the icon slot and its gap after the first column, but only when there are
			// columns.
			int itemCell = widths.length == 0 ? 0 : ICON_WIDTH + COLUMN_GAP;
			int columnsWidth = itemCell;
			for (int w : widths) {
				columnsWidth += w + COLUMN_GAP;
			}
			// Drops the trailing gap. With widths [50, 10, 10]: 14 + 54 + 14 + 14 - 4 = 92.
			int width = Math.max(1, columnsWidth - COLUMN_GAP);
			for (Row row : rows) {
				if (row.cells().size() <= 1) {
					width = Math.max(width, font.width(row.cells().getFirst()));
				}
			}
			return width;
		}

		/** Line height plus the configured extra vertical spacing. */
		private int rowHeight() {
			// 9 is the text height, the same height the 16px icon is scaled to in draw.
			return 9 + config().extraSpace;
		}

		@Override
		public int width(boolean editing) {
			int contentWidth = contentWidth(table(editing));
			// Must match the panel size in draw, which adds PADDING on both sides.
			return SkyMeUi.custom() ? contentWidth + PADDING * 2 : contentWidth;
		}

		@Override
		public int height(boolean editing) {
			int contentHeight = Math.max(1, table(editing).size() * rowHeight());
			return SkyMeUi.custom() ? contentHeight + PADDING * 2 : contentHeight;
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, boolean editing, float partialTick) {
			draw(graphics, table(editing));
		}

		void draw(GuiGraphicsExtractor graphics, List<Row> rows) {
			Font font = Minecraft.getInstance().font;
			int pad = 0;
			if (SkyMeUi.custom()) {
				pad = PADDING;
				SkyMeUi.hudPanel(graphics, 0, 0, contentWidth(rows) + pad * 2,
						rows.size() * rowHeight() + pad * 2);
			}
			int[] widths = columnWidths(rows);
			int y = pad;
			for (Row row : rows) {
				if (row.cells().size() <= 1) {
					graphics.text(font, row.cells().getFirst(), pad, y + 1, -1, true);
					y += rowHeight();
					continue;
				}
				int x = pad;
				for (int i = 0; i < row.cells().size(); i++) {
					graphics.text(font, row.cells().get(i), x, y + 1, -1, true);
					// Moves past the cell, then for the first column also past the icon slot,
					// matching contentWidth.
					x += widths[i] + COLUMN_GAP;
					if (i == 0) {
						// Scale the 16px icon down to the same height as the text
						ItemStack stack = row.iconId() == null ? ItemStack.EMPTY : icon(row.iconId());
						if (!stack.isEmpty()) {
							graphics.pose().pushMatrix();
							graphics.pose().translate(x, y);
							graphics.pose().scale(9f / 16f, 9f / 16f);
							graphics.item(stack, 0, 0);
							graphics.pose().popMatrix();
						}
						x += ICON_WIDTH + COLUMN_GAP;
					}
				}
				y += rowHeight();
			}
		}

		// Top-right corner by default.
		@Override
		public int defaultX(int screenWidth, int screenHeight, int width) {
			// 4px in from the right edge, clamped so a wide table never starts off-screen.
			return Math.max(0, screenWidth - width - 4);
		}

		@Override
		public int defaultY(int screenWidth, int screenHeight, int height) {
			return 2;
		}
	}

	/** Testing hook: overrides the counts and the Crimson Isle check. */
	public static void setForTesting(
			@Nullable Map<String, Map<TrophyFishData.TrophyRarity, Integer>> counts,
			boolean inCrimsonIsle) {
		// Also clears the row cache and recent drops so earlier state cannot leak between tests.
		countsForTesting = counts == null ? null : new LinkedHashMap<>(counts);
		cachedRows = null;
		inCrimsonIsleForTesting = inCrimsonIsle;
		RECENT.clear();
		RECENT_TIME.clear();
	}

	/** Testing hook: the current rendered table rows, joined by their cells. */
	public static List<String> rowsForTesting() {
		List<String> rows = new ArrayList<>();
		// Bypasses the 250ms cache so each call reflects the current test state.
		for (Row row : buildTable(false)) {
			rows.add(String.join(" | ", row.cells()));
		}
		return rows;
	}

	/** Testing hook: whether the live overlay would show. */
	public static boolean visibleForTesting() {
		// Needs init() to have created hud; returns false whenever an inventory screen is open.
		return hud.shouldRender();
	}

	/** Testing hook: rarity counts map from flat numbers. */
	public static Map<TrophyFishData.TrophyRarity, Integer> countsOf(int bronze, int silver,
																	  int gold, int diamond) {
		Map<TrophyFishData.TrophyRarity, Integer> map = new EnumMap<>(TrophyFishData.TrophyRarity.class);
		map.put(TrophyFishData.TrophyRarity.BRONZE, bronze);
		map.put(TrophyFishData.TrophyRarity.SILVER, silver);
		map.put(TrophyFishData.TrophyRarity.GOLD, gold);
		map.put(TrophyFishData.TrophyRarity.DIAMOND, diamond);
		return map;
	}
}
