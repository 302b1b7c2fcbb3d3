/*
 * Wraps the background blit of the container screen so the container texture can be drawn with a
 * tint color supplied by the backpack preview feature. When that color is opaque white the
 * original call runs unchanged. Otherwise the same arguments go to the blit overload that also
 * takes a color.
 */
package dev.altevo.skyme.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.features.storage.backpackpreview.BackpackPreview;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ContainerScreen.class)
public abstract class StorageContainerScreenColorMixin {
    @WrapOperation(
            method = "extractBackground",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V"
            )
    )
    private void skyme$storage$tintBackground(
            GuiGraphicsExtractor graphics,
            RenderPipeline pipeline,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int textureWidth,
            int textureHeight,
            Operation<Void> original
    ) {
        int background = BackpackPreview.backgroundColor();
        // 0xFFFFFFFF is opaque white, which gives an untinted draw, so the unmodified call is kept
        // for that case and passes through any other wrappers of this blit.
        if (background == 0xFFFFFFFF) {
            original.call(
                    graphics,
                    pipeline,
                    texture,
                    x,
                    y,
                    u,
                    v,
                    width,
                    height,
                    textureWidth,
                    textureHeight
            );
            return;
        }

        // This overload takes the color as its last argument. Original is not called on this path,
        // so the tinted draw replaces the plain one rather than adding a second draw.
        graphics.blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight, background);
    }
}
