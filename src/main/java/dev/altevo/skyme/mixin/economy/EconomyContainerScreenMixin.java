/*
 * Injects at the start of a container screen's slot drawing so economy backgrounds and the auction
 * and bazaar highlights are drawn before any slot item, ending up beneath the items. Both
 * injections target the same point in the same method and each passes the screen itself along with
 * the draw context.
 */
package dev.altevo.skyme.mixin.economy;

import dev.altevo.skyme.features.auction.BazaarOrderHighlights;
import dev.altevo.skyme.features.auction.DealHighlighter;
import dev.altevo.skyme.features.economy.EconomyFeatures;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class EconomyContainerScreenMixin {
    /**
     * HEAD of extractSlots comes before any item is drawn, so whatever the economy features draw
     * here sits under the items.
     */
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$economy$background(GuiGraphicsExtractor context, int mouseX, int mouseY,
                                          CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // AbstractContainerScreen at compile time; at runtime this object is the screen.
        EconomyFeatures.onBackgroundDrawn(context, (AbstractContainerScreen<?>) (Object) this);
    }

    /** The auction deal and bazaar order highlights, also under the items. */
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$economy$auctionHighlights(GuiGraphicsExtractor context, int mouseX, int mouseY,
                                                 CallbackInfo ci) {
        DealHighlighter.extract(context, (AbstractContainerScreen<?>) (Object) this);
        BazaarOrderHighlights.extract(context, (AbstractContainerScreen<?>) (Object) this);
    }
}
