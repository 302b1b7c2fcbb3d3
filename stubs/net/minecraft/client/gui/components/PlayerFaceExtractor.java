// Stand-in for the game's player face drawing (game not available here): would draw a skin's face; draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerFaceExtractor {
    /**
     * Draws nothing here, unlike the game, which draws the skin's face.
     */
    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier skinTexture, int x, int y, int size, boolean drawHat,
            boolean upsideDown, int color) {
    }
}
