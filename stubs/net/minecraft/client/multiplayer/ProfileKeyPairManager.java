// Stand-in for the game's chat signing keys (game not available here): no account is signed in, so there is no key pair.
package net.minecraft.client.multiplayer;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.ProfileKeyPair;

public class ProfileKeyPairManager {
    public CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
