/*
 * Hooks container screens so that rift village features can draw a color guide, hide hacking
 * tooltips and track wooden button clicks. Each hook hands its work to KloonHacking or
 * WoodenButtonsHelper through VillageUtil.safe, labelled with a feature name. The two tooltip
 * hooks run on the same extractTooltip call: one at its start draws the guide, and one just before
 * the tooltip is queued decides whether it is shown. The click hook reads the screen's menu slots
 * before the click is handled.
 */
package dev.altevo.skyme.mixin.rift.village;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.rift.village.VillageUtil;
import dev.altevo.skyme.features.rift.village.WoodenButtonsHelper;
import dev.altevo.skyme.features.rift.village.kloon.KloonHacking;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class RiftVillageContainerScreenMixin {

	/**
	 * Screen fields copied from the target class, read to place the guide and to judge the hovered
	 * slot.
	 */
	@Shadow protected @Nullable Slot hoveredSlot;
	@Shadow protected int leftPos;
	@Shadow protected int topPos;
	@Shadow @Final protected int imageWidth;

	@Inject(method = "extractTooltip", at = @At("HEAD"))
	private void skyme$riftVillageColorGuide(CallbackInfo ci,
			@Local(name = "graphics") GuiGraphicsExtractor guiGraphics) {
		// Casting through Object is needed because the mixin class is not a subtype of the screen
		// at compile time; at runtime this is the screen itself.
		AbstractContainerScreen<?> self = (AbstractContainerScreen<?>) (Object) this;
		VillageUtil.safe("kloon color guide text",
				() -> KloonHacking.drawColorGuide(guiGraphics, self, this.leftPos, this.topPos, this.imageWidth));
	}

	@Inject(method = "extractTooltip", cancellable = true, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;IILnet/minecraft/resources/Identifier;)V"))
	private void skyme$riftVillageHackingTooltip(CallbackInfo ci) {
		// A lambda cannot assign a local variable, so a one-element array carries the result out.
		// If the lambda never sets it, it stays false and the tooltip is shown.
		boolean[] hide = new boolean[1];
		VillageUtil.safe("kloon hacking tooltips", () -> hide[0] = KloonHacking.shouldHideTooltip(this.hoveredSlot));
		if (hide[0]) {
			ci.cancel();
		}
	}

	@Inject(at = @At("HEAD"), method = "slotClicked")
	private void skyme$riftVillageSlotClicked(@Nullable Slot slot, int slotId, int mouseButton, ContainerInput containerInput,
			CallbackInfo ci) {
		// A click outside any slot has nothing to track.
		if (slot == null) {
			return;
		}
		AbstractContainerScreen<?> self = (AbstractContainerScreen<?>) (Object) this;
		VillageUtil.safe("wooden buttons tracking", () -> {
			NonNullList<Slot> slots = self.getMenu().slots;
			// Index 39 exists only when the menu has at least 40 slots; a menu with 36 slots
			// passes null as the cursor stack.
			ItemStack cursorStack = slots.size() > 39 ? slots.get(39).getItem() : null;
			WoodenButtonsHelper.onSlotClick(slot.getItem(), cursorStack);
		});
	}
}
