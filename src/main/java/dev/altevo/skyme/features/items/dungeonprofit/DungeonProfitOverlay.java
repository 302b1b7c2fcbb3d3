/*
 * Builds and draws a text panel beside dungeon reward chests and Croesus run menus. init hooks
 * every container screen as it opens. On each tick the hook clears the cached lines, and on each
 * frame panelArea and lines rebuild them before the panel is filled and written line by line.
 * lines picks one of two sources: a Croesus scan, gated by SCAN_LOCK so chest heads are read again
 * only when the menu or cursor changes, or the chest calculator's priced items. The cached lines
 * and the screen they belong to are shared static state that markDirty clears.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A panel left of a reward chest or Croesus run menu listing each drop's value (or each chest's
 * profit) and the total.
 */
public final class DungeonProfitOverlay {
	private static final int PADDING = 4;
	/**
	 * The lines last built, or null when none are cached or the last build gave nothing to show.
	 */
	private static @Nullable List<Component> lines;
	/**
	 * The screen that lines was built for, compared by identity, so lines from a closed screen are
	 * never reused for a new one.
	 */
	private static @Nullable Screen linesFor;
	/** Keeps a Croesus run menu's chest list from being read again until it changes. */
	private static final CroesusScanLock SCAN_LOCK = new CroesusScanLock();
	/**
	 * The last Croesus scan's lines, reused on every rebuild while SCAN_LOCK reports no change.
	 */
	private static List<Component> croesusLines = List.of();

	private DungeonProfitOverlay() {
	}

	public static void init() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			if (!(screen instanceof AbstractContainerScreen<?>)) return;
			markDirty();
			// A newly opened menu is scanned afresh, even if its items match the previous menu's
			// items.
			SCAN_LOCK.reset();
			// Items arrive after the screen opens and prices change, so the lines are rebuilt each tick.
			ScreenEvents.afterTick(screen).register(ignored -> markDirty());
			ScreenEvents.afterExtract(screen).register((ignored, graphics, mouseX, mouseY, delta) -> {
				// panelArea and lines share the cache, so the second call returns the lines the
				// first one just built.
				ScreenRectangle area = panelArea(screen);
				List<Component> shown = lines(screen);
				if (area == null || shown == null) return;
				graphics.fill(area.left(), area.top(), area.left() + area.width(), area.top() + area.height(), 0xC0101010);
				int y = area.top() + PADDING;
				for (Component line : shown) {
					graphics.text(Minecraft.getInstance().font, line, area.left() + PADDING, y, 0xFFFFFFFF, true);
					y += Minecraft.getInstance().font.lineHeight + 1;
				}
			});
		});
	}

	public static void markDirty() {
		lines = null;
		linesFor = null;
	}

	/**
	 * Returns the cached lines when they were built for this screen; otherwise builds them from
	 * the menu title and stores them together with the screen.
	 */
	private static @Nullable List<Component> lines(Screen screen) {
		if (!DungeonProfitPrices.config().sbaDungeonProfitOverlay || !SkyblockState.skyblockFeaturesActive()
				|| !(screen instanceof AbstractContainerScreen<?> container)) return null;
		if (linesFor == screen && lines != null) return lines;
		List<Component> built = new ArrayList<>();
		String title = screen.getTitle().getString();
		if (CroesusProfit.isRunMenu(title)) {
			List<ItemStack> stacks = new ArrayList<>();
			// Every slot of the menu, including the player's inventory, goes into the snapshot the
			// lock compares.
			container.getMenu().slots.forEach(slot -> stacks.add(slot.getItem()));
			ItemStack cursor = container.getMenu().getCarried();
			if (SCAN_LOCK.shouldRescan(stacks, cursor)) {
				List<Component> scanned = new ArrayList<>();
				CroesusProfit.forEachHead(stacks, (head, result) -> scanned.add(Component.literal(head.getHoverName().getString() + ":")
						.withStyle(ChatFormatting.YELLOW).append(DungeonProfitPrices.getProfitText(result.profit(), result.incomplete()))));
				croesusLines = scanned;
				// Records the stacks just scanned and whether the cursor held an item, for the
				// next shouldRescan call to compare against.
				SCAN_LOCK.scanned(stacks, !cursor.isEmpty());
			}
			built.addAll(croesusLines);
		} else if (DungeonChestCalculator.chestType(title) != null && DungeonProfitPrices.config().enableProfitCalculator) {
			DungeonChestCalculator.Result result = DungeonChestCalculator.current(CroesusProfit.options());
			if (result != null) {
				for (DungeonChestCalculator.PricedItem item : result.items()) {
					// Unpriced items show "?" instead of a number.
					built.add(Component.empty().append(item.item().displayName()).append(Component.literal(": "
							+ (item.priced() ? DungeonProfitPrices.formatInteger(item.value()) : "?")).withStyle(ChatFormatting.GRAY)));
				}
				built.add(Component.literal("Profit:").withStyle(ChatFormatting.GOLD)
						.append(DungeonProfitPrices.getProfitText(result.profit(), result.incomplete())));
			}
		}
		// An empty build is stored as null, so no panel is drawn and the cache check above fails
		// on the next call.
		lines = built.isEmpty() ? null : built;
		linesFor = screen;
		return lines;
	}

	/** Where the panel sits on this screen, or null when it shows none. */
	public static @Nullable ScreenRectangle panelArea(Screen screen) {
		List<Component> shown = lines(screen);
		if (shown == null) return null;
		Font font = Minecraft.getInstance().font;
		int width = 0;
		for (Component line : shown) width = Math.max(width, font.width(line));
		width += PADDING * 2;
		// Each line takes the font height plus one pixel, the same step used when drawing; for
		// example, five lines at height 9 with padding 4 give 5 × 10 + 8 = 58.
		int height = shown.size() * (font.lineHeight + 1) + PADDING * 2;
		// The cast relies on the screen implementing ItemsDungeonProfitScreenAccessor; only
		// container screens get here, because lines returns null for any other screen.
		ItemsDungeonProfitScreenAccessor accessor = (ItemsDungeonProfitScreenAccessor) screen;
		// The panel ends four pixels left of the container: a widest line of 100 gives width 108,
		// and a leftPos of 150 puts the panel at 150 − 108 − 4 = 38, clamped to 0 on narrow
		// screens.
		int left = Math.max(0, accessor.skyme$items$dp$getLeftPos() - width - 4);
		return new ScreenRectangle(left, accessor.skyme$items$dp$getTopPos(), width, height);
	}
}
