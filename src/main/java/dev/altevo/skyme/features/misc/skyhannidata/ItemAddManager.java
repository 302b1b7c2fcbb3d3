/*
 * Keeps the previous tick's per-internal-name counts in lastCounts and diffs each new reading
 * against it, firing ITEM_ADD for every positive difference. The baseline is dropped when the
 * player is missing, SkyBlock is left or the level changes. The next reading then starts a fresh
 * baseline instead of reporting the whole inventory. onSlotClick stores one item id and time so
 * gains of that item are ignored for two seconds. init is guarded so the handlers register only
 * once.
 */
package dev.altevo.skyme.features.misc.skyhannidata;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Reports SkyBlock items entering the player's inventory: every tick the inventory's counts per
 * internal name are compared with the last tick's, and each rise is passed to the listeners.
 * Items moved in from a menu (a container open, or a slot just clicked) are not reported.
 */
public final class ItemAddManager {
    /** Where an added item came from. */
    public enum Source {
        /** It appeared in the inventory (drop, reward, craft). */
        ITEM_ADD,
        /** It went into a sack. */
        SACKS,
        /** It was added by a command (debug). */
        COMMAND
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * amount is how much the count rose between two ticks, never 0 or less.
         */
        void onItemAdd(String internalName, int amount, Source source);
    }

    /** How long after a slot click gains of the clicked item are ignored. */
    private static final long CLICK_GRACE_MS = 2_000;

    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * Null means there is no baseline yet, so the next tick only records counts.
     */
    private static @Nullable Map<String, Integer> lastCounts = null;
    /**
     * Only the latest click is kept; a new click replaces the id and time.
     */
    private static @Nullable String clickedId = null;
    private static long clickedAt = 0;
    private static boolean initialized = false;

    private ItemAddManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                onTick(client);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Item add detection failed", exception);
            }
        });
        // A level change drops the baseline, so switching worlds does not report the items that
        // are still held.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> lastCounts = null);
    }

    public static void onItemAdd(Listener listener) {
        LISTENERS.add(listener);
    }

    /** A menu slot was clicked: gains of that item right after are moves, not new items. */
    public static void onSlotClick(ItemStack stack) {
        // An empty stack clears the suppressed id, but the click time is still recorded.
        clickedId = stack.isEmpty() ? null : MiscItems.internalName(stack);
        clickedAt = System.currentTimeMillis();
    }

    private static void onTick(Minecraft client) {
        if (client.player == null || !SkyblockState.isOnSkyblock()) {
            // Dropping the baseline here means the first tick back on SkyBlock only records
            // counts.
            lastCounts = null;
            return;
        }
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            String id = MiscItems.internalName(stack);
            // Stacks with no internal name are ignored. Counts are summed per id, so moving a
            // stack between slots shows no gain.
            if (id != null) counts.merge(id, stack.getCount(), Integer::sum);
        }
        Map<String, Integer> previous = lastCounts;
        // The baseline is replaced before the skip checks. Counts taken while a container is open
        // become the new baseline, so items taken from a chest are never reported on a later tick.
        lastCounts = counts;
        // The first reading is the baseline; items moved in from an open menu are no gain.
        if (previous == null || client.gui.screen() instanceof AbstractContainerScreen<?> screen
                && !(screen instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen)) {
            return;
        }
        long now = System.currentTimeMillis();
        for (var entry : counts.entrySet()) {
            // Previous 3 and now 5 gives 2. An id absent last tick gains its whole count. Drops
            // are ignored.
            int gained = entry.getValue() - previous.getOrDefault(entry.getKey(), 0);
            if (gained <= 0) continue;
            // After a click at time t, a gain of that item at t+1500 ms is ignored and one at
            // t+2500 ms is reported.
            if (entry.getKey().equals(clickedId) && now - clickedAt < CLICK_GRACE_MS) continue;
            fire(entry.getKey(), gained, Source.ITEM_ADD);
        }
    }

    static void fire(String internalName, int amount, Source source) {
        // Each listener has its own try/catch, so one failing listener does not stop the rest from
        // being called.
        for (Listener listener : LISTENERS) {
            try {
                listener.onItemAdd(internalName, amount, source);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Item add listener failed", exception);
            }
        }
    }
}
