/*
 * Shades Rift Guide slots whose task is unfinished. onFullyOpened records the slot numbers whose
 * lore holds the exact "Not completed" line. onBackgroundDrawn fills those slots, and onClose
 * clears them, so the shading lasts for one open menu.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Rift Guide menus: slots of tasks not yet completed get a green background. */
public final class HighlightRiftGuide {
    /**
     * ARGB colour: translucent green with alpha 0x64.
     */
    private static final int COLOR = 0x6400ff00;
    private static final Set<Integer> highlighted = new HashSet<>();

    private HighlightRiftGuide() {
    }

    static void onFullyOpened(MiscInventory.Inventory inventory) {
        highlighted.clear();
        // Clearing comes first, so a disabled feature or another menu keeps no marks from the last
        // guide.
        if (!RiftEverywhere.config().highlightGuide || !inventory.title.startsWith("Rift Guide")) return;
        inventory.items().forEach((slot, stack) -> {
            for (String line : MiscItems.cleanLore(stack)) {
                // The line must match exactly once colour codes and outer spaces are removed.
                if (MiscText.removeColor(line).strip().equals("✖ Not completed yet!")) {
                    highlighted.add(slot);
                    break;
                }
            }
        });
    }

    static void onClose() {
        highlighted.clear();
    }

    static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (highlighted.isEmpty()) return;
        for (Slot slot : screen.getMenu().slots) {
            // Player inventory slots are skipped because their container indexes can repeat the
            // menu's indexes.
            if (!(slot.container instanceof Inventory) && highlighted.contains(slot.index)) {
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, COLOR);
            }
        }
    }
}
