/*
 * Tracks today's faction quests for the current profile. Each tab widget update rebuilds the whole
 * list, keeping a READY_TO_COLLECT state the widget cannot show. A chat line holding a quest's
 * name and "COMPLETE" moves an ACCEPTED quest to READY_TO_COLLECT. Every change is written back to
 * profile storage, and load rebuilds the list from it at init and on each profile join.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.dailyquest;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonTabWidgets;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.Quest;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.QuestState;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

/**
 * Today's faction quests, from the tab list's Faction Quests widget (a ticked quest is done), and the
 * chat lines that mark a quest ready to hand in. Kept per profile as "name:STATE".
 */
public final class DailyQuestHelper {
    /**
     * Replaced as a whole by load and onWidget; only onChat changes a quest in place.
     */
    public static List<Quest> quests = new ArrayList<>();

    private DailyQuestHelper() {
    }

    public static void init() {
        CrimsonTabWidgets.FACTION_QUESTS.onUpdate(DailyQuestHelper::onWidget);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            if (!overlay && text != null) onChat(text.strip());
        });
        // With no profile data, load returns early and the previous list stays.
        MiscProfileStorage.onProfileJoin(profile -> load());
        load();
    }

    private static void load() {
        CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
        if (data == null) return;
        List<Quest> loaded = new ArrayList<>();
        for (String entry : data.crimsonIsle.quests) {
            // The last colon splits name from state, so a name containing a colon survives. No
            // colon, or one at index 0, skips the entry: "Kill X:ACCEPTED" gives name "Kill X" and
            // state ACCEPTED.
            int colon = entry.lastIndexOf(':');
            if (colon <= 0) continue;
            try {
                loaded.add(new Quest(entry.substring(0, colon), QuestState.valueOf(entry.substring(colon + 1))));
            } catch (IllegalArgumentException ignored) {
                // An unknown state is dropped.
            }
        }
        quests = loaded;
    }

    private static void save() {
        CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
        if (data == null) return;
        // The ArrayList gives a modifiable copy, since Stream.toList() returns an unmodifiable
        // list.
        data.crimsonIsle.quests = new ArrayList<>(quests.stream().map(quest -> quest.displayName + ":" + quest.state.name()).toList());
        CrimsonProfileStorage.markDirty();
    }

    static void onWidget(List<String> lines) {
        // The first line is always skipped, so with fewer than two lines there are no quests to
        // read and the current list is kept.
        if (lines.size() < 2) return;
        List<Quest> next = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String text = line.strip();
            if (text.isEmpty()) continue;
            // Both marks are stripped so the name compares equal to the names kept in storage and
            // matched in chat.
            boolean done = text.contains("✔");
            String name = text.replace("✔", "").replace("✖", "").strip();
            Quest known = quests.stream().filter(quest -> quest.displayName.equals(name)).findFirst().orElse(null);
            // A tick gives COLLECTED. Otherwise a quest already flagged READY_TO_COLLECT keeps
            // that flag. Anything else, including a known quest that lost its tick, becomes
            // ACCEPTED.
            QuestState state = done ? QuestState.COLLECTED
                    : known != null && known.state == QuestState.READY_TO_COLLECT ? QuestState.READY_TO_COLLECT : QuestState.ACCEPTED;
            next.add(new Quest(name, state));
        }
        quests = next;
        save();
    }

    static void onChat(String text) {
        // "[NPC] Kuudra Follower: ... " lines aside, SkyBlock says "QUEST COMPLETE" in the quest's title line.
        for (Quest quest : quests) {
            // Only ACCEPTED quests advance, so a repeated line finds nothing to change and does
            // not save again.
            if (quest.state == QuestState.ACCEPTED && text.contains(quest.displayName) && text.contains("COMPLETE")) {
                quest.state = QuestState.READY_TO_COLLECT;
                save();
            }
        }
    }
}
