/*
 * Gives direct access to the compound tag held inside an item's custom data component.
 */
package dev.altevo.skyme.mixin.containers;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CustomData.class)
public interface CustomDataAccessor {
    @Accessor("tag")
    CompoundTag skyme$getTag();
}
