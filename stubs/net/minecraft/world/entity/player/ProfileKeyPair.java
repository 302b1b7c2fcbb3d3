// Stand-in for Minecraft's ProfileKeyPair (game not available here): a player's chat signing key pair.
package net.minecraft.world.entity.player;

import java.security.PrivateKey;
import java.time.Instant;

public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey, Instant refreshedAfter) {
}
