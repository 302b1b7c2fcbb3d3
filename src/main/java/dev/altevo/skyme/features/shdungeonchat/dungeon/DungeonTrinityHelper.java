package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.regex.Matcher;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.network.chat.Component;

/**
 * Trinity room helper.
 *
 * <ul>
 *   <li><b>Possible alert</b> — when the dungeon starts and the tab list reports at least 5
 *       puzzles (so Trinity could appear), fire a 100-tick title and either a clickable
 *       party-chat message or a plain chat message.</li>
 *   <li><b>Found alert</b> — when {@link DungeonEvents#ROOM_MATCHED} sees the {@code trinity-4}
 *       room, play the {@link SkyMeSound#TRINITY_FOUND} sound, show a title, and (optionally)
 *       offer a clickable party-chat message. Fires at most once per level.</li>
 * </ul>
 *
 * <p>Subscriptions are registered unconditionally; the found alert is gated by
 * {@link ShDungeonApi#inDungeon()}.
 */
public final class DungeonTrinityHelper {

	static final String MESSAGE = "5 puzzle dungeon, watch out for possible Trinity room!";
	static final String TRINITY_ROOM_NAME = "trinity-4";
	static final String FOUND_MESSAGE = "Trinity's room is in this run!";

	private static final Title TITLE = new Title(Component.literal("§dPossible Trinity"));
	private static final Title FOUND_TITLE = new Title(Component.literal("§d§lTRINITY FOUND!"));

	/**
	 * Cleared on every client level change, so the found alert fires at most once per level.
	 */
	private static boolean foundThisRun = false;

	private DungeonTrinityHelper() {
	}

	public static void init() {
		ShDungeonApi.onDungeonStart(s -> onDungeonStart());
		DungeonEvents.ROOM_MATCHED.register(room -> onRoomMatched(room.getName()));
		ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((mc, level) -> foundThisRun = false);
	}

	static void onDungeonStart() {
		ShDungeonChatConfig.Trinity cfg = ShDungeonChat.config().dungeon.trinityHelper;
		if (!cfg.enabled) {
			return;
		}

		// Only the first matching tab line counts; the loop returns after it whether or not an
		// alert fired.
		for (String line : ShDungeonApi.tabLines()) {
			Matcher m = ShDungeonApi.DUNGEON_PUZZLE.matcher(line);
			if (!m.matches()) {
				continue;
			}
			int amount;
			try {
				amount = Integer.parseInt(m.group("amount"));
			} catch (NumberFormatException e) {
				// An unparsable puzzle count gives no alert and stops the scan.
				return;
			}
			if (amount < 5) {
				return;
			}
			// 100 ticks is 5 seconds at 20 ticks per second.
			TitleContainer.addTitle(TITLE, 100);
			if (cfg.sendPartyChat) {
				ShChat.clickableChat(MESSAGE + " §7(click to tell your party)",
						"/pc " + MESSAGE,
						"§eClick to send this to party chat", true);
			} else {
				ShChat.chat(MESSAGE);
			}
			return;
		}
	}

	/** Public so tests can drive the room-match path directly. */
	public static void onRoomMatched(String roomName) {
		if (!TRINITY_ROOM_NAME.equals(roomName) || foundThisRun || !ShDungeonApi.inDungeon()) {
			return;
		}
		ShDungeonChatConfig.Trinity cfg = ShDungeonChat.config().dungeon.trinityHelper;
		if (!cfg.foundAlert) {
			return;
		}
		// Set only when the alert is enabled; with it off, a later match in the same level can
		// still fire once it is turned on.
		foundThisRun = true;
		SkyMeSounds.play(SkyMeSound.TRINITY_FOUND,
				() -> TitleContainer.addTitleAndPlaySound(FOUND_TITLE, 100));
		// Unlike the start alert, there is no plain-chat fallback here.
		if (cfg.sendPartyChat) {
			ShChat.clickableChat(FOUND_MESSAGE + " §7(click to tell your party)",
					"/pc " + FOUND_MESSAGE,
					"§eClick to send this to party chat", true);
		}
	}

	// --- Test-only state inspection / reset ---------------------------------------------------

	public static void resetForTesting() {
		foundThisRun = false;
	}
}
