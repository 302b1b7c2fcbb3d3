/*
 * Hooks vanilla container screens and passes their tooltip, slot highlight, slot click, drawing,
 * init and input events to the glass pane, reforging, item list and warp map features. Each hook
 * is injected at a method's head or return, or at one call inside the method. The click check and
 * both drawing hooks catch and log exceptions, so a failing feature leaves vanilla behavior
 * running. The input hooks set a return value of false when a feature reports it consumed the
 * event, which cancels vanilla handling. The shadowed fields give the features the hovered slot
 * and the screen's position and width.
 */
package dev.altevo.skyme.mixin.misc.menus;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.itemlist.ui.ItemListScreens;
import dev.altevo.skyme.features.misc.menus.MenuGlassPanes;
import dev.altevo.skyme.features.misc.menus.MenuReforging;
import dev.altevo.skyme.features.misc.warpmenu.WarpMapHook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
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
 * Container screen hooks for the menu features: glass pane tooltips and highlights, reforging,
 * and the warp map.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class SbaMenusContainerScreenMixin extends Screen
{
    /**
     * Exists only so the class compiles as a Screen subclass; mixin does not merge a mixin's
     * constructor into the target.
     */
    protected SbaMenusContainerScreenMixin(Component title)
    {
        super(title);
    }

    /**
     * These shadows bind to the target's own fields; hoveredSlot is null whenever the cursor is
     * not over a slot.
     */
    @Shadow protected @Nullable Slot hoveredSlot;
    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow protected int imageWidth;

    /**
     * The cast goes through Object because at compile time this is the mixin type, while at
     * runtime it is the AbstractContainerScreen instance.
     */
    private AbstractContainerScreen<?> skyme$menus$self()
    {
        return (AbstractContainerScreen<?>) (Object) this;
    }

    /** Suppresses the tooltip of hidden glass panes, and every tooltip while the item list's context menu is open. */
    @Inject(method = "extractTooltip", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;IILnet/minecraft/resources/Identifier;)V"), cancellable = true)
    private void skyme$menus$hideGlassPaneTooltip(GuiGraphicsExtractor graphics, int x, int y, CallbackInfo ci)
    {
        // The glass pane check runs first, and the context menu check runs only when it does not
        // apply; either branch skips the setTooltipForNextFrame call and the rest of
        // extractTooltip.
        if (this.hoveredSlot != null && MenuGlassPanes.hideTooltip(this.hoveredSlot.getItem()))
        {
            ci.cancel();
        }
        else if (ItemListScreens.contextMenuOpen())
        {
            ci.cancel();
        }
    }

    /** Skips the slot highlight on glass panes that should not show one. */
    @WrapWithCondition(method = "extractSlotHighlightFront", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private boolean skyme$menus$glassPaneHighlight(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height)
    {
        // Returning false skips just this blitSprite call, leaving the rest of the highlight
        // drawing alone.
        return !MenuGlassPanes.hideHighlight(this.hoveredSlot);
    }

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$menus$slotClicked(@Nullable Slot slot, int slotIndex, int buttonNum, ContainerInput type, CallbackInfo ci)
    {
        try
        {
            // Because of short-circuit evaluation, the glass pane check runs only when reforging
            // does not already cancel; slot may be null here.
            if (MenuReforging.shouldCancelClick(this.skyme$menus$self(), slot)
                    || MenuGlassPanes.shouldCancelClick(this.skyme$menus$self(), slot))
            {
                ci.cancel();
            }
        }
        catch (Exception exception)
        {
            // After an exception the click is not cancelled and goes through to vanilla.
            SkyMe.LOGGER.error("[SkyMe] Menu click check failed", exception);
        }
    }

    /**
     * Runs before each popMatrix call in extractContents, so the overlay is drawn while the pushed
     * matrix is still applied.
     */
    @Inject(method = "extractContents", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;popMatrix()Lorg/joml/Matrix3x2fStack;"))
    private void skyme$menus$reforgeOverlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci)
    {
        try
        {
            MenuReforging.renderReforgeOverlay(this.skyme$menus$self(), graphics);
        }
        catch (Exception exception)
        {
            SkyMe.LOGGER.error("[SkyMe] Reforge overlay failed", exception);
        }
    }

    /**
     * Injecting at return draws the filter after the rest of the screen's render state, so it sits
     * on top.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void skyme$menus$renderLast(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci)
    {
        try
        {
            MenuReforging.renderFilter(this.skyme$menus$self(), graphics, mouseX, mouseY, partialTick,
                    this.leftPos, this.topPos, this.imageWidth);
        }
        catch (Exception exception)
        {
            SkyMe.LOGGER.error("[SkyMe] Reforge filter failed", exception);
        }
    }

    @Inject(method = "init", at = @At("RETURN"))
    private void skyme$menus$initLast(CallbackInfo ci)
    {
        // At return, init has already set leftPos and topPos, so the features receive the final
        // layout values.
        MenuReforging.onInit(this.skyme$menus$self(), this.leftPos, this.topPos, this.imageWidth);
    }

    /** Lets the reforge filter consume key presses before the screen handles them. */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void skyme$menus$keyPressed(KeyEvent keyEvent, CallbackInfoReturnable<Boolean> cir)
    {
        // Setting a return value in a cancellable inject also cancels the vanilla keyPressed.
        if (MenuReforging.keyPressed(this.skyme$menus$self(), keyEvent))
            cir.setReturnValue(false);
    }

    /** The warp map gets the click first; otherwise reforging sees it. */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$menus$mouseClicked(MouseButtonEvent click, boolean doubled, CallbackInfoReturnable<Boolean> cir)
    {
        // The warp map gets the click first; returning here keeps reforging from seeing a click
        // the map consumed.
        if (WarpMapHook.mouseClicked(this, click, doubled))
        {
            cir.setReturnValue(false);
            return;
        }

        // The reforging result is not checked, so vanilla click handling always continues after
        // this call.
        MenuReforging.mouseClicked(this.skyme$menus$self(), click, doubled);
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void skyme$menus$mouseReleased(MouseButtonEvent click, CallbackInfoReturnable<Boolean> cir)
    {
        // Releases and drags, handled below, are both cancelled while the warp map holds the
        // mouse.
        if (WarpMapHook.consumesMouse(this))
            cir.setReturnValue(false);
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void skyme$menus$mouseDragged(MouseButtonEvent click, double dx, double dy, CallbackInfoReturnable<Boolean> cir)
    {
        if (WarpMapHook.consumesMouse(this))
            cir.setReturnValue(false);
    }
}
