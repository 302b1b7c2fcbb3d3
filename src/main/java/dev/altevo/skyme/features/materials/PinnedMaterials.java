package dev.altevo.skyme.features.materials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.fliptracker.FlipTracker;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.CommandLinks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The pinned materials list: the shopping list from an opened recipe or plan.
 * It follows the player on the HUD while other windows come and go.
 */
public final class PinnedMaterials {
	static final String HUD_ID = "materials_pinned";

	private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("pinned-materials.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * A placed buy order counts as bought as soon as it is set up, not when it fills. The count is
	 * required here, and commas are allowed, as in "1,280".
	 */
	static final Pattern BAZAAR_BOUGHT = Pattern.compile("^\\[Bazaar] (?:Bought|Buy Order Setup!) (?<count>[\\d,]+)x (?<item>.+?) for [\\d,.]+ coins.*$");
	/**
	 * The count is optional because a single purchase is announced without one. onChat then counts
	 * it as 1.
	 */
	static final Pattern AUCTION_BOUGHT = Pattern.compile("^You purchased (?:(?<count>[\\d,]+)x )?(?<item>.+?) for [\\d,.]+ coins!$");
	/**
	 * Strips a pet level prefix such as "[Lvl 100] " so the bare pet name can match a row's search
	 * text.
	 */
	private static final Pattern PET_LEVEL = Pattern.compile("^\\[Lvl \\d+] ");

	/** One needed item: how many the recipe needs and how many the player bought. */
	static final class Row {
		String apiId = "";
		String name = "";
		String search = "";
		long amount;
		long bought;
		/** The price per item carried over from a plan; -1 when unset. */
		double each = -1.0;
		/** Market Material.Market.name: plans carry the market used at pin time. */
		String market = "";

		long missing() {
			// Never negative: buying more than needed leaves 0 missing, not a credit.
			return Math.max(0, amount - bought);
		}

		Material material() {
			return new Material(apiId, name, search, amount, null);
		}

		Material.Quote quote(long count) {
			// The item is built for at least 1 so a finished row can still be quoted. A market
			// left null falls back to "".
			var fixed = new MaterialsPlan.Item(apiId, name, search, Math.max(1, count), each, market == null ? "" : market);
			return fixed.quote(count);
		}

		@Nullable
		String command() {
			// The market is picked from a quote for at least one item, but the command is given
			// the real missing count, which may be 0.
			return CheapestListings.command(quote(Math.max(1, missing())).market(), search, apiId, missing());
		}
	}

	/** Everything stored about the pinned list. */
	static final class Pinned {
		/** Recipe.key of the recipe the list belongs to. */
		String key = "";
		String name = "";
		/** Slash command replaying the recipe, used to open it again. */
		String command = "";
		/** Whether the player began collecting; the HUD only shows started lists. */
		boolean started;
		List<Row> rows = new ArrayList<>();
		/** Coins paid on top of the materials. */
		double coins;
		String coinsTo = "";
		/** What arrives, for the tracker: API id and output count. */
		String resultId = "";
		int outputs = 1;
		@Nullable
		MaterialsPlan plan;

		boolean complete() {
			for (var row : rows)
				if (row.missing() > 0)
					return false;
			return true;
		}
	}

	private static boolean loaded;
	private static @Nullable Pinned pinned;
	/** The recipe key the list was last dismissed for: until another recipe is opened. */
	private static @Nullable String dismissedKey;

	private static final Element ELEMENT = new Element();
	/** Where the list was last drawn, for click tests. */
	private static ScreenPanel.@Nullable Placed placed;

	private PinnedMaterials() {
	}

	static void init() {
		HudManager.register(ELEMENT);
	}

	static boolean enabled() {
		return MaterialsFeatures.config().pinnedList;
	}

	static @Nullable Pinned pinned() {
		load();
		return pinned;
	}

	/** A recipe was opened: pin its list unless a started one is still unfinished. */
	static void onRecipeSeen(RecipeMenu.Recipe recipe) {
		if (!enabled())
			return;
		// A dismissed list stays away while its recipe keeps being seen.
		if (recipe.key().equals(dismissedKey))
			return;
		// Seeing any other recipe lifts the dismissal, so returning to the dismissed recipe later
		// pins it again.
		dismissedKey = null;
		var current = pinned();
		// Reopening the same recipe keeps the existing list so its bought counts are not reset.
		if (current != null && current.key.equals(recipe.key()))
			return;
		// A started, unfinished list is protected. A finished one or one never started is
		// replaced.
		if (current != null && current.started && !current.complete())
			return;
		pin(recipe);
	}

	/** A material was clicked in the recipe panel: ensure the right list exists and is started. */
	static void onMaterialClicked(RecipeMenu.Recipe recipe) {
		if (!enabled())
			return;
		var current = pinned();
		if (current == null || !current.key.equals(recipe.key()))
			pin(recipe);
		// Read the field again: pin() may have replaced the list, leaving the local variable
		// stale.
		current = pinned;
		if (current != null && !current.started)
			start(current);
	}

	static void pin(RecipeMenu.Recipe recipe) {
		var pinned = new Pinned();
		pinned.key = recipe.key();
		pinned.name = recipe.name();
		pinned.command = recipe.command();
		pinned.coins = recipe.coins();
		// Recipe coins are always labelled as paid to an NPC.
		pinned.coinsTo = recipe.coins() > 0 ? "npc" : "";
		pinned.resultId = recipe.resultId();
		pinned.outputs = recipe.outputs();
		for (var material : recipe.materials()) {
			var row = new Row();
			row.apiId = material.apiId();
			row.name = material.name();
			row.search = material.search();
			row.amount = material.amount();
			pinned.rows.add(row);
		}
		// Marks the state as loaded so a later pinned() does not overwrite this pin with the
		// file's contents.
		loaded = true;
		PinnedMaterials.pinned = pinned;
		save();
		tellTracker(pinned, false);
		CheapestListings.want(RecipePanel.auctionIds(recipe.materials()));
	}

	/** Follow a product or action by price without pretending that a recipe exists. */
	static void pinPlan(MaterialsPlan plan) {
		if (!enabled() || plan.items().isEmpty())
			return;
		var current = pinned();
		if (current != null && current.key.equals(plan.key()))
			return;
		if (current != null && current.started && !current.complete())
			return;
		var pinned = new Pinned();
		pinned.key = plan.key();
		pinned.name = plan.title();
		pinned.command = "";
		pinned.coins = plan.coins();
		pinned.coinsTo = plan.coinsTo();
		pinned.resultId = plan.productId();
		pinned.outputs = plan.outputs();
		pinned.plan = plan;
		var auctionIds = new ArrayList<String>();
		for (var item : plan.items()) {
			var row = new Row();
			row.apiId = item.apiId();
			row.name = item.name();
			row.search = item.search();
			row.amount = item.amount();
			row.each = item.each();
			row.market = item.market();
			pinned.rows.add(row);
			// Only rows whose quote points at the auction house are sent to CheapestListings.
			if (!item.apiId().isEmpty() && item.quote(item.amount()).market() == Material.Market.AUCTION)
				auctionIds.add(item.apiId());
		}
		loaded = true;
		PinnedMaterials.pinned = pinned;
		save();
		CheapestListings.want(auctionIds);
	}

	static void onPlanMaterialClicked(MaterialsPlan plan) {
		if (!enabled())
			return;
		var current = pinned();
		if (current == null || !current.key.equals(plan.key())) {
			// An explicit click replaces whatever is pinned, even a started, unfinished list that
			// pinPlan would otherwise protect.
			loaded = true;
			pinned = null;
			pinPlan(plan);
		}
		current = pinned;
		// pinPlan can return without pinning (feature off or no items), so the key is checked
		// again before starting.
		if (current != null && current.key.equals(plan.key()) && !current.started)
			start(current);
	}

	private static void start(Pinned pinned) {
		pinned.started = true;
		save();
		tellTracker(pinned, true);
	}

	private static void tellTracker(Pinned pinned, boolean started) {
		// Plans report through tellTrackerPlan; an empty list has nothing to report.
		if (pinned.plan != null || pinned.rows.isEmpty())
			return;
		// Plans report through tellTrackerPlan; only recipe lists are told here.
		var needs = new LinkedHashMap<String, Double>();
		for (var row : pinned.rows)
			needs.merge(row.name, (double) row.amount, Double::sum);
		FlipTracker.planPinned(pinned.name, pinned.resultId, "Craft", pinned.outputs, needs, pinned.coins, started);
	}

	static void tellTrackerPlan(MaterialsPlan plan) {
		if (!List.of("Craft", "Forge", "Fusion").contains(plan.source()) || plan.items().isEmpty())
			return;
		FlipTracker.planPinned(plan.productName(), plan.productId(), plan.source(), plan.outputs(), plan.needsByName(), plan.coins(), true);
	}

	static void unpin() {
		loaded = true;
		pinned = null;
		// Until another recipe is opened, the list stays gone.
		var currentRecipe = RecipePanel.current();
		// With no recipe open, the key is null and the next recipe seen pins normally.
		dismissedKey = currentRecipe == null ? null : currentRecipe.key();
		save();
	}

	// Lookups for the recipe panel.

	static long missing(RecipeMenu.Recipe recipe, Material material) {
		var row = row(recipe, material);
		// Without a matching pinned row, the whole recipe amount counts as missing.
		return row == null ? material.amount() : row.missing();
	}

	static long bought(RecipeMenu.Recipe recipe, Material material) {
		var row = row(recipe, material);
		return row == null ? 0 : row.bought;
	}

	private static @Nullable Row row(RecipeMenu.Recipe recipe, Material material) {
		var pinned = pinned();
		if (pinned == null || !pinned.key.equals(recipe.key()))
			return null;
		for (var row : pinned.rows)
			if (row.apiId.equals(material.apiId()) && row.name.equals(material.name()))
				return row;
		return null;
	}

	/** The first missing row with a market to shop from: the one to light up. */
	static @Nullable Row nextToBuy() {
		var pinned = pinned();
		if (pinned == null)
			return null;
		for (var row : pinned.rows)
			if (row.missing() > 0 && row.quote(row.missing()).market() != Material.Market.NONE)
				return row;
		return null;
	}

	/** A buy confirmation from chat. */
	public static void onChat(String message) {
		var match = BAZAAR_BOUGHT.matcher(message);
		if (!match.matches())
			match = AUCTION_BOUGHT.matcher(message);
		if (!match.matches())
			return;
		var amountText = match.group("count");
		var bought = amountText == null ? 1 : Long.parseLong(amountText.replace(",", ""));
		var item = match.group("item");
		// The amount copier is told about every buy, even when the list is off or nothing is
		// pinned.
		BazaarAmountCopy.onBought(item, bought);
		var pinned = pinned();
		if (pinned == null || !enabled())
			return;
		// Pets are bought with a level prefix; match the search name without it too.
		var bare = PET_LEVEL.matcher(item.trim()).replaceFirst("");
		for (var row : pinned.rows) {
			// A row matches on its search or display name. Only when a level prefix was stripped
			// is the bare name also tried against search.
			if (!Material.sameName(row.search, item) && !Material.sameName(row.name, item)
					&& (bare.equals(item.trim()) || !Material.sameName(row.search, bare)))
				continue;
			// Only the first matching row is credited. The return below stops further rows from
			// counting the same buy.
			row.bought += bought;
			// The first buy of an unstarted list starts it, and start() also saves.
			if (pinned.started)
				save();
			else
				start(pinned);
			return;
		}
	}

	/** Count a row from the inventory. This is a click action, not a repeating scan. */
	static void countInventory(Row row) {
		var client = Minecraft.getInstance();
		// Rows without an API id cannot be matched against inventory items.
		if (client.player == null || row.apiId.isEmpty())
			return;
		long have = 0;
		// Only non-equipment slots are counted; worn armour is not.
		for (var slot : client.player.getInventory().getNonEquipmentItems())
			if (!slot.isEmpty() && row.apiId.equals(InvItemUtils.getApiId(slot)))
				have += slot.getCount();
		// Only raise the bought total: buys seen in chat may already count for more.
		if (have > row.bought) {
			row.bought = have;
			var pinned = PinnedMaterials.pinned;
			if (pinned != null && !pinned.started)
				start(pinned);
			else
				save();
		}
	}

	// Buying.

	static void buy(Row row) {
		var command = row.command();
		if (command == null)
			return;
		CommandLinks.run(command);
		afterBuy(row);
	}

	static void typeBuy(Row row) {
		var command = row.command();
		if (command == null)
			return;
		// Type it instead of running it: no Enter is sent, the player may edit the total.
		CommandLinks.typeInChat("/" + command);
		afterBuy(row);
	}

	private static void afterBuy(Row row) {
		// Only bazaar buys arm the amount copier, with the current missing count.
		if (row.quote(Math.max(1, row.missing())).market() == Material.Market.BAZAAR)
			BazaarAmountCopy.arm(row.apiId, row.search, row.missing());
		var pinned = PinnedMaterials.pinned;
		if (pinned != null && !pinned.started)
			start(pinned);
	}

	/** Ask CheapestListings for the open auction rows. */
	static void wantListings() {
		var pinned = pinned();
		if (pinned == null)
			return;
		var ids = new ArrayList<String>();
		for (var row : pinned.rows)
			if (row.missing() > 0 && !row.apiId.isEmpty()
					&& row.quote(row.missing()).market() == Material.Market.AUCTION)
				ids.add(row.apiId);
		CheapestListings.want(ids);
	}

	// Clicks on the list drawn over a screen.

	static boolean click(double mouseX, double mouseY, int button) {
		var drawn = placed;
		if (drawn == null || !drawn.contains(mouseX, mouseY))
			return false;
		var hit = ListPanel.hitAt(drawn.hits(), drawn.localX(mouseX), drawn.localY(mouseY));
		// Middle and other buttons, and clicks on empty parts of the panel, are not consumed.
		if (hit == null || button > 1)
			return false;
		var pinned = PinnedMaterials.pinned;
		if (pinned == null)
			return true;
		if (hit.target() == Target.CLOSE)
			unpin();
		else if (hit.target() == Target.TITLE && button == 0)
			reopen(pinned);
		else if (hit.target() instanceof Row row) {
			// Right counts the inventory, left buys the missing amount.
			if (button == 1)
				countInventory(row);
			else
				buy(row);
		}
		return true;
	}

	/** Open the recipe the list belongs to. */
	static void reopen(Pinned pinned) {
		if (pinned.plan != null) {
			MaterialsScreen.open(Minecraft.getInstance().gui.screen(), pinned.plan);
			return;
		}
		if (!pinned.command.isEmpty()) {
			// Enchanted books share one recipe command; tell the finder which book to look for.
			if (pinned.command.equals("recipe Enchanted Book"))
				BookRecipeFinder.target(pinned.name);
			CommandLinks.run(pinned.command);
		}
	}

	private enum Target {
		TITLE,
		CLOSE
	}

	// Rendering.

	static ListPanel.@Nullable Content content(boolean interactive) {
		var pinned = pinned();
		if (pinned == null || pinned.rows.isEmpty())
			return null;
		var rows = new ArrayList<ListPanel.Row>();
		double needsPrice = 0;
		for (var row : pinned.rows) {
			var missing = row.missing();
			var done = missing == 0;
			var quote = row.quote(Math.max(1, row.missing()));
			needsPrice += quote.total(row.missing());
			var name = Component.literal(row.name).withStyle(done ? ChatFormatting.GREEN : ChatFormatting.WHITE);
			var amount = Component.literal(Format.amount(row.bought) + "/" + Format.amount(row.amount))
					.withStyle(done ? ChatFormatting.GREEN : row.bought > 0 ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
			var tooltip = new ArrayList<Component>();
			tooltip.add(Component.literal(row.name).withStyle(ChatFormatting.WHITE));
			if (!done)
				tooltip.add(Component.translatable("skyme.materials.pinned.missing",
						Format.amount(missing),
						quote.market() == Material.Market.NONE
								? Component.translatable("skyme.materials.noPrice")
								: Component.literal(Format.coins(quote.total(missing))))
						.withStyle(ChatFormatting.GRAY));
			var command = row.command();
			if (interactive && command != null)
				tooltip.add(Component.translatable("skyme.materials.pinned.leftClick", "/" + command).withStyle(ChatFormatting.YELLOW));
			if (interactive)
				tooltip.add(Component.translatable("skyme.materials.pinned.rightClick").withStyle(ChatFormatting.YELLOW));
			rows.add(new ListPanel.Row(null, name, amount, null, tooltip, row));
		}
		var footer = new ArrayList<Component>();
		if (pinned.coins > 0)
			footer.add(Component.translatable(coinsKey(pinned.coinsTo)).append(": ")
					.append(Component.literal(Format.coins(pinned.coins)).withStyle(ChatFormatting.GOLD)));
		var total = pinned.complete()
				? Component.translatable("skyme.materials.pinned.done").withStyle(ChatFormatting.GREEN)
				: Component.literal(Format.coins(needsPrice + pinned.coins)).withStyle(ChatFormatting.GOLD);
		var reopen = pinned.plan != null ? Component.translatable("skyme.materials.window.reopen")
				: pinned.command.isEmpty() ? null : Component.translatable("skyme.materials.pinned.reopen", "/" + pinned.command);
		var bottom = interactive && reopen != null
				? List.<Component>of(reopen.copy().withStyle(ChatFormatting.YELLOW))
				: List.<Component>of();
		return new ListPanel.Content(Component.literal(pinned.name), total, rows, footer, bottom,
				interactive && reopen != null ? Target.TITLE : null,
				interactive ? Target.CLOSE : null);
	}

	static String coinsKey(String to) {
		return switch (to) {
			case "npc" -> "skyme.materials.coinsToNpc";
			case "kat" -> "skyme.materials.coinsToKat";
			case "forge" -> "skyme.materials.coinsForge";
			default -> "skyme.materials.coins";
		};
	}

	/**
	 * Draw the list over the open menu at the HUD position, or left of the chest when that spot is blocked.
	 *
	 * <p>A list that is not started yet is only shown when showHud is set.</p>
	 */
	static void extractOverScreen(GuiGraphicsExtractor graphics, ScreenLayout layout, boolean showHud, int mouseX, int mouseY) {
		// Cleared on every frame so a click after a skipped draw cannot hit an old position.
		placed = null;
		if (!enabled() || !ELEMENT.isEnabled() || HudManager.hiddenByPlayer(ELEMENT))
			return;
		var content = content(true);
		if (content == null)
			return;
		var current = pinned;
		// Read as null, or (not started and showHud off).
		if (current == null || !current.started && !showHud)
			return;
		// The recipe panel draws its own copy of the same list: one is enough.
		var recipe = RecipePanel.current();
		// The recipe panel already shows this list; drawing it twice would overlap.
		if (recipe != null && current.key.equals(recipe.key()) && RecipePanel.PANEL.placed() != null)
			return;
		int fullWidth = ListPanel.width(content);
		int fullHeight = ListPanel.height(content);
		var hudBounds = HudManager.bounds(ELEMENT, false);
		float scale = hudBounds.scale();
		int width = Mth.ceil(fullWidth * scale);
		int height = Mth.ceil(fullHeight * scale);
		// Start at the HUD element's position.
		double x = hudBounds.x();
		double y = hudBounds.y();
		// When that spot is blocked, shrink to fit left of the chest and find a free height there.
		if (layout.blocked(x, y, width, height)) {
			int allowed = layout.chestLeft();
			// Shrink only when there is more than 40 px beside the chest, and never below half
			// size. For example, fullWidth 200 at scale 1 with chestLeft 126 gives scale 0.6 and
			// width 120.
			if (width > allowed - 6 && allowed - 6 > 40) {
				scale = Math.max(0.5f, Math.min(scale, (allowed - 6f) / fullWidth));
				width = Mth.ceil(fullWidth * scale);
				height = Mth.ceil(fullHeight * scale);
			}
			// Centred in the gap left of the chest: with chestLeft 126 and width 120, x = max(2,
			// 63 - 60) = 3.
			x = Math.max(2, Math.round(allowed / 2.0 - width / 2.0));
			// The free spot is searched from the chest top, at least 4 px, and kept on screen.
			y = Math.max(0, Math.min(Math.round(layout.freeY(x, Math.max(4, layout.chestTop()), width, height)), layout.screenHeight() - height));
		}
		// Reserves the area so other panels drawn over this screen avoid it.
		layout.take(x, y, width, height);
		graphics.pose().pushMatrix();
		graphics.pose().translate((float) x, (float) y);
		graphics.pose().scale(scale, scale);
		// The mouse is mapped into the panel's unscaled coordinates for hover detection.
		var hits = ListPanel.draw(graphics, content, (mouseX - x) / scale, (mouseY - y) / scale, true);
		graphics.pose().popMatrix();
		var drawn = new ScreenPanel.Placed(x, y, width, height, scale, hits);
		placed = drawn;
		if (drawn.contains(mouseX, mouseY)) {
			var hit = ListPanel.hitAt(hits, drawn.localX(mouseX), drawn.localY(mouseY));
			if (hit != null)
				ListPanel.tooltip(hit.tooltip(), mouseX, mouseY);
		}
	}

	/** Forget where the list was last drawn. */
	static void clearPlaced() {
		placed = null;
	}

	private static final class Element extends HudElement {
		Element() {
			super(HUD_ID, Component.translatable("skyme.materials.pinned.hud"));
		}

		@Override
		public boolean isEnabled() {
			return PinnedMaterials.enabled();
		}

		@Override
		public boolean shouldRender() {
			var current = PinnedMaterials.pinned();
			return MaterialsFeatures.active() && Minecraft.getInstance().gui.screen() == null
					&& current != null && current.started;
		}

		private ListPanel.@Nullable Content previewCache;

		private ListPanel.Content shown(boolean editing) {
			var real = editing ? null : PinnedMaterials.content(false);
			// While editing, the preview is always shown. It is built once and cached, while real
			// content is rebuilt on each call.
			return real != null ? real : previewCache != null ? previewCache : (previewCache = preview());
		}

		@Override
		public int width(boolean editing) {
			return ListPanel.width(drawCached(editing, () -> shown(editing)));
		}

		@Override
		public int height(boolean editing) {
			return ListPanel.height(drawCached(editing, () -> shown(editing)));
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, boolean editing, float tickDelta) {
			ListPanel.draw(graphics, drawCached(editing, () -> shown(editing)), -1, -1, false);
		}

		@Override
		public int defaultX(int screenWidth, int screenHeight, int initialScale) {
			return 4;
		}

		@Override
		public int defaultY(int screenWidth, int screenHeight, int initialScale) {
			// 30% of the screen height, e.g. 81 on a 270 px tall screen.
			return Math.round(screenHeight * 0.30f);
		}
	}

	private static ListPanel.Content preview() {
		var rows = List.of(
				new ListPanel.Row(null, Component.literal("Enchanted Redstone").withStyle(ChatFormatting.WHITE),
						Component.literal("64/160").withStyle(ChatFormatting.YELLOW), null, List.of(), "a"),
				new ListPanel.Row(null, Component.literal("Enchanted Diamond").withStyle(ChatFormatting.GREEN),
						Component.literal("32/32").withStyle(ChatFormatting.GREEN), null, List.of(), "b"));
		return new ListPanel.Content(Component.literal("Enchanted Redstone Block"),
				Component.literal("87.7k").withStyle(ChatFormatting.GOLD), rows, List.of(), List.of(), null, null);
	}

	// Persistence.

	private static void load() {
		if (loaded)
			return;
		// Set before reading so a missing or broken file is not read again on every call.
		loaded = true;
		if (!Files.exists(FILE))
			return;
		try {
			var loaded = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Pinned.class);
			if (loaded == null || loaded.rows == null || loaded.key == null || loaded.name == null || loaded.command == null)
				return;
			// Rows with null fields or a non-positive amount are dropped instead of failing the
			// whole list.
			loaded.rows.removeIf(row -> row == null || row.apiId == null || row.name == null
					|| row.search == null || row.amount <= 0);
			for (var row : loaded.rows)
				if (row.market == null)
					row.market = "";
			if (loaded.coinsTo == null)
				loaded.coinsTo = "";
			if (loaded.resultId == null)
				loaded.resultId = "";
			if (loaded.outputs <= 0)
				loaded.outputs = 1;
			// Written as a negated comparison so NaN is reset as well as negative values.
			if (!(loaded.coins >= 0))
				loaded.coins = 0;
			if (loaded.plan != null && !loaded.plan.valid())
				loaded.plan = null;
			// A file whose rows were all dropped pins nothing.
			if (!loaded.rows.isEmpty())
				PinnedMaterials.pinned = loaded;
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] Could not read the pinned materials list", e);
		}
	}

	private static void save() {
		// Tests never write the config file.
		if (testing)
			return;
		var current = pinned;
		// With nothing pinned, "{}" is written; it reads back with no rows, so nothing gets
		// pinned.
		AsyncFileWriter.write(FILE, current == null ? "{}" : GSON.toJson(current), "[SkyMe] Could not save the pinned materials list");
	}

	static boolean testing;

	public static void resetForTesting() {
		testing = true;
		loaded = true;
		pinned = null;
		placed = null;
		dismissedKey = null;
	}

	public static List<String> rowsForTesting() {
		var current = pinned;
		if (current == null)
			return List.of();
		var rows = new ArrayList<String>();
		for (var row : current.rows)
			rows.add(row.name + " " + row.bought + "/" + row.amount);
		return rows;
	}

	public static @Nullable String nameForTesting() {
		var current = pinned;
		return current == null ? null : current.name;
	}

	public static void countInventoryForTesting(String name) {
		var current = pinned;
		if (current == null)
			return;
		for (var row : current.rows)
			if (row.name.equals(name))
				countInventory(row);
	}

	static ScreenPanel.@Nullable Placed placedForTesting() {
		return placed;
	}
}
