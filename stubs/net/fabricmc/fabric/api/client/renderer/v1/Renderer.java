// Stand-in for Fabric API's renderer (library not available here): hands out block renderers and quad emitters that draw nothing, as nothing renders here.
package net.fabricmc.fabric.api.client.renderer.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.fabric.api.client.renderer.v1.render.AltModelBlockRenderer;
import net.minecraft.client.color.block.BlockColors;

public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    /**
     * Always gives back this one fixed instance, whereas Fabric API returns whichever renderer
     * implementation is active.
     */
    public static Renderer get() {
        return INSTANCE;
    }

    public AltModelBlockRenderer altModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        return new AltModelBlockRenderer(ambientOcclusion, cull, blockColors);
    }

    /** An emitter that hands each quad to {@code output}. */
    public QuadEmitter quadEmitter(Consumer<QuadView> output) {
        return new QuadEmitter(output);
    }
}
