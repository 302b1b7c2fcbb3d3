/*
 * Times a SkyBlock kick from start to finish. onChat stamps kickedAt when a chat message matches
 * one of the kick notices. The end-of-tick handler registered in init clears that stamp once
 * SkyblockState reports SkyBlock again, and after the configured warnTime seconds it shows a
 * one-time title with sound. The Display HUD element reads the same two static fields, so it
 * appears only while kickedAt is non-zero, and its text turns from yellow to green once the
 * warning has fired. init must run first, since it registers both the HUD element and the tick
 * handler.
 */
package dev.altevo.skyme.features.misc.events;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * After being kicked from SkyBlock, shows how long ago it happened and warns once the configured
 * time has passed, so the player knows to try joining again. Ends on reaching SkyBlock.
 */
public final class SkyBlockKickDuration {
    public static final String HUD_ID = "misc_kick_duration";
    private static final Pattern KICKED = Pattern.compile(
            "You were kicked while joining that server!|There was a problem joining SkyBlock, try again in a moment!"
                    + "|A kick occurred in your connection, so you were put in the SkyBlock lobby!");

    /**
     * Zero means no kick is being timed; every reader treats it as the off state.
     */
    private static long kickedAt = 0;
    /**
     * Stops the title from firing more than once per kick; each new kick message resets it.
     */
    private static boolean warned = false;

    private SkyBlockKickDuration() {}

    static MiscEventsConfig.KickDuration config() {
        return MiscEvents.config().kickDuration;
    }

    static void init() {
        HudManager.register(new Display());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (kickedAt == 0) return;
            // Reaching SkyBlock ends the timing, which also hides the HUD through shouldRender.
            if (SkyblockState.isOnSkyblock()) {
                kickedAt = 0;
                return;
            }
            // warnTime is in seconds, and multiplying by 1000L keeps the comparison in long
            // milliseconds; for example, a warnTime of 30 fires once 30000 ms have passed.
            if (!warned && config().enabled && System.currentTimeMillis() - kickedAt >= config().warnTime * 1000L) {
                warned = true;
                TitleContainer.addTitleAndPlaySound(new Title(Component.literal("§eTry rejoining SkyBlock now!")), 60);
            }
        });
    }

    static void onChat(String message) {
        // Colour codes are stripped and the text is trimmed before a whole-string match, so any
        // extra text around a notice stops it from counting.
        if (!KICKED.matcher(dev.altevo.skyme.features.misc.skyhannidata.MiscText.removeColor(message).trim()).matches()) return;
        kickedAt = System.currentTimeMillis();
        warned = false;
    }

    private static String text(boolean preview) {
        // With no kick timed, the preview shows a fixed 42 seconds; otherwise it shows elapsed
        // whole seconds, so 125000 ms gives 125 seconds, shown as 2m 5s.
        long seconds = preview && kickedAt == 0 ? 42 : (System.currentTimeMillis() - kickedAt) / 1000;
        return (warned ? "§a" : "§e") + "Kicked from SkyBlock §f" + seconds / 60 + "m " + seconds % 60 + "s §7ago";
    }

    private static final class Display extends HudElement {
        Display() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.kickDuration"));
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return kickedAt != 0;
        }

        @Override
        public int width(boolean preview) {
            return Minecraft.getInstance().font.width(text(preview));
        }

        @Override
        public int height(boolean preview) {
            return Minecraft.getInstance().font.lineHeight;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            graphics.text(Minecraft.getInstance().font, text(preview), 0, 0, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // Centres the element horizontally by subtracting half its own width from the screen's
            // middle.
            return screenWidth / 2 - width / 2;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return 40;
        }
    }
}
