/*
 * Draws three fixed pieces of dungeon-map decoration into the GUI render state: a framed panel
 * with a cyan accent line around the map square, a small light square behind a player head, and a
 * dark, enlarged sprite behind a marker. The last two take the caller's pose stack as it stands,
 * so they land wherever the caller has already translated and rotated to. None of the methods
 * keeps state between calls.
 */
package dev.altevo.skyme.features.dungeonmap.map;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

final class SbaMapStyle {
    private static final int SBA_DEFAULT_OUTLINE = 0xFF000000;

    private SbaMapStyle() {}

    static void frame(GuiGraphicsExtractor context, int mapSize, int outerColor) {
        // The panel starts at -1,-1 and is mapSize + 2 wide, so it leaves a one-pixel border
        // around a map drawn from 0 to mapSize. Only the default black outline is swapped for
        // translucent cyan; any other colour is used as given.
        SkyMeUi.hudPanel(context, -1, -1, mapSize + 2, mapSize + 2, 0x80091519, outerColor == SBA_DEFAULT_OUTLINE ? 0x6055CDFC : outerColor);
        SkyMeUi.accentLine(context, 0, -1, mapSize, 0xFF55CDFC);
    }

    static void headRing(GuiGraphicsExtractor context, Matrix3x2fStack modelViewStack) {
        // The fill spans -1.5 to 1.5 on both axes around the current origin, a 3-unit square,
        // drawn under the live pose matrix.
        context.guiRenderState.addGuiElement(new DungeonMapFillRenderState(
                RenderPipelines.GUI,
                TextureSetup.noTexture(),
                modelViewStack,
                -1.5F, -1.5F, 1.5F, 1.5F,
                0xFFF0F4FA,
                context.scissorStack.peek()
        ));
    }

    static void markerOutline(GuiGraphicsExtractor context,
                              Matrix3x2fStack modelViewStack,
                              AbstractTexture herosHuds,
                              TextureAtlasSprite backgroundSprite) {
        // The 1.4 scale makes the -1..1 blit a 2.8-unit square; the pop restores the caller's
        // stack, and the blit keeps its own copy of the matrix taken before the pop.
        modelViewStack.pushMatrix();
        modelViewStack.scale(1.4F, 1.4F);
        // V1 is passed before V0, so the sprite is drawn vertically flipped, tinted mostly opaque
        // black.
        context.guiRenderState.addGuiElement(new BlitRenderState(
                RenderPipelines.GUI_TEXTURED,
                TextureSetup.singleTexture(herosHuds.getTextureView(), herosHuds.getSampler()),
                new Matrix3x2f(modelViewStack),
                -1, -1,
                1, 1,
                backgroundSprite.getU0(), backgroundSprite.getU1(), backgroundSprite.getV1(), backgroundSprite.getV0(),
                0xE0000000,
                context.scissorStack.peek()
        ));
        modelViewStack.popMatrix();
    }
}
