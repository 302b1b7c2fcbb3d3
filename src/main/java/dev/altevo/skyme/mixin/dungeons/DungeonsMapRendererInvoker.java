/*
 * Exposes the map renderer's private helper that turns one map decoration into its render state,
 * through a Mixin-generated invoker other code can call.
 */
package dev.altevo.skyme.mixin.dungeons;

import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapDecoration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MapRenderer.class)
public interface DungeonsMapRendererInvoker {
    // Vanilla's decoration render-state helper
    @Invoker("extractDecorationRenderState")
    MapRenderState.MapDecorationRenderState skyme$invokeExtractDecorationRenderState(MapDecoration decoration);
}
