// Stand-in for the game's item render state (game not available here): the item model resolved for a stack; submitting draws nothing.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private boolean empty = true;
    private boolean usesBlockLight;
    private @Nullable Identifier modelIdentifier;

    public void clear() {
        empty = true;
        modelIdentifier = null;
        usesBlockLight = false;
    }

    void set(ItemDisplayContext context, @Nullable Identifier modelIdentifier, boolean usesBlockLight) {
        this.displayContext = context;
        this.modelIdentifier = modelIdentifier;
        this.empty = false;
        this.usesBlockLight = usesBlockLight;
    }

    /** The item model the state was resolved with. */
    public @Nullable Identifier modelIdentifier() {
        return modelIdentifier;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean usesBlockLight() {
        return usesBlockLight;
    }

    /** The model's bounds: a whole block. */
    public AABB getModelBoundingBox() {
        // A fixed whole block here, while the game takes the bounds from the model.
        return new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }

    /**
     * Empty, so nothing is drawn.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
    }
}
