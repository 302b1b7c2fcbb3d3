/*
 * Counts Timite, Youngite and Obsolite picked up in the Rift in an item tracker and shows the
 * counts in a HUD on the Mountain Top. init builds the tracker, which takes its data from the
 * current profile's storage, and registers the HUD. onItemAdd feeds the tracker, and draw turns
 * its data into lines. tracker stays null until init runs, so onItemAdd and the HUD depend on init
 * being called first.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Timite, Youngite and Obsolite gathered on the Mountain Top, per profile, in a tracker HUD. */
final class TimiteTracker {
    static final Set<String> ITEMS = Set.of("TIMITE", "YOUNGITE", "OBSOLITE");

    public static final class Data extends TrackerData {
        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Gathered §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of();
        }

        @Override
        protected void resetFields() {
        }
    }

    private static ItemTracker<Data> tracker;

    private TimiteTracker() {
    }

    static RiftMountainConfig.Timite config() {
        return RiftMountain.config().mountaintop.timite;
    }

    static void init() {
        tracker = new ItemTracker<>("Timite Tracker", Data::new, d -> {
            RiftMountainStorage.ProfileData profile = RiftMountainStorage.profileSpecific();
            // Without a profile a fresh Data is returned on each call, so counts made then are not
            // kept in profile storage.
            return profile == null ? new Data() : profile.timiteTracker;
        }, () -> config().perTrackerConfig, TimiteTracker::draw);
        new CombatHud("rift_timite_tracker", "skyme.rift.hud.timiteTracker", () -> shown() ? tracker.getDisplay() : List.of(),
                () -> List.of(CombatHud.Line.of("§5§lTimite Tracker"), CombatHud.Line.of("§7Timite: §e12")),
                () -> config().tracker, TimiteTracker::shown, true, true, 1.0f, 10, 240);
    }

    static boolean shown() {
        if (!config().tracker || !RiftApi.inMountainTop()) return false;
        // With onlyShowWhileHolding on, the HUD also needs the Time Gun in hand.
        return !config().onlyShowWhileHolding || "TIME_GUN".equals(RiftMountain.itemInHandId());
    }

    static ItemTracker<Data> tracker() {
        return tracker;
    }

    static void onItemAdd(String internalName, int amount, ItemAddManager.Source source) {
        if (!ITEMS.contains(internalName) || !RiftApi.inRift()) return;
        // Counting happens anywhere in the Rift, even where the HUD is hidden.
        tracker.addItem(internalName, amount, false);
    }

    private static List<CombatHud.Line> draw(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§5§lTimite Tracker"));
        // The filter accepts every tracked item, and the returned profit feeds the total lines.
        double profit = tracker.drawItems(data, id -> true, lines);
        lines.addAll(tracker.addTotalProfit(profit, 0, "item", tracker.uptimeMillis(data), "Items"));
        return lines;
    }
}
