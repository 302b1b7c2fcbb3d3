package dev.altevo.skyme.mixin.misc.equipment;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes AbstractContainerScreen.extractSlot so equipment / virtual slot rendering
 * can go through vanilla's slot drawing path.
 */
@Mixin(AbstractContainerScreen.class)
public interface EquipmentSlotInvoker {
    /**
     * Callers cast an AbstractContainerScreen to this interface; the skyme$ prefix keeps the added
     * method name distinct.
     */
    @Invoker("extractSlot")
    void skyme$extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY);
}
