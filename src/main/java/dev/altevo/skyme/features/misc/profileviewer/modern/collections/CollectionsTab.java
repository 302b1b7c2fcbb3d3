/*
 * Draws and handles input for the collections page of a profile viewer, built from a
 * CollectionsData and a MinionData made from the same context. A sub-tab rail picks the view.
 * Index 0 is the board of all categories, indices 1 to n map onto data.categories, and the last
 * index hands drawing and input to MinionsView. Each render frame rebuilds the hits list from the
 * entries it drew, and mouseClicked tests a click against that list to open a TierPopup, so only
 * what the last frame showed can be clicked. While a popup is open it takes over rendering,
 * clicks, scrolls and keys. Co-op member names arrive asynchronously, and a version counter makes
 * render drop cached tooltips so they are rebuilt with those names.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * The Collections tab of the profile viewer: an overview board of every
 * category, one card list per category, a tier popup for a clicked entry and
 * the Minions sub-page as the last sub-tab.
 */
public class CollectionsTab implements PvModernPage {
	/**
	 * Height of the category header card; the entry list starts BOARD_GAP pixels below it.
	 */
	private static final int HEADER = 27;
	private static final int CARD_HEIGHT = 24;
	private static final int CARD_GAP = 2;
	private static final int WELL = 0xFF181C23;
	/**
	 * Gap between the header card and the list, and between category blocks on the board.
	 */
	private static final int BOARD_GAP = 3;
	/**
	 * Minimum block height on the board, so the label strip always has room for its two text
	 * lines; the label text also starts LABEL_CELL - 4 pixels in, past the 14px icon well.
	 */
	private static final int LABEL_CELL = 23;
	/**
	 * Colour with half alpha, laid over a tile so that tier 0 entries look faded.
	 */
	private static final int TILE_DIM = 0x80181C23;
	private static final int HEADER_STRIP = 0xFF2A313B;
	private static final int ICON_WELL = 0xFF5D6676;

	/**
	 * Screen rectangle of an entry drawn in the last frame, kept so a later click can be matched
	 * to its entry.
	 */
	private record Hit(int x, int y, int width, int height, CollectionsData.Entry entry) {}

	private final CollectionsData data;
	private final MinionData minionData;
	private final MinionsView minions;
	private final PvSubTabs subTabs;
	private final String playerName;
	/**
	 * The list scroller gets the card row pitch, 24 + 2 = 26, and the board scroller gets 3 + 15 =
	 * 18.
	 */
	private final CollScroll listScroll = new CollScroll(CARD_HEIGHT + CARD_GAP);
	private final CollScroll boardScroll = new CollScroll(BOARD_GAP + 15);
	/**
	 * Maps a member uuid to a resolved name; written from lookup callbacks, which is why it is a
	 * concurrent map.
	 */
	private final Map<String, String> names = new ConcurrentHashMap<>();
	/**
	 * Raised once per resolved name; render compares it with tooltipsVersion to know the cached
	 * tooltips are out of date.
	 */
	private final AtomicInteger namesVersion = new AtomicInteger();
	/**
	 * Keyed by the identity of each Entry object, so an entry's tooltip is built once per names
	 * version.
	 */
	private final Map<CollectionsData.Entry, List<Component>> tooltips = new IdentityHashMap<>();
	/**
	 * Starts at -1 so the first render always differs from namesVersion and clears the empty
	 * cache.
	 */
	private int tooltipsVersion = -1;
	private boolean namesRequested;
	private @Nullable TierPopup popup;
	/**
	 * Sub-tab index shown last frame; starts at -1 so the first render counts as a change.
	 */
	private int shownCategory = -1;
	/**
	 * Cleared at the start of every render and filled only with entries actually drawn.
	 */
	private final List<Hit> hits = new ArrayList<>();

	public CollectionsTab(PvContext context) {
		data = new CollectionsData(context);
		minionData = new MinionData(context);
		minions = new MinionsView(minionData);
		playerName = context.playerName();
		// Sub-tab order matters: category() subtracts 1 from the selected index and onMinions()
		// treats the last index as Minions.
		List<PvSubTabs.Entry> entries = new ArrayList<>();

		entries.add(new PvSubTabs.Entry("All collections", new ItemStack(Items.PAINTING),
				data.missing == null ? "" : data.missing));

		for (CollectionsData.Category category : data.categories) {
			// The BOSS category gets a fixed subtitle instead of the missing-data message shown on
			// the other tabs.
			String subtitle = category.id().equals("BOSS") ? "Dungeon floor and Kuudra completions" : data.missing == null ? "" : data.missing;
			entries.add(new PvSubTabs.Entry(category.name(), category.icon(), subtitle));
		}

		// Minions is always added last, which is what onMinions() relies on.
		entries.add(new PvSubTabs.Entry("Minions", CollIcons.item("COBBLESTONE_GENERATOR_1", Items.SKELETON_SKULL),
				minionData.hasData ? "" : "No crafted minions in the API"));

		subTabs = new PvSubTabs("collections", entries);
	}

	private boolean onMinions() {
		return subTabs.selected() == subTabs.size() - 1;
	}

	private CollectionsData.@Nullable Category category() {
		// Index 0 is the board and the Minions tab lies one past the last category, so both give
		// null. With 5 categories, selected 6 gives index 5, which is out of range.
		int index = subTabs.selected() - 1;
		return index >= 0 && index < data.categories.size() ? data.categories.get(index) : null;
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta,
			int x, int y, int width, int height) {
		// Called every frame before anything is drawn.
		CollectionRewards.prepare();
		subTabs.render(graphics, x, y, height, mouseX, mouseY);
		// Content starts to the right of the sub-tab rail.
		x += 22 + 4;
		// Width shrinks by the same amount x moved, so the content's right edge stays where it
		// was.
		width -= 22 + 4;

		// A sub-tab change resets the list scroll and closes any popup; the board scroll is kept,
		// so the board returns to where it was.
		if (shownCategory != subTabs.selected()) {
			shownCategory = subTabs.selected();
			listScroll.reset();
			popup = null;
		}

		// Cleared before any branch, so on Minions or popup frames the list stays empty and a
		// click can never open a tile that is no longer on screen.
		hits.clear();

		if (onMinions()) {
			// MinionsView adds tooltips to this list; only the first one is shown.
			List<List<Component>> tooltip = new ArrayList<>();
			minions.render(graphics, mouseX, mouseY, x, y, width, height, tooltip);
			if (!tooltip.isEmpty()) {
				PvKit.tooltip(graphics, tooltip.getFirst(), mouseX, mouseY);
			}
			return;
		}

		// A name resolved since the last frame makes every cached tooltip stale, because co-op
		// lines may now show a name in place of a uuid prefix.
		if (tooltipsVersion != namesVersion.get()) {
			tooltips.clear();
			tooltipsVersion = namesVersion.get();
		}

		// An open popup replaces the board or category view entirely for this frame.
		if (popup != null) {
			List<Component> tooltip = popup.render(graphics, mouseX, mouseY, x, y, width, height);
			if (tooltip != null)
				PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
			return;
		}

		// A null category means the "All collections" tab, which draws the board.
		CollectionsData.Category category = category();
		List<Component> tooltip = category == null
				? board(graphics, mouseX, mouseY, x, y, width, height)
				: category(graphics, category, mouseX, mouseY, x, y, width, height);
		if (tooltip != null)
			PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
	}

	/**
	 * One category: a header card with icon, title, percentage, progress bar
	 * and tier counts, above a scrollable grid of up to three columns of entry
	 * cards.
	 */
	private @Nullable List<Component> category(GuiGraphicsExtractor graphics, CollectionsData.Category category,
			int mouseX, int mouseY, int x, int y, int width, int height) {
		Font font = PvKit.font();
		List<Component> tooltip = null;

		PvKit.card(graphics, x, y, width, HEADER);
		PvKit.iconWell(graphics, category.icon(), x + 4, y + 4, 16);

		int textX = x + 28;
		int right = x + width - 5;
		// At least 1 so a category with no tiers gives 0 in place of a division by zero.
		int max = Math.max(1, category.maxTiers());
		// Needs a non-empty list, or an empty category would count as fully maxed since 0 == 0.
		boolean maxed = !category.entries().isEmpty() && category.maxed() == category.entries().size();
		boolean empty = category.entries().isEmpty();

		String percent = empty ? "–" : PvKit.percent((double) category.tiers() / max);
		PvKit.textRight(graphics, percent, right, y + 5, empty ? 0xFFA3ACB9 : maxed ? PvKit.maxedColor() : 0xFFFFC857);
		PvKit.text(graphics, PvKit.fit(category.name() + (category.id().equals("BOSS") ? "" : " Collections"),
				right - font.width(percent) - 6 - textX), textX, y + 5, 0xFFE6EAF0);

		// A third of the text area, kept between 40 and 90. Width 300 gives 272 / 3 = 90, and
		// width 150 gives 122 / 3 = 40.
		int barWidth = Math.clamp((width - 28) / 3, 40, 90);
		PvKit.bar(graphics, textX, y + 18, barWidth, 4, (double) category.tiers() / max, maxed);

		String detail = empty ? "No collections"
				: category.maxed() + "/" + category.entries().size() + " maxed · "
				+ category.tiers() + "/" + category.maxTiers() + " tiers";
		// The tier summary fills the space right of the bar and is fitted to whatever width is
		// left.
		graphics.text(font, PvKit.fit(detail, right - (textX + barWidth + 4)), textX + barWidth + 4, y + 16, 0xFFA3ACB9, false);

		// The header tooltip can still be replaced below by a hovered card, since the last
		// assignment wins.
		if (PvKit.hovered(mouseX, mouseY, x, y, width, HEADER))
			tooltip = categoryTooltip(category);

		int listY = y + HEADER + BOARD_GAP;
		int listHeight = height - HEADER - BOARD_GAP;
		PvKit.card(graphics, x, listY, width, listHeight);

		if (category.entries().isEmpty()) {
			notice(graphics, data.missing != null ? data.missing : "No collections in this category", x, listY, width, listHeight);
			return tooltip;
		}

		int innerX = x + 3;
		int innerY = listY + 3;
		int innerWidth = width - 6;
		int innerHeight = listHeight - 6;
		// One column per 150px after 5px are set aside, capped at 3 columns. An inner width of 400
		// gives 395 / 150 = 2 columns.
		int columns = Math.max(1, Math.min(3, (innerWidth - 5) / 150));
		// Rounds up, so 7 entries in 2 columns need 4 rows.
		int rows = (category.entries().size() + columns - 1) / columns;
		// Content height has no gap after the last row, so 4 rows give 4 * 26 - 2 = 102. The value
		// returned is subtracted from the top as the scroll offset.
		int scrolledY = innerY - listScroll.update(innerX, innerY, innerWidth, innerHeight,
				rows * (CARD_HEIGHT + CARD_GAP) - CARD_GAP);
		// The 5px scrollbar lane can only be reserved after update(), which is what decides
		// whether the list scrolls.
		innerWidth -= listScroll.scrollable() ? 5 : 0;
		int cardWidth = (innerWidth - (columns - 1) * CARD_GAP) / columns;

		// Clips the cards to the list interior so rows that are scrolled part way out are cut off.
		graphics.enableScissor(x + 1, innerY, x + width - 1, innerY + innerHeight);

		for (int index = 0; index < category.entries().size(); index++) {
			CollectionsData.Entry entry = category.entries().get(index);
			int cardX = innerX + (index % columns) * (cardWidth + CARD_GAP);
			int cardY = scrolledY + (index / columns) * (CARD_HEIGHT + CARD_GAP);
			// Cards that are entirely outside the viewport are skipped and not added to hits, so
			// they cannot be clicked.
			if (cardY + CARD_HEIGHT < innerY || cardY > innerY + innerHeight)
				continue;

			// Hover also needs the pointer inside the scroll viewport, so the clipped-off part of
			// a partly visible card does not react.
			boolean hovered = listScroll.inView(mouseX, mouseY)
					&& PvKit.hovered(mouseX, mouseY, cardX, cardY, cardWidth, CARD_HEIGHT);
			card(graphics, entry, cardX, cardY, cardWidth, hovered);
			hits.add(new Hit(cardX, cardY, cardWidth, CARD_HEIGHT, entry));
			if (hovered)
				tooltip = entryTooltip(entry);
		}

		graphics.disableScissor();
		listScroll.drawBar(graphics);
		return tooltip;
	}

	private void card(GuiGraphicsExtractor graphics, CollectionsData.Entry entry, int x, int y, int width, boolean hovered) {
		Font font = PvKit.font();
		SkyMeUi.roundedFill(graphics, x, y, width, CARD_HEIGHT, hovered ? 0xFF232A33 : WELL);
		if (hovered)
			graphics.outline(x, y, width, CARD_HEIGHT, SkyMeUi.ACCENT);

		graphics.item(PvKit.renderable(icon(entry)), x + 3, y + 4);

		// The label is the tier alone when the entry has no tiers; otherwise it is tier and max
		// tier joined by a slash, both passed through TierPopup.roman.
		String tier = TierPopup.roman(entry.tier) + (entry.maxTier() > 0 ? "/" + TierPopup.roman(entry.maxTier()) : "");
		// Maxed entries use the maxed colour, tier 0 is grey and anything in between is yellow.
		int tierColor = entry.maxed() ? PvKit.maxedColor() : entry.tier == 0 ? 0xFFA3ACB9 : 0xFFFFC857;
		int tierWidth = font.width(tier);
		graphics.text(font, tier, x + width - 4 - tierWidth, y + 3, tierColor, true);
		// The name gets what is left after the 22px icon column, the tier label and an 8px margin.
		graphics.text(font, PvKit.fit(entry.name, width - 22 - tierWidth - 8), x + 22, y + 3, 0xFFE6EAF0, true);

		String amount = PvKit.compact(entry.total);
		graphics.text(font, amount, x + CARD_HEIGHT - 2, y + 13, 0xFFA3ACB9, false);
		int barX = x + CARD_HEIGHT - 2 + font.width(amount) + 4;
		int barWidth = x + width - 4 - barX;
		// The progress bar fills the space after the amount and is left out when that space is 8px
		// or less.
		if (barWidth > 8)
			PvKit.bar(graphics, barX, y + 15, barWidth, 4, entry.nextFill(), entry.maxed());
	}

	/**
	 * Every non-empty category as a block: a label strip on the left and a grid
	 * of item tiles on the right. Tries tile sizes 20, 18 and 17 until the whole
	 * board fits; otherwise it scrolls with 17px tiles.
	 */
	private @Nullable List<Component> board(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y,
			int width, int height) {
		Font font = PvKit.font();
		List<Component> tooltip = null;
		PvKit.card(graphics, x, y, width, height);

		String title = "All collections";
		String progress = data.maxed() + "/" + data.count() + " maxed";
		PvKit.text(graphics, PvKit.fit(title, width - 14 - font.width(progress)), x + 5, y + 4, 0xFFE6EAF0);
		graphics.text(font, progress, x + width - 5 - font.width(progress), y + 4, 0xFFA3ACB9, false);

		// Empty categories get no block; if all of them are empty, only the title line is drawn
		// and nothing is clickable.
		List<CollectionsData.Category> categories = data.categories.stream().filter(c -> !c.entries().isEmpty()).toList();
		if (categories.isEmpty())
			return null;

		int innerX = x + 4;
		int innerY = y + 15;
		int innerWidth = width - 8;
		int innerHeight = height - 15 - 3;

		int widest = 0;
		for (CollectionsData.Category category : categories)
			widest = Math.max(widest, font.width(category.name()));

		// Widest name plus 8px padding and 16px for the icon, kept between 50 and a third of the
		// inner width. A widest name of 60 gives 84, and an inner width of 300 caps it at 100, so
		// 84 is used.
		int labelWidth = Math.clamp(widest + 8 + 16, 50, Math.max(50, innerWidth / 3));
		int cellSize = 17;
		int columns = 1;
		boolean fit = false;
		// Tries cell sizes from largest to smallest and takes the first whose column count lets
		// every block fit without scrolling.
		for (int candidate : new int[] {20, 18, 17}) {
			columns = Math.max(1, (innerWidth - labelWidth) / candidate);
			if (boardHeight(categories, columns, candidate) <= innerHeight) {
				cellSize = candidate;
				fit = true;
				break;
			}
		}
		if (!fit) {
			// No size fit, so 17px cells are used and 5px are set aside for the scrollbar, which
			// can take one column away.
			columns = Math.max(1, (innerWidth - labelWidth - 5) / cellSize);
		}

		// The scroll viewport is a little wider than the grid so that its bar sits inside the card
		// edge.
		int scrolledY = innerY - boardScroll.update(x + 2, innerY, width - 4, innerHeight, boardHeight(categories, columns, cellSize));

		// Worked out once, so hovering anything on the board needs the pointer inside the scroll
		// viewport.
		boolean inList = boardScroll.inView(mouseX, mouseY);
		graphics.enableScissor(x + 1, innerY, x + width - 1, innerY + innerHeight);
		int cursor = scrolledY;
		for (CollectionsData.Category category : categories) {
			int blockHeight = blockHeight(category, columns, cellSize);
			// Blocks entirely outside the viewport are not drawn, but the cursor still moves past
			// them below.
			if (cursor + blockHeight >= innerY && cursor <= innerY + innerHeight) {
				boolean complete = category.maxed() == category.entries().size();

				SkyMeUi.roundedFill(graphics, innerX, cursor, labelWidth - 3, blockHeight - 1, HEADER_STRIP);
				SkyMeUi.roundedFill(graphics, innerX + 2, cursor + 2, 14, 14, ICON_WELL);
				PvKit.icon(graphics, category.icon(), innerX + 3, cursor + 3, 12);

				int labelTextWidth = labelWidth - LABEL_CELL - 1;
				graphics.text(font, PvKit.fit(category.name(), labelTextWidth), innerX + LABEL_CELL - 4, cursor + 3, 0xFFE6EAF0, true);

				String detail = category.maxed() + "/" + category.entries().size();
				// " maxed" is added only when it fits next to the count; otherwise just the count
				// is shown.
				if (font.width(detail + " maxed") <= labelTextWidth)
					detail += " maxed";
				graphics.text(font, PvKit.fit(detail, labelTextWidth), innerX + LABEL_CELL - 4, cursor + 3 + 10,
						complete ? PvKit.maxedColor() : 0xFFA3ACB9, false);

				if (inList && PvKit.hovered(mouseX, mouseY, innerX, cursor, labelWidth - 3, blockHeight))
					tooltip = categoryTooltip(category);

				int gridX = innerX + labelWidth;
				for (int index = 0; index < category.entries().size(); index++) {
					CollectionsData.Entry entry = category.entries().get(index);
					int tileX = gridX + (index % columns) * cellSize;
					int tileY = cursor + (index / columns) * cellSize;
					if (tileY + cellSize < innerY || tileY > innerY + innerHeight)
						continue;

					// Tiles are one pixel smaller than the cell, which leaves a 1px gap between
					// them.
					boolean hovered = inList && PvKit.hovered(mouseX, mouseY, tileX, tileY, cellSize - 1, cellSize - 1);
					SkyMeUi.roundedFill(graphics, tileX, tileY, cellSize - 1, cellSize - 1, hovered ? 0xFF2C3440 : WELL);
					int itemSize = 16;
					// Centres the 16px item in the tile: a 20px cell gives (19 - 16) / 2 = 1, and
					// a 17px cell gives 0.
					int offset = (cellSize - 1 - itemSize) / 2;
					ItemStack icon = icon(entry);
					graphics.item(PvKit.renderable(icon), tileX + offset, tileY + offset);

					// Untiered collections are dimmed.
					if (entry.tier == 0) {
						// Drawn after the item so it covers it, but before the decorations so the
						// tier number stays bright.
						graphics.fill(tileX, tileY, tileX + cellSize - 1, tileY + cellSize - 1, TILE_DIM);
					}

					// The tier is drawn as the stack's count text, with a § formatting code
					// choosing gold for maxed entries and white for the rest.
					graphics.itemDecorations(font, icon, tileX + offset, tileY + offset,
							(entry.maxed() ? "§6" : "§f") + entry.tier);

					if (hovered) {
						graphics.outline(tileX, tileY, cellSize - 1, cellSize - 1, SkyMeUi.ACCENT);
						tooltip = entryTooltip(entry);
					}

					hits.add(new Hit(tileX, tileY, cellSize - 1, cellSize - 1, entry));
				}
			}

			// Moves on for every category, drawn or not, so each block's position depends only on
			// the blocks above it.
			cursor += blockHeight + BOARD_GAP;
		}
		graphics.disableScissor();
		boardScroll.drawBar(graphics);
		return tooltip;
	}

	private static int blockHeight(CollectionsData.Category category, int columns, int cellSize) {
		// Rows times cell size, never less than LABEL_CELL. With 17px cells and 8 columns, 10
		// entries make 2 rows for 34px, while 3 entries make 1 row of 17px, raised to 23.
		return Math.max(LABEL_CELL, ((category.entries().size() + columns - 1) / columns) * cellSize);
	}

	private static int boardHeight(List<CollectionsData.Category> categories, int columns, int cellSize) {
		int total = 0;
		for (CollectionsData.Category category : categories)
			total += blockHeight(category, columns, cellSize);
		// Adds the gaps between blocks but none after the last; callers pass a non-empty list.
		return total + (categories.size() - 1) * BOARD_GAP;
	}

	private List<Component> categoryTooltip(CollectionsData.Category category) {
		List<Component> lines = new ArrayList<>();
		// The BOSS title reads " collections" because its name is not followed by the word
		// Collections as the others are.
		lines.add(Component.literal(category.name() + (category.id().equals("BOSS") ? " collections" : " Collections")).withStyle(ChatFormatting.GREEN));
		if (category.entries().isEmpty()) {
			lines.add(Component.literal(data.missing != null ? data.missing : "No collections in this category").withStyle(ChatFormatting.GRAY));
			return lines;
		}

		lines.add(pair("Maxed ", category.maxed() + " / " + category.entries().size()));
		lines.add(pair("Tiers ", category.tiers() + " / " + category.maxTiers()));
		// Uses at least 1 as the divisor, as the header does, so a category with no tiers shows
		// 0%.
		lines.add(pair("Progress ", PvKit.percent((double) category.tiers() / Math.max(1, category.maxTiers()))));
		if (category.id().equals("BOSS")) {
			lines.add(Component.literal("This player's own completions (not shared with the co-op)").withStyle(ChatFormatting.DARK_GRAY));
		}
		return lines;
	}

	private List<Component> entryTooltip(CollectionsData.Entry entry) {
		// The first tooltip asked for a non-boss co-op entry starts the name lookups; the tooltip
		// built now shows uuid prefixes until names arrive.
		if (data.coop && !entry.boss)
			requestNames();
		return tooltips.computeIfAbsent(entry, this::buildTooltip);
	}

	/**
	 * Builds an entry's tooltip: amounts, tier progress and, for co-op
	 * collections, each member's contribution and share.
	 */
	private List<Component> buildTooltip(CollectionsData.Entry entry) {
		List<Component> lines = new ArrayList<>();
		lines.add(Component.literal(entry.name).withStyle(entry.maxed() ? ChatFormatting.GOLD : ChatFormatting.YELLOW));

		// Upper-cases the first letter of the category id and lower-cases the rest, so "FARMING"
		// becomes "Farming".
		String kind = entry.category.charAt(0) + entry.category.substring(1).toLowerCase(Locale.ROOT);
		lines.add(Component.literal(entry.boss ? "Boss collection · this player only" : kind + " collection")
				.withStyle(ChatFormatting.DARK_GRAY));
		lines.add(Component.empty());

		if (entry.boss) {
			lines.add(pair("Completions ", PvKit.full(entry.total)));
			for (String detail : entry.bossDetail)
				lines.add(Component.literal("  " + detail).withStyle(ChatFormatting.DARK_GRAY));
		} else {
			lines.add(pair(data.coop ? "Co-op total " : "Collected ", PvKit.full(entry.total)));
			if (data.coop)
				lines.add(Component.literal("You ").withStyle(ChatFormatting.GRAY)
						.append(Component.literal(PvKit.full(entry.personal)).withStyle(ChatFormatting.AQUA)));
		}

		lines.add(Component.empty());
		// Entries with no tiers get a single line in place of tier progress.
		if (entry.maxTier() == 0) {
			lines.add(Component.literal("No tiers").withStyle(ChatFormatting.DARK_GRAY));
		} else {
			lines.add(Component.literal("Tier ").withStyle(ChatFormatting.GRAY)
					.append(Component.literal(TierPopup.roman(entry.tier) + " / " + TierPopup.roman(entry.maxTier())
							+ " (" + entry.tier + "/" + entry.maxTier() + ")").withStyle(entry.maxed() ? ChatFormatting.GOLD
							: entry.tier > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)));

			if (entry.maxed()) {
				lines.add(Component.literal("Maxed").withStyle(ChatFormatting.GOLD));
				if (entry.legacyTier > 0)
					lines.add(Component.literal("Old tier " + TierPopup.roman(entry.legacyTier) + " from before the " + entry.maxTier() + "-tier rework")
							.withStyle(ChatFormatting.DARK_GRAY));
			} else {
				long next = entry.nextAmount();
				lines.add(Component.literal("Next ").withStyle(ChatFormatting.GRAY)
						.append(Component.literal(PvKit.full(entry.total) + " / " + PvKit.full(next)).withStyle(ChatFormatting.WHITE))
						.append(Component.literal(" (" + PvKit.percent(entry.nextFill()) + ")").withStyle(ChatFormatting.GREEN)));
				// Clamped at 0 so a total already past the next threshold never shows a negative
				// amount.
				lines.add(pair("Left to tier " + TierPopup.roman(entry.tier + 1) + " ", PvKit.full(Math.max(0L, next - entry.total))));

				long ultimate = entry.tiers[entry.tiers.length - 1];
				// The "Max" line appears only when the last threshold is beyond the next one, that
				// is, when more than one tier is still to go.
				if (ultimate > next) {
					lines.add(Component.literal("Max ").withStyle(ChatFormatting.GRAY)
							.append(Component.literal(PvKit.full(entry.total) + " / " + PvKit.full(ultimate)).withStyle(ChatFormatting.WHITE))
							.append(Component.literal(" (" + PvKit.percent(entry.maxFill()) + ")").withStyle(ChatFormatting.LIGHT_PURPLE)));
				}
			}

			// Shown when the tier comes from the unlocked list rather than the amount, and only
			// when that tier is within the entry's range.
			if (entry.unlockedTier > entry.amountTier && entry.unlockedTier <= entry.maxTier()) {
				lines.add(Component.literal("Tier from Hypixel's unlocked list (the amount alone is tier " + entry.amountTier + ")")
						.withStyle(ChatFormatting.DARK_GRAY));
			}
		}

		if (data.coop && !entry.boss) {
			lines.add(Component.empty());
			lines.add(Component.literal("Co-op members").withStyle(ChatFormatting.GRAY));
			for (CollectionsData.Share share : entry.shares) {
				// The viewed player is shown by playerName, and other members by their resolved
				// name or, until one arrives, the first 8 characters of their uuid.
				String who = share.viewed() ? playerName : names.getOrDefault(share.uuid(), share.uuid().substring(0, Math.min(8, share.uuid().length())));
				MutableComponent line = Component.literal("  " + who + (share.left() ? " (left)" : "") + " ")
						.withStyle(share.viewed() ? ChatFormatting.AQUA : ChatFormatting.WHITE)
						.append(Component.literal(PvKit.full(share.amount())).withStyle(share.viewed() ? ChatFormatting.AQUA : ChatFormatting.GOLD));
				// Shares are shown as a percentage only when the total is above 0, which avoids
				// dividing by zero.
				if (entry.total > 0)
					line.append(Component.literal(" " + PvKit.percent((double) share.amount() / entry.total)).withStyle(ChatFormatting.DARK_GRAY));
				lines.add(line);
			}
		}

		lines.add(Component.empty());
		lines.add(Component.literal("Click for its tiers and rewards").withStyle(ChatFormatting.DARK_GRAY));
		return lines;
	}

	/**
	 * Resolves co-op member names once through the client's player skin cache;
	 * each resolved name bumps the version so cached tooltips are rebuilt.
	 */
	private void requestNames() {
		// The flag is set before any lookup starts, so lookups run once per tab and a failed one
		// is never retried.
		if (namesRequested)
			return;
		namesRequested = true;

		for (String uuid : data.memberUuids) {
			// The viewed player is skipped because buildTooltip shows playerName for that share.
			if (uuid.equals(data.viewedUuid))
				continue;
			try {
				PlayerSkinRenderCache cache = Minecraft.getInstance().playerSkinRenderCache();
				// The callback runs when the lookup completes, possibly frames later, so it writes
				// only to the concurrent map and the atomic counter.
				cache.lookup(ResolvableProfile.createUnresolved(UndashedUuid.fromString(uuid)))
						.thenAccept(optional -> optional.ifPresent(info -> {
							String name = info.gameProfile().name();
							// Empty or blank names are dropped, so the uuid prefix stays in place.
							if (name != null && !name.isBlank()) {
								names.put(uuid, name);
								namesVersion.incrementAndGet();
							}
						}));
			} catch (Exception ignored) {
			}
		}
	}

	private static ItemStack icon(CollectionsData.Entry entry) {
		// Entries without a known icon show a barrier item.
		return CollIcons.item(entry.iconId, Items.BARRIER);
	}

	/**
	 * Draws its own card and then centres the wrapped text vertically and horizontally inside it.
	 */
	static void notice(GuiGraphicsExtractor graphics, String text, int x, int y, int width, int height) {
		Font font = PvKit.font();
		PvKit.card(graphics, x, y, width, height);
		// Wraps to the card width minus 16px, but never narrower than 20px.
		List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(20, width - 16));
		// Lines are 10px apart, so two lines in a 100px card start at y + 40.
		int textY = y + (height - lines.size() * 10) / 2;
		for (FormattedCharSequence line : lines) {
			graphics.text(font, line, x + (width - font.width(line)) / 2, textY, 0xFFA3ACB9, true);
			textY += 10;
		}
	}

	private static MutableComponent pair(String label, String value) {
		return Component.literal(label).withStyle(ChatFormatting.GRAY)
				.append(Component.literal(value).withStyle(ChatFormatting.WHITE));
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Sub-tab clicks come first and close the popup, so a popup never carries over to another
		// tab.
		if (subTabs.mouseClicked(mouseX, mouseY)) {
			popup = null;
			return true;
		}

		if (onMinions())
			return minions.mouseClicked(mouseX, mouseY);

		if (popup != null) {
			// A one-element array lets the popup report that it closed while still returning
			// whether it handled the click.
			boolean[] closed = {false};
			boolean handled = popup.mouseClicked(mouseX, mouseY, closed);
			if (closed[0])
				popup = null;
			return handled;
		}

		if (button != 0)
			return false;

		// Uses the scroller of the view that was drawn, so clicks on the clipped parts of partly
		// visible tiles are ignored.
		CollScroll scroll = category() == null ? boardScroll : listScroll;
		if (!scroll.inView(mouseX, mouseY))
			return false;

		// Matches against the rectangles from the last frame, which were all drawn inside the
		// viewport checked above.
		for (Hit hit : hits) {
			if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
				popup = new TierPopup(hit.entry(), icon(hit.entry()));
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		// Same routing order as clicks: Minions, then an open popup, then the scroller of the
		// current view.
		if (onMinions())
			return minions.mouseScrolled(mouseX, mouseY, delta);
		if (popup != null)
			return popup.mouseScrolled(mouseX, mouseY, delta);

		return category() == null
				? boardScroll.wheel(mouseX, mouseY, delta)
				: listScroll.wheel(mouseX, mouseY, delta);
	}

	@Override
	public boolean keyPressed(int keyCode, boolean altHeld, boolean inputActive) {
		// Sub-tab keys are checked even while a text input is active, and switching tabs closes
		// the popup.
		if (subTabs.keyPressed(keyCode, altHeld)) {
			popup = null;
			return true;
		}
		if (inputActive)
			return false;

		if (onMinions())
			return minions.keyPressed(keyCode);

		if (popup != null) {
			// These two key codes close the popup; every other key is passed to it.
			if (keyCode == 256 || keyCode == 259) {
				popup = null;
				return true;
			}
			return popup.keyPressed(keyCode);
		}

		CollScroll scroll = category() == null ? boardScroll : listScroll;
		// With no popup open, keys go to the scroller of the visible view.
		return scroll.key(keyCode);
	}

	@Override
	public @Nullable String summary() {
		// Adds tiers over every category, empty ones included, and then appends the minion count
		// and the total of base and bonus slots.
		int tiers = 0;
		int maxTiers = 0;
		for (CollectionsData.Category category : data.categories) {
			tiers += category.tiers();
			maxTiers += category.maxTiers();
		}
		return "Collections " + data.maxed() + "/" + data.count() + " maxed · " + tiers + "/" + maxTiers
				+ " tiers · " + minionData.unique + " unique minions, " + (minionData.slots() + minionData.bonusSlots) + " slots";
	}

	@Override
	public @Nullable String missingData() {
		// Each sub-tab reports its own gap: Minions has its own message, and BOSS never reports
		// data.missing.
		if (onMinions())
			return minionData.hasData ? null : "No crafted minions in the API for this profile";

		CollectionsData.Category category = category();
		if (category != null && category.id().equals("BOSS"))
			return null;

		return data.missing;
	}

	public List<String> textsForTesting() {
		List<String> out = new ArrayList<>();
		out.add(subTabs.selectedName());
		if (data.missing != null)
			out.add(data.missing);

		CollectionsData.Category category = category();
		// On the board tab this lists every entry through data.all(); on a category tab it lists
		// only that category's entries.
		List<CollectionsData.Entry> entries = category != null ? category.entries() : data.all();
		out.add(data.maxed() + "/" + data.count() + " maxed");
		for (CollectionsData.Entry entry : entries)
			out.add(entry.name + " " + entry.tier + "/" + entry.maxTier() + " " + PvKit.full(entry.total)
					+ (entry.maxed() ? "" : " next " + PvKit.full(entry.nextAmount())));

		if (popup != null)
			out.addAll(popup.texts());

		// Minion texts are always added, whichever tab is selected.
		out.addAll(minions.texts());
		return out;
	}

	/** Opens the tier popup of the first entry whose name matches, ignoring case. */
	public boolean openPopupForTesting(String name) {
		// Entries are searched in data.all() order, so the first name match wins.
		for (CollectionsData.Entry entry : data.all()) {
			if (entry.name.equalsIgnoreCase(name)) {
				popup = new TierPopup(entry, icon(entry));
				// Marks the current tab as already shown, so the next render does not see a change
				// and close the popup that was just opened.
				shownCategory = subTabs.selected();
				return true;
			}
		}
		return false;
	}
}
