// Stand-in for Minecraft's Fluids (game not available here): the fluid types.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", 0.0F);
    public static final Fluid WATER = new Fluid("water", 8.0F / 9.0F);
    /**
     * One state only; Minecraft's flowing fluids have eight levels.
     */
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", 0.5F);
    public static final Fluid LAVA = new Fluid("lava", 8.0F / 9.0F);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", 0.5F);

    private Fluids() {
    }
}
