// Stand-in for the game's enderman render state (game not available here): whether the enderman is creepy (angry).
package net.minecraft.client.renderer.entity.state;

public class EndermanRenderState extends HumanoidRenderState {
    public boolean isCreepy;
}
