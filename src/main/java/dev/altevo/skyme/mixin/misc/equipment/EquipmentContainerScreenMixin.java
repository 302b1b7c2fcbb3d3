/*
 * Adds an equipment panel to every container screen. After the vanilla slots are drawn it renders
 * EquipmentSlots from the screen's origin. On a mouse press it sends clicks over an equipment slot
 * to that slot's equipment and consumes clicks over the panel background. Both hooks do nothing
 * unless SkyblockEquipment.equipmentsInInventory is true. A third hook stops vanilla slotClicked
 * handling for any VirtualSlot whether or not the panel is shown.
 */
package dev.altevo.skyme.mixin.misc.equipment;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.equipment.EquipmentSlots;
import dev.altevo.skyme.features.misc.equipment.SkyblockEquipment;
import dev.altevo.skyme.features.misc.equipment.VirtualSlot;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class EquipmentContainerScreenMixin {
    /**
     * Screen origin in GUI pixels, shadowed so the panel's drawing and its hit tests use the same
     * offsets as the vanilla slots.
     */
    @Shadow protected int leftPos;
    @Shadow protected int topPos;

    @Inject(method = "extractSlots", at = @At("TAIL"))
    private void skyme$extractEquipmentSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        // Errors are logged instead of propagating, so a failure in the panel does not abort
        // drawing of the rest of the screen.
        try {
            if (SkyblockEquipment.equipmentsInInventory()) {
                EquipmentSlots.render((AbstractContainerScreen<?>) (Object) this, graphics, mouseX, mouseY, leftPos, topPos);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Equipment slots failed to render", e);
        }
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$equipmentClick(MouseButtonEvent event, boolean doubled, CallbackInfoReturnable<Boolean> cir) {
        // Returning without setting a value lets vanilla mouseClicked run normally while the panel
        // is off.
        if (!SkyblockEquipment.equipmentsInInventory()) return;
        EquipmentSlots.EquipmentSlot equipmentSlot = EquipmentSlots.hoveredSlotAt(leftPos, topPos, event.x(), event.y());
        if (equipmentSlot != null) {
            equipmentSlot.getEquipment().onClick(event.button());
            // Setting a return value at HEAD cancels vanilla mouseClicked and reports the press as
            // handled, so vanilla click handling is skipped.
            cir.setReturnValue(true);
        } else if (EquipmentSlots.isOverPanel(leftPos, topPos, event.x(), event.y())) {
            // Swallow clicks on the equipment panel background.
            cir.setReturnValue(true);
        }
    }

    /**
     * Prevents vanilla slot handling from running when a virtual slot is clicked.
     */
    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$virtualSlotGuard(Slot slot, int button, int quickCraftStatus, ContainerInput containerInput, CallbackInfo ci) {
        // A null slot fails the instanceof test, so vanilla handling still runs for clicks that
        // hit no slot.
        if (slot instanceof VirtualSlot) {
            ci.cancel();
        }
    }
}
