/*
 * Filters and rewrites game chat in the Crystal Hollows for Scatha farming. init() registers an
 * ALLOW_GAME listener and a MODIFY_GAME listener. The ALLOW_GAME listener runs in a phase after
 * the default one and uses allow() to hide configured lines and fold a CHEST LOCKPICKED reward
 * block into one summary line. The MODIFY_GAME listener rebuilds the Scatha pet drop line through
 * extendPetDrop(). allow() keeps state in lockpickLinesLeft and REWARDS across messages, so block
 * lines must arrive in order. Both listeners log any exception and then leave the message as it
 * was.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.mixin.ChatComponentAccessor;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/// SkyBlock: Chat customization — pet drop line, CHEST LOCKPICKED compaction, and hiding the
/// worm spawn message and the treasure chest message.
public final class ScathaChat {
	/**
	 * Names the event phase that init() orders after the default phase.
	 */
	private static final Identifier LAST = SkyMe.id("scatha_chat_last");

	private static final String PET_DROP = "PET DROP! Scatha";

	/**
	 * Lines still to be swallowed in the current lockpick block; zero means no block is being
	 * captured.
	 */
	private static int lockpickLinesLeft = 0;
	private static final List<Component> REWARDS = new ArrayList<>();

	private ScathaChat() {
	}

	static void init() {
		/* Registered in a phase ordered after the default phase */
		ClientReceiveMessageEvents.ALLOW_GAME.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);
		// Action bar messages, and any message outside the Crystal Hollows, are always allowed.
		ClientReceiveMessageEvents.ALLOW_GAME.register(LAST, (message, overlay) -> {
			if (overlay || !MiningUtil.isInCrystalHollows()) return true;
			try {
				return allow(message);
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Scatha farming chat failed", e);
				return true;
			}
		});

		ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
			if (overlay || !MiningUtil.isInCrystalHollows()) return message;
			try {
				Component modified = extendPetDrop(message);
				// A null result means the message is not a pet drop to rebuild, so the original is
				// kept.
				return modified != null ? modified : message;
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Scatha farming pet drop line failed", e);
				return message;
			}
		});
	}

	/// Whether a game message should be shown.
	static boolean allow(Component message) {
		ScathaConfig config = ScathaFarming.config();
		// Formatting codes are stripped so the matches below compare plain text only.
		String text = ChatFormatting.stripFormatting(message.getString());
		if (config.hideWormSpawnMessage && text.strip().equalsIgnoreCase("You hear the sound of something approaching...")) return false;

		if (config.hideTreasureChestMessage && text.strip().equalsIgnoreCase("You uncovered a treasure chest!")) return false;

		/* Inside a lockpick reward block: swallow both the divider lines and the reward lines */
		if (lockpickLinesLeft > 0) {
			// Every line inside a block uses up the budget. With a header, three rewards and a
			// divider, the count goes 10, 9, 8, 7, and the divider then ends the block; without a
			// divider the block ends after ten lines.
			lockpickLinesLeft--;
			// Reward lines are known by four leading spaces, which dropLeading removes; other
			// lines inside the block are swallowed but not recorded.
			if (text.startsWith("▬▬▬")) lockpickLinesLeft = 0;
			else if (text.startsWith("    ")) REWARDS.add(dropLeading(message, 4));

			// The summary is sent when the block ends, even when no reward lines were collected.
			if (lockpickLinesLeft == 0) sendCompactLockpick();
			return false;
		}

		/* Block header follows two leading characters; the ▬▬▬ divider above it is removed */
		if (config.compactLockpickMessages && text.length() > 2 && text.startsWith("CHEST LOCKPICKED", 2)) {
			// Starts a capture with a budget of ten lines and an empty reward list.
			lockpickLinesLeft = 10;
			REWARDS.clear();
			removeDividerAbove();
			return false;
		}
		return true;
	}

	private static void sendCompactLockpick() {
		// Rewards A and B give "CHEST LOCKPICKED: A, B", with a gold bold header, gray separators
		// and the rewards set to non-bold.
		MutableComponent line = Component.literal("CHEST LOCKPICKED").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
				.append(Component.literal(": ").withStyle(s -> s.withBold(false).withColor(ChatFormatting.GRAY)));
		for (int i = 0; i < REWARDS.size(); i++) {
			if (i > 0) line.append(Component.literal(", ").withStyle(s -> s.withBold(false).withColor(ChatFormatting.GRAY)));
			line.append(REWARDS.get(i).copy().withStyle(s -> s.withBold(false)));
		}
		REWARDS.clear();
		/* Added to chat one tick later */
		Scheduler.schedule(() -> Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(line), 1);
	}

	/// The message component with `count` leading characters removed. Preserves the style of the
	/// content that follows.
	static Component dropLeading(Component message, int count) {
		// Visits the styled segments in order and counts down one shared counter, so the removal
		// can span segment boundaries. Segments left empty are dropped, and returning
		// Optional.empty() keeps the visit going.
		MutableComponent result = Component.empty();
		// An array is used because the lambda cannot assign a captured local variable.
		int[] left = {count};
		message.visit((style, text) -> {
			StringBuilder kept = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// A § code and the character after it are kept and do not count, so "    §aGold"
				// with a count of 4 gives "§aGold".
				if (c == '§' && i + 1 < text.length()) {
					kept.append(c).append(text.charAt(++i));
					continue;
				}
				if (left[0] > 0) {
					left[0]--;
					continue;
				}
				kept.append(c);
			}
			if (!kept.isEmpty()) result.append(Component.literal(kept.toString()).withStyle(style));
			return Optional.empty();
		}, Style.EMPTY);
		return result;
	}

	/// Removes the ▬▬▬ divider that was just printed above a lockpick reward block.
	private static void removeDividerAbove() {
		ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();

		// The newest chat entry is first in the history; it is removed only if it is a divider.
		List<GuiMessage> all = ((ChatComponentAccessor) chat).skyme$getAllMessages();
		if (all.isEmpty()) return;
		GuiMessage newest = all.getFirst();
		String text = ChatFormatting.stripFormatting(newest.content().getString()).strip();
		if (!text.startsWith("▬▬▬")) return;
		// The entry is matched by identity, and at most one is removed.
		ChatPatchesHooks.removeMessages(chat, message -> message == newest, 1);
	}

	/// The pet drop line rebuilt with the configured rarity and stats, or null when the message
	/// isn't a Scatha pet drop or none of these options is enabled.
	static @Nullable Component extendPetDrop(Component message) {
		ScathaConfig config = ScathaFarming.config();
		// When all four options are OFF, the listener leaves the message as it is.
		if (config.dropRarity == ScathaConfig.DropRarity.OFF
				&& config.dropMagicFind == ScathaConfig.DropStat.OFF
				&& config.dropPetLuck == ScathaConfig.DropStat.OFF
				&& config.dropEffectiveMagicFind == ScathaConfig.DropStat.OFF) return null;

		String text = ChatFormatting.stripFormatting(message.getString()).strip();
		if (!text.startsWith(PET_DROP)) return null;
		String suffix = text.substring(PET_DROP.length()).strip();
		// Accepts "PET DROP! Scatha" on its own or followed by parenthesized text; "PET DROP!
		// Scatharine" leaves the suffix "rine" and is rejected.
		if (!suffix.isEmpty() && !suffix.startsWith("(")) return null;

		// Rarity of the dropped pet, gold when it can't be determined
		ScathaPets.Drop drop = ScathaPets.petDrop(message);
		ScathaPets.Rarity rarity = drop == null ? null : drop.rarity();
		ChatFormatting color = rarity == null ? ChatFormatting.GOLD : rarity.color;

		MutableComponent line = Component.literal("PET DROP! ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
		MutableComponent name = Component.literal("Scatha").withStyle(Style.EMPTY.withColor(color));
		// SUFFIX puts the label after the name, PREFIX_NO_BRACKETS puts it before the name without
		// brackets, and any other non-OFF mode gives "[L] Scatha".
		if (config.dropRarity != ScathaConfig.DropRarity.OFF && rarity != null) {
			String label = config.dropRarityUppercase ? rarity.label.toUpperCase(Locale.ROOT) : rarity.label;
			MutableComponent rarityLabel = Component.literal(config.dropRarity == ScathaConfig.DropRarity.PREFIX_NO_BRACKETS ? label : "[" + label + "]")
					.withStyle(Style.EMPTY.withColor(config.dropRarityColored ? color : ChatFormatting.DARK_GRAY).withBold(config.dropRarityUppercase));
			name = config.dropRarity == ScathaConfig.DropRarity.SUFFIX
					? name.append(" ").append(rarityLabel)
					: rarityLabel.append(" ").append(name);
		}
		// The name turns bold off so the bold PET DROP prefix does not spread into it.
		line.append(name.withStyle(s -> s.withBold(false)));

		// A suffix already in the message is kept in aqua, and no stats are computed.
		if (!suffix.isEmpty())
			return line.append(Component.literal(" " + suffix).withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA).withBold(false)));

		ScathaStorage.ProfileData data = ScathaFarming.profile();
		List<Component> stats = new ArrayList<>();
		stat(stats, config.dropMagicFind, ScathaFarming.totalMagicFind(data), "✯", ChatFormatting.AQUA, "magicFind");
		// An unknown pet luck becomes -1, which stat() shows as "?".
		stat(stats, config.dropPetLuck, data.petLuck == null ? -1F : data.petLuck.floatValue(), "♣", ChatFormatting.LIGHT_PURPLE, "petLuck");
		stat(stats, config.dropEffectiveMagicFind, ScathaFarming.effectiveMagicFind(data), "", ChatFormatting.BLUE, "effectiveMagicFind");
		// With all three stats OFF but rarity on, the line ends without parentheses.
		if (stats.isEmpty()) return line;

		// Magic find on SHORT and pet luck on FULL give " (✯value short-name ♣value full-name)".
		MutableComponent suffixLine = Component.literal(" (").withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withBold(false));
		for (int i = 0; i < stats.size(); i++) {
			if (i > 0) suffixLine.append(Component.literal(" ").withStyle(ChatFormatting.GRAY));
			suffixLine.append(stats.get(i));
		}
		return line.append(suffixLine.append(Component.literal(")").withStyle(ChatFormatting.GRAY)));
	}

	/// One stat segment for the extended pet drop line; negative (unknown) values show '?'.
	private static void stat(List<Component> stats, ScathaConfig.DropStat mode, float value, String symbol, ChatFormatting color, String key) {
		if (mode == ScathaConfig.DropStat.OFF) return;
		// Only negative values show "?"; zero is formatted like any other value.
		MutableComponent item = Component.literal(symbol + (value < 0 ? "?" : ScathaFarming.format(value))).withStyle(color);
		// SHORT and FULL add a translated name after the value, and any other non-OFF mode shows
		// the value alone.
		if (mode == ScathaConfig.DropStat.SHORT) item.append(" ").append(Component.translatable("skyme.mining.scatha.stat." + key + ".short"));
		else if (mode == ScathaConfig.DropStat.FULL) item.append(" ").append(Component.translatable("skyme.mining.scatha.stat." + key));
		stats.add(item);
	}

	public static void resetForTesting() {
		// Clears the capture state so each test starts outside a lockpick block.
		lockpickLinesLeft = 0;
		REWARDS.clear();
	}

	public static boolean allowForTesting(Component message) {
		return allow(message);
	}

	public static @Nullable Component extendPetDropForTesting(Component message) {
		return extendPetDrop(message);
	}
}
