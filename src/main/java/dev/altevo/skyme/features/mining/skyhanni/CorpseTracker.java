/*
 * Counts opened corpses per type, and the items they gave, into a per-profile ItemTracker and
 * draws it as a HUD. init must run first: it builds the tracker, subscribes to CorpseLoot and
 * registers the HUD. Each finished loot message adds one to its type's count and adds each reward
 * whose name maps to an item id. The HUD asks shownTracker, which decides by island and config
 * whether anything shows. draw then lists the non-zero counts, the priced items and a total profit
 * line over all corpses.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Corpse loot tracker: corpses opened per type and their loot, priced, per profile. */
public final class CorpseTracker {
    public static final String HUD_ID = "sh_corpse_tracker";

    public static final class Data extends TrackerData {
        /**
         * Types never looted have no key and are read as 0.
         */
        public Map<ShCorpseType, Long> corpsesLooted = new EnumMap<>(ShCorpseType.class);

        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Looted §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of("§7Corpses gave §6" + MiscText.shortFormat(coinItem.totalAmount) + " coins§7.");
        }

        @Override
        protected void resetFields() {
            corpsesLooted.clear();
        }

        /** Gson leaves fields missing from the file null. */
        public void fillNulls() {
            if (items == null) items = new java.util.LinkedHashMap<>();
            if (corpsesLooted == null) corpsesLooted = new EnumMap<>(ShCorpseType.class);
        }
    }

    private static ItemTracker<Data> tracker;

    private CorpseTracker() {}

    private static ShMiningConfig.CorpseTracker config() {
        return ShMining.config().corpseTracker;
    }

    static void init() {
        // The tracker keeps its Data in the profile's corpseTracker field, reads its own settings
        // from config().tracker and draws with draw.
        tracker = new ItemTracker<>("Corpse Tracker", Data::new, profile -> profile.corpseTracker,
                () -> config().tracker, CorpseTracker::draw);
        CorpseLoot.onLooted((type, loots, won) -> {
            // With the feature off, nothing is counted, not even the corpse.
            if (!config().enabled) return;
            tracker.modify(data -> data.corpsesLooted.merge(type, 1L, Long::sum));
            for (CorpseLoot.Loot loot : loots) {
                // Colour codes are removed before the id lookup; a reward with no known id is left
                // out of the items, though the corpse was still counted above.
                String id = CombatUtils.internalNameFromItemName(MiscText.removeColor(loot.name()));
                if (id != null) tracker.addItem(id, loot.amount(), false);
            }
        });
        new CombatHud(HUD_ID, "skyme.mining.sh.hud.corpseTracker", () -> {
            ItemTracker<?> shown = shownTracker();
            // With nothing to show, the HUD gets no lines.
            return shown == null ? List.of() : shown.getDisplay();
        }, () -> List.of(CombatHud.Line.of("§b§lCorpse Tracker"), CombatHud.Line.of("§9Lapis: §e12")),
                () -> config().enabled, () -> shownTracker() != null, true, true, 1.0f, 4, 210);
    }

    /** The tracker while it is on and in the Dwarven Mines (mineshafts included) or, if so set, inside a mineshaft only; else null. */
    public static @Nullable ItemTracker<?> shownTracker() {
        // Null before init has run or while the feature is off.
        if (tracker == null || !config().enabled) return null;
        return MiningUtil.isInDwarvenMines() && (!config().onlyInMineshaft || MiningUtil.isInGlaciteMineshaft()) ? tracker : null;
    }

    private static List<CombatHud.Line> draw(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§b§lCorpse Tracker"));
        // The sum of all per-type counts, e.g. 3 Lapis and 2 Umber give 5, passed to the profit
        // line as the number of corpses.
        long total = 0;
        for (ShCorpseType type : ShCorpseType.values()) {
            long count = data.corpsesLooted.getOrDefault(type, 0L);
            total += count;
            if (count > 0) lines.add(CombatHud.Line.of(type.displayName + ": §e" + MiscText.addSeparators(count)));
        }
        // Every item passes the filter; the returned value is used as the profit for the total
        // line.
        double profit = tracker.drawItems(data, id -> true, lines);
        lines.addAll(tracker.addTotalProfit(profit, total, "corpse", tracker.uptimeMillis(data), "Corpses"));
        return lines;
    }
}
