/*
 * Reposts each new SkyBlock XP gain shown in the action bar into chat when the option is on. The
 * last matched text is remembered so that a repeated action bar line posts only once.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SkyblockXPInChat {
	static final Pattern SKYBLOCK_XP = Pattern.compile(".*(§b\\+\\d+ SkyBlock XP §.\\([^()]+\\)§b " +
			"\\(\\d+/\\d+\\)).*");

	private static String value = "";

	private SkyblockXPInChat() {
	}

	public static void init() {
		ShChatEvents.onActionBar(SkyblockXPInChat::onActionBar);
	}

	static void onActionBar(String actionBar) {
		Matcher matcher = SKYBLOCK_XP.matcher(actionBar);
		if (!matcher.matches()) {
			return;
		}
		String message = matcher.group(1);
		// The value is updated even while the option is off, so turning it on later does not
		// repost a line already shown.
		if (value.equals(message)) {
			return;
		}
		value = message;
		if (!ShDungeonChat.config().chat.skyBlockXPInChat) {
			return;
		}
		ShChat.chat(message);
	}

	public static void resetForTesting() {
		value = "";
	}
}
