/*
 * Compacts the stash reminder lines. While the feature is on, each clean chat line goes through
 * onLine. Follow-up lines are always hidden, "added" lines when configured, and a reminder is
 * replaced by one clickable line unless its count is below the threshold or repeats the last
 * count. The last count is shared state, reset on a world change when configured.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;

/**
 * The stash reminders: "You have N items/materials stashed away!" with its follow-up lines becomes one
 * clickable line that picks the stash up (or views it); small counts, repeats of the same count and
 * the "added to your stash" lines can be hidden.
 */
public final class StashCompact {
    /**
     * "You have 1,234 items stashed away!" gives count "1,234" and type "items"; one or more "!"
     * are accepted.
     */
    private static final Pattern STASHED = Pattern.compile("^You have (?<count>[\\d,]+) (?<type>items?|materials?) stashed away!+$");
    private static final Pattern FOLLOW_UP = Pattern.compile("^(?:\\(This totals [\\d,]+ types? of \\w+ stashed!\\)|>>> CLICK HERE to pick (?:them|it) up! <<<)$");
    /**
     * Item stash, material stash and the plain "your stash" form all match.
     */
    private static final Pattern ADDED = Pattern.compile("^\\[Added] .+ (?:was|were) added to your (?:item |material )?stash!?$");
    /**
     * -1 matches no parsed count, since the pattern takes only digits and commas, so the first
     * reminder is never a repeat.
     */
    private static int lastCount = -1;

    private StashCompact() {
    }

    private static ShDungeonChatConfig.Stash config() {
        return ShDungeonChat.config().chat.stashMessages;
    }

    public static void init() {
        ShChatEvents.onAllow(event -> {
            if (config().enabled && onLine(event.cleanMessage.strip())) event.block("stash compact");
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            if (config().worldChangeReset) lastCount = -1;
        });
    }

    /** Takes one stash line; true when the original line is to be hidden. */
    static boolean onLine(String message) {
        if (FOLLOW_UP.matcher(message).matches()) return true;
        if (ADDED.matcher(message).matches()) return config().hideAddedMessages;
        Matcher stashed = STASHED.matcher(message);
        if (!stashed.matches()) return false;
        // Commas are removed before parsing; a count beyond int range throws.
        int count = Integer.parseInt(stashed.group("count").replace(",", ""));
        boolean materials = stashed.group("type").startsWith("material");
        boolean repeat = count == lastCount;
        // Updated before the hide checks, so a hidden reminder still counts as the last one seen.
        lastCount = count;
        // With a threshold of 50, a count of 10 is hidden; with duplicates hidden, 1,234 twice in
        // a row hides the second.
        if (count < config().hideLowWarningsThreshold || repeat && config().hideDuplicateWarning) return true;
        // /viewstash gets "material" or "item" from the type in the line; otherwise /pickupstash
        // serves both types.
        String command = config().useViewStash ? "/viewstash " + (materials ? "material" : "item") : "/pickupstash";
        ShChat.clickableChat("§6[Stash] §e" + count + (materials ? " materials" : " items") + " stashed §7(click to "
                + (config().useViewStash ? "view" : "pick up") + ")", command, command, false);
        // The original is hidden here too, since the compact line replaces it.
        return true;
    }
}
