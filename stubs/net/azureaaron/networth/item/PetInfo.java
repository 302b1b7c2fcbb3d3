// Stand-in for the networth library (library not available here): the pet fields the pet calculator takes.
package net.azureaaron.networth.item;

import java.util.Optional;

public record PetInfo(String type, double exp, String tier, int candyUsed, Optional<String> heldItem, Optional<String> skin) {
}
