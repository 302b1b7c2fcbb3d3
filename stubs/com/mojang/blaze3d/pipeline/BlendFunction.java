// Stand-in for the game's BlendFunction (game not available here): the blend modes pipelines use; nothing is blended.
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
    public static final BlendFunction LIGHTNING = new BlendFunction();
    public static final BlendFunction TRANSLUCENT = new BlendFunction();
}
