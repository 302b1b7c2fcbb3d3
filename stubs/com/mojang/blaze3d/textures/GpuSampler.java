// Stand-in for the game's texture sampler (game not available here): how a texture would be sampled; nothing is drawn.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
