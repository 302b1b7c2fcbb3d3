/*
 * Handles Bloodfiend fights in the Rift. settingsFor picks the own, co-op or other-player settings
 * for a boss tag, tick fires the steak and Twinclaws alerts once per occurrence, and getColor
 * supplies the outline. canSteak keeps a running maximum of the tag health in a static field that
 * both tick and getColor feed. tick resets that maximum and both alert flags whenever no
 * Bloodfiend fight is running in the Rift.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;
import dev.altevo.skyme.features.slayer.hud.SlayerBossBar;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.Scheduler;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Riftstalker Bloodfiend bosses: outlines them (your own, a co-op member's, or anyone else's, each with
 * its own colour), switches to the steak colour once the boss is low enough to be staked, and alerts on
 * the steak moment and on Twinclaws.
 */
public final class VampireSlayerFeatures {
    /** A Bloodfiend can be staked at or below a fifth of its health. */
    public static final double STEAK_SHARE = 0.2;
    /**
     * Highest tag health seen in the current Bloodfiend fight; tick resets it to 0 between fights.
     */
    private static double maxHealth;
    private static boolean steakAlerted;
    private static boolean twinclawsAlerted;

    private VampireSlayerFeatures() {
    }

    private static SlayerConfig.SkyHanniVampire config() {
        return Slayers.config().skyhanni.vampire;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> Slayers.safe("vampire slayer", VampireSlayerFeatures::tick));
    }

    private static SlayerConfig.VampireBoss settingsFor(ArmorStand tag) {
        // Your own boss is recognised directly; otherwise the owner is taken from the first armor
        // stand within 1.5 blocks whose text parses as an owner.
        if (SlayerOwnership.ownerOf(tag) == SlayerOwnership.Owner.YOU) return config().ownBoss;
        String owner = null;
        for (ArmorStand stand : SlayerManager.getEntityArmorStands(tag, 1.5F)) {
            owner = SlayerOwnership.parseOwner(stand.getName().getString());
            if (owner != null) break;
        }
        String finalOwner = owner;
        // coopMembers is a comma-separated list; each entry is trimmed and compared ignoring case,
        // so " nameA,NAMEB" matches an owner written "namea".
        boolean coop = finalOwner != null && Arrays.stream(config().coopBoss.coopMembers.split(","))
                .anyMatch(name -> name.strip().equalsIgnoreCase(finalOwner));
        // A boss whose owner can't be found is treated as anyone else's.
        return coop ? config().coopBoss : config().othersBoss;
    }

    public static boolean canSteak(SlayerManager.BossFight fight) {
        double health = SlayerBossBar.parseHealth(fight.armorStand.getName().getString());
        maxHealth = Math.max(maxHealth, health);
        // Example: with a max of 10,000,000, a tag reading 2,000,000 equals 10,000,000 × 0.2, so
        // staking is allowed. A -1 parse never counts.
        return health > 0 && maxHealth > 0 && health <= maxHealth * STEAK_SHARE;
    }

    private static void tick() {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        if (fight == null || fight.slayerType != SlayerType.VAMPIRE || !Slayers.isInTheRift()) {
            maxHealth = 0;
            steakAlerted = false;
            twinclawsAlerted = false;
            return;
        }
        SlayerConfig.VampireBoss boss = settingsFor(fight.armorStand);
        // When the filter rejects the fight, the method returns before the alerts and leaves both
        // flags as they were.
        if (!SlayerOwnership.showsFight(Slayers.config().alertFilter.vampireAlerts)) return;
        // steakAlerted is cleared only between fights, so this fires at most once per fight.
        if (boss.steakAlert && canSteak(fight) && !steakAlerted) {
            steakAlerted = true;
            Title title = new Title(Component.literal("STEAK!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            SkyMeSounds.play(SkyMeSound.VAMPIRE_STAKE, () -> TitleContainer.addTitleAndPlaySound(title, 30));
        }
        boolean twinclaws = fight.armorStand.getName().getString().toUpperCase(Locale.ROOT).contains("TWINCLAWS");
        if (twinclaws && !twinclawsAlerted && boss.twinClawsTitle) {
            Title title = new Title(Component.literal("TWINCLAWS").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            // The alert is built once, then scheduled or run straight away; a 500 ms delay becomes
            // 10 ticks, and anything under 50 ms becomes 0 ticks.
            Runnable alert = () -> SkyMeSounds.play(SkyMeSound.VAMPIRE_TWIN_CLAWS, () -> TitleContainer.addTitleAndPlaySound(title, 30));
            // The delay is in milliseconds, run on whole ticks (50 ms each).
            if (config().twinclawsDelay > 0) Scheduler.schedule(alert, config().twinclawsDelay / 50);
            else alert.run();
        }
        // Storing the current state every tick makes the alert fire when Twinclaws appears after
        // being absent, so each new Twinclaws phase alerts again.
        twinclawsAlerted = twinclaws;
    }

    /** The outline of a Bloodfiend boss, or 0. */
    public static int getColor(Entity entity) {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        if (fight == null || fight.boss != entity || fight.slayerType != SlayerType.VAMPIRE) return 0;
        SlayerConfig.VampireBoss boss = settingsFor(fight.armorStand);
        // Bosses whose settings turn highlighting off get no outline at all, not even the steak
        // colour.
        if (!boss.highlight) return 0;
        // Calling canSteak here also feeds the shared maximum, just as tick does.
        if (config().changeColorWhenCanSteak && canSteak(fight)) return config().steakColor & 0xFFFFFF;
        return boss.highlightColor & 0xFFFFFF;
    }
}
