/*
 * Times a slayer quest from its start chat line to its completion chat line and reports the
 * elapsed time in chat. init hooks non-overlay game messages into onChat. A start match stores the
 * wall-clock time in shared static state. A completion match reads that time back, formats the
 * difference and sends a compact or verbose message, as the config chooses.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

public final class SlayerQuestTime {
    private static final Pattern QUEST_START_PATTERN = Pattern.compile("\\s*SLAYER QUEST STARTED!");
    private static final Pattern QUEST_COMPLETE_PATTERN = Pattern.compile("\\s*SLAYER QUEST COMPLETE!");
    private static final long FAR_PAST = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no start has been seen, and completion is skipped while it holds; it is
     * not reset after completion, so a later completion still measures from the same start.
     */
    private static long questStartTime = Long.MIN_VALUE;

    private SlayerQuestTime() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (!overlay) {
                Slayers.safe("slayer quest time", () -> onChat(message));
            }
            // Returning true lets every message through; the listener only observes.
            return true;
        });
    }

    public static void onChat(Component message) {
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) return;
        String text = MiscText.removeColor(MiscText.chatMessage(message));
        // matches() needs the whole uncolored text to fit, so leading whitespace is accepted but
        // any trailing text is not.
        if (QUEST_START_PATTERN.matcher(text).matches()) {
            questStartTime = System.currentTimeMillis();
        } else if (QUEST_COMPLETE_PATTERN.matcher(text).matches()) {
            onSlayerQuestComplete();
        }
    }

    private static void onSlayerQuestComplete() {
        long questStartTime = SlayerQuestTime.questStartTime;
        if (!Slayers.config().skyhanni.timeMessages.questComplete || questStartTime == Long.MIN_VALUE) return;
        String text = format(System.currentTimeMillis() - questStartTime);
        SkyMe.message(Component.literal(Slayers.config().skyhanni.timeMessages.compact
                ? "§eWhole quest: §b" + text + "§e."
                : "§eSlayer quest done in §b" + text + "§e (spawn + kill)."));
    }

    public static String format(long duration) {
        long ms = Math.abs(duration);
        // A start time in the future gives a negative difference, shown as Soon.
        if (duration < 0) return "Soon";
        // year (365 days), day, hour, minute, second in milliseconds
        long[] intervals = {
                31536000000L,
                86400000L,
                3600000L,
                60000L,
                1000L
        };
        String[] names = {"y", "d", "h", "m", "s"};
        int[] values = new int[intervals.length];
        // Each unit takes its whole multiples and passes on the remainder, so 3,725,000 ms gives
        // 1h, 2m and 5s.
        for (int i = 0; i < intervals.length; i++) {
            values[i] = (int) (ms / intervals[i]);
            ms %= intervals[i];
        }
        // Below one second every unit is zero and ms keeps the full value, so 450 ms gives "0.4s",
        // with tenths truncated.
        if (Math.abs(duration) < 1000L) return "0." + (int) (ms / 100) + "s";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Zero units are left out, so 3,600,000 ms gives "1h".
            if (values[i] != 0) {
                result.append(MiscText.addSeparators(values[i])).append(names[i]).append(' ');
            }
        }
        return result.toString().trim();
    }

    /**
     * Sets the start directly, letting the completion path run without a start message.
     */
    public static void setQuestStartForTesting(long startTime) {
        questStartTime = startTime;
    }
}
