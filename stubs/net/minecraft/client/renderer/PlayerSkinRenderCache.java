// Stand-in for the game's player skin cache (game not available here): each profile shows the default skin; no skin server is asked.
package net.minecraft.client.renderer;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    public RenderInfo getOrDefault(ResolvableProfile profile) {
        GameProfile gameProfile = profile.partialProfile();
        return new RenderInfo(gameProfile, DefaultPlayerSkin.get(gameProfile.id() != null ? gameProfile.id() : new UUID(0L, 0L)));
    }

    public CompletableFuture<Optional<RenderInfo>> lookup(ResolvableProfile profile) {
        // The future is already complete when returned, so callers never wait. The game's lookup
        // finishes later, once the skin is loaded.
        return CompletableFuture.completedFuture(Optional.of(getOrDefault(profile)));
    }

    /** A profile with its skin. */
    public record RenderInfo(GameProfile gameProfile, PlayerSkin playerSkin) {
        public RenderType renderType() {
            return RenderTypes.translucentMovingBlock();
        }
    }
}
