/*
 * Keeps the list of registered adders and answers colour queries by asking each enabled adder in
 * turn, stopping at the first non-zero answer. hasGlow is the same query reduced to yes or no, so
 * the two always agree. getArmorStandName is a helper adders use to read the name tag floating
 * above a mob.
 */
package dev.altevo.skyme.features.dungeons.glow;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

/**
 * The shared outline layer: the glow mixins ask it whether an entity glows and in which colour; the
 * first enabled {@link MobGlowAdder} (in registration order) that gives a colour decides.
 */
public final class MobGlow {
    /**
     * Copy-on-write, so colour queries can iterate while another adder registers without a
     * ConcurrentModificationException.
     */
    private static final List<MobGlowAdder> ADDERS = new CopyOnWriteArrayList<>();

    private MobGlow() {
    }

    static void register(MobGlowAdder adder) {
        ADDERS.add(adder);
    }

    /** The outline colour (RGB) of {@code entity}, or 0 when no adder outlines it. */
    public static int computeColour(Entity entity) {
        for (MobGlowAdder adder : ADDERS) {
            try {
                if (!adder.isEnabled()) continue;
                int colour = adder.computeColour(entity);
                // Only the low 24 bits are returned, so callers get plain RGB.
                if (colour != 0) return colour & 0xFFFFFF;
            } catch (RuntimeException e) {
                // A failing adder is skipped; the failure is logged once per adder.
                DungeonsUtil.safe("mob glow " + adder.getClass().getName(), () -> {
                    // Rethrowing inside the lambda hands the exception to DungeonsUtil.safe; the
                    // loop then moves on to the next adder.
                    throw e;
                });
            }
        }
        return 0;
    }

    public static boolean hasGlow(Entity entity) {
        return computeColour(entity) != 0;
    }

    /**
     * The formatted name of the name-tag armour stand that floats over {@code mob} (SkyBlock names mobs
     * with a stand just above their head), or "" when none is found.
     */
    public static String getArmorStandName(Entity mob) {
        AABB box = mob.getBoundingBox();
        // Widened by half a block on each horizontal side and raised 2.5 blocks above the mob's
        // top: a mob from y 64 to 66 is searched from 64 to 68.5.
        AABB above = new AABB(box.minX - 0.5, box.minY, box.minZ - 0.5, box.maxX + 0.5, box.maxY + 2.5, box.maxZ + 0.5);
        // Only stands with a custom name are fetched, and when several are in range the nearest by
        // squared distance wins.
        return mob.level().getEntitiesOfClass(ArmorStand.class, above, ArmorStand::hasCustomName).stream()
                .min(Comparator.comparingDouble(stand -> stand.distanceToSqr(mob)))
                .map(stand -> stand.getCustomName() == null ? "" : stand.getCustomName().getString())
                .orElse("");
    }
}
