// Stand-in for the game's living entity renderer (game not available here): adds body angles and tint to the render state; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M> extends EntityRenderer<T, S> {
    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.yRot = entity.getYRot();
        state.xRot = entity.getXRot();
    }

    protected int getModelTint(S state) {
        return -1;
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName();
    }
}
