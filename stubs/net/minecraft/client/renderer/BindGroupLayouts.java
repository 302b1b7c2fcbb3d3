// Stand-in for the game's shader binding layouts (game not available here): the layout the mod names; nothing is bound.
package net.minecraft.client.renderer;

public class BindGroupLayouts {
    public static final Object MATRICES_PROJECTION = new Object();
}
