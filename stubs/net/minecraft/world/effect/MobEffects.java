// Stand-in for Minecraft's MobEffects (game not available here): the status effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * These are direct holders, not the registered references the game uses.
     */
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect("effect.minecraft.speed"));
    public static final Holder<MobEffect> STRENGTH = Holder.direct(new MobEffect("effect.minecraft.strength"));

    private MobEffects() {
    }
}
