// Stand-in for the game's Item (game not available here): one kind of item with its registry id and default data components.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final DataComponentMap components;
    private Holder.Reference<Item> holder;

    public Item(Properties properties) {
        this.components = properties.components(this);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        if (holder == null) {
            holder = BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(this)).orElseThrow();
        }
        return holder;
    }

    public DataComponentMap components() {
        return components;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        // Unlike the game, which clamps the width to 0-13, damage above the maximum gives a
        // negative width here: damage 20 of a maximum of 10 gives 13 - 26 = -13.
        return max <= 0 ? 13 : Math.round(13.0F - stack.getDamageValue() * 13.0F / max);
    }

    public int getBarColor(ItemStack stack) {
        int max = stack.getMaxDamage();
        float fraction = max <= 0 ? 1.0F : Math.max(0.0F, (max - (float) stack.getDamageValue()) / max);
        return java.awt.Color.HSBtoRGB(fraction / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }

    /** Settings an item is built from; every item here gets the same defaults. */
    public static class Properties {
        /** The item's default components: a stack size of 64 and its translated name. */
        DataComponentMap components(Item item) {
            return new DataComponentMap() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T get(DataComponentType<? extends T> type) {
                    if (type == DataComponents.MAX_STACK_SIZE) {
                        return (T) Integer.valueOf(64);
                    }
                    return type == DataComponents.ITEM_NAME ? (T) item.getName() : null;
                }

                @Override
                public java.util.Set<DataComponentType<?>> keySet() {
                    return java.util.Set.of(DataComponents.MAX_STACK_SIZE, DataComponents.ITEM_NAME);
                }
            };
        }
    }

    /** What tooltip building may look up. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        /** Tooltips look nothing up in the level here, so every level gives the same context. */
        static TooltipContext of(net.minecraft.world.level.Level level) {
            return EMPTY;
        }
    }
}
