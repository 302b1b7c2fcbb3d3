// Stand-in for the game's built-in render pipelines (game not available here): the pipelines and snippets the mod names; register() keeps added ones.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(null);
    public static final RenderPipeline.Snippet GUI_SNIPPET = new RenderPipeline.Snippet(null);
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = new RenderPipeline.Snippet(null);
    public static final RenderPipeline GUI = register(RenderPipeline.builder(GUI_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui")).build());
    public static final RenderPipeline GUI_TEXTURED = register(
            RenderPipeline.builder(GUI_TEXTURED_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).build());
    /**
     * These pipelines carry only a location. The game's pipelines also set shaders, vertex format
     * and blending through their snippets.
     */
    public static final RenderPipeline LINES = register(RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/lines")).build());
    public static final RenderPipeline DEBUG_QUADS = register(
            RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads")).build());

    public static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.add(pipeline);
        return pipeline;
    }
}
