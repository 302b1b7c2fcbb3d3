/*
 * Holds the world helper settings as nested groups whose defaults are their field initializers;
 * the features read these fields directly, TeleportOverlay on every render pass. fillNulls repairs
 * an instance whose groups or enum fields are null, and importFromSkyblocker overwrites matching
 * fields from a Skyblocker JSON config.
 */
package dev.altevo.skyme.features.helpers.world;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;
import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;

import net.minecraft.client.resources.language.I18n;

public class WorldHelpersConfig {
    public Waypoints waypoints = new Waypoints();
    public static class Waypoints {
        public boolean enableWaypoints = true;
        public Waypoint.Type waypointType = Waypoint.Type.WAYPOINT;
        public boolean renderLine = true;
        public int lineColor = 0xff00ff00;
        public float lineWidth = 5f;
        public boolean allowSkippingWaypoints = true;
        public boolean allowGoingBackwards = true;
        public float waypointActivationRadius = 2f;
        public boolean enableChatWaypoints = true;
        public boolean sharePositionCommand = false;
    }
    public TeleportOverlay teleportOverlay = new TeleportOverlay();

    public static class TeleportOverlay {
        public boolean enableTeleportOverlays = true;
        /**
         * When false, TeleportOverlay.target returns no position if the chosen block is air.
         */
        public boolean showWhenInAir = false;
        /**
         * Packed ARGB; TeleportOverlay splits it into floats and uses the alpha component as the
         * fill opacity.
         */
        public int teleportOverlayColor = 0x7f761594;
        public HighlightType highlightType = HighlightType.HIGHLIGHT;

        /**
         * Per-item toggles checked in TeleportOverlay's switch. Weird gates the three
         * ASPECT_OF_THE_LEECH tiers, and instant gates the AOTE/AOTV teleport when ether warp
         * doesn't apply. Ether gates ETHERWARP_CONDUIT and sneaking ether-merged AOTE/AOTV,
         * sinrecall gates SINSEEKER_SCYTHE, and wither impact gates the five listed blades.
         */
        public boolean enableWeirdTransmission = false;
        public boolean enableInstantTransmission = false;
        public boolean enableEtherTransmission = true;
        public boolean enableSinrecallTransmission = false;
        public boolean enableWitherImpact = true;

        /**
         * HIGHLIGHT draws only a filled box, OUTLINE only an outline, and OUTLINED_HIGHLIGHT both.
         */
        public enum HighlightType {
            HIGHLIGHT,
            OUTLINED_HIGHLIGHT,
            OUTLINE;

            /**
             * Gives the localized label for the key ending in the constant's name, e.g.
             * ...highlightType.OUTLINE; name() itself is unchanged.
             */
            @Override
            public String toString() {
                return I18n.get("skyme.helpers.world.teleportOverlay.highlightType." + name());
            }
        }
    }

    public MythologicalRitual mythologicalRitual = new MythologicalRitual();

    public static class MythologicalRitual {
        public boolean enableMythologicalRitualHelper = true;
    }

    public BuildersWand buildersWand = new BuildersWand();

    public static class BuildersWand {
        public boolean enableBuildersWandPreview = true;
        public float previewOpacity = 0.5F;
    }

    /**
     * For null input it returns a whole default instance. Otherwise it mutates and returns the
     * same instance, filling only null group objects and the two enum fields from one fresh
     * default. Primitive fields cannot be null and are left untouched.
     */
    public static WorldHelpersConfig fillNulls(WorldHelpersConfig world) {
        WorldHelpersConfig defaults = new WorldHelpersConfig();
        if (world == null) return defaults;
        if (world.waypoints == null) world.waypoints = defaults.waypoints;
        // Must follow the group check above so waypoints is non-null when dereferenced; the same
        // order holds for highlightType.
        if (world.waypoints.waypointType == null) world.waypoints.waypointType = defaults.waypoints.waypointType;
        if (world.teleportOverlay == null) world.teleportOverlay = defaults.teleportOverlay;
        if (world.teleportOverlay.highlightType == null) world.teleportOverlay.highlightType = defaults.teleportOverlay.highlightType;
        if (world.mythologicalRitual == null) world.mythologicalRitual = defaults.mythologicalRitual;
        if (world.buildersWand == null) world.buildersWand = defaults.buildersWand;
        return world;
    }

    /** Copies the matching world helper settings from a Skyblocker config object. */
    public void importFromSkyblocker(JsonObject c) {
        // Waypoint and teleport-overlay settings come from the uiAndVisuals object, the other two
        // groups from helpers. A group whose object is null is skipped, leaving its fields as they
        // were.
        JsonObject u = HelpersJson.object(c, "uiAndVisuals");

        JsonObject waypointsJson = HelpersJson.object(u, "waypoints");
        if (waypointsJson != null) {
            // Each field is read with its current value passed alongside the key, one assignment
            // per field.
            waypoints.enableWaypoints = HelpersJson.bool(waypointsJson, "enableWaypoints", waypoints.enableWaypoints);
            waypoints.waypointType = HelpersJson.enumValue(waypointsJson, "waypointType", waypoints.waypointType);
            waypoints.renderLine = HelpersJson.bool(waypointsJson, "renderLine", waypoints.renderLine);
            waypoints.lineColor = HelpersJson.integer(waypointsJson, "lineColor", waypoints.lineColor);
            waypoints.lineWidth = HelpersJson.floating(waypointsJson, "lineWidth", waypoints.lineWidth);
            waypoints.allowSkippingWaypoints = HelpersJson.bool(waypointsJson, "allowSkippingWaypoints", waypoints.allowSkippingWaypoints);
            waypoints.allowGoingBackwards = HelpersJson.bool(waypointsJson, "allowGoingBackwards", waypoints.allowGoingBackwards);
            waypoints.waypointActivationRadius = HelpersJson.floating(waypointsJson, "waypointActivationRadius", waypoints.waypointActivationRadius);
            waypoints.enableChatWaypoints = HelpersJson.bool(waypointsJson, "enableChatWaypoints", waypoints.enableChatWaypoints);
        }

        JsonObject teleportOverlayJson = HelpersJson.object(u, "teleportOverlay");
        if (teleportOverlayJson != null) {
            teleportOverlay.enableTeleportOverlays = HelpersJson.bool(teleportOverlayJson, "enableTeleportOverlays", teleportOverlay.enableTeleportOverlays);
            teleportOverlay.showWhenInAir = HelpersJson.bool(teleportOverlayJson, "showWhenInAir", teleportOverlay.showWhenInAir);
            teleportOverlay.teleportOverlayColor = HelpersJson.integer(teleportOverlayJson, "teleportOverlayColor", teleportOverlay.teleportOverlayColor);
            teleportOverlay.highlightType = HelpersJson.enumValue(teleportOverlayJson, "highlightType", teleportOverlay.highlightType);
            teleportOverlay.enableWeirdTransmission = HelpersJson.bool(teleportOverlayJson, "enableWeirdTransmission", teleportOverlay.enableWeirdTransmission);
            teleportOverlay.enableInstantTransmission = HelpersJson.bool(teleportOverlayJson, "enableInstantTransmission", teleportOverlay.enableInstantTransmission);
            teleportOverlay.enableEtherTransmission = HelpersJson.bool(teleportOverlayJson, "enableEtherTransmission", teleportOverlay.enableEtherTransmission);
            teleportOverlay.enableSinrecallTransmission = HelpersJson.bool(teleportOverlayJson, "enableSinrecallTransmission", teleportOverlay.enableSinrecallTransmission);
        }

        // Fetched once and shared by the mythologicalRitual and buildersWand lookups.
        JsonObject h = HelpersJson.object(c, "helpers");
        JsonObject mythologicalRitualJson = HelpersJson.object(h, "mythologicalRitual");
        if (mythologicalRitualJson != null) {
            mythologicalRitual.enableMythologicalRitualHelper = HelpersJson.bool(mythologicalRitualJson, "enableMythologicalRitualHelper", mythologicalRitual.enableMythologicalRitualHelper);
        }

        JsonObject buildersWandJson = HelpersJson.object(h, "buildersWand");
        if (buildersWandJson != null) {
            buildersWand.enableBuildersWandPreview = HelpersJson.bool(buildersWandJson, "enableBuildersWandPreview", buildersWand.enableBuildersWandPreview);
            buildersWand.previewOpacity = HelpersJson.floating(buildersWandJson, "previewOpacity", buildersWand.previewOpacity);
        }
    }
}
