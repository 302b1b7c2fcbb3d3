/*
 * Tracks ghost grinding in the Mist, taken to be the Dwarven Mines below Y 100. Kills and Combat
 * XP come from action-bar lines, the best combo and Sorrow resets from chat, and drops from
 * ItemAddManager's item events. All of them are written into per-profile tracker data, and only
 * while in the Mist. init must run first: it starts ItemAddManager before subscribing to it and
 * builds the tracker that onChat and draw use.
 */
package dev.altevo.skyme.features.combat.ghost;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

/**
 * Ghost grinding in the Dwarven Mines' Mist: kills, the drops, Sorrows and the ghosts since the last
 * one, the best kill combo and the Combat XP gained, kept per profile.
 */
public final class GhostTracker {
    public static final String HUD_ID = "combat_ghost_tracker";
    /**
     * "+1,234.5 Combat (...)" puts "1,234.5" in group 1.
     */
    private static final Pattern COMBAT_XP = Pattern.compile("^\\+([\\d,.]+) Combat \\(.*\\)$");
    private static final Pattern COMBO = Pattern.compile("^\\+(\\d+) Kill Combo.*");
    /**
     * Any line starting with "RARE DROP! Sorrow" matches, whatever follows.
     */
    private static final Pattern SORROW = Pattern.compile("^RARE DROP! Sorrow.*");

    public static final class Data extends TrackerData {
        public long kills = 0;
        /**
         * Rises with each kill and returns to 0 on a Sorrow drop line.
         */
        public long ghostsSinceSorrow = 0;
        public long maxKillCombo = 0;
        public double combatXpGained = 0;

        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Dropped §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Dropped Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of("§7Ghosts dropped §6" + MiscText.shortFormat(coinItem.totalAmount) + " coins§7.");
        }

        @Override
        protected void resetFields() {
            kills = 0;
            ghostsSinceSorrow = 0;
            maxKillCombo = 0;
            combatXpGained = 0;
        }
    }

    private static ItemTracker<Data> tracker;

    private GhostTracker() {
    }

    private static CombatConfig.GhostCounter config() {
        return Combat.config().ghostCounter;
    }

    private static boolean inMist() {
        // False with no player; otherwise the player must be in the Dwarven Mines and below Y 100.
        return CombatUtils.inDwarvenMines() && net.minecraft.client.Minecraft.getInstance().player != null
                && net.minecraft.client.Minecraft.getInstance().player.getY() < 100;
    }

    public static void init() {
        ItemAddManager.init();
        tracker = new ItemTracker<>("Ghost Tracker", Data::new, d -> d.ghostTracker, () -> config().tracker, GhostTracker::draw);
        new CombatHud(HUD_ID, "skyme.combat.hud.ghostTracker", () -> config().enabled && inMist() ? tracker.getDisplay() : List.of(),
                () -> List.of(CombatHud.Line.of("§e§lGhost Tracker"), CombatHud.Line.of("§7Kills: §e1,234")),
                () -> config().enabled, GhostTracker::inMist, true, true, 1.0f, 4, 90);
        ItemAddManager.onItemAdd((id, amount, source) -> Combat.safe("ghost tracker", () -> {
            // Sack additions are skipped; the last argument tells addItem whether the item came
            // from a command.
            if (config().enabled && inMist() && source != ItemAddManager.Source.SACKS) tracker.addItem(id, amount, source == ItemAddManager.Source.COMMAND);
        }));
        // Overlay messages are passed on as well, because kills are read from the action bar.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> Combat.safe("ghost tracker", () -> onChat(MiscText.removeColor(message.getString()), overlay)));
    }

    static void onChat(String text, boolean overlay) {
        if (!config().enabled || !inMist()) return;
        Matcher xp = COMBAT_XP.matcher(text.strip());
        // Each action-bar XP line counts as one kill and adds its XP; the pattern is anchored at
        // the start, so find only matches at the start of the line.
        if (overlay && xp.find()) {
            // Commas are removed before parsing, so "1,234.5" adds 1234.5.
            double gained = Double.parseDouble(xp.group(1).replace(",", ""));
            tracker.modify(d -> {
                d.kills++;
                d.ghostsSinceSorrow++;
                d.combatXpGained += gained;
            });
            return;
        }
        // Other action-bar lines stop here; combos and Sorrows are read only from chat.
        if (overlay) return;
        Matcher combo = COMBO.matcher(text.strip());
        if (combo.matches()) {
            long value = Long.parseLong(combo.group(1));
            // Keeps the highest combo seen, so "+50 Kill Combo" after a best of 80 changes
            // nothing.
            tracker.modify(d -> d.maxKillCombo = Math.max(d.maxKillCombo, value));
        } else if (SORROW.matcher(text.strip()).matches()) {
            tracker.modify(d -> d.ghostsSinceSorrow = 0);
        }
    }

    private static List<CombatHud.Line> draw(Data data) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§e§lGhost Tracker"));
        // Only the stat lines picked in textLines are drawn, always in this fixed order, whatever
        // the list's order.
        List<CombatConfig.GhostLine> shown = config().textLines;
        if (shown.contains(CombatConfig.GhostLine.KILLS)) lines.add(CombatHud.Line.of("§7Kills: §e" + MiscText.addSeparators(data.kills)));
        if (shown.contains(CombatConfig.GhostLine.GHOSTS_SINCE_SORROW)) lines.add(CombatHud.Line.of("§7Ghosts since Sorrow: §e" + MiscText.addSeparators(data.ghostsSinceSorrow)));
        if (shown.contains(CombatConfig.GhostLine.MAX_KILL_COMBO)) lines.add(CombatHud.Line.of("§7Max kill combo: §e" + data.maxKillCombo));
        if (shown.contains(CombatConfig.GhostLine.COMBAT_XP_GAINED)) lines.add(CombatHud.Line.of("§7Combat XP: §e" + MiscText.shortFormat(data.combatXpGained)));
        double profit = tracker.drawItems(data, id -> true, lines);
        // Kills are the count handed to addTotalProfit, labelled "kill", along with the uptime.
        lines.addAll(tracker.addTotalProfit(profit, data.kills, "kill", tracker.uptimeMillis(data), "Kills"));
        return lines;
    }
}
