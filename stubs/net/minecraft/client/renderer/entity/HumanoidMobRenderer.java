// Stand-in for the game's humanoid mob renderer (game not available here): adds the worn equipment to the render state; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M> extends LivingEntityRenderer<T, S, M> {
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
        // Only the armor slots are filled here, while the game also sets isCrouching, swimAmount
        // and similar fields.
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
    }
}
