package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.mixin.visuals.TitleScreenAccessor;
import dev.altevo.skyme.update.SelfUpdater;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/**
 * Title-screen splashes: occasionally (and only while SkyMe's title-screen
 * resource pack is active) the vanilla splash message is replaced by an
 * update callout when a newer version is available.
 */
public final class TitleSplashes {

    /** Chance that an available update replaces the vanilla splash. */
    static final float UPDATE_CHANCE = 0.5F;

    /** {@code %s} is the version. */
    public static final List<String> UPDATE_LINES = List.of(
            "Version %s is waiting for you!",
            "SkyMe %s just dropped!",
            "%s is ready when you are!",
            "Psst... SkyMe %s is out!",
            "Fresh off the Bazaar: %s!",
            "%s has entered the lobby!",
            "Your minions voted for %s!",
            "Update to %s, Jerry insists!",
            "%s: now with more SkyMe!",
            "RARE DROP! SkyMe %s!");

    /** Vanilla-style yellow, matching the splash message. */
    private static final Style SPLASH_STYLE = Style.EMPTY.withColor(0xFFFFFF00);

    /**
     * One unseeded generator is shared by the roll and the line pick.
     */
    private static final Random RANDOM = new Random();

    private TitleSplashes() {
    }

    /**
     * The update splash to show instead of the vanilla one, or null to leave
     * vanilla's splash alone.
     */
    public static @Nullable SplashRenderer updateSplash() {
        String version = SelfUpdater.availableVersion();
        // Needs both a known newer version and the title-screen pack selected.
        if (version == null || !BuiltinPacks.isEnabled(BuiltinPacks.TITLE_SCREEN)) {
            return null;
        }
        // Two separate draws: the 50% roll, then a uniform pick among the ten lines.
        if (!roll(RANDOM.nextFloat())) {
            return null;
        }
        return new SplashRenderer(line(version, RANDOM.nextInt(UPDATE_LINES.size())));
    }

    /** Whether a roll of {@code value} in [0, 1) shows the update splash. */
    public static boolean roll(float value) {
        // The test is strictly below 0.5, so a roll of exactly 0.5 keeps vanilla's splash.
        return value < UPDATE_CHANCE;
    }

    /**
     * An update was found — if the title screen is already open, swap the
     * splash to the update callout right away.
     */
    public static void onUpdateFound() {
        // Goes through the same roll, so about half the time vanilla's splash stays even when an
        // update turns up.
        if (Minecraft.getInstance().gui.screen() instanceof TitleScreen screen) {
            SplashRenderer splash = updateSplash();
            if (splash != null) {
                ((TitleScreenAccessor) screen).skyme$setSplash(splash);
            }
        }
    }

    /** One callout line with the version filled in, styled like the splash. */
    public static Component line(String version, int index) {
        // index must be 0–9 or get throws; index 1 with version v gives "SkyMe v just dropped!".
        return Component.literal(String.format(UPDATE_LINES.get(index), version)).setStyle(SPLASH_STYLE);
    }
}
