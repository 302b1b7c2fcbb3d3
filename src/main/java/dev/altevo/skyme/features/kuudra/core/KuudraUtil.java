package dev.altevo.skyme.features.kuudra.core;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.KuudraConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Shared Kuudra feature primitives: live config access, Skyblock scoping, and safe per-feature execution. */
public final class KuudraUtil {
    /**
     * A concurrent set keeps the log-once rule when features fail on different threads.
     */
    private static final Set<String> FAILED_ONCE = ConcurrentHashMap.newKeySet();

    private KuudraUtil() {
    }

    public static KuudraConfig config() {
        return SkyMeConfigManager.get().kuudra;
    }

    public static boolean isInKuudra() {
        return SkyblockState.skyblockFeaturesActive()
            && SkyblockState.isOnSkyblock()
            && SkyblockState.mode().equals("kuudra");
    }

    public static boolean isOnSkyblock() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock();
    }

    /** Runs an action, swallowing its exceptions and logging only the first one per feature name. */
    public static void safe(final String feature, final Runnable action) {
        // Only Exceptions are swallowed; Errors still propagate. Each feature name logs at most
        // once for the life of the process, since nothing clears FAILED_ONCE.
        try {
            action.run();
        } catch (final Exception e) {
            if (FAILED_ONCE.add(feature)) {
                SkyMe.LOGGER.error("[SkyMe] Kuudra feature '{}' threw an exception (further errors are not logged)", feature, e);
            }
        }
    }
}
