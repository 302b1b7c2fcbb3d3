/*
 * Tracks one boss phase purely from chat. init sends chat lines to onChat and resets on every
 * level change, and onChat updates the static counters that rows turns into labelled, coloured
 * status lines. The boss's opening line starts tracking with a fresh section, the Core message
 * stops it, and each task announcement adds to the section's counts. width, height and render each
 * rebuild the rows from the current config, so toggling a row switch shows on the next frame.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The Goldor phase panel: the current section's progress, its terminals, device and levers, the
 * gate, and who completed the last task, all read from the announcements in chat.
 */
public final class TerminalHud extends HudElement {
	/** "Name activated a terminal! (3/7)", also for levers and devices. */
	private static final Pattern TASK = Pattern.compile("^(?<name>\\w{1,16}) (?:activated|completed) a (?<type>terminal|lever|device)! \\((?<done>\\d)/(?<total>\\d)\\)$");
	private static final String GATE = "The gate has been destroyed!";
	private static final String CORE = "The Core entrance is opening!";
	/**
	 * Chat lines are compared after formatting is removed, so these must match exactly,
	 * punctuation included.
	 */
	private static final String GOLDOR = "[BOSS] Goldor: Who dares trespass into my domain?";

	/**
	 * Shared by every instance and by the static listeners; only shouldRender reads active.
	 */
	private static boolean active = false;
	private static int done = 0;
	private static int total = 0;
	private static int terminals = 0;
	private static int levers = 0;
	private static boolean device = false;
	private static boolean gate = false;
	private static @Nullable String last;

	public TerminalHud() {
		super("terminal_hud", Component.translatable("skyme.config.containers.terminalHud.enableTerminalHud"));
	}

	public static void init() {
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			// Overlay (action bar) messages are skipped, so only chat lines reach onChat.
			if (!overlay) onChat(message.getString());
		});
		ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
			// Changing level ends tracking, so old counts never carry into the next run.
			active = false;
			resetSection();
		});
	}

	static void onChat(String message) {
		String plain = ChatFormatting.stripFormatting(message);
		if (plain == null) return;
		if (plain.equals(GOLDOR)) {
			active = true;
			resetSection();
			return;
		}
		if (plain.equals(CORE)) {
			active = false;
			return;
		}
		if (plain.equals(GATE)) {
			gate = true;
			return;
		}
		Matcher matcher = TASK.matcher(plain);
		// Any task line also turns the panel on, even without the boss's opening line.
		if (!matcher.matches()) return;
		active = true;
		// The pattern allows one digit each, e.g. "(3/7)" gives done 3 and total 7. After done 7,
		// a "(1/8)" line triggers the reset below, while from the fresh state (done 0) a first
		// "(1/n)" does not.
		int newDone = Integer.parseInt(matcher.group("done"));
		// A count that falls back means the next section started.
		if (newDone <= done && newDone == 1) resetSection();
		done = newDone;
		total = Integer.parseInt(matcher.group("total"));
		switch (matcher.group("type")) {
			case "terminal" -> terminals++;
			case "lever" -> levers++;
			// Any other type the pattern allows is the device.
			default -> device = true;
		}
		// Kept for the Last row, e.g. "Name (lever)".
		last = matcher.group("name") + " (" + matcher.group("type") + ")";
		// A new section starts with its gate closed.
		if (done == 1) gate = false;
	}

	private static void resetSection() {
		// Clears every section counter, the gate flag and the last name, but leaves active as it
		// was.
		done = 0;
		total = 0;
		terminals = 0;
		levers = 0;
		device = false;
		gate = false;
		last = null;
	}

	private static ContainersConfig.TerminalHud config() {
		return SkyMeConfigManager.get().containers.terminalHud;
	}

	/** The panel's rows, following the row switches. */
	static List<Row> rows() {
		ContainersConfig.TerminalHud config = config();
		List<Row> rows = new ArrayList<>();
		if (config.showTerminalStatus) {
			// Shows done over the larger of total and done, turning green once total is known and
			// reached, e.g. 7/7. Before any task it reads 0/0 and stays yellow.
			rows.add(new Row(Component.literal("Section"), status(done + "/" + Math.max(total, done), total > 0 && done >= total)));
		}
		if (config.showTerminals) rows.add(new Row(Component.literal("Terminals"), status(String.valueOf(terminals), false)));
		if (config.showDevice) rows.add(new Row(Component.literal("Device"), status(device ? "Done" : "Pending", device)));
		// Levers are counted out of a fixed two and turn green at two or more.
		if (config.showLevers) rows.add(new Row(Component.literal("Levers"), status(levers + "/2", levers >= 2)));
		if (config.showGate) rows.add(new Row(Component.literal("Gate"), status(gate ? "Destroyed" : "Closed", gate)));
		// This row has no status part, only the label text.
		if (config.showPlayerAtTerminal && last != null) rows.add(new Row(Component.literal("Last: " + last), null));
		return rows;
	}

	private static Component status(String text, boolean finished) {
		return Component.literal(text).withStyle(finished ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
	}

	@Override
	public boolean isEnabled() {
		return config().enableTerminalHud;
	}

	@Override
	public boolean shouldRender() {
		return active && SkyblockState.skyblockFeaturesActive() && SkyblockState.isInDungeon();
	}

	@Override
	public int width(boolean preview) {
		return TerminalStyle.hudWidth(Minecraft.getInstance().font, rows());
	}

	@Override
	public int height(boolean preview) {
		return TerminalStyle.hudHeight(Minecraft.getInstance().font, rows());
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
		TerminalStyle.hud(graphics, Minecraft.getInstance().font, rows());
	}

	@Override
	public int defaultX(int screenW, int screenH, int width) {
		// By default the panel sits 20 pixels right of the screen centre.
		return screenW / 2 + 20;
	}

	@Override
	public int defaultY(int screenW, int screenH, int height) {
		// Centres the panel vertically using its own height.
		return screenH / 2 - height / 2;
	}

	/** One panel row: a label and its coloured status, if any. */
	public record Row(Component label, @Nullable Component status) {
	}
}
