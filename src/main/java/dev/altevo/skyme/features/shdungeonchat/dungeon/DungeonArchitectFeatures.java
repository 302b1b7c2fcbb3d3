/*
 * Watches cleaned chat lines, while in a dungeon, for a puzzle failure: either the general "PUZZLE
 * FAIL!" line or the quiz statue's wrong-answer line. It then posts a clickable red line that
 * names the player and runs a sack command for one Architect's First Draft. init must be called
 * once to hook the chat listener, and onChat keeps no state.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A failed puzzle can be reset with an Architect's First Draft: when a puzzle fails, a clickable line
 * offers to take one from the sacks.
 */
public final class DungeonArchitectFeatures {
    /**
     * The name group takes 1 to 16 word characters, and the whole trimmed line must match from its
     * start.
     */
    private static final Pattern PUZZLE_FAIL = Pattern.compile("^PUZZLE FAIL! (?<name>\\w{1,16}) .*$");
    private static final Pattern QUIZ_FAIL = Pattern.compile("^\\[STATUE] Oruo the Omniscient: (?<name>\\w{1,16}) chose the wrong answer!.*$");

    private DungeonArchitectFeatures() {
    }

    public static void init() {
        ShChatEvents.onAllow(event -> onChat(event.cleanMessage));
    }

    static void onChat(String message) {
        if (!ShDungeonApi.inDungeon() || !ShDungeonChat.config().dungeon.architectNotifier) return;
        Matcher fail = PUZZLE_FAIL.matcher(message.strip());
        // Both patterns share the group name "name", so the same fail.group call works whichever
        // one matched.
        if (!fail.matches()) fail = QUIZ_FAIL.matcher(message.strip());
        if (!fail.matches()) return;
        ShChat.clickableChat("§c" + fail.group("name") + " failed a puzzle! §eClick to get an Architect's First Draft from your sacks.",
                "/gfs ARCHITECT_FIRST_DRAFT 1", "Take an Architect's First Draft from the sacks", true);
    }
}
