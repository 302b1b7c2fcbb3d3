/*
 * Runs at the tail of every entity renderer's extractRenderState, so it edits the state vanilla
 * just filled in before anything is drawn.
 */
package dev.altevo.skyme.mixin.render;

import dev.altevo.skyme.features.capes.Capes;
import dev.altevo.skyme.features.visuals.SkyOceanVisuals;
import dev.altevo.skyme.features.visuals.ThirdPersonScale;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After an entity's render state is extracted: players get their SkyMe cape and third-person
 * scale, and entity fire is dropped when it is hidden.
 */
@Mixin(EntityRenderer.class)
public abstract class AvatarRenderStateMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$afterExtract(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        // Applies to every entity, players included, while the option is on. The flag is only ever
        // cleared here, never set.
        if (SkyOceanVisuals.hideEntityFire()) {
            state.displayFireAnimation = false;
        }
        // Both checks are needed. The state must be an avatar state to hold cape and scale data,
        // and the entity must be a Player to supply a UUID. Any other pairing is left alone.
        if (state instanceof AvatarRenderState avatar && entity instanceof Player player) {
            Capes.apply(avatar, player.getUUID());
            // The cape is applied before the scale, and both are keyed by the player's UUID.
            ThirdPersonScale.apply(player.getUUID(), avatar);
        }
    }
}
