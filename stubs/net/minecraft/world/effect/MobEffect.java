// Stand-in for Minecraft's MobEffect (game not available here): a status effect with its name.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(descriptionId);
    }
}
