// Stand-in for the game's default skins (game not available here): the skin a player shows without one of their own.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class DefaultPlayerSkin {
    private static final Identifier DEFAULT_TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public static Identifier getDefaultTexture() {
        return DEFAULT_TEXTURE;
    }

    /** Steve: the wide model with the default texture, no cape or elytra. */
    public static PlayerSkin get(UUID id) {
        // Always the same skin here, while the game picks one of several default skins from the
        // UUID.
        ClientAsset.Texture body = new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/wide/steve"), DEFAULT_TEXTURE);
        return new PlayerSkin(body, null, null, PlayerModelType.WIDE, true);
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.id());
    }
}
