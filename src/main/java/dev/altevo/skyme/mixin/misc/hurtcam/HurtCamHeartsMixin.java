/*
 * Rewrites the blink argument at the head of extractHearts, before any heart is drawn.
 */
package dev.altevo.skyme.mixin.misc.hurtcam;

import dev.altevo.skyme.features.misc.BetterHurtCam;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** With heartBlink off, the hearts don't flash when the player is hit. */
@Mixin(Hud.class)
public abstract class HurtCamHeartsMixin {
    /**
     * BetterHurtCam.heartBlink receives vanilla's value and may return it unchanged.
     */
    @ModifyVariable(method = "extractHearts", at = @At("HEAD"), argsOnly = true)
    private boolean skyme$heartBlink(boolean blink) {
        return BetterHurtCam.heartBlink(blink);
    }
}
