/*
 * Holds shared constants and a common-side initializer whose only work is logging a single line.
 */
package dev.altevo.skyme.features.waypointer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common initializer stub. The client-side runtime lives in {@link WaypointerClient}.
 */
public class Waypointer implements ModInitializer {

    public static final String MOD_ID = "waypointer";
    public static final String CONFIG_DIR = "skyme/waypoints";
    public static final String UPSTREAM_VERSION = "1.13.0";
    /**
     * The logger is named after MOD_ID, so its output is tagged "waypointer".
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Nothing else runs here; any client-side setup happens elsewhere.
        LOGGER.info("Waypointer loading (common init)");
    }
}
