// Stand-in for the game's baked models (game not available here): item models by id (an unknown id gives the shared missing model) and the block-state models.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

public class ModelManager {
    private static final ItemModel MISSING_ITEM_MODEL = new ItemModel() {
    };
    private final Map<Identifier, ItemModel> bakedItemStackModels = new HashMap<>();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public ItemModel getItemModel(Identifier id) {
        return bakedItemStackModels.getOrDefault(id, MISSING_ITEM_MODEL);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
