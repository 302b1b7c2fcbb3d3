package dev.altevo.skyme.mixin.inventory;

import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the slot text over every item slot of container screens. */
@Mixin(AbstractContainerScreen.class)
public abstract class InvSlotTextScreenMixin {
	@Inject(method = "extractSlot", at = @At("RETURN"))
	private void skyme$inv$slotText(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
		SlotTextManager.extractSlotText(graphics, Minecraft.getInstance().font, slot, slot.getItem(), slot.index, slot.x, slot.y);
	}
}
