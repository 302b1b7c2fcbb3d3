// Stand-in for the game's skin manager (game not available here): no skin server is asked, so every profile shows its default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    /**
     * No skin textures are fetched here, unlike the game's lookup.
     */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile);
        return () -> skin;
    }
}
