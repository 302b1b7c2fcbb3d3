package dev.altevo.skyme.features.misc.sbachat;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.misc.SbaPositions;
import dev.altevo.skyme.features.misc.quiver.ArrowWarnings;
import dev.altevo.skyme.features.misc.warnings.ChatAlerts;
import dev.altevo.skyme.features.misc.warnings.Warnings;
import dev.altevo.skyme.features.misc.warnings.WarningsConfig;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * SkyblockAddons chat features, registered on {@code ALLOW_GAME} / {@code MODIFY_GAME}
 * in the {@link #LAST} phase, which is ordered after the default phase.
 *
 * <p><b>Scope:</b> Skyblock only: hides the teleport pad / Mort / boss messages, hides
 * True Defense from the action bar, adds the player symbols in chat lines and triggers
 * the chat alerts.
 *
 * <p>If a handler throws, the first error is logged and the original message is passed on.
 * */
public final class SbaChat {

	/** Handler phase that is ordered after the default phase */
	public static final Identifier LAST = SkyMe.id("sba_chat_last");

	private static @Nullable Component lastHidden = null;
	private static boolean loggedError = false;

	private SbaChat() {}

	public static SbaChatConfig config() {
		return SkyMeConfigManager.get().misc.sbaChat;
	}

	public static void init() {
		// Without this ordering, LAST would have no place relative to the default phase, and other
		// default phase handlers could run after these handlers.
		ClientReceiveMessageEvents.ALLOW_GAME.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);
		ClientReceiveMessageEvents.MODIFY_GAME.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);

		ClientReceiveMessageEvents.ALLOW_GAME.register(LAST, (message, overlay) -> {
			boolean allowed = safeReceive(message, overlay);
			// The hidden message is remembered so the GAME_CANCELED handler, which also fires for
			// lines this handler cancels, can skip it.
			lastHidden = allowed ? null : message;
			return allowed;
		});

		// Messages canceled by another handler are still processed, unless we hid them ourselves
		ClientReceiveMessageEvents.GAME_CANCELED.register((message, overlay) -> {
			// This is an identity comparison: only the exact instance hidden here is skipped.
			if (message != lastHidden) {
				safeReceive(message, overlay);
			}
			// Cleared every time, so a stale reference can never skip a later line.
			lastHidden = null;
		});

		ClientReceiveMessageEvents.MODIFY_GAME.register(LAST, (message, overlay) -> {
			try {
				return onChatModify(message, overlay);
			} catch (Exception exception) {
				logError(exception);
				// Pass the original chat line if we explode
				return message;
			}
		});
	}

	private static boolean safeReceive(Component message, boolean overlay) {
		try {
			return onChatReceived(message, overlay);
		} catch (Exception exception) {
			logError(exception);
			// A failing handler never hides a line.
			return true;
		}
	}

	private static void logError(Exception exception) {
		// The flag is never reset, so only the first failure of the session is logged.
		if (!loggedError) {
			loggedError = true;
			SkyMe.LOGGER.error("[SkyMe] SkyblockAddons chat features failed (further errors are not logged)", exception);
		}
	}

	/** Triggers the chat alerts and returns false for the chat lines that should be hidden
	 * (the toggled messages and the lines handled by {@link ArrowWarnings}). */
	public static boolean onChatReceived(@Nullable Component message, boolean overlay) {
		if (!SkyblockState.skyblockFeaturesActive()) {
			return true;
		}
		if (message == null) {
			return true;
		}
		if (overlay) {
			// Action bar lines are not handled here
			return true;
		}

		String formatted = LegacyText.getFormattedText(message);
		String raw = message.getString();
		String stripped = LegacyText.stripColor(raw);

		// "Sending to server" lines are always let through untouched
		if (formatted.startsWith("\u00a77Sending to server ")) {
			return true;
		}

		WarningsConfig warnings = Warnings.config();
		SbaChatConfig chat = config();

		// Chat alerts first, then the hide toggles
		if (warnings.summoningEyeAlert && formatted.equals("\u00a76\u00a7lRARE DROP! \u00a7r\u00a75Summoning Eye\u00a7r")) {
			ChatAlerts.showSummoningEye();
		} else if (ChatAlerts.isSeaCreatureSpawn(raw)) {
			if (warnings.legendarySeaCreatureWarning && ChatAlerts.isLegendarySeaCreatureSpawn(raw)) {
				ChatAlerts.showLegendarySeaCreature();
			}
		} else if (chat.disableTeleportPadMessages
				&& (formatted.startsWith("\u00a7aWarped from ")
				|| formatted.equals("\u00a7cThis Teleport Pad does not have a destination set!\u00a7r"))) {
			return false;
		} else if (chat.disableMortMessages && stripped.startsWith("[NPC] Mort:")) {
			return false;
		} else if (stripped.startsWith("[BOSS] ") && chat.disableBossMessages) {
			return false;
		}

		// Runs for every line not hidden above. A true result hides the line.
		if (ArrowWarnings.onHypixelQuiverLine(formatted)) {
			return false;
		}

		return true;
	}

	/** Action bar: strips True Defense. Chat: special Zealot alert and player symbols. */
	public static Component onChatModify(Component component, boolean overlay) {
		if (!SkyblockState.skyblockFeaturesActive()) {
			return component;
		}
		if (overlay) {
			// When something is removed, removeFromActionBar returns a plain literal, so the
			// action bar loses its styling.
			return config().hideTrueDefense ? TrueDefense.removeFromActionBar(component) : component;
		}

		String formatted = LegacyText.getFormattedText(component);
		if (formatted.equals("\u00a7aA special \u00a7r\u00a75Zealot \u00a7r\u00a7ahas spawned nearby!\u00a7r")) {
			if (Warnings.config().specialZealotAlert) {
				ChatAlerts.showSpecialZealot();
			}
			// The Zealot line returns early and never gets player symbols.
			return component;
		}

		// A cheap precheck, because PlayerSymbols takes the author from the text before the first
		// colon.
		if (config().playerSymbolsInChat && component.getString().contains(":")) {
			return PlayerSymbols.playerSymbolsDisplay(component);
		}
		return component;
	}

	// ---- import ----

	/** Imports the chat feature toggles and the effects HUD toggle from a SkyblockAddons
	 * config directory */
	public static void importFromOriginals(Path configDir) {
		try {
			JsonObject features = SbaPositions.readFeatures(configDir);
			if (features == null) {
				return;
			}
			SbaChatConfig chat = config();
			// The current value is passed as the fallback for each setting.
			chat.disableTeleportPadMessages = SbaPositions.enabled(SbaPositions.feature(features,
					"DISABLE_TELEPORT_PAD_MESSAGES"), chat.disableTeleportPadMessages);
			chat.disableMortMessages = SbaPositions.enabled(SbaPositions.feature(features,
					"DISABLE_MORT_MESSAGES"), chat.disableMortMessages);
			chat.disableBossMessages = SbaPositions.enabled(SbaPositions.feature(features,
					"DISABLE_BOSS_MESSAGES"), chat.disableBossMessages);

			JsonObject playerSymbols = SbaPositions.feature(features, "PLAYER_SYMBOLS_IN_CHAT");
			chat.playerSymbolsInChat = SbaPositions.enabled(playerSymbols, chat.playerSymbolsInChat);
			chat.showProfileType = SbaPositions.booleanSetting(playerSymbols,
					"SHOW_PROFILE_TYPE", chat.showProfileType);
			chat.showNetherFaction = SbaPositions.booleanSetting(playerSymbols,
					"SHOW_NETHER_FACTION", chat.showNetherFaction);

			chat.hideTrueDefense = SbaPositions.enabled(SbaPositions.feature(features,
					"HIDE_TRUE_DEFENSE"), chat.hideTrueDefense);
			// This toggle lives in the misc config, outside sbaChat, but is imported with the chat
			// settings.
			SkyMeConfigManager.get().misc.hideEffectsHud.enabled = SbaPositions.enabled(SbaPositions.feature(features,
					"HIDE_EFFECTS_HUD"), SkyMeConfigManager.get().misc.hideEffectsHud.enabled);
		} catch (Exception exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyblockAddons chat settings", exception);
		}
	}
}
