// Stand-in for Minecraft's AtlasIds (game not available here): the ids of texture atlases.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier GUI = Identifier.withDefaultNamespace("gui");

    private AtlasIds() {
    }
}
