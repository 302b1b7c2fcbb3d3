/*
 * Replaces the vanilla boss bar overlay with one slayer boss bar when SlayerBossBar provides one,
 * drawing its name and bar and then cancelling the vanilla draw.
 */
package dev.altevo.skyme.mixin.slayer;

import dev.altevo.skyme.features.slayer.hud.SlayerBossBar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public abstract class SlayerBossHealthOverlayMixin {

	@Shadow
	@Final
	private Minecraft minecraft;

	@Shadow
	protected abstract void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event);

	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void skyme$slayerBossBar(GuiGraphicsExtractor graphics, CallbackInfo ci) {
		// A null result leaves the vanilla boss bars drawn as usual.
		LerpingBossEvent prepared = SlayerBossBar.prepareSafely();
		if (prepared == null) {
			return;
		}
		// Starts the bar 91 pixels left of center; with a GUI width of 320, x is 160 - 91 = 69.
		int x = graphics.guiWidth() / 2 - 91;
		int textWidth = this.minecraft.font.width(prepared.getName());
		// Centers the name at y 3; a 50-pixel name on a 320-wide GUI starts at 160 - 25 = 135.
		graphics.text(this.minecraft.font, prepared.getName(), graphics.guiWidth() / 2 - textWidth / 2, 3, 0xFFFFFFFF);
		this.extractBar(graphics, x, 12, prepared);
		// Cancelling stops the vanilla overlay, so only this bar is shown.
		ci.cancel();
	}
}
