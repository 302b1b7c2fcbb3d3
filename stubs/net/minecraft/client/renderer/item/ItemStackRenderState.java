// Stand-in for the game's item render state (game not available here): the item model resolved for a stack; submitting draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private boolean empty = true;
    private boolean usesBlockLight;

    public void clear() {
        empty = true;
        usesBlockLight = false;
    }

    void set(ItemDisplayContext context, boolean usesBlockLight) {
        this.displayContext = context;
        this.empty = false;
        this.usesBlockLight = usesBlockLight;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    /** The model's bounds: a whole block. */
    public AABB getModelBoundingBox() {
        return new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
    }
}
