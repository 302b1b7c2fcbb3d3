// Stand-in for the game's armor layer (game not available here): whether a stack shows as armor in a slot; each worn piece that shows is handed to the equipment renderer (which draws nothing).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;

public class HumanoidArmorLayer<S extends HumanoidRenderState> {
    private final EquipmentRenderer equipmentRenderer = new EquipmentRenderer();

    public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot && equippable.assetId().isPresent();
    }

    /** Submits each worn armor piece that shows. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, packedLight, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, packedLight, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, packedLight, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, packedLight, state);
    }

    /** One armor piece: its equipment asset would be drawn on the body (nothing is drawn here). */
    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack, EquipmentSlot slot, int packedLight, S state) {
        if (!shouldRender(stack, slot)) return;
        ResourceKey<EquipmentAsset> asset = stack.get(DataComponents.EQUIPPABLE).assetId().orElseThrow();
        equipmentRenderer.submit(asset, poseStack, collector, packedLight);
    }
}
