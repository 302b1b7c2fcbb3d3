// Stand-in for the game's CustomData (game not available here): free-form NBT attached to an item stack; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class CustomData implements dev.altevo.skyme.mixin.containers.CustomDataAccessor, dev.altevo.skyme.mixin.items.ItemsCustomDataAccessor, dev.altevo.skyme.mixin.misc.skyhannidata.MiscCustomDataAccessor {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Applies the change to a copy of the stack's custom data and stores the result (removed when empty). */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        change.accept(copy);
        if (copy.isEmpty()) {
            stack.remove(type);
        } else {
            stack.set(type, new CustomData(copy));
        }
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CustomData that && tag.equals(that.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public CompoundTag skyme$getTag() {
        return tag;
    }

    @Override
    public CompoundTag skyme$items$getTag() {
        return tag;
    }
}
