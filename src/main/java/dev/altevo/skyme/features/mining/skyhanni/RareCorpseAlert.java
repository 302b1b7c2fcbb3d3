/*
 * Listens for corpse sightings and, for enabled types, shows a title and plays a sound.
 * onCorpseFound returns whether it alerted.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Alerts (title + sound) when a corpse of a configured type is found. */
public final class RareCorpseAlert {

    private RareCorpseAlert() {}

    static void init() {
        CorpseSightings.onFound((type, location, diff) -> onCorpseFound(type));
    }

    /** Fire the user-facing alert. `true` if it alerted. */
    static boolean onCorpseFound(ShCorpseType type) {
        ShMiningConfig.RareCorpseAlert config = ShMining.config().rareCorpseAlert;
        // When the alert is disabled or the type is not selected, it returns false with no title
        // or sound.
        if (!config.enabled || !config.types.contains(type)) return false;

        TitleContainer.addTitle(new Title(Component.literal(type.displayName + " Corpse!")), 60);
        // Muting only suppresses the sound and the title still shows. The lambda plays a
        // note-block pling through forUI with pitch 1 and volume 50.
        if (!MuteOrganDonor.muted()) SkyMeSounds.play(SkyMeSound.RARE_CORPSE, () -> Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 50f)));
        return true;
    }
}
