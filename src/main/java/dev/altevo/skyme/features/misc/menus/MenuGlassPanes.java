/*
 * Recognises blank-named glass-pane filler items in container menus and decides when to hide their
 * tooltip and slot highlight and when to cancel clicks on them. Every hook requires the
 * hideMenuGlassPanes setting and active SkyBlock features. Click cancelling also requires being on
 * SkyBlock outside a dungeon.
 */
package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassPaneBlock;

import org.jspecify.annotations.Nullable;

public final class MenuGlassPanes {
	private MenuGlassPanes() {}

	private static boolean enabled() {
		return SkyMeConfigManager.get().misc.menus.hideMenuGlassPanes && SkyblockState.skyblockFeaturesActive();
	}

	/** A glass pane of the given color, or of any color when color is null. */
	public static boolean isGlassPane(@Nullable ItemStack stack, @Nullable DyeColor color) {
		if (stack == null || stack.isEmpty()) return false;
		Block block = Block.byItem(stack.getItem());
		// The plain pane counts only when any color is accepted. With a specific color, only
		// stained panes can match.
		if (block == Blocks.GLASS_PANE && color == null) return true;
		if (block instanceof StainedGlassPaneBlock pane) {
			return color == null || pane.getColor() == color;
		}
		return false;
	}

	public static boolean isBlankGlassPane(@Nullable ItemStack stack) {
		// isGlassPane returns false for a null or empty stack, so getHoverName runs only on a real
		// item. Names that are empty or all whitespace count as blank.
		return isGlassPane(stack, null) && stack.getHoverName().getString().isBlank();
	}

	public static boolean hideTooltip(@Nullable ItemStack hovered) {
		return enabled() && isBlankGlassPane(hovered);
	}

	public static boolean hideHighlight(@Nullable Slot slot) {
		// hasItem is checked before getItem, and the cheap slot checks run before the config
		// lookup.
		return slot != null && slot.hasItem() && enabled() && isBlankGlassPane(slot.getItem());
	}

	/**
	 * The conditions short-circuit in order, so the slot is read only after its null check. Any
	 * false condition lets the click through.
	 */
	public static boolean shouldCancelClick(AbstractContainerScreen<?> screen, @Nullable Slot slot) {
		return enabled()
				&& SkyblockState.isOnSkyblock()
				&& !SkyblockState.isInDungeon()
				&& slot != null && slot.hasItem()
				&& isBlankGlassPane(slot.getItem())
				// On the Ultrasequencer only black blank panes are blocked.
				&& (SbaMenuType.of(screen) != SbaMenuType.ULTRASEQUENCER || isGlassPane(slot.getItem(), DyeColor.BLACK));
	}
}
