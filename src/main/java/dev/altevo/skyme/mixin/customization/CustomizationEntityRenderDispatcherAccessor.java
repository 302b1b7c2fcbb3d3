/*
 * Exposes the entity render dispatcher's private equipment asset manager, so customization code
 * can reach the same equipment assets the entity renderers use.
 */
package dev.altevo.skyme.mixin.customization;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.EquipmentAssetManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface CustomizationEntityRenderDispatcherAccessor {

    @Accessor("equipmentAssets")
    EquipmentAssetManager skyme$getEquipmentAssets();
}
