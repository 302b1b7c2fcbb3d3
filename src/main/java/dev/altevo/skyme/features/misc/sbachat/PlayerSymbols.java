package dev.altevo.skyme.features.misc.sbachat;

import dev.altevo.skyme.features.misc.LegacyText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.util.StringUtil;

/**
 * Appends the profile type and nether faction symbols, taken from the player's tab list
 * name, after the player name in chat lines.
 * */
public final class PlayerSymbols {

	/** A username with an optional bracketed prefix (eg. a rank) and an optional bracketed suffix */
	public static final Pattern USERNAME_PATTERN = Pattern.compile("^(?:\\[.+?] )?(?<username>\\w+)(?: \\[.+?])?$");
	/** Profile-type symbols, with the color code first */
	public static final Pattern PROFILE_TYPE_SYMBOL = Pattern.compile("(?i)\u00a7[0-9A-FK-ORZ][\u2672\u24b7]");
	/** Nether faction symbols, with the color code first */
	public static final Pattern NETHER_FACTION_SYMBOL = Pattern.compile("(?i)\u00a7[0-9A-FK-ORZ][\u2692\u127e]");

	/** Chat name to the tab formatted name with its symbols. The eldest entry is evicted
	 * above 80 entries. */
	private static final LinkedHashMap<String, String> NAMES_WITH_SYMBOLS = new LinkedHashMap<String, String>(81) {
		// In insertion order mode, putting an existing key again does not move it. Eviction
		// therefore drops the first inserted name, not the least recently seen one.
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > 80;
		}
	};

	private PlayerSymbols() {}

	/** Returns the chat line with the symbols added after the player name, or the input
	 * unchanged when the line isn't a player line or there is nothing to add. */
	public static Component playerSymbolsDisplay(Component component) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (player == null) {
			return component;
		}

		// The author is the text before the first colon. A line without a colon yields the whole
		// line.
		String author = LegacyText.stripColor(component.getString().split(":")[0]);
		if (author.contains(">")) {
			// Drops a channel prefix up to the first '>', e.g. "Guild > [VIP] Steve" becomes
			// "[VIP] Steve".
			author = author.substring(author.indexOf('>') + 1).trim();
		}
		// The "**MINECRAFTUSERNAME**" placeholder is let through too; `\w+` does not match the asterisks.
		if (!USERNAME_PATTERN.matcher(author).matches() && !author.equals("**MINECRAFTUSERNAME**")) {
			return component;
		}

		// "[VIP] Steve [12]" becomes "Steve". The placeholder does not match the pattern and is
		// returned as is.
		String stripped = stripUsername(author);

		Optional<PlayerInfo> info = player.connection.getListedOnlinePlayers()
				.stream()
				.filter(playerInfo -> {
					String name = playerInfo.getProfile().name();
					return name != null && name.equals(stripped);
				})
				.findAny();

		// The cache key is the full author, prefix included. An entry stays cached after the
		// player leaves the tab list, so later lines still get the last known symbols.
		if (info.isPresent()) {
			// Cache the tab list name, which carries the symbols
			PlayerTabOverlay tabList = minecraft.gui.hud.getTabList();
			NAMES_WITH_SYMBOLS.put(author, LegacyText.getFormattedText(tabList.getNameForDisplay(info.get())).trim());
		}

		String stored = NAMES_WITH_SYMBOLS.get(author);
		if (stored != null) {
			// The leading space separates the symbols from the name. The isBlank check below tells
			// whether anything was appended.
			StringBuilder symbols = new StringBuilder(" ");
			SbaChatConfig config = SbaChat.config();
			if (config.showProfileType) {
				Matcher matcher = PROFILE_TYPE_SYMBOL.matcher(stored);
				if (matcher.find()) {
					symbols.append(matcher.group(0));
				}
			}
			if (config.showNetherFaction) {
				Matcher matcher = NETHER_FACTION_SYMBOL.matcher(stored);
				if (matcher.find()) {
					symbols.append(matcher.group(0));
				}
			}
			if (!symbols.toString().isBlank()) {
				// Every occurrence of the bare name inside the first matching text node is
				// replaced.
				return replaceComponent(component, stripped, stripped + symbols);
			}
		}
		return component;
	}

	/** The bare username of a player name. Returns the input when it does not match
	 * {@link #USERNAME_PATTERN}. */
	static String stripUsername(String line) {
		Matcher matcher = USERNAME_PATTERN.matcher(line);
		return matcher.matches() ? matcher.group("username") : line;
	}

	/** Replaces the text in the first plain text node containing it, keeping the styles.
	 * Returns the input when nothing matched. */
	static Component replaceComponent(Component component, String search, String replacement) {
		// The node's own text is tried before its siblings, and siblings are searched depth first
		// in order.
		if (component.getContents() instanceof PlainTextContents plain) {
			String text = plain.text();
			if (!StringUtil.isNullOrEmpty(text) && text.contains(search)) {
				return copyWithReplacedText(component, text.replace(search, replacement));
			}
		}
		List<Component> children = component.getSiblings();
		for (int i = 0; i < children.size(); i++) {
			Component child = children.get(i);
			if (child.getContents() instanceof PlainTextContents plain) {
				String text = plain.text();
				if (!StringUtil.isNullOrEmpty(text) && text.contains(search)) {
					MutableComponent copy = component.copy();
					copy.getSiblings().set(i, copyWithReplacedText(child, text.replace(search, replacement)));
					return copy;
				}
			}
			if (!child.getSiblings().isEmpty()) {
				Component result = replaceComponent(child, search, replacement);
				// Compared by identity, because an unchanged subtree is returned as the same
				// instance.
				if (result != child) {
					MutableComponent copy = component.copy();
					copy.getSiblings().set(i, result);
					return copy;
				}
			}
		}
		return component;
	}

	/** A new plain text component with the given text, keeping the style and siblings of the original. */
	private static MutableComponent copyWithReplacedText(Component original, String text) {
		MutableComponent copy = MutableComponent.create(PlainTextContents.create(text))
				.withStyle(original.getStyle());
		original.getSiblings().forEach(copy::append);
		return copy;
	}

	/** Test hook */
	public static void clearCacheForTesting() {
		NAMES_WITH_SYMBOLS.clear();
	}
}
