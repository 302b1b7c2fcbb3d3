/*
 * Ties the dungeon map texture's lifetime to the game renderer by closing the texture after the
 * renderer's own close method finishes.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.map.DungeonMapTexture;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class DungeonsGameRendererMixin {
    // Frees the dungeon-map texture when the renderer shuts down
    @Inject(method = "close", at = @At("TAIL"))
    private void skyme$onGameRendererClose(CallbackInfo ci) {
        // At TAIL this runs only when close reaches its end, after vanilla's cleanup.
        DungeonMapTexture.close();
    }
}
