/*
 * Keeps one shared scroll offset for the tooltip being drawn. Wheel and WASD input move the
 * targets, update eases the drawn offsets toward them, and getXOffset/getYOffset return the
 * rounded result. unlock marks that a tooltip was drawn, and setItem compares its text with the
 * last one, resetting everything on a change. The client tick treats a tick without unlock as a
 * hidden tooltip. All state is static, so only one tooltip's scroll is tracked at a time.
 */
package dev.altevo.skyme.features.items.tooltipscroll;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.mixin.items.TooltipScrollTextAccessor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Lets long tooltips be moved with the scroll wheel (shift for sideways) or the keyboard. The
 * offsets ease toward their targets by the configured smoothness, and reset when another tooltip
 * shows, when the tooltip is hidden (if set) or when the screen closes.
 */
public final class TooltipScroll {
	/**
	 * Where input has moved the tooltip; x and y trail these targets and are what gets drawn.
	 */
	private static double targetX;
	private static double targetY;
	private static double x;
	private static double y;
	/** The text of the tooltip drawn last, to tell a new tooltip apart. */
	private static List<String> lastItem = List.of();
	/** Set when a tooltip is drawn and cleared on every tick, so a tick without one means it was hidden. */
	private static boolean shown = false;
	/**
	 * Set once start-on-top has run for the current tooltip; reset clears it so the next tooltip
	 * is aligned again.
	 */
	private static boolean aligned = false;

	private TooltipScroll() {
	}

	private static ItemsConfig.TooltipScroll config() {
		return SkyMeConfigManager.get().items.tooltipScroll;
	}

	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// A tick with no unlock since the previous one counts as hidden. Clearing lastItem
			// also stops wheel and key input until a tooltip is bound again.
			if (!shown && config().resetWhenHidden) {
				reset();
				lastItem = List.of();
			}
			shown = false;
			if (isActive() && config().useWasd) keyboard(client);
		});
	}

	/** Whether another tooltip-scrolling mod is loaded, in which case this one stays off. */
	public static boolean originalLoaded() {
		return FabricLoader.getInstance().isModLoaded("tooltipscroll");
	}

	public static boolean isActive() {
		return config().enabled && !originalLoaded() && Minecraft.getInstance().gui.screen() != null;
	}

	public static boolean matrixMode() {
		return config().matrixMode;
	}

	/** A tooltip is being drawn this frame. */
	public static void unlock() {
		shown = true;
	}

	/** Eases the offsets toward their targets. */
	public static void update() {
		// keep is the share of the old offset kept on each call. Capping it at 0.95 means the
		// offset always moves: with 0.5 and a target of 20, x goes 10, 15, 17.5, and with 0 it
		// jumps straight there.
		double keep = Math.clamp(config().smoothness, 0.0, 0.95);
		x = x * keep + targetX * (1 - keep);
		y = y * keep + targetY * (1 - keep);
	}

	/** Binds the scroll to this tooltip; a different tooltip starts unscrolled. */
	public static void setItem(List<ClientTooltipComponent> components) {
		List<String> text = new ArrayList<>();
		for (ClientTooltipComponent component : components) {
			if (component instanceof ClientTextTooltip line) {
				FormattedCharSequence sequence = ((TooltipScrollTextAccessor) line).getText();
				StringBuilder builder = new StringBuilder();
				// Collects only the code points of each line and drops style, so only the text
				// decides whether the tooltip changed.
				sequence.accept((index, style, codePoint) -> {
					builder.appendCodePoint(codePoint);
					return true;
				});
				text.add(builder.toString());
			} else {
				// Parts that are not text are compared by class name only.
				text.add(component.getClass().getName());
			}
		}
		if (!text.equals(lastItem)) {
			lastItem = text;
			reset();
		}
	}

	/** With start-on-top, a tooltip that begins above the screen is moved down to the top once. */
	public static void alignToTop(int tooltipY) {
		if (aligned || !config().startOnTop) return;
		aligned = true;
		// Only a tooltip starting above y 4 is moved: at -30 the target becomes 34. y is set as
		// well, so the tooltip starts there without easing.
		if (tooltipY < 4) {
			targetY = 4 - tooltipY;
			y = targetY;
		}
	}

	public static int getXOffset() {
		return (int) Math.round(x);
	}

	public static int getYOffset() {
		return (int) Math.round(y);
	}

	public static void onWheel(double horizontal, double vertical) {
		if (!isActive() || !config().scrollWheel || lastItem.isEmpty()) return;
		// With the left-shift option on and the key held, the vertical wheel scrolls sideways and
		// horizontal wheel input is ignored.
		boolean sideways = config().useLeftShift && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), InputConstants.KEY_LSHIFT);
		double speed = config().scrollSpeed;
		if (sideways) {
			targetX += vertical * speed * (config().invertHorizontal ? -1 : 1);
		} else {
			targetY += vertical * speed * (config().invertVertical ? -1 : 1);
			targetX += horizontal * speed * (config().invertHorizontal ? -1 : 1);
		}
	}

	/** Arrow-like scrolling with W, A, S and D while a tooltip is shown. */
	private static void keyboard(Minecraft client) {
		if (lastItem.isEmpty()) return;
		int speed = config().keyboardScrollSpeed;
		var window = client.getWindow();
		// This runs every client tick while a key is held, so a speed of 5 moves the target 5 per
		// tick. W and A add, S and D subtract, each before inversion.
		if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_W)) targetY += speed * (config().invertVertical ? -1 : 1);
		if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_S)) targetY -= speed * (config().invertVertical ? -1 : 1);
		if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_A)) targetX += speed * (config().invertHorizontal ? -1 : 1);
		if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_D)) targetX -= speed * (config().invertHorizontal ? -1 : 1);
	}

	public static void reset() {
		targetX = targetY = x = y = 0;
		aligned = false;
	}
}
