/*
 * Draws a bottle number over the three potion slots of the brewing menu, and an item overlay hook
 * calls it once for each slot drawn. For each slot it checks the config, SkyBlock and the exact
 * menu title, then maps the slot index to 1-3. It then scans the whole menu for a status item to
 * find the phase, and stackTip picks the colour. The phase scan runs again for every potion slot
 * drawn, and no state is kept between frames.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Brewing stand overlay: in the SkyBlock "Brewing Stand" menu the three potion slots are numbered
 * 1-3, coloured by the brewing phase the status item shows (yellow while brewing, green when done).
 */
public final class BrewingStandOverlay {
    static final String MENU = "Brewing Stand";
    /** Menu slot → bottle number. */
    private static final Map<Integer, Integer> BOTTLES = Map.of(38, 1, 40, 2, 42, 3);

    private BrewingStandOverlay() {}

    static void init() {
        // Drawn through the item overlay hook (onExtractSlot).
    }

    /** Slot hook: draws the bottle number over potion slots of the brewing stand menu. */
    public static void onExtractSlot(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen, Slot slot) {
        if (!HanniMisc.config().brewingStandOverlay || !HanniMisc.onSkyblock()) return;
        if (!screen.getTitle().getString().equals(MENU)) return;
        // Any slot index outside the three map keys gets no number.
        Integer bottle = BOTTLES.get(slot.index);
        if (bottle == null) return;
        String tip = stackTip(bottle, phase(screen));
        if (tip == null) return;
        var font = Minecraft.getInstance().font;
        // Right-aligns the digit inside the slot: x + 17 minus the text width, drawn in the lower
        // half at y + 9.
        graphics.text(font, tip, slot.x + 17 - font.width(tip), slot.y + 9, 0xFFFFFFFF, true);
    }

    /** The brewing phase, read from the first status item whose name tells it. */
    private static String phase(AbstractContainerScreen<?> screen) {
        for (Slot slot : screen.getMenu().slots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            String name = MiscItems.cleanName(stack);
            // The first non-empty slot in menu order whose cleaned name holds one of the three
            // words wins; if none does, the empty string leads stackTip to grey.
            if (name.contains("Brewing") || name.contains("Done") || name.contains("Complete")) return name;
        }
        return "";
    }

    /** The tip for bottle {@code itemNumber} in phase {@code phaseName}, or null for no tip. */
    static @Nullable String stackTip(int itemNumber, String phaseName) {
        if (itemNumber < 1 || itemNumber > 3) return null;
        // Done and Complete are checked before Brewing, so a name containing both counts as
        // finished.
        if (phaseName.contains("Done") || phaseName.contains("Complete")) return "§a" + itemNumber;
        if (phaseName.contains("Brewing")) return "§e" + itemNumber;
        return "§7" + itemNumber;
    }
}
