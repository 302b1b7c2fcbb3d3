/*
 * Exposes the private CompoundTag held inside a CustomData component.
 */
package dev.altevo.skyme.mixin.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CustomData.class)
public interface ItemsCustomDataAccessor {

    @Accessor("tag")
    CompoundTag skyme$items$getTag();

}
