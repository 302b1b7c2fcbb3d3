/*
 * Hooks container screen drawing and clicks for the inventory suite. On each frame, backgrounds go
 * under all filled active slots before the slots are drawn, the end of the label drawing brings
 * the suite's foreground layer, and each slot's item draw can swap the stack shown. Clicks go
 * first to the suite's filter, which may swallow them; a surviving left click on a SkyBlock menu
 * button is re-sent as a middle click.
 */
package dev.altevo.skyme.mixin.inventory;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.shinventory.ShInventory;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Container screen hooks of the inventory suite: slot backgrounds and the suite's background
 * overlays under the items, its item tips over them, its display replacements in the slots, its
 * click filter, and the middle-click fix (left clicks on menu items are sent as middle clicks).
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ShInvContainerScreenMixin {
	/**
	 * Calling this re-enters the slotClicked hook below with the new arguments.
	 */
	@Shadow
	protected abstract void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input);

	@Inject(method = "extractSlots", at = @At("HEAD"))
	private void skyme$shinv$background(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
		// The cast goes through Object because the mixin is not a screen type at compile time.
		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		for (Slot slot : screen.getMenu().slots) {
			// Inactive and empty slots get no background.
			if (slot.isActive() && slot.hasItem()) ItemBackgroundManager.drawBackgrounds(slot.getItem(), graphics, slot.x, slot.y);
		}
		// This runs after every slot background, so its overlay lies above them and under the
		// items.
		ShInventory.onBackgroundDrawn(graphics, screen);
	}

	/**
	 * RETURN of extractLabels puts this layer after the container's titles.
	 */
	@Inject(method = "extractLabels", at = @At("RETURN"))
	private void skyme$shinv$foreground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
		ShInventory.onForegroundDrawn(graphics, (AbstractContainerScreen<?>) (Object) this);
	}

	@WrapOperation(
		method = "extractSlot",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;item(Lnet/minecraft/world/item/ItemStack;III)V"
		)
	)
	private void skyme$shinv$replaceItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int seed,
										 Operation<Void> original, @Local(argsOnly = true) Slot slot) {
		// Only the stack is swapped, while position and seed pass through. The slot is given to
		// replaceItem so it can choose what to show, and the slot's real item stays untouched.
		original.call(graphics, ShInventory.replaceItem(slot, stack), x, y, seed);
	}

	/** A button of a SkyBlock menu: not in a storage container, and not a real item (those carry a uuid). */
	@Unique
	private static boolean isMenuButton(AbstractContainerScreen<?> screen, Slot slot) {
		// Storage titles are matched as text: exactly Chest or Large Chest, any title containing
		// Backpack, or one starting with Ender Chest.
		String title = screen.getTitle().getString();
		boolean storage = title.equals("Chest") || title.equals("Large Chest") || title.contains("Backpack") || title.startsWith("Ender Chest");
		// A slot item with a uuid is treated as a real item, so clicks on it are left alone.
		return !storage && ItemsItemUtils.getItemUuid(slot.getItem()).isEmpty();
	}

	@Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
	private void skyme$shinv$slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput input, CallbackInfo ci) {
		AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
		// The suite's filter sees every click first; when it consumes one, both vanilla and the
		// middle-click fix are skipped.
		if (ShInventory.onSlotClick(screen, slot, slotId, button, input)) {
			ci.cancel();
			return;
		}
		// Only a plain left pickup on a filled slot, with an empty cursor and above the player's
		// own 36 inventory slots at the menu's end, qualifies. In a 54-slot chest the menu holds
		// 90 slots, so ids 0 to 53 pass.
		if (ShInventory.middleClickFix() && input == ContainerInput.PICKUP && button == 0 && slot != null && slot.hasItem()
				&& slotId < screen.getMenu().slots.size() - 36 && screen.getMenu().getCarried().isEmpty()
				&& isMenuButton(screen, slot)) {
			ci.cancel();
			// The click is re-sent as button 2 with CLONE. That call comes back through this hook,
			// where the PICKUP test fails, so it is not redirected again, but the suite's filter
			// still sees it.
			slotClicked(slot, slotId, 2, ContainerInput.CLONE);
		}
	}
}
