/*
 * Draws a panel just right of a container screen listing the cheapest accessories this profile
 * lacks or could move up to within a family, each with an icon, a name and a price. Candidates
 * come from AccessoriesHelper's data: only MISSING or UPGRADE entries whose origin is not RIFT and
 * that PriceService can price are kept, sorted by ascending price and cut to ROWS. The list is
 * cached in suggestions and rebuilt only on the next draw after dirty is set. Price updates,
 * attaching to a screen and AccessoriesHelper.recordCollected each set dirty.
 */
package dev.altevo.skyme.features.inventory.accessories;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A panel right of the accessory bag listing the cheapest accessories the profile is missing or
 * could upgrade to, with their prices.
 */
public final class AccessoriesHelperWidget {
	/**
	 * Caps how many suggestions are kept, so the panel is at most 14 + 10 * 18 = 194 pixels tall.
	 */
	private static final int ROWS = 10;
	private static final int ROW = 18;
	private static final int WIDTH = 150;
	/** The suggestions, rebuilt when the accessory data or prices change or a bag page's recorded accessories change. */
	private static List<Suggestion> suggestions = List.of();
	/**
	 * Public because AccessoriesHelper.recordCollected sets it when a bag page's recorded ids
	 * change; render clears it right after rebuilding.
	 */
	public static boolean dirty = true;

	private AccessoriesHelperWidget() {
	}

	public static void init() {
		PriceService.onUpdate(() -> dirty = true);
	}

	public static void attachToScreen(ContainerScreen screen) {
		// Forces a rebuild on the first draw, so a screen opened after a profile change does not
		// show the previous list.
		dirty = true;
		ScreenOverlays.register(screen, (ignored, graphics, mouseX, mouseY, delta) -> {
			if (InventoryFeatures.config().accessoriesHelperWidget) render(screen, graphics);
		});
	}

	private static void render(ContainerScreen screen, GuiGraphicsExtractor graphics) {
		if (dirty) {
			suggestions = suggestions();
			dirty = false;
		}
		if (suggestions.isEmpty()) return;
		Font font = Minecraft.getInstance().font;
		InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) screen;
		// Places the panel 4 pixels past the right edge of the container image, aligned with its
		// top.
		int x = accessor.skyme$inventory$getX() + accessor.skyme$inventory$getImageWidth() + 4;
		int y = accessor.skyme$inventory$getY();
		// A 14-pixel header line plus one 18-pixel row per suggestion; three suggestions give 14 +
		// 54 = 68 pixels.
		int height = 14 + suggestions.size() * ROW;
		graphics.fill(x, y, x + WIDTH, y + height, 0xD0101018);
		graphics.text(font, Component.literal("Cheapest to get"), x + 4, y + 3, 0xFFFFAA00, false);
		int top = y + 14;
		for (Suggestion suggestion : suggestions) {
			graphics.item(suggestion.icon(), x + 2, top);
			graphics.text(font, Component.literal(font.plainSubstrByWidth(suggestion.name(), WIDTH - 24)), x + 20, top, 0xFFFFFFFF, false);
			graphics.text(font, Component.literal(InvFormatters.INTEGER_NUMBERS.format(suggestion.price()) + " coins"), x + 20, top + 8, 0xFFA6AFBC, false);
			top += ROW;
		}
	}

	private static List<Suggestion> suggestions() {
		List<Suggestion> list = new ArrayList<>();
		for (AccessoriesHelper.Accessory accessory : AccessoriesHelper.ACCESSORY_DATA.values()) {
			AccessoriesHelper.Status status = AccessoriesHelper.status(accessory.id());
			// COLLECTED, UPGRADABLE and DOWNGRADE entries are skipped: only accessories the
			// profile does not have, or better tiers of a family it already has, are offered.
			if (status != AccessoriesHelper.Status.MISSING && status != AccessoriesHelper.Status.UPGRADE) continue;
			// An accessory with no origin compares as an empty string, so it is kept.
			if (accessory.origin().orElse("").equals("RIFT")) continue;
			OptionalDouble price = PriceService.getItemPrice(accessory.id());
			if (price.isEmpty()) continue;
			list.add(new Suggestion(nameOf(accessory.id()), iconOrBarrier(accessory.id()), price.getAsDouble()));
		}
		list.sort(Comparator.comparingDouble(Suggestion::price));
		// Keeps at most the ROWS cheapest; with 25 priced candidates the first 10 after sorting
		// remain. Fewer candidates are kept whole.
		return List.copyOf(list.subList(0, Math.min(ROWS, list.size())));
	}

	/** The rarity of an item by its id, from its icon's name colour; UNKNOWN when unknown. */
	public static SkyblockItemRarity rarityOf(String id) {
		ItemStack icon = SkyblockItemIndex.icon(id);
		return icon == null ? SkyblockItemRarity.UNKNOWN : SkyblockItemRarity.of(icon);
	}

	/** The item's display name, or a name made from its id. */
	public static String nameOf(String id) {
		String name = SkyblockItemIndex.nameOf(id);
		return name != null ? name : SkyblockItemIndex.fallbackName(id);
	}

	/** The item's icon, or a barrier when the index lacks it. */
	public static ItemStack iconOrBarrier(String id) {
		ItemStack icon = SkyblockItemIndex.icon(id);
		return icon != null ? icon : new ItemStack(Items.BARRIER);
	}

	private record Suggestion(String name, ItemStack icon, double price) {
	}
}
