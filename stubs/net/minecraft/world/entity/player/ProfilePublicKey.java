// Stand-in for Minecraft's ProfilePublicKey (game not available here): a player's chat signing public key with its expiry and Mojang signature.
package net.minecraft.world.entity.player;

import java.security.PublicKey;
import java.time.Instant;

public record ProfilePublicKey(Data data) {
    public record Data(Instant expiresAt, PublicKey key, byte[] keySignature) {
        public boolean hasExpired() {
            return expiresAt.isBefore(Instant.now());
        }
    }
}
