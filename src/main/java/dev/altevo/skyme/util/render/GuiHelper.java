/*
 * Static helpers that add GUI draw calls for screens. One draws a player face, looked up by UUID
 * in the current connection's player list. The other draws a tinted sprite over a box. Neither
 * keeps state: each call only reads the client and adds to the given extractor.
 */
package dev.altevo.skyme.util.render;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;

/** Small drawing helpers for screens. */
public final class GuiHelper {
    private GuiHelper() {
    }

    /**
     * A player's face, {@code size} pixels square: the skin of the tab-list entry with that UUID,
     * or the default skin when the player is not in the list.
     */
    public static void playerHead(GuiGraphicsExtractor graphics, int x, int y, int size, UUID player) {
        // Without a connection there is no player list to search, so the face falls back to the
        // default skin.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(player);
        if (info != null) {
            // A listed player is drawn with the skin their player-list entry carries.
            PlayerFaceExtractor.extractRenderState(graphics, info.getSkin(), x, y, size);
        } else {
            PlayerFaceExtractor.extractRenderState(graphics, DefaultPlayerSkin.getDefaultTexture(), x, y, size, true, false, -1);
        }
    }

    /** A (nine-slice) GUI sprite stretched over the box and tinted with the ARGB colour; nothing for an empty box. */
    public static void nineSliceColored(GuiGraphicsExtractor graphics, Identifier sprite, int x, int y, int width, int height,
                                        int argb) {
        // A zero or negative width or height returns before any sprite call is made.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The ARGB value is passed as the tint, so 0xFFFFFFFF leaves the sprite's own colours.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, width, height, argb);
    }
}
