/*
 * Plays a random horse armour or saddle sound when a chest-menu screen whose title contains
 * "Backpack" opens on Skyblock, and lets a caller suppress the vanilla chest-open sound that
 * follows it. The screen hook stamps lastBackpackOpenMs, and shouldCancel checks later sounds
 * against that stamp and the player's block position. Both entry points swallow exceptions and
 * report only the first one through logOnce.
 */
package dev.altevo.skyme.features.misc.backpacksound;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;

import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.inventory.ChestMenu;

public final class BackpackOpeningSound {
    private static final Minecraft MC = Minecraft.getInstance();

    /**
     * The initial -1 makes the elapsed time in shouldCancel huge, so nothing is cancelled before
     * the first backpack open.
     */
    private static long lastBackpackOpenMs = -1L;
    private static boolean loggedError = false;

    private BackpackOpeningSound() {
    }

    public static void init() {
        ScreenEvents.BEFORE_INIT.register((mc, screen, sw, sh) -> {
            try {
                beforeScreenInit(screen);
            } catch (Exception ex) {
                logOnce(ex);
            }
        });
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().misc.backpackOpeningSound;
    }

    private static void beforeScreenInit(Screen screen) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!(screen instanceof AbstractContainerScreen<?> chestScreen) || !(chestScreen.getMenu() instanceof ChestMenu)) {
            return;
        }
        Component title = chestScreen.getTitle();
        if (!enabled() || !title.getString().contains("Backpack")) return;
        lastBackpackOpenMs = System.currentTimeMillis();
        // nextInt(0, 2) returns 0 or 1, which splits the plays evenly between the two sounds, both
        // at volume 0.5 and pitch 1.
        if (ThreadLocalRandom.current().nextInt(0, 2) == 0) {
            SkyMeSounds.play(SkyMeSound.BACKPACK_OPENING, () -> playSound(SoundEvents.HORSE_ARMOR.value(), 0.5, 1));
        } else {
            SkyMeSounds.play(SkyMeSound.BACKPACK_OPENING, () -> playSound(SoundEvents.HORSE_SADDLE.value(), 0.5, 1));
        }
    }

    private static void playSound(SoundEvent sound, double loudness, double pitch) {
        if (MC.player == null) return;
        MC.player.playSound(sound, (float) loudness, (float) pitch);
    }

    public static boolean shouldCancel(SoundInstance instance) {
        try {
            if (!SkyblockState.skyblockFeaturesActive()) return false;
            if (instance.isRelative()) return false;
            LocalPlayer player = MC.player;
            if (!enabled()) return false;
            // Only sounds within 500 ms of the open qualify; for example, an open at 1000 and a
            // sound at 1499 passes, but a sound at 1500 does not.
            if (System.currentTimeMillis() - lastBackpackOpenMs >= 500L) return false;
            if (!instance.getIdentifier().equals(SoundEvents.CHEST_OPEN.location())) return false;
            if (player == null) return false;
            // Compares block coordinates: X and Z floors must match and Y floors may differ by
            // one, so a player at y 64.2 and a sound at 65.5 (64 vs 65) still match.
            return Math.floor(instance.getX()) == Math.floor(player.getX())
                    && Math.abs(Math.floor(instance.getY()) - Math.floor(player.getY())) <= 1
                    && Math.floor(instance.getZ()) == Math.floor(player.getZ());
        } catch (Exception ex) {
            logOnce(ex);
            return false;
        }
    }

    private static void logOnce(Exception ex) {
        // The flag is never cleared, so only the first failure from either hook is logged.
        if (!loggedError) {
            loggedError = true;
            SkyMe.LOGGER.error("[SkyMe] Backpack opening sound failed", ex);
        }
    }

    public static void resetForTesting() {
        lastBackpackOpenMs = -1L;
    }
}
