/*
 * Hooks the end of extractSlot in container screens, so each slot's item goes through four overlay
 * features in a fixed order. All four calls share one try block, and failures are logged instead
 * of breaking the screen.
 */
package dev.altevo.skyme.mixin.misc.skyhannidata;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.attribute.AttributeOverlay;
import dev.altevo.skyme.features.misc.attribute.AttributesShardsInventory;
import dev.altevo.skyme.features.misc.hannimisc.BrewingStandOverlay;
import dev.altevo.skyme.features.misc.pet.PetCandyUsedDisplay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the misc item overlays over each slot after vanilla drew it: attribute shard tiers,
 * attribute levels, pet candy counts and the brewing stand bottle numbers.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class MiscSlotOverlayMixin {
    /**
     * At RETURN, vanilla has already handled the slot's item, so the overlays come after it.
     */
    @Inject(method = "extractSlot", at = @At("RETURN"))
    private void skyme$miscSlotOverlays(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
        try {
            // The stack is read once and shared by the first three features. An empty slot is
            // passed on too.
            var stack = slot.getItem();
            AttributesShardsInventory.onRenderItemOverlayPost(graphics, stack, slot.x, slot.y);
            AttributeOverlay.onRenderItemOverlayPost(graphics, stack, slot.x, slot.y);
            PetCandyUsedDisplay.onRenderItemOverlayPost(graphics, stack, slot.x, slot.y);
            // The brewing stand overlay gets the screen and the slot instead of a stack and
            // coordinates. The cast through Object reaches the target screen from this mixin
            // class.
            BrewingStandOverlay.onExtractSlot(graphics, (AbstractContainerScreen<?>) (Object) this, slot);
        } catch (Exception exception) {
            // An exception in one feature skips the features after it for that slot. The error is
            // logged once for each slot where it happens.
            SkyMe.LOGGER.error("[SkyMe] Misc slot overlay failed", exception);
        }
    }
}
