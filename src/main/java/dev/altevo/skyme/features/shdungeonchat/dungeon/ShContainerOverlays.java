package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.containers.partyfinder.PartyFinderScreen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Container screen overlays for the dungeon features. Errors from the overlay entry points are
 * logged only once.
 */
public final class ShContainerOverlays {

    /**
     * Set once and never cleared, so only the first failure across all entry points is logged for
     * the session.
     */
    private static boolean loggedError = false;

    private ShContainerOverlays() {}

    public static void init() {
        ScreenEvents.BEFORE_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof AbstractContainerScreen<?> || screen instanceof PartyFinderScreen) {
                // Each opened container or party finder screen gets its own remove hook, so both
                // trackers reset when that screen closes (Croesus not when it closes for a page change).
                ScreenEvents.remove(screen).register(closed -> onInventoryClose());
            }
        });
    }

    private static void onInventoryClose() {
        CroesusChestTracker.onInventoryClose();
        DungeonFinderFeatures.onInventoryClose();
    }

    public static void extractBackground(GuiGraphicsExtractor guiGraphics, AbstractContainerScreen<?> containerScreen) {
        try {
            DungeonFinderFeatures.extractBackground(guiGraphics, containerScreen);
            // Croesus is drawn after the party finder, so it lands on top where both draw.
            CroesusChestTracker.extractBackground(guiGraphics, containerScreen);
        } catch (Exception e) {
            logError(e);
        }
    }

    public static void extractInventoryItemTips(GuiGraphicsExtractor guiGraphics, AbstractContainerScreen<?> containerScreen) {
        try {
            Font font = Minecraft.getInstance().font;
            for (Slot slot : containerScreen.getMenu().slots) {
                if (slot.getItem().isEmpty()) continue;
                String tip = DungeonFinderFeatures.inventoryItemTip(slot);
                int extraX = 0;
                int extraY = 0;
                String croesusTip = CroesusChestTracker.inventoryItemTip(slot);
                // a Croesus tip replaces the party finder tip and is drawn a bit further up and left
                if (croesusTip != null) {
                    tip = croesusTip;
                    extraX = -9;
                    extraY = -1;
                }
                // An empty tip counts as none. A null Croesus tip leaves the party finder tip in
                // place.
                if (tip == null || tip.isEmpty()) continue;
                // Right-aligned so the text ends at slot.x + 17 + extraX. For example, a tip 6
                // wide in a slot at x 8 starts at 19, or at 10 for a Croesus tip.
                guiGraphics.text(font, tip, slot.x + 17 + extraX - font.width(tip), slot.y + 9 + extraY, 0xFFFFFFFF, true);
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Draws the Croesus tip for a single item stack at the given slot position.
     */
    public static void onItemDecorations(GuiGraphicsExtractor guiGraphics, @Nullable ItemStack stack, int slotX, int slotY) {
        // Returns before the try, so a null or empty stack is neither drawn nor logged.
        if (stack == null || stack.isEmpty()) return;
        try {
            String tip = CroesusChestTracker.itemTip(stack);
            if (tip == null) return;
            Font font = Minecraft.getInstance().font;
            guiGraphics.text(font, tip, slotX + 17 - font.width(tip), slotY + 9, 0xFFFFFFFF, true);
        } catch (Exception e) {
            logError(e);
        }
    }

    public static void onSlotClick(@Nullable Slot slot, int slotId) {
        try {
            // A click with no slot is still reported, with an empty stack for that slot id.
            ItemStack clicked = slot == null ? ItemStack.EMPTY : slot.getItem();
            CroesusChestTracker.onSlotClick(slotId, clicked);
        } catch (Exception e) {
            logError(e);
        }
    }

    private static void logError(Exception e) {
        if (!loggedError) {
            loggedError = true;
            SkyMe.LOGGER.error("[SkyMe] SkyHanni container overlays failed (further errors are not logged)", e);
        }
    }
}
