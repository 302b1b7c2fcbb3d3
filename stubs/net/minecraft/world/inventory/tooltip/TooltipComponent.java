// Stand-in for Minecraft's TooltipComponent (game not available here): extra, non-text content shown in an item tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
