/*
 * Hooks the container screen so the storage feature can draw backpack previews, take over
 * tooltips, hide the slot highlight and recolor labels. Tooltip and preview drawing run only while
 * SkyblockState reports Skyblock features active. Each is wrapped in a try, so a failure is logged
 * rather than thrown out of the render. The highlight and label hooks consult
 * ContainerPreviewManager and BackpackPreview without that gate. The shadowed label positions and
 * titles let the label override redraw the text itself.
 */
package dev.altevo.skyme.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.chestvalue.ChestValue;
import dev.altevo.skyme.features.storage.backpackpreview.BackpackColor;
import dev.altevo.skyme.features.storage.backpackpreview.BackpackPreview;
import dev.altevo.skyme.features.storage.backpackpreview.ContainerPreviewManager;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class StorageContainerScreenMixin extends Screen {
    /**
     * These label coordinates and the inventory title are read only by the label override below.
     */
    @Shadow protected int titleLabelX;
    @Shadow protected int titleLabelY;
    @Shadow protected int inventoryLabelX;
    @Shadow protected int inventoryLabelY;
    @Shadow @Final protected Component playerInventoryTitle;

    protected StorageContainerScreenMixin(Component title) {
        super(title);
    }

    @Inject(
        method = "extractTooltip",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;IILnet/minecraft/resources/Identifier;)V"
        ),
        cancellable = true
    )
    private void skyme$storage$onRenderTooltip(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        CallbackInfo info,
        @Local(name = "item") ItemStack hovered
    ) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        // If the preview throws, log it and fall through to the vanilla tooltip.
        try {
            // A true result means the preview handled the tooltip, so cancelling skips the vanilla
            // setTooltipForNextFrame call; false lets it run.
            if (ContainerPreviewManager.onRenderTooltip(hovered, mouseX, mouseY)) {
                info.cancel();
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Backpack preview tooltip failed", exception);
        }
    }

    // Drawn at the tail of the screen render.
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void skyme$storage$drawBackpacks(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        float partialTick,
        CallbackInfo info
    ) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        try {
            // The screen passes itself to the manager. Injecting at RETURN means the previews are
            // drawn after the rest of the screen's render state.
            ContainerPreviewManager.drawContainerPreviews(graphics, (AbstractContainerScreen<?>) (Object) this, mouseX, mouseY);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Backpack preview rendering failed", exception);
        }
    }

    /**
     * Unlike the tooltip and preview hooks, this one is not gated on Skyblock state, so a frozen
     * preview hides the highlight in any container screen.
     */
    @Inject(method = "extractSlotHighlightFront", at = @At("HEAD"), cancellable = true)
    private void skyme$storage$hideHighlightWhileFrozen(GuiGraphicsExtractor graphics, CallbackInfo info) {
        // Drop the hover highlight while the preview is frozen.
        if (ContainerPreviewManager.isFrozen()) info.cancel();
    }

    // Tint the chest-name (and player-inventory) labels to match the open
    // backpack's color.
    @WrapMethod(method = "extractLabels")
    private void skyme$storage$colorLabels(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        Operation<Void> original
    ) {
        // A null color means no backpack color applies, and the original label code runs
        // unchanged.
        BackpackColor color = BackpackPreview.openBackpackColor();
        if (color == null) {
            original.call(graphics, mouseX, mouseY);
            return;
        }

        // Both labels share the backpack's inventory text color. The original method is not called
        // on this path, so only the labels drawn below appear.
        int labelColor = color.getInventoryTextColor();
        // The chest-name label is skipped when ChestValue.hideChestNameLabel is set, while the
        // inventory label is drawn either way.
        if (!ChestValue.hideChestNameLabel) {
            graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, labelColor, false);
        }
        graphics.text(
            this.font,
            this.playerInventoryTitle,
            this.inventoryLabelX,
            this.inventoryLabelY,
            labelColor,
            false
        );
    }

}
