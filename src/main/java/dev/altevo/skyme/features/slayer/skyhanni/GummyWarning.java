/*
 * Watches chat for the eating message and stores its time. A CombatHud warning shows while your
 * own Demonlord fight runs more than an hour after that time. missing computes the condition and
 * plays the sound when it turns true. warned remembers the last result, so the sound plays once
 * for each stretch without the buff, and again only after the condition clears and returns.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.TitleContainer;

import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;

/**
 * The Inferno Demonlord wants the Re-heated Gummy Polar Bear buff (one hour from eating). While your
 * Demonlord is up without it, a warning shows, with a sound when it first appears.
 */
public final class GummyWarning {
    public static final String HUD_ID = "slayer_gummy_warning";
    private static final long BUFF_MILLIS = 60 * 60 * 1000L;
    /**
     * Half of Long.MIN_VALUE stands for "not eaten yet": now minus it stays far above BUFF_MILLIS
     * without overflowing, which now minus Long.MIN_VALUE would do.
     */
    private static long eatenAt = Long.MIN_VALUE / 2;
    private static boolean warned;

    private GummyWarning() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = ChatFormatting.stripFormatting(message.getString());
            // Overlay messages are ignored, and the match is on the start of the stripped, trimmed
            // text.
            if (!overlay && text != null && text.strip().startsWith("You ate a Re-heated Gummy Polar Bear")) eatenAt = System.currentTimeMillis();
        });
        new CombatHud(HUD_ID, "skyme.slayer.hud.gummyWarning", GummyWarning::lines,
                () -> List.of(CombatHud.Line.of("§c§lEat a Re-heated Gummy Polar Bear!")),
                () -> Slayers.config().skyhanni.gummyWarning, GummyWarning::missing, false, false, 1.5f, CombatHud.CENTER, 60);
    }

    private static boolean missing() {
        boolean missing = Slayers.active() && SlayerManager.isFightingOwnedSlayer()
                && SlayerManager.isFightingSlayerType(SlayerType.DEMONLORD)
                && System.currentTimeMillis() - eatenAt > BUFF_MILLIS;
        if (missing && !warned) SkyMeSounds.play(SkyMeSound.GUMMY_WARNING, TitleContainer::playNotificationSound);
        // Both the visibility check and lines call missing; repeated calls in the same state don't
        // replay the sound because warned already matches.
        warned = missing;
        return missing;
    }

    private static List<CombatHud.Line> lines() {
        return missing() ? List.of(CombatHud.Line.of("§c§lEat a Re-heated Gummy Polar Bear!")) : List.of();
    }
}
