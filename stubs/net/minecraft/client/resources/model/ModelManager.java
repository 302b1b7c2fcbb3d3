// Stand-in for the game's baked models (game not available here): item models by id (an unknown id gives the shared missing model) and the block-state models; it implements the mod's accessor, as the applied mixin would.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

public class ModelManager implements dev.altevo.skyme.mixin.customization.CustomizationModelManagerAccessor {
    private static final ItemModel MISSING_ITEM_MODEL = new ItemModel() {
    };
    /**
     * Nothing is baked here, so this map stays empty unless filled through the accessor, and
     * getItemModel otherwise gives the missing model for every id.
     */
    private final Map<Identifier, ItemModel> bakedItemStackModels = new HashMap<>();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public ItemModel getItemModel(Identifier id) {
        return bakedItemStackModels.getOrDefault(id, MISSING_ITEM_MODEL);
    }

    /** The mod's accessor mixin, which the game's mixin loader would apply: the models map itself. */
    @Override
    public Map<Identifier, ItemModel> skyme$getBakedItemStackModels() {
        return bakedItemStackModels;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
