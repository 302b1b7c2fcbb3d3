/*
 * Holds the on/off switches and one colour for a batch of miscellaneous features, with the pet and
 * tab-completion settings split into nested holder objects that start out filled with defaults.
 * fillNulls repairs an instance whose nested holders are null by handing it fresh default holders,
 * so code that reads paths like petExpTooltip.enabled can dereference them without checks.
 */
package dev.altevo.skyme.features.misc.hannimisc;

/**
 * SkyHanni miscellaneous-batch feature settings.
 */
public class HanniMiscConfig {

	public boolean importedFromSkyHanni = false;

	public boolean hideTemporaryArmorStands = true;
	public boolean brewingStandOverlay = true;
	public boolean xpInInventory = true;
	public boolean hidePiggyScoreboard = true;
	public boolean crystalHollowsJoin = true;
	public boolean serverRestartTitle = true;
	public boolean restorePieceOfWizardPortalLore = true;
	public boolean accountUpgradeReminder = true;
	public boolean showTimeInLimbo = true;
	public boolean showLimboTimeInPlaytimeDetailed = true;
	public boolean chargeBottleNotification = true;
	public boolean unknownPerkpocalypseMayorWarning = true;
	public boolean gfsPiggyBank = true;
	public boolean coralFishHelper = true;
	public boolean fixDoubleClicks = false;

	public PetExpTooltip petExpTooltip = new PetExpTooltip();
	public TamingSixty tamingSixty = new TamingSixty();
	public HighlightPet highlightPet = new HighlightPet();

	public boolean viewRecipeLowerCase = true;
	public TabComplete tabComplete = new TabComplete();

	public static class PetExpTooltip {
		public boolean enabled = true;
		public boolean showAlways = false;
		public boolean showDragonEgg = true;
	}

	public static class TamingSixty {
		public boolean enabled = true;
		public boolean otherTiers = false;
	}

	public static class HighlightPet {
		public boolean enabled = true;
		/** ARGB 0x8055FF55: half-transparent green. */
		public int color = -2141847723;
	}

	public static class TabComplete {
		public boolean islandPlayers = true;
		public boolean friends = true;
		public boolean onlyBestFriends = false;
		public boolean party = true;
		public boolean vipVisits = true;
		public boolean gfsSack = true;
		public boolean viewrecipeItems = true;
	}

	/** Replaces null nested holders with defaults. */
	public static HanniMiscConfig fillNulls(HanniMiscConfig config) {
		// A null config yields a complete default instance instead of an exception, so callers can
		// pass data that may be absent.
		if (config == null) return new HanniMiscConfig();
		// One default instance supplies all four holders, and each holder it hands over is a new
		// object that the repaired config now owns. Only the nested holders can be null; the
		// primitive booleans keep whatever values they already had.
		HanniMiscConfig defaults = new HanniMiscConfig();
		if (config.petExpTooltip == null) config.petExpTooltip = defaults.petExpTooltip;
		if (config.tamingSixty == null) config.tamingSixty = defaults.tamingSixty;
		if (config.highlightPet == null) config.highlightPet = defaults.highlightPet;
		if (config.tabComplete == null) config.tabComplete = defaults.tabComplete;
		return config;
	}
}
