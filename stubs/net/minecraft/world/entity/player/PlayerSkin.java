// Stand-in for Minecraft's PlayerSkin (game not available here): a player's body, cape and elytra textures, model and whether they are signed.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
}
