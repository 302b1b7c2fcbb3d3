// Stand-in for the game's enderman renderer (game not available here): the enderman texture; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.EnderMan;

public class EndermanRenderer extends LivingEntityRenderer<EnderMan, EndermanRenderState, Object> {
    private static final Identifier ENDERMAN_LOCATION = Identifier.withDefaultNamespace("textures/entity/enderman/enderman.png");

    @Override
    public EndermanRenderState createRenderState() {
        return new EndermanRenderState();
    }

    public Identifier getTextureLocation(EndermanRenderState state) {
        return ENDERMAN_LOCATION;
    }
}
