/*
 * Holds the Rift village settings as public fields with defaults, grouped into one nested class
 * per feature, plus an enum for the vermin tracker's display mode. fillNulls repairs a loaded
 * instance so that no section is left null and callers can read nested fields directly.
 */
package dev.altevo.skyme.features.rift.village;

public class RiftVillageConfig {
	public Hacking hacking = new Hacking();
	public VerminTracker verminTracker = new VerminTracker();
	public VerminHighlight verminHighlight = new VerminHighlight();
	public GunthersRace gunthersRace = new GunthersRace();
	public boolean agaricusCap = true;
	public VoltCrux voltCrux = new VoltCrux();
	public WiltedBerberis wiltedBerberis = new WiltedBerberis();
	public WoodenButtons woodenButtons = new WoodenButtons();

	public static class Hacking {
		public boolean solver = true;
		public boolean color = true;
		public boolean waypoints = true;
	}

	public static class VerminTracker {
		public boolean enabled = true;
		public boolean showOutsideWestVillage = false;
		public boolean showWithoutVacuum = false;
		public boolean hideChat = true;
		/**
		 * Fill in by fillNulls when a loaded section has this enum null.
		 */
		public DefaultDisplayMode defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
		public boolean showUptime = true;
		public boolean onlyShowSession = true;
		public int afkTimeout = 60;
	}

	public enum DefaultDisplayMode {
		TOTAL,
		SESSION,
		REMEMBER_LAST
	}

	public static class VerminHighlight {
		public boolean enabled = true;
		public int color = 0x3C0000FF;
	}

	public static class GunthersRace {
		public boolean enabled = true;
		public int lookAhead = 3;
		public boolean rainbowColor = true;
		public int monochromeColor = 0x3C0000FF;
		public boolean hidePlayers = true;
	}

	public static class VoltCrux {
		public boolean voltWarning = true;
		public boolean voltRange = true;
		public int voltColor = 0x3C0000FF;
		public boolean voltMoodMeter = true;
	}

	public static class WiltedBerberis {
		public boolean enabled = true;
		public boolean onlyOnFarmland = false;
		public boolean hideParticles = false;
		public boolean muteOthersSounds = true;
		public boolean respawnSequence = true;
	}

	public static class WoodenButtons {
		public boolean showButtonsHelper = true;
		public boolean showPathFinder = true;
		public int color = 0xF5DB1BC6;
	}

	/**
	 * A null config yields a fresh default instance. Otherwise each null section gets the matching
	 * section from a newly built defaults object, and the same instance is returned. Primitive
	 * fields cannot be null, so only sections and the enum need checks.
	 */
	public static RiftVillageConfig fillNulls(RiftVillageConfig config) {
		RiftVillageConfig defaults = new RiftVillageConfig();
		if (config == null) return defaults;
		if (config.hacking == null) config.hacking = defaults.hacking;
		if (config.verminTracker == null) config.verminTracker = defaults.verminTracker;
		// This check comes after the section fill above, so verminTracker is non-null here even if
		// it was missing; a section that is present may still carry a null mode, which is set to
		// REMEMBER_LAST.
		if (config.verminTracker.defaultDisplayMode == null) config.verminTracker.defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
		if (config.verminHighlight == null) config.verminHighlight = defaults.verminHighlight;
		if (config.gunthersRace == null) config.gunthersRace = defaults.gunthersRace;
		if (config.voltCrux == null) config.voltCrux = defaults.voltCrux;
		if (config.wiltedBerberis == null) config.wiltedBerberis = defaults.wiltedBerberis;
		if (config.woodenButtons == null) config.woodenButtons = defaults.woodenButtons;
		return config;
	}
}
