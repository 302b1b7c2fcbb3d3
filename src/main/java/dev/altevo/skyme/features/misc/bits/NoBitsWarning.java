/*
 * Shows a title and chat message when BitsApi reports that the available bits have just dropped to
 * 0. Nothing happens before init() has run, while the warning is switched off, or off SkyBlock.
 * With the sound option on, showing the title is handed to SkyMeSounds.play together with the
 * NO_BITS sound; otherwise the title is added on its own. The chat message is sent in both cases.
 */
package dev.altevo.skyme.features.misc.bits;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.network.chat.Component;

/**
 * Warns once when the Booster Cookie's available bits reach 0, so the player knows to eat another
 * cookie before earning more. Fed by {@link BitsApi} when the available amount drops to 0.
 */
public final class NoBitsWarning {
    /**
     * Duration passed to TitleContainer for the warning title.
     */
    private static final int TITLE_TICKS = 60;
    /**
     * Set by init(); until then onBitsRanOut does nothing even if BitsApi calls it.
     */
    private static boolean initialized = false;

    private NoBitsWarning() {}

    public static void init() {
        initialized = true;
    }

    /**
     * BitsApi calls this only when bits available changes from a nonzero value to exactly 0, so
     * one run-out gives one warning.
     */
    static void onBitsRanOut() {
        BitsConfig config = SkyMeConfigManager.get().misc.bits;
        if (!initialized || !config.enableWarning || !SkyblockState.isOnSkyblock()) return;
        Title title = new Title(Component.translatable("skyme.misc.bits.noBits.title"));
        if (config.notificationSound) {
            SkyMeSounds.play(SkyMeSound.NO_BITS, () -> TitleContainer.addTitleAndPlaySound(title, TITLE_TICKS, 1f));
        } else {
            TitleContainer.addTitle(title, TITLE_TICKS);
        }
        SkyMe.message(Component.translatable("skyme.misc.bits.noBits.message"));
    }
}
