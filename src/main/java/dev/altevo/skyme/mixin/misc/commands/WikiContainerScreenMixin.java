/*
 * Extends Screen only so that it can declare a matching constructor and shadow the screen's
 * hovered slot. Slot clicks go to Better Wiki first and are cancelled when it reports that it
 * handled them. Key presses are forwarded together with the currently hovered slot and are never
 * cancelled. Both calls log and swallow exceptions, so wiki errors do not break the screen's input
 * handling.
 */
package dev.altevo.skyme.mixin.misc.commands;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.commands.BetterWiki;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds Better Wiki the container slot clicks and the key presses over the hovered slot.
 * See {@link BetterWiki}.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class WikiContainerScreenMixin extends Screen {

    @Shadow
    protected @Nullable Slot hoveredSlot;

    /**
     * Exists only to satisfy the Screen superclass constructor.
     */
    protected WikiContainerScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$wiki$slotClicked(
            @Nullable Slot slot, int slotId, int mouseButton, ContainerInput type, CallbackInfo ci) {
        try {
            // A true result means the wiki consumed the click, so the stock slot handling is
            // skipped.
            if (BetterWiki.onSlotClick((AbstractContainerScreen) (Object) this, slot, slotId)) {
                ci.cancel();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Better wiki click handling failed", e);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"))
    private void skyme$wiki$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The returnable callback is left alone here, so the key press still goes through
            // normal handling after the wiki has seen it.
            BetterWiki.onGuiKeyPress(hoveredSlot, event);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Better wiki key handling failed", e);
        }
    }
}
