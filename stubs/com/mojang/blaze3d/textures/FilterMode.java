// Stand-in for the game's FilterMode (game not available here): texture filtering modes.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR;
}
