/*
 * Lets the rift Gunther's race feature veto entity rendering by turning a true shouldRender result
 * into false when RiftGunthersRace.shouldHide says so.
 */
package dev.altevo.skyme.mixin.rift.village;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.rift.village.RiftGunthersRace;
import dev.altevo.skyme.features.rift.village.VillageUtil;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderDispatcher.class)
public class RiftVillageEntityRenderDispatcherMixin {

	@ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
	private <E extends Entity> boolean skyme$riftVillageHidePlayers(boolean original,
			@Local(name = "entity") E entity) {
		// An entity already culled stays culled, so the feature check runs only for entities that
		// would be drawn.
		if (!original) {
			return false;
		}
		// The array carries the lambda's answer out; if it is never set, it stays false and the
		// entity is drawn.
		boolean[] hide = new boolean[1];
		VillageUtil.safe("gunther's race hide players", () -> hide[0] = RiftGunthersRace.shouldHide(entity));
		return !hide[0];
	}
}
