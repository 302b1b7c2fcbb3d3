/*
 * Hides vanilla's active-effects panel in the player inventory while the garden plots widget is
 * shown, meaning the player is in the garden and the widget is enabled in the garden config. Under
 * that same condition the effects draw call is skipped and showsActiveEffects reports false, so
 * the two stay consistent. After each recipe book button click, the screen is passed to
 * GardenPlots.onRecipeBookToggled.
 */
package dev.altevo.skyme.mixin.garden;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.garden.GardenPlots;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.EffectsInInventory;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes room for the plots widget: while the widget is shown in the garden, vanilla's effect
 * panel in the player inventory is hidden and reported hidden. Also lets the widget follow
 * recipe-book toggles.
 */
@Mixin(InventoryScreen.class)
public abstract class GardenInventoryScreenMixin {

    /**
     * Returning false skips only the EffectsInInventory.extractRenderState call; the rest of the
     * inventory's render state is still extracted.
     */
    @WrapWithCondition(
            method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/screens/inventory/EffectsInInventory;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V")
    )
    private boolean skyme$hideEffectsForPlotsWidget(EffectsInInventory effects, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        return !skyme$plotsWidgetShown();
    }

    @ModifyReturnValue(
            method = "showsActiveEffects",
            at = @At("RETURN")
    )
    private boolean skyme$markEffectsHiddenForPlotsWidget(boolean showsActiveEffects) {
        // The result is ANDed with the original value. It can turn true into false while the
        // widget is shown, but it never reports effects that vanilla would not show.
        return showsActiveEffects && !skyme$plotsWidgetShown();
    }

    /**
     * Running at TAIL means vanilla's click handling has finished before the screen is handed to
     * GardenPlots.
     */
    @Inject(method = "onRecipeBookButtonClick", at = @At("TAIL"))
    private void skyme$movePlotsWidget(CallbackInfo ci) {
        GardenPlots.onRecipeBookToggled((InventoryScreen) (Object) this);
    }

    /**
     * Both checks are read fresh on every call, so leaving the garden or toggling the config takes
     * effect on the next check.
     */
    @Unique
    private static boolean skyme$plotsWidgetShown() {
        return GardenFeatures.isInGarden() && GardenFeatures.config().plotsWidget.enabled;
    }
}
