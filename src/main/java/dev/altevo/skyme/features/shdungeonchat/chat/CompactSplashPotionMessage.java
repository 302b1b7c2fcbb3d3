/*
 * Replaces the long splash potion notice with a short line. The allow hook runs every clean chat
 * line through compact. When the feature is on and the line matches, the original is blocked and
 * the short form is sent, either plain or as a line that runs /effects when clicked.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * "BUFF! You were splashed by X with Y! Press TAB or type /effects to view your active effects." is
 * shortened to "X splashed you with Y", which opens /effects when clicked (if so configured).
 */
public final class CompactSplashPotionMessage {
    private static final Pattern BY_OTHER = Pattern.compile(
            "^BUFF! You were splashed by (?<player>.+?) with (?<potion>.+?)! Press TAB or type /effects to view your active effects\\.$");
    private static final Pattern BY_SELF = Pattern.compile(
            "^BUFF! You splashed yourself with (?<potion>.+?)! Press TAB or type /effects to view your active effects\\.$");

    private CompactSplashPotionMessage() {
    }

    public static void init() {
        ShChatEvents.onAllow(event -> {
            String compact = compact(event.cleanMessage.strip());
            if (compact == null || !ShDungeonChat.config().chat.compactPotionMessages.enabled) return;
            event.block("compact splash potion");
            if (ShDungeonChat.config().chat.compactPotionMessages.clickableChatMessage) {
                ShChat.clickableChat(compact, "/effects", "View your active effects", false);
            } else {
                ShChat.chat(compact, false);
            }
        });
    }

    /** The short form of a splash line, or null when it is none. */
    static @Nullable String compact(String message) {
        Matcher other = BY_OTHER.matcher(message);
        // That example becomes "§aSteve §7splashed you with §bSpeed II".
        if (other.matches()) return "§a" + other.group("player") + " §7splashed you with §b" + other.group("potion");
        Matcher self = BY_SELF.matcher(message);
        // A self-splash keeps the same shape, with "You" as the subject.
        if (self.matches()) return "§aYou §7splashed yourself with §b" + self.group("potion");
        return null;
    }
}
