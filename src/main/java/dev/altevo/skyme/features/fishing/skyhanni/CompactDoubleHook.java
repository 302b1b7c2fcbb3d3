package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.extras.SeaCreatureCatchTracker;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Compacted Double Hook notification. The Double Hook message is cancelled from the
 * chat HUD when compacting is enabled, and instead a "DOUBLE HOOK!" label is added to the
 * next sea creature catch message. Detection and chat hiding work on the unformatted
 * message text; only the displayed message is changed.
 *
 * <p>Also hosts sea-creature message processing (see {@link #onChatAllow}): a recognised
 * sea creature message is passed to {@link SeaCreatureDetection} together with whether a
 * Double Hook was seen just before it, and {@link SeaCreatureCatchTracker} decides whether
 * the message is hidden.</p>
 */
public final class CompactDoubleHook {

	/**
	 * Used with matches(), so the whole unformatted line must be the message, with or without the
	 * suffix.
	 */
	static final Pattern DOUBLE_HOOK = Pattern.compile("It's a Double Hook!(?: Woot woot!)?");

	// Phase ordered after the default phase, so these listeners run after
	// listeners registered in the default phase.
	private static final Identifier LATE = SkyMe.id("sh_compact_double_hook");

	/**
	 * 0 means no Double Hook pending; every catch message and resetForTesting set it back.
	 */
	private static long lastDoubleHookTime = 0;

	private CompactDoubleHook() {}

	private static ShFishingCrimsonConfig config() {
		return SkyMeConfigManager.get().shFishingCrimson;
	}

	public static void init() {
		ShSeaCreatures.init();
		ClientReceiveMessageEvents.ALLOW_GAME.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
		ClientReceiveMessageEvents.MODIFY_GAME.addPhaseOrdering(Event.DEFAULT_PHASE, LATE);
		ClientReceiveMessageEvents.ALLOW_GAME.register(
				LATE,
				(message, overlay) -> overlay || onChatAllow(MiscText.removeColor(message.getString()))
		);
		ClientReceiveMessageEvents.MODIFY_GAME.register(
				LATE,
				(message, overlay) -> overlay ? message : onChatModify(message)
		);
	}

	public static boolean onChatAllow(String unformatted) {
		// Outside SkyBlock nothing is recorded and every message is shown.
		if (!SkyblockState.skyblockFeaturesActive()) {
			return true;
		}
		var _hook = CompactDoubleHook.DOUBLE_HOOK.matcher(unformatted);
		if (_hook.matches()) {
			CompactDoubleHook.lastDoubleHookTime = System.currentTimeMillis();
			// Hide the Double Hook message only when compacting is enabled.
			return !config().compactDoubleHook;
		}
		var creature = ShSeaCreatures.fromMessage(unformatted);
		if (creature != null) {
			// Report the catch first, then let the tracker decide whether the message is hidden.
			SeaCreatureDetection.onSeaCreatureFish(
					creature,
					CompactDoubleHook.wasDoubleHookRecently()
			);
			if (SeaCreatureCatchTracker.hideChat()) {
				// A hidden catch still consumes the Double Hook, so it cannot label the next
				// catch.
				CompactDoubleHook.lastDoubleHookTime = 0;
				return false;
			}
		}
		return true;
	}

	public static Component onChatModify(Component message) {
		if (!SkyblockState.skyblockFeaturesActive()) {
			return message;
		}
		var unformatted = MiscText.removeColor(message.getString());
		var _hook = CompactDoubleHook.DOUBLE_HOOK.matcher(unformatted);
		if (_hook.matches()) {
			// allow the next caught message to be labelled with DOUBLE HOOK!
			CompactDoubleHook.lastDoubleHookTime = System.currentTimeMillis();
			return message;
		}
		if (ShSeaCreatures.fromMessage(unformatted) == null) return message;

		var hookedInTime = CompactDoubleHook.wasDoubleHookRecently();
		// Consume regardless so the label can't attach to a later, unrelated catch.
		CompactDoubleHook.lastDoubleHookTime = 0;
		if (!config().compactDoubleHook || !hookedInTime) return message;

		return switch (config().compactDoubleHookPosition) {
			// Copies keep the received component unchanged, since append mutates the component it
			// is called on.
			case LEFT -> Component.literal("§e§lDOUBLE HOOK! ").append(message.copy());
			case RIGHT -> message.copy().append(Component.literal(" §e§lDOUBLE HOOK!"));
		};
	}

	private static boolean wasDoubleHookRecently() {
		// Window of 100 ms, inclusive: a hook at t=1000 labels a catch message at t=1100 but not
		// at t=1101. A stored 0 makes the difference the whole epoch time, so it reads as false.
		return System.currentTimeMillis() - lastDoubleHookTime <= 100;
	}

	public static void resetForTesting() {
		lastDoubleHookTime = 0;
	}
}
