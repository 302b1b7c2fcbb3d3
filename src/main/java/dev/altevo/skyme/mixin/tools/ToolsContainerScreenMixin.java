/*
 * Hooks the head of extractSlots so the snipe frames are submitted before any slot is drawn.
 */
package dev.altevo.skyme.mixin.tools;

import dev.altevo.skyme.features.tools.ToolsSnipeGlow;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Chest slots holding a current snipe get the gold frame, drawn under the slots. */
@Mixin(AbstractContainerScreen.class)
public abstract class ToolsContainerScreenMixin {
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$toolsSnipeGlow(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // The cast reaches the target screen from this mixin class, and ToolsSnipeGlow works out
        // from it which slots to frame.
        ToolsSnipeGlow.extract(graphics, (AbstractContainerScreen<?>) (Object) this);
    }
}
