package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;

import org.jspecify.annotations.Nullable;

/** Prevent the cursor from resetting to the center of the screen on every container open/close */
public final class MenuCursor {
	// Maximum gap between closing one container and opening the next for the pair to
	// count as a server-driven reopen (SkyBlock menu navigation).
	private static final long REOPEN_WINDOW_MS = 150;

	/**
	 * -1 means no close recorded yet, so the first open always counts as a reset.
	 */
	private static long lastContainerCloseMs = -1;

	private MenuCursor() {}

	public static void onSetScreen(@Nullable Screen next) {
		if (!SkyblockState.skyblockFeaturesActive()) return;
		// The previous screen is the container being closed. A new one following within
		// REOPEN_WINDOW_MS is a server-driven reopen.
		if (next == null && Minecraft.getInstance().gui.screen() instanceof ContainerScreen) {
			lastContainerCloseMs = System.currentTimeMillis();
		}
	}

	// True unless a container closed within REOPEN_WINDOW_MS, i.e. this open is not a
	// server-driven reopen.
	public static boolean shouldResetMouse() {
		// Example: close at t and open at t+100 gives 100 <= 150, so the cursor is kept.
		return System.currentTimeMillis() - lastContainerCloseMs > REOPEN_WINDOW_MS;
	}

	// Whether initial mouse centering is allowed.
	public static boolean mayCenterCursor() {
		// With dontResetCursor off, centering is always allowed.
		return !SkyMeConfigManager.get().misc.menus.dontResetCursor || shouldResetMouse();
	}

	/** Records a container close now, as if a menu had just closed; for tests. */
	public static void markContainerClosedForTesting() {
		lastContainerCloseMs = System.currentTimeMillis();
	}
}
