// Stand-in for the game's built-in render types (game not available here): the ones the mod names.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public class RenderTypes {
    private static final RenderType LINES = RenderType.create("lines", RenderSetup.builder(RenderPipelines.LINES).createRenderSetup());
    private static final RenderType DEBUG_FILLED_BOX = RenderType.create("debug_filled_box",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup());
    /**
     * Uses the debug quads pipeline in this stub, while the game's translucent moving block type
     * has its own translucent pipeline.
     */
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = RenderType.create("translucent_moving_block",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup());

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugFilledBox() {
        return DEBUG_FILLED_BOX;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    /**
     * The texture argument is ignored and each call builds a new type here, while the game's type
     * samples the given texture.
     */
    public static RenderType blockScreenEffect(Identifier texture) {
        return RenderType.create("block_screen_effect", RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());
    }
}
