// Stand-in for Minecraft's DimensionType (game not available here): a dimension's settings; only the kind of sky is named.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public enum Skybox { NONE, OVERWORLD, END }
}
