/*
 * Counts Ender Node finds from chat in The End and adds their loot to a per-profile item tracker.
 * A chat hook passes each non-overlay line, colourless and trimmed, to onChat. It counts the node,
 * tallies the loot by internal ID or, failing that, by name, and passes items with a known ID on
 * to the tracker. The HUD shows only in The End and, with onlyPickaxe set, only while the held
 * item's name contains "Pickaxe". init must run before any chat arrives, as onChat and draw use
 * the tracker it creates.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;

/** Ender Nodes mined in The End: the loot of each and how many nodes gave it, per profile. */
public final class EnderNodeTracker {
    public static final String HUD_ID = "combat_ender_node_tracker";
    /**
     * The amount is optional: "ENDER NODE! You found 5x Enchanted Obsidian!" gives 5, while "ENDER
     * NODE! You found Ender Pearl!" has no amount group.
     */
    private static final Pattern NODE = Pattern.compile("^ENDER NODE! You found (?:(?<amount>[\\d,]+)x )?(?<item>.+)!$");

    public static final class Data extends TrackerData {
        /**
         * Keyed by internal ID when the name maps to one, else by the name as written, adding the
         * amount each time.
         */
        public Map<String, Long> lootCount = new LinkedHashMap<>();
        public long nodes = 0;

        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Found §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of("§7Nodes gave §6" + MiscText.shortFormat(coinItem.totalAmount) + " coins§7.");
        }

        @Override
        protected void resetFields() {
            lootCount.clear();
            nodes = 0;
        }
    }

    private static ItemTracker<Data> tracker;

    private EnderNodeTracker() {
    }

    private static CombatConfig.EnderNodeTracker config() {
        return Combat.config().enderNodeTracker;
    }

    private static boolean shown() {
        if (!config().enabled || !CombatUtils.inTheEnd()) return false;
        var player = Minecraft.getInstance().player;
        // && binds tighter than ||, so with onlyPickaxe off the check passes even with no player.
        return !config().onlyPickaxe || player != null && player.getMainHandItem().getHoverName().getString().contains("Pickaxe");
    }

    public static void init() {
        tracker = new ItemTracker<>("Ender Node Tracker", Data::new, d -> d.enderNodeTracker, () -> config().tracker, EnderNodeTracker::draw);
        new CombatHud(HUD_ID, "skyme.combat.hud.enderNodeTracker", () -> shown() ? tracker.getDisplay() : List.of(),
                () -> List.of(CombatHud.Line.of("§5§lEnder Node Tracker"), CombatHud.Line.of("§7Nodes mined: §e37")),
                () -> config().enabled, EnderNodeTracker::shown, true, true, 1.0f, 4, 130);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) Combat.safe("ender node tracker", () -> onChat(MiscText.removeColor(message.getString()).strip()));
        });
    }

    static void onChat(String text) {
        if (!config().enabled || !CombatUtils.inTheEnd()) return;
        Matcher node = NODE.matcher(text);
        if (!node.matches()) return;
        String name = node.group("item");
        // A missing amount counts as 1.
        int amount = node.group("amount") == null ? 1 : MiscText.formatInt(node.group("amount"));
        String id = CombatUtils.internalNameFromItemName(name);
        tracker.modify(d -> {
            d.nodes++;
            // Unknown names still land in lootCount under their chat name, but only items with an
            // internal ID reach addItem.
            d.lootCount.merge(id != null ? id : name, (long) amount, Long::sum);
        });
        if (id != null) tracker.addItem(id, amount, false);
    }

    private static List<CombatHud.Line> draw(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§5§lEnder Node Tracker"));
        lines.add(CombatHud.Line.of("§7Nodes mined: §e" + MiscText.addSeparators(data.nodes)));
        double profit = tracker.drawItems(data, id -> true, lines);
        // data.nodes is the count handed to addTotalProfit with the label "node", along with the
        // uptime.
        lines.addAll(tracker.addTotalProfit(profit, data.nodes, "node", tracker.uptimeMillis(data), "Nodes"));
        return lines;
    }
}
