package dev.altevo.skyme.features.waypointer;

import dev.altevo.skyme.config.SkyMeConfigManager;

/**
 * Internal launcher for the embedded Waypointer runtime.
 *
 * <p>Boots from the SkyMe entrypoint when the waypoints feature is enabled.
 */
public final class SkyMeWaypoints {

  private static boolean running;

  private SkyMeWaypoints() {}

  /** Boot the embedded waypoint runtime when the feature is enabled. */
  public static void init() {
    // The setting is read only here, so changing it later neither starts nor stops the runtime.
    if (!SkyMeConfigManager.get().waypoints.enabled) {
      return;
    }
    new WaypointerClient().onInitializeClient();
    // Set only after client init returns, so a throwing init leaves running false.
    running = true;
  }

  /** Whether the embedded runtime booted this session. */
  public static boolean running() {
    return running;
  }
}
