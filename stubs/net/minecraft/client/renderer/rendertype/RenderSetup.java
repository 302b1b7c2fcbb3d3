// Stand-in for the game's render setup (game not available here): a pipeline with its layering.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderSetup {
    private final RenderPipeline pipeline;
    private final LayeringTransform layeringTransform;

    private RenderSetup(RenderPipeline pipeline, LayeringTransform layeringTransform) {
        this.pipeline = pipeline;
        this.layeringTransform = layeringTransform;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder setLayeringTransform(LayeringTransform layeringTransform) {
            this.layeringTransform = layeringTransform;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, layeringTransform);
        }
    }
}
