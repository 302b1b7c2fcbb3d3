/*
 * Adds dungeon overlays to container screens by forwarding draw and click events to
 * ShContainerOverlays. For each extractSlots pass, the background hook runs before any slot is
 * drawn, the per-slot decoration hook runs after each slot, and the item tips hook runs once all
 * slots are done, so later layers sit above earlier ones. Slot clicks are reported before the
 * screen handles them.
 */
package dev.altevo.skyme.mixin.shdungeonchat;

import dev.altevo.skyme.features.shdungeonchat.dungeon.ShContainerOverlays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class ShDungeonChatContainerScreenMixin {

	/**
	 * At HEAD, so the background lies under every slot and item.
	 */
	@Inject(method = "extractSlots", at = @At("HEAD"))
	private void skyme$shdc$beforeSlots(GuiGraphicsExtractor g, int mouseX, int mouseY, CallbackInfo ci) {
		ShContainerOverlays.extractBackground(g, (AbstractContainerScreen<?>) (Object) this);
	}

	/**
	 * At TAIL, after all slots, so the tips cover the items.
	 */
	@Inject(method = "extractSlots", at = @At("TAIL"))
	private void skyme$shdc$afterSlots(GuiGraphicsExtractor g, int mouseX, int mouseY, CallbackInfo ci) {
		ShContainerOverlays.extractInventoryItemTips(g, (AbstractContainerScreen<?>) (Object) this);
	}

	/**
	 * The full descriptor ties the hook to this one slotClicked overload.
	 */
	@Inject(
		method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V",
		at = @At("HEAD")
	)
	private void skyme$shdc$onSlotClick(@Nullable Slot slot, int slotId, int button, ContainerInput input, CallbackInfo ci) {
		// The slot may be null and is passed on as is, along with its id.
		ShContainerOverlays.onSlotClick(slot, slotId);
	}

	/**
	 * Runs after each slot is drawn, so the item tip sits on top of the item.
	 */
	@Inject(method = "extractSlot", at = @At("TAIL"))
	private void skyme$shdc$afterSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY, CallbackInfo ci) {
		ShContainerOverlays.onItemDecorations(g, slot.getItem(), slot.x, slot.y);
	}
}
