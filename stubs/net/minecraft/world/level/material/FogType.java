// Stand-in for Minecraft's FogType (game not available here): the fog the camera is in.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, ATMOSPHERIC, NONE
}
