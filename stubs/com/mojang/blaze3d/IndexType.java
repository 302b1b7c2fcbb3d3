// Stand-in for the game's IndexType (game not available here): the index sizes of index buffers.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT, INT;
}
