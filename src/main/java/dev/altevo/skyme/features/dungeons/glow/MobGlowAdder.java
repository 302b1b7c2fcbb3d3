/*
 * Base type whose constructor registers each new instance with MobGlow, so the order in which
 * adders are created is the order in which they are asked for colours.
 */
package dev.altevo.skyme.features.dungeons.glow;

import net.minecraft.world.entity.Entity;

/**
 * One source of entity outlines. Creating an adder registers it with {@link MobGlow}, which asks every
 * enabled adder for an entity's colour when the game decides whether and how the entity glows.
 */
public abstract class MobGlowAdder {
    protected MobGlowAdder() {
        MobGlow.register(this);
    }

    /** The RGB outline colour for {@code entity}, or 0 for none. */
    public abstract int computeColour(Entity entity);

    /** Whether this adder is asked at all right now. */
    public boolean isEnabled() {
        return true;
    }
}
