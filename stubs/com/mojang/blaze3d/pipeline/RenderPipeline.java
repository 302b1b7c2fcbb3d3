// Stand-in for the game's render pipeline (game not available here): a named set of shaders and states; keeps its location.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class RenderPipeline {
    private final @Nullable Identifier location;

    RenderPipeline(@Nullable Identifier location) {
        this.location = location;
    }

    public @Nullable Identifier getLocation() {
        return location;
    }

    /**
     * Keeps only the last non-null snippet location, as the loop overwrites it; the game's builder
     * takes every setting a snippet holds.
     */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            if (snippet.location != null) builder.location = snippet.location;
        }
        return builder;
    }

    /** A reusable part of pipelines. */
    public static final class Snippet {
        private final @Nullable Identifier location;

        public Snippet(@Nullable Identifier location) {
            this.location = location;
        }
    }

    public static final class Builder {
        private @Nullable Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /**
         * This and the other with... methods except withLocation ignore their argument, unlike the
         * game's builder.
         */
        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public Builder withBindGroupLayout(Object layout) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location);
        }

        public Snippet buildSnippet() {
            return new Snippet(location);
        }
    }
}
