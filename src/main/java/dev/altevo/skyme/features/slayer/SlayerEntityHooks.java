/*
 * Sends entity events to the slayer features: armor stand updates, riding starts, ticks and
 * removals. Each handler runs its work through Slayers.safe under a feature name, so a failing
 * feature is logged once and does not stop the others. Armor stand updates feed boss detection,
 * beacon and fire pillar checks and a one-time miniboss title. Riding and tick events drive the
 * lazer timer only for the selected boss, and removal of that boss records its death time and ends
 * the boss fight.
 */
package dev.altevo.skyme.features.slayer;

import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.demonlord.FirePillarAnnouncer;
import dev.altevo.skyme.features.slayer.glow.SlayerGlowAdder;
import dev.altevo.skyme.features.slayer.voidgloom.BeaconHighlighter;
import dev.altevo.skyme.features.slayer.voidgloom.LazerTimer;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class SlayerEntityHooks {
    /** Miniboss tags already alerted, so each miniboss alerts once. */
    private static final Set<ArmorStand> ALERTED_MINIBOSSES = Collections.newSetFromMap(new WeakHashMap<>());

    private SlayerEntityHooks() {}

    public static void onArmorStandUpdate(ArmorStand stand) {
        // Off Skyblock, or with Skyblock features inactive, none of the four checks run.
        if (!Slayers.active()) return;
        // Each check has its own safe call, so an exception in one still lets the later ones run
        // for the same stand.
        Slayers.safe("slayer boss detection", () -> SlayerManager.checkSlayerBoss(stand));
        Slayers.safe("beacon highlighter", () -> BeaconHighlighter.onEntitySpawn(stand));
        Slayers.safe("fire pillar announcer", () -> FirePillarAnnouncer.checkFirePillar(stand));
        Slayers.safe("miniboss alert", () -> alertMiniBoss(stand));
    }

    /** A slayer miniboss tag appeared: a title, for yours (in a quest, not someone else's) or for any when so configured. */
    private static void alertMiniBoss(ArmorStand stand) {
        if (!Slayers.config().miniBossSpawnAlert || !SlayerManager.isValidBossArmorStand(stand)) return;
        String name = ChatFormatting.stripFormatting(stand.getName().getString());
        // Takes the first MINIBOSSES entry that appears in the unformatted name, or null if none
        // does.
        String miniBoss = SlayerGlowAdder.MINIBOSSES.stream().filter(name::contains).findFirst().orElse(null);
        // The stand is added to the set only after it is known to be a miniboss, and add returns
        // false for a stand already seen, so each stand alerts at most once. The stand stays
        // marked even when the check below drops the alert.
        if (miniBoss == null || !ALERTED_MINIBOSSES.add(stand)) return;
        // An owner that is not SOMEONE_ELSE counts as yours, but only during a slayer quest;
        // outside one every miniboss counts as someone else's.
        boolean yours = SlayerManager.isInSlayerQuest() && SlayerOwnership.ownerOf(stand) != SlayerOwnership.Owner.SOMEONE_ELSE;
        if (!yours && !Slayers.config().alertOtherMinibosses) return;
        String text = Slayers.config().showMiniBossNameInAlert ? miniBoss + " Spawned!" : "Miniboss Spawned!";
        TitleContainer.addTitleAndPlaySound(new Title(Component.literal(text).withStyle(ChatFormatting.RED, ChatFormatting.BOLD)), 40);
    }

    public static void onStartRiding(EntityType<?> type, UUID uuid, Entity entity) {
        Slayers.safe("lazer timer", () -> {
            // The lazer timer starts only for an enderman event involving an armor stand, the
            // enderman being the selected boss, and only if the timer is not already running.
            if (!(Slayers.config().endermanSlayer.lazerTimer) || type != EntityTypes.ENDERMAN) return;
            if (entity.getType() != EntityTypes.ARMOR_STAND) return;
            if (!(SlayerManager.isSelectedBoss(uuid))) return;
            if (LazerTimer.isActive()) return;
            LazerTimer.activate();
        });
    }

    public static void onTick(EntityType<?> type, UUID uuid) {
        // The type check sits outside safe, so non-enderman ticks skip the lambda and config
        // lookup.
        if (type != EntityTypes.ENDERMAN) return;
        Slayers.safe("lazer timer", () -> {
            // Ticks only a running timer for the selected boss, so the timer advances once per
            // boss tick.
            if (!(Slayers.config().endermanSlayer.lazerTimer) || !(SlayerManager.isSelectedBoss(uuid)) || !(LazerTimer.isActive())) return;
            LazerTimer.tick();
        });
    }

    public static void onRemove(UUID uuid) {
        Slayers.safe("slayer boss removal", () -> {
            // Removals of any entity other than the selected boss are ignored.
            if (!SlayerManager.isSelectedBoss(uuid)) return;
            if (Slayers.config().slainTime && SlayerManager.isInSlayerQuest()) {
                SlayerManager.SlayerQuest slayerQuest = SlayerManager.getSlayerQuest();
                // The death time is set only when the boss had spawned and the fight belongs to
                // the player, so removals of someone else's boss leave it unset.
                if (slayerQuest != null && slayerQuest.bossSpawned && SlayerManager.isFightingOwnedSlayer()) {
                    slayerQuest.bossDeathTime = Instant.now();
                }
            }
            // Runs whether or not a death time was recorded, so the fight ends on every removal of
            // the selected boss.
            SlayerManager.BossFight.remove();
        });
    }
}
