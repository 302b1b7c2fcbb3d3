/*
 * Keeps one shared laser countdown and draws it above the Voidgloom boss. activate sets it to 164
 * ticks, each tick call lowers it by one until zero, and rendering shows the seconds left while it
 * is above zero. Other code calls activate and tick; nothing here moves the timer on its own.
 */
package dev.altevo.skyme.features.slayer.voidgloom;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The Voidgloom laser phase: the boss mounts a stand and fires its laser for 8.2 seconds. The timer
 * starts when your boss mounts, counts down on the boss's own ticks, and shows the seconds left above it.
 */
public final class LazerTimer {
    /**
     * 164 ticks at 20 per second gives the 8.2 seconds.
     */
    static final int LAZER_TICKS = 164;
    private static int remaining;

    private LazerTimer() {
    }

    public static void init() {
        WorldRender.register(LazerTimer::render);
    }

    public static boolean isActive() {
        return remaining > 0;
    }

    /** Ticks of the laser left. */
    public static int remaining() {
        return remaining;
    }

    public static void activate() {
        remaining = LAZER_TICKS;
    }

    /** One tick of the boss; the timer ends at zero. */
    public static void tick() {
        // Stops at zero, so extra ticks after the laser ends do no harm.
        if (remaining > 0) remaining--;
    }

    private static void render(WorldRender render) {
        if (!isActive() || !Slayers.config().endermanSlayer.lazerTimer) return;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        if (fight == null || fight.slayerType != SlayerType.VOIDGLOOM
                || !SlayerOwnership.shows(Slayers.config().alertFilter.lazerTimer, SlayerType.VOIDGLOOM)) return;
        // The text sits 0.8 blocks above the top of the boss's hitbox.
        Vec3 pos = fight.boss.position().add(0, fight.boss.getBbHeight() + 0.8, 0);
        // Ticks are turned into seconds: 164 shows "8.2s" and 30 shows "1.5s".
        Component text = Component.literal(String.format(Locale.ROOT, "Lazer: %.1fs", remaining / 20.0)).withStyle(ChatFormatting.LIGHT_PURPLE);
        render.submitText(text, pos, 2.0F, true);
    }
}
