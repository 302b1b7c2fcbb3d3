/*
 * Splits the GUI draw pass so LiveCam can capture the main render target partway through the GUI.
 * prepare calls LiveCam.prepare. Each element added to the mesh then reports its pipeline and the
 * current draw count, from which LiveCam can pick a split index. draw calls beforeGui when a split
 * exists, and the executeDrawRange wrapper cuts the range containing that index around
 * LiveCam.capture. render's tail calls endFrame. The shadowed draws list is what links a mesh
 * element to a draw index.
 */
package dev.altevo.skyme.mixin.superanimations;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.altevo.skyme.features.superanimations.render.LiveCam;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hooks the GUI renderer so the live camera is captured at a split point in the GUI draws.
@Mixin(GuiRenderer.class)
public abstract class LiveCamGuiRendererMixin {

    @Shadow
    @Final
    private List<?> draws;

    @Inject(method = "prepare", at = @At("HEAD"))
    private void skyme$liveCamPrepare(CallbackInfo ci) {
        LiveCam.prepare();
    }

    @Inject(method = "addElementToMesh", at = @At("HEAD"))
    private void skyme$liveCamFindSplit(GuiElementRenderState state, CallbackInfo ci) {
        if (!LiveCam.active()) return;
        // draws.size() at this moment is the number of draws recorded so far, which is the index
        // LiveCam receives for this element.
        LiveCam.onElement(state.pipeline(), this.draws.size());
    }

    @Inject(method = "draw", at = @At("HEAD"))
    private void skyme$liveCamBeforeGui(CallbackInfo ci) {
        // A negative split index means no split was chosen this frame, and an empty draw list
        // means nothing will be drawn, so beforeGui is skipped.
        if (LiveCam.splitIndex() < 0 || this.draws.isEmpty()) return;
        LiveCam.beforeGui(Minecraft.getInstance().gameRenderer.mainRenderTarget());
    }

    // When the split index falls inside this draw range, run the range in two
    // halves with the capture in between.
    @WrapOperation(
        method = "draw",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/render/GuiRenderer;executeDrawRange(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/pipeline/RenderTarget;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;II)V"
        )
    )
    private void skyme$liveCamSplit(
        GuiRenderer renderer,
        Supplier<String> labelGetter,
        RenderTarget mainTarget,
        GpuBufferSlice fogUbo,
        int drawStart,
        int drawEnd,
        Operation<Void> original
    ) {
        int split = LiveCam.splitIndex();
        // Ranges are half-open, so a split equal to drawEnd is not inside this range; with range
        // [4, 10), a split of 10 runs the range unchanged.
        if (split < drawStart || split >= drawEnd) {
            original.call(renderer, labelGetter, mainTarget, fogUbo, drawStart, drawEnd);
            return;
        }
        // Draw [drawStart, split), capture, then draw [split, drawEnd).
        if (split > drawStart) {
            original.call(renderer, labelGetter, mainTarget, fogUbo, drawStart, split);
        }
        // At this point the target holds every draw before split and none from split onward.
        LiveCam.capture(mainTarget);
        original.call(renderer, labelGetter, mainTarget, fogUbo, split, drawEnd);
    }

    /**
     * Runs at the end of render, closing the per-frame sequence that the prepare hook opened.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void skyme$liveCamEndFrame(CallbackInfo ci) {
        LiveCam.endFrame();
    }
}
