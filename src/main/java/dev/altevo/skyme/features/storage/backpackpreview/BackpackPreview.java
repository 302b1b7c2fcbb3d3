/*
 * Ties the backpack preview into the client: it registers a freeze key (default F), loads the
 * storage cache, and hooks screen setup and a fully-opened-inventory callback, with each hook run
 * through safe. While SkyBlock features are active, every screen forwards key presses and mouse
 * buttons, together with the freeze key code, to ContainerPreviewManager. Chest screens are
 * classified by title; backpack and ender chest pages pass their contents on open, and plain
 * container screens close the preview and clear the type when removed. Loading the storage
 * overview records a colour per backpack slot in a static map, which openBackpackColor reads by
 * page number to tint the open backpack.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.util.SkyblockState;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.util.ARGB;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Registers the backpack preview freeze key and screen hooks, and tracks backpack colours.
 */
public final class BackpackPreview {

    /**
     * Keyed by backpack slot number; entries are only added or overwritten, never removed.
     */
    private static final Map<Integer, BackpackColor> BACKPACK_COLORS = new HashMap<>();
    /**
     * Null until init runs; readers copy it into a local first.
     */
    private static @Nullable KeyMapping freezeKey;
    /**
     * Once set it stays set; it only silences later log lines, and hooks still run and may fail
     * again.
     */
    private static boolean failed = false;

    private BackpackPreview() {}

    /**
     * Until this runs, freezeKeyCode reports -1 and importFreezeKey does nothing.
     */
    public static void init() {
        freezeKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.storage.freezeBackpackPreview",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, SkyMe.KEYBINDING_CATEGORY));
        StorageCache.load();
        ScreenEvents.BEFORE_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> safe(() -> beforeScreenInit(screen)));
        MiscInventory.onFullyOpened(inventory -> safe(() -> onInventoryLoaded(inventory)));
    }

    /**
     * Swallows any Exception so that one failing hook does not break the screen event that called
     * it; errors that are not Exceptions still propagate.
     */
    private static void safe(Runnable action) {
        try {
            action.run();
        } catch (Exception exception) {
            if (!failed) SkyMe.LOGGER.error("[SkyMe] Backpack preview failed", exception);
            failed = true;
        }
    }

    private static void beforeScreenInit(Screen screen) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        ScreenKeyboardEvents.beforeKeyPress(screen).register((before, event) -> safe(() ->
                ContainerPreviewManager.onContainerKeyTyped(event.key(), freezeKeyCode())));
        // Mouse button codes go to the same handler as key codes, so the freeze key can also be
        // bound to a mouse button; returning true never blocks the click.
        ScreenMouseEvents.allowMouseClick(screen).register((before, event) -> {
            safe(() -> ContainerPreviewManager.onContainerKeyTyped(event.button(), freezeKeyCode()));
            return true;
        });

        if (screen instanceof AbstractContainerScreen<?> containerScreen
                && containerScreen.getMenu() instanceof ChestMenu chestMenu) {
            ContainerPreviewManager.InventoryType type =
                    ContainerPreviewManager.updateInventoryType(containerScreen.getTitle().getString());
            // Only backpack pages and ender chest pages pass their contents to the preview.
            boolean storedInventory = type == ContainerPreviewManager.InventoryType.STORAGE_BACKPACK
                    || type == ContainerPreviewManager.InventoryType.ENDER_CHEST;
            if (ContainerPreviewManager.config().enabled && storedInventory) {
                ContainerPreviewManager.onContainerOpen(chestMenu.getContainer());
            }
        }

        // Checks the concrete ContainerScreen type, not every AbstractContainerScreen, so closing
        // only runs for those screens.
        if (screen instanceof ContainerScreen) {
            ScreenEvents.remove(screen).register(removed -> safe(() -> {
                ContainerPreviewManager.onContainerClose();
                ContainerPreviewManager.clearInventoryType();
            }));
        }
    }

    /**
     * Rebinds the freeze key to the named input key and saves the options.
     */
    public static void importFreezeKey(String keyName) {
        KeyMapping binding = freezeKey;
        // An empty name is ignored rather than unbinding the key.
        if (binding == null || keyName.isEmpty()) return;
        binding.setKey(InputConstants.getKey(keyName));
        // Rebuilds the key lookup so the new key takes effect at once, then saves so it persists.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    private static int freezeKeyCode() {
        KeyMapping binding = freezeKey;
        // -1 means no usable key, either not registered yet or unbound.
        return binding == null || binding.isUnbound() ? -1 : KeyMappingHelper.getBoundKeyOf(binding).getValue();
    }

    static void onInventoryLoaded(MiscInventory.Inventory inventory) {
        // Colours are read only from the storage overview, where each backpack appears as a player
        // head.
        if (ContainerPreviewManager.inventoryType() != ContainerPreviewManager.InventoryType.STORAGE) return;

        for (ItemStack item : inventory.items().values()) {
            if (item.isEmpty() || item.getItem() != Items.PLAYER_HEAD) continue;
            BackpackColor color = ContainerPreviewManager.getBackpackColor(item);
            int backpackSlot = ContainerPreviewManager.getBackpackSlot(item);
            // Slot 0 is treated as having no backpack slot and is skipped.
            if (backpackSlot != 0) BACKPACK_COLORS.put(backpackSlot, color);
        }
    }

    public static @Nullable BackpackColor openBackpackColor() {
        var config = ContainerPreviewManager.config();
        // Null unless SkyBlock features, the preview and inventory colouring are all on.
        if (!SkyblockState.skyblockFeaturesActive() || !config.enabled || !config.makeInventoryColored) return null;
        if (ContainerPreviewManager.inventoryType() != ContainerPreviewManager.InventoryType.STORAGE_BACKPACK) return null;
        // The open page number is the map key, so this stays null until the overview has been
        // loaded with that backpack.
        return BACKPACK_COLORS.get(ContainerPreviewManager.inventoryPageNum());
    }

    public static int backgroundColor() {
        BackpackColor color = openBackpackColor();
        // Opaque white when there is no colour, leaving the background untinted; otherwise full
        // alpha with the backpack's float RGB.
        return color == null
                ? 0xFFFFFFFF
                : ARGB.colorFromFloat(1f, color.getR(), color.getG(), color.getB());
    }

    /**
     * Writes straight into the map, bypassing the inventory-type check and the item parsing.
     */
    public static void putBackpackColorForTesting(int backpackSlot, BackpackColor color) {
        BACKPACK_COLORS.put(backpackSlot, color);
    }
}
