package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.superanimations.Drops;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.ui.SkyMeUi;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The scatha farming overlay. Every row toggles independently (see the {@link ScathaConfig} {@code show*} fields), and
 * each row type is one record that measures and draws itself.
 */
public final class ScathaHud extends HudElement {

	public static final String HUD_ID = "skyme_scatha_overlay";
	public static final ScathaHud INSTANCE = new ScathaHud();

	/** Vanilla Minecraft chat colours. */
	private static final int GOLD = 0xFFAA00;
	private static final int YELLOW = 0xFFFF55;
	private static final int RED = 0xFF5555;
	private static final int GREEN = 0x55FF55;
	private static final int WHITE = 0xFFFFFF;
	private static final int GRAY = 0xAAAAAA;
	private static final int BLUE = 0x5555FF;
	private static final int PURPLE = 0xAA00AA;
	private static final int AQUA = 0x55FFFF;
	private static final int LIGHT_PURPLE = 0xFF55FF;
	private static final int DARK_GREEN = 0x00AA00;

	private static final int LINE = 10;
	/** Scatha icon drawn on the header row, built on first use. */
	private static @Nullable ItemStack icon = null;
	private static final SimpleDateFormat LOBBY_TIME = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

	static {
		// Pinned to GMT so an elapsed-millis value formatted as a date reads as a plain duration
		// instead of being shifted by the local zone. It wraps after 24 hours.
		LOBBY_TIME.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/** One measurable row of the overlay; all rows are measured before the panel is sized. */
	private interface Row {
		int width(Font font);

		default int height() {
			return LINE;
		}

		void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int maxWidth);
	}

	/** An ordinary chat-style line. */
	private record Text(Component text) implements Row {

		@Override
		public int width(Font font) {
			return font.width(text);
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int maxWidth) {
			graphics.text(font, text, x, y, 0xFFFFFFFF, true);
		}
	}

	/** A text line with a progress bar underneath. */
	private record Bar(Component text, float progress, int color) implements Row {

		@Override
		public int width(Font font) {
			return font.width(text);
		}

		@Override
		public int height() {
			return LINE + 3;
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int maxWidth) {
			graphics.text(font, text, x, y, WHITE | 0xFF000000, true);
			// A two-pixel strip just under the text, inside the extra three pixels this row
			// reserves.
			graphics.fill(x, y + 9, x + maxWidth, y + 11, 0x60000000);
			// Progress is clamped so out-of-range values never overdraw the background strip.
			int filled = Math.round(maxWidth * Math.clamp(progress, 0.0F, 1.0F));
			graphics.fill(x, y + 9, x + filled, y + 11, 0xFF000000 | color);
		}
	}

	/** The title row: a scatha icon followed by the title. */
	private record Header(Component text) implements Row {

		@Override
		public int width(Font font) {
			// A 16-pixel item plus a two-pixel gap before the title.
			return 18 + font.width(text);
		}

		@Override
		public int height() {
			return 18;
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int maxWidth) {
			// Built once on first draw and shared by every render.
			if (icon == null) icon = Drops.stack(ScathaPets.Rarity.LEGENDARY.itemId(), "Scatha");
			graphics.item(icon, x, y);
			// The title sits 5 pixels down so it is centred against the 18-pixel icon.
			graphics.text(font, text, x + 18, y + 5, 0xFFFFFFFF, true);
		}
	}

	/** The worm/scatha kills table, measured as whole columns so every number lines up under its header. */
	private record Table(Component[][] cells) implements Row {

		private int column(Font font, int index) {
			int width = 0;
			for (Component[] row : cells) width = Math.max(width, font.width(row[index]));
			return width;
		}

		@Override
		public int width(Font font) {
			// Three columns plus two 8-pixel gaps. Every table row must hold exactly three cells.
			return column(font, 0) + column(font, 1) + column(font, 2) + 16;
		}

		@Override
		public int height() {
			return LINE * cells.length;
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int maxWidth) {
			int w0 = column(font, 0);
			int w1 = column(font, 1);
			int[] lefts = {x, x + w0 + 8, x + w0 + w1 + 16};
			int[] widths = {w0, w1, column(font, 2)};
			for (int row = 0; row < cells.length; row++) {
				for (int col = 0; col < 3; col++) {
					// The worm and scatha columns are centred; the total column stays left aligned
					int cellX = col < 2 ? lefts[col] + (widths[col] - font.width(cells[row][col])) / 2 : lefts[col];
					graphics.text(font, cells[row][col], cellX, y + row * LINE, 0xFFFFFFFF, true);
				}
			}
		}
	}

	private ScathaHud() {
		super(HUD_ID, Component.translatable("skyme.mining.scatha.hud"));
	}

	private static ScathaConfig config() {
		return ScathaFarming.config();
	}

	@Override
	public boolean isEnabled() {
		return config().overlay;
	}

	@Override
	public boolean shouldRender() {
		// Needs both the config switch and the live gate, while isEnabled only checks the config.
		return config().overlay && ScathaFarming.overlayVisible();
	}

	/**
	 * The overlay is placed in the Crystal Hollows only; {@link ScathaFarming#overlayVisible} is the finer gate within
	 * that place.
	 */
	@Override
	public boolean placedHere() {
		return MiningUtil.isInCrystalHollows();
	}

	/** The rows for the current moment, cached per draw for the preview and live states. */
	private List<Row> rows(boolean preview) {
		return drawCached(preview, () -> build(preview, System.currentTimeMillis()));
	}

	/** Padding is wider under the custom UI than the vanilla two pixels. */
	private static int padding() {
		return SkyMeUi.custom() ? 4 : 2;
	}

	@Override
	public int width(boolean preview) {
		Font font = Minecraft.getInstance().font;
		int width = 0;
		for (Row row : rows(preview)) width = Math.max(width, row.width(font));
		return width + 2 * padding();
	}

	@Override
	public int height(boolean preview) {
		int height = 0;
		for (Row row : rows(preview)) height += row.height();
		return height + 2 * padding();
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
		Font font = Minecraft.getInstance().font;
		int pad = padding();
		// Width and height come from the same rows as the loop below, so the panel matches what is
		// drawn over it.
		int w = width(preview);
		int h = height(preview);
		if (SkyMeUi.custom()) SkyMeUi.hudPanel(graphics, 0, 0, w, h);
		else graphics.fill(0, 0, w, h, 0x59000000);

		int y = pad;
		for (Row row : rows(preview)) {
			// Rows get the content width, so bars span the whole panel minus padding.
			row.render(graphics, font, pad, y, w - 2 * pad);
			y += row.height();
		}
	}

	@Override
	public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
		// The default sits at 62% across and 12% down; on a 1920-wide screen x is 1190.
		return Math.round(screenWidth * 0.62F);
	}

	@Override
	public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
		return Math.round(screenHeight * 0.12F);
	}

	@Override
	public float defaultScale() {
		return 0.85F;
	}

	@Override
	public @Nullable Screen optionsScreen(@Nullable Screen parent) {
		// This element offers no options screen of its own.
		return null;
	}

	private static int gray() {
		return config().highContrast ? WHITE : GRAY;
	}

	/** A single-colour span; a fresh one per row. */
	private static MutableComponent text(String literal, int color) {
		return Component.literal(literal).withColor(color);
	}

	/** A translated span; a fresh one per row, as with {@link #text}. */
	private static MutableComponent tr(String suffix, int color, Object... args) {
		return Component.translatable("skyme.mining.scatha.hud." + suffix, args).withColor(color);
	}

	/** Locale-pinned so digits render the same everywhere. */
	static String number(long value) {
		// Grouping with commas under the root locale, so 1204 becomes "1,204".
		return String.format(Locale.ROOT, "%,d", value);
	}

	static String duration(long millis) {
		// Rounds up to whole seconds, so 1 ms reads "1s" and 59,001 ms reads "1m 00s"; negative
		// input clamps to "0s". From one hour on, seconds are dropped: 3,725,000 ms gives "1h
		// 02m".
		long totalSeconds = Math.max(0, (millis + 999) / 1000);
		if (totalSeconds < 60) return totalSeconds + "s";
		if (totalSeconds < 3600) return String.format(Locale.ROOT, "%dm %02ds", totalSeconds / 60, totalSeconds % 60);
		return String.format(Locale.ROOT, "%dh %02dm", totalSeconds / 3600, totalSeconds % 3600 / 60);
	}

	static String percent(double percent, int decimals) {
		// The bounds return bare "100" and "0" with no decimals; anything between gets 0 to 4
		// decimals, so 23.84 with 1 decimal gives "23.8".
		if (percent >= 100) return "100";
		if (percent <= 0) return "0";
		return String.format(Locale.ROOT, "%." + Math.clamp(decimals, 0, 4) + "f", percent);
	}

	/** Counts for the configured stats span (lobby, session or day). */
	private record Span(int stoneworms, int scathas, int spawnStreak, int brans) {}

	private static Span span(ScathaStorage.ProfileData data) {
		return switch (config().statsType) {
			case LOBBY -> new Span(ScathaFarming.LOBBY.stoneworms, ScathaFarming.LOBBY.scathas,
					ScathaFarming.LOBBY.spawnStreak, ScathaFarming.LOBBY.brans);
			case SESSION -> new Span(ScathaFarming.SESSION.stoneworms, ScathaFarming.SESSION.scathas,
					ScathaFarming.SESSION.spawnStreak, ScathaFarming.SESSION.brans);
			case DAY -> new Span(data.todayStoneworms, data.todayScathas, data.todaySpawnStreak, data.todayBlockBrans);
		};
	}

	/** Assembles the rows for the moment {@code now}; the preview uses sample numbers instead of the live ones. */
	private static List<Row> build(boolean preview, long now) {
		ScathaConfig config = config();
		ScathaStorage.ProfileData data = preview ? sample() : ScathaFarming.profile();
		// The preview's -4 streak exercises the "no scatha" text.
		Span span = preview ? new Span(12, 3, -4, 1) : span(data);
		List<Row> rows = new ArrayList<>();
		int gray = gray();

		if (config.showHeader) rows.add(new Header(
				tr("title", GOLD).withStyle(ChatFormatting.BOLD)));

		if (config.showPetDrops) rows.add(new Text(tr("pets", GREEN)
				.append(text(" " + number(data.rarePets), BLUE))
				.append(text(" " + number(data.epicPets), PURPLE))
				.append(text(" " + number(data.legendaryPets), GOLD))));

		if (config.showWormStats) {
			rows.add(table(data, span, config, now));
			if (config.showSpawnStreak) rows.add(new Text(streak(span.spawnStreak()).withColor(gray)));
		}

		if (config.showWormsPerHour) {
			// Elapsed time is floored at one second so rates right after joining never divide by
			// zero. The preview pretends exactly one hour has passed, so its rates equal its
			// counts.
			double hours = Math.max(1000, now - (preview ? now - 3_600_000L : ScathaFarming.joinedAt)) / 3_600_000.0;
			int scathas = preview ? 9 : ScathaFarming.LOBBY.scathas;
			// Worms per hour counts both stoneworms and scathas.
			int worms = preview ? 31 : ScathaFarming.LOBBY.scathas + ScathaFarming.LOBBY.stoneworms;
			rows.add(new Text(tr("perHour", gray,
					number(Math.round(scathas / hours)), number(Math.round(worms / hours)))));
		}

		if (config.showSinceLastPet) {
			int since = data.sinceLastPet();
			MutableComponent sinceLastPet = tr("sinceLastPet", WHITE,
					since < 0 ? text("?", gray) : text(number(since), WHITE));
			// The "(?)" mark is only added when a count exists but its start is uncertain; an
			// unknown count already shows "?".
			if (since >= 0 && data.dryStreakUnsure) sinceLastPet.append(text(" (?)", gray));
			rows.add(new Text(sinceLastPet));
		}

		if (config.showBlockBrans) rows.add(new Text(tr("blockBrans", BLUE)
				.append(text(": ", gray))
				.append(text(number(data.blockBrans), WHITE))
				.append(text(" / " + number(span.brans()), gray))));

		if (config.showBestiaryRank) {
			int rank = data.bestiaryRank;
			// Ranks 1 to 3 get their own colours and the rest dark green. A rank of zero or less
			// shows the unknown text.
			int rankColor = rank == 1 ? GOLD : rank == 2 ? 0xB9CDD1 : rank == 3 ? 0xD18356 : DARK_GREEN;
			rows.add(new Text(tr("bestiaryRank", gray, rank > 0
					? text("#" + number(rank), rankColor) : tr("bestiaryRankUnknown", YELLOW))));
		}

		if (config.showSpawnCooldown) {
			long left = preview ? 12_000 : ScathaFarming.cooldownLeft(now);
			if (left > 0) rows.add(new Bar(
					tr("cooldown", RED, duration(left)),
					left / 30000.0F, RED));
			else rows.add(new Text(tr("ready", GREEN)));
		}

		if (config.showTunnelVision) rows.add(tunnelVision(preview, now));

		if (config.showTimeSinceSpawn) {
			// A negative spawn time means nothing has spawned this lobby, shown as "?".
			long since = preview ? 42_000 : ScathaFarming.lastSpawnAt < 0 ? -1 : now - ScathaFarming.lastSpawnAt;
			rows.add(new Text(tr("sinceSpawn", gray, since < 0 ? "?" : duration(since))));
		}

		if (config.showLobbyTime) rows.add(new Text(lobbyTime(preview, now)));

		if (config.showCoordinates) rows.add(new Text(coordinates(preview)));

		if (config.showProfileStats) {
			float mf = ScathaFarming.totalMagicFind(data);
			float emf = ScathaFarming.effectiveMagicFind(data);
			// Negative magic find and null pet luck both render as "?".
			rows.add(new Text(text("\u272F" + (mf < 0 ? "?" : ScathaFarming.format(mf)), AQUA)
					.append(text(" \u2663" + (data.petLuck == null ? "?" : ScathaFarming.format(data.petLuck)), LIGHT_PURPLE))
					.append(text(" / ", gray))
					.append(text((emf < 0 ? "?" : ScathaFarming.format(emf)) + " ", BLUE))
					.append(tr("emf", BLUE))));
		}

		if (config.showClock) {
			LocalDateTime now2 = LocalDateTime.now();
			String hours = DateTimeFormatter.ofPattern(config.clock24h ? "HH:mm" : "h:mm", Locale.ROOT).format(now2);
			// English locale so the "a" marker is always AM or PM. This reads the system clock
			// separately from now.
			String ss = DateTimeFormatter.ofPattern(config.clock24h ? ":ss" : ":ss a", Locale.ENGLISH).format(now2);
			String date = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH).format(now2);
			rows.add(new Text(text("\u231A " + hours, WHITE).append(text(ss + ", " + date, gray))));
		}
		return rows;
	}

	/**
	 * The worm / scatha kills table. With the percent cycle on, the scatha cells swap to percentages in place; with
	 * percent-next-to-total the percentages follow the totals instead. The percentage is scathas over all kills.
	 */
	private static Row table(ScathaStorage.ProfileData data, Span span, ScathaConfig config, long now) {
		int gray = gray();
		int totalKills = data.stonewormKills + data.scathaKills;
		int spanTotal = span.stoneworms() + span.scathas();
		// -1 marks "no kills yet" and is rendered as "?" rather than dividing by zero.
		double scathaPct = totalKills > 0 ? data.scathaKills * 100.0 / totalKills : -1;
		double spanPct = spanTotal > 0 ? span.scathas() * 100.0 / spanTotal : -1;

		long cycleMs = Math.max(1, config.cycleAmountSeconds) * 1000L;
		long pauseMs = Math.max(0, config.cyclePercentSeconds) * 1000L;
		// The counts show for cycleMs, then the percentages for pauseMs, repeating on wall-clock
		// time. With 5 s and 2 s the period is 7,000 ms and percentages show while now % 7000 is
		// 5,000 or more. A pause of 0 turns the swap off, and the cycle floor of one second keeps
		// the period positive.
		boolean percentShown = !config.percentNextToTotal && pauseMs > 0 && now % (cycleMs + pauseMs) >= cycleMs;

		MutableComponent allKills = text(number(data.scathaKills), WHITE);
		MutableComponent spanScathas = text(number(span.scathas()), gray);
		if (percentShown) {
			allKills = text(scathaPct < 0 ? "?" : percent(scathaPct, config.percentDecimals) + "%", WHITE);
			spanScathas = text(spanPct < 0 ? "?" : percent(spanPct, config.percentDecimals) + "%", gray);
		}

		MutableComponent totalCell = text(number(totalKills), WHITE);
		MutableComponent spanTotalCell = text(number(spanTotal), gray);
		if (config.percentNextToTotal) {
			if (scathaPct >= 0) totalCell.append(text(" (" + percent(scathaPct, config.percentDecimals) + "%)", gray));
			if (spanPct >= 0) spanTotalCell.append(text(" (" + percent(spanPct, config.percentDecimals) + "%)", gray));
		}

		return new Table(new Component[][]{
				{tr("worms", YELLOW), tr("scathas", YELLOW), tr("total", WHITE)},
				{text(number(data.stonewormKills), WHITE), allKills, totalCell},
				{text(number(span.stoneworms()), gray), spanScathas, spanTotalCell},
		});
	}

	/**
	 * A positive count is a scatha streak, a negative one the length of the current run without a scatha, and zero
	 * means nothing has spawned yet.
	 */
	static MutableComponent streak(int spawnStreak) {
		if (spawnStreak > 0) return Component.translatable(
				"skyme.mining.scatha.hud.scathaStreak", number(spawnStreak));
		// A run of exactly one uses its own key; the count is shown positive, so -4 gives "4".
		if (spawnStreak < 0) return Component.translatable(spawnStreak == -1
				? "skyme.mining.scatha.hud.noScathaOne" : "skyme.mining.scatha.hud.noScatha", number(-spawnStreak));
		return Component.translatable("skyme.mining.scatha.hud.noSpawns");
	}

	/**
	 * Tunnel vision state: active, on cooldown or ready, each with a coloured symbol in front of the text. The active
	 * state can also draw its remaining time as a progress bar.
	 */
	private static Row tunnelVision(boolean preview, long now) {
		MutableComponent label = tr("tunnelVision", GOLD);
		long startedAt = preview ? now - 9_000 : ScathaFarming.tunnelVisionStart;
		// Tunnel vision counts as active for 30 s from its start. The preview starts it 9 s ago,
		// which leaves 21 s and a bar at 0.7.
		if (startedAt >= 0 && now - startedAt < ScathaFarming.TUNNEL_VISION_EFFECT) {
			long left = ScathaFarming.TUNNEL_VISION_EFFECT - (now - startedAt);
			MutableComponent text = text("\u26A1", YELLOW).append(label)
					.append(tr("tunnelVisionActive", YELLOW, duration(left)));
			// Drawn as a bar only while the spawn cooldown is idle
			if (ScathaFarming.cooldownLeft(now) <= 0) return new Bar(text, left / 30000.0F, YELLOW);
			return new Text(text);
		}
		long cooldownEnd = ScathaFarming.tunnelVisionCooldownEnd;
		if (cooldownEnd >= 0 && now < cooldownEnd) return new Text(
				text("\u231B", RED).append(label).append(tr("tunnelVisionCooldown", RED, duration(cooldownEnd - now))));
		return new Text(text("\u2714", GREEN).append(label).append(tr("tunnelVisionReady", GREEN)));
	}

	/** The world day, the percent into that day, then the time spent in the lobby. */
	private static Component lobbyTime(boolean preview, long now) {
		Minecraft mc = Minecraft.getInstance();
		// A world day is 24,000 ticks. The preview uses 81,000, which is day 3 and 37%, with
		// integer division truncating 37.5. With no level loaded it reads as day 0.
		long clock = preview ? 81_000 : mc.level == null ? 0 : mc.level.getDefaultClockTime();
		long day = clock / 24_000;
		int percent = (int) (clock % 24_000 * 100 / 24_000);
		// The preview uses 5,025 s, which formats as "01:23:45". A missing join time shows zero.
		long elapsed = preview ? 1000L * 5025 : ScathaFarming.joinedAt < 0 ? 0 : now - ScathaFarming.joinedAt;
		return tr("day", WHITE, number(day))
				.append(text(" (" + percent + "%) / " + LOBBY_TIME.format(elapsed), gray()));
	}

	/**
	 * The player's coordinates and facing, then how far along the facing axis the player is between the hollows'
	 * walls at 202 and 824.
	 */
	private static Component coordinates(boolean preview) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		net.minecraft.core.BlockPos pos = preview || player == null ? new net.minecraft.core.BlockPos(512, 64, 300)
				: player.blockPosition();
		Direction facing = preview || player == null ? Direction.EAST : player.getDirection();
		double x = preview || player == null ? 512.5 : player.getX();
		double z = preview || player == null ? 300.5 : player.getZ();

		double begin = 202, end = 824;
		double wallDistance = switch (facing) {
			case NORTH -> end - z;
			case SOUTH -> z - begin;
			case EAST -> x - begin;
			case WEST -> end - x;
			default -> 0;
		};
		// Measured one block in from each wall over the 620 blocks between them. The preview,
		// facing east at x 512.5, gives 309.5 / 620 = 0.4992. Flooring to tenths shows "49.9", so
		// the value never rounds up to 100 before the wall is reached. Up or down facing falls to
		// 0.
		double progress = Math.clamp((wallDistance - 1) / (end - begin - 2), 0.0, 1.0);
		String axis = (facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? "+" : "-")
				+ facing.getAxis().getName().toUpperCase(Locale.ROOT);
		return text(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + axis + ": ", gray())
				.append(tr("toWall", WHITE, percent(Math.floor(progress * 1000) / 10.0, 1)));
	}

	/** Sample numbers for the preview. */
	private static ScathaStorage.ProfileData sample() {
		ScathaStorage.ProfileData data = new ScathaStorage.ProfileData();
		data.stonewormKills = 1204;
		data.scathaKills = 377;
		data.rarePets = 2;
		data.epicPets = 1;
		data.legendaryPets = 0;
		data.blockBrans = 3;
		data.scathaKillsAtLastPet = 290;
		data.bestiaryRank = 1843;
		data.magicFind = 312f;
		data.petLuck = 25f;
		return data;
	}

	/** The overlay's lines as plain text, purely so tests can assert on what it says. */
	public static List<String> linesForTesting(boolean preview) {
		List<String> lines = new ArrayList<>();
		for (Row row : build(preview, System.currentTimeMillis())) {
			// Row is not sealed, so the default is required; a new row type appears in no test
			// line until it gets a case here.
			switch (row) {
				case Text t -> lines.add(t.text().getString());
				case Bar b -> lines.add(b.text().getString());
				case Header h -> lines.add(h.text().getString());
				case Table t -> {
					for (Component[] cells : t.cells()) {
						lines.add(cells[0].getString() + " | " + cells[1].getString() + " | " + cells[2].getString());
					}
				}
				default -> {}
			}
		}
		return lines;
	}
}
