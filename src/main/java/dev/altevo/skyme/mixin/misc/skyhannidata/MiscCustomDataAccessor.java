/*
 * Accessor that mixin implements on CustomData to return its private tag field, the compound that
 * the component wraps.
 */
package dev.altevo.skyme.mixin.misc.skyhannidata;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@code CustomData}'s underlying NBT tag. */
@Mixin(CustomData.class)
public interface MiscCustomDataAccessor
{
    @Accessor("tag")
    CompoundTag skyme$getTag();
}
