// Stand-in for the game's map renderer (game not available here): turns map decorations into their render states; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

public class MapRenderer implements dev.altevo.skyme.mixin.dungeons.DungeonsMapRendererInvoker {
    private MapRenderState.MapDecorationRenderState extractDecorationRenderState(MapDecoration decoration) {
        MapRenderState.MapDecorationRenderState state = new MapRenderState.MapDecorationRenderState();
        // Only position, rotation and name are copied. The game's version also picks the
        // decoration's sprite and whether it shows in an item frame.
        state.x = decoration.x();
        state.y = decoration.y();
        state.rot = decoration.rot();
        state.name = decoration.name().orElse(null);
        return state;
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public MapRenderState.MapDecorationRenderState skyme$invokeExtractDecorationRenderState(MapDecoration decoration) {
        return extractDecorationRenderState(decoration);
    }
}
