/*
 * init adds a click filter to each container screen after that screen is set up. The filter asks
 * isQuiverSlot about the hovered slot. On a match it sends the /quiver command and cancels the
 * click; otherwise the click passes through.
 */
package dev.altevo.skyme.features.misc.quiver;

import dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArrowItem;

import org.jspecify.annotations.Nullable;

/**
 * "Open /quiver" shortcut: left-clicking the arrow slot (player inventory slot 8) with a bow in
 * hand opens the quiver.
 */
public final class QuiverShortcut {

    /** Player inventory index of the arrow slot. */
    private static final int QUIVER_SLOT = 8;

    private QuiverShortcut() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Only container screens have a hovered slot to check, so other screens get no
            // listener.
            if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                // Button 0 is the left button; the hovered slot is read through a mixin accessor.
                if (event.button() == 0 && isQuiverSlot(((ItemsDungeonProfitScreenAccessor) containerScreen).skyme$items$dp$getHoveredSlot())) {
                    openQuiver();
                    return false; // swallow the click
                }
                return true;
            });
        });
    }

    public static void openQuiver() {
        CommandLinks.typeInChat("/quiver");
    }

    static boolean isQuiverSlot(@Nullable Slot slot) {
        if (!Quiver.config().quiverShortcut) return false;
        if (!SkyblockState.skyblockFeaturesActive() || !SkyblockState.isOnSkyblock()) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        if (slot == null || player == null) return false;
        // Matching the container by identity keeps slot 8 of an open chest from counting.
        if (slot.container != player.getInventory()) return false;
        if (slot.getContainerSlot() != QUIVER_SLOT) return false;
        // Slot 8 must actually hold an arrow item, and a bow must be in hand.
        return slot.getItem().getItem() instanceof ArrowItem && QuiverApi.isHoldingBow();
    }

    /** Test hook for {@link #isQuiverSlot(Slot)}. */
    public static boolean isQuiverSlotForTesting(@Nullable Slot slot) {
        return isQuiverSlot(slot);
    }
}
