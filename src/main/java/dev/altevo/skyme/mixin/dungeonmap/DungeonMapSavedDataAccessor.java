/*
 * Gives other code read access to a map's private decorations, keyed by string, through a
 * Mixin-generated getter on the saved map data.
 */
package dev.altevo.skyme.mixin.dungeonmap;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MapItemSavedData.class)
public interface DungeonMapSavedDataAccessor {
    @Accessor("decorations")
    Map<String, MapDecoration> skyme$getDecorations();
}
