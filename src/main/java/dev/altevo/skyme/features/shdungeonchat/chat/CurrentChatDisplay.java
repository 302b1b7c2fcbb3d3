/*
 * Tracks which chat channel the player is in by reading server messages, shows it as a HUD label
 * while the chat screen is open, and lets a left-click on that label cycle a send mode that
 * reroutes typed chat through the matching channel command. onChat updates the stored channel, the
 * last private partner and the guild flag. A tick handler refreshes the cached label every 20
 * ticks and forces ALL mode on the first tick on Hypixel. When sendMode is set, it takes priority
 * over the stored channel both for the label and for outgoing messages.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import static dev.altevo.skyme.features.shdungeonchat.chat.CurrentChatDisplay.ChatType.*;

import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.misc.party.HypixelChatText;
import dev.altevo.skyme.features.misc.party.PartyApi;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShStorage;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class CurrentChatDisplay {
	public static final String HUD_ID = "sh_current_chat";

	/**
	 * 5 * 60 * 1000 = 300000 ms, the length of the private conversation countdown shown in the
	 * label.
	 */
	private static final long MAX_PRIVATE_MESSAGE_MILLIS = 5 * 60 * 1000L;

	static final Pattern CHANGED_CHAT = Pattern.compile("§aYou are now in the §r§6(?<chat>.+)§r§a channel");

	static final Pattern ALL_CHAT = Pattern.compile("§cYou are not in a party and were moved to the ALL channel\\." +
			"|§cThe conversation you were in expired and you have been moved back to the ALL channel\\.");

	static final Pattern OPEN_PRIVATE_MESSAGE = Pattern.compile(
			"^§aOpened a chat conversation with (?:§.)*(?:\\[.+])?(?:§.|\\s)*(?<player>.*)§r§a for the next 5 " +
					"minutes\\. Use §r§b\\/chat a§r§a to leave");

	/**
	 * Matched against the colour-stripped message; the lookahead keeps lines starting with "From
	 * stash: " from being read as private messages.
	 */
	static final Pattern PRIVATE_MESSAGE = Pattern.compile(
			"^(?!From stash: )(?<direction>From|To) (?<rank>\\[[\u12de\\w+]+] )?(?<author>[^:]*): (?<message>.*)");

	/**
	 * Epoch millis at which the private conversation is shown as expired; reset when one opens and
	 * on each message from that partner.
	 */
	private static long privateMessageEnd = 0;

	/**
	 * Partner named in the "Opened a chat conversation" message; updateChat sets it to null for
	 * every other channel.
	 */
	private static @Nullable String privateMessagePlayer = null;

	/**
	 * Cached label text, rebuilt only by update(); null while drawDisplay has nothing to show.
	 */
	private static @Nullable String display = null;

	private static int ticks = 0;

	private CurrentChatDisplay() {
	}

	/**
	 * chatName is matched case-insensitively against the channel text in CHANGED_CHAT, so
	 * "SKYBLOCK CO-OP" maps to SKYBLOCK_COOP; displayName is the colour prefix followed by the
	 * label.
	 */
	public enum ChatType {
		ALL("§e", "ALL", "All"),
		PARTY("§9", "PARTY", "Party"),
		GUILD("§2", "GUILD", "Guild"),
		OFFICER("§3", "OFFICER", "Officer"),
		PRIVATE("", "PRIVATE", "Private"),
		SKYBLOCK_COOP("§b", "SKYBLOCK CO-OP", "CO-OP");

		private final String chatName;
		final String displayName;

		ChatType(String prefix, String chatName, String label) {
			this.chatName = chatName;
			displayName = prefix + label;
		}

		/**
		 * Returns null for any unknown channel name, and onChat then ignores the message.
		 */
		static @Nullable ChatType fromName(String name) {
			for (ChatType type : values()) {
				if (type.chatName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}

	public static void init() {
		ShChatEvents.onAllow(CurrentChatDisplay::onChat);
		ClientTickEvents.END_CLIENT_TICK.register(
				(client) -> {
					startInAllChat();
					// The counter advances even while the feature is disabled, so the label
					// refreshes once per 20 ticks only while enabled.
					if (++ticks % 20 == 0 && isEnabled()) {
						update();
					}
				});
		HudManager.register(ELEMENT);
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			if (!(screen instanceof ChatScreen)) return;
			// Returning false cancels the click, so a left click that onClick consumes never
			// reaches the chat screen; other buttons always pass through.
			ScreenMouseEvents.allowMouseClick(screen).register(
					(clickedScreen, event) -> event.button() != 0 ||
							!onClick(event.x(), event.y()));
		});
		ClientSendMessageEvents.ALLOW_CHAT.register(CurrentChatDisplay::allowChat);
	}

	private static final Element ELEMENT = new Element();

	private static boolean joinedHypixelThisLaunch = false;

	/**
	 * Runs every tick but acts only on the first tick spent on Hypixel, because the flag is set
	 * before update().
	 */
	private static void startInAllChat() {
		if (joinedHypixelThisLaunch || !SkyblockState.isOnHypixel()) {
			return;
		}
		joinedHypixelThisLaunch = true;
		sendMode = ChatType.ALL;
		update();
	}

	/**
	 * Set on any guild or officer line or channel switch and never cleared; it unlocks GUILD in
	 * the click cycle.
	 */
	private static boolean seenGuild = false;

	/**
	 * Author of the latest private message in either direction; it unlocks PRIVATE and is the
	 * target named for /r.
	 */
	private static @Nullable String lastPrivatePlayer = null;

	/**
	 * Null means typed chat goes to the server's current channel unchanged and the label follows
	 * the stored channel.
	 */
	private static @Nullable ChatType sendMode = null;

	/**
	 * Returns true whenever the click lands on the visible label, consuming it even if nextMode
	 * yields no change.
	 */
	static boolean onClick(double mouseX, double mouseY) {
		if (!ELEMENT.shouldRender() ||
				HudManager.hiddenByPlayer(ELEMENT) ||
				!HudManager.bounds(ELEMENT, false).contains(mouseX, mouseY)) {
			return false;
		}
		ChatType next =
				nextMode(shownChat(), !PartyApi.partyMembers().isEmpty(), lastPrivatePlayer, seenGuild);
		if (next != null) {
			sendMode = next;
			update();
		}

		return true;
	}

	/**
	 * Walks the fixed cycle from the current mode and returns the first unlocked type, or null if
	 * it gets back to the start. OFFICER is placed at GUILD's slot, and null starts at ALL.
	 * Example: PARTY with no private partner and no guild seen gives SKYBLOCK_COOP; from
	 * SKYBLOCK_COOP, PRIVATE and GUILD are skipped, so the result is ALL.
	 */
	static @Nullable ChatType nextMode(@Nullable ChatType current, boolean partyAvailable,
			@Nullable String lastPrivatePlayer, boolean guildSeen) {
		ChatType[] order = {
				ALL,
				PARTY,
				SKYBLOCK_COOP,
				PRIVATE,
				GUILD
		};
		ChatType from = current == null ? ALL : (current == OFFICER ? GUILD : current);
		int at = 0;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == from) {
				at = i;
			}
		}
		for (int step = 1; step <= order.length; step++) {
			ChatType candidate = order[(at + step) % order.length];
			boolean unlocked = switch (candidate) {
				case PARTY -> partyAvailable;
				case PRIVATE -> lastPrivatePlayer != null && !lastPrivatePlayer.isEmpty();
				case GUILD -> guildSeen;
				case ALL, SKYBLOCK_COOP -> true;
				default -> false;
			};

			if (!unlocked) continue;
			return candidate == from ? null : candidate;
		}
		return null;
	}

	/**
	 * Builds a command without a slash for sendCommand, e.g. PARTY with "hi" gives "pc hi";
	 * PRIVATE uses "r", which replies to the server's last conversation partner.
	 */
	static @Nullable String commandFor(@Nullable ChatType mode, String message) {
		if (mode == null) {
			return null;
		}
		String command = switch (mode) {
			case ALL -> "ac ";
			case PARTY -> "pc ";
			case GUILD -> "gc ";
			case OFFICER -> "oc ";
			case PRIVATE -> "r ";
			case SKYBLOCK_COOP -> "cc ";
		};

		return command + message;
	}

	/**
	 * Returning false drops the typed message after sending it as a channel command instead. A
	 * PARTY mode with no party, or a PRIVATE mode with no partner, is cleared, and the message
	 * passes through unchanged.
	 */
	private static boolean allowChat(String message) {
		if (!isEnabled() || sendMode == null || message.isBlank()) {
			return true;
		}
		ChatType mode = sendMode;
		if ((mode == PARTY && PartyApi.partyMembers().isEmpty()) ||
				(mode == PRIVATE && lastPrivatePlayer == null)) {
			sendMode = null;
			update();
			return true;
		}
		String command = commandFor(mode, message);
		Minecraft minecraft = Minecraft.getInstance();
		if (command != null && minecraft.player != null) {
			minecraft.player.connection.sendCommand(command);
			return false;
		}
		return true;
	}

	/**
	 * Priority is sendMode, then the stored channel, then ALL, so the result is never null even
	 * though the annotation allows it.
	 */
	private static @Nullable ChatType shownChat() {
		if (sendMode != null) return sendMode;
		ChatType real = currentChat();
		return real != null ? real : ALL;
	}

	/**
	 * Reads the channel saved by updateChat as an enum name; a missing or unrecognised value gives
	 * null.
	 */
	private static @Nullable ChatType currentChat() {
		ShStorage.PlayerData playerData = ShStorage.playerSpecific();
		if (playerData == null || playerData.currentChat == null) {
			return null;
		}
		try {
			return ChatType.valueOf(playerData.currentChat);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	/**
	 * The guild flag and the private author are recorded before the early returns, so every
	 * message updates them. A channel switch clears sendMode so that the label follows the server.
	 */
	static void onChat(ShChatEvents.AllowEvent event) {
		String message = event.message;
		String clean = event.cleanMessage;
		if (clean.startsWith("Guild > ") || clean.startsWith("Officer > ")) {
			seenGuild = true;
		}
		Matcher privateMessage1 = PRIVATE_MESSAGE.matcher(clean);
		if (privateMessage1.matches()) {
			lastPrivatePlayer = HypixelChatText.cleanPlayerName(privateMessage1.group("author"));
		}
		Matcher changedChat = CHANGED_CHAT.matcher(message);
		if (changedChat.matches()) {
			ChatType chat = ChatType.fromName(changedChat.group("chat"));
			if (chat != null) {
				if (chat == GUILD || chat == OFFICER) seenGuild = true;
				sendMode = null;
				updateChat(chat, null);
			}
			return;
		}
		Matcher allChat = ALL_CHAT.matcher(message);
		if (allChat.matches()) {
			updateChat(ALL, null);
			return;
		}
		Matcher openPrivateMessage = OPEN_PRIVATE_MESSAGE.matcher(message);
		if (openPrivateMessage.matches()) {
			privateMessageEnd = System.currentTimeMillis() + MAX_PRIVATE_MESSAGE_MILLIS;
			updateChat(PRIVATE, openPrivateMessage.group("player"));
			return;
		}
		// A message from the current partner while in PRIVATE restarts the five-minute countdown.
		Matcher privateMessage = PRIVATE_MESSAGE.matcher(event.cleanMessage);
		if (privateMessage.matches() && currentChat() == PRIVATE &&
				HypixelChatText.cleanPlayerName(privateMessage.group("author")).equals(privateMessagePlayer)) {
			privateMessageEnd = System.currentTimeMillis() + MAX_PRIVATE_MESSAGE_MILLIS;
			update();
		}
	}

	private static @Nullable String drawDisplay() {
		ChatType current = shownChat();
		if (current == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("§aChat: ");
		// A PRIVATE send mode shows the /r target rather than the server conversation and its
		// countdown.
		if (current == PRIVATE && sendMode == PRIVATE) {
			return builder.append("§6PM ").append(lastPrivatePlayer != null ? lastPrivatePlayer : "§cnobody")
					.append(" §7(/r)")
					.toString();
		}
		if (current == PRIVATE) {
			builder.append(privateMessagePlayer != null ? "§6" + privateMessagePlayer + " " : "§cUnknown ");
			long remaining = privateMessageEnd - System.currentTimeMillis();
			builder.append(remaining < 0 ? "§c(EXPIRED)" : "§b" + formatDuration(remaining));
		} else {
			builder.append(current.displayName);
			if (current == PARTY) {
				int members = PartyApi.partyMembers().size();
				// The count adds one for the player, e.g. three other members gives "(4)".
				builder.append(members == 0 ? " §c(none)" : " §a(" + (members + 1) + ")");
			}
		}
		return builder.toString();
	}

	/**
	 * Truncates to whole seconds, e.g. 125500 gives 125 s, shown as "2m 5s"; 59999 gives "59s".
	 */
	static String formatDuration(long millis) {
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		if (minutes > 0) {
			return minutes + "m " + seconds + "s";
		}
		return seconds + "s";
	}

	private static void update() {
		display = drawDisplay();
	}

	/**
	 * Persists the enum name that currentChat reads back and marks storage dirty so it gets saved.
	 */
	private static void updateChat(ChatType chat, @Nullable String playerName) {
		ShStorage.PlayerData playerData = ShStorage.playerSpecific();
		if (playerData != null) {
			playerData.currentChat = chat.name();
			ShStorage.markDirty();
		}
		privateMessagePlayer = playerName;
		update();
	}

	/**
	 * Unlike Element.isEnabled, this also requires SkyBlock features to be active; it gates both
	 * rerouting and refreshes.
	 */
	private static boolean isEnabled() {
		return SkyblockState.skyblockFeaturesActive() && ShDungeonChat.config().chat.currentChatDisplay;
	}

	public static void newLaunchForTesting() {
		joinedHypixelThisLaunch = false;
		sendMode = null;
	}

	public static void tickForTesting() {
		startInAllChat();
	}

	public static @Nullable String sendModeForTesting() {
		return sendMode == null ? null : sendMode.name();
	}

	public static void setSendModeForTesting(@Nullable String mode) {
		sendMode = mode == null ? null : ChatType.valueOf(mode);
	}

	public static @Nullable String nextModeForTesting(@Nullable String current, boolean partyAvailable,
			@Nullable String lastPrivatePlayer, boolean guildSeen) {
		ChatType next = nextMode(current == null ? null : ChatType.valueOf(current), partyAvailable,
				lastPrivatePlayer, guildSeen);
		return next == null ? null : next.name();
	}

	public static @Nullable String commandForTesting(String mode, String message) {
		return commandFor(ChatType.valueOf(mode), message);
	}

	public static @Nullable String displayForTesting() {
		update();
		return display;
	}

	/**
	 * Preview returns fixed sample text; otherwise the label is built lazily on first use, and an
	 * empty string means nothing to render.
	 */
	private static String current(boolean preview) {
		if (preview) {
			return "§aChat: " + PARTY.displayName + " §a(4)";
		}
		if (display == null) {
			update();
		}
		return display == null ? "" : display;
	}

	/**
	 * 0 means no search row is present, so clearOfChat skips moving the label sideways.
	 */
	private static int searchRowEnd() {
		if (ChatPatches.active() && ChatPatches.config().search) {
			return ChatPatchesHooks.searchRowEnd;
		}
		return 0;
	}

	// Keeps the element above the chat input and, when it overlaps the search row, moves it right of it.
	static int[] clearOfChat(int originalX, int originalY, int width, int height, int scaledWidth,
			int scaledHeight, int searchRowEnd) {
		// Example with scaledHeight 240: chatTextY is 226 and the strip spans 205 to 221. A label
		// 14 high at y 220 is lifted to 211. With searchRowEnd 100 and x 2 it overlaps the strip,
		// so it moves to x 102, y 206.
		int chatTextY = scaledHeight - 14;
		int chatStripTop = scaledHeight - 35;
		int chatStripBottom = chatStripTop + 16;
		int x = originalX;
		int y = originalY;
		if (y + height > chatTextY - 1) {
			y = chatTextY - 1 - height;
		}
		if (searchRowEnd > 0 && y < chatStripBottom && y + height > chatStripTop &&
				x < searchRowEnd) {
			x = searchRowEnd + 2;
			y = chatStripTop + (16 - height) / 2;
		}
		return new int[] { x, y };
	}

	public static int[] clearOfChatForTesting(int originalX, int originalY, int width, int height,
			int scaledWidth, int scaledHeight, int searchRowEnd) {
		return clearOfChat(originalX, originalY, width, height, scaledWidth, scaledHeight, searchRowEnd);
	}

	/**
	 * A label of fixed height 14 whose width is the text width plus 8 pixels of padding.
	 */
	private static final class Element extends HudElement {
		Element() {
			super(HUD_ID, Component.translatable("skyme.shdc.chat.currentChatDisplay.hud"));
		}

		@Override
		public boolean isEnabled() {
			return ShDungeonChat.config().chat.currentChatDisplay;
		}

		@Override
		public boolean shouldRender() {
			// Calling current(false) here can rebuild the cached label.
			return CurrentChatDisplay.isEnabled() &&
					Minecraft.getInstance().gui.screen() instanceof ChatScreen &&
					!CurrentChatDisplay.current(false).isEmpty();
		}

		@Override
		public int width(boolean preview) {
			return Minecraft.getInstance().font.width(CurrentChatDisplay.current(preview)) + 8;
		}

		@Override
		public int height(boolean preview) {
			return 14;
		}

		@Override
		public int defaultX(int scaledWidth, int scaledHeight, int width) {
			return Math.round(scaledWidth * 0.0020833334f);
		}

		@Override
		public int defaultY(int scaledWidth, int scaledHeight, int width) {
			return Math.round(scaledHeight * 0.8750176f);
		}

		@Override
		public int[] adjustPosition(int originalX, int originalY, int width, int height,
				int scaledWidth, int scaledHeight) {
			// Outside the chat screen the stored position is used unchanged.
			if (!(Minecraft.getInstance().gui.screen() instanceof ChatScreen)) return new int[]{originalX, originalY};
			return CurrentChatDisplay.clearOfChat(originalX, originalY, width, height, scaledWidth, scaledHeight, CurrentChatDisplay.searchRowEnd());
		}

		@Override
		public void render(GuiGraphicsExtractor g, boolean preview, float partialTick) {
			Font font = Minecraft.getInstance().font;
			String text = CurrentChatDisplay.current(preview);
			if (text.isEmpty()) {
				return;
			}
			SkyMeUi.hudPanel(g, 0, 0, width(preview), height(preview));
			// A thin accent bar at the left edge; the text starts at x 5 to clear it.
			g.fill(1, 2, 2, height(preview) - 2, 0xFF55CDFC);
			g.text(font, text, 5, 3, 0xFFFFFFFF, true);
		}
	}
}
