/*
 * Holds the arrow warning switches with their defaults, and copies the in-dungeon switch from a
 * Skyblocker JSON export.
 */
package dev.altevo.skyme.features.misc.quiver;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;

public class ArrowWarningsConfig {
    public boolean enabled = true;
    public boolean lowArrows = true;
    public int lowArrowsAmount = 100;
    public boolean outOfArrows = true;
    public boolean countInventory = true;
    public boolean inDungeons = true;
    public boolean afterRunReminder = true;
    public boolean title = true;
    public boolean chatMessage = true;
    public boolean sound = true;
    public boolean hideHypixelLines = true;

    /**
     * Reads general.quiverWarning.enableQuiverWarningInDungeons and passes the current value as
     * the default.
     */
    public void importFromSkyblocker(JsonObject root) {
        inDungeons = HelpersJson.bool(HelpersJson.object(HelpersJson.object(root, "general"), "quiverWarning"),
                "enableQuiverWarningInDungeons", inDungeons);
    }
}
