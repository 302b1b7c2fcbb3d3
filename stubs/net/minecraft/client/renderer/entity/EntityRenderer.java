// Stand-in for the game's entity renderer (game not available here): fills a render state from an entity (position, name tag, size); draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * Fills only these fields here, while the game also sets others such as ageInTicks,
     * lightCoords and the shadow.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.nameTag = getNameTag(entity);
    }

    protected @Nullable Component getNameTag(T entity) {
        return entity.hasCustomName() ? entity.getDisplayName() : null;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }
}
