/*
 * Adds item protection and slot locking to every container screen. Key presses and slot clicks are
 * checked at HEAD and can be consumed or cancelled before vanilla acts on them. During slot
 * rendering, a protection icon is drawn just before the item, and overlays plus lock-slot visuals
 * are drawn after it. Each frame, the lock-slot hover state is reset before the front slot
 * highlight is drawn. The vanilla highlight sprite is then drawn only when LockSlots allows it.
 * Each hook catches its own exceptions and logs them, falling back to vanilla behaviour.
 */
package dev.altevo.skyme.mixin.items;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.protection.LockSlots;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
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

@Mixin(AbstractContainerScreen.class)
public abstract class ItemsProtectionContainerScreenMixin extends Screen {

    /**
     * Shared with vanilla; null when no slot is under the cursor.
     */
    @Shadow
    protected @Nullable Slot hoveredSlot;

    protected ItemsProtectionContainerScreenMixin(Component title) {
        super(title);
    }

    /**
     * The handler returns a Boolean object so null can mean "not handled".
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void skyme$items$protectionKeyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        try {
            Boolean handled = ItemProtection.onContainerKeyPressed(
                (AbstractContainerScreen<?>) (Object) this,
                this.hoveredSlot,
                event
            );
            // A non-null result becomes keyPressed's return value and skips vanilla. Null lets
            // vanilla handle the key.
            if (handled != null) cir.setReturnValue(handled);
        } catch (Exception error) {
            ItemsErrors.log("Item protection key handling failed", error);
        }
    }

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$items$protectionSlotClicked(
        @Nullable Slot slot,
        int slotId,
        int buttonNum,
        ContainerInput containerInput,
        CallbackInfo ci
    ) {
        try {
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
            // Falls back to the raw slotId when the click hit no Slot object.
            int slotIndex = slot != null ? slot.index : slotId;
            // The sell check runs first, and the short-circuit means a cancelled sell click never
            // reaches the protection check.
            if (
                LockSlots.shouldCancelSellClick(screen.getMenu(), slot)
                    || ItemProtection.shouldCancelSlotClick(screen, slot, slotIndex, buttonNum, containerInput)
            ) {
                ci.cancel();
            }
        } catch (Exception error) {
            ItemsErrors.log("Item protection click handling failed", error);
        }
    }

    /**
     * Injecting at the item draw call puts the icon beneath the item sprite.
     */
    @Inject(
        method = "extractSlot",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;item(Lnet/minecraft/world/item/ItemStack;III)V"
        )
    )
    private void skyme$items$drawProtectionIcon(
        GuiGraphicsExtractor graphics,
        Slot slot,
        int mouseX,
        int mouseY,
        CallbackInfo ci
    ) {
        try {
            ItemProtection.drawSlotIcon(graphics, slot.getItem(), slot.x, slot.y);
        } catch (Exception error) {
            ItemsErrors.log("Item protection icon failed", error);
        }
    }

    /**
     * RETURN runs after the item and its decorations, so these draw on top. One try covers both
     * calls, so a protection overlay failure also skips the lock-slot render for that slot.
     */
    @Inject(method = "extractSlot", at = @At("RETURN"))
    private void skyme$items$drawSlotOverlays(
        GuiGraphicsExtractor graphics,
        Slot slot,
        int mouseX,
        int mouseY,
        CallbackInfo ci
    ) {
        try {
            ItemProtection.drawSlotOverlay(graphics, slot.getItem(), slot.x, slot.y);
            LockSlots.renderSlot(graphics, slot);
        } catch (Exception error) {
            ItemsErrors.log("Lock slot rendering failed", error);
        }
    }

    @Inject(
        method = "extractContents",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;extractSlotHighlightFront(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V"
        )
    )
    private void skyme$items$resetLastHoveredSlot(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a, CallbackInfo ci) {
        // Called once per frame just before the front highlight, so the lock-slot hover state from
        // the previous frame does not leak into this one.
        LockSlots.resetLastHoveredSlot();
    }

    /**
     * Only the sprite call is conditional: returning false hides vanilla's front hover highlight
     * for that slot.
     */
    @WrapWithCondition(
        method = "extractSlotHighlightFront",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"
        )
    )
    private boolean skyme$items$lockedSlotHighlight(
        GuiGraphicsExtractor graphics,
        RenderPipeline renderPipeline,
        Identifier sprite,
        int x, int y, int width, int height
    ) {
        try {
            return LockSlots.renderSlotHighlightFront(graphics, x, y, this.hoveredSlot);
        } catch (Exception e) {
            ItemsErrors.log("Lock slot highlight failed", e);
            // On failure the vanilla highlight is still drawn.
            return true;
        }
    }

}
