// Stand-in for Minecraft's Timelines (game not available here): the keys of the timelines the mod reads.
package net.minecraft.world.timeline;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Timelines {
    public static final ResourceKey<Timeline> OVERWORLD_DAY = ResourceKey.create(Registries.TIMELINE, Identifier.withDefaultNamespace("overworld_day"));

    private Timelines() {
    }
}
