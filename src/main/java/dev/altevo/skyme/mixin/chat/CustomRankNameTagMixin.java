/*
 * Rewrites the name tag returned by EntityRenderer.getNameTag through CustomRank.apply with the
 * NAME_TAG target, but only for the local player; tags of other entities are returned exactly as
 * vanilla built them.
 */
package dev.altevo.skyme.mixin.chat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.chat.customrank.CustomRank;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
public abstract class CustomRankNameTagMixin {

    @ModifyReturnValue(method = "getNameTag", at = @At("RETURN"))
    private @Nullable Component skyme$customRank(@Nullable Component original, Entity entity) {
        // A null tag means nothing is drawn, so it goes back untouched instead of being handed to
        // CustomRank.apply.
        if (original == null || entity != Minecraft.getInstance().player) {
            return original;
        }
        return CustomRank.apply(original, CustomRank.Where.NAME_TAG);
    }
}
