/*
 * Registers the fishing and Crimson Isle features and, once per install, copies matching SkyHanni
 * settings into this mod's config. init starts each feature's own setup, then adds an end-of-tick
 * listener that waits until a level and player exist, runs the import, and records in the saved
 * config that it happened so later launches skip it. importFromSkyHanni reads the SkyHanni JSON
 * and assigns each option, passing the current value as the reader's default. It also stores HUD
 * positions converted with SkyHanni's global scale.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.nether.MatriarchHelper;
import dev.altevo.skyme.features.crimson.nether.SackNpcHelpers;
import dev.altevo.skyme.features.crimson.nether.VanquisherWaypointShare;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.GeyserFishing;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.GoldenFishTimer;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.OdgerWaypoint;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishTooltips;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Fishing and Crimson Isle SkyHanni QoL wiring: seeds every fishing/Crimson option from the
 * SkyHanni config once, and registers the fishing and Crimson Isle features (Geyser, Golden Fish /
 * Odger, wormhole finder, barn & winter-island timers, fished-item name, Trophy Fishing tooltips).
 */
public final class ShFishingCrimson {

  /**
   * In-memory guard so the tick listener does its work on the first in-world tick only; it is
   * separate from the persisted importedFromSkyHanni flag and resets each launch.
   */
  private static boolean importChecked = false;

  private ShFishingCrimson() {}

  public static void init() {
    ShFishingApi.init();
    CompactDoubleHook.init();
    HotspotRadar.init();
    WormholeFinder.init();
    BarnFishingTimer.init();
    FishedItemName.init();
    TrophyFishTooltips.init();
    OdgerWaypoint.init();
    GeyserFishing.init();
    GoldenFishTimer.init();
    SackNpcHelpers.init();
    MatriarchHelper.init();
    VanquisherWaypointShare.init();
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          // Until both a level and a player exist the listener returns without setting the guard,
          // so it keeps retrying every tick.
          if (importChecked || client.level == null || client.player == null) {
            return;
          }
          // Set before the persisted check so that, even when the import was done on an earlier
          // launch, this listener stops checking for the rest of the session.
          importChecked = true;
          ShFishingCrimsonConfig sh = SkyMeConfigManager.get().shFishingCrimson;
          if (sh.importedFromSkyHanni) {
            return;
          }
          // importFromSkyHanni catches its own exceptions and returns quietly when no SkyHanni
          // config is read, so the flag below is still set and saved; a failed or absent import is
          // not retried later.
          importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
          sh.importedFromSkyHanni = true;
          // Persists the flag together with every value the import assigned.
          SkyMeConfigManager.save();
        });
  }

  /**
   * The whole body sits in one try block: if a step throws, the warning is logged but fields
   * assigned before that step keep their imported values, so an import can be partial.
   */
  public static void importFromSkyHanni(Path configDir) {
    try {
      JsonObject root = MiscSkyHanniConfig.read(configDir);
      if (root == null) {
        return;
      }
      ShFishingCrimsonConfig sh = SkyMeConfigManager.get().shFishingCrimson;
      // The global scale is applied only when converting HUD positions in importPosition.
      float scale = MiscSkyHanniConfig.globalScale(root);
      JsonObject fishing = MiscSkyHanniConfig.object(root, "fishing");

      String doubleHook = MiscSkyHanniConfig.string(fishing, "compactDoubleHookPosition");
      if (doubleHook != null) {
        try {
          // Upper-cased with Locale.ROOT so the match does not depend on the user's locale; a
          // value naming no constant throws IllegalArgumentException and leaves the field as it
          // was.
          sh.compactDoubleHookPosition =
              ShFishingCrimsonConfig.DoubleHookPosition.valueOf(doubleHook.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
          // Unsupported value left unchanged.
        }
      }
      sh.guessHotspotRadarPathFind =
          MiscSkyHanniConfig.bool(fishing, "guessHotspotRadarPathFind", sh.guessHotspotRadarPathFind);

      JsonObject geyser = MiscSkyHanniConfig.object(fishing, "trophyFishing", "geyserOptions");
      // parseChroma returns the current colour when the string is missing or does not have five
      // numeric fields.
      sh.geyser.boxColor = ShRender.parseChroma(MiscSkyHanniConfig.string(geyser, "boxColor"), sh.geyser.boxColor);
      sh.geyser.onlyWithRod = MiscSkyHanniConfig.bool(geyser, "onlyWithRod", sh.geyser.onlyWithRod);

      JsonObject golden = MiscSkyHanniConfig.object(fishing, "trophyFishing", "goldenFishTimer");
      String design = MiscSkyHanniConfig.string(golden, "displayDesign");
      if (design != null) {
        try {
          // Unlike the double-hook value, this string is matched as-is, so it must equal an enum
          // constant's name exactly, including case.
          sh.goldenFishTimer.displayDesign = ShFishingCrimsonConfig.GoldenFishDesign.valueOf(design);
        } catch (IllegalArgumentException ignored) {
          // Unsupported value left unchanged.
        }
      }
      sh.goldenFishTimer.nametag = MiscSkyHanniConfig.bool(golden, "nametag", sh.goldenFishTimer.nametag);
      sh.goldenFishTimer.highlight = MiscSkyHanniConfig.bool(golden, "highlight", sh.goldenFishTimer.highlight);
      sh.goldenFishTimer.throwRodWarning =
          MiscSkyHanniConfig.bool(golden, "throwRodWarning", sh.goldenFishTimer.throwRodWarning);
      sh.goldenFishTimer.throwRodWarningTime =
          MiscSkyHanniConfig.integer(golden, "throwRodWarningTime", sh.goldenFishTimer.throwRodWarningTime);
      // When the golden fish timer has no position object, importPosition does nothing and the
      // existing HUD entry stays.
      importPosition("sh_golden_fish_timer", MiscSkyHanniConfig.object(golden, "position"), scale);

      JsonObject wormhole = MiscSkyHanniConfig.object(fishing, "wormholeFinder");
      sh.wormholeFinder.departureAlert =
          MiscSkyHanniConfig.bool(wormhole, "departureAlert", sh.wormholeFinder.departureAlert);

      JsonObject barn = MiscSkyHanniConfig.object(fishing, "barnTimer");
      sh.barnTimer.crystalHollows = MiscSkyHanniConfig.bool(barn, "crystalHollows", sh.barnTimer.crystalHollows);
      sh.barnTimer.crimsonIsle = MiscSkyHanniConfig.bool(barn, "crimsonIsle", sh.barnTimer.crimsonIsle);
      sh.barnTimer.warnPersonalCap = MiscSkyHanniConfig.bool(barn, "warnPersonalCap", sh.barnTimer.warnPersonalCap);
      sh.barnTimer.warnGlobalCap = MiscSkyHanniConfig.bool(barn, "warnGlobalCap", sh.barnTimer.warnGlobalCap);
      sh.barnTimer.timeAlert = MiscSkyHanniConfig.bool(barn, "timeAlert", sh.barnTimer.timeAlert);
      sh.barnTimer.alertTime = MiscSkyHanniConfig.integer(barn, "alertTime", sh.barnTimer.alertTime);
      sh.barnTimer.winterIsland = MiscSkyHanniConfig.bool(barn, "winterIsland", sh.barnTimer.winterIsland);
      sh.barnTimer.forStranded = MiscSkyHanniConfig.bool(barn, "forStranded", sh.barnTimer.forStranded);
      importPosition("sh_barn_fishing_timer", MiscSkyHanniConfig.object(barn, "pos"), scale);

      JsonObject fished = MiscSkyHanniConfig.object(fishing, "fishedItemName");
      sh.fishedItemName.showBaits = MiscSkyHanniConfig.bool(fished, "showBaits", sh.fishedItemName.showBaits);

      // SkyHanni's matriarchHelper/vanquisherShare sub-configs live under `crimsonIsle`.
      JsonObject matriarch = MiscSkyHanniConfig.object(root, "crimsonIsle", "matriarchHelper");
      sh.matriarch.highlight = MiscSkyHanniConfig.bool(matriarch, "highlight", sh.matriarch.highlight);
      sh.matriarch.highlightColor =
          ShRender.parseChroma(MiscSkyHanniConfig.string(matriarch, "highlightColor"), sh.matriarch.highlightColor);
      sh.matriarch.line = MiscSkyHanniConfig.bool(matriarch, "line", sh.matriarch.line);
      sh.matriarch.simpleLine = MiscSkyHanniConfig.bool(matriarch, "simpleLine", sh.matriarch.simpleLine);
      sh.matriarch.useShortestDistance =
          MiscSkyHanniConfig.bool(matriarch, "useShortestDistance", sh.matriarch.useShortestDistance);
      sh.matriarch.lineColor =
          ShRender.parseChroma(MiscSkyHanniConfig.string(matriarch, "lineColor"), sh.matriarch.lineColor);

      JsonObject vanquisher = MiscSkyHanniConfig.object(root, "crimsonIsle", "vanquisherShare");
      sh.vanquisher.readGlobalChat =
          MiscSkyHanniConfig.bool(vanquisher, "readGlobalChat", sh.vanquisher.readGlobalChat);
      // The share key is not stored in sh but handed to VanquisherWaypointShare; -1 is passed when
      // keybindSharing is missing.
      VanquisherWaypointShare.importShareKey(
          MiscSkyHanniConfig.integer(vanquisher, "keybindSharing", -1));

      // Reached only when every step above ran without throwing.
      SkyMe.LOGGER.info("[SkyMe] Imported SkyHanni Fishing / Crimson Isle settings");
    } catch (Exception e) {
      SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni Fishing / Crimson Isle settings", e);
    }
  }

  /**
   * Replaces the HUD map entry under key with the converted position; a null position leaves any
   * existing entry untouched.
   */
  private static void importPosition(String key, @Nullable JsonObject position, float globalScale) {
    if (position == null) {
      return;
    }
    SkyMeConfigManager.get()
        .hud
        .put(key, MiscSkyHanniConfig.toHudPosition(position, globalScale));
  }
}
