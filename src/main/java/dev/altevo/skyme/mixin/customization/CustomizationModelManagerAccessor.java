/*
 * Opens ModelManager's private map of baked item models to customization code, letting it look up
 * a model by id directly; the accessor hands back the manager's own map, not a copy.
 */
package dev.altevo.skyme.mixin.customization;

import java.util.Map;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelManager.class)
public interface CustomizationModelManagerAccessor {

    /**
     * Exposes the baked item stack models, keyed by model id.
     */
    @Accessor("bakedItemStackModels")
    Map<Identifier, ItemModel> skyme$getBakedItemStackModels();
}
