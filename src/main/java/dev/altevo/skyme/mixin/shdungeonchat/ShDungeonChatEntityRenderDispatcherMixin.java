/*
 * Hides dungeon entities by returning false from shouldRender when any of three dungeon hiders
 * asks for it.
 */
package dev.altevo.skyme.mixin.shdungeonchat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonBossHideDamageSplash;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonCleanEnd;
import dev.altevo.skyme.features.shdungeonchat.dungeon.DungeonHideItems;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class ShDungeonChatEntityRenderDispatcherMixin {

	@ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
	private <E extends Entity> boolean skyme$shdc$hideSkeletonSkull(boolean original,
																	@Local(name = "entity") E entity) {
		if (!original) {
			return false;
		}
		try {
			// The checks short-circuit, so a later hider is not asked once an earlier one hides
			// the entity.
			return !DungeonHideItems.shouldHide(entity)
				&& !DungeonCleanEnd.shouldHide(entity)
				&& !DungeonBossHideDamageSplash.shouldHide(entity);
		} catch (Exception e) {
			// Any exception in a hider is logged and the entity is drawn as vanilla would draw it.
			SkyMe.LOGGER.error("[SkyMe] Dungeon object hider failed", e);
			return true;
		}
	}
}
