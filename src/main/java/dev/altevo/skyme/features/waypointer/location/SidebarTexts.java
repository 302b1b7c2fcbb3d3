/*
 * Joins SkyblockState's scoreboard lines with newlines into one string for the sidebar refiners.
 * It returns empty text when no world is loaded.
 */
package dev.altevo.skyme.features.waypointer.location;

import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;

/** The sidebar as one block of text, formatting removed, lines top to bottom joined by newlines. */
public final class SidebarTexts {
    private SidebarTexts() {}

    public static String collectColorStripped(Minecraft client) {
        if (client == null || client.level == null) return "";
        return String.join("\n", SkyblockState.scoreboard());
    }
}
