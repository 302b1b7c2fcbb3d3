/*
 * Watches ordinary game chat for Spirit Leap teleport lines and, inside a dungeon with the leap
 * message enabled, sends one party-chat command built from the configured template. A chat line is
 * turned into a target name by leapTarget, then into a command by command. overlaySent stores a
 * shared timestamp, and the chat path stays silent for five seconds after it, so one leap never
 * sends two messages. Errors from handling a message are logged, not thrown, so they never reach
 * the event dispatcher.
 */
package dev.altevo.skyme.features.containers.leap;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/** Sends a configured party message for each Spirit Leap the player uses. */
public final class LeapMessage {
    private static final String TELEPORTED_PREFIX = "You have teleported to ";
    /**
     * Milliseconds after overlaySent during which chat leaps are ignored.
     */
    private static final long OVERLAY_GRACE_MILLIS = 5_000L;
    private static long lastOverlayMessage = 0L;

    private LeapMessage() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;

            try {
                onChat(message);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Leap message failed", exception);
            }
        });
    }

    /** Suppresses the chat-triggered message for a short while after the overlay sent one. */
    static void overlaySent() {
        lastOverlayMessage = System.currentTimeMillis();
    }

    private static void onChat(Component message) {
        String text = leapTarget(ChatFormatting.stripFormatting(message.getString()));
        // Parsing runs first, so non-leap lines are rejected before any state or config lookup.
        if (text == null || !SkyblockState.isInDungeon() || !SkyMeConfigManager.get().containers.leapOverlay.enableLeapMessage) return;
        // For example, overlaySent at t=1000 and chat at t=4000 gives 3000, which is under 5000,
        // so nothing is sent.
        if (System.currentTimeMillis() - lastOverlayMessage < OVERLAY_GRACE_MILLIS) return;

        Scheduler.sendCommand(command(text));
    }

    /** Extracts the target from a Spirit Leap teleport message. */
    static String leapTarget(String message) {
        if (message == null || !message.startsWith(TELEPORTED_PREFIX) || !message.endsWith("!")) return null;

        // Strips the prefix and the trailing "!", so "You have teleported to Steve!" yields
        // "Steve".
        String target = message.substring(TELEPORTED_PREFIX.length(), message.length() - 1).trim();
        // Only 1 to 16 word characters are accepted. This also keeps "$" and "\" out of the regex
        // replacement in command.
        return target.matches("\\w{1,16}") ? target : null;
    }

    /** Builds one party-chat command from the configured message. */
    static String command(String target) {
        String template = SkyMeConfigManager.get().containers.leapOverlay.leapMessage;
        // Replaces each literal "[name]" with the target, then collapses whitespace runs to one
        // space and trims to the chat length limit.
        return StringUtil.trimChatMessage(("pc " + (SkyMe.prefix().getString()
            + template.replaceAll("\\[name]", target)).trim())
            .replaceAll("\\s+", " "));
    }

    /** Exposes chat parsing to behavior checks; {@code null} signals no leap. */
    public static String leapTargetForTesting(String message) { return leapTarget(message); }
}
