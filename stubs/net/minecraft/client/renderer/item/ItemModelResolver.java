// Stand-in for the game's item model lookup (game not available here): fills an item render state for a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        updateForTopItem(state, stack, context, entity.level(), entity, entity.getId());
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, @Nullable Level level,
            @Nullable LivingEntity entity, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        // Stores only the stack's item model id, with block light off, while the game resolves a
        // baked model.
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        state.set(context, model, false);
    }
}
