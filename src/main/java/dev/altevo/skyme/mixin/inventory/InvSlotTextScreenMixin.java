/*
 * Two hooks run after vanilla draws each slot of a container screen. One draws the slot text over
 * the item; the other darkens the slots that the item list search excludes.
 */
package dev.altevo.skyme.mixin.inventory;

import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.itemlist.ui.ItemListScreens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the slot text over every item slot of container screens, and dims the slots the item list search leaves out. */
@Mixin(AbstractContainerScreen.class)
public abstract class InvSlotTextScreenMixin {
	/**
	 * RETURN places the text after vanilla's item and count. The slot's index and its x and y
	 * inside the container are passed straight through.
	 */
	@Inject(method = "extractSlot", at = @At("RETURN"))
	private void skyme$inv$slotText(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
		SlotTextManager.extractSlotText(graphics, Minecraft.getInstance().font, slot, slot.getItem(), slot.index, slot.x, slot.y);
	}

	/** Slots that don't match the item list's inventory search are dimmed, over the item and its text. */
	@Inject(method = "extractSlot", at = @At("RETURN"))
	private void skyme$inv$searchDim(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
		// The cast through Object is needed because the mixin class is not a container screen at
		// compile time.
		if (ItemListScreens.dimsSlot((AbstractContainerScreen<?>) (Object) this, slot)) {
			// Covers the slot's 16 by 16 item area with black at alpha 0xC0 out of 0xFF, about
			// three quarters opaque.
			graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0xC0000000);
		}
	}
}
