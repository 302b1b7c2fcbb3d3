/*
 * Wraps LevelExtractor.extract, which takes the delta tracker, camera and partial tick, so that
 * world extraction runs with FontPlace.WORLD pushed. The pop in finally returns the places to
 * their prior state on both normal return and exception.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around world extraction. */
@Mixin(LevelExtractor.class)
public abstract class FontsLevelExtractorMixin {

    @WrapMethod(method = "extract")
    private void skyme$fontsExtract(
            DeltaTracker deltaTracker, Camera camera, float partialTicks, Operation<Void> original
    ) {
        // This is the same WORLD place used around renderLevel. If extraction happens inside that
        // call, WORLD is simply pushed twice and popped twice.
        FontPlace.push(FontPlace.WORLD);
        try {
            original.call(deltaTracker, camera, partialTicks);
        } finally {
            FontPlace.pop();
        }
    }
}
