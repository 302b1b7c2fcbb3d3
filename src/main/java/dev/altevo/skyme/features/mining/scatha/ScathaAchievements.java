/*
 * Keeps one profile's Scatha achievement state in ScathaFarming.profile(): unlock times keyed by
 * enum name, repeat counts and best-ever values. Event hooks for spawns, hits, kills, pets,
 * farming streaks and lobby time unlock one-off achievements directly. They also feed best() and
 * refresh() for tiers that track a counter. Every unlock goes through unlock(), which stores the
 * time, marks storage dirty, queues the achievement, plays an alert and recomputes completion,
 * which can in turn unlock HALF and ALL. Static state shared across worms is the perfect-gauntlet
 * set and the last black hole id.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.util.item.ItemUtils;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * All achievement state: unlocks, repeat counts, progress and completion.
 * The best value of a progress metric is persisted as it grows.
 */
public final class ScathaAchievements {
	/**
	 * Groups achievements for display; only PROGRESS changes behaviour, since unlock() skips the
	 * completion check for it.
	 */
	public enum Category { KILLS, PETS, LOBBY, STREAKS, ALONG_THE_WAY, PROGRESS }

	/**
	 * Only NORMAL and SECRET achievements count toward completion.
	 */
	public enum Kind { NORMAL, BONUS, SECRET, HIDDEN }

	/**
	 * Each constant carries a category, a numeric goal, a kind, an optional progress function over
	 * profile data and a repeatable flag. When progress is null, refresh() skips the constant, so
	 * it can only unlock through best() or a direct unlock() call.
	 */
	public enum Achievement {
		// Kills.
		WORM_KILLS_1(Category.KILLS, 1, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_10(Category.KILLS, 10, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_125(Category.KILLS, 125, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		/**
		 * Same counter as the other worm tiers, so 250 combined stoneworm and Scatha kills unlocks
		 * it.
		 */
		WORM_BESTIARY(Category.KILLS, 250, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_1000(Category.KILLS, 1000, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_10000(Category.KILLS, 10000, Kind.NORMAL, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_25000(Category.KILLS, 25000, Kind.BONUS, s -> s.stonewormKills + s.scathaKills),
		WORM_KILLS_100000(Category.KILLS, 100000, Kind.BONUS, s -> s.stonewormKills + s.scathaKills),

		SCATHA_KILLS_1(Category.KILLS, 1, Kind.NORMAL, s -> s.scathaKills),
		SCATHA_KILLS_10(Category.KILLS, 10, Kind.NORMAL, s -> s.scathaKills),
		SCATHA_KILLS_100(Category.KILLS, 100, Kind.NORMAL, s -> s.scathaKills),
		SCATHA_KILLS_1000(Category.KILLS, 1000, Kind.NORMAL, s -> s.scathaKills),
		SCATHA_KILLS_10000(Category.KILLS, 10000, Kind.BONUS, s -> s.scathaKills),

		/**
		 * Repeatable with goal 1000, so refresh() claims one repeat per full thousand Scatha
		 * kills: 2500 kills gives 2 repeats.
		 */
		SCATHA_KILLS_MORE(Category.KILLS, 1000, Kind.BONUS, s -> s.scathaKills, true),

		// Pets.
		RARE_1(Category.PETS, 1, Kind.NORMAL, s -> s.rarePets),
		RARE_3(Category.PETS, 3, Kind.NORMAL, s -> s.rarePets),
		RARE_10(Category.PETS, 10, Kind.NORMAL, s -> s.rarePets),
		EPIC_1(Category.PETS, 1, Kind.NORMAL, s -> s.epicPets),
		EPIC_3(Category.PETS, 3, Kind.NORMAL, s -> s.epicPets),
		EPIC_10(Category.PETS, 10, Kind.BONUS, s -> s.epicPets),
		LEGENDARY_1(Category.PETS, 1, Kind.NORMAL, s -> s.legendaryPets),
		LEGENDARY_3(Category.PETS, 3, Kind.BONUS, s -> s.legendaryPets),
		LEGENDARY_10(Category.PETS, 10, Kind.BONUS, s -> s.legendaryPets),
		/**
		 * Adds 1 for each rarity with at least one pet, so the goal of 3 needs a rare, an epic and
		 * a legendary.
		 */
		EACH_RARITY(Category.PETS, 3, Kind.NORMAL, s -> (s.rarePets > 0 ? 1 : 0) + (s.epicPets > 0 ? 1 : 0) + (s.legendaryPets > 0 ? 1 : 0)),

		PETS_10(Category.PETS, 10, Kind.NORMAL, ScathaStorage.ProfileData::pets),
		PETS_25(Category.PETS, 25, Kind.NORMAL, ScathaStorage.ProfileData::pets),
		PETS_50(Category.PETS, 50, Kind.BONUS, ScathaStorage.ProfileData::pets),
		PETS_100(Category.PETS, 100, Kind.BONUS, ScathaStorage.ProfileData::pets),
		/**
		 * Repeats every 12 pets, so 30 pets claims 2 repeats.
		 */
		PETS_MORE(Category.PETS, 12, Kind.BONUS, ScathaStorage.ProfileData::pets, true),

		// Dry streaks: Scatha kills without a pet.
		DRY_100(Category.PETS, 100, Kind.SECRET, ScathaAchievements::dryStreak),
		DRY_404(Category.PETS, 404, Kind.HIDDEN, ScathaAchievements::dryStreak),
		/**
		 * No counter; only onPet() unlocks it, when the caller passes backToBack.
		 */
		BACK_TO_BACK(Category.PETS, 1, Kind.HIDDEN, null),

		// Lobby.
		LOBBY_HOUR_1(Category.LOBBY, 1, Kind.NORMAL, null),
		LOBBY_HOUR_3(Category.LOBBY, 3, Kind.NORMAL, null),
		LOBBY_HOUR_5(Category.LOBBY, 5, Kind.BONUS, null),
		/**
		 * Fed by onKill() with the lobby's stoneworm plus Scatha count via best().
		 */
		LOBBY_KILLS_25(Category.LOBBY, 25, Kind.NORMAL, null),
		LOBBY_KILLS_50(Category.LOBBY, 50, Kind.NORMAL, null),
		LOBBY_KILLS_100(Category.LOBBY, 100, Kind.BONUS, null),
		// Kills today.
		DAY_KILLS_50(Category.LOBBY, 50, Kind.NORMAL, s -> s.todayStoneworms + s.todayScathas),
		DAY_KILLS_100(Category.LOBBY, 100, Kind.NORMAL, s -> s.todayStoneworms + s.todayScathas),
		DAY_KILLS_250(Category.LOBBY, 250, Kind.BONUS, s -> s.todayStoneworms + s.todayScathas),

		// Streaks.
		FARMING_STREAK_3(Category.STREAKS, 3, Kind.NORMAL, s -> s.farmingStreakBest),
		FARMING_STREAK_5(Category.STREAKS, 5, Kind.NORMAL, s -> s.farmingStreakBest),
		FARMING_STREAK_7(Category.STREAKS, 7, Kind.NORMAL, s -> s.farmingStreakBest),
		FARMING_STREAK_14(Category.STREAKS, 14, Kind.BONUS, s -> s.farmingStreakBest),
		FARMING_STREAK_30(Category.STREAKS, 30, Kind.BONUS, s -> s.farmingStreakBest),
		/**
		 * Unlocked only by onFarmingStreak() on the matching weekday.
		 */
		WORK_WEEK(Category.STREAKS, 1, Kind.NORMAL, null),
		WEEKEND(Category.STREAKS, 1, Kind.NORMAL, null),
		/**
		 * Unlocked by onSpawn() from the sign and size of the lobby spawn streak.
		 */
		STONEWORM_STREAK_7(Category.STREAKS, 7, Kind.NORMAL, null),
		STONEWORM_STREAK_13(Category.STREAKS, 13, Kind.NORMAL, null),
		STONEWORM_STREAK_20(Category.STREAKS, 20, Kind.NORMAL, null),
		SCATHA_STREAK_2(Category.STREAKS, 2, Kind.NORMAL, null),
		SCATHA_STREAK_3(Category.STREAKS, 3, Kind.NORMAL, null),
		SCATHA_STREAK_4(Category.STREAKS, 4, Kind.NORMAL, null),
		SCATHA_STREAK_5(Category.STREAKS, 5, Kind.NORMAL, null),

		// Along the way.
		SPAWN_FLOOR(Category.ALONG_THE_WAY, 1, Kind.NORMAL, null),
		SPAWN_TOP(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		SPAWN_HIGH_HEAT(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		SPAWN_FIRST_MINUTE(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		SPAWN_AFTER_COOLDOWN(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		SCATHA_HELMET(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		SCATHA_BOTTLED(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		STONEWORM_CHARM(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		FAST_KILL(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		LATE_KILL(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		WORM_DESPAWN(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		CRAWL(Category.ALONG_THE_WAY, 10, Kind.SECRET, null),
		SNEAK_KILL(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		HIGH_GROUND(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		DIRT_HIT(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		GIFT_RETURNED(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		WEAPONS_10(Category.ALONG_THE_WAY, 10, Kind.SECRET, null),
		BLACK_HOLE_KILL(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		BLACK_HOLE_TWO(Category.ALONG_THE_WAY, 1, Kind.HIDDEN, null),
		TERMINATOR_KILL(Category.ALONG_THE_WAY, 1, Kind.HIDDEN, null),
		JUJU_KILL(Category.ALONG_THE_WAY, 1, Kind.HIDDEN, null),
		GAUNTLET_KILL(Category.ALONG_THE_WAY, 1, Kind.HIDDEN, null),
		VISION_WASTED(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),
		VISION_RECOVERED(Category.ALONG_THE_WAY, 1, Kind.SECRET, null),

		// Progress, derived.
		HALF(Category.PROGRESS, 50, Kind.HIDDEN, null),
		ALL(Category.PROGRESS, 100, Kind.HIDDEN, null);

		public final Category category;
		public final int goal;
		public final Kind kind;
		/**
		 * Package-private so refresh() and progress() can evaluate it; null means no derived
		 * counter.
		 */
		@Nullable final ToDoubleFunction<ScathaStorage.ProfileData> progress;
		public final boolean repeatable;

		/**
		 * Non-repeatable by default; only the two MORE constants pass true.
		 */
		Achievement(Category category, int goal, Kind kind, @Nullable ToDoubleFunction<ScathaStorage.ProfileData> progress) {
			this(category, goal, kind, progress, false);
		}

		Achievement(Category category, int goal, Kind kind, @Nullable ToDoubleFunction<ScathaStorage.ProfileData> progress, boolean repeatable) {
			this.category = category;
			this.goal = goal;
			this.kind = kind;
			this.progress = progress;
			this.repeatable = repeatable;
		}

		/**
		 * Translation key, e.g. WORM_KILLS_1 gives "skyme.mining.scatha.achievement.worm_kills_1".
		 */
		public String key() {
			return "skyme.mining.scatha.achievement." + name().toLowerCase();
		}

		/**
		 * BONUS and HIDDEN achievements are still unlockable, but completion() and
		 * checkCompletion() skip them.
		 */
		public boolean counts() {
			return kind == Kind.NORMAL || kind == Kind.SECRET;
		}
	}

	/** Worms hit with a gemstone gauntlet whose every slot is perfect. */
	private static final Set<WormTracker.Worm> PERFECT_GAUNTLET = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Grows on each first-time unlock until takeUnlockedForTesting() drains it.
	 */
	private static final List<Achievement> UNLOCKED_NOW = new ArrayList<>();
	/** Black hole of the last black hole kill, for BLACK_HOLE_TWO. */
	private static int lastBlackHole = -1;

	/**
	 * Static-only holder; never instantiated.
	 */
	private ScathaAchievements() {
	}

	// region Progress metrics.

	/**
	 * Scatha kills since the last pet, or all Scatha kills if no pet has ever been caught.
	 */
	static double dryStreak(ScathaStorage.ProfileData data) {
		// A null scathaKillsAtLastPet means no pet is recorded, so 120 kills with no pet yields
		// 120 and unlocks DRY_100 on the next refresh().
		return data.scathaKillsAtLastPet == null ? data.scathaKills : data.sinceLastPet();
	}

	public static boolean unlocked(Achievement achievement) {
		// Presence of the name key is the unlock state; the value is the unlock time in epoch
		// milliseconds.
		return ScathaFarming.profile().achievements.containsKey(achievement.name());
	}

	/** When it was unlocked, or -1 if it is not unlocked. */
	public static long unlockedAt(Achievement achievement) {
		Long at = ScathaFarming.profile().achievements.get(achievement.name());
		return at == null ? -1 : at;
	}

	public static int repeats(Achievement achievement) {
		// Stays 0 until refresh() records a repeat for a repeatable achievement.
		return ScathaFarming.profile().achievementRepeats.getOrDefault(achievement.name(), 0);
	}

	/**
	 * Current progress: the greater of the derived counter and the best value ever reached.
	 */
	public static double progress(Achievement achievement) {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		// Achievements without a counter report only their stored best, e.g. 2.4 for LOBBY_HOUR_3
		// after a 2.4-hour lobby.
		double current = achievement.progress != null ? achievement.progress.applyAsDouble(data) : 0;
		return Math.max(current, data.achievementBest.getOrDefault(achievement.name(), 0F));
	}

	// endregion
	// region Unlocking.

	public static void unlock(Achievement achievement) {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		// Idempotent: a second call keeps the first timestamp and plays no alert.
		if (data.achievements.containsKey(achievement.name())) {
			return;
		}

		data.achievements.put(achievement.name(), System.currentTimeMillis());
		ScathaStorage.markDirty();
		UNLOCKED_NOW.add(achievement);
		ScathaAlerts.play(ScathaAlerts.Alert.ACHIEVEMENT, Component.translatable(achievement.key()).withStyle(ChatFormatting.YELLOW));
		// PROGRESS achievements don't count toward completion, so recomputing would change nothing
		// and would re-enter checkCompletion() from within itself.
		if (achievement.category != Category.PROGRESS) {
			checkCompletion(data);
		}
	}

	/** Keeps the best-ever value and unlocks tiers as it is crossed. */
	static void best(Achievement achievement, double value) {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		// Stored as a float and compared against a default of 0, so zero or negative values are
		// never written.
		if (value > data.achievementBest.getOrDefault(achievement.name(), 0F)) {
			data.achievementBest.put(achievement.name(), (float) value);
			ScathaStorage.markDirty();
		}

		// The unlock test uses the incoming value, not the stored best; a value below the goal
		// never unlocks, even after an earlier higher best.
		if (value >= achievement.goal) {
			unlock(achievement);
		}
	}

	/** Counts repeats and unlocks every achievement whose derived progress reached its goal. */
	static void refresh() {
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		for (Achievement achievement : Achievement.values()) {
			// Achievements fed only by events are left to their hooks.
			if (achievement.progress == null) {
				continue;
			}
			double current = achievement.progress.applyAsDouble(data);
			if (achievement.repeatable) {
				// Claiming tiers, not counting: a rolled-back counter just stalls.
				int earned = (int) (current / achievement.goal);
				// Earned tiers are floor(current / goal) and only ever rise. Because the repeat is
				// recorded before the unlock below, the first crossing (earned 1) is announced by
				// unlock() alone.
				if (earned > data.achievementRepeats.getOrDefault(achievement.name(), 0)) {
					data.achievementRepeats.put(achievement.name(), earned);
					ScathaStorage.markDirty();
					// Only repeats past the first of an already unlocked achievement are announced.
					if (earned > 1 && unlocked(achievement)) {
						ScathaAlerts.play(
							ScathaAlerts.Alert.ACHIEVEMENT,
							Component.translatable(achievement.key())
								.withStyle(ChatFormatting.YELLOW)
								.append(Component.literal(" ×" + earned).withStyle(ChatFormatting.GRAY))
						);
					}
				}
			}

			// Also covers repeatable achievements, which unlock on their first full goal.
			if (current >= achievement.goal) {
				unlock(achievement);
			}
		}
	}

	/**
	 * Counts NORMAL and SECRET achievements. Writes the percent into HALF and ALL so progress()
	 * can show it, e.g. 30 of 60 done gives 50 and unlocks HALF.
	 */
	private static void checkCompletion(ScathaStorage.ProfileData data) {
		int done = 0;
		int total = 0;
		for (Achievement achievement : Achievement.values()) {
			if (!achievement.counts()) {
				continue;
			}

			total++;
			if (data.achievements.containsKey(achievement.name())) {
				done++;
			}
		}
		double percent = total == 0 ? 0 : done * 100.0 / total;
		data.achievementBest.put(Achievement.HALF.name(), (float) percent);
		data.achievementBest.put(Achievement.ALL.name(), (float) percent);
		if (percent >= 50) {
			unlock(Achievement.HALF);
		}
		// Comparing counts rather than percent >= 100 avoids depending on floating-point division
		// landing exactly on 100.
		if (done == total) {
			unlock(Achievement.ALL);
		}
	}

	/** [done, counted] over the achievements that count toward completion. */
	public static int[] completion() {
		// Same count as checkCompletion() but read-only, e.g. returns {30, 60}.
		ScathaStorage.ProfileData data = ScathaFarming.profile();
		int done = 0;
		int total = 0;
		for (Achievement achievement : Achievement.values()) {
			if (!achievement.counts()) {
				continue;
			}
			total++;
			if (data.achievements.containsKey(achievement.name())) {
				done++;
			}
		}
		return new int[]{ done, total };
	}

	// endregion
	// region Achievements.

	static void onLobbyTime(long millis) {
		// 5,400,000 ms becomes 1.5 hours, which unlocks LOBBY_HOUR_1 and stores 1.5 as the best
		// for the 3- and 5-hour tiers.
		double hours = millis / 3_600_000.0;
		if (unlocked(Achievement.LOBBY_HOUR_5)) {
			return; // Best only matters while still chasing it.
		}
		// Lower tiers come first so they unlock before higher ones in the same call.
		best(Achievement.LOBBY_HOUR_1, hours);
		best(Achievement.LOBBY_HOUR_3, hours);
		best(Achievement.LOBBY_HOUR_5, hours);
	}

	/**
	 * Remembers hits with a perfected gauntlet and unlocks the hit achievements on Scathas.
	 */
	static void onHit(WormTracker.Worm worm, ItemStack held) {
		String id = ItemUtils.getItemId(held);
		if (id.equals("GEMSTONE_GAUNTLET")) {
			// A missing gems tag reads as empty, so every slot reads "" and the gauntlet doesn't
			// count as perfect.
			CompoundTag gems = ItemUtils.getCustomData(held).getCompoundOrEmpty("gems");
			boolean full = true;
			// All five slots must read PERFECT; once any slot fails, &= keeps full false.
			for (String slot : new String[]{ "JADE_0", "AMBER_0", "SAPPHIRE_0", "AMETHYST_0", "TOPAZ_0" }) {
				full &= "PERFECT".equals(gems.getStringOr(slot, ""));
			}
			if (full) {
				// Recorded for any worm, not only Scathas; onKill() consumes the entry.
				PERFECT_GAUNTLET.add(worm);
			}
		}

		if (!worm.scatha) {
			return; // The rest only apply to Scathas.
		}
		if (id.equals("DIRT")) {
			unlock(Achievement.DIRT_HIT);
		}

		// Hitting it with a Scatha pet or a fine gemstone.
		boolean pet = id.equals("PET") && ItemUtils.getCustomData(held).getStringOr("petInfo", "").contains("\"type\":\"SCATHA\"");
		// The pet case is a substring match on the petInfo string, so any SCATHA-type pet
		// qualifies whatever its rarity.
		if (pet || id.equals("FINE_TOPAZ_GEM") || id.equals("FINE_AMETHYST_GEM") || id.equals("FINE_JADE_GEM") || id.equals("FINE_AMBER_GEM") || id.equals("FINE_SAPPHIRE_GEM")) {
			unlock(Achievement.GIFT_RETURNED);
		}
	}

	static void onSpawn(WormTracker.Worm worm, long now) {
		// Negative streaks count stoneworms, positive ones Scathas.
		int streak = ScathaFarming.LOBBY.spawnStreak;
		if (streak <= -7) {
			unlock(Achievement.STONEWORM_STREAK_7);
		}
		if (streak <= -13) {
			unlock(Achievement.STONEWORM_STREAK_13);
		}
		if (streak <= -20) {
			unlock(Achievement.STONEWORM_STREAK_20);
		}
		if (streak >= 2) {
			unlock(Achievement.SCATHA_STREAK_2);
		}
		if (streak >= 3) {
			unlock(Achievement.SCATHA_STREAK_3);
		}
		if (streak >= 4) {
			unlock(Achievement.SCATHA_STREAK_4);
		}
		if (streak >= 5) {
			unlock(Achievement.SCATHA_STREAK_5);
		}

		if (!worm.scatha) {
			return;
		}
		// Spawns between 32.5 and 186 inclusive unlock neither height achievement.
		double y = worm.tag().getY();
		if (y > 186) {
			unlock(Achievement.SPAWN_TOP);
		} else if (y < 32.5) {
			unlock(Achievement.SPAWN_FLOOR);
		}

		// A negative joinedAt means no join time is set; otherwise the spawn must fall within 60
		// seconds of joining, inclusive.
		if (ScathaFarming.joinedAt >= 0 && now - ScathaFarming.joinedAt <= 60_000) {
			unlock(Achievement.SPAWN_FIRST_MINUTE);
		}
		// Strictly under 3 seconds after the last cooldown ended; a negative value means none is
		// recorded.
		if (ScathaFarming.lastCooldownEnd >= 0 && now - ScathaFarming.lastCooldownEnd < 3_000) {
			unlock(Achievement.SPAWN_AFTER_COOLDOWN);
		}
		if (ScathaDetectors.heat() >= 99) {
			unlock(Achievement.SPAWN_HIGH_HEAT);
		}

		// No local player means no helmet check.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null && ScathaFarming.wearsScathaHelmet(player)) {
			unlock(Achievement.SCATHA_HELMET);
		}
	}

	static void onKill(WormTracker.Worm worm, boolean blackHole, boolean sneaking, boolean highGround, long now) {
		// Age is in milliseconds: at most 1 s is fast, at least 25 s is late, and anything between
		// unlocks neither.
		long age = worm.age(now);
		if (age <= 1000) {
			unlock(Achievement.FAST_KILL);
		} else if (age >= 25_000) {
			unlock(Achievement.LATE_KILL);
		}

		// Consumed here whatever the outcome.
		if (PERFECT_GAUNTLET.remove(worm)) {
			unlock(Achievement.GAUNTLET_KILL);
		}

		// Scatha-only kill achievements.
		if (worm.scatha) {
			// Needs at least ten entries in the worm's recorded weapons.
			if (worm.weapons().size() >= 10) {
				unlock(Achievement.WEAPONS_10);
			}
			if ("TERMINATOR".equals(worm.lastWeapon())) {
				unlock(Achievement.TERMINATOR_KILL);
			}
			if ("JUJU_SHORTBOW".equals(worm.lastWeapon())) {
				unlock(Achievement.JUJU_KILL);
			}
			if (blackHole) {
				unlock(Achievement.BLACK_HOLE_KILL);
				// Only a non-negative id matches, so two Scatha kills by the same black hole in a
				// row unlock BLACK_HOLE_TWO.
				if (worm.blackHoleId >= 0 && worm.blackHoleId == lastBlackHole) {
					unlock(Achievement.BLACK_HOLE_TWO);
				}

				// Updated on every black-hole kill, so a kill with id -1 breaks the chain.
				lastBlackHole = worm.blackHoleId;
			}
			if (sneaking) {
				unlock(Achievement.SNEAK_KILL);
			}
			if (highGround) {
				unlock(Achievement.HIGH_GROUND);
			}
		}

		// Counts both worm types caught in this lobby, against the three lobby tiers.
		int catches = ScathaFarming.LOBBY.stoneworms + ScathaFarming.LOBBY.scathas;
		best(Achievement.LOBBY_KILLS_25, catches);
		best(Achievement.LOBBY_KILLS_50, catches);
		best(Achievement.LOBBY_KILLS_100, catches);
		// Re-evaluates every derived counter, such as lifetime and daily kills, against current
		// profile data.
		refresh();
	}

	/**
	 * BACK_TO_BACK depends only on the flag; refresh() then picks up the pet counts and resets dry
	 * streaks.
	 */
	static void onPet(ScathaStorage.ProfileData data, boolean backToBack) {
		if (backToBack) {
			unlock(Achievement.BACK_TO_BACK);
		}
		refresh();
	}

	static void onFarmingStreak(int days, DayOfWeek day) {
		// E.g. a 6-day streak reported on a Friday unlocks WORK_WEEK, and any streak of 2 or more
		// on a Sunday unlocks WEEKEND.
		if (day == DayOfWeek.FRIDAY && days >= 5) {
			unlock(Achievement.WORK_WEEK);
		}
		if (day == DayOfWeek.SUNDAY && days >= 2) {
			unlock(Achievement.WEEKEND);
		}
		// Lets refresh() unlock the farmingStreakBest tiers.
		refresh();
	}

	// endregion

	/**
	 * Returns and clears the achievements unlocked since the last call.
	 */
	public static List<Achievement> takeUnlockedForTesting() {
		// Copies before clearing, so the returned list is immutable and unaffected by later
		// unlocks.
		List<Achievement> out = List.copyOf(UNLOCKED_NOW);
		UNLOCKED_NOW.clear();
		return out;
	}
}
