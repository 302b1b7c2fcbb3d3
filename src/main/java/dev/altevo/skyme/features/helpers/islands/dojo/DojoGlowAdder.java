/*
 * Reads the current challenge from DojoManager on every colour request and picks a colour from
 * substrings of the entity's name. isEnabled keeps it on through any challenge. Each branch also
 * checks its own helper option and returns 0 when that option is off.
 */
package dev.altevo.skyme.features.helpers.islands.dojo;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.helpers.islands.IslandHelpers;

import net.minecraft.world.entity.Entity;

/**
 * Dojo glow: in Force the zombies worth points glow green and those costing points red (by the sign
 * in their name); in Discipline each zombie glows in the colour of the sword to hit it with.
 */
public final class DojoGlowAdder extends MobGlowAdder {
    /**
     * init creates at most one instance.
     */
    private static boolean initialized = false;

    private DojoGlowAdder() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        new DojoGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        String name = entity.getName().getString();
        return switch (DojoManager.challenge()) {
            // "-" is checked before "+", so a name with both glows red, and a name with neither
            // gets 0.
            case FORCE -> !IslandHelpers.config().dojo.enableForceHelper ? 0 : name.contains("-") ? 0xFF5555 : name.contains("+") ? 0x55FF55 : 0;
            // The first match wins, in the order Wood, Iron, Gold, Diamond.
            case DISCIPLINE -> !IslandHelpers.config().dojo.enableDisciplineHelper ? 0
                    : name.contains("Wood") ? 0x8B5A2B : name.contains("Iron") ? 0xD8D8D8 : name.contains("Gold") ? 0xFFD700
                    : name.contains("Diamond") ? 0x55FFFF : 0;
            // The remaining challenges never glow.
            default -> 0;
        };
    }

    @Override
    public boolean isEnabled() {
        return DojoManager.challenge() != DojoManager.Challenge.NONE;
    }
}
