/*
 * Adds quick navigation buttons to container screens at the end of init. It then draws them in two
 * passes through hooks overridden from HelpersNavScreenMixin: untoggled buttons behind, toggled
 * ones in front. The button list is the per-screen state both passes share.
 */
package dev.altevo.skyme.mixin.helpers;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.navigation.QuickNav;
import dev.altevo.skyme.features.helpers.navigation.QuickNavButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Quick Navigation: buttons beside container screens. */
@Mixin(AbstractContainerScreen.class)
public abstract class HelpersNavContainerScreenMixin extends HelpersNavScreenMixin {
    @Unique
    private @Nullable List<QuickNavButton> skyme$quickNavButtons;

    @Inject(method = "init()V", at = @At("TAIL"))
    protected void skyme$navInitQuickNav(CallbackInfo info) {
        Screen screen = (Screen) (Object) this;
        try {
            if (!QuickNav.shouldShow()) {
                return;
            }
            // The trimmed title is the key both QuickNav.init and QuickNav.sideButtons receive, so
            // surrounding spaces do not affect which buttons appear.
            String title = screen.getTitle().getString().trim();
            skyme$quickNavButtons = QuickNav.init((AbstractContainerScreen<?>) screen, title);
            // Side buttons are appended to the list QuickNav.init returned, so that list must be
            // mutable.
            skyme$quickNavButtons.addAll(QuickNav.sideButtons((AbstractContainerScreen<?>) screen, title));
            // addWidget registers each button for input events only; drawing happens in the two
            // overridden hooks below.
            for (QuickNavButton button : skyme$quickNavButtons) {
                ((HelpersNavScreenInvoker) screen).skyme$navAddWidget(button);
            }
        } catch (Exception e) {
            // Buttons registered before a failure stay on the screen; only the error is logged.
            SkyMe.LOGGER.error("[SkyMe] Quick Navigation failed to add its tabs", e);
        }
    }

    @Override
    protected void skyme$navExtractUnselectedQuickNavButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                              float a, CallbackInfo info) {
        if (this.skyme$quickNavButtons == null) return;
        for (QuickNavButton button : this.skyme$quickNavButtons) {
            // A toggled button is skipped only when fully opaque. A toggled button with alpha 128
            // is drawn here behind and again in the front pass.
            if (button.toggled() && !(button.getAlpha() < 255.0F)) continue; // selected renders later in front
            button.setRenderInFront(false);
            button.extractRenderState(graphics, mouseX, mouseY, a);
        }
    }

    @Override
    protected void skyme$navExtractSelectedQuickNavButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                            float a, CallbackInfo info) {
        if (this.skyme$quickNavButtons == null) return;
        // Draws every toggled button with render-in-front set, after the unselected pass, so
        // selected tabs overlap their neighbours.
        for (QuickNavButton button : this.skyme$quickNavButtons) {
            if (!button.toggled()) continue;
            button.setRenderInFront(true);
            button.extractRenderState(graphics, mouseX, mouseY, a);
        }
    }
}
