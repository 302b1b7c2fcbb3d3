/*
 * Shows a dark red heal-now title while the vampire option is on, the player is in the Rift's
 * Stillgore Château area and their health is at or below the threshold; in every other case the
 * title is removed.
 */
package dev.altevo.skyme.features.slayer.vampire;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class HealingMelonIndicator {
    private static final Title title = new Title("skyme.slayer.rift.healNow", ChatFormatting.DARK_RED);

    public static void updateHealth() {
        if (!Slayers.config().vampireSlayer.enableHealingMelonIndicator || !Slayers.isInTheRift() || !"Stillgore Château".equals(Slayers.area())) {
            TitleContainer.removeTitle(title);
            return;
        }

        LocalPlayer player = Minecraft.getInstance().player;

        // The configured threshold is doubled before comparing with health, so a threshold of 5
        // fires at 10 health or less; a missing player falls through to removing the title.
        if (player != null && player.getHealth() <= Slayers.config().vampireSlayer.healingMelonHealthThreshold * 2) {
            SkyMeSounds.play(SkyMeSound.VAMPIRE_MELON, () -> Slayers.addTitleAndPlaySound(title));
        } else {
            TitleContainer.removeTitle(title);
        }
    }
}
