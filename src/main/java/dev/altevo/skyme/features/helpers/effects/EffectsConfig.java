/*
 * Holds the settings for the effect helpers, grouped as compact damage numbers, rare drop special
 * effects and Crystal Hollows chest highlighting, plus a cat toggle, with defaults set on the
 * fields. fillNulls restores any missing group after loading. importFromSkyblocker overwrites
 * chosen values from a JSON tree and passes each current value as the fallback argument.
 */
package dev.altevo.skyme.features.helpers.effects;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;

public class EffectsConfig {
	public CompactDamage compactDamage = new CompactDamage();
	public SpecialEffects specialEffects = new SpecialEffects();
	public CrystalHollows crystalHollows = new CrystalHollows();
	public boolean cat = true;

	public static class CompactDamage {
		public boolean enabled = true;
		public int maxPrecision = 4;
		public int decimalPlaces = 2;
		public int normalDamageColor = 0xFFFFFF;
		public int critDamageGradientStart = 0xFFFF55;
		public int critDamageGradientEnd = 0xFF5555;
	}

	public static class SpecialEffects {
		public boolean rareDungeonDropEffects = true;
		public boolean rareDropEffects = true;
		public boolean rareDyeDropEffects = true;
		public boolean trophyDropEffects = true;
		public boolean displayItemName = true;
	}

	public static class CrystalHollows {
		public boolean chestHighlighter = true;
		/**
		 * Unlike the damage colours, this value uses a fourth, top byte (here 0x80), and the
		 * import keeps that byte.
		 */
		public int chestHighlightColor = 0x80_00_00_FF;
	}

	/**
	 * A null input gives a fresh default config. Otherwise each null group is replaced in place
	 * with a default instance, and the same object is returned. Scalar fields such as cat are left
	 * as they are.
	 */
	public static EffectsConfig fillNulls(EffectsConfig config) {
		if (config == null) return new EffectsConfig();

		// One defaults object supplies every replacement group. It is built here, so its groups
		// are not shared with any other config.
		EffectsConfig defaults = new EffectsConfig();
		if (config.compactDamage == null) config.compactDamage = defaults.compactDamage;
		if (config.specialEffects == null) config.specialEffects = defaults.specialEffects;
		if (config.crystalHollows == null) config.crystalHollows = defaults.crystalHollows;
		return config;
	}

	/**
	 * Reads uiAndVisuals.compactDamage, general.specialEffects and mining.crystalHollows. Fields
	 * such as enabled, decimalPlaces, chestHighlighter and cat are never read.
	 */
	public void importFromSkyblocker(JsonObject json) {
		var uiAndVisuals = HelpersJson.object(json, "uiAndVisuals");
		JsonObject compactDamage = HelpersJson.object(uiAndVisuals, "compactDamage");
		this.compactDamage.maxPrecision = HelpersJson.integer(compactDamage, "maxPrecision", this.compactDamage.maxPrecision);
		// The & 0xFFFFFF mask keeps only the low 24 bits, so 0xFF123456 becomes 0x123456, which
		// matches the 24-bit RGB defaults.
		this.compactDamage.normalDamageColor = HelpersJson.integer(compactDamage, "normalDamageColor", this.compactDamage.normalDamageColor) & 0xFFFFFF;
		this.compactDamage.critDamageGradientStart = HelpersJson.integer(compactDamage, "critDamageGradientStart", this.compactDamage.critDamageGradientStart) & 0xFFFFFF;
		this.compactDamage.critDamageGradientEnd = HelpersJson.integer(compactDamage, "critDamageGradientEnd", this.compactDamage.critDamageGradientEnd) & 0xFFFFFF;

		var general = HelpersJson.object(json, "general");
		JsonObject specialEffects = HelpersJson.object(general, "specialEffects");
		this.specialEffects.rareDungeonDropEffects = HelpersJson.bool(specialEffects, "rareDungeonDropEffects", this.specialEffects.rareDungeonDropEffects);
		this.specialEffects.rareDropEffects = HelpersJson.bool(specialEffects, "rareDropEffects", this.specialEffects.rareDropEffects);
		this.specialEffects.rareDyeDropEffects = HelpersJson.bool(specialEffects, "rareDyeDropEffects", this.specialEffects.rareDyeDropEffects);
		this.specialEffects.trophyDropEffects = HelpersJson.bool(specialEffects, "trophyDropEffects", this.specialEffects.trophyDropEffects);
		this.specialEffects.displayItemName = HelpersJson.bool(specialEffects, "displayItemName", this.specialEffects.displayItemName);

		var mining = HelpersJson.object(json, "mining");
		JsonObject crystalHollows = HelpersJson.object(mining, "crystalHollows");
		// No mask is applied here, so the top byte of the imported value is kept.
		this.crystalHollows.chestHighlightColor = HelpersJson.integer(crystalHollows, "chestHighlightColor", this.crystalHollows.chestHighlightColor);
	}
}
