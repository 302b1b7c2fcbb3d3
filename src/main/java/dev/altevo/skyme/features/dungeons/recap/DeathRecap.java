/*
 * Samples the player's health every client tick while in a dungeon, Kuudra or a slayer quest, and
 * records each hurt event with the health seen just before it. Both go into oldest-first deques
 * that are trimmed to about six seconds. When the player's death chat line arrives, onDeath turns
 * them into a Recap: the health samples from the last five seconds, and the hits grouped by source
 * with damage estimated from the sampled health. It then clears the deques and can post a chat
 * summary. The Hud class draws the stored recap for a configured number of seconds, and draws
 * sample data when previewing.
 */
package dev.altevo.skyme.features.dungeons.recap;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.fancybars.StatusBarTracker;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * Records the player's health and the hits they take in dungeons, Kuudra and
 * slayer quests, and when the death chat line arrives lays out the last
 * seconds before it: your health draining over the ~5 seconds up to the kill,
 * the last hits you took with damage estimates, and which mob dealt them
 * (matched against the floating name plates near the attacker or the player).
 */
public final class DeathRecap {

	/**
	 * Length of the recap window. The deques keep one extra second past it (up to 6000 ms), and
	 * onDeath filters back down to 5000 ms.
	 */
	public static final long WINDOW_MS = 5_000L;

	/** The player's own death line, optionally ending in "and became a ghost". */
	static final Pattern DEATH = Pattern.compile("^\\s*☠ You (?<cause>.+?)(?: and became a ghost)?\\.$");
	/**
	 * Applied to the cause captured by DEATH, so "were killed by Zombie" becomes "Killed by
	 * Zombie".
	 */
	private static final Pattern KILLED_BY = Pattern.compile("^were killed by (?<killer>.+)$");
	/**
	 * Strips a trailing health readout: whitespace, a number with an optional k/M/B suffix, an
	 * optional "/max" part, the heart and anything after it.
	 */
	private static final Pattern NAME_TAG_HEALTH = Pattern.compile("\\s+[\\d.,]+[kMB]?(?:/[\\d.,]+[kMB]?)?❤.*$");
	/**
	 * Removes a leading level prefix such as "[Lv70] " before the health readout is stripped.
	 */
	private static final Pattern NAME_TAG_LEVEL = Pattern.compile("^\\[Lv\\d+]\\s*");

	private static final Minecraft CLIENT = Minecraft.getInstance();
	// Injectable clock for tests, which can't wait out five seconds.
	static LongSupplier clock = System::currentTimeMillis;

	/**
	 * Time comes from clock. Health and max are the values read on that tick, from the status bar
	 * or the vanilla fallback.
	 */
	record Sample(long time, int health, int max) {}

	/**
	 * healthBefore is the newest sample's health when the hit arrived, or -1 if no sample existed
	 * yet, which later forces its damage to 0.
	 */
	record Hit(long time, String source, int healthBefore) {}

	record Recap(long diedAt, String cause, List<Sample> samples, List<HitLine> hits) {}

	/**
	 * lastBeforeDeath is the gap in milliseconds between this source's latest hit and the death.
	 */
	record HitLine(String source, int count, int damage, long lastBeforeDeath) {}

	/**
	 * Only addSample trims these, so old hits are removed only when a new sample is added.
	 */
	private static final Deque<Sample> samples = new ArrayDeque<>();
	private static final Deque<Hit> hits = new ArrayDeque<>();
	/**
	 * The latest recap is kept until the next death or a reset; shown() decides whether it is
	 * still visible.
	 */
	private static @Nullable Recap recap;

	private DeathRecap() {}

	/**
	 * Nothing is sampled, recorded or shown until this registers the HUD, the tick hook and the
	 * chat listener.
	 */
	public static void init() {
		HudManager.register(new Hud());
		ClientTickEvents.END_CLIENT_TICK.register(client -> DungeonsUtil.safe("death recap", DeathRecap::tick));
		ShChatEvents.onAllow(event -> onChat(event.cleanMessage));
	}

	private static DungeonsExtraConfig.DeathRecap config() {
		return DungeonsUtil.config().deathRecap;
	}

	/**
	 * Gates sampling, hit recording and death handling, so a death outside these three areas
	 * leaves no recap.
	 */
	static boolean tracking() {
		return config().enabled
			&& SkyblockState.skyblockFeaturesActive()
			&& (DungeonsUtil.isInDungeons() || KuudraUtil.isInKuudra() || SlayerManager.isInSlayerQuest());
	}

	private static void tick() {
		if (!tracking() || CLIENT.player == null) return;
		StatusBarTracker.Resource health = StatusBarTracker.getHealth();
		int current = health.value();
		int max = health.max();
		if (max <= 0) { // hidden or unread bars — fall back to vanilla
			current = Math.round(CLIENT.player.getHealth());
			max = Math.round(CLIENT.player.getMaxHealth());
		}
		addSample(current, max);
	}

	static void addSample(int health, int max) {
		long now = clock.getAsLong();
		samples.addLast(new Sample(now, health, max));
		// With now = 10000 the cutoff is 4000: a sample at 3999 is dropped and one at 4000 is
		// kept. A hit is dropped only when its age is strictly above 6000.
		long cutoff = now - WINDOW_MS - 1000L;
		while (!samples.isEmpty() && samples.peekFirst().time() < cutoff) samples.removeFirst();
		while (!hits.isEmpty() && now - hits.peekFirst().time() > WINDOW_MS + 1000L) hits.removeFirst();
	}

	public static void onHurt(DamageSource source) {
		if (!tracking()) return;
		onHurt(describe(source));
	}

	static void onHurt(String source) {
		// Sampling runs at the end of each tick, so this is the health as of the last completed
		// tick.
		int healthBefore = samples.isEmpty() ? -1 : samples.peekLast().health();
		hits.addLast(new Hit(clock.getAsLong(), source, healthBefore));
	}

	/**
	 * Damage with no entity behind it needs a better label than the bare type
	 * name, so the nearest mob's floating health plate stands in as the source
	 * when one is close to you.
	 */
	static String describe(DamageSource source) {
		// The causing entity is preferred over the direct one, for example a shooter over its
		// projectile.
		Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		if (by != null) return entityName(by);
		// Uses the path of the damage type's registry key, or "generic" when the type has no key.
		String type = source.typeHolder().unwrapKey()
			.map(key -> key.identifier().getPath())
			.orElse("generic");
		// Generic and mob-attack damage without an entity: try the nearest mob plate.
		if (type.equals("generic")
			|| type.equals("mob_attack")
			|| type.equals("mob_attack_no_aggro")) {
			String nearby = closestMobTag();
			if (nearby != null) return nearby;
		}
		return niceType(type);
	}

	/** The nearest floating plate showing a health value around the player. */
	private static @Nullable String closestMobTag() {
		if (CLIENT.level == null || CLIENT.player == null) return null;
		ArmorStand best = null;
		double bestDistance = Double.MAX_VALUE;
		// Looks up to 4 blocks sideways and 3 vertically from the player, considering only named
		// stands whose name contains a heart.
		for (ArmorStand stand : CLIENT.level.getEntitiesOfClass(
			ArmorStand.class, CLIENT.player.getBoundingBox().inflate(4.0, 3.0, 4.0), Entity::hasCustomName)) {
			if (stand.getCustomName() == null || !stand.getCustomName().getString().contains("❤")) continue;
			double distance = stand.distanceToSqr(CLIENT.player);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = stand;
			}
		}
		return best == null || best.getCustomName() == null ? null : cleanName(best.getCustomName().getString());
	}

	/**
	 * Known types map to short labels. Any other type has underscores turned into spaces and its
	 * first letter capitalised, so "sweet_berry_bush" gives "Sweet berry bush".
	 */
	static String niceType(String type) {
		return switch (type) {
			case "generic", "generic_kill" -> "Damage";
			case "fall" -> "Fall";
			case "out_of_world" -> "Void";
			case "magic", "indirect_magic" -> "Magic";
			case "wither" -> "Wither";
			case "on_fire", "in_fire", "campfire" -> "Fire";
			case "lava" -> "Lava";
			default -> {
				String readable = type.replace('_', ' ');
				yield Character.toUpperCase(readable.charAt(0)) + readable.substring(1);
			}
		};
	}

	private static String entityName(Entity entity) {
		if (CLIENT.level != null) {
			ArmorStand best = null;
			double bestDistance = Double.MAX_VALUE;
			// A tight box around the attacker (0.6 sideways, 3 vertically) finds the nearest named
			// stand, with no heart required. Without one, the entity's own custom or default name
			// is used.
			for (ArmorStand stand : CLIENT.level.getEntitiesOfClass(
				ArmorStand.class, entity.getBoundingBox().inflate(0.6, 3.0, 0.6), Entity::hasCustomName)) {
				double distance = stand.distanceToSqr(entity);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = stand;
				}
			}
			if (best != null && best.getCustomName() != null) return cleanName(best.getCustomName().getString());
		}
		Component name = entity.hasCustomName() ? entity.getCustomName() : entity.getName();
		return cleanName(name == null ? "?" : name.getString());
	}

	/**
	 * Floating name plates read {@code [Lv70] Withermancer 4,321/9.8k❤}; the
	 * recap wants just the name.
	 */
	static String cleanName(String raw) {
		String clean = ChatFormatting.stripFormatting(raw);
		if (clean == null) return "?";
		// Order matters: the level prefix is removed first, so "[Lv70] Withermancer 4,321/9.8k❤"
		// becomes "Withermancer 4,321/9.8k❤" and then "Withermancer".
		clean = NAME_TAG_LEVEL.matcher(clean.trim()).replaceFirst("");
		clean = NAME_TAG_HEALTH.matcher(clean).replaceFirst("");
		// Trims skull, star and ornament characters and whitespace from the front, and the closing
		// ornament and whitespace from the end. An empty result becomes "?".
		clean = clean.replaceAll("^[☠✯﴾\\s]+|[﴿\\s]+$", "");
		return clean.isEmpty() ? "?" : clean;
	}

	/** Chat-dispatch entry point; fed every allowed line through the event bus. */
	static void onChat(String clean) {
		if (!tracking()) return;
		Matcher death = DEATH.matcher(clean);
		// The whole line must match, so chat that only quotes a death line is ignored.
		if (!death.matches()) return;
		onDeath(death.group("cause"));
	}

	static void onDeath(String cause) {
		long now = clock.getAsLong();
		Matcher killed = KILLED_BY.matcher(cause);
		// Any other cause is capitalised as-is, for example "burned to death" gives "Burned to
		// death". The regex guarantees at least one character for charAt(0).
		String humanCause = killed.matches()
			? "Killed by " + killed.group("killer")
			: Character.toUpperCase(cause.charAt(0)) + cause.substring(1);

		List<Sample> window = new ArrayList<>();
		// Keeps samples at most 5000 ms old, inclusive.
		for (Sample sample : samples) if (now - sample.time() <= WINDOW_MS) window.add(sample);

		// Hits grouped by source, damage summed from the health the sampler
		// recorded across each hit's window: up to the next hit, or the death
		// itself for the last one.
		Map<String, HitLine> lines = new LinkedHashMap<>();
		List<Hit> nearby = new ArrayList<>();
		for (Hit hit : hits) if (now - hit.time() <= WINDOW_MS) nearby.add(hit);
		for (int i = 0; i < nearby.size(); i++) {
			Hit hit = nearby.get(i);
			// Each hit is measured up to the next hit's time. The last hit is measured up to now +
			// 1, so a sample taken at the death instant still counts.
			long until = i + 1 < nearby.size() ? nearby.get(i + 1).time() : now + 1;
			int lowest = healthAfter(hit.time(), until);
			// Damage is healthBefore minus the lowest sample in that range: 5200 before and a
			// lowest of 3600 gives 1600. It is clamped to 0 if health rose, and is 0 when either
			// value is unknown.
			int damage = hit.healthBefore() >= 0 && lowest >= 0
				? Math.max(0, hit.healthBefore() - lowest)
				: 0;
			HitLine existing = lines.get(hit.source());
			// The LinkedHashMap keeps first-seen order. Hits are visited oldest first, so
			// lastBeforeDeath ends up holding the most recent hit of each source.
			lines.put(hit.source(), existing == null
				? new HitLine(hit.source(), 1, damage, now - hit.time())
				: new HitLine(hit.source(), existing.count() + 1, existing.damage() + damage, now - hit.time()));
		}
		List<HitLine> ranked = new ArrayList<>(lines.values());
		// List.sort is stable, so sources with equal damage keep their first-seen order.
		ranked.sort((a, b) -> Integer.compare(b.damage(), a.damage()));

		recap = new Recap(now, humanCause, window, ranked);
		// Cleared so the next death starts from empty buffers rather than reusing these samples
		// and hits.
		samples.clear();
		hits.clear();

		if (config().chatSummary) SkyMe.message(summary(recap));
	}

	/**
	 * Scans every buffered sample, not only the five-second window. Returns -1 when no sample
	 * falls in [from, until).
	 */
	private static int healthAfter(long from, long until) {
		int lowest = -1;
		for (Sample sample : samples) {
			if (sample.time() >= from && sample.time() < until && (lowest < 0 || sample.health() < lowest)) {
				lowest = sample.health();
			}
		}
		return lowest;
	}

	static Component summary(Recap recap) {
		StringBuilder message = new StringBuilder("§cDeath recap§7: ").append(recap.cause());
		if (!recap.samples().isEmpty()) {
			int start = recap.samples().getFirst().health();
			// Measures time from the first windowed sample to the death. A first sample 4200 ms
			// earlier prints "4.2s".
			double seconds = (recap.diedAt() - recap.samples().getFirst().time()) / 1000.0;
			message.append(" §8| §f").append(MiscText.shortFormat(start)).append("❤ §7→ §c0 §7in ")
				.append(String.format(Locale.ROOT, "%.1fs", seconds));
		}
		if (!recap.hits().isEmpty()) {
			message.append(" §8| §7");
			// Chat lists the top three sources; the card shows up to four.
			for (int i = 0; i < Math.min(3, recap.hits().size()); i++) {
				HitLine line = recap.hits().get(i);
				if (i > 0) message.append("§7, ");
				message.append("§f").append(line.source());
				if (line.count() > 1) message.append(" §7×").append(line.count());
			}
		}
		return Component.literal(message.toString());
	}

	static @Nullable Recap shown() {
		Recap current = recap;
		if (current == null) return null;
		// After showSeconds the stored recap is hidden but kept.
		if (clock.getAsLong() - current.diedAt() > config().showSeconds * 1000L) return null;
		return current;
	}

	/** The recap card, anchored to the upper middle of the screen. */
	static final class Hud extends HudElement {

		static final String HUD_ID = "death_recap";

		private static final int WIDTH = 170;
		private static final int GRAPH_HEIGHT = 32;
		private static final int PADDING = 4;

		Hud() {
			super(HUD_ID, Component.translatable("skyme.hud.deathRecap"));
		}

		@Override
		public boolean isEnabled() {
			return DeathRecap.config().enabled;
		}

		@Override
		public boolean shouldRender() {
			return SkyblockState.skyblockFeaturesActive() && shown() != null;
		}

		private static Recap content(boolean previewing) {
			// Previewing always uses the sample data, which is also returned when no recap is
			// currently shown. It has 16 samples 330 ms apart against a max of 9800, with death at
			// 5000.
			Recap recap = previewing ? null : shown();
			if (recap != null) return recap;
			List<Sample> faked = new ArrayList<>();
			int health = 9_800;
			int[] curve = {9_800, 9_800, 9_800, 8_100, 8_100, 7_900, 6_400, 6_400, 5_200, 5_200, 3_600, 3_600, 3_600, 2_100, 900, 0};
			for (int i = 0; i < curve.length; i++) faked.add(new Sample(i * 330L, curve[i], health));
			return new Recap(WINDOW_MS, "Killed by Withermancer", faked, List.of(
				new HitLine("Withermancer", 3, 5_600, 300),
				new HitLine("Crypt Lurker", 2, 2_700, 1_800),
				new HitLine("Fire", 2, 1_500, 400)));
		}

		@Override
		public int width(boolean previewing) {
			return WIDTH;
		}

		@Override
		public int height(boolean previewing) {
			Recap recap = content(previewing);
			// Padding on both sides, 10 for the title, 10 for the cause, the graph plus a 4 px
			// gap, then 10 per hit line up to four, or 10 for the "No hits" line. Three hits give
			// 8 + 20 + 36 + 30 = 94.
			return 2 * PADDING + 10 + 10 + GRAPH_HEIGHT + 4
				+ Math.min(4, recap.hits().size()) * 10 + (recap.hits().isEmpty() ? 10 : 0);
		}

		@Override
		public int defaultX(int sw, int sh, int w) {
			return (sw - w) / 2;
		}

		@Override
		public int defaultY(int sw, int sh, int h) {
			// The card sits horizontally centred, 18% of the screen height down.
			return Math.round(sh * 0.18f);
		}

		@Override
		public void render(GuiGraphicsExtractor graphics, boolean previewing, float deltaTick) {
			Recap recap = content(previewing);
			int w = width(previewing);
			int h = height(previewing);

			graphics.fill(0, 0, w, h, 0xC0000000);
			graphics.outline(0, 0, w, h, ARGB.opaque(0x00AA0000));

			int y = PADDING;
			graphics.text(CLIENT.font, Component.literal("☠ Death Recap")
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD), PADDING, y, 0xFFFFFFFF);
			y += 10;

			String cause = recap.cause();
			if (CLIENT.font.width(cause) > w - 2 * PADDING) {
				// Truncation leaves 6 px for the ellipsis.
				cause = CLIENT.font.plainSubstrByWidth(cause, w - 2 * PADDING - 6) + "…";
			}
			graphics.text(CLIENT.font, Component.literal(cause).withStyle(ChatFormatting.GRAY), PADDING, y, 0xFFFFFFFF);
			y += 11;

			drawGraph(graphics, recap, PADDING, y, w - 2 * PADDING, GRAPH_HEIGHT);
			y += GRAPH_HEIGHT + 4;

			if (recap.hits().isEmpty()) {
				graphics.text(CLIENT.font, Component.literal("No hits recorded")
					.withStyle(ChatFormatting.DARK_GRAY), PADDING, y, 0xFFFFFFFF);
				return;
			}

			for (int i = 0; i < Math.min(4, recap.hits().size()); i++) {
				HitLine line = recap.hits().get(i);
				String left = (line.damage() > 0 ? "§c-" + MiscText.shortFormat(line.damage()) + " " : "")
					+ "§f" + line.source()
					+ (line.count() > 1 ? " §7×" + line.count() : "");
				String right = String.format(Locale.ROOT, "§8%.1fs", line.lastBeforeDeath() / 1000.0);
				int rightWidth = CLIENT.font.width(right);
				// Leaves room for the right-aligned time and a 4 px gap; the truncation leaves a
				// few more pixels for the ellipsis.
				if (CLIENT.font.width(left) > w - 2 * PADDING - rightWidth - 4) {
					left = CLIENT.font.plainSubstrByWidth(left, w - 2 * PADDING - rightWidth - 10) + "…";
				}
				graphics.text(CLIENT.font, Component.literal(left), PADDING, y, 0xFFFFFFFF);
				graphics.text(CLIENT.font, Component.literal(right), w - PADDING - rightWidth, y, 0xFFFFFFFF);
				y += 10;
			}
		}

		/** Your health over the window: the last {@link DeathRecap#WINDOW_MS} ending at the death. */
		private static void drawGraph(GuiGraphicsExtractor graphics, Recap recap, int x, int y, int w, int h) {
			graphics.fill(x, y, x + w, y + h, 0x40FFFFFF);
			List<Sample> s = recap.samples();
			if (s.isEmpty()) return;
			// The graph's x axis always spans the five seconds ending at diedAt, whatever time the
			// first sample has.
			long start = recap.diedAt() - WINDOW_MS;
			int previousY = -1;
			for (int col = 0; col < w; col++) {
				// Each column maps to a moment in the window: with w = 162, column 81 is start +
				// 2500 ms.
				long t = start + (WINDOW_MS * col / w);
				Sample sample = null;
				// Takes the latest sample at or before t, relying on samples being oldest first.
				// Columns before the first sample stay empty.
				for (Sample candidate : s) {
					if (candidate.time() <= t) sample = candidate;
					else break;
				}
				if (sample == null) continue;
				// A max of 0 draws an empty column rather than dividing by zero.
				float fraction = sample.max() > 0 ? Math.clamp((float) sample.health() / sample.max(), 0f, 1f) : 0f;
				int top = y + h - Math.round(fraction * h);
				boolean rising = previousY >= 0 && top > previousY; // bar top moved down (y grows downward): health dropped
				// A column whose top is lower than the previous column's gets the drop colour.
				// Other columns are coloured by health fraction, with thresholds at 0.5 and 0.25.
				int colour = rising
					? 0xFFFF2222
					: fraction > 0.5f ? 0xFF55FF55 : fraction > 0.25f ? 0xFFFFAA00 : 0xFFFF5555;
				graphics.fill(x + col, top, x + col + 1, y + h, colour);
				previousY = top;
			}
		}
	}

	// --- testing seams ------------------------------------------------------

	public static void resetForTesting(LongSupplier injectedClock) {
		// Replaces the clock and clears samples, hits and the stored recap, so each test starts
		// from a known state.
		clock = injectedClock;
		samples.clear();
		hits.clear();
		recap = null;
	}

	public static void sampleForTesting(int health, int max) {
		addSample(health, max);
	}

	public static void hitForTesting(String source) {
		onHurt(source);
	}

	public static void chatForTesting(String clean) {
		onChat(clean);
	}

	/** "cause | source xN -dmg | ..." of whatever is currently on the card. */
	public static @Nullable String shownForTesting() {
		Recap recap = shown();
		if (recap == null) return null;
		StringBuilder out = new StringBuilder(recap.cause());
		for (HitLine line : recap.hits()) {
			out.append(" | ").append(line.source()).append(" x").append(line.count())
				.append(" -").append(line.damage());
		}
		return out.toString();
	}

	public static String cleanNameForTesting(String raw) {
		return cleanName(raw);
	}
}
