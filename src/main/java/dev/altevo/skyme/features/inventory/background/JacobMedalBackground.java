/*
 * Colours item backgrounds in contest menus by the medal named in each item's lore. onScreenChange
 * decides from the title whether the menu counts, and isEnabled combines that with the config
 * switch. getColorKey turns a stack into an RGB value through a per-stack cache, and extract draws
 * the background sprite tinted with that value at the configured opacity.
 */
package dev.altevo.skyme.features.inventory.background;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

/**
 * In Jacob's contest menus, draws each contest in the colour of the medal it earned (read from the
 * lore, e.g. "... GOLD medal").
 */
public class JacobMedalBackground extends ColoredItemBackground<Integer> {
	/**
	 * Case-insensitive, so "gold medal" and "GOLD medal" both match; the word boundary stops a
	 * longer word that merely ends in a medal name from matching.
	 */
	private static final Pattern MEDAL = Pattern.compile("\\b(?<medal>BRONZE|SILVER|GOLD|PLATINUM|DIAMOND) medal", Pattern.CASE_INSENSITIVE);
	private boolean contestMenu = false;

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().itemBackgrounds.jacobMedalBackgrounds && contestMenu;
	}

	@Override
	protected void onScreenChange(String title, Screen screen) {
		// Set again on every screen change, so leaving a contest menu turns the feature off.
		contestMenu = title.contains("Contests") || title.startsWith("Jacob");
	}

	@Override
	protected Integer getColorKey(ItemStack stack, Int2ReferenceOpenHashMap<Integer> cache) {
		if (stack == null || stack.isEmpty()) return null;
		// Keyed by object identity, so the lore is parsed once per stack instance. A stack with no
		// medal is stored as null, and containsKey still finds it, so it isn't parsed again.
		int code = System.identityHashCode(stack);
		if (cache.containsKey(code)) return cache.get(code);
		Integer color = null;
		for (String line : ItemsItemUtils.getLoreStrings(stack)) {
			Matcher matcher = MEDAL.matcher(line);
			if (matcher.find()) {
				color = switch (matcher.group("medal").toUpperCase(Locale.ROOT)) {
					case "BRONZE" -> 0xCD7F32;
					case "SILVER" -> 0xC0C0C0;
					case "GOLD" -> 0xFFD700;
					case "PLATINUM" -> 0x7FFFD4;
					// DIAMOND is the only other word the pattern can capture.
					default -> 0x55FFFF;
				};
				break;
			}
		}
		cache.put(code, color);
		return color;
	}

	@Override
	protected void extract(GuiGraphicsExtractor graphics, int x, int y, Integer color) {
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, getSprite(), x, y, 16, 16,
				ARGB.color(InventoryFeatures.config().itemBackgrounds.opacity, color));
	}
}
