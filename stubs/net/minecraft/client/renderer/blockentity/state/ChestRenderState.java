// Stand-in for the game's chest render state (game not available here): which kind of chest a chest block entity is drawn as.
package net.minecraft.client.renderer.blockentity.state;

public class ChestRenderState extends BlockEntityRenderState {
    public ChestMaterialType material = ChestMaterialType.REGULAR;

    /** The chest kinds, each with its own sprite. */
    public enum ChestMaterialType {
        REGULAR, TRAPPED, CHRISTMAS, ENDER_CHEST
    }
}
