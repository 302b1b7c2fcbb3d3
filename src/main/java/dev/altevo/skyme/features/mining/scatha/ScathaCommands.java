/*
 * Registers the client-side "/skyme scatha" command tree and the handlers behind its subcommands.
 * The bare command and "achievements" open ScathaScreen, and "money" opens ScathaMoneyScreen. The
 * other subcommands read or change the current profile from ScathaFarming.profile() or the
 * settings from ScathaFarming.config(), then report through SkyMe.message. "chances" gets its
 * output from chanceLines, which turns Magic Find, Pet Luck and an optional kill count into rarity
 * chances from ScathaPets. chanceLinesForTesting returns those same lines as plain strings.
 */
package dev.altevo.skyme.features.mining.scatha;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class ScathaCommands {
	private ScathaCommands() {}

	/**
	 * Builds the whole tree inside one registration callback. Every executes returns 1, which
	 * Brigadier counts as one success.
	 */
	static void init() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
			ClientCommands.literal("skyme")
				.then(ClientCommands.literal("scatha")
					.executes(Scheduler.openScreenCommand(() -> new ScathaScreen(null)))
					.then(ClientCommands.literal("achievements")
						.executes(Scheduler.openScreenCommand(() -> new ScathaScreen(null))))
					.then(ClientCommands.literal("money")
						.executes(Scheduler.openScreenCommand(() -> new ScathaMoneyScreen(null))))
					.then(ClientCommands.literal("streak")
						.executes(ctx -> {
							streak();
							return 1;
						}))
					.then(ClientCommands.literal("overlay")
						.executes(ctx -> {
							ScathaConfig config = ScathaFarming.config();
							// Flips the flag and saves at once, so the new value is persisted
							// before the confirmation is shown.
							config.overlay = !config.overlay;
							SkyMeConfigManager.save();
							SkyMe.message(Component.translatable(config.overlay
								? "skyme.mining.scatha.command.overlayOn"
								: "skyme.mining.scatha.command.overlayOff"));
							return 1;
						}))
					.then(ClientCommands.literal("profilestats")
						.executes(ctx -> {profileStats(); return 1;})
						.then(ClientCommands.literal("update")
							.executes(ctx -> {
								// Opens a 60 000 ms (one minute) window before running /stats, so
								// the stats menu that opens next falls inside it.
								ScathaFarming.statsMenuUntil = System.currentTimeMillis() + 60000L;
								SkyMe.message(Component.translatable("skyme.mining.scatha.command.statsUpdate")
									.withStyle(ChatFormatting.YELLOW));
								CommandLinks.run("/stats");
								return 1;
							})))
					.then(ClientCommands.literal("setpets")
						.then(ClientCommands.argument("rare", IntegerArgumentType.integer(0, 9999))
							.then(ClientCommands.argument("epic", IntegerArgumentType.integer(0, 9999))
								.then(ClientCommands.argument("legendary", IntegerArgumentType.integer(0, 9999))
									.executes(ScathaCommands::setPets)))))
					.then(ClientCommands.literal("chances")
						.executes(ctx -> chances(ctx, 0f, 0f, 0))
						.then(ClientCommands.argument("magicFind", FloatArgumentType.floatArg(0))
							.executes(ctx -> chances(ctx, FloatArgumentType.getFloat(ctx, "magicFind"), 0f, 0))
							.then(ClientCommands.argument("petLuck", FloatArgumentType.floatArg(0))
								.executes(ctx -> chances(ctx, FloatArgumentType.getFloat(ctx, "magicFind"),
									FloatArgumentType.getFloat(ctx, "petLuck"), 0))
								.then(ClientCommands.argument("kills", IntegerArgumentType.integer(2))
									.executes(ctx -> chances(ctx, FloatArgumentType.getFloat(ctx, "magicFind"),
										FloatArgumentType.getFloat(ctx, "petLuck"),
										IntegerArgumentType.getInteger(ctx, "kills"))))))))));
	}

	/**
	 * The argument types have already limited each count to 0–9999, so no range check is needed
	 * here. After the counts are written, storage is marked dirty and achievements are refreshed
	 * so they are judged against the new counts before the confirmation prints.
	 */
	private static int setPets(CommandContext<FabricClientCommandSource> ctx) {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		data.rarePets = IntegerArgumentType.getInteger(ctx, "rare");
		data.epicPets = IntegerArgumentType.getInteger(ctx, "epic");
		data.legendaryPets = IntegerArgumentType.getInteger(ctx, "legendary");
		ScathaStorage.markDirty();
		ScathaAchievements.refresh();
		SkyMe.message(Component.translatable("skyme.mining.scatha.command.petsSet",
			data.rarePets, data.epicPets, data.legendaryPets));
		return 1;
	}

	/**
	 * Prints the current streak, the best streak and the last farmed day; a null day is shown as
	 * "-".
	 */
	private static void streak() {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		SkyMe.message(Component.translatable("skyme.mining.scatha.command.streak",
			Component.literal(String.valueOf(data.farmingStreak)).withStyle(ChatFormatting.GREEN),
			Component.literal(String.valueOf(data.farmingStreakBest)).withStyle(ChatFormatting.GOLD),
			Component.literal(data.lastFarmedDay == null ? "-" : data.lastFarmedDay)
				.withStyle(ChatFormatting.GRAY)));
	}

	/**
	 * Prints the stats the effective Magic Find is built from, followed by a clickable line
	 * that runs the update command.
	 */
	private static void profileStats() {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		SkyMe.message(Component.translatable("skyme.mining.scatha.command.profileStats")
			.withStyle(ChatFormatting.YELLOW));
		// -1 marks a stat that is not known yet, and line() prints it as "?". Attribute and stew
		// totals are only computed when their collections are non-empty.
		line("magicFind", data.magicFind == null ? -1f : data.magicFind, ChatFormatting.AQUA);
		line("bestiaryMagicFind", data.bestiaryMagicFind == null ? -1f : data.bestiaryMagicFind, ChatFormatting.AQUA);
		line("attributes", data.attributes.isEmpty() ? -1f : ScathaFarming.attributeMagicFind(data), ChatFormatting.AQUA);
		line("stews", data.stews.isEmpty() ? -1f : ScathaFarming.stewMagicFind(data), ChatFormatting.AQUA);
		line("petLuck", data.petLuck == null ? -1f : data.petLuck, ChatFormatting.LIGHT_PURPLE);
		// Always computed, with no sentinel, so it prints as a number unless the computed value
		// itself is negative.
		line("effectiveMagicFind", ScathaFarming.effectiveMagicFind(data), ChatFormatting.BLUE);
		SkyMe.message(Component.translatable("skyme.mining.scatha.command.profileStatsUpdate")
			.withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withUnderlined(true)
				.withClickEvent(CommandLinks.click("/skyme scatha profilestats update"))));
	}

	/** One stat line; a negative value is shown as unknown. */
	private static void line(String key, float value, ChatFormatting color) {
		// The check is value < 0, so a real zero still prints through ScathaFarming.format rather
		// than as "?".
		SkyMe.message(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY)
			.append(Component.translatable("skyme.mining.scatha.stat." + key).withStyle(ChatFormatting.GRAY))
			.append(Component.literal(": ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(value < 0 ? "?" : ScathaFarming.format(value)).withStyle(color)));
	}

	/**
	 * Omitted arguments reach here as 0. Because the kills argument requires at least 2, kills is
	 * 0 exactly when no count was typed.
	 */
	private static int chances(CommandContext<FabricClientCommandSource> ctx, float magicFind,
			float petLuck, int kills) {
		for (Component line : chanceLines(magicFind, petLuck, kills))
			SkyMe.message(line);
		return 1;
	}

	/** The lines {@link #chances} prints, split out so a test can assert on them. */
	static List<Component> chanceLines(float magicFind, float petLuck, int kills) {
		// The chances array is read as index 0 rare, 1 epic and 2 legendary below; any is
		// ScathaPets' combined value for all three.
		double[] chances = ScathaPets.chances(magicFind, petLuck);
		double any = ScathaPets.any(chances);
		List<Component> lines = new ArrayList<>();
		MutableComponent header = Component.literal("✯ " + ScathaFarming.format(magicFind) + " ")
			.withStyle(ChatFormatting.AQUA)
			.append(Component.translatable("skyme.mining.scatha.stat.magicFind"))
			.append(petLuck > 0
				? Component.literal(" ♣ " + ScathaFarming.format(petLuck) + " ")
					.withStyle(ChatFormatting.LIGHT_PURPLE)
					.append(Component.translatable("skyme.mining.scatha.stat.petLuck"))
				: Component.empty());
		// The header is chosen in order. With a kill count it names the kills, for example "5
		// Scathas". Otherwise, if either stat is above 0, it states them. With both at 0 (plain
		// "chances"), it uses the base text.
		if (kills > 0)
			lines.add(Component.translatable("skyme.mining.scatha.chances.kills",
				Component.literal(kills + " Scathas").withStyle(ChatFormatting.RED),
				header).withStyle(ChatFormatting.YELLOW));
		else if (magicFind > 0 || petLuck > 0)
			lines.add(Component.translatable("skyme.mining.scatha.chances.with", header)
				.withStyle(ChatFormatting.YELLOW));
		else
			lines.add(Component.translatable("skyme.mining.scatha.chances.base")
				.withStyle(ChatFormatting.YELLOW));
		lines.add(chanceLine("any", any, kills, ChatFormatting.WHITE));
		lines.add(chanceLine("rare", chances[0], kills, ChatFormatting.BLUE));
		lines.add(chanceLine("epic", chances[1], kills, ChatFormatting.DARK_PURPLE));
		lines.add(chanceLine("legendary", chances[2], kills, ChatFormatting.GOLD));
		return lines;
	}

	private static Component chanceLine(String key, double chance, int kills, ChatFormatting color) {
		MutableComponent line = Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY)
			.append(Component.translatable("skyme.mining.scatha.chances." + key).withStyle(color));
		if (kills > 0) {
			// Converts the chance across all kills to a percent and caps it at 99.999. Without the
			// cap, a result such as 99.9996 would round to "100.000%" under %.3f.
			double p = Math.min(ScathaPets.atLeastOnce(chance, kills) * 100, 99.999);
			return line.append(Component.literal(": " + String.format(Locale.ROOT, "%.3f", p) + "%")
				.withStyle(color));
		}
		// Without kills, the line shows the per-kill percent plus ScathaPets' average kill count.
		// Locale.ROOT with %,d always groups digits with commas, for example 12,345, whatever the
		// player's locale.
		line.append(Component.literal(": " + String.format(Locale.ROOT, "%.3f", chance * 100) + "% ")
			.withStyle(color));
		return line.append(Component.translatable("skyme.mining.scatha.chances.average",
			String.format(Locale.ROOT, "%,d", ScathaPets.averageKills(chance)))
			.withStyle(Style.EMPTY.withColor(ChatFormatting.GRAY).withItalic(true)));
	}

	/** The chance lines as plain text, for tests. */
	public static List<String> chanceLinesForTesting(float magicFind, float petLuck, int kills) {
		// getString flattens each component to its text, dropping styles, so tests can compare
		// plain strings.
		return chanceLines(magicFind, petLuck, kills).stream().map(Component::getString).toList();
	}
}
