/*
 * Forwards two container screen events to RiftEverywhere: the start of slot drawing and every slot
 * click, each together with the screen itself. Neither hook cancels, so vanilla drawing and click
 * handling always proceed afterwards.
 */
package dev.altevo.skyme.mixin.rift.everywhere;

import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class RiftEverywhereContainerScreenMixin {
    /**
     * Running at the head of extractSlots means anything drawn here comes before the slots and
     * sits beneath their items.
     */
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$rift$background(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final CallbackInfo ci) {
        RiftEverywhere.onBackgroundDrawn(graphics, (AbstractContainerScreen<?>) (Object) this);
    }

    @Inject(method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V", at = @At("HEAD"))
    private void skyme$rift$slotClick(@Nullable Slot slot, int slotId, int mouseButton, ContainerInput containerInput, CallbackInfo ci) {
        RiftEverywhere.onSlotClick((AbstractContainerScreen<?>) (Object) this, slot);
    }
}
