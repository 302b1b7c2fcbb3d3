/*
 * Calls InventoryScreen's static extractRenderState to build a render state for any living entity;
 * Mixin generates the real body, so the throwing one is never used once applied.
 */
package dev.altevo.skyme.mixin.customization;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(InventoryScreen.class)
public interface CustomizationInventoryScreenInvoker {

    @Invoker("extractRenderState")
    static EntityRenderState skyme$invokeExtractRenderState(LivingEntity livingEntity) {
        throw new UnsupportedOperationException();
    }
}
