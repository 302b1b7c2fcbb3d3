package dev.altevo.skyme.features.misc.skyhannidata;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Shared inventory tracker: usable screens (those with a known fixed slot count — simple container UIs) get
 * their slot contents captured from the server's open-screen, container-content and slot packets, and notify {@link
 * #onUpdated} listeners when fully known ({@linkplain #onFullyOpened first fully opened}, then every later change).
 */
public final class MiscInventory {

    // Title patterns of the menus the pieces look for.
    public static final Pattern ATTRIBUTE_MENU = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Attribute Menu");
    public static final Pattern HUNTING_BOX = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Hunting Box");
    /**
     * The optional prefix is a page counter. For "(2/3) Hunting Box", page is 2 and pages is 3.
     * Without the prefix, both groups are null.
     */
    public static final Pattern HUNTING_BOX_PAGE = Pattern.compile("(?:\\((?<page>\\d+)/(?<pages>\\d+)\\) )?Hunting Box");
    public static final Pattern BAZAAR_SHARDS = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Oddities ➜ Shards");
    public static final Pattern CONFIRM_FUSION = Pattern.compile("Confirm Fusion");
    public static final Pattern FUSION_BOX = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Fusion Box");
    public static final Pattern SHARD_FUSION = Pattern.compile("Shard Fusion");

    // usable menu types mapped to their (fixed) slot counts
    private static final Map<MenuType<?>, Integer> SLOT_COUNTS = new LinkedHashMap<>();

    static {
        // Counts are the container's own slots only. Player inventory slot indices start right
        // after them. Menu types absent here are not tracked.
        SLOT_COUNTS.put(MenuType.ANVIL, 3);
        SLOT_COUNTS.put(MenuType.BEACON, 1);
        SLOT_COUNTS.put(MenuType.BLAST_FURNACE, 3);
        SLOT_COUNTS.put(MenuType.BREWING_STAND, 5);
        SLOT_COUNTS.put(MenuType.CARTOGRAPHY_TABLE, 2);
        SLOT_COUNTS.put(MenuType.CRAFTING, 9);
        SLOT_COUNTS.put(MenuType.CRAFTER_3x3, 9);
        SLOT_COUNTS.put(MenuType.ENCHANTMENT, 2);
        SLOT_COUNTS.put(MenuType.FURNACE, 3);
        SLOT_COUNTS.put(MenuType.GENERIC_3x3, 9);
        SLOT_COUNTS.put(MenuType.GENERIC_9x1, 9);
        SLOT_COUNTS.put(MenuType.GENERIC_9x2, 18);
        SLOT_COUNTS.put(MenuType.GENERIC_9x3, 27);
        SLOT_COUNTS.put(MenuType.GENERIC_9x4, 36);
        SLOT_COUNTS.put(MenuType.GENERIC_9x5, 45);
        SLOT_COUNTS.put(MenuType.GENERIC_9x6, 54);
        SLOT_COUNTS.put(MenuType.GRINDSTONE, 3);
        SLOT_COUNTS.put(MenuType.HOPPER, 5);
        SLOT_COUNTS.put(MenuType.LECTERN, 1);
        SLOT_COUNTS.put(MenuType.LOOM, 3);
        SLOT_COUNTS.put(MenuType.MERCHANT, 3);
        SLOT_COUNTS.put(MenuType.SHULKER_BOX, 27);
        SLOT_COUNTS.put(MenuType.SMITHING, 3);
        SLOT_COUNTS.put(MenuType.SMOKER, 3);
        SLOT_COUNTS.put(MenuType.STONECUTTER, 1);
    }

    private static final List<Consumer<Inventory>> FULLY_OPENED = new ArrayList<>();
    private static final List<Consumer<Inventory>> UPDATED = new ArrayList<>();

    private static @Nullable Inventory current;
    /**
     * True from the open-screen packet until done(). It separates the initial stream of contents
     * from later changes.
     */
    private static boolean acceptItems = false;
    private static boolean lateUpdateScheduled = false;

    private MiscInventory() {
    }

    /** Listeners run once when a usable inventory first becomes fully opened. */
    public static void onFullyOpened(Consumer<Inventory> listener) {
        FULLY_OPENED.add(listener);
    }

    /** Listeners run whenever a usable inventory's contents change: once fully opened, then late updates. */
    public static void onUpdated(Consumer<Inventory> listener) {
        UPDATED.add(listener);
    }

    /** Records the open screen iff it's a usable menu. */
    public static void onOpenScreen(ClientboundOpenScreenPacket packet) {
        try {
            String title = packet.getTitle().getString();
            Integer slotCount = SLOT_COUNTS.get(packet.getType());
            // Runs for every new screen, so opening an untracked menu also drops the previously
            // tracked one.
            close();
            if (slotCount == null) return;
            current = new Inventory(packet.getContainerId(), title, slotCount);
            acceptItems = true;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Misc inventory tracking failed", e);
        }
    }

    /** Fills the tracked inventory with the full contents. */
    public static void onContainerContent(ClientboundContainerSetContentPacket packet) {
        Inventory inv = current;
        if (inv == null || inv.windowId != packet.containerId()) return;
        try {
            // Server resyncs rebuild the full window, so the map must mirror exactly what the packet says.
            if (!acceptItems) inv.items.clear();
            var contents = packet.items();
            // The packet also carries the player inventory after the container slots. For example,
            // 54 chest slots plus 36 gives 90 items, but only the first 54 are stored.
            for (int i = 0; i < Math.min(contents.size(), inv.slotCount); i++) {
                ItemStack stack = contents.get(i);
                // Empty stacks are never stored, so items.size() counts occupied slots only.
                if (!stack.isEmpty()) inv.items.put(i, stack);
            }
            if (acceptItems) {
                done(inv);
            } else {
                lateUpdate();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Misc inventory tracking failed", e);
        }
    }

    /** Slot indices are per-container, so no offset subtraction. */
    public static void onContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        Inventory inv = current;
        if (inv == null || inv.windowId != packet.getContainerId()) return;
        try {
            int slot = packet.getSlot();
            ItemStack stack = packet.getItem();
            if (!acceptItems) {
                // A change after fully opened is a late update (skyblock loads menus in stages).
                if (slot < inv.slotCount) {
                    if (stack.isEmpty()) inv.items.remove(slot);
                    else inv.items.put(slot, stack);
                    lateUpdate();
                }
                return;
            }
            // During the open stream, slots past slotCount (the player inventory sections) mean it's done.
            if (slot >= inv.slotCount) {
                done(inv);
                return;
            }
            if (!stack.isEmpty()) inv.items.put(slot, stack);
            // Only a container with every slot occupied completes here. Otherwise completion waits
            // for a slot past slotCount or a content packet.
            if (inv.items.size() == inv.slotCount) {
                done(inv);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Misc inventory tracking failed", e);
        }
    }

    // Coalesces late (post-open) changes into one update one tick later, so menus that stream in from
    // several packets notify listeners once per burst of changes.
    private static void lateUpdate() {
        // Further changes before the scheduled tick are folded into that one update.
        if (lateUpdateScheduled) return;
        lateUpdateScheduled = true;
        Scheduler.schedule(() -> {
            lateUpdateScheduled = false;
            // Reads current when the task runs. If the screen was closed meanwhile, nothing fires.
            Inventory inv = current;
            if (inv != null) fire(UPDATED, inv);
        }, 1);
    }

    private static void done(Inventory inv) {
        // FULLY_OPENED listeners still see fullyOpenedOnce false, so isInside is false inside
        // them. UPDATED listeners see it true.
        fire(FULLY_OPENED, inv);
        inv.fullyOpenedOnce = true;
        fire(UPDATED, inv);
        // Cleared last. From now on, packets for this window take the late-update path.
        acceptItems = false;
    }

    private static void fire(List<Consumer<Inventory>> listeners, Inventory inv) {
        for (Consumer<Inventory> listener : listeners) {
            try {
                listener.accept(inv);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Misc inventory listener failed", e);
            }
        }
    }

    // Clears the tracked inventory (new server container pending, or it was closed).
    public static void close() {
        current = null;
        acceptItems = false;
    }

    /** The tracked inventory, but only while its screen is actually open. */
    public static @Nullable Inventory current() {
        Inventory inv = current;
        if (inv == null) return null;
        // A tracked inventory whose screen has since closed or been replaced reads as null here.
        return Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen
                && screen.getMenu().containerId == inv.windowId ? inv : null;
    }

    /** The tracked inventory fully opened and with a title matching the pattern. */
    public static boolean isInside(Pattern title) {
        Inventory inv = current();
        return inv != null && inv.fullyOpenedOnce && title.matcher(inv.title).matches();
    }

    /** The open menu's chest slots' items (the player's inventory skipped). */
    public static List<ItemStack> chestItems() {
        List<ItemStack> items = new ArrayList<>();
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen) {
            for (Slot slot : screen.getMenu().slots) {
                // The player's own container owns the 36 inventory slots.
                if (slot.container instanceof net.minecraft.world.entity.player.Inventory) continue;
                if (!slot.getItem().isEmpty()) items.add(slot.getItem());
            }
        }
        return items;
    }

    /** The menu slot's current item, or empty if the menu/slot isn't there. */
    public static ItemStack chestSlotItem(int slotIndex) {
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen) {
            List<Slot> slots = screen.getMenu().slots;
            // The index is into the whole menu, player slots included. Out-of-range indices give
            // ItemStack.EMPTY.
            return slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex).getItem() : ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /** Internal names of every item currently in the open menu's chest slots. */
    public static Set<String> itemIdsInOpenChest() {
        Set<String> ids = new HashSet<>();
        String inventoryName = openInventoryName();
        for (ItemStack stack : chestItems()) {
            String internalName = MiscItems.internalNameInInventory(stack, inventoryName);
            if (internalName != null) ids.add(internalName);
        }
        return ids;
    }

    /**
     * The open inventory's title, or "" when no usable inventory is open. fullyOpenedOnce is not required.
     */
    public static String openInventoryName() {
        Inventory inv = current();
        return inv == null ? "" : inv.title;
    }

    /** Test hook: tracks a fully opened 54-slot menu with the given items. */
    public static void setForTesting(int windowId, String title, Map<Integer, ItemStack> items) {
        Inventory inv = new Inventory(windowId, title, 54);
        inv.items.putAll(items);
        current = inv;
        done(inv);
    }

    public static final class Inventory {
        public final int windowId;
        public final String title;
        public final int slotCount;
        /**
         * Keys are container slot indices from 0 to slotCount - 1, holding non-empty stacks only.
         * Insertion order is kept.
         */
        public final Map<Integer, ItemStack> items = new LinkedHashMap<>();
        boolean fullyOpenedOnce = false;

        Inventory(int windowId, String title, int slotCount) {
            this.windowId = windowId;
            this.title = title;
            this.slotCount = slotCount;
        }

        public Map<Integer, ItemStack> items() {
            // A read-only view that still reflects later packet updates.
            return Collections.unmodifiableMap(items);
        }
    }
}
