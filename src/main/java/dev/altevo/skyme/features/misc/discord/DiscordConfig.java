/*
 * Holds the Discord presence settings as public fields that the options screen edits in place; the
 * application id is kept as text and parsed to a number only on demand.
 */
package dev.altevo.skyme.features.misc.discord;

public class DiscordConfig {


    public boolean enabled = true;


    public DiscordStatus details = DiscordStatus.LOCATION;


    public DiscordStatus state = DiscordStatus.AUTO_STATUS;


    public DiscordStatus autoMode = DiscordStatus.NONE;


    public String customDetails = "";

    public String customState = "";


    public String applicationId = "";


    public long customApplicationId() {
        return DiscordAssets.parseApplicationId(applicationId);
    }
}
