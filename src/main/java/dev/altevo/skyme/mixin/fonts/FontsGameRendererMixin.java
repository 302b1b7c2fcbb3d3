/*
 * Wraps GameRenderer.renderLevel so that level rendering runs with FontPlace.WORLD pushed. The pop
 * is in finally, which keeps pushes and pops paired if rendering throws.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around world rendering. */
@Mixin(GameRenderer.class)
public abstract class FontsGameRendererMixin {

    @WrapMethod(method = "renderLevel")
    private void skyme$fontsRenderLevel(DeltaTracker deltaTracker, Operation<Void> original) {
        FontPlace.push(FontPlace.WORLD);
        try {
            original.call(deltaTracker);
        } finally {
            FontPlace.pop();
        }
    }
}
