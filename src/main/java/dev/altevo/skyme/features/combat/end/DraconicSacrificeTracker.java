/*
 * Counts Draconic Altar sacrifices from chat and feeds the essence and bonus drops into a
 * per-profile item tracker. A game-chat hook strips colour and whitespace and passes each
 * non-overlay line to onChat. A sacrifice line raises the count, tallies the item by its chat name
 * and adds the essence as a tracked item; a bonus line adds one of the item it names. init must
 * run first, because onChat and draw use the tracker it builds. The HUD shows the tracker only in
 * The End and, when so configured, only in the Void Slate area.
 */
package dev.altevo.skyme.features.combat.end;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * The Draconic Altar: what was sacrificed, the Dragon Essence it gave, and the bonus loot that came
 * with it, per profile.
 */
public final class DraconicSacrificeTracker {
    public static final String HUD_ID = "combat_draconic_sacrifice_tracker";
    private static final Pattern SACRIFICE = Pattern.compile("^SACRIFICE! You turned (?<item>.+) into (?<amount>[\\d,]+) Dragon Essence!$");
    private static final Pattern BONUS = Pattern.compile("^BONUS LOOT! You also received (?<item>.+) from your sacrifice!$");

    /**
     * Per-profile fields kept beside the tracked items; resetFields clears them.
     */
    public static final class Data extends TrackerData {
        /**
         * Keyed by the item name as written in chat, in first-seen order; each repeat adds 1.
         */
        public Map<String, Long> sacrificedItemsMap = new LinkedHashMap<>();
        public long sacrifices = 0;

        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Received §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of("§7Sacrifices gave §6" + MiscText.shortFormat(coinItem.totalAmount) + " coins§7.");
        }

        @Override
        protected void resetFields() {
            sacrificedItemsMap.clear();
            sacrifices = 0;
        }
    }

    private static ItemTracker<Data> tracker;

    private DraconicSacrificeTracker() {
    }

    private static CombatConfig.DraconicSacrificeTracker config() {
        return Combat.config().endIsland.draconicSacrificeTracker;
    }

    private static boolean shown() {
        return config().enabled && CombatUtils.inTheEnd()
                && (!config().onlyInVoidSlate || "Void Slate".equals(dev.altevo.skyme.features.slayer.Slayers.area()));
    }

    public static void init() {
        // The tracker reaches its data through the profile's draconicSacrificeTracker field and
        // builds its lines with draw.
        tracker = new ItemTracker<>("Draconic Sacrifice Tracker", Data::new, d -> d.draconicSacrificeTracker,
                () -> config().tracker, DraconicSacrificeTracker::draw);
        new CombatHud(HUD_ID, "skyme.combat.hud.draconicSacrificeTracker", () -> shown() ? tracker.getDisplay() : List.of(),
                () -> List.of(CombatHud.Line.of("§5§lDraconic Sacrifice Tracker"), CombatHud.Line.of("§7Sacrifices: §e12")),
                () -> config().enabled, DraconicSacrificeTracker::shown, true, true, 1.0f, 4, 110);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) Combat.safe("draconic sacrifice tracker", () -> onChat(MiscText.removeColor(message.getString()).strip()));
        });
    }

    static void onChat(String text) {
        if (!config().enabled || !CombatUtils.inTheEnd()) return;
        Matcher sacrifice = SACRIFICE.matcher(text);
        if (sacrifice.matches()) {
            String item = sacrifice.group("item");
            // "SACRIFICE! You turned Ender Helmet into 1,200 Dragon Essence!" yields item "Ender
            // Helmet" and amount "1,200".
            int essence = MiscText.formatInt(sacrifice.group("amount"));
            // The counters change through modify, while the essence goes through addItem under the
            // fixed ID ESSENCE_DRAGON so it is listed among the tracked items.
            tracker.modify(d -> {
                d.sacrifices++;
                d.sacrificedItemsMap.merge(item, 1L, Long::sum);
            });
            tracker.addItem("ESSENCE_DRAGON", essence, false);
            // Returns so that a sacrifice line is never also tested as a bonus line.
            return;
        }
        Matcher bonus = BONUS.matcher(text);
        if (bonus.matches()) {
            String id = CombatUtils.internalNameFromItemName(bonus.group("item"));
            // A bonus item whose name maps to no internal ID is not recorded.
            if (id != null) tracker.addItem(id, 1, false);
        }
    }

    /** A share as a percentage with two decimals ("12.50%"); NaN and infinity read as 0. */
    public static String formatPercentage(double share) {
        // A share of 0.125 gives "12.50%", and 0/0 gives "0.00%".
        if (Double.isNaN(share) || Double.isInfinite(share)) share = 0;
        return String.format(Locale.ROOT, "%.2f%%", share * 100);
    }

    private static List<CombatHud.Line> draw(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§5§lDraconic Sacrifice Tracker"));
        lines.add(CombatHud.Line.of("§7Sacrifices: §e" + MiscText.addSeparators(data.sacrifices)));
        // The value drawItems returns is passed on as the profit, together with the sacrifice
        // count and uptime, to the summary lines.
        double profit = tracker.drawItems(data, id -> true, lines);
        lines.addAll(tracker.addTotalProfit(profit, data.sacrifices, "sacrifice", tracker.uptimeMillis(data), "Sacrifices"));
        return lines;
    }
}
