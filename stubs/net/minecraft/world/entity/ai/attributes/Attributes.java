// Stand-in for Minecraft's Attributes (game not available here): the entity attributes the mod reads.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.max_health", 20.0));

    private Attributes() {
    }
}
