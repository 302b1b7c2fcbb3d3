/*
 * Holds the fixed list of slot text adders and decides when and where their labels are drawn. init
 * registers the key and a tick listener that flips the toggle state on a fresh press. isEnabled
 * combines the configured mode with the key state, and getText gathers labels from every adder
 * that is on and matches the open screen. extractSlotText draws those labels at the slot corners.
 * The wasDown flag turns a held key into a single press, and keyDown treats a key that init has
 * not yet registered as up.
 */
package dev.altevo.skyme.features.inventory.slottext;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.InventoryConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.inventory.slottext.adders.EnchantmentLevelAdder;
import dev.altevo.skyme.features.inventory.slottext.adders.MinionLevelAdder;
import dev.altevo.skyme.features.inventory.slottext.adders.PetLevelAdder;
import dev.altevo.skyme.features.inventory.slottext.adders.PotionLevelAdder;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.util.container.SlotText;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Draws the slot text of every enabled {@link SlotTextAdder} over item slots, following the slot
 * text mode: always, while the key is held, toggled by the key, hidden while it is held, or never.
 */
public final class SlotTextManager {
	/**
	 * This order is the order in which labels are gathered and drawn, and also the config screen's
	 * order.
	 */
	private static final List<SlotTextAdder> ADDERS = List.of(
			new PetLevelAdder(),
			new EnchantmentLevelAdder(),
			new MinionLevelAdder(),
			new PotionLevelAdder());

	private static @Nullable KeyMapping slotTextKey;
	/**
	 * Key state at the end of the previous tick, used to detect a press.
	 */
	private static boolean wasDown = false;

	private SlotTextManager() {
	}

	public static void init() {
		slotTextKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.skyme.inventory.slotText", InputConstants.KEY_LALT, ItemProtection.KEY_CATEGORY));
		// Screens keep key mappings from updating, so the press is read from the key itself.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			boolean down = keyDown();
			// Only the change from up to down counts, so holding the key flips the toggle once;
			// the new state is saved to the config right away.
			if (down && !wasDown && config().mode == InventoryConfig.SlotTextMode.PRESS_TO_TOGGLE) {
				config().slotTextToggled = !config().slotTextToggled;
				SkyMeConfigManager.save();
			}
			wasDown = down;
		});
	}

	static InventoryConfig.SlotTextConfig config() {
		return InventoryFeatures.config().slotText;
	}

	/** Every adder, in the order the config screen lists them. */
	public static List<SlotTextAdder> adders() {
		return ADDERS;
	}

	private static boolean keyDown() {
		KeyMapping key = slotTextKey;
		// An unbound or unregistered key reads as up, so HOLD_TO_SHOW shows nothing and
		// HOLD_TO_HIDE always shows.
		if (key == null || key.isUnbound()) return false;
		return InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key.key.getValue());
	}

	/** Whether slot text is drawn right now, by the mode and the key. */
	public static boolean isEnabled() {
		return switch (config().mode) {
			case ENABLED -> true;
			case HOLD_TO_SHOW -> keyDown();
			case PRESS_TO_TOGGLE -> config().slotTextToggled;
			case HOLD_TO_HIDE -> !keyDown();
			case DISABLED -> false;
		};
	}

	/** The labels of the enabled adders that apply to the open screen, for one slot. */
	public static List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		// Empty slots, and play outside SkyBlock, get no labels at all.
		if (stack.isEmpty() || !InventoryFeatures.onSkyblock()) return List.of();
		Screen screen = Minecraft.getInstance().gui.screen();
		List<SlotText> texts = new ArrayList<>();
		for (SlotTextAdder adder : ADDERS) {
			// With no screen open the title test is skipped and every enabled adder applies.
			if (!adder.isEnabled() || (screen != null && !adder.test(screen))) continue;
			try {
				texts.addAll(adder.getText(slot, stack, slotId));
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Slot text adder {} failed", adder.getClass().getSimpleName(), e);
			}
		}
		return texts;
	}

	/**
	 * Draws the slot text of one item at (x, y), the slot's top-left corner: top-left labels at the
	 * corner, bottom-right labels right-aligned on the bottom edge.
	 */
	public static void extractSlotText(GuiGraphicsExtractor graphics, Font font, @Nullable Slot slot, ItemStack stack,
									   int slotId, int x, int y) {
		if (!isEnabled()) return;
		for (SlotText text : getText(slot, stack, slotId)) {
			Component component = text.text();
			// Bottom-right labels end at x+17: a label 12 pixels wide starts at x+5.
			int drawX = text.position() == SlotText.Position.TOP_LEFT ? x : x + 17 - font.width(component);
			int drawY = text.position() == SlotText.Position.TOP_LEFT ? y : y + 9;
			graphics.text(font, component, drawX, drawY, 0xFFFFFFFF, true);
		}
	}
}
