package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;

/**
 * Decides whether Enderman teleportation should be hidden when the user opts in.
 */
public final class EndermanTeleportHider {

    private EndermanTeleportHider() {
    }

    /** True when the user has opted to hide Enderman teleportation. Gated on {@link Combat#active()}. */
    public static boolean shouldCancel() {
        // The config is read only once Combat is active.
        return Combat.active() && Combat.config().mobs.endermanTeleportationHider;
    }
}
