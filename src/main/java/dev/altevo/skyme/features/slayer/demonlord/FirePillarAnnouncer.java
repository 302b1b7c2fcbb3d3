/*
 * Watches armour stand names for the Inferno Demonlord's fire pillar countdown and shows each new
 * second as a title. It acts only in the Crimson Isle, within 15 blocks of the player, when the
 * alert filter allows Demonlord pillars and the mode is not OFF. lastSeconds keeps repeated
 * updates of the same second from showing the title again.
 */
package dev.altevo.skyme.features.slayer.demonlord;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * The Inferno Demonlord's fire pillar: its stand counts down "5s 8 hits". Each new second is shown
 * as a title (with a sound when so configured).
 */
public final class FirePillarAnnouncer {
    /**
     * A single digit of seconds, then the hit count in either singular or plural form, as in "5s 8
     * hits".
     */
    private static final Pattern PILLAR = Pattern.compile("^(\\d)s \\d+ hits?$");
    /**
     * Compared as a squared distance against 225, so no square root is needed.
     */
    private static final double RANGE = 15.0;
    /**
     * The last second announced, shared across all pillar stands; -1 before the first one.
     */
    private static int lastSeconds = -1;
    private static final Title TITLE = new Title(Component.empty());

    private FirePillarAnnouncer() {
    }

    public static void checkFirePillar(ArmorStand stand) {
        SlayerConfig.BlazeSlayer.FirePillar mode = Slayers.config().blazeSlayer.firePillarCountdown;
        if (mode == SlayerConfig.BlazeSlayer.FirePillar.OFF || !Slayers.isInCrimson() || !stand.hasCustomName()) return;
        String name = ChatFormatting.stripFormatting(stand.getName().getString());
        // A missing name becomes an empty string, which never matches.
        Matcher matcher = PILLAR.matcher(name == null ? "" : name.strip());
        if (!matcher.matches()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || stand.distanceToSqr(player) > RANGE * RANGE
                || !SlayerOwnership.shows(Slayers.config().alertFilter.firePillars, SlayerType.DEMONLORD)) return;
        int seconds = Integer.parseInt(matcher.group(1));
        // Stand names update several times within a second; only a change of the digit is
        // announced.
        if (seconds == lastSeconds) return;
        lastSeconds = seconds;
        // The single title object is reused, and its text is replaced for each second.
        TITLE.setText(Component.literal("Fire pillar: " + seconds + "s").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        if (mode == SlayerConfig.BlazeSlayer.FirePillar.SOUND_AND_VISUAL) {
            // Passes SkyMeSounds.play the pillar sound together with a callback that adds the
            // title with its sound, for 20 ticks.
            SkyMeSounds.play(SkyMeSound.BLAZE_FIRE_PILLAR, () -> TitleContainer.addTitleAndPlaySound(TITLE, 20));
        } else {
            // In the title-only mode, the title is shown for 20 ticks without a sound.
            TitleContainer.addTitle(TITLE, 20);
        }
    }
}
