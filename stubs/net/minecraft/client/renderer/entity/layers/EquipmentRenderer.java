// Stand-in for the game's equipment renderer (game not available here): would draw an equipment asset's layers on a body; draws nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.EquipmentAsset;

public class EquipmentRenderer {
    /**
     * Empty here, while the game draws the asset's layers.
     */
    public void submit(ResourceKey<EquipmentAsset> asset, PoseStack poseStack, SubmitNodeCollector collector, int packedLight) {
    }
}
