/*
 * Routes four points of container-screen drawing and clicking through ContainerSolverManager,
 * always handing over the screen itself so the manager can tell which container is open. Within
 * one frame the order is fixed: highlights at the start of slot drawing, then, for each slot, the
 * display stack swapped in before the item is drawn, then the slot text after it. Slot clicks are
 * checked before vanilla handles them and are dropped whenever the manager answers true.
 */
package dev.altevo.skyme.mixin.util;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.util.container.ContainerSolverManager;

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

/**
 * Hands container screens to the {@link ContainerSolverManager}: its highlights under the slots,
 * its display stacks and labels in them, and its click filter before a slot click is sent.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerSolverScreenMixin {

    /** At the head of slot drawing, so the highlights sit under the items. */
    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$solver$highlights(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // AbstractContainerScreen at compile time. At runtime this is the screen.
        ContainerSolverManager.extractHighlights(graphics, (AbstractContainerScreen<?>) (Object) this);
    }

    /** The item drawn in a slot is the solver's display stack for it. */
    @WrapOperation(
        method = "extractSlot",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;item(Lnet/minecraft/world/item/ItemStack;III)V"
        )
    )
    private void skyme$solver$displayStack(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int seed,
                                           Operation<Void> original, @Local(argsOnly = true) Slot slot) {
        // Only the stack argument changes, while position and seed pass through unchanged, so the
        // manager's stack is drawn exactly where the real one would be. The slot is taken from the
        // method's own arguments.
        original.call(graphics, ContainerSolverManager.modifyDisplayStack(slot, stack,
            (AbstractContainerScreen<?>) (Object) this), x, y, seed);
    }

    /** At the end of a slot, so labels go over the item. */
    @Inject(method = "extractSlot", at = @At("RETURN"))
    private void skyme$solver$slotText(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
        // Runs once per slot after that slot's item is drawn, so text drawn here is layered over
        // the stack chosen above.
        ContainerSolverManager.extractSlotText(graphics, (AbstractContainerScreen<?>) (Object) this, slot);
    }

    /** A click the solver refuses never reaches the server. */
    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$solver$slotClicked(@Nullable Slot slot, int slotId, int buttonNum, ContainerInput containerInput,
                                          CallbackInfo ci) {
        // A true result from onSlotClick means refuse. Cancelling at the head skips all of
        // vanilla's click handling. The slot may be null here and is passed on as it is.
        if (ContainerSolverManager.onSlotClick((AbstractContainerScreen<?>) (Object) this, slot, buttonNum)) {
            ci.cancel();
        }
    }
}
