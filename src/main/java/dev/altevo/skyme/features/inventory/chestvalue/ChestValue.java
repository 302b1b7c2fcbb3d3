/*
 * Adds a draw hook to each newly opened chest-like container screen. The hook sums the prices of
 * the container's items and writes the compact total on the title line. The screen title decides
 * both whether the hook is added and which rows are counted. The config is read on every frame, so
 * a change takes effect without reopening. hideChestNameLabel is the only state shared with the
 * title drawing, and it is reset each time a screen opens.
 */
package dev.altevo.skyme.features.inventory.chestvalue;

import dev.altevo.skyme.config.InventoryConfig;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.ItemsNetworth;
import dev.altevo.skyme.util.price.PriceService;

import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shows the total value of a chest, backpack or ender chest page on its title line. The value is
 * blue while some item has no known price.
 */
public final class ChestValue {
	/**
	 * Matches plain and large chests, backpack pages titled with a slot number, and ender chest
	 * pages such as "Ender Chest (1/9)".
	 */
	private static final Pattern CHEST = Pattern.compile("^(?:Chest|Large Chest|.*Backpack ?\\(Slot #\\d+\\)|Ender Chest \\(\\d+/\\d+\\))$");
	/** Set while the value is drawn over the chest name, so the name is left out. */
	public static boolean hideChestNameLabel = false;

	private ChestValue() {
	}

	public static void init() {
		ScreenEvents.AFTER_INIT.register((client, screen, screenWidth, screenHeight) -> {
			hideChestNameLabel = false;
			if (!(screen instanceof ContainerScreen container) || !CHEST.matcher(screen.getTitle().getString()).matches()) return;
			ScreenEvents.afterExtract(screen).register((ignored, graphics, mouseX, mouseY, delta) -> {
				InventoryConfig.ChestValue config = InventoryFeatures.config().chestValue;
				if (!config.enabled || !InventoryFeatures.onSkyblock()) {
					hideChestNameLabel = false;
					return;
				}
				Component text = text(container, config);
				Font font = Minecraft.getInstance().font;
				InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) container;
				int right = accessor.skyme$inventory$getX() + accessor.skyme$inventory$getImageWidth() - 8;
				// With no room beside the name, the value takes the name's place.
				hideChestNameLabel = font.width(container.getTitle()) + font.width(text) + 8 > accessor.skyme$inventory$getImageWidth() - 16;
				int x = hideChestNameLabel ? accessor.skyme$inventory$getX() + 8 : right - font.width(text);
				graphics.text(font, text, x, accessor.skyme$inventory$getY() + 6, 0xFFFFFFFF, false);
			});
		});
	}

	private static Component text(ContainerScreen screen, InventoryConfig.ChestValue config) {
		List<Slot> slots = screen.getMenu().slots;
		// The last 36 slots are the player's inventory, so a 63-slot menu leaves 27 container
		// slots.
		int size = Math.max(0, slots.size() - 36);
		// Backpack and ender chest pages keep their buttons in the first row.
		int first = screen.getTitle().getString().startsWith("Chest") || screen.getTitle().getString().startsWith("Large Chest") ? 0 : 9;
		double total = 0;
		boolean incomplete = false;
		for (int i = first; i < size; i++) {
			ItemStack stack = slots.get(i).getItem();
			if (stack.isEmpty()) continue;
			double value = value(stack, config.useNpcPriceOnly);
			// An item priced at 0 adds nothing to the total but switches it to the incomplete
			// colour.
			if (value <= 0) incomplete = true;
			total += value;
		}
		return Component.literal(compact(total)).withStyle(incomplete ? config.incompleteColor : config.color);
	}

	private static double value(ItemStack stack, boolean npcOnly) {
		if (npcOnly) {
			String id = ItemsItemUtils.getSkyblockApiId(stack);
			OptionalDouble npc = id.isEmpty() ? OptionalDouble.empty() : PriceService.npcPrice(id);
			// NPC-only mode values a stack at its NPC price times the count, or at 0 when the item
			// has no id or no NPC price.
			return npc.orElse(0) * stack.getCount();
		}
		return ItemsNetworth.getItemNetworth(stack).price();
	}

	/** 1,234 / 12.3k / 4.5M / 1.2B. */
	static String compact(double coins) {
		if (coins < 1_000) return String.format(Locale.ROOT, "%,.0f", coins);
		String[] units = {"k", "M", "B", "T"};
		int unit = -1;
		// Divides by 1000 for each unit step and stops at T, so 12,345 gives 12.3k and 4,500,000
		// gives 4.5M, while larger sums stay in T.
		while (coins >= 1_000 && unit < units.length - 1) {
			coins /= 1_000;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f%s", coins, units[unit]);
	}
}
