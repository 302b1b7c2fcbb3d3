/*
 * Feeds container screen events to three features. Before vanilla draws the slots,
 * HighlightCurrentPet gets to draw first. At the start of every slot click, the clicked stack goes
 * to UpgradeReminder and ItemAddManager. Neither hook cancels anything, so vanilla drawing and
 * click handling still run afterward.
 */
package dev.altevo.skyme.mixin.misc.hannimisc;

import dev.altevo.skyme.features.misc.hannimisc.HighlightCurrentPet;
import dev.altevo.skyme.features.misc.hannimisc.UpgradeReminder;
import dev.altevo.skyme.features.misc.skyhannidata.ItemAddManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class HanniContainerScreenMixin {
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$hanniBeforeSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // Runs at HEAD, so anything drawn here lies under the slot contents drawn afterward.
        HighlightCurrentPet.extractBehindSlots(graphics, (AbstractContainerScreen<?>) (Object) this);
    }

    @Inject(method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V", at = @At("HEAD"))
    private void skyme$hanniOnSlotClick(@Nullable Slot slot, int slotId, int button, ContainerInput containerInput, CallbackInfo ci) {
        // slotClicked may receive a null slot. UpgradeReminder is skipped then, while
        // ItemAddManager gets ItemStack.EMPTY, so it is notified of every click.
        if (slot != null) UpgradeReminder.onSlotClick(slot.getItem());
        ItemAddManager.onSlotClick(slot != null ? slot.getItem() : ItemStack.EMPTY);
    }
}
