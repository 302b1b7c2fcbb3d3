package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Mutes sounds in Crystal Hollows while the mute option is on; the button click, Sky Me's own
 *  sounds and (optionally) the dragon sounds are kept. Every sound there is also fed to the worm
 *  tracker. */
public final class ScathaSounds {

    private static final String UI_CLICK = "minecraft:ui.button.click";
    private static final String DRAGON_GROWL = "minecraft:entity.ender_dragon.growl";
    private static final String DRAGON_FLAP = "minecraft:entity.ender_dragon.flap";

    private ScathaSounds() {}

    /** @return true to block the sound. */
    public static boolean onPlay(SoundInstance instance) {
        if (!MiningUtil.isInCrystalHollows()) return false;
        // Every Crystal Hollows sound reaches the worm tracker before the mute check, so tracking
        // works whether muting is on or off.
        WormTracker.onSound(instance);
        ScathaConfig config = ScathaFarming.config();
        if (!config.muteCrystalHollows) return false;
        // Sky Me's own sounds are never muted.
        if (SkyMeSounds.soundOf(instance) != null) return false;
        // Matched on the full namespaced id string.
        return !keep(instance.getIdentifier().toString(), config.keepDragonSounds);
    }

    /** Whether a sound id stays audible while muting. */
    static boolean keep(String id, boolean keepDragonSounds) {
        if (id.equals(UI_CLICK)) return true;
        // The button click is always kept. Dragon sounds are kept only when their option is on.
        return keepDragonSounds && (id.equals(DRAGON_GROWL) || id.equals(DRAGON_FLAP));
    }
}
