package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.core.RouteIcon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Vanilla item visuals for route icon ids. Unknown ids fall back to a compass. */
final class RouteIcons {
	private static final Map<String, ItemStack> STACKS = new HashMap<>();
	private RouteIcons() {}

	/** Cached visual stack. Treat as read-only. */
	static ItemStack stack(String id) {
		// A null id shares one cache entry with the empty id, and both resolve to the compass
		// fallback.
		String key = id == null ? "" : id;
		// Each id's stack is built once and shared by every caller and every frame, so mutating a
		// returned stack changes all later draws of that id.
		return STACKS.computeIfAbsent(key, RouteIcons::build);
	}

	private static ItemStack build(String id) {
		Item item = item(RouteIcon.itemId(id));
		ItemStack stack = new ItemStack(item == null ? Items.COMPASS : item);
		if (RouteIcon.glint(id)) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		return stack;
	}

	/** Real icon item, or null when [id] does not name a registered non-air item. */
	static Item item(String id) {
		// tryParse yields null for malformed text, so a bad id resolves to no item instead of
		// throwing.
		var key = id == null || id.isEmpty() ? null : Identifier.tryParse(id);
		if (key == null) return null;
		Item it = BuiltInRegistries.ITEM.getOptional(key).orElse(null);
		// Air counts as no item because an air stack renders nothing.
		return it == null || it == Items.AIR ? null : it;
	}

	static boolean known(String id) { return item(RouteIcon.itemId(id)) != null; }

	/** Every item, grouped by creative category tab in [TAB_ORDER] first, then the rest of the item registry.
	 *  If a world is loaded, tabs are rebuilt against its registries and enabled feature flags; otherwise only
	 *  the registry scan is used. */
	static List<Item> allItems() {
		// Insertion order plus de-duplication keeps tab items first in tab order, and the registry
		// scan only appends items no tab listed.
		LinkedHashSet<Item> items = new LinkedHashSet<>();
		var level = Minecraft.getInstance().level;
		if (level != null) {
			try {
				// Tabs are rebuilt before their display items are read. Any runtime failure keeps
				// the items gathered so far and falls through to the registry scan.
				CreativeModeTabs.tryRebuildTabContents(level.enabledFeatures(), false, level.registryAccess());
				List<CreativeModeTab> tabs = new ArrayList<>();
				for (CreativeModeTab tab : CreativeModeTabs.tabs()) if (tab.getType() == CreativeModeTab.Type.CATEGORY) tabs.add(tab);
				// List.sort is stable, so tabs that share a rank keep their registry order.
				tabs.sort(Comparator.comparingInt(RouteIcons::tabRank));
				for (CreativeModeTab tab : tabs) for (ItemStack stack : tab.getDisplayItems()) items.add(stack.getItem());
			}
			catch (RuntimeException ignored) { }
		}
		for (Item item : BuiltInRegistries.ITEM) items.add(item);
		// Air is removed here because the registry scan always includes it.
		items.remove(Items.AIR);
		return new ArrayList<>(items);
	}

	/** Vanilla category tab paths in display order; unlisted tabs sort after them. */
	private static final List<String> TAB_ORDER = List.of(
		"tools_and_utilities", "ingredients", "natural_blocks", "combat", "food_and_drinks",
		"functional_blocks", "redstone_blocks", "colored_blocks", "building_blocks", "spawn_eggs");

	private static int tabRank(CreativeModeTab tab) {
		var key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
		int at = key == null ? -1 : TAB_ORDER.indexOf(key.getPath());
		// Tabs with no key or an unlisted path all rank TAB_ORDER.size(), after every listed tab.
		return at < 0 ? TAB_ORDER.size() : at;
	}

	/** The namespaced registry id for [item]. */
	static String id(Item item) {
		return BuiltInRegistries.ITEM.getKey(item).toString();
	}

	/** Draws [id] at [x],[y] as a [size] px square, scaling the 16 px item when [size] differs. */
	static void draw(GuiGraphicsExtractor extractor, String id, int x, int y, int size) {
		var stack = stack(id);
		// 16 px is the native item size, so no transform is needed.
		if (size == 16) { extractor.fakeItem(stack, x, y); return; }
		var pose = extractor.pose();
		pose.pushMatrix();
		// Translating before scaling keeps x and y in unscaled pixels. For example, size 32 scales
		// the item by 2.
		pose.translate(x, y);
		pose.scale(size / 16f, size / 16f);
		extractor.fakeItem(stack, 0, 0);
		pose.popMatrix();
	}

	/** The slot frame: a translucent dark panel with a darker top-left rim and a faint light bottom-right rim. */
	static void slot(GuiGraphicsExtractor extractor, int x, int y, int size) {
		extractor.fill(x, y, x + size, y + size, 0x50000000);
		extractor.fill(x, y, x + size, y + 1, 0x70000000);
		extractor.fill(x, y + 1, x + 1, y + size, 0x70000000);
		extractor.fill(x + 1, y + size - 1, x + size, y + size, 0x14FFFFFF);
		extractor.fill(x + size - 1, y + 1, x + size, y + size - 1, 0x14FFFFFF);
	}

	/** A slot frame around [id] drawn at [iconSize], centered inside a [slotSize] box anchored at [x],[y]. */
	static void slotted(GuiGraphicsExtractor extractor, String id, int x, int y, int slotSize, int iconSize) {
		slot(extractor, x, y, slotSize);
		// For example, slot 20 with icon 16 gives inset 2. An odd difference rounds down, leaving
		// the extra pixel at the right and bottom.
		int inset = (slotSize - iconSize) / 2;
		draw(extractor, id, x + inset, y + inset, iconSize);
	}
}
