/*
 * Adds an alpha value to every living entity render state through the EntityAlphaState interface,
 * stored and returned without change.
 */
package dev.altevo.skyme.mixin.slayer;

import dev.altevo.skyme.features.slayer.skyhanni.EntityAlphaState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
public abstract class SlayerLivingEntityRenderStateMixin implements EntityAlphaState {

	/**
	 * Each new render state starts at -1 until the setter is called.
	 */
	@Unique
	private int skyme$alpha = -1;

	@Override
	public int skyme$getAlpha() {
		return this.skyme$alpha;
	}

	@Override
	public void skyme$setAlpha(int alpha) {
		this.skyme$alpha = alpha;
	}
}
