/*
 * A MobGlowAdder whose colour for each entity comes from ZombieShootout.points, so the glow and
 * the floating point labels always agree. isEnabled turns it on only while the Zombie Shootout
 * helper is active in the Carnival.
 */
package dev.altevo.skyme.features.helpers.islands.carnival;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Zombie Shootout: zombies glow by their worth (diamond aqua, gold yellow, iron white, leather brown). */
public final class CarnivalGlowAdder extends MobGlowAdder {
    /**
     * init builds at most one instance, however often it is called.
     */
    private static boolean initialized = false;

    private CarnivalGlowAdder() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        new CarnivalGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        // Non-living entities and names without "Zombie" get 0, the same value as a zombie with an
        // unrecognised helmet.
        if (!(entity instanceof LivingEntity living) || !entity.getName().getString().contains("Zombie")) return 0;
        return switch (ZombieShootout.points(living)) {
            case 120 -> 0x55FFFF;
            case 60 -> 0xFFD700;
            case 30 -> 0xE0E0E0;
            case 10 -> 0x8B5A2B;
            default -> 0;
        };
    }

    @Override
    public boolean isEnabled() {
        return ZombieShootout.active();
    }
}
