// Stand-in for Minecraft's FeatureFlagSet (game not available here): the set of enabled experimental features, by name.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("vanilla"));
}
