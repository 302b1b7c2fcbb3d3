/*
 * Turns Inferno Minion menu changes into tracker entries. On open it takes a snapshot of the
 * fifteen storage slots, with counts summed per internal id, and of the fuel slot. On each later
 * update, every drop in count is added as collected items, and a change of fuel id is charged at
 * that fuel's price. Rare-drop chat lines are credited only while the menu is open or within five
 * seconds of opening it. The shared TRACKER holds the per-profile Data, builds the display lines
 * and is ticked every client tick. The HUD element shows it while the menu is open, always on the
 * island, or for a configured number of minutes after a collection.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Inferno Minion profit tracker: items taken out of an Inferno Minion's storage (and its rare drops
 * announced in chat) minus the fuel put in, as a total and per session, with profit per hour. Shown
 * while an Inferno Minion is open and for a few minutes after collecting.
 */
public final class InfernoMinionProfitTracker {
    public static final String HUD_ID = "misc_minion_inferno_tracker";
    /**
     * Used with matches(), so the whole title must be "Inferno Minion " followed by a roman
     * numeral.
     */
    static final Pattern INFERNO_MINION_TITLE = Pattern.compile("Inferno Minion [IVX]+");
    /**
     * The item group is lazy and a trailing parenthesised part is optional, so "RARE DROP! Foo
     * (bar)" yields "Foo".
     */
    private static final Pattern RARE_DROP = Pattern.compile("(?:RARE|VERY RARE|CRAZY RARE|PRAY RNGESUS) DROP! (?<item>.+?)(?: \\(.+\\))?");
    private static final int FUEL_SLOT = 19;
    /**
     * Menu slot indexes of the minion's storage grid; FUEL_SLOT above is the fuel slot in the same
     * menu.
     */
    private static final int[] STORAGE_SLOTS = {21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43};
    /** Rare drops count when an Inferno Minion was open this recently. */
    private static final long DROP_WINDOW_MS = 5_000;

    /** Stored per profile: the tracked items and the fuel spent. */
    public static final class Data extends MinionItemTracker.ItemTrackerData {
        /**
         * Sum of the unit price of each fuel change that was charged.
         */
        public double totalFuelCost = 0;
        /**
         * Number of storage updates in which at least one item left the storage.
         */
        public long collections = 0;

        @Override
        public List<String> getDescription(long timesGained) {
            return List.of("§7Collected §e" + MiscText.addSeparators(timesGained) + " §7times from Inferno Minions.");
        }

        @Override
        public void reset() {
            // The two Inferno-specific totals are zeroed along with the inherited item data.
            super.reset();
            totalFuelCost = 0;
            collections = 0;
        }
    }

    /**
     * Arguments in order: the title, the Data factory, the current profile's data (null without a
     * profile), the tracker config, getter and setter for the last display mode, and the function
     * that builds the lines.
     */
    static final MinionItemTracker<Data> TRACKER = new MinionItemTracker<>(
            "Inferno Minion Profit Tracker",
            Data::new,
            () -> {
                var profile = MinionStorage.profileSpecific();
                return profile == null ? null : profile.infernoTracker;
            },
            () -> Minions.config().infernoProfitTracker.tracker,
            () -> Minions.config().infernoProfitTracker.lastDisplayMode,
            mode -> Minions.config().infernoProfitTracker.lastDisplayMode = mode,
            InfernoMinionProfitTracker::drawDisplay);

    /**
     * Every fuel id seen, kept in insertion order and never cleared.
     */
    private static final Set<String> FUEL_IDS = new LinkedHashSet<>();
    /**
     * Starts empty, so nothing can count as taken before the first Inferno menu opens.
     */
    private static Map<String, Integer> storageSnapshot = Map.of();
    private static @Nullable String fuelSnapshot = null;
    private static boolean infernoOpen = false;
    /**
     * Time of the last Inferno open; 0 before any.
     */
    private static long lastOpened = 0;
    /**
     * Time of the last collection; 0 means none, which keeps the after-collection display off.
     */
    private static long collectionTime = 0;

    private InfernoMinionProfitTracker() {}

    static void init() {
        MinionFeatures.onMinionOpen((title, items) -> {
            // Recomputed for every minion menu, so opening a different minion's menu resets the
            // flag to false.
            infernoOpen = INFERNO_MINION_TITLE.matcher(title).matches();
            if (!infernoOpen) return;
            lastOpened = System.currentTimeMillis();
            storageSnapshot = storage(items);
            // Taking the fuel snapshot on open means fuel already in the slot is not charged.
            fuelSnapshot = fuel(items.get(FUEL_SLOT));
        });
        MinionFeatures.onMinionClose(() -> infernoOpen = false);
        MiscInventory.onUpdated(inventory -> {
            // Needs both the flag and a matching title, so updates to other menus never touch the
            // snapshot.
            if (infernoOpen && INFERNO_MINION_TITLE.matcher(inventory.title).matches()) onStorageChanged(inventory.items());
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(message);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> TRACKER.tick());
        HudManager.register(new Element());
    }

    static void onChat(Component component) {
        if (!Minions.config().infernoProfitTracker.enabled) return;
        // Accepted while the menu is open or up to 5,000 ms after it opened. Example: opened at t
        // and closed, a drop at t + 4s counts but one at t + 6s does not.
        if (System.currentTimeMillis() - lastOpened > DROP_WINDOW_MS && !infernoOpen) return;
        Matcher matcher = RARE_DROP.matcher(MiscText.removeColor(component.getString()).trim());
        if (!matcher.matches()) return;
        // Names that MinionItems cannot resolve to an id are ignored.
        String id = MinionItems.idFromName(matcher.group("item"));
        if (id != null) TRACKER.addItem(id, 1, false);
    }

    /** Compares the minion's storage with the last reading: what left it was collected, fuel put in is a cost. */
    static void onStorageChanged(Map<Integer, ItemStack> items) {
        if (!Minions.config().infernoProfitTracker.enabled) return;
        Map<String, Integer> now = storage(items);
        boolean collected = false;
        for (var entry : storageSnapshot.entrySet()) {
            // Example: 64 of an item in the snapshot and 10 now give 54 taken. An id that is
            // missing now counts as fully taken, while counts that rise and newly appearing ids
            // add nothing.
            int taken = entry.getValue() - now.getOrDefault(entry.getKey(), 0);
            if (taken > 0) {
                TRACKER.addItem(entry.getKey(), taken, false);
                collected = true;
            }
        }
        // The next update is compared against this reading rather than the opening one.
        storageSnapshot = now;
        if (collected) {
            collectionTime = System.currentTimeMillis();
            TRACKER.modify(data -> data.collections++);
        }
        String fuel = fuel(items.get(FUEL_SLOT));
        // Charged only when the fuel id differs from the last reading. Topping up the same fuel
        // costs nothing. An empty slot sets the snapshot to null, so putting that fuel back is
        // charged again.
        if (fuel != null && !fuel.equals(fuelSnapshot)) {
            // The price of one unit, as given by TRACKER.pricePer.
            double cost = TRACKER.pricePer(fuel);
            TRACKER.modify(data -> data.totalFuelCost += cost);
        }
        fuelSnapshot = fuel;
    }

    private static Map<String, Integer> storage(Map<Integer, ItemStack> items) {
        Map<String, Integer> counts = new HashMap<>();
        for (int slot : STORAGE_SLOTS) {
            ItemStack stack = items.get(slot);
            String id = stack == null ? null : MiscItems.internalName(stack);
            // Stacks of the same id in several slots are summed; empty slots and items without an
            // internal name are skipped.
            if (id != null) counts.merge(id, stack.getCount(), Integer::sum);
        }
        return counts;
    }

    private static @Nullable String fuel(@Nullable ItemStack stack) {
        String id = stack == null ? null : MiscItems.internalName(stack);
        // Only ids that start with INFERNO_FUEL count as fuel; anything else reads as no fuel.
        if (id == null || !id.startsWith("INFERNO_FUEL")) return null;
        FUEL_IDS.add(id);
        return id;
    }

    static List<MinionItemTracker.Line> drawDisplay(Data data) {
        List<MinionItemTracker.Line> lines = new ArrayList<>();
        lines.add(MinionItemTracker.Line.text("§e§lInferno Minion Profit Tracker"));
        // Appends the item lines; the returned total is used as the gross value of the items.
        double items = TRACKER.drawItems(data, lines);
        if (data.totalFuelCost > 0) {
            lines.add(MinionItemTracker.Line.text("§7Fuel cost: §c-" + MiscText.shortFormat(data.totalFuelCost)));
        }
        // Profit is the item value minus fuel cost. Example: 500k of items and 120k of fuel give
        // 380k, reported per collection with the collection count.
        lines.addAll(TRACKER.addTotalProfit(items - data.totalFuelCost, data.collections, "collection",
                data.totalUptime(), "Collections"));
        return lines;
    }

    static boolean shown() {
        var config = Minions.config().infernoProfitTracker;
        if (!config.enabled || !MinionFeatures.isOnPrivateIsland()) return false;
        if (infernoOpen || config.alwaysOnIsland) return true;
        // stayAfterLeaving is in minutes; for example, 3 keeps the display for 180,000 ms after
        // the last collection.
        return config.showAfterCollection && collectionTime > 0
                && System.currentTimeMillis() - collectionTime < config.stayAfterLeaving * 60_000L;
    }

    static boolean shownForTesting() {
        return shown();
    }

    static void setCollectionTimeForTesting(long timestamp) {
        collectionTime = timestamp;
    }

    static Set<String> fuelIdsForTesting() {
        return FUEL_IDS;
    }

    /** The tracker HUD element. */
    private static final class Element extends HudElement {
        Element() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.infernoTracker"));
        }

        private static List<MinionItemTracker.Line> lines(boolean preview) {
            List<MinionItemTracker.Line> lines = TRACKER.lines(infernoOpen);
            // Placeholder lines appear only in the editor preview and only when there is nothing
            // real to show.
            if (preview && lines.isEmpty()) return List.of(MinionItemTracker.Line.text("§e§lInferno Minion Profit Tracker"),
                    MinionItemTracker.Line.text(" §712x §fChili Pepper §6120k"));
            return lines;
        }

        @Override
        public boolean isEnabled() {
            return Minions.config().infernoProfitTracker.enabled;
        }

        @Override
        public boolean shouldRender() {
            // With hideOutsideInventory set, the element is hidden whenever the menu is closed,
            // even if shown() is true.
            return shown() && !(Minions.config().infernoProfitTracker.tracker.hideOutsideInventory && !infernoOpen);
        }

        @Override
        public int width(boolean preview) {
            return MinionItemTracker.width(lines(preview));
        }

        @Override
        public int height(boolean preview) {
            return MinionItemTracker.height(lines(preview));
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            try {
                // Any exception is logged here instead of escaping the HUD render.
                MinionItemTracker.render(graphics, lines(preview), -1, -1);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Inferno tracker failed to render", exception);
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 10;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return screenHeight / 3;
        }
    }
}
