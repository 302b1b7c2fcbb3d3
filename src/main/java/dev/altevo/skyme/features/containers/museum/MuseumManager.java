/*
 * Adds a side panel to container screens whose title names a museum category. After a screen
 * initializes, init moves the container's left edge so that the menu and the 160-pixel panel are
 * centered together, then attaches a MuseumManager widget to the menu's right. The widget builds
 * its list once, when it is constructed. It takes every priced id in the matching category that is
 * not already donated and has a lowest BIN, sorts them by price and keeps the first nine.
 * Rendering draws those rows, and a click turns its y position into a row index and sends an
 * auction search for that row's name.
 */
package dev.altevo.skyme.features.containers.museum;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.items.tooltip.MuseumDonations;
import dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Beside a museum category menu, lists the cheapest items of that category the profile has not
 * donated yet, with their lowest BIN; clicking one searches the auction house for it. The menu is
 * moved left to make room.
 */
public final class MuseumManager extends AbstractWidget {
	private static final int WIDTH = 160;
	/**
	 * Each row is 18 pixels: a 16-pixel item icon beside two text lines drawn 8 pixels apart.
	 */
	private static final int ROW = 18;
	private static final int ROWS = 9;

	private final String category;
	/**
	 * Only refresh replaces this list, and refresh is private and called only from the
	 * constructor, so the list stays fixed for as long as the screen is open.
	 */
	private List<Entry> entries = List.of();

	private MuseumManager(int x, int y, int height, String category) {
		super(x, y, WIDTH, height, Component.literal("Museum"));
		this.category = category;
		refresh();
	}

	public static void init() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			if (!SkyMeConfigManager.get().containers.museumOverlay || !SkyblockState.skyblockFeaturesActive()
					|| !(screen instanceof ContainerScreen container)) return;
			String category = category(screen.getTitle().getString());
			if (category == null) return;
			ContainerScreenPositionAccessor accessor = (ContainerScreenPositionAccessor) container;
			int imageWidth = accessor.skyme$museum$getImageWidth();
			// Example: screen width 480 and image width 176 give (480-176-160-4)/2 = 68. The menu
			// starts at 68, and the panel at 68+176+4 = 248, ending at 408. On narrow screens the
			// left edge is clamped to 0.
			int left = Math.max(0, (screenWidth - imageWidth - WIDTH - 4) / 2);
			accessor.skyme$museum$setLeftPos(left);
			// The height is a 14-pixel header plus 9 × 18 rows, which is 176.
			Screens.getWidgets(screen).add(new MuseumManager(left + imageWidth + 4, accessor.skyme$museum$getTopPos(), 14 + ROWS * ROW, category));
		});
	}

	/** The museum category a menu title names ("Weapons", "Armor Sets", "Rarities"), or null. */
	static @Nullable String category(String title) {
		// Uses a root-locale lowercase and checks in order, so a title matching more than one word
		// takes the first match.
		String lower = title.toLowerCase(Locale.ROOT);
		if (lower.contains("weapons")) return "WEAPONS";
		if (lower.contains("armor")) return "ARMOR_SETS";
		if (lower.contains("rarities")) return "RARITIES";
		return null;
	}

	private void refresh() {
		List<Entry> found = new ArrayList<>();
		for (String id : PriceService.threeDayAverageIds()) {
			String itemCategory = PriceService.museumCategory(id).orElse(null);
			// Spaces become underscores and case is ignored, so a category "Armor Sets" equals
			// ARMOR_SETS.
			if (itemCategory == null || !itemCategory.replace(' ', '_').equalsIgnoreCase(category)) continue;
			if (MuseumDonations.hasItemInMuseum(id)) continue;
			OptionalDouble price = PriceService.lowestBin(id);
			// Items with no lowest BIN are left out, since they can be neither priced nor sorted.
			if (price.isEmpty()) continue;
			String name = SkyblockItemIndex.nameOf(id);
			found.add(new Entry(id, name != null ? name : SkyblockItemIndex.fallbackName(id), price.getAsDouble()));
		}
		found.sort(Comparator.comparingDouble(Entry::price));
		// The list is cut to ROWS after sorting by ascending price. List.copyOf detaches the
		// result from the sublist view of found.
		entries = List.copyOf(found.subList(0, Math.min(ROWS, found.size())));
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		Font font = Minecraft.getInstance().font;
		graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xD0101018);
		graphics.text(font, Component.literal(entries.isEmpty() ? "Nothing left to donate" : "Cheapest not donated"), getX() + 4, getY() + 3, 0xFFFFAA00, false);
		int top = getY() + 14;
		for (Entry entry : entries) {
			ItemStack icon = SkyblockItemIndex.icon(entry.id());
			if (icon != null) graphics.item(icon, getX() + 2, top);
			// Text starts 20 pixels in, so the name is clipped to the remaining width minus 24,
			// which is 136 pixels.
			graphics.text(font, Component.literal(font.plainSubstrByWidth(entry.name(), width - 24)), getX() + 20, top, 0xFFFFFFFF, false);
			// Uses grouping and no decimals, so 1234567.8 becomes "1,234,568 coins".
			graphics.text(font, Component.literal(String.format(Locale.ROOT, "%,.0f coins", entry.price())), getX() + 20, top + 8, 0xFFA6AFBC, false);
			top += ROW;
		}
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		// Rows start 14 pixels below the top. Example: a click 54 pixels below getY() gives
		// (54-14)/18 = 2.2, which truncates to row 2, the third entry.
		int index = (int) ((event.y() - getY() - 14) / ROW);
		// The search command uses the display name, not the item id.
		if (index >= 0 && index < entries.size()) Scheduler.sendCommand("ahs " + entries.get(index).name());
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}

	private record Entry(String id, String name, double price) {
	}
}
