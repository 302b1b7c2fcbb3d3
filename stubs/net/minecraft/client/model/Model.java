// Stand-in for the game's model (game not available here): a model posed from a render state; draws nothing.
package net.minecraft.client.model;

public abstract class Model<S> {
    /**
     * Does nothing in this stub; the game resets the model's pose here.
     */
    public void setupAnim(S state) {
    }
}
