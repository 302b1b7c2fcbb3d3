// Stand-in for Minecraft's EntityType (game not available here): an entity type with its id and box size.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class EntityType<T extends Entity> {
    private final String id;
    private final float width;
    private final float height;

    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public Component getDescription() {
        return Component.translatable("entity.minecraft." + id);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
