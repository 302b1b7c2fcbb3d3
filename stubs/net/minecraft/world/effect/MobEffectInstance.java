// Stand-in for Minecraft's MobEffectInstance (game not available here): an active status effect with its remaining ticks and level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    /** Longer effects sort after shorter ones; infinite ones last. */
    @Override
    public int compareTo(MobEffectInstance other) {
        long mine = isInfiniteDuration() ? Long.MAX_VALUE : duration;
        long theirs = other.isInfiniteDuration() ? Long.MAX_VALUE : other.duration;
        // Equal durations fall back to the amplifier. The game orders by ambience instead, and it
        // sorts equal, ambient or very long effects by the effect's colour.
        return mine != theirs ? Long.compare(mine, theirs) : Integer.compare(amplifier, other.amplifier);
    }
}
