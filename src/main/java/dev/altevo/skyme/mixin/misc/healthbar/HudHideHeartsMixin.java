/*
 * Cancels the HUD's heart drawing at its start whenever HideHealthBar.shouldRenderHearts returns
 * false. When it returns true, the vanilla hearts draw as usual.
 */
package dev.altevo.skyme.mixin.misc.healthbar;

import dev.altevo.skyme.features.misc.healthbar.HideHealthBar;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudHideHeartsMixin {
    @Inject(method = "extractHearts", at = @At("HEAD"), cancellable = true)
    private void skyme$hideHearts(GuiGraphicsExtractor graphics, Player player, int x, int y, int height, int offsetHeartIndex, float maxHealth, int currentHealth, int displayHealth, int absorptionAmount, boolean renderHighlight, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla body. The many parameters only match the
        // target signature and are never read here.
        if (!HideHealthBar.shouldRenderHearts()) ci.cancel();
    }
}
