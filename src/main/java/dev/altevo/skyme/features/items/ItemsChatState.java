/*
 * Watches game chat to track the Skyblock profile name and ID, along with two separately tracked
 * dungeon-run flags. The chat listeners feed onMessage, which sets these flags from fixed lines
 * and patterns, while the join, tick and level-change listeners reset them. All state is static,
 * so init must be registered once before the getters carry anything but the defaults.
 */
package dev.altevo.skyme.features.items;

import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Chat-driven profile and dungeon-run detection.
 */
public final class ItemsChatState {
    private static final Pattern PROFILE_CHAT_PATTERN = Pattern.compile("You are playing on profile: ([A-Za-z]+).*");
    private static final Pattern SWITCH_PROFILE_CHAT_PATTERN = Pattern.compile("Your profile was changed to: ([A-Za-z]+).*");
    private static final String PROFILE_ID_PREFIX = "Profile ID: ";
    private static final Pattern TEAM_SCORE_PATTERN = Pattern.compile(" +Team Score: [0-9]+ \\([A-z+]+\\)");
    private static final Pattern NOAMM_RUN_END = Pattern.compile("^\\s*(Master Mode)? ?(?:The)? Catacombs - (Floor (.{1,3})|Entrance)$");

    /**
     * "Unknown" until a profile line is seen, and reset to it whenever the player leaves Skyblock.
     */
    private static String profileName = "Unknown";
    private static String profileId = "";
    private static boolean skyblockerDungeonStarted = false;
    private static boolean noammDungeonStarted = false;
    private static boolean noammDungeonEnded = false;
    private static boolean wasOnSkyblock = false;

    private ItemsChatState() {}

    public static void init() {
        // Allowed and canceled game messages are both handled so messages hidden by other handlers
        // still update state; action-bar overlay messages are ignored, and returning true never
        // blocks a message.
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            if (!overlay) handleMessage(component);
            return true;
        });
        ClientReceiveMessageEvents.GAME_CANCELED.register((component, overlay) -> {
            if (!overlay) handleMessage(component);
        });
        // A new connection clears the dungeon flags but keeps the profile name and ID.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, minecraft) -> {
            skyblockerDungeonStarted = false;
            noammDungeonStarted = false;
            noammDungeonEnded = false;
        });
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            boolean onSkyblock = SkyblockState.isOnSkyblock();
            // Acts only on the tick where Skyblock turns from on to off.
            if (wasOnSkyblock && !onSkyblock) {
                profileName = "Unknown";
            }
            wasOnSkyblock = onSkyblock;

            // The Mort-based run flag is cleared on every tick spent outside a dungeon.
            if (!SkyblockState.isInDungeon()) {
                skyblockerDungeonStarted = false;
            }
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((minecraft, level) -> {
            noammDungeonStarted = false;
            noammDungeonEnded = false;
        });
    }

    private static void handleMessage(Component component) {
        try {
            onMessage(component);
        } catch (Exception exception) { // chat parsing must not break chat
            ItemsErrors.log("Items chat state failed", exception);
        }
    }

    public static void onMessage(Component message) {
        String raw = message.getString();
        // Patterns run on the stripped text, while the profile ID check below uses the raw string.
        String text = ChatFormatting.stripFormatting(raw);
        if (text == null) {
            return;
        }

        Matcher matcher = PROFILE_CHAT_PATTERN.matcher(text);
        if (matcher.matches()) {
            profileName = matcher.group(1);
        } else if ((matcher = SWITCH_PROFILE_CHAT_PATTERN.matcher(text)).matches()) {
            profileName = matcher.group(1);
        }

        // profile IDs are only read while on Skyblock
        if (SkyblockState.isOnSkyblock() && raw.startsWith(PROFILE_ID_PREFIX)) {
            profileId = raw.substring(PROFILE_ID_PREFIX.length());
        }

        // This run starts on Mort's greeting and ends at a team score line.
        if (text.equals("[NPC] Mort: You should find it useful if you get lost.")) {
            skyblockerDungeonStarted = true;
        }
        if (TEAM_SCORE_PATTERN.matcher(text).matches()) {
            skyblockerDungeonStarted = false;
        }
        // This run starts on Mort's map line and is marked ended by a floor title line; both flags
        // stay until a level change or rejoin.
        if (text.equals("[NPC] Mort: Here, I found this map when I first entered the dungeon.")) {
            noammDungeonStarted = true;
        }
        if (NOAMM_RUN_END.matcher(text).matches()) {
            noammDungeonEnded = true;
        }
    }

    public static String profileName() {
        return profileName;
    }

    public static String profileId() {
        return profileId;
    }

    public static boolean isSkyblockerDungeonStarted() {
        return skyblockerDungeonStarted;
    }

    public static boolean isNoammDungeonRunActive() {
        // Active only inside a dungeon after the start line and before the end line.
        return SkyblockState.isInDungeon() && noammDungeonStarted && !noammDungeonEnded;
    }

    // seeds profile state directly for tests
    public static void setForTesting(String profileName, String profileId) {
        ItemsChatState.profileName = profileName;
        ItemsChatState.profileId = profileId;
    }
}
