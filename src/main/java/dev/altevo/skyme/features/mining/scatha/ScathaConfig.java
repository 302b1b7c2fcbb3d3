/*
 * Holds the Scatha farming settings as public mutable fields, each with an initializer so a fresh
 * instance carries the defaults. Booleans switch individual overlay lines, alerts, chat message
 * changes and drop annotations. Ints hold counts, durations and thresholds. Four nested enums give
 * the multi-choice settings.
 */
package dev.altevo.skyme.features.mining.scatha;

public class ScathaConfig {
	/**
	 * Toggled by "/skyme scatha overlay", which saves the config right after flipping it.
	 */
	public boolean overlay = true;
	public boolean showImmediately = false;
	/**
	 * Defaults to LOBBY out of LOBBY, SESSION and DAY.
	 */
	public StatsType statsType = StatsType.LOBBY;
	public boolean showHeader = true;
	public boolean showPetDrops = true;
	public boolean showWormStats = true;
	public boolean showSpawnStreak = true;
	public boolean showWormsPerHour = true;
	public boolean showSinceLastPet = true;
	public boolean showBlockBrans = true;
	public boolean showBestiaryRank = true;
	public boolean showSpawnCooldown = true;
	public boolean showTunnelVision = true;
	/** Time since the last worm spawned. */
	public boolean showTimeSinceSpawn = true;
	public boolean showLobbyTime = true;
	public boolean showCoordinates = true;
	public boolean showProfileStats = true;
	public boolean showClock = false;
	public boolean clock24h = true;
	/**
	 * Defaults to 2.
	 */
	public int percentDecimals = 2;
	public int cycleAmountSeconds = 3;
	public int cyclePercentSeconds = 2;
	public boolean percentNextToTotal = false;
	public boolean highContrast = false;
	public boolean rotationAngles = true;
	public int rotationDecimals = 2;
	public boolean rotationYawOnly = false;
	public boolean rotationMinimalYaw = false;
	public boolean rotationAltLayout = false;
	public boolean wormLifetime = true;
	public boolean preSpawnAlert = false;
	public boolean stonewormSpawnAlert = false;
	public boolean scathaSpawnAlert = false;
	public boolean petDropAlert = false;
	public boolean cooldownEndAlert = false;
	public boolean bedrockWallAlert = false;
	/**
	 * Defaults to 15.
	 */
	public int bedrockWallDistance = 15;
	public boolean crawlingAlert = false;
	/**
	 * Measured in game ticks; at Minecraft's 20 ticks per second, this default and the interval
	 * below are 2 and 3 seconds.
	 */
	public int crawlingDelayTicks = 40;
	public int crawlingIntervalTicks = 60;
	public boolean obstacleAlert = false;
	public boolean oldLobbyAlert = false;
	/**
	 * Defaults to 12; oldLobbyMode below defaults to ALWAYS.
	 */
	public int oldLobbyDay = 12;
	public OldLobbyMode oldLobbyMode = OldLobbyMode.ALWAYS;
	public boolean highHeatAlert = false;
	public int highHeatValue = 99;
	public boolean tunnelVisionReadyAlert = false;
	public boolean goblinAlert = false;
	public boolean jerryAlert = false;
	public boolean antiSleepAlert = false;
	/**
	 * Defaults of 3 and 10 minutes for the minimum and maximum below.
	 */
	public int antiSleepMinMinutes = 3;
	public int antiSleepMaxMinutes = 10;
	public boolean achievementAlert = false;
	public boolean petDropFirework = false;
	public boolean petDropPopup = false;
	public boolean petDropScreenshot = false;
	public boolean hideWormSpawnMessage = false;
	public boolean hideTreasureChestMessage = false;
	public boolean compactLockpickMessages = false;
	public boolean spawnTimerMessage = false;
	public boolean dryStreakMessage = false;
	public boolean dailyStreakMessages = false;
	public boolean valueUpdatedMessages = false;
	public boolean bestiaryReminder = false;
	public boolean axisTip = false;
	/**
	 * Starts at OFF, as do the three DropStat fields below.
	 */
	public DropRarity dropRarity = DropRarity.OFF;
	public boolean dropRarityColored = true;
	public boolean dropRarityUppercase = false;
	public DropStat dropMagicFind = DropStat.OFF;
	public DropStat dropPetLuck = DropStat.OFF;
	public DropStat dropEffectiveMagicFind = DropStat.OFF;
	public boolean muteCrystalHollows = false;
	public boolean keepDragonSounds = false;

	public enum StatsType {LOBBY, SESSION, DAY}
	public enum OldLobbyMode {ALWAYS, ON_JOIN, ON_NEW_DAY}
	public enum DropRarity {OFF, SUFFIX, PREFIX, PREFIX_NO_BRACKETS}
	public enum DropStat {OFF, NUMBER, SHORT, FULL}
}
