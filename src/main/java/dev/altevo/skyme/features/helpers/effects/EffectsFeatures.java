/*
 * Starts each effect helper through init and gives them config() to read the effects section of
 * the SkyMe config.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.config.SkyMeConfigManager;

public final class EffectsFeatures {
	private EffectsFeatures() {
	}

	public static void init() {
		DungeonsSpecialEffects.init();
		RareDropSpecialEffects.init();
		DyeSpecialEffects.init();
		TrophySpecialEffects.init();
		CatPicture.init();
		CrystalsChestHighlighter.init();
	}

	/**
	 * Looks the config up through the manager on every call instead of caching it.
	 */
	public static EffectsConfig config() {
		return SkyMeConfigManager.get().helpers.effects;
	}
}
