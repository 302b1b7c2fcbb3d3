package dev.altevo.skyme.features.chat;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Filters the mimic-kill chat message depending on the
 * {@link dev.altevo.skyme.config.SkyMeConfig.Chat#hideMimicKill} option.
 * <p>
 * Modes:
 * <ul>
 *   <li>{@code PASS}: show the message (vanilla behaviour).</li>
 *   <li>{@code FILTER}: drop it entirely.</li>
 *   <li>{@code ACTION_BAR}: move it to the action bar.</li>
 *   <li>{@code TOAST}: show a toast notification instead.</li>
 * </ul>
 */
public final class MimicFilter {

    /**
     * Matches lines ending in {@code Mimic dead} / {@code Mimic Killed!} or the
     * {@code $SKYTILS-DUNGEON-SCORE-MIMIC$} marker.
     */
    public static final Pattern PATTERN = Pattern.compile(
            ".*?(?:"
                    + "Mimic dead!?"
                    + "|Mimic Killed!"
                    + "|\\$SKYTILS-DUNGEON-SCORE-MIMIC\\$"
                    + ")$");

    private MimicFilter() {
    }

    /**
     * Matches a message against {@link #PATTERN}, reacting only when it matches in full.
     *
     * @return the configured {@link #state()}, or {@link ChatFilterResult#PASS} when the
     * option is {@code PASS}, the message does not match, or the dungeon guard stands down.
     */
    public static ChatFilterResult onMessage(Component component, String message) {
        // Follows the same rules as ChatPatternListener.onMessage, but ChatFilters runs it only
        // after every listener has passed.
        final ChatFilterResult state = state();
        if (state == ChatFilterResult.PASS) {
            return ChatFilterResult.PASS;
        }
        final var matcher = PATTERN.matcher(message);
        // Whole-message match. The leading .*? accepts any prefix, so only the ending has to fit.
        if (matcher.matches() && onMatch(component, matcher)) {
            return state;
        }
        return ChatFilterResult.PASS;
    }

    /**
     * The current {@link dev.altevo.skyme.config.SkyMeConfig.Chat#hideMimicKill} setting.
     */
    private static ChatFilterResult state() {
        return SkyMeConfigManager.get().chat.hideMimicKill;
    }

    /**
     * Reacts to the mimic-kill message.
     *
     * @return {@code true} once registered inside a started dungeon with a mimic on the
     * floor; else {@code false} so the message shows vanilla.
     */
    private static boolean onMatch(Component component, Matcher matcher) {
        // All three guards must hold. Otherwise the message is left as it is and no kill is
        // recorded.
        if (DungeonsUtil.isInDungeons() && DungeonScore.isDungeonStarted() && DungeonScore.isMimicOnCurrentFloor()) {
            // Recorded on match even when the message is then dropped or moved, so hiding it does
            // not lose the kill for the score.
            DungeonScore.onMimicKill();
            return true;
        }
        return false;
    }
}
