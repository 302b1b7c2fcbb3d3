// Stand-in for the game's depth layering (game not available here): the layerings the mod names; nothing is drawn.
package net.minecraft.client.renderer.rendertype;

public class LayeringTransform {
    public static final LayeringTransform NO_LAYERING = new LayeringTransform();
    public static final LayeringTransform VIEW_OFFSET_Z_LAYERING = new LayeringTransform();
}
