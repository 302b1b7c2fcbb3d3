// Stand-in for the game's ConstantFloat (game not available here): a float "provider" that always gives one value.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public record ConstantFloat(float value) implements SampledFloat {
    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }

    @Override
    public float sample(RandomSource random) {
        return value;
    }
}
