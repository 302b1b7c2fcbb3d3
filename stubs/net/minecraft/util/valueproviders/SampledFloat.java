// Stand-in for the game's SampledFloat (game not available here): a float value drawn from a random source.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface SampledFloat {
    float sample(RandomSource random);
}
