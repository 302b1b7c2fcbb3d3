/*
 * Shows titles while your own Vampire boss fight runs in the Rift. Each client tick it checks
 * whether the fight is yours and whether the boss's name stand mentions Twinclaws. Then, each on
 * its own tick interval, it adds or removes the Steak Stake and Holy Ice titles. twinclawsTicks
 * counts consecutive ticks with the Twinclaws name and drops to zero on the first tick without it;
 * the Holy Ice delay is measured against that count.
 */
package dev.altevo.skyme.features.slayer.vampire;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.slayer.skyhanni.VampireSlayerFeatures;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Titles shown while your Bloodfiend calls for something: the steak stake once it can be staked, Holy
 * Ice once its tag has shown Twinclaws for the configured number of ticks. Each is checked at its own
 * update frequency (in ticks).
 */
public final class VampireIndicators {
    private static final Title STEAK_STAKE = new Title(Component.literal("Steak Stake!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    private static final Title HOLY_ICE = new Title(Component.literal("Holy Ice!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
    /**
     * Shared tick counter; each indicator checks it against its own interval.
     */
    private static int ticks;
    private static int twinclawsTicks;

    private VampireIndicators() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> Slayers.safe("vampire indicators", VampireIndicators::tick));
    }

    private static void tick() {
        SlayerConfig.VampireSlayer config = Slayers.config().vampireSlayer;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        boolean yours = fight != null && fight.playerBoss && fight.slayerType == SlayerType.VAMPIRE && Slayers.isInTheRift();
        // Only reached with a non-null fight, because yours is false otherwise; upper-casing makes
        // the match ignore case.
        boolean twinclaws = yours && fight.armorStand.getName().getString().toUpperCase(Locale.ROOT).contains("TWINCLAWS");
        // Counted on every tick, not only on check ticks. With a delay of 10 and an interval of 5,
        // Holy Ice appears on the first check tick once the name has shown for at least 10 ticks.
        twinclawsTicks = twinclaws ? twinclawsTicks + 1 : 0;
        ticks++;
        // Clamped to at least 1 so a zero setting cannot cause a modulo by zero.
        if (ticks % Math.max(1, config.steakStakeUpdateFrequency) == 0) {
            show(STEAK_STAKE, config.enableSteakStakeIndicator && yours && VampireSlayerFeatures.canSteak(fight));
        }
        if (ticks % Math.max(1, config.holyIceUpdateFrequency) == 0) {
            show(HOLY_ICE, config.enableHolyIceIndicator && twinclaws && twinclawsTicks >= config.holyIceIndicatorTickDelay);
        }
    }

    /** Shows the title (with the sound when it is new) or takes it away. */
    private static void show(Title title, boolean shown) {
        // The sound plays only when addTitle returns true, so a title that is already showing is
        // not announced again at every check.
        if (!shown) TitleContainer.removeTitle(title);
        else if (TitleContainer.addTitle(title)) TitleContainer.playNotificationSound();
    }
}
