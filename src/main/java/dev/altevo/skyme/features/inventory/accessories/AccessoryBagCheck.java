/*
 * Builds an audit of the Accessory Bag by collecting the contents of each page the player opens
 * and drawing a tabbed panel beside the container. When a bag screen opens, `init` attaches
 * per-screen handlers: every tick the open page is re-read into the static `PAGES` cache through
 * `readPage`, which sets `dirty` only when the profile, page count or page contents change.
 * Rendering asks `rows()`, which reruns `analyse` only while `dirty` is set and caches the four
 * row lists plus the active MP total. Clicks switch `tab`, the wheel moves `scroll`, and both are
 * consumed while over the panel. All state is static, so it is shared by every bag screen and
 * survives between openings.
 */
package dev.altevo.skyme.features.inventory.accessories;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Side panel next to the Accessory Bag that collects every page you open
 * (cached per profile) and lists, in four tabs:
 * <ul>
 * <li><b>Inactive</b> — duplicates and family members superseded by a higher
 * tier.</li>
 * <li><b>Enrich</b> — active legendary/mythic/divine accessories without an
 * enrichment, plus epic ones that are not recombobulated yet.</li>
 * <li><b>Recomb</b> — active accessories that gain MP from a recombobulator,
 * biggest gain first.</li>
 * <li><b>MP+</b> — recomb steps and missing accessories or family upgrades,
 * ranked by coins per extra MP.</li>
 * </ul>
 *
 * <p>Rows on the open page tint their slot; clicks and scrolls over the panel
 * are consumed.</p>
 */
public final class AccessoryBagCheck {

	/**
	 * Preferred panel width; the panel narrows to the free space left of the container, and
	 * `MIN_WIDTH` is the point below which `shown` hides it entirely.
	 */
	private static final int WIDTH = 200;
	private static final int MIN_WIDTH = 100;
	private static final int HEIGHT = 222;

	/**
	 * Height in pixels of one list row; one wheel notch scrolls two rows (36px).
	 */
	private static final int ROW = 18;
	private static final int TAB_HEIGHT = 13;
	/**
	 * Used as the number of tab columns: a tab's column is `ordinal % TAB_ROWS` and its row is
	 * `ordinal / TAB_ROWS`, so the four tabs form a 2x2 grid.
	 */
	private static final int TAB_ROWS = 2;
	/**
	 * Vertical offset from the panel top to the tab grid, leaving room for the two header lines.
	 */
	private static final int HEADER = 30;
	/**
	 * After sorting, the MP+ list is cut to this many cheapest entries.
	 */
	private static final int MAX_MP_ROWS = 40;

	/**
	 * An active item of one of these rarities gets an Enrich row when its enrichment string is
	 * empty.
	 */
	private static final Set<SkyblockItemRarity> ENRICHABLE = Set.of(SkyblockItemRarity.LEGENDARY,
			SkyblockItemRarity.MYTHIC, SkyblockItemRarity.DIVINE);

	/**
	 * Price lookup id for the recombobulator; `RECOMB_FALLBACK_PRICE` is used when `price` returns
	 * nothing.
	 */
	private static final String RECOMBOBULATOR = "RECOMBOBULATOR_3000";
	/** fallback recomb price when the service has no live one */
	private static final double RECOMB_FALLBACK_PRICE = 6_000_000;

	/**
	 * Declaration order matters: the ordinal sets each tab's grid cell in `render` and is the
	 * index that `click` maps a hit back to.
	 */
	public enum Tab {

		INACTIVE("Inactive"), ENRICH("Enrich"), RECOMB("Recomb"), MP("MP+");

		/**
		 * Button caption; all tabs except MP+ get a row count appended.
		 */
		final String label;

		Tab(String label) {
			this.label = label;
		}
	}

	/**
	 * One accessory seen in the bag.
	 */
	public record BagItem(
			int page,
			int slot,
			String id,
			String name,
			SkyblockItemRarity rarity,
			boolean recombobulated,
			String enrichment,
			ItemStack icon
	) {
	}

	/**
	 * One line of a tab.
	 */
	public record Row(@Nullable BagItem item, ItemStack icon, String text, String detail, int color, double sortKey) {
	}

	/**
	 * Sorted by page number, so concatenating the values yields bag order: lowest page first, then
	 * slot order within a page.
	 */
	private static final Map<Integer, List<BagItem>> PAGES = new TreeMap<>();
	/**
	 * Total page count parsed from the title's "(n/m)"; it drives the "pages a/b" header and
	 * pruning of higher pages.
	 */
	private static int pageCount = 1;
	/**
	 * Only rows whose item is on this page get their slot tinted.
	 */
	private static int openPage = 1;
	/**
	 * Profile id that the cached pages belong to; a different id from `ItemsChatState` wipes the
	 * cache.
	 */
	private static String profile = "";
	private static Tab tab = Tab.INACTIVE;
	/**
	 * Scroll offset in pixels; it is clamped to the list's range on each render, so the wheel
	 * handler only enforces the lower bound.
	 */
	private static int scroll;

	/**
	 * Result of the last `analyse`, reused until `dirty` is set again.
	 */
	private static Map<Tab, List<Row>> rows = Map.of();
	private static int activeMp;
	/**
	 * Starts true so the first `rows()` call always analyses.
	 */
	private static boolean dirty = true;

	/**
	 * Row under the mouse in the last render, used for the tooltip and the white slot highlight
	 * (compared by identity).
	 */
	private static @Nullable Row hovered;

	private AccessoryBagCheck() {
	}

	/**
	 * Checked on every event rather than once at init, so toggling the option or leaving SkyBlock
	 * takes effect on an already open screen.
	 */
	private static boolean enabled() {
		return InventoryFeatures.config().accessoryBagCheck
				&& dev.altevo.skyme.util.SkyblockState.skyblockFeaturesActive();
	}

	/**
	 * Registers handlers only on container screens whose title matches the bag pattern; all other
	 * screens are left untouched.
	 */
	public static void init() {
		ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
			if (!(screen instanceof ContainerScreen inv)) return;
			if (!AccessoriesContainerSolver.ACCESSORY_BAG_TITLE.matcher(screen.getTitle().getString()).matches())
				return;
			// Each newly opened bag screen starts at the top of the list.
			scroll = 0;
			// Re-reads the open page each tick so edits in the bag show up while it stays open;
			// exceptions are logged, not rethrown.
			ScreenEvents.afterTick(screen).register(ignored -> {
				try {
					if (enabled()) blocker(inv);
				} catch (Exception exception) {
					SkyMe.LOGGER.error("[SkyMe] Accessory bag check failed", exception);
				}
			});
			// Returning false cancels the click, so any click that `click` reports as inside the
			// panel never reaches the container.
			ScreenMouseEvents.allowMouseClick(screen).register((ignored, event) -> !enabled() || !click(inv, event.x(), event.y()));
			ScreenMouseEvents.allowMouseScroll(screen).register((ignored, mouseX, mouseY, horizontal, vertical) -> {
				if (!enabled() || !inside(inv, mouseX, mouseY)) return true;
				// A positive (upward) wheel value lowers the offset; e.g. scroll 72 with vertical
				// 1.0 becomes 36.
				scroll = Math.max(0, scroll - (int) Math.signum(vertical) * ROW * 2);
				return false;
			});
			ScreenOverlays.register(screen, (ignored, graphics, mouseX, mouseY, delta) -> {
				try {
					if (enabled()) render(inv, graphics, mouseX, mouseY);
				} catch (Exception exception) {
					SkyMe.LOGGER.error("[SkyMe] Accessory bag check failed", exception);
				}
			});
		});
	}

	// --- live capture ---------------------------------------------------

	private static void blocker(ContainerScreen screen) {
		// Page number comes from the optional `page` group; titles without one count as page 1.
		var matcher = AccessoriesContainerSolver.ACCESSORY_BAG_TITLE.matcher(screen.getTitle().getString());
		if (!matcher.matches()) return;

		int page = matcher.group("page") == null ? 1 : Integer.parseInt(matcher.group("page"));
		read(screen, page, pageCount(screen.getTitle().getString()));
	}

	private static int pageCount(String title) {
		// Finds the first "(a/b)" and returns b, e.g. "(2/5)" gives 5; titles without that pattern
		// give 1.
		var matcher = java.util.regex.Pattern.compile("\\((\\d+)/(\\d+)\\)").matcher(title);
		return matcher.find() ? Integer.parseInt(matcher.group(2)) : 1;
	}

	private static void read(ContainerScreen screen, int page, int total) {
		// Only the first rowCount*9 slots are the chest's own; the player inventory slots after
		// them are excluded.
		ChestMenu menu = (ChestMenu) screen.getMenu();
		List<ItemStack> items = new ArrayList<>();
		for (Slot slot : menu.slots.subList(0, menu.getRowCount() * 9)) items.add(slot.getItem());
		readPage(page, total, items);
	}

	/**
	 * Feed what one page of the bag holds. Pages cache per profile;
	 * re-reading a page replaces its previous contents.
	 */
	public static void readPage(int page, int total, List<ItemStack> items) {
		// A profile switch discards every cached page, since pages from another profile must not
		// be mixed in.
		final String profileId = ItemsChatState.profileId();
		if (!profileId.equals(profile)) {
			profile = profileId;
			PAGES.clear();
			dirty = true;
		}
		openPage = page;
		// When the total shrinks, pages above it are dropped, e.g. going from 5 pages to 3 removes
		// pages 4 and 5.
		if (total != pageCount) {
			pageCount = total;
			PAGES.keySet().removeIf(key -> key > total);
			dirty = true;
		}
		List<BagItem> page_ = new ArrayList<>();
		// `slot` is the index into the chest slot list, which the tint loop later uses to find the
		// slot on screen.
		for (int slot = 0; slot < items.size(); slot++) {
			final ItemStack stack = items.get(slot);
			// Skips empty stacks, items without a SkyBlock id, and items that are neither in the
			// accessory data nor have a known rarity.
			if (stack.isEmpty()) continue;
			final String id = ItemsItemUtils.getItemId(stack);
			if (id.isEmpty()) continue;
			final SkyblockItemRarity rarity = SkyblockItemRarity.of(stack);
			if (!AccessoriesHelper.ACCESSORY_DATA.containsKey(id)
					&& rarity == SkyblockItemRarity.UNKNOWN) continue;
			final CompoundTag data = ItemsItemUtils.getCustomData(stack);
			// Recombobulated means `rarity_upgrades` is above 0; an absent enrichment is stored as
			// an empty string.
			page_.add(new BagItem(page, slot, id, stack.getHoverName().getString(), rarity,
					data.getIntOr("rarity_upgrades", 0) > 0, data.getStringOr("talisman_enrichment", ""),
					stack));
		}
		// Only a real change marks the cache dirty, so the per-tick re-read does not trigger a
		// full analysis every tick.
		final List<BagItem> previous = PAGES.get(page);
		if (previous == null || !same(previous, page_)) {
			PAGES.put(page, page_);
			dirty = true;
		}
	}

	/**
	 * Compares position by position on slot, id, rarity, recomb state and enrichment; display name
	 * and icon are ignored.
	 */
	private static boolean same(List<BagItem> a, List<BagItem> b) {
		if (a.size() != b.size()) return false;
		for (int i = 0; i < a.size(); i++) {
			final BagItem first = a.get(i), second = b.get(i);
			if (first.slot() != second.slot() || !first.id().equals(second.id())
					|| first.rarity() != second.rarity()
					|| first.recombobulated() != second.recombobulated()
					|| !first.enrichment().equals(second.enrichment())) return false;
		}
		return true;
	}

	// --- analysis -------------------------------------------------------

	public static Map<Tab, List<Row>> rows() {
		if (dirty) {
			dirty = false;
			rows = analyse();
		}
		return rows;
	}

	/**
	 * Calls `rows()` first because `activeMp` is only refreshed as a side effect of `analyse`.
	 */
	public static int activeMagicalPower() {
		rows();
		return activeMp;
	}

	public static int pagesRead() {
		return PAGES.size();
	}

	private static Map<Tab, List<Row>> analyse() {
		final Map<String, AccessoriesHelper.Accessory> accessories = AccessoriesHelper.ACCESSORY_DATA;

		// All items in page order, then slot order; the duplicate pass relies on this to keep the
		// earliest copy.
		final List<BagItem> all = new ArrayList<>();
		PAGES.values().forEach(all::addAll);

		// Resolve dupes and family tiers first, so everything below reasons
		// about the ACTIVE set only.
		final List<Row> inactive = new ArrayList<>();
		final Map<String, BagItem> copies = new HashMap<>();
		final Map<String, BagItem> bestInFamily = new HashMap<>();
		// First pass: the highest-tier item per family. Because the comparison is strict, ties
		// keep the earlier item. Ids missing from the accessory data count as tier 0.
		for (BagItem item : all) {
			if (accessories.get(item.id()) instanceof AccessoriesHelper.Accessory accessory
					&& !accessory.family().isEmpty()) {
				BagItem best = bestInFamily.get(accessory.family().get());
				if (best == null || tier(accessories, item) > tier(accessories, best))
					bestInFamily.put(accessory.family().get(), item);
			}
		}
		final List<BagItem> active = new ArrayList<>();
		for (BagItem item : all) {
			// Every later item with an id already seen is a duplicate; its sort key is the page
			// number, but this list is not sorted and so stays in bag order.
			if (copies.putIfAbsent(item.id(), item) != null) {
				inactive.add(new Row(item, item.icon(), item.name(), "Duplicate · p" + item.page(), 0xFFFF5C6C, item.page()));
				continue;
			}
			if (accessories.get(item.id()) instanceof AccessoriesHelper.Accessory accessory
					&& accessory.family().isPresent()) {
				BagItem best = bestInFamily.get(accessory.family().get());
				// Superseded only by a strictly higher tier, so two different family items of
				// equal tier both stay active.
				if (best != null && best != item && tier(accessories, best) > tier(accessories, item)) {
					inactive.add(new Row(item, item.icon(), item.name(),
							"Have " + best.name() + " · p" + item.page(), 0xFFFFC857, item.page()));
					continue;
				}
			}
			active.add(item);
		}

		activeMp = 0;
		// Active MP is the sum of each active item's rarity MP; inactive items contribute nothing.
		for (BagItem item : active) activeMp += item.rarity().getMP();

		// Enrichment backlog: active legendary+ rows without an enrichment,
		// and epic rows that flag they need a recomb first.
		final List<Row> enrich = new ArrayList<>();
		for (BagItem item : active) {
			final AccessoriesHelper.Accessory accessory = accessories.get(item.id());
			// Known accessories flagged as not enrichable are skipped; items without accessory
			// data are still considered.
			if (accessory != null && !accessory.enrichable()) continue;
			if (ENRICHABLE.contains(item.rarity()) && item.enrichment().isEmpty()) {
				enrich.add(new Row(item, item.icon(), item.name(),
						title(item.rarity()) + ", no enrichment · p" + item.page(), 0xFF55CDFC, 0));
			} else if (item.rarity() == SkyblockItemRarity.EPIC && !item.recombobulated()
					&& (accessory == null || accessory.recombobulatable())) {
				enrich.add(new Row(item, item.icon(), item.name(),
						"Epic: recomb first, then enrich · p" + item.page(), 0xFFFFC857, 1));
			}
		}
		// Epic rows (sortKey 1) sink below the ready ones (sortKey 0);
		// ties keep bag order.
		enrich.sort(Comparator.comparingDouble(Row::sortKey));

		// Recomb: active, recombobulatable, a real step up. Sorted by
		// MP gain alone.
		final double recombPrice = price(RECOMBOBULATOR).orElse(RECOMB_FALLBACK_PRICE);
		final List<Row> recomb = new ArrayList<>();
		for (BagItem item : active) {
			final AccessoriesHelper.Accessory accessory = accessories.get(item.id());
			// Skips items already recombobulated, known as not recombobulatable, or of unknown
			// rarity.
			if (item.recombobulated() || (accessory != null && !accessory.recombobulatable())
					|| item.rarity() == SkyblockItemRarity.UNKNOWN) continue;
			// Gain is the MP of the next rarity minus the current rarity's MP. The sort key is
			// `-gain`, so the ascending stable sort puts the largest gain first.
			final int gain = item.rarity().recombobulate().getMP() - item.rarity().getMP();
			if (gain <= 0) continue;
			recomb.add(new Row(item, item.icon(), item.name(),
					"+" + gain + " MP (" + title(item.rarity()) + " → "
							+ title(item.rarity().recombobulate()) + ") · p" + item.page(),
					0xFF5BE38A, -gain));
		}
		recomb.sort(Comparator.comparingDouble(Row::sortKey));

		// MP+: recomb steps of held accessories, then missing accessories
		// or the next tier of a family, all ranked by coins per MP.
		List<Row> mp = new ArrayList<>();
		// Recovers the gain from the negated key; e.g. a gain of 4 at the 6M fallback price gives
		// "1.5M/MP" and key 1,500,000.
		for (Row row : recomb) {
			final int gain = (int) -row.sortKey();
			final double cost = recombPrice;
			mp.add(new Row(row.item(), row.icon(), "Recomb " + row.text(),
					"+" + gain + " MP · " + coins(cost) + " · " + coins(cost / gain) + "/MP",
					0xFF5BE38A, cost / gain));
		}
		// Ownership is by id.
		final Set<String> owned = new HashSet<>();
		// Only active items count as owned, so a lower family tier the player holds does not block
		// the next-tier suggestion here; the tier check below does.
		for (BagItem item : active) owned.add(item.id());
		for (AccessoriesHelper.Accessory accessory : accessories.values()) {
			// Skips owned ids and accessories whose origin is "RIFT".
			if (owned.contains(accessory.id()) || accessory.origin().orElse("").equals("RIFT")) continue;
			int haveMp = 0;
			double havePrice = 0;
			String replaces = null;
			// For a family already held, tiers at or below the best held one are skipped. The gain
			// is measured over that item's MP, and the cost is reduced by its price (0 when
			// unpriced), floored at 0. E.g. a 10M upgrade over a held 4M item for +3 MP gives 6M,
			// or 2M/MP.
			if (accessory.family().isPresent()) {
				BagItem best = bestInFamily.get(accessory.family().get());
				if (best != null) {
					if (accessory.tier() <= tier(accessories, best)) continue; // that tier or better is owned
					haveMp = best.rarity().getMP();
					havePrice = price(best.id()).orElse(0);
					replaces = best.name();
				}
			}
			final SkyblockItemRarity rarity = AccessoriesHelperWidget.rarityOf(accessory.id());
			final OptionalDouble price = price(accessory.id());
			// Without a rarity there is no MP to gain, and without a price there is no cost to
			// rank by, so these are dropped.
			if (rarity == SkyblockItemRarity.UNKNOWN || price.isEmpty()) continue; // no rarity or price to rank by
			final int gain = rarity.getMP() - haveMp;
			if (gain <= 0) continue;
			final double cost = Math.max(0, price.getAsDouble() - havePrice);
			final String name = AccessoriesHelperWidget.nameOf(accessory.id());
			// No bag item, because the accessory is not held, so this row never tints a slot;
			// white marks a new accessory and blue marks an upgrade.
			mp.add(new Row(null,
					AccessoriesHelperWidget.iconOrBarrier(accessory.id()),
					replaces == null ? "Get " + name : "Upgrade to " + name,
					"+" + gain + " MP · " + coins(cost) + " · " + coins(cost / gain) + "/MP",
					replaces == null ? 0xFFF0F4FA : 0xFF55CDFC, cost / gain));
		}
		// Cheapest coins per MP first; the 40-row cap is applied after sorting, so it keeps the
		// best ratios.
		mp.sort(Comparator.comparingDouble(Row::sortKey));
		if (mp.size() > MAX_MP_ROWS) mp = new ArrayList<>(mp.subList(0, MAX_MP_ROWS));

		final Map<Tab, List<Row>> out = new EnumMap<>(Tab.class);
		out.put(Tab.INACTIVE, inactive);
		out.put(Tab.ENRICH, enrich);
		out.put(Tab.RECOMB, recomb);
		out.put(Tab.MP, mp);
		return out;
	}

	/**
	 * Lower-cases the rarity name and capitalises its first letter, e.g. "EPIC" becomes "Epic"; an
	 * empty name is returned as is.
	 */
	private static String title(SkyblockItemRarity rarity) {
		String name = rarity.name.toLowerCase(java.util.Locale.ROOT);
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Ids without accessory data get tier 0, below any listed tier.
	 */
	private static int tier(Map<String, AccessoriesHelper.Accessory> accessories, BagItem item) {
		AccessoriesHelper.Accessory accessory = accessories.get(item.id());
		return accessory == null ? 0 : accessory.tier();
	}

	// --- helpers --------------------------------------------------------

	private static OptionalDouble price(String itemId) {
		// A zero or negative price is treated the same as a missing one.
		OptionalDouble raw = PriceService.getItemPrice(itemId);
		return raw.isPresent() && raw.getAsDouble() > 0 ? raw : OptionalDouble.empty();
	}

	/**
	 * Compact coins: 1234 → "1.2k", 12_345_678 → "12.3M".
	 */
	static String coins(double coins) {
		// Divides by 1000 until below 1000 or the "B" suffix is reached, then prints one decimal
		// only for values under 100 with a suffix. E.g. 1234 becomes "1.2k", 150000 becomes
		// "150k", and 2000 becomes "2.0", which is trimmed to "2k".
		String[] suffix = {"", "k", "M", "B"};
		int i = 0;
		double value = coins;
		while (value >= 1000 && i < suffix.length - 1) {
			value /= 1000;
			i++;
		}
		String out = String.format(java.util.Locale.ENGLISH, i == 0 || value >= 100 ? "%.0f" : "%.1f", value);
		if (out.endsWith(".0")) out = out.substring(0, out.length() - 2);
		return out + suffix[i];
	}

	// --- screen integration ---------------------------------------------

	// Pinned left of the container with a 4px margin, vertically centred.
	// Width shrinks when less than 200px are free on that side.
	private static int panelX(ContainerScreen screen) {
		// The panel's right edge sits 4px left of the container's left edge.
		return ((InvContainerScreenAccessor) screen).skyme$inventory$getX() - 4 - panelWidth(screen);
	}

	private static int panelY(ContainerScreen screen) {
		// Centred vertically, but never closer than 2px to the screen top.
		return Math.max(2, (screen.height - HEIGHT) / 2);
	}

	private static int panelWidth(ContainerScreen screen) {
		// Free width is the container's x minus the 4px gap and a 2px screen margin, capped at
		// 200; e.g. a container at x=150 gives 144.
		return Math.min(WIDTH, ((InvContainerScreenAccessor) screen).skyme$inventory$getX() - 4 - 2);
	}

	private static boolean shown(ContainerScreen screen) {
		// Below 100px the panel is neither drawn nor receives input.
		return panelWidth(screen) >= MIN_WIDTH;
	}

	private static boolean inside(ContainerScreen screen, double mouseX, double mouseY) {
		if (!shown(screen)) return false;
		final int x = panelX(screen), y = panelY(screen);
		// Half-open bounds, matching the filled rectangle.
		return mouseX >= x && mouseX < x + panelWidth(screen) && mouseY >= y && mouseY < y + HEIGHT;
	}

	private static void render(ContainerScreen screen, GuiGraphicsExtractor graphics, int mouseX,
							   int mouseY) {
		if (!shown(screen)) return;
		final int x = panelX(screen), y = panelY(screen), w = panelWidth(screen);
		net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;

		SkyMeUi.panel(graphics, x, y, w, HEIGHT, 0xE0091519, 0x6055CDFC);
		graphics.text(font, Component.literal("Accessory Bag Check"), x + 6, y + 5, 0xFF55CDFC, true);
		// Header shows MP with thousands separators and pages read out of the total, amber while
		// pages are still unread, e.g. "MP 1,234 · pages 2/3".
		graphics.text(font, Component.literal("MP " + String.format(java.util.Locale.ENGLISH, "%,d", activeMagicalPower())
						+ " · pages " + PAGES.size() + "/" + pageCount),
				x + 6, y + 16, PAGES.size() < pageCount ? 0xFFFFC857 : 0xFFA6AFBC, false);

		Map<Tab, List<Row>> rows = rows();
		// Each cell is half the inner width; buttons are drawn 2px narrower to leave a gap.
		int tabWidth = (w - 8) / TAB_ROWS;
		for (Tab current : Tab.values()) {
			// E.g. ENRICH (ordinal 1) lands in column 1, row 0, and RECOMB (ordinal 2) in column
			// 0, row 1, each row 15px apart.
			int tx = x + 4 + (current.ordinal() % TAB_ROWS) * tabWidth;
			int ty = y + HEADER + (current.ordinal() / TAB_ROWS) * (TAB_HEIGHT + 2);
			boolean active = current == tab;
			graphics.fill(tx, ty, tx + tabWidth - 2, ty + TAB_HEIGHT,
					active ? 0xFF2A7FA3 : (mouseX >= tx && mouseX < tx + tabWidth - 2 && mouseY >= ty
							&& mouseY < ty + TAB_HEIGHT ? 0x6896B4D2 : 0x2896B4D2));
			graphics.centeredText(font,
					Component.literal(current.label + (current == Tab.MP
							? ""
							: " " + rows.getOrDefault(current, List.of()).size())),
					tx + (tabWidth - 2) / 2, ty + 3, active ? 0xFFF0F4FA : 0xFFA6AFBC);
		}

		// The list starts 2px below the second tab row and ends 4px above the panel bottom.
		int listTop = y + HEADER + TAB_ROWS * (TAB_HEIGHT + 2) + 2;
		int listHeight = y + HEIGHT - listTop - 4;
		final List<Row> current = rows.getOrDefault(tab, List.of());
		// The upper bound lets the last row reach the list bottom; it is 0 when all rows fit. This
		// also corrects a stale offset after switching tabs.
		scroll = Math.clamp(scroll, 0, Math.max(0, current.size() * ROW - listHeight));
		// Cleared every frame so the tooltip and highlight follow only the current mouse position.
		hovered = null;

		if (current.isEmpty()) {
			// Before any page has been read, every tab shows the same prompt instead of a
			// tab-specific message.
			String message = PAGES.isEmpty() ? "Open your Accessory Bag pages" : switch (tab) {
				case INACTIVE -> "No inactive accessories";
				case ENRICH -> "Everything is enriched";
				case RECOMB -> "Everything is recombobulated";
				case MP -> "No prices yet"; // everything owned, or nothing priceable read yet
			};
			graphics.centeredText(font, Component.literal(message), x + w / 2, listTop + 10, 0xFF5BE38A);
		}

		// Clips rows that are partly scrolled out of the list area.
		graphics.enableScissor(x + 2, listTop, x + w - 2, listTop + listHeight);
		for (int i = 0; i < current.size(); i++) {
			int rowY = listTop + i * ROW - scroll;
			// Rows entirely above or below the visible list are not drawn.
			if (rowY + ROW < listTop || rowY > listTop + listHeight) continue;
			Row row = current.get(i);
			// Hover uses only the visible part of a row, so a clipped row cannot be hovered
			// outside the list area.
			boolean hot = mouseX >= x + 2 && mouseX < x + w - 2 && mouseY >= Math.max(rowY, listTop)
					&& mouseY < Math.min(rowY + ROW, listTop + listHeight);
			if (hot) {
				hovered = row;
				graphics.fill(x + 2, rowY, x + w - 2, rowY + ROW, 0x2896B4D2);
			}
			graphics.item(row.icon(), x + 4, rowY + 1);
			int textX = x + 23;
			// Text begins right of the 16px icon, and its width leaves a 4px right margin.
			int textWidth = w - 27;
			graphics.text(font, Component.literal(fit(font, row.text(), textWidth)), textX, rowY + 1,
					row.color(), false);
			graphics.text(font, Component.literal(fit(font, row.detail(), textWidth)), textX, rowY + 10,
					0xFFA6AFBC, false);
		}
		graphics.disableScissor();

		// The tooltip repeats both lines in full, since `fit` may have cut them.
		if (hovered != null) {
			graphics.setComponentTooltipForNextFrame(font, List.of(
					Component.literal(hovered.text()).withColor(hovered.color()),
					Component.literal(hovered.detail()).withColor(0xFFA6AFBC)), mouseX, mouseY);
		}

		// Tint the slot of every row on the open page; the hovered row's
		// slot is highlighted white.
		for (Row row : current) {
			BagItem item = row.item();
			if (item == null || item.page() != openPage || item.slot() >= ((ChestMenu) screen.getMenu()).slots.size())
				continue;
			Slot slot = ((ChestMenu) screen.getMenu()).slots.get(item.slot());
			var invAccessor = (InvContainerScreenAccessor) screen;
			// Slot coordinates are relative to the container origin, so the screen-space x/y from
			// the accessor is added.
			int sx = invAccessor.skyme$inventory$getX() + slot.x;
			int sy = invAccessor.skyme$inventory$getY() + slot.y;
			graphics.fill(sx, sy, sx + 16, sy + 16, row == hovered ? 0x80FFFFFF : (row.color() & 0x00FFFFFF) | 0x40000000);
		}
	}

	/**
	 * Returns the text unchanged when it fits; otherwise cuts it to the width minus the ellipsis
	 * and appends "…".
	 */
	private static String fit(net.minecraft.client.gui.Font font, String text, int width) {
		if (font.width(text) <= width) return text;
		return font.plainSubstrByWidth(text, width - font.width("…")) + "…";
	}

	/**
	 * Returns true for any click inside the panel, even off the tabs, so the caller consumes it.
	 */
	private static boolean click(ContainerScreen screen, double mouseX, double mouseY) {
		if (!inside(screen, mouseX, mouseY)) return false;
		int x = panelX(screen), y = panelY(screen);
		int tabWidth = (panelWidth(screen) - 8) / TAB_ROWS;
		int top = y + HEADER;
		if (mouseY >= top && mouseY < top + TAB_ROWS * (TAB_HEIGHT + 2)) {
			// Column and tab row come from the offset into the grid; e.g. with tabWidth 94, a
			// click 100px right of x+4 in the second row gives column 1, row 1, index 3 (MP+).
			int col = (int) ((mouseX - x - 4) / tabWidth), tabRow = (int) ((mouseY - top) / (TAB_HEIGHT + 2));
			int index = tabRow * TAB_ROWS + col;
			// Rejects hits past the last column or beyond the number of tabs.
			if (col >= 0 && col < TAB_ROWS && index < Tab.values().length) {
				tab = Tab.values()[index];
				scroll = 0;
			}
		}
		return true; // vanilla never touches the bag behind this panel
	}

	// --- testing --------------------------------------------------------

	public static @Nullable ScreenRectangle areaForTesting(ContainerScreen screen) {
		// Null while the panel is hidden, matching when it is drawn and receives input.
		return shown(screen) ? new ScreenRectangle(panelX(screen), panelY(screen), panelWidth(screen), HEIGHT) : null;
	}

	/**
	 * Sets `profile` to the current id so the next `readPage` does not clear the cache again, and
	 * sets `dirty` to force a fresh analysis.
	 */
	public static void resetForTesting(Tab selected) {
		PAGES.clear();
		pageCount = 1;
		profile = ItemsChatState.profileId();
		tab = selected;
		scroll = 0;
		dirty = true;
	}

	/**
	 * Resets scroll as a tab click does; render clamps it again anyway.
	 */
	public static void selectTabForTesting(Tab selected) {
		tab = selected;
		scroll = 0;
	}
}
