/*
 * Exposes the local player's private last-sent x and z coordinates through Mixin-generated
 * getters, so other code can read them directly.
 */
package dev.altevo.skyme.mixin.dungeonmap;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LocalPlayer.class)
public interface DungeonMapLocalPlayerAccessor {
    // Last-sent x and z position
    @Accessor("xLast")
    double skyme$getXLast();

    @Accessor("zLast")
    double skyme$getZLast();
}
