/*
 * Holds the attribute feature's static entry points: a shortcut to its config branch, one-time
 * wiring of its runtime pieces, and a settings import from a SkyHanni config. The import reads the
 * SkyHanni JSON once and copies each recognized key onto the matching SkyMe field. For each key it
 * passes the current SkyMe value as the fallback. Enum choices are written only when their names
 * parse. It then hands the same file to the per-profile storage import. All of this sits inside
 * one try, so any exception ends the import with a warning.
 */
package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

/**
 * Entry point of the attribute feature family: config access, runtime registration and the settings
 * import from SkyHanni.
 */
public final class Attributes {
    private Attributes() {}

    /** The {@code misc.attribute} config branch. */
    public static AttributeConfig config() {
        return SkyMeConfigManager.get().misc.attribute;
    }

    /** Wire the attribute family's runtime pieces: the attribute API, shard data, fusion data, the shard
     * overlay and the shard max tooltip. */
    public static void init() {
        AttributeApi.init();
        AttributeShardsData.init();
        FusionData.init();
        AttributeShardOverlay.init();
        ShardMaxTooltip.init();
    }

    /** Import of the attribute overlay and attribute shard settings from a SkyHanni config file, followed by
     * the per-profile storage import. Failures are logged, never thrown. */
    public static void importFromOriginals(java.nio.file.Path skyHanniConfigFile) {
        try {
            var root = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.read(skyHanniConfigFile);
            // A null root skips every config section and the success log. The profile storage
            // import further down still runs.
            if (root != null) {
                var overlayNode = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.object(
                        root, "inventory", "attributeOverlay");
                if (overlayNode != null) {
                    var o = SkyMeConfigManager.get().misc.attribute.attributeOverlay;
                    o.enabled = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "enabled", o.enabled);
                    // A missing key or a value that isn't an array leaves the current list alone.
                    // An array always replaces the list, even when none of its entries parse.
                    if (overlayNode.get("attributesList") instanceof com.google.gson.JsonArray array) {
                        var list = new java.util.ArrayList<AttributeApi.AttributeType>();
                        for (var element : array) {
                            try {
                                // Each entry is upper-cased with Locale.ROOT so the result doesn't
                                // depend on the user's locale. For example, "foo" becomes "FOO"
                                // and must then match an AttributeType constant exactly. Names
                                // with no match are dropped one by one instead of failing the
                                // whole list.
                                list.add(AttributeApi.AttributeType.valueOf(
                                        element.getAsString().toUpperCase(java.util.Locale.ROOT)));
                            } catch (IllegalArgumentException ignored) {
                                // a type this build doesn't know
                            }
                        }
                        // A fresh list is assigned in source order, so duplicate entries in the
                        // array stay duplicated.
                        o.attributesList = list;
                    }
                    o.minimumLevel = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.integer(overlayNode, "minimumLevel", o.minimumLevel);
                    o.highlightGoodRolls = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "highlightGoodRolls", o.highlightGoodRolls);
                    o.highlightGoodAttributes = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "highlightGoodAttributes", o.highlightGoodAttributes);
                    o.goodRollsOverrideLevel = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "goodRollsOverrideLevel", o.goodRollsOverrideLevel);
                    o.ignoreList = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "ignoreList", o.ignoreList);
                    o.hideNonGoodRolls = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(overlayNode, "hideNonGoodRolls", o.hideNonGoodRolls);
                }

                var shardsNode = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.object(
                        root, "inventory", "attributeShards");
                if (shardsNode != null) {
                    var s = SkyMeConfigManager.get().misc.attribute.attributeShards;
                    s.enabled = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "enabled", s.enabled);
                    s.hideMaxed = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "hideMaxed", s.hideMaxed);
                    s.onlyNotUnlocked = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "onlyNotUnlocked", s.onlyNotUnlocked);
                    s.includeHuntingBox = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "includeHuntingBox", s.includeHuntingBox);
                    s.includeBazaarOrders = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "includeBazaarOrders", s.includeBazaarOrders);
                    s.onlyCurrentInventory = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "onlyCurrentInventory", s.onlyCurrentInventory);
                    s.tierAsStackSize = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.bool(shardsNode, "tierAsStackSize", s.tierAsStackSize);
                    var sorting = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.string(shardsNode, "displaySortingMethod");
                    if (sorting != null) {
                        try {
                            // A misspelled or unknown sorting name leaves the previous sorting
                            // method in place, and the price source below is handled the same way.
                            s.displaySortingMethod = AttributeConfig.AttributeShardSorting.valueOf(sorting.toUpperCase(java.util.Locale.ROOT));
                        } catch (IllegalArgumentException ignored) {}
                    }
                    var priceSource = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.string(shardsNode, "overlayPriceSource");
                    if (priceSource != null) {
                        try {
                            s.overlayPriceSource = AttributeConfig.AttributeShardPriceSource.valueOf(priceSource.toUpperCase(java.util.Locale.ROOT));
                        } catch (IllegalArgumentException ignored) {}
                    }
                    var pos = dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.object(shardsNode, "displayPosition");
                    if (pos != null) {
                        // SkyHanni's display position is converted together with its root-level
                        // global scale. The result is stored under this HUD key, replacing any
                        // position already saved there.
                        SkyMeConfigManager.get().hud.put("misc_attribute_shards", dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.toHudPosition(
                                pos, dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig.globalScale(root)));
                    }
                }
                // This is logged whenever the root was read, even if neither the overlay node nor
                // the shards node was present.
                SkyMe.LOGGER.info("[SkyMe] Imported attribute overlay / shard settings from SkyHanni");
            }

            // This runs even when the root is null. It shares the outer try, so a failure here is
            // reported with the same warning.
            dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage.importFromSkyHanni(skyHanniConfigFile);
        } catch (Exception ex) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni attribute settings", ex);
        }
    }
}
