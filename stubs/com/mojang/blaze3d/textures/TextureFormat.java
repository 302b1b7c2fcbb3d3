// Stand-in for the game's texture formats (game not available here): the pixel formats textures are made with; nothing is on a GPU.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8,
    RED8,
    DEPTH32
}
