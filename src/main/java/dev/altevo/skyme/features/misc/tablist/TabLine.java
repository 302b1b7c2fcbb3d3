/*
 * Holds one draw-ready tab-list line and measures it with the client font; vanillaIndex points
 * into the PlayerInfo list carried by TabListParser.RenderColumns.
 */
package dev.altevo.skyme.features.misc.tablist;

import net.minecraft.client.Minecraft;

/**
 * One line of the compact tab list: its formatted text, its kind and, for players, the index of
 * its entry in the vanilla player list (-1 when there is none).
 */
public record TabLine(String text, TabStringType type, int vanillaIndex) {

    /**
     * Width in pixels as drawn; player lines carry the 10 px face indent.
     */
    public int getWidth() {
        int width = Minecraft.getInstance().font.width(text);
        // For example, a player line whose text measures 60 px reports 70.
        return type == TabStringType.PLAYER ? width + 10 : width;
    }
}
