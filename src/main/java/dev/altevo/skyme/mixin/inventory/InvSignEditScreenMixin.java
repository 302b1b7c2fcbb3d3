/*
 * Hooks the sign editor's init, render, key and done steps, each doing nothing off SkyBlock except
 * the key guard. init resets the calculator and prepares the search overlay and quantity buttons,
 * and each frame draws their previews from the first line. Keys handle Tab completion and Enter,
 * and onDone rewrites the first line before vanilla finishes.
 */
package dev.altevo.skyme.mixin.inventory;

import dev.altevo.skyme.features.auction.searchoverlay.SearchOverManager;
import dev.altevo.skyme.features.economy.BazaarQuickQuantities;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.sign.SignCalculator;
import dev.altevo.skyme.features.inventory.sign.SignOpenGuard;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The sign editor's extras on SkyBlock: the "=expression" calculator preview (and its result
 * written into the sign when done), the bazaar quick quantity buttons and notes, the search
 * overlay's suggestions (Tab takes the first), Enter closing the sign, and the Enter counter the
 * quantity buttons are armed by.
 */
@Mixin(AbstractSignEditScreen.class)
public abstract class InvSignEditScreenMixin extends Screen {
	/**
	 * This is vanilla's line array, shared in place, so writing messages[0] changes the sign's
	 * first line itself.
	 */
	@Shadow
	@Final
	private String[] messages;

	@Shadow
	protected abstract void onDone();

	/**
	 * The constructor is required to extend Screen, which gives access to width and
	 * addRenderableWidget; a mixin's constructor is never called.
	 */
	protected InvSignEditScreenMixin(Component title) {
		super(title);
	}

	@Inject(method = "init", at = @At("TAIL"))
	private void skyme$inventory$signInit(CallbackInfo ci) {
		if (!InventoryFeatures.onSkyblock()) return;
		// The calculator is reset for every sign opened, so no calculator state carries over from
		// an earlier sign.
		SignCalculator.reset();
		SearchOverManager.onSignOpened(messages);
		// TAIL runs after vanilla has built its widgets, so these buttons are added after them.
		// Null entries from getButtons are skipped, and the current time is passed along with the
		// screen width and the lines.
		for (Button button : BazaarQuickQuantities.getButtons(this.width, messages, Util.getMillis())) {
			if (button != null) addRenderableWidget(button);
		}
	}

	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void skyme$inventory$signRender(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		if (!InventoryFeatures.onSkyblock()) return;
		// Both previews are centred horizontally, the calculator at y 55 and the search
		// suggestions at y 130, and both read the first line as typed.
		if (InventoryFeatures.config().signCalculator.enabled) SignCalculator.extractCalculator(graphics, messages[0], this.width / 2, 55);
		BazaarQuickQuantities.extractNotes(graphics, this.width);
		SearchOverManager.extract(graphics, messages[0], this.width / 2, 130);
	}

	@Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
	private void skyme$inventory$signKey(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
		// This runs before the SkyBlock check, so the guard sees every key press on any server.
		SignOpenGuard.onKeyPress(event);
		if (!InventoryFeatures.onSkyblock()) return;
		// Tab with suggestions open replaces the first line with the completion when there is one.
		// The key is reported as handled either way, so vanilla never receives it.
		if (event.key() == GLFW.GLFW_KEY_TAB && SearchOverManager.isOpen()) {
			String completion = SearchOverManager.complete(messages[0]);
			if (completion != null) messages[0] = completion;
			cir.setReturnValue(true);
		} else if (event.isConfirmation() && InventoryFeatures.config().signCalculator.closeSignsWithEnter) {
			onDone();
			cir.setReturnValue(true);
		}
	}

	@Inject(method = "onDone", at = @At("HEAD"))
	private void skyme$inventory$signDone(CallbackInfo ci) {
		if (!InventoryFeatures.onSkyblock()) return;
		// HEAD comes before vanilla's own onDone, so what vanilla keeps is the rewritten line, and
		// the search overlay then sees the final text.
		if (InventoryFeatures.config().signCalculator.enabled) messages[0] = SignCalculator.getNewValue(messages[0], false);
		SearchOverManager.onSignDone(messages[0]);
	}
}
