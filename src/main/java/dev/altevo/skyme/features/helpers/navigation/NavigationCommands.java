/*
 * Sends a chat line or command for the local player, keeping plain chat messages at least
 * MIN_DELAY milliseconds apart by queueing later ones on the tick scheduler.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.Scheduler;

import net.minecraft.client.Minecraft;
import net.minecraft.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public final class NavigationCommands {

    private static final int MIN_DELAY = 200;

    /**
     * Send time in milliseconds of the latest chat message, already sent or scheduled.
     */
    private static long lastChatMessage = 0;

    private NavigationCommands() {
    }

    public static void sendAfterCooldown(String command) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            SkyMe.LOGGER.error("[SkyMe] Tried to send a message while the player is null: {}", command);
            return;
        }
        String message = StringUtil.trimChatMessage(StringUtils.normalizeSpace(command.trim()));
        // Commands skip the spacing and are passed on without their slash.
        if (message.startsWith("/")) {
            Scheduler.sendCommand(message.substring(1));
            return;
        }
        long diff = lastChatMessage + MIN_DELAY - System.currentTimeMillis();
        if (diff < 0) {
            lastChatMessage = System.currentTimeMillis();
            mc.player.connection.sendChat(message);
        } else {
            // Claims the next free slot. If the last slot is 1000 and now is 1050, diff is 150,
            // the slot moves to 1200 and the send waits 3 ticks.
            lastChatMessage += MIN_DELAY;
            // Delay converted from milliseconds to ticks (50 ms each)
            Scheduler.schedule(() -> {
                if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.connection.sendChat(message);
                }
            }, (int) Math.ceil(diff / 50.d));
        }
    }
}
