/*
 * Wraps the single submitModel call in submitSkull and looks up the alpha on each call. With no
 * alpha the call is forwarded as is. With one, the head is resubmitted through submit, the longer
 * submitModel overload, using a white tint that carries the alpha, a fixed no-overlay value and a
 * null sprite, and the call's second int argument is dropped.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.features.visuals.SkyOceanVisuals;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fades skulls with the alpha from {@link SkyOceanVisuals#currentArmourAlpha()}.
 * {@link SkullBlockRenderer} draws the head with its own {@code submitModel} call, so its alpha is
 * adjusted here; when no alpha is set the call goes through unchanged.
 */
@Mixin(SkullBlockRenderer.class)
public class SkyOceanVisualsSkullMixin {

    /**
     * The wrapper replaces the call outright, so each path below must submit the model itself or
     * the skull is not drawn.
     */
    @WrapOperation(
            method = "submitSkull",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V")
    )
    private static void skyme$skullAlpha(SubmitNodeCollector collector, Model<?> model, Object state,
            PoseStack poseStack, RenderType renderType, int packedLight, int color, int outlineColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, Operation<Void> original) {
        Integer alpha = SkyOceanVisuals.currentArmourAlpha();
        // A null alpha means no fade, so every argument is forwarded unchanged and the method
        // returns so the head is not submitted a second time.
        if (alpha == null) { original.call(collector, model, state, poseStack, renderType, packedLight, color, outlineColor, crumblingOverlay); return; }
        // ARGB.color puts the alpha in the top byte over white RGB; for example, alpha 128 gives
        // 0x80FFFFFF.
        submit(collector, model, state, poseStack, renderType, packedLight, ARGB.color(alpha, 0xFFFFFF), outlineColor, crumblingOverlay);
    }

    /** {@code submitModel} with no overlay and a null sprite. */
    @Unique
    private static <S> void submit(SubmitNodeCollector collector, Model<?> model, Object state,
            PoseStack poseStack, RenderType renderType, int packedLight, int color, int outlineColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        collector.submitModel(model, state, poseStack, renderType, packedLight, OverlayTexture.NO_OVERLAY,
                color, null, outlineColor, crumblingOverlay);
    }
}
