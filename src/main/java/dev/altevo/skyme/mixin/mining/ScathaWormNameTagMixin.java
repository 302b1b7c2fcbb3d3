/*
 * Post-processes the name tag that each entity renderer computes, letting the Scatha worm timers
 * rewrite it.
 */
package dev.altevo.skyme.mixin.mining;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.mining.scatha.ScathaWormTimers;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the Scatha worm timers adjust entity name tags (see {@link ScathaWormTimers}).
 */
@Mixin(EntityRenderer.class)
public abstract class ScathaWormNameTagMixin {

    @ModifyReturnValue(method = "getNameTag", at = @At("RETURN"))
    private @Nullable Component skyme$wormLifetime(@Nullable Component original, Entity entity) {
        // A null tag stays null, so the timers are asked only about entities that already have a
        // tag, and their result replaces the original.
        return original == null ? null : ScathaWormTimers.nameTag(entity, original);
    }
}
