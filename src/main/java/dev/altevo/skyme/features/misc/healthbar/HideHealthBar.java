/*
 * Decides whether the vanilla hearts should draw, reading the hide-health-bar config and Skyblock
 * state on every call, with no cached state.
 */
package dev.altevo.skyme.features.misc.healthbar;

import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

/** Decides whether the vanilla heart row should render. */
public final class HideHealthBar {
	private HideHealthBar() {}

	public static boolean shouldRenderHearts() {
		MiscConfig.HideHealthBar hideHealthBar = SkyMeConfigManager.get().misc.hideHealthBar;
		boolean onSkyblock = SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
		// This is the rift exemption: with hideOnlyOutsideRift set and the mode "rift", this is
		// false, so hearts render.
		boolean outsideRiftHide = hideHealthBar.enabled && (!hideHealthBar.hideOnlyOutsideRift || !SkyblockState.mode().equals("rift"));
		return !onSkyblock || !outsideRiftHide;
	}
}
