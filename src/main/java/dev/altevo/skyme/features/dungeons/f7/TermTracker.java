/*
 * Counts the terminals, devices and levers each player completes, as reported in chat, and posts
 * one summary line per player when the core entrance opens. init routes non-overlay game messages
 * to onChat and clears the shared static map on every level change. The testing helpers read and
 * clear that same map.
 */
package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.SkyblockState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public final class TermTracker {

    /**
     * Group 1 is a name of 1 to 16 word characters and group 2 is the object word; "Player1
     * completed a device! (2/4)" yields Player1 and device.
     */
    private static final Pattern PATTERN = Pattern.compile("^(\\w{1,16}) (?:activated|completed) a (\\w+)! \\(\\d/\\d\\)$");
    private static final String CORE_OPENING = "The Core entrance is opening!";
    /**
     * Insertion order makes the summary list players in the order they first completed something.
     */
    private static final Map<String, Map<String, Integer>> COMPLETED = new LinkedHashMap<>();

    private TermTracker() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            if (!overlay) {
                DungeonsUtil.safe("terminal tracker", () -> onChat(component.getString()));
            }
            return true;
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> COMPLETED.clear());
    }

    public static void onChat(final String message) {
        if (!SkyMeConfigManager.get().dungeonsExtra.termTracker || !SkyblockState.skyblockFeaturesActive() || !SkyblockState.isInDungeon()) {
            return;
        }
        String stripped = ChatFormatting.stripFormatting(message);
        if (stripped == null) {
            return;
        }
        if (stripped.equals(CORE_OPENING)) {
            // A type the player never completed prints as 0, and the map is not cleared here.
            COMPLETED.forEach((player, counts) -> SkyMe.message(Component.literal("§b" + player + " §7completed §f" + counts.getOrDefault("terminal", 0) + " §7terms, §f" + counts.getOrDefault("device", 0) + " §7devices, and §f" + counts.getOrDefault("lever", 0) + " §7levers!")));
            return;
        }
        final Matcher matcher = PATTERN.matcher(stripped);
        if (!matcher.matches()) {
            return;
        }
        final String type = matcher.group(2);
        // Any other object word is ignored.
        if (!type.equals("terminal") && !type.equals("lever") && !type.equals("device")) {
            return;
        }
        COMPLETED.computeIfAbsent(matcher.group(1), player -> new LinkedHashMap<>()).merge(type, 1, Integer::sum);
    }

    public static int[] countsForTesting(final String player) {
        Map<String, Integer> counts = COMPLETED.getOrDefault(player, Map.of());
        // The order is terminal, device, lever.
        return new int[]{counts.getOrDefault("terminal", 0), counts.getOrDefault("device", 0), counts.getOrDefault("lever", 0)};
    }

    public static void resetForTesting() {
        COMPLETED.clear();
    }
}
