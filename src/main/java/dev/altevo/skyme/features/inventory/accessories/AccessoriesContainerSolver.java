/*
 * Tracks which accessory bag page is open from the screen title. On each getColors pass, it
 * records the known accessory ids in view under that page, then marks red every visible accessory
 * whose status is DOWNGRADE. start and resume both re-read the title, so page is current before
 * getColors runs on a newly opened or returned-to page. One shared instance serves all bag
 * screens.
 */
package dev.altevo.skyme.features.inventory.accessories;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

/**
 * In the accessory bag, records which accessories each page holds (for the accessories tooltip and
 * helper) and marks the accessories made redundant by a better one of their family.
 */
public final class AccessoriesContainerSolver extends SimpleContainerSolver {
	/** "Accessory Bag" or "Accessory Bag (2/5)". */
	public static final Pattern ACCESSORY_BAG_TITLE = Pattern.compile("^Accessory Bag(?: \\((?<page>\\d+)/\\d+\\))?$");
	public static final AccessoriesContainerSolver INSTANCE = new AccessoriesContainerSolver();

	/**
	 * Page number taken from the title; it stays 1 until start has run.
	 */
	private int page = 1;

	private AccessoriesContainerSolver() {
		super(ACCESSORY_BAG_TITLE);
	}

	@Override
	public boolean isEnabled() {
		return SkyMeConfigManager.get().items.tooltips.accessoriesHelper && InventoryFeatures.onSkyblock();
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		Matcher matcher = ACCESSORY_BAG_TITLE.matcher(screen.getTitle().getString());
		// A title without the "(n/m)" part counts as page 1; e.g. "Accessory Bag (3/5)" gives 3.
		page = matcher.matches() && matcher.group("page") != null ? Integer.parseInt(matcher.group("page")) : 1;
	}

	@Override
	public void resume(AbstractContainerScreen<?> screen) {
		start(screen);
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<String> ids = new ArrayList<>();
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			String id = ItemsItemUtils.getItemId(entry.getValue());
			// Items with no id, or with an id absent from the accessory data, are ignored.
			if (id.isEmpty() || !AccessoriesHelper.ACCESSORY_DATA.containsKey(id)) continue;
			ids.add(id);
		}
		// Skipped when no known accessory is in view, so recordCollected is never called with an
		// empty list; recording happens before the status checks below.
		if (!ids.isEmpty()) AccessoriesHelper.recordCollected(page, ids);
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			String id = ItemsItemUtils.getItemId(entry.getValue());
			// Checking ids first means empty or unknown ids never reach the status lookup.
			if (ids.contains(id) && AccessoriesHelper.status(id) == AccessoriesHelper.Status.DOWNGRADE) {
				highlights.add(ColorHighlight.red(entry.getIntKey()));
			}
		}
		return highlights;
	}
}
