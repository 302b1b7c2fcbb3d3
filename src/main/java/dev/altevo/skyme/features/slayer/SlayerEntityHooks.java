package dev.altevo.skyme.features.slayer;

import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.demonlord.FirePillarAnnouncer;
import dev.altevo.skyme.features.slayer.voidgloom.BeaconHighlighter;
import dev.altevo.skyme.features.slayer.voidgloom.LazerTimer;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;

public final class SlayerEntityHooks {
    private SlayerEntityHooks() {}

    public static void onArmorStandUpdate(ArmorStand stand) {
        // Each feature runs in its own safe call, so one that throws does not stop the others.
        if (!Slayers.active()) return;
        Slayers.safe("slayer boss detection", () -> SlayerManager.checkSlayerBoss(stand));
        Slayers.safe("beacon highlighter", () -> BeaconHighlighter.onEntitySpawn(stand));
        Slayers.safe("fire pillar announcer", () -> FirePillarAnnouncer.checkFirePillar(stand));
    }

    public static void onStartRiding(EntityType<?> type, UUID uuid, Entity entity) {
        // Shares the name "lazer timer" with onTick, so a failure in either stops error logging
        // for both.
        Slayers.safe("lazer timer", () -> {
            if (!(Slayers.config().endermanSlayer.lazerTimer) || type != EntityTypes.ENDERMAN) return;
            if (entity.getType() != EntityTypes.ARMOR_STAND) return;
            if (!(SlayerManager.isSelectedBoss(uuid))) return;
            // A timer that is already running is not restarted by a further ride.
            if (LazerTimer.isActive()) return;
            LazerTimer.activate();
        });
    }

    public static void onTick(EntityType<?> type, UUID uuid) {
        // Checked outside safe so ticks of other entity types return at once.
        if (type != EntityTypes.ENDERMAN) return;
        Slayers.safe("lazer timer", () -> {
            if (!(Slayers.config().endermanSlayer.lazerTimer) || !(SlayerManager.isSelectedBoss(uuid)) || !(LazerTimer.isActive())) return;
            LazerTimer.tick();
        });
    }

    public static void onRemove(UUID uuid) {
        Slayers.safe("slayer boss removal", () -> {
            if (!SlayerManager.isSelectedBoss(uuid)) return;
            if (Slayers.config().slainTime && SlayerManager.isInSlayerQuest()) {
                SlayerManager.SlayerQuest slayerQuest = SlayerManager.getSlayerQuest();
                if (slayerQuest != null && slayerQuest.bossSpawned && SlayerManager.isFightingOwnedSlayer()) {
                    slayerQuest.bossDeathTime = Instant.now();
                }
            }
            // Clears the fight for the selected boss even when the death time is not recorded.
            SlayerManager.BossFight.remove();
        });
    }
}
