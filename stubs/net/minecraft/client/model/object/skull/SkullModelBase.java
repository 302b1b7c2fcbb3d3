// Stand-in for the game's skull model (game not available here): posed by its animation position.
package net.minecraft.client.model.object.skull;

import net.minecraft.client.model.Model;

public abstract class SkullModelBase extends Model<SkullModelBase.State> {
    /** How a skull is posed. */
    public static class State {
        public float animationPos;
        public float yRot;
        public float xRot;
    }
}
