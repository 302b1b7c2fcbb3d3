/*
 * Before the avatar renderer submits a player's name tag, TeammateNameTags receives the render
 * state, pose stack, collector and camera; when it returns true, the vanilla tag is skipped.
 */
package dev.altevo.skyme.mixin.dungeonmap;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.features.dungeonmap.teammates.TeammateNameTags;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the teammate name tags replace a dungeon teammate's vanilla name tag. */
@Mixin(AvatarRenderer.class)
public abstract class DungeonMapAvatarRendererMixin {
    @Inject(method = "submitNameTag", at = @At("HEAD"), cancellable = true)
    private void skyme$teammateNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       CameraRenderState camera, CallbackInfo ci) {
        // Cancelling at HEAD submits nothing of the vanilla name tag for that avatar; a false
        // return leaves vanilla's tag as it is.
        if (TeammateNameTags.onRenderNameTagSafely(state, poseStack, collector, camera)) ci.cancel();
    }
}
