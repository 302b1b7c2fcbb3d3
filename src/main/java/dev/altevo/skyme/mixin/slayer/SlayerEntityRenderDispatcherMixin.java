/*
 * Hides Sven pup nametag entities by changing a true shouldRender result to false when
 * SvenPupNametag asks for it.
 */
package dev.altevo.skyme.mixin.slayer;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.slayer.sven.SvenPupNametag;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class SlayerEntityRenderDispatcherMixin {

	@ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
	private <E extends Entity> boolean skyme$hideSvenPupNametag(boolean original,
			@Local(name = "entity") E entity) {
		// The check runs only for entities that would be drawn, and a false result is never turned
		// into true.
		if (original && SvenPupNametag.shouldHide(entity)) {
			return false;
		}
		return original;
	}
}
