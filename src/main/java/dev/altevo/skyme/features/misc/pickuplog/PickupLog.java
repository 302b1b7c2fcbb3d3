package dev.altevo.skyme.features.misc.pickuplog;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.SbaPositions;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Feature facade: registers the Item Pickup Log plus Health Updates, and owns the import of the
 * SkyblockAddons settings.
 */
public final class PickupLog {

  private PickupLog() {
  }

  public static PickupLogConfig config() {
    return SkyMeConfigManager.get().misc.pickupLog;
  }

  /** Registers both sub-features' listeners and HUD elements. */
  public static void init() {
    ItemPickupLog.init();
    HealthUpdates.init();
  }

  /**
   * Seeds SkyMe from SkyblockAddons settings. No-ops when the features or a sub-section are
   * missing; a failure is logged as a warning.
   */
  public static void importFromOriginals(Path configDir) {
    try {
      JsonObject features = SbaPositions.readFeatures(configDir);
      if (features == null) {
        return;
      }
      PickupLogConfig config = config();
      Minecraft client = Minecraft.getInstance();

      JsonObject itemPickupLog = SbaPositions.feature(features, "ITEM_PICKUP_LOG");
      if (itemPickupLog != null) {
        config.itemPickupLog = SbaPositions.enabled(itemPickupLog, config.itemPickupLog);
        config.renderItemOnLog = SbaPositions.booleanSetting(itemPickupLog,
            "RENDER_ITEM_ON_LOG", config.renderItemOnLog);
        boolean item = config.renderItemOnLog;
        int heightSpacer = item ? 6 : 1;
        // These must match Hud.width and Hud.height (WIDTH_SAMPLE, heightSpacer, PREVIEW_LINES),
        // or the imported box differs from the drawn one.
        int previewWidth = client.font.width("+ 1x Forceful Ember Chestplate")
            + (item ? (16 + 2) : 0);
        int previewHeight = (3
            * (client.font.lineHeight + heightSpacer));
        SkyMeConfig.HudPosition before = SkyMeConfigManager.get().hud.get(ItemPickupLog.HUD_ID);
        SbaPositions.importPosition(itemPickupLog, ItemPickupLog.HUD_ID, previewWidth, previewHeight,
            false);
        SkyMeConfig.HudPosition after = SkyMeConfigManager.get().hud.get(ItemPickupLog.HUD_ID);
        // Reference comparison. When importPosition leaves the entry untouched, neither the shift
        // nor the anchor is applied.
        if (after != null && after != before) {
          if (item) {
            // Shift the imported position to account for the item icon layout.
            int scalePx = client.getWindow().getGuiScaledWidth();
            int scalePy = client.getWindow().getGuiScaledHeight();
            // Integer division: spacer 6 gives 3 per line times 3 lines, so 9. Offsets are scaled
            // by after.scale over the screen size, e.g. scale 1 on a 480 wide screen adds 9 / 480
            // to x.
            float dy = (heightSpacer / 2) * 3;
            after = new SkyMeConfig.HudPosition(
                after.x + 9.0F * after.scale / scalePx,
                after.y + dy * after.scale / scalePy,
                after.scale);
            SkyMeConfigManager.get().hud.put(ItemPickupLog.HUD_ID, after);
          }
          // The committed panel's stack direction (see ItemPickupLog#growsDownwards).
          config.importedAnchorOnTop = SbaPositions.anchorOnTop(itemPickupLog);
          // Recorded after any shift, so growsDownwards keeps the imported direction only until
          // the panel is moved.
          config.importedX = after.x;
          config.importedY = after.y;
        }
      }

      JsonObject healthUpdates = SbaPositions.feature(features, "HEALTH_UPDATES");
      if (healthUpdates != null) {
        config.healthUpdates = SbaPositions.enabled(healthUpdates, config.healthUpdates);
        config.healthUpdatesXAlignment = SbaPositions.booleanSetting(healthUpdates,
            "X_ALLIGNMENT", config.healthUpdatesXAlignment);
        config.hideHealthUpdatesOnRift = SbaPositions.booleanSetting(healthUpdates,
            "HIDE_HEALTH_UPDATES_ON_RIFT", config.hideHealthUpdatesOnRift);
        // Preview sized as the width of "+123" and 7 px high
        SbaPositions.importPosition(healthUpdates, "misc_health_updates", client.font.width("+123"), 7,
            config.healthUpdatesXAlignment);
      }
    } catch (Exception e) {
      // Fields assigned before a failure stay changed, since the import is not rolled back.
      SkyMe.LOGGER.warn(
          "[SkyMe] Could not import the SkyblockAddons Item Pickup Log / Health Change Number settings",
          e);
    }
  }
}
