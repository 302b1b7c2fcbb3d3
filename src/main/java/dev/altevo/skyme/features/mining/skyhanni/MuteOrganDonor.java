/*
 * A CorpseSightings listener sets allFound when a sighting reports every corpse found. muted
 * combines that flag with the config switch, and a world change clears the flag for the next
 * mineshaft.
 */
package dev.altevo.skyme.features.mining.skyhanni;

/**
 * Once every corpse of the mineshaft has been found, the corpse-finding ("organ donor") alert
 * sound has nothing left to point at: it is muted for the rest of the mineshaft.
 */
public final class MuteOrganDonor {
    private static boolean allFound = false;

    private MuteOrganDonor() {}

    static void init() {
        CorpseSightings.onFound((type, location, all) -> {
            if (all) allFound = true;
        });
    }

    static void onWorldChange() {
        allFound = false;
    }

    /** Whether corpse alert sounds are muted now. */
    public static boolean muted() {
        return allFound && ShMining.config().organDonorMuteWhenAllFound;
    }
}
