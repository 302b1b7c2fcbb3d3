/*
 * Post-processes getNameTag for every entity renderer and passes each non-null label through
 * RiftEverywhere.
 */
package dev.altevo.skyme.mixin.rift;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Name labels in the Rift show the time left in a readable form ("2m 5sф"). */
@Mixin(EntityRenderer.class)
public abstract class RiftEntityRendererMixin {
    @ModifyReturnValue(method = "getNameTag", at = @At("RETURN"))
    private <T extends Entity> @Nullable Component skyme$riftNameLabel(@Nullable Component component, T entity) {
        // A null tag means no label and stays null. RiftEverywhere decides whether and how to
        // reformat any other label.
        return component == null ? null : RiftEverywhere.formatNameLabel(component);
    }
}
