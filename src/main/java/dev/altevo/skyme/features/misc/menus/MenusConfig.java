/*
 * Holds the menu feature toggles, all on except compactTabList. MenuReforging reads
 * showReforgeOverlay and reforgeFilter.
 */
package dev.altevo.skyme.features.misc.menus;

public class MenusConfig {
	public boolean skymeWarpMap = true;
	public boolean travelScrollHelper = true;
	public boolean compactTabList = false;
	public boolean dontResetCursor = true;
	public boolean hideMenuGlassPanes = true;
	public boolean showReforgeOverlay = true;
	public boolean reforgeFilter = true;
}
