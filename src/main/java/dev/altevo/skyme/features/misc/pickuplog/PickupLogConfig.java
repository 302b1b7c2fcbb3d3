package dev.altevo.skyme.features.misc.pickuplog;

import org.jspecify.annotations.Nullable;

/** Item Pickup Log and Health Updates settings. */
public class PickupLogConfig {

  public boolean itemPickupLog = true;
  public boolean renderItemOnLog = true;
  public boolean healthUpdates = true;
  public boolean healthUpdatesXAlignment = true;
  public boolean hideHealthUpdatesOnRift = false;
  /**
   * The imported panel's stack direction (see ItemPickupLog#growsDownwards), or null when never
   * imported. Seeded by PickupLog#importFromOriginals and only used while the HUD position still
   * equals {@link #importedX}/{@link #importedY}.
   */
  public @Nullable Boolean importedAnchorOnTop = null;
  /**
   * -1 is unused by the code; these are only compared while importedAnchorOnTop is non-null, which
   * is set together with them.
   */
  public float importedX = -1f;
  public float importedY = -1f;
}
