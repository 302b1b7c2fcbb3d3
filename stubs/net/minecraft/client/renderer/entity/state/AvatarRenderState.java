// Stand-in for the game's player-like render state (game not available here): the entity id, skin and cape state of a frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import org.jspecify.annotations.Nullable;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public @Nullable PlayerSkin skin;
    public boolean showCape;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public @Nullable Component scoreText;
}
