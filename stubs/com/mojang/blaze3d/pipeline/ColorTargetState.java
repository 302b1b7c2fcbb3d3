// Stand-in for the game's ColorTargetState (game not available here): a pipeline's colour output with its blend mode.
package com.mojang.blaze3d.pipeline;

public class ColorTargetState {
    private final BlendFunction blendFunction;

    public ColorTargetState(BlendFunction blendFunction) {
        this.blendFunction = blendFunction;
    }

    public BlendFunction blendFunction() {
        return blendFunction;
    }
}
