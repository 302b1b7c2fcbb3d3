/*
 * Lets phantom sounds be dropped in Galatea or the Safari, each controlled by its own hunting
 * setting.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.features.foraging.ForagingUtil;

import net.minecraft.sounds.SoundEvent;

public final class SilencePhantoms {
    private SilencePhantoms() {
    }

    private static boolean shouldProcess() {
        // Galatea is checked first, so its setting wins if both area checks hold.
        if (ForagingUtil.isInGalatea()) return ForagingUtil.hunting().moongladeMobs.silencePhantoms;
        else if (ForagingUtil.isInSafari()) return ForagingUtil.hunting().safari.silencePhantoms;
        else return false;
    }

    /**
     * Returns false only for "entity.phantom" sound paths while silencing is on.
     */
    public static boolean onSound(final SoundEvent sound) {
        return !shouldProcess() || !sound.location().getPath().startsWith("entity.phantom");
    }
}
