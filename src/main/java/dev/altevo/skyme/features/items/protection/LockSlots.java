/*
 * Keeps a per-profile set of locked inventory slots and uses it on Skyblock to block clicks,
 * number-key swaps, drop keys, drops and item-frame placement that involve those slots. Slots are
 * stored in player-inventory-menu numbering, where the main inventory starts at 9 and the hotbar
 * is 36–44, so each menu slot index is shifted by getSlotDifference before lookup. The render
 * hooks record the hovered slot in lastHoveredSlot, and onKeyPressed then uses it as the target of
 * the lock or drop key. onUpdateSelectedItem stamps when the selection lands on a locked or
 * protected item, and shouldCancelDrop refuses drops within 200 ms of that stamp. Locked sets live
 * in ProtectionData and are saved after each toggle.
 */
package dev.altevo.skyme.features.items.protection;

import com.mojang.blaze3d.platform.InputConstants;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

import org.jspecify.annotations.Nullable;

public final class LockSlots {
	private static final Identifier LOCK = SkyMe.id("textures/gui/items/lock.png");
	/**
	 * Red at alpha 127 out of 255, so the slot stays visible under the overlay.
	 */
	private static final int OVERLAY_RED = ARGB.color(127, 0xFF5555);

	/**
	 * Null until init runs; onKeyPressed calls matches on it, so init must come first.
	 */
	public static KeyMapping lockSlotKey;

	/**
	 * Raw slot of the last slot drawn with a hover highlight; -1 means none, and isLockable
	 * rejects it, so a lock key press with nothing hovered changes nothing.
	 */
	private static int lastHoveredSlot = -1;
	/**
	 * Epoch millis of the last switch onto a locked or protected item; -1 puts the start far
	 * outside the 200 ms window.
	 */
	private static long lastLockedSlotItemChange = -1L;

	private LockSlots() {}

	static void init() {
		lockSlotKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.skyme.items.lockSlot",
			InputConstants.KEY_L,
			ItemProtection.KEY_CATEGORY
		));
	}

	private static ItemsConfig.Protection config() {
		return SkyMeConfigManager.get().items.protection;
	}

	public static boolean lockSlotsOn() {
		// With unlockInSafari set, locking is off entirely in safari mode, including blocking, not
		// just drawing.
		return config().lockSlots && (!config().unlockInSafari || !SkyblockState.mode().equals("safari"));
	}

	private static boolean enabled() {
		return lockSlotsOn() && SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
	}

	public static Set<Integer> getLockedSlots() {
		ProtectionData.Data data = ProtectionData.get();
		// Rift mode has its own map, so locks there never affect normal slots. computeIfAbsent
		// stores the new empty set, so callers get the live set and add or remove changes persist
		// on the next save.
		Map<String, Set<Integer>> toUse = SkyblockState.mode().equals("rift") ? data.riftLockedSlots : data.lockedSlots;
		return toUse.computeIfAbsent(ItemsChatState.profileName(), k -> new LinkedHashSet<>());
	}

	// Offset that maps a menu slot index to the matching player inventory slot index.
	public static int getSlotDifference(@Nullable AbstractContainerMenu screen) {
		// Each case shifts the first player slot to 9. A 27-slot chest gives 9 − 27 = −18, so its
		// index 27 maps to 9. A hopper has 5 slots, 5 + 4 = 9; a furnace 3 + 6; a beacon 1 + 8.
		// Other menus are treated as already aligned.
		return switch (screen) {
			case ChestMenu chestScreen -> 9 - chestScreen.getContainer().getContainerSize();
			case HopperMenu ignored -> 4;
			case FurnaceMenu ignored -> 6;
			case BeaconMenu ignored -> 8;
			case null, default -> 0;
		};
	}

	private static boolean isLockable(int rawSlot, @Nullable AbstractContainerMenu screen) {
		// Indices below 9 are the crafting and armor area of the inventory menu. Indices 5–8 are
		// lockable only while that menu is open, so in a chest those same raw numbers never count
		// as locked.
		return rawSlot >= 9 || (screen instanceof InventoryMenu && rawSlot >= 5);
	}

	private static boolean isLocked(int rawSlot, @Nullable AbstractContainerMenu screen) {
		return getLockedSlots().contains(rawSlot) && isLockable(rawSlot, screen);
	}

	public static void resetLastHoveredSlot() {
		lastHoveredSlot = -1;
	}

	/**
	 * Records lastHoveredSlot before the enabled check, so the key handler still has a target when
	 * drawing is off. Returns false only after it has drawn the red square and lock; otherwise it
	 * returns true.
	 */
	public static boolean renderSlotHighlightFront(GuiGraphicsExtractor context, int x, int y, @Nullable Slot slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (slot == null || player == null) return true;

		AbstractContainerMenu screen = player.containerMenu;
		int rawSlot = slot.index + getSlotDifference(screen);
		lastHoveredSlot = rawSlot;

		if (!enabled() || !isLocked(rawSlot, screen)) return true;

		// x + 4 to x + 20 spans a 16 × 16 square.
		context.fill(x + 4, y + 4, x + 24 - 4, y + 24 - 4, OVERLAY_RED);
		context.blit(RenderPipelines.GUI_TEXTURED, LOCK, slot.x, slot.y, 0, 0, 16, 16, 256, 256, ARGB.white(0.4f));
		return false;
	}

	public static void renderSlot(GuiGraphicsExtractor context, Slot slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || !enabled()) return;
		// In hover-only mode, renderSlotHighlightFront is the only place the lock icon is drawn.
		if (config().drawLockOnlyWhenHovered) return;

		AbstractContainerMenu screen = player.containerMenu;
		if (!isLocked(slot.index + getSlotDifference(screen), screen)) return;

		context.blit(RenderPipelines.GUI_TEXTURED, LOCK, slot.x, slot.y, 0, 0, 16, 16, 256, 256, ARGB.white(0.4f));
	}

	/**
	 * Returns null when the key is left alone, or false to cancel it; it never returns true.
	 */
	static @Nullable Boolean onKeyPressed(@Nullable Slot slot, KeyEvent input) {
		Minecraft client = Minecraft.getInstance();
		if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive() || client.player == null) return null;

		int key = input.key();
		if (lockSlotsOn() && key != 1 && !client.options.keyInventory.matches(input)) {
			int rawSlot = lastHoveredSlot;
			boolean inHotbar = false;
			// A hotbar number key pressed over a slot targets the hotbar slot it would swap into
			// (i + 36), not the hovered slot, so swapping into a locked hotbar slot is caught.
			if (slot != null) {
				for (int i = 0; i < 9; i ++) {
					if (client.options.keyHotbarSlots[i].matches(input)) {
						rawSlot = i + 36;
						inHotbar = true;
					}
				}
			}

			if (isLockable(rawSlot, client.player.containerMenu)) {
				Set<Integer> lockedSlots = getLockedSlots();
				// The lock key toggles the slot. On a locked slot, a number key or the drop key is
				// cancelled, with the bass note as feedback.
				if (lockedSlots.contains(rawSlot)) {
					if (lockSlotKey.matches(input)) {
						SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1));
						lockedSlots.remove(rawSlot);
						ProtectionData.save();
					} else if (inHotbar || client.options.keyDrop.matches(input)) {
						SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
						return false;
					}
				} else if (lockSlotKey.matches(input)) {
					SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1));
					lockedSlots.add(rawSlot);
					ProtectionData.save();
				}
			}
		}

		// Runs whether or not lock slots are on: the drop key on a hovered item that
		// DropConfirmation protects is always cancelled.
		if (client.options.keyDrop.matches(input) && slot != null && !DropConfirmation.canDropItem(slot.getItem())) return false;
		return null;
	}

	public static boolean shouldCancelSellClick(AbstractContainerMenu handler, @Nullable Slot slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null || !SkyblockState.isOnSkyblock()) return false;

		// Only clicks on the player's own inventory count, and only when the open menu looks like
		// a merchant.
		return slot != null && slot.container == player.getInventory() && isSellMerchant(handler) && !DropConfirmation.canDropItem(slot.getItem());
	}

	private static boolean isSellMerchant(AbstractContainerMenu handler) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return false;

		// Main inventory plus hotbar, excluding equipment slots.
		int invSize = player.getInventory().getContainerSize() - Inventory.EQUIPMENT_SLOT_MAPPING.size();
		int slotIdx = handler.slots.size() - invSize - 4;

		// Points one slot before the last four container slots. If invSize is 36, a 90-slot menu
		// gives 90 − 36 − 4 − 1 = 49, the middle of a 54-slot container's bottom row.
		slotIdx--;
		if (slotIdx >= handler.slots.size() || slotIdx < 0) return false;

		ItemStack stack = handler.slots.get(slotIdx).getItem();
		if (stack.isEmpty() || stack.getCustomName() == null) return false;
		// A merchant is recognised by a hopper named "Sell Item" or by any lore line "Click to
		// buyback!".
		if (stack.is(Items.HOPPER) && stack.getCustomName().getString().equals("Sell Item")) return true;

		for (String lore : ItemsItemUtils.getLoreStrings(stack)) {
			if (lore.equals("Click to buyback!")) return true;
		}
		return false;
	}

	/**
	 * Returns true when the click should be cancelled.
	 */
	public static boolean shouldCancelContainerInput(int slotId, int button, ContainerInput actionType, Player player) {
		ItemStack stack = player.inventoryMenu.getCarried();
		int slotIdx = slotId;
		// -999 is a click outside the container window, which drops the carried item
		if ((actionType == ContainerInput.PICKUP || actionType == ContainerInput.QUICK_MOVE) && slotId == -999 && !DropConfirmation.canDropItem(stack)) {
			return true;
		}

		// The outside-window drop check above also runs off Skyblock; everything below runs only
		// on Skyblock.
		if (!SkyblockState.isOnSkyblock()) return false;

		int rawSlot = slotId + getSlotDifference(player.containerMenu);
		Slot slot;

		// getSlot throws for ids outside the menu, such as other sentinel values; those are
		// treated as clicks with no slot.
		try {
			slot = slotIdx == -999 ? null : player.containerMenu.getSlot(slotIdx);
		} catch (IndexOutOfBoundsException e) {
			slot = null;
		}

		if ((lockSlotsOn() && isLocked(rawSlot, player.containerMenu))) {
			// A right-click pickup on a player head whose item id contains "SACK" goes through
			// even in a locked slot.
			if (button == 1 && actionType == ContainerInput.PICKUP && slot != null && slot.hasItem() && slot.getItem().is(Items.PLAYER_HEAD) && ItemsItemUtils.getItemId(slot.getItem()).contains("SACK")) {
				return false;
			}

			SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));

			return true;
		}

		return false;
	}

	/**
	 * Returns true to cancel the drop, and also when there is no player.
	 */
	public static boolean shouldCancelDrop() {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) return true;

		ItemStack stack = client.player.getMainHandItem();
		boolean onSkyblock = SkyblockState.isOnSkyblock();
		// Inside dungeons, the slot-lock checks are skipped, but the item protection check below
		// still applies.
		if (onSkyblock && SkyblockState.skyblockFeaturesActive() && lockSlotsOn() && !SkyblockState.isInDungeon()) {
			if (isLocked(client.player.getInventory().getSelectedSlot() + 36, client.player.containerMenu)) {
				SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
				DropConfirmation.sendMessage(Component.translatable("skyme.items.protection.slotLocked"));
				return true;
			} else if (System.currentTimeMillis() - lastLockedSlotItemChange < 200) {
				SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
				DropConfirmation.sendMessage(Component.translatable("skyme.items.protection.switchedSlots"));
				return true;
			}
		}

		// Protected items are refused on and off Skyblock; the chat message is sent only on
		// Skyblock.
		if (!stack.isEmpty()) {
			if (!DropConfirmation.canDropItem(stack, true)) {
				if (onSkyblock) DropConfirmation.sendMessage(Component.translatable("skyme.items.protection.cancelledDropping"));
				return true;
			} else if (System.currentTimeMillis() - lastLockedSlotItemChange < 200) {
				SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
				DropConfirmation.sendMessage(Component.translatable("skyme.items.protection.switchedSlots"));
				return true;
			}
		}

		return false;
	}

	/**
	 * Either a locked selected slot or a protected held item restarts the 200 ms window.
	 */
	public static void onUpdateSelectedItem() {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null) return;

		if (lockSlotsOn() && SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive()) {
			if (isLocked(client.player.getInventory().getSelectedSlot() + 36, client.player.containerMenu)) {
				lastLockedSlotItemChange = System.currentTimeMillis();
			}

			ItemStack stack = client.player.getMainHandItem();
			if (!stack.isEmpty() && !DropConfirmation.canDropItem(stack, true, false)) {
				lastLockedSlotItemChange = System.currentTimeMillis();
			}
		}
	}

	public static boolean shouldCancelUseItem() {
		Minecraft client = Minecraft.getInstance();
		if (!SkyblockState.isOnSkyblock() || !SkyblockState.skyblockFeaturesActive() || client.player == null) return false;

		if (client.hitResult instanceof EntityHitResult hit) {
			Entity entity = hit.getEntity();
			if (lockSlotsOn() && entity instanceof ItemFrame frame && frame.getItem().isEmpty()) {
				int rawSlot = client.player.getInventory().getSelectedSlot() + 36;
				// rawSlot is at least 36 here, so a locked hotbar slot cannot place its item into
				// an empty frame.
				if (getLockedSlots().contains(rawSlot) && rawSlot >= 9) {
					SkyMeSounds.play(SkyMeSound.LOCK_SLOTS, () -> DropConfirmation.playLoudSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5));
					DropConfirmation.sendMessage(Component.translatable("skyme.items.protection.slotLocked"));
					return true;
				}
			}
		}

		return false;
	}
}
