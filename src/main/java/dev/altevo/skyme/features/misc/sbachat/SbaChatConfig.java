package dev.altevo.skyme.features.misc.sbachat;

/** The toggles of the SkyblockAddons chat features ({@link SbaChat} and {@link PlayerSymbols}) */
public class SbaChatConfig {

	/** Hide chat messages of teleporting using telepads */
	public boolean disableTeleportPadMessages = true;
	/** Hide the Mort NPC messages */
	public boolean disableMortMessages = true;
	/** Hide boss messages */
	public boolean disableBossMessages = true;
	/** The player names in chat annotated with the tab list symbols */
	public boolean playerSymbolsInChat = true;
	/** Show the profile type symbol */
	public boolean showProfileType = true;
	/** Show the nether faction symbol */
	public boolean showNetherFaction = true;
	/** Hide True Defense from the action bar */
	public boolean hideTrueDefense = true;
}
