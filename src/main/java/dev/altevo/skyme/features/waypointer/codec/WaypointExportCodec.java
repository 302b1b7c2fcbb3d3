/*
 * Turns a chosen export target and the user's include switches into route share text. Each Target
 * constant records which parts of a route its format can carry. options reads the config into
 * codec options, and subwaypointsForceFlags reports whether any waypoint is a sub-waypoint. encode
 * then hands the routes and those options to the writer for the target. The options are built from
 * the config alone, so the Target's supports flags and the flag check are separate answers for the
 * caller to weigh.
 */
package dev.altevo.skyme.features.waypointer.codec;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Writes routes in the share format of one target, with the parts the export options keep. */
public final class WaypointExportCodec {
    /** Export formats and which parts of a route each can carry. */
    public enum Target {
        /**
         * The booleans follow the constructor order: names, colors, island choice, radii, waypoint
         * flags, group meta. So Odin keeps names, colors and radii only, and Skysoft keeps the
         * same plus group meta.
         */
        WAYPOINTER("Waypointer", true, true, true, true, true, true),
        ODIN("Odin", true, true, false, true, false, false),
        SKYSOFT("Skysoft", true, true, false, true, false, true);

        private final String label;
        private final boolean names;
        private final boolean colors;
        private final boolean islandChoice;
        private final boolean radii;
        private final boolean waypointFlags;
        private final boolean groupMeta;

        /**
         * All six parameters are booleans, so swapping two of them compiles cleanly but silently
         * changes what a target reports it can carry.
         */
        Target(String label, boolean names, boolean colors, boolean islandChoice, boolean radii,
                boolean waypointFlags, boolean groupMeta) {
            this.label = label;
            this.names = names;
            this.colors = colors;
            this.islandChoice = islandChoice;
            this.radii = radii;
            this.waypointFlags = waypointFlags;
            this.groupMeta = groupMeta;
        }

        public boolean supportsNames() { return names; }
        public boolean supportsColors() { return colors; }
        /** Whether leaving out the zone is possible; the others always write their island. */
        public boolean supportsIslandChoice() { return islandChoice; }
        public boolean supportsRadii() { return radii; }
        public boolean supportsWaypointFlags() { return waypointFlags; }
        public boolean supportsGroupMeta() { return groupMeta; }

        /**
         * The label becomes a literal Component rather than a translation key, so the format name
         * reads the same in every language.
         */
        public Component displayName() {
            return Component.literal(label);
        }
    }

    private WaypointExportCodec() {}

    /** The export options the config's include switches describe. */
    public static WaypointCodec.Options options(WaypointerConfig config, String label) {
        // Each include switch is copied straight from the config. The target's supports flags are
        // not applied here, so the options can ask for parts a target can't carry.
        return WaypointCodec.Options.builder()
                .includeNames(WaypointerConfig.exportIncludeNames(config))
                .includeColors(WaypointerConfig.exportIncludeColors(config))
                .includeZone(WaypointerConfig.exportIncludeZone(config))
                .includeRadii(WaypointerConfig.exportIncludeRadii(config))
                .includeWaypointFlags(WaypointerConfig.exportIncludeWaypointFlags(config))
                .includeGroupMeta(WaypointerConfig.exportIncludeGroupMeta(config))
                .label(label)
                .build();
    }

    /** Whether exporting these routes must keep waypoint flags, because sub-waypoints live in them. */
    public static boolean subwaypointsForceFlags(List<WaypointGroup> groups) {
        // Checks every waypoint of every group and stops at the first sub-waypoint. An empty list,
        // or groups with no waypoints, give false.
        for (WaypointGroup group : groups) {
            for (int i = 0; i < group.size(); i++) if (group.isSubwaypoint(i)) return true;
        }
        return false;
    }

    /** Encodes the routes for the target. Throws IllegalArgumentException when the target can't hold them. */
    public static String encode(Target target, List<WaypointGroup> groups, WaypointCodec.Options options,
            WaypointerConfig config, RouteLibraryMetadata metadata) {
        // The switch over the enum must be exhaustive, so a new Target constant won't compile
        // until it gets a branch here. Only the WAYPOINTER branch uses metadata, and only the
        // SKYSOFT branch uses config.
        return switch (target) {
            case WAYPOINTER -> V11Codec.encodeBest(groups, options, metadata);
            case ODIN -> OdinWaypointExporter.encode(groups, options);
            case SKYSOFT -> SkysoftWaypointExporter.encode(groups, config, options);
        };
    }
}
