/*
 * Adds two empty hooks, at the start and at the end of every screen's render-state extraction,
 * which serve as override points for subclass screens.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Quick Navigation drawing hooks on every screen: the unselected tabs are drawn before the screen
 * (behind the container), the selected ones after it (in front). Screens without tabs draw nothing;
 * {@link HelpersNavContainerScreenMixin} overrides both for container screens.
 */
@Mixin(Screen.class)
public abstract class HelpersNavScreenMixin {
    /**
     * HEAD places this before the screen's own drawing. The method is protected rather than
     * private so a subclass mixin can override it, and the empty body is what every other screen
     * runs.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    protected void skyme$navExtractUnselectedQuickNavButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                              float a, CallbackInfo info) {
    }

    /**
     * TAIL places this after everything the screen has drawn, so whatever an override draws here
     * lies on top.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    protected void skyme$navExtractSelectedQuickNavButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                            float a, CallbackInfo info) {
    }
}
