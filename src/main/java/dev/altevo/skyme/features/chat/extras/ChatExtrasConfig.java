/*
 * Holds the chat-extras settings as a plain mutable tree, with defaults set in the field
 * initialisers. fillNulls repairs an instance whose sections or fields came back null by filling
 * them from a fresh default instance.
 */
package dev.altevo.skyme.features.chat.extras;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Settings for the chat extras: centered text and smooth separators under {@code betterHypixelChat},
 * channel tabs under {@code chatTabs}, key-held peeking under {@code chatPeek}, and scam screening
 * under {@code scamScreener}.
 */
public class ChatExtrasConfig {
    public BetterHypixelChat betterHypixelChat = new BetterHypixelChat();
    public ChatTabs chatTabs = new ChatTabs();
    public ChatPeek chatPeek = new ChatPeek();
    public ScamScreener scamScreener = new ScamScreener();

    public static class BetterHypixelChat {
        public boolean centeredText = true;
        public boolean smoothSeparators = true;
    }

    public static class ChatTabs {
        public boolean enabled = true;
        public boolean switchChannel = false;
    }

    public static class ChatPeek {
        public boolean enabled = true;
    }

    public static class ScamScreener {
        public boolean enabled = true;
        /**
         * Defaults to MEDIUM; the constants are declared from LOW up to CRITICAL.
         */
        public RiskLevel minimumRiskLevel = RiskLevel.MEDIUM;
        public boolean playSound = true;
        public List<String> whitelist = new ArrayList<>();

        public enum RiskLevel {
            LOW, MEDIUM, HIGH, CRITICAL
        }
    }

    /**
     * Returns fresh defaults for null input. Otherwise it mutates and returns the same object,
     * replacing each null section with its default. The scamScreener section is filled before its
     * own fields are checked, so those lookups cannot hit null. Only the enum and the list can be
     * null inside the sections, because the other fields are primitives.
     */
    public static ChatExtrasConfig fillNulls(@Nullable ChatExtrasConfig extras) {
        ChatExtrasConfig defaults = new ChatExtrasConfig();
        if (extras == null) {
            return defaults;
        }
        if (extras.betterHypixelChat == null) {
            extras.betterHypixelChat = defaults.betterHypixelChat;
        }
        if (extras.chatTabs == null) {
            extras.chatTabs = defaults.chatTabs;
        }
        if (extras.chatPeek == null) {
            extras.chatPeek = defaults.chatPeek;
        }
        if (extras.scamScreener == null) {
            extras.scamScreener = defaults.scamScreener;
        }
        if (extras.scamScreener.minimumRiskLevel == null) {
            extras.scamScreener.minimumRiskLevel = defaults.scamScreener.minimumRiskLevel;
        }
        if (extras.scamScreener.whitelist == null) {
            extras.scamScreener.whitelist = new ArrayList<>();
        }
        // Drops null entries, e.g. from a hand-edited file.
        extras.scamScreener.whitelist.removeIf(Objects::isNull);
        return extras;
    }
}
