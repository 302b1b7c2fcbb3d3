/*
 * Keeps one ItemTracker per slayer type, stored per profile under the type's enum name. Two
 * sources feed it: item-add events from ItemAddManager while a quest is running, and the
 * quest-complete chat line, which counts a boss. The CombatHud shows whichever tracker
 * shownTracker picks for the current quest's slayer, and draw builds that tracker's lines.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.combat.tracker.TrackerData;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * Slayer profit per slayer: bosses killed and the items that came in during the quest, priced, per
 * profile. The tracker of the slayer being done is the one shown.
 */
public final class SlayerProfitTracker {
    public static final String HUD_ID = "slayer_profit_tracker";

    public static final class Data extends TrackerData {
        /**
         * Count of completed quests, raised by the quest-complete chat line and cleared by
         * resetFields.
         */
        public long slayerBosses = 0;

        @Override
        public List<String> getDescription(long amount) {
            return List.of("§7Dropped §e" + MiscText.addSeparators(amount) + " §7times.");
        }

        @Override
        public String getCoinName(TrackedItem coinItem) {
            return "§6Coins";
        }

        @Override
        public List<String> getCoinDescription(TrackedItem coinItem) {
            return List.of("§7Bosses dropped §6" + MiscText.shortFormat(coinItem.totalAmount) + " coins§7.");
        }

        @Override
        protected void resetFields() {
            slayerBosses = 0;
        }
    }

    /**
     * Filled lazily by tracker, so it holds at most one tracker per slayer type.
     */
    private static final Map<SlayerType, ItemTracker<Data>> TRACKERS = new EnumMap<>(SlayerType.class);

    private SlayerProfitTracker() {
    }

    private static SlayerConfig.ProfitTracker config() {
        return Slayers.config().skyhanni.profitTracker;
    }

    private static ItemTracker<Data> tracker(SlayerType type) {
        // On first use for a type, builds a tracker whose data lives in the profile's
        // slayerProfitData under the enum name, so each slayer keeps its own totals. The draw
        // callback carries the type, so the heading names the right slayer.
        return TRACKERS.computeIfAbsent(type, key -> new ItemTracker<>("Slayer Profit Tracker", Data::new,
                profile -> profile.slayerProfitData.computeIfAbsent(key.name(), name -> new Data()),
                () -> config().tracker, data -> draw(key, data)));
    }

    public static void init() {
        // ItemAddManager is set up here before the listener below is registered on it.
        ItemAddManager.init();
        ItemAddManager.onItemAdd((id, amount, source) -> Slayers.safe("slayer profit tracker", () -> {
            SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
            if (config().enabled && quest != null && SlayerManager.isInSlayerQuest()) {
                // Items count only while the tracker is enabled, a quest is known and
                // SlayerManager reports an active quest. The third argument is true when the item
                // came from a command.
                tracker(quest.slayerType).addItem(id, amount, source == ItemAddManager.Source.COMMAND);
            }
        }));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            if (overlay || text == null || !text.strip().equals("SLAYER QUEST COMPLETE!")) return;
            SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
            // This needs only a known quest, not isInSlayerQuest; the quest's slayer type decides
            // which tracker's boss count goes up.
            if (config().enabled && quest != null) tracker(quest.slayerType).modify(data -> data.slayerBosses++);
        });
        // The display supplier asks shownTracker on every call, so changing slayer changes the
        // tracker shown.
        new CombatHud(HUD_ID, "skyme.slayer.hud.profitTracker", () -> {
            ItemTracker<?> shown = shownTracker();
            return shown == null ? List.of() : shown.getDisplay();
        }, () -> List.of(CombatHud.Line.of("§e§lSlayer Profit Tracker"), CombatHud.Line.of("§7Bosses killed: §e12")),
                () -> config().enabled, () -> shownTracker() != null, true, true, 1.0f, 4, 190);
    }

    /** The tracker of the quest's slayer while on a quest (and the tracker is on), else null. */
    public static @Nullable ItemTracker<?> shownTracker() {
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        // Like the boss count, this needs only a known quest, not isInSlayerQuest.
        return config().enabled && Slayers.active() && quest != null ? tracker(quest.slayerType) : null;
    }

    private static List<CombatHud.Line> draw(SlayerType type, Data data) {
        // The tracker is looked up again by type, because the draw callback receives only the
        // data.
        ItemTracker<Data> tracker = tracker(type);
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§e§l" + type.xpName + " Slayer Profit Tracker"));
        lines.add(CombatHud.Line.of("§7Bosses killed: §e" + MiscText.addSeparators(data.slayerBosses)));
        // drawItems appends the item lines and returns their summed profit, which is combined with
        // the boss count for the totals lines.
        double profit = tracker.drawItems(data, id -> true, lines);
        lines.addAll(tracker.addTotalProfit(profit, data.slayerBosses, "boss", tracker.uptimeMillis(data), "Bosses"));
        return lines;
    }
}
