// Stand-in for Minecraft's SectionPos (game not available here): converts block coordinates to 16-block section coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }
}
