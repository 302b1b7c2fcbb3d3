package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;

import net.minecraft.world.entity.Entity;

/**
 * Contributes boss-mob colors into the shared outline layer via the dungeons-side
 * {@link MobGlowAdder} extension point.
 */
public final class CombatGlowAdder extends MobGlowAdder {

    private CombatGlowAdder() {
    }

    public static void init() {
        new CombatGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        // Boss mobs win over area mini-bosses if both would match.
        int boss = MobHighlight.getColor(entity);
        // Any non-zero boss colour is final, so the mini-boss lookup runs only when no boss
        // highlight applies.
        if (boss != 0) return boss;
        int miniBoss = AreaMiniBossFeatures.getColor(entity);
        return miniBoss != 0 ? miniBoss : 0;
    }

    @Override
    public boolean isEnabled() {
        // The whole adder is switched off while Combat is inactive.
        return Combat.active();
    }
}
