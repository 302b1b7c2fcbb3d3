/*
 * Before a container screen draws its tooltip, the hovered slot goes to the DNA analyzer solver. A
 * true answer skips vanilla's tooltip drawing entirely for that frame.
 */
package dev.altevo.skyme.mixin.garden;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.garden.greenhouse.DnaAnalyzerSolver;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In a DNA analyzer the item tooltips are skipped, when that option is on, so the board stays visible. */
@Mixin(AbstractContainerScreen.class)
public abstract class GreenhouseTooltipMixin {
    /**
     * This is vanilla's hovered slot. It is null when the mouse is over no slot, and it is passed
     * to the solver as it is.
     */
    @Shadow protected @Nullable Slot hoveredSlot;

    @Inject(method = "extractTooltip", at = @At("HEAD"), cancellable = true)
    private void skyme$greenhouseHideDnaTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // The array lets the lambda hand its answer out; if the lambda does not finish, the value
        // stays false and the tooltip is drawn.
        boolean[] hide = new boolean[1];
        DungeonsUtil.safe("dna tooltip", () -> hide[0] = DnaAnalyzerSolver.shouldHideTooltip(this.hoveredSlot));
        if (hide[0]) ci.cancel();
    }
}
