/*
 * Lets TerminalUi take over drawing and mouse handling for the chest-style container screens it
 * chooses to show, leaving every other container screen on the vanilla path. For a shown screen,
 * rendering is cancelled at the head after hoveredSlot is set from TerminalUi's own slot lookup.
 * Presses, releases and drags pass through TerminalUi together with the screen's leftPos and
 * topPos before the original handler sees them. A press that TerminalUi maps to nothing is
 * swallowed, while releases and drags are always forwarded.
 */
package dev.altevo.skyme.mixin.containers;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.containers.terminal.TerminalUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws container screens shown as terminals through {@link TerminalUi} and remaps mouse input
 * from the terminal layout back onto the container's own coordinates.
 */
@Mixin(value = AbstractContainerScreen.class, priority = 500)
public abstract class TerminalUiScreenMixin extends Screen {

    /**
     * Slot the base screen treats as under the cursor; while TerminalUi draws it is written from
     * TerminalUi's lookup and may be null.
     */
    @Shadow
    protected @Nullable Slot hoveredSlot;

    /**
     * Horizontal screen origin of the container's vanilla layout, handed to TerminalUi as the
     * frame to map events into.
     */
    @Shadow
    protected int leftPos;

    /**
     * Vertical counterpart of leftPos, passed alongside it on every remap.
     */
    @Shadow
    protected int topPos;

    protected TerminalUiScreenMixin(Component component) {
        super(component);
    }

    /**
     * Runs before any vanilla drawing, so cancelling here skips the whole base render for a shown
     * screen.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void skyme$terminalUi$extract(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta,
                                          CallbackInfo info) {
        if ((Object) this instanceof ContainerScreen screen && TerminalUi.shows(screen)) {
            // The vanilla render that would normally update hoveredSlot is cancelled, so it is set
            // here first and hover-dependent base logic still sees the slot under the terminal
            // layout.
            this.hoveredSlot = TerminalUi.slotAt(screen, mouseX, mouseY);
            TerminalUi.extract(screen, extractor, mouseX, mouseY);
            info.cancel();
        }
    }

    @WrapMethod(method = "mouseClicked")
    private boolean skyme$terminalUi$mouseClicked(MouseButtonEvent event, boolean doubleClick,
                                                  Operation<Boolean> original) {
        if ((Object) this instanceof ContainerScreen screen && TerminalUi.shows(screen)) {
            // Presses use remapPress, and this is the only handler that checks its result for
            // null.
            MouseButtonEvent mapped = TerminalUi.remapPress(screen, this.leftPos, this.topPos, event);
            if (mapped == null) {
                // No remapped press: the click is consumed without reaching the container.
                return true;
            }
            // doubleClick is forwarded exactly as received.
            return original.call(mapped, doubleClick);
        }
        return original.call(event, doubleClick);
    }

    @WrapMethod(method = "mouseReleased")
    private boolean skyme$terminalUi$mouseReleased(MouseButtonEvent event, Operation<Boolean> original) {
        if ((Object) this instanceof ContainerScreen screen && TerminalUi.shows(screen)) {
            // Releases are never swallowed: the remapped event reaches the original handler even
            // when the matching press was consumed.
            return original.call(TerminalUi.remap(screen, this.leftPos, this.topPos, event));
        }
        return original.call(event);
    }

    @WrapMethod(method = "mouseDragged")
    private boolean skyme$terminalUi$mouseDragged(MouseButtonEvent event, double deltaX, double deltaY,
                                                  Operation<Boolean> original) {
        if ((Object) this instanceof ContainerScreen screen && TerminalUi.shows(screen)) {
            // deltaX and deltaY pass through as given; only the event goes through TerminalUi.
            return original.call(TerminalUi.remap(screen, this.leftPos, this.topPos, event), deltaX, deltaY);
        }
        return original.call(event, deltaX, deltaY);
    }
}
