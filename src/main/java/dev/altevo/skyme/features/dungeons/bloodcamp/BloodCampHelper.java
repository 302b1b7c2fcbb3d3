/*
 * On a cyclic schedule with period 2, it looks within 48 blocks of the player for a named armour
 * stand whose name contains "The Watcher". It then records every living entity within 20 blocks of
 * that stand, leaving out stands, players and anything within 3 blocks of the stand. Recorded
 * entities are outlined in red on every world render until they die or are removed. Both lists are
 * emptied when the client level changes.
 */
package dev.altevo.skyme.features.dungeons.bloodcamp;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Blood camping: the Watcher summons its mobs one after another. Every mob that appears near the
 * Watcher is outlined until it dies, so the campers see each spawn at once.
 */
public final class BloodCampHelper {
    private static final double WATCHER_RANGE = 20.0;
    /**
     * The red outline colour as RGB floats.
     */
    private static final float[] COLOR = {1.0F, 0.2F, 0.2F};
    /**
     * SPAWNS holds what gets outlined. SEEN holds the ids already taken, so a mob is outlined only
     * once, even after it has left SPAWNS.
     */
    private static final List<LivingEntity> SPAWNS = new ArrayList<>();
    private static final List<Integer> SEEN = new ArrayList<>();

    private BloodCampHelper() {
    }

    public static void init() {
        DungeonsUtil.scheduleCyclic("blood camp helper", BloodCampHelper::scan, 2);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            SPAWNS.clear();
            SEEN.clear();
        });
        WorldRender.register(render -> {
            if (!DungeonsUtil.config().bloodCampHelper) return;
            // Dead or removed entities are pruned at each render, before drawing.
            SPAWNS.removeIf(entity -> entity.isRemoved() || !entity.isAlive());
            for (LivingEntity entity : SPAWNS) render.submitOutlinedBox(entity.getBoundingBox(), COLOR, 1.0F, 2.0F, true);
        });
    }

    private static void scan() {
        Minecraft client = Minecraft.getInstance();
        if (!DungeonsUtil.config().bloodCampHelper || !DungeonsUtil.isInDungeons() || client.level == null || client.player == null) return;
        ArmorStand watcher = null;
        AABB around = client.player.getBoundingBox().inflate(48);
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, around, ArmorStand::hasCustomName)) {
            if (stand.getName().getString().contains("The Watcher")) {
                watcher = stand;
                break;
            }
        }
        if (watcher == null) return;
        for (Entity entity : client.level.getEntities(null, watcher.getBoundingBox().inflate(WATCHER_RANGE))) {
            if (entity instanceof LivingEntity living && !(entity instanceof ArmorStand) && !(entity instanceof Player)
                    && living.isAlive() && entity.distanceToSqr(watcher) > 9 && !SEEN.contains(entity.getId())) {
                SEEN.add(entity.getId());
                SPAWNS.add(living);
            }
        }
    }
}
