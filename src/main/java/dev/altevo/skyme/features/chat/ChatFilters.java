/*
 * Decides, for each game message the client receives, whether it reaches chat. Off Skyblock, or
 * with Skyblock features inactive, every message passes. Otherwise its plain text goes through the
 * registered listeners in order, and the first result other than PASS wins. MimicFilter is
 * consulted only when all of them pass. The chosen result then drops the line, moves it to the
 * action bar or a toast, or keeps it.
 */
package dev.altevo.skyme.features.chat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ChatFilters {
    private static final List<ChatPatternListener> LISTENERS = new ArrayList<>();

    /**
     * Set on the first exception, so later failures of the callback are not logged again.
     */
    private static boolean loggedError = false;

    private ChatFilters() {
    }

    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            try {
                return allowMessage(component, overlay);
            } catch (Exception e) {
                if (!loggedError) {
                    loggedError = true;
                    SkyMe.LOGGER.error("[SkyMe] Chat filter failed (further errors are not logged)", e);
                }
                return true; // fail open: never drop chat because of our own bug
            }
        });
    }

    /**
     * Registers a listener; listeners run in registration order.
     */
    public static void register(ChatPatternListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * @return {@code true} to let the message through, {@code false} to drop it.
     */
    public static boolean allowMessage(Component component, boolean overlay) {
        if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive()) {
            return true;
        }

        // Listeners and the mimic pattern match this text with formatting codes stripped, while
        // the original component is what gets shown or moved.
        String message = ChatFormatting.stripFormatting(component.getString());

        ChatFilterResult result = ChatFilterResult.PASS;
        for (ChatPatternListener listener : LISTENERS) {
            result = listener.onMessage(component, message);
            if (result != ChatFilterResult.PASS) {
                break;
            }
        }
        if (result == ChatFilterResult.PASS) {
            result = MimicFilter.onMessage(component, message);
        }

        switch (result) {
            case PASS:
                break;
            case ACTION_BAR:
                // A line that already arrived on the action bar stays there.
                if (overlay) {
                    return true;
                }
                LocalPlayer player = Minecraft.getInstance().player;
                if (player != null) {
                    player.sendOverlayMessage(component);
                    return false;
                }
                // With no player to show it on, the message falls through and stays in chat.
                break;
            case TOAST:
                // The configured duration is multiplied by 1000 and truncated, so 2.5 gives 2500
                // for the toast.
                Minecraft.getInstance().gui.toastManager().addToast(
                        new BasicToast(component, (long) (SkyMeConfigManager.get().chat.toastDisplayDuration * 1000F), null));
                return false;
            case FILTER:
                return false;
        }

        return true;
    }
}
