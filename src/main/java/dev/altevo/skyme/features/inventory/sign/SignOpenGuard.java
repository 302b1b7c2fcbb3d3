package dev.altevo.skyme.features.inventory.sign;

import net.minecraft.client.input.KeyEvent;

/** Tracks Enter presses and the arming delay for buttons on the sign edit screen. */
public final class SignOpenGuard {
	/** Delay in ms after the sign opens before its buttons are armed. */
	public static final long BUTTON_ARM_MS = 300L;

	/**
	 * Static holder only; never instantiated.
	 */
	private SignOpenGuard() {}

	/**
	 * Only ever increases and is never reset. Callers keep a snapshot and compare with !=, so a
	 * change is still seen after the int wraps.
	 */
	private static int enterPresses;

	// Counts confirmation (Enter) key presses.
	public static void onKeyPress(KeyEvent event) {
		if (event.isConfirmation()) enterPresses++;
	}

	/**
	 * Snapshot this when the sign opens, then pass it to enterPressedSince.
	 */
	public static int enterPresses() { return enterPresses; }

	/** True if Enter was pressed between the given {@link #enterPresses()} snapshot and now. */
	public static boolean enterPressedSince(int snapshot) { return enterPresses != snapshot; }

	/** True once the arming delay has elapsed since the sign opened. */
	public static boolean buttonsArmed(long openedMs, long nowMs) { return nowMs - openedMs >= BUTTON_ARM_MS; }
}
