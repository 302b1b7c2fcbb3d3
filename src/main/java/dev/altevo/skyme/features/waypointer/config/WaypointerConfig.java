/*
 * Holds every Waypointer setting as a plain mutable object that Gson writes and fills field by
 * field, alongside transient caches of resolved styles. Storage.loadConfig builds it from
 * config.json and calls afterLoad to replace any nulls; Storage.saveConfig writes it back without
 * the transient fields. Styles are stored as raw string maps keyed by zone style key, saved-style
 * id or Crystal Hollows structure id, and WaypointStyle objects are built from them on every read.
 * Each style edit through putStyle or setWaypointPainterDefaultPaint bumps styleGeneration and
 * clears both caches. unsavedStyleCopy makes a shallow clone with caches of its own, for applying
 * style layers.
 */
package dev.altevo.skyme.features.waypointer.config;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointPaint;
import dev.altevo.skyme.features.waypointer.core.WaypointStyle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Waypointer's settings. The appearance properties named in {@link WaypointStyles} each have a
 * getter and a setter of the same type, so saved styles can be applied by name. A copy made by
 * {@link #unsavedStyleCopy()} carries resolved style layers and is never saved.
 */
public class WaypointerConfig implements Cloneable {
    /** Box drawn at each waypoint. */
    public enum BoxStyle {
        /**
         * Stored in config.json by constant name; Gson reads an unknown name as null, and
         * afterLoad then restores FILLED_OUTLINED.
         */
        OUTLINED,
        FILLED,
        FILLED_OUTLINED
    }

    /** Which waypoints get a beacon beam. */
    public enum BeaconBeamMode {
        /**
         * Also stored by name; a null or unknown saved value becomes CURRENT_ONLY in afterLoad.
         */
        OFF,
        CURRENT_ONLY,
        ALL_VISIBLE
    }

    /**
     * Colour fields hold RGB ints; every default here fits in 24 bits, for example 0x4FE05A.
     */
    private int defaultWaypointColor = 0x4FE05A;
    private int tracerColor = 0xFFFFFF;
    private boolean matchTracerToWaypointColor = true;
    /**
     * Opacity defaults lie between 0 and 1, but none of the setters clamp, so any double is stored
     * as given.
     */
    private double tracerOpacity = 0.8;
    private double tracerThickness = 2.0;
    private double waypointOutlineThickness = 2.0;
    private double waypointMarkerScale = 1.0;
    private double waypointOutlineOpacity = 1.0;
    private boolean matchWaypointOutlineToWaypointColor = true;
    private int waypointOutlineColor = 0xFFFFFF;
    private double beaconOpacity = 0.25;
    private boolean showWaypointNames = true;
    private boolean numberUnnamedWaypoints = true;
    private boolean showWaypointDistances = true;
    private boolean showRouteProgress = true;
    private double labelScale = 1.0;
    private double labelOpacity = 1.0;
    /**
     * Whole milliseconds, 250 by default; any int is accepted.
     */
    private int waypointSkipFadeMs = 250;
    private boolean scaleWaypointTextWithDistance = true;
    private boolean matchWaypointTextToWaypointColor = false;
    private int labelTextColor = 0xFFFFFF;
    private boolean labelColorForAllText = false;
    private boolean colorSequenceWaypointsByRole = false;
    private int sequencePreviousWaypointColor = 0x808080;
    private int sequenceCurrentWaypointColor = 0x4FE05A;
    private int sequenceNextWaypointColor = 0xFFD24A;
    private boolean showTracer = true;
    private boolean dimSequenceContextWaypoints = true;
    private boolean hideTracerOnStaticRoutes = true;
    private boolean hideWaypointsNearPlayer = false;
    /**
     * Only read as a setting; the hiding flag above is false by default, so this radius has no
     * default effect.
     */
    private double hideWaypointsNearRadius = 3.0;
    private boolean hideWaypointLabelsNearPlayer = false;
    private double hideWaypointLabelsNearRadius = 3.0;
    private boolean showLabels = true;
    private double labelMaxDistance = 256.0;
    private boolean showRouteLines = true;
    private boolean useEtherwarpHeight = false;
    private boolean lineOfSightOnly = false;
    private int routeLineColor = 0xFFFFFF;
    private boolean showLabelBackdrop = true;
    private boolean showLabelTextShadow = true;
    /**
     * Render distances are plain doubles; setRouteMinRenderDistance and setRouteMaxRenderDistance
     * don't check that min stays below max.
     */
    private double maxStaticWaypointRenderDistance = 512.0;
    private double labelHeightOffset = 1.0;
    private BoxStyle boxStyle = BoxStyle.FILLED_OUTLINED;
    private BeaconBeamMode beaconBeamMode = BeaconBeamMode.CURRENT_ONLY;
    private boolean beaconBeamExtendsBelowWaypoint = false;
    private boolean useBeaconBeamTextures = true;
    private double routeMinRenderDistance = 0.0;
    private double routeMaxRenderDistance = 256.0;
    private double routeLineWidth = 2.0;
    private double routeLineOpacity = 0.8;
    private double beaconWidthScale = 1.0;
    private double beaconMotionSpeed = 1.0;
    private double tracerCenterGap = 0.0;
    private double labelBackdropOpacity = 0.25;
    private double labelDetailDistance = 24.0;
    private double completedWaypointOpacity = 0.35;
    private double currentWaypointOpacity = 1.0;
    private double upcomingWaypointOpacity = 0.75;
    private double sequenceContextOpacity = 0.5;
    private boolean routeLineDashed = false;
    private boolean tracerEdgeArrow = true;
    private boolean labelShowRouteName = false;
    private boolean labelShowCoordinates = false;
    private boolean labelDetailOnDemand = false;
    private boolean preventLabelOverlap = true;
    private boolean showWaypointRoleBadge = false;
    /**
     * Empty string means unset; the setter turns null into "".
     */
    private String waypointIcon = "";
    /**
     * Holds a paint code in WaypointPaint's text form; waypointPainterDefaultPaint decodes it and
     * setWaypointPainterDefaultPaint encodes it.
     */
    private String waypointPaint = "";
    /** A finished sequence starts over. */
    private boolean restartRouteWhenComplete = false;
    /** New routes let the player skip ahead by reaching a later waypoint. */
    private boolean skipAheadMechanicEnabled = true;
    /** A chat line with share buttons follows each added waypoint. */
    private boolean showWaypointChatShareButtons = true;
    /** New waypoints go on the block under the player's feet. */
    private boolean placeNewWaypointsBelowPlayer = true;
    /** Colour mode given to imported routes. */
    private WaypointGroup.GradientMode importedRouteColorMode = WaypointGroup.GradientMode.AUTO;
    /** Static colour given to imported routes. */
    private int importedRouteDefaultColor = 0x4FE05A;
    /** Saved style applied under every zone and route. */
    private String preferredStyleId = "";
    /** Crystal Hollows structure tracking. */
    private boolean crystalHollowsEnabled = true;
    /** Crystal Hollows minimap on the HUD. */
    private boolean crystalHollowsMinimap = true;
    /** Requested minimap size in GUI pixels. */
    private int crystalHollowsMinimapSize = 96;
    /** Screen corner of the minimap: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    private int crystalHollowsMinimapCorner = 1;
    /** Structure names on the minimap. */
    private boolean crystalHollowsMinimapLabels = true;
    /** Structures known only roughly are drawn too. */
    private boolean crystalHollowsShowRoughMarkers = true;
    /** Minimap scale. */
    private double minimapScale = 1.0;
    /** The minimap sits at the dragged position instead of a corner. */
    private boolean minimapCustomPosition = false;
    /** Dragged minimap position, as a fraction of the screen width. */
    private double minimapPositionX = 0.0;
    /** Dragged minimap position, as a fraction of the screen height. */
    private double minimapPositionY = 0.0;
    /**
     * The export flags have no instance accessors; they are read and written only through the
     * static methods at the end of the class.
     */
    private boolean exportIncludeNames = true;
    private boolean exportIncludeColors = true;
    private boolean exportIncludeZone = true;
    private boolean exportIncludeRadii = true;
    private boolean exportIncludeWaypointFlags = true;
    private boolean exportIncludeGroupMeta = true;
    /** Zone style key to the style set for it. */
    private Map<String, Map<String, String>> zoneStyles = new LinkedHashMap<>();
    /** Saved (named) styles by id. */
    private Map<String, Map<String, String>> namedStyles = new LinkedHashMap<>();
    /** Crystal Hollows structure id to the look shared by its routes. */
    private Map<String, Map<String, String>> crystalHollowsStyles = new LinkedHashMap<>();
    /** Crystal Hollows structure ids whose automatic detection is switched off. */
    private List<String> crystalHollowsDetectionDisabled = new java.util.ArrayList<>();

    /** True on a copy that already has its style layers applied. */
    transient boolean resolvedStyleSnapshot;
    /** Bumped on every style edit, so cached resolutions can tell they are stale. */
    transient int styleGeneration;
    /**
     * ConcurrentHashMap rejects null keys and values, so nothing can be cached under a null group.
     * unsavedStyleCopy replaces it on a copy.
     */
    transient Map<WaypointGroup, WaypointStyles.GroupStyles> groupStyles = new ConcurrentHashMap<>();
    /**
     * Keyed by the list of style layers; cleared along with groupStyles in
     * invalidateResolvedStyles.
     */
    transient Map<List<WaypointStyle>, WaypointerConfig> resolvedStyles = new ConcurrentHashMap<>();

    /**
     * These plain accessors store values unchecked and, unlike putStyle and
     * setWaypointPainterDefaultPaint, neither bump styleGeneration nor clear the style caches.
     */
    public int defaultWaypointColor() { return defaultWaypointColor; }
    public void setDefaultWaypointColor(int value) { this.defaultWaypointColor = value; }
    public int tracerColor() { return tracerColor; }
    public void setTracerColor(int value) { this.tracerColor = value; }
    public boolean matchTracerToWaypointColor() { return matchTracerToWaypointColor; }
    public void setMatchTracerToWaypointColor(boolean value) { this.matchTracerToWaypointColor = value; }
    public double tracerOpacity() { return tracerOpacity; }
    public void setTracerOpacity(double value) { this.tracerOpacity = value; }
    public double tracerThickness() { return tracerThickness; }
    public void setTracerThickness(double value) { this.tracerThickness = value; }
    public double waypointOutlineThickness() { return waypointOutlineThickness; }
    public void setWaypointOutlineThickness(double value) { this.waypointOutlineThickness = value; }
    public double waypointMarkerScale() { return waypointMarkerScale; }
    public void setWaypointMarkerScale(double value) { this.waypointMarkerScale = value; }
    public double waypointOutlineOpacity() { return waypointOutlineOpacity; }
    public void setWaypointOutlineOpacity(double value) { this.waypointOutlineOpacity = value; }
    public boolean matchWaypointOutlineToWaypointColor() { return matchWaypointOutlineToWaypointColor; }
    public void setMatchWaypointOutlineToWaypointColor(boolean value) { this.matchWaypointOutlineToWaypointColor = value; }
    public int waypointOutlineColor() { return waypointOutlineColor; }
    public void setWaypointOutlineColor(int value) { this.waypointOutlineColor = value; }
    public double beaconOpacity() { return beaconOpacity; }
    public void setBeaconOpacity(double value) { this.beaconOpacity = value; }
    public boolean showWaypointNames() { return showWaypointNames; }
    public void setShowWaypointNames(boolean value) { this.showWaypointNames = value; }
    public boolean numberUnnamedWaypoints() { return numberUnnamedWaypoints; }
    public void setNumberUnnamedWaypoints(boolean value) { this.numberUnnamedWaypoints = value; }
    public boolean showWaypointDistances() { return showWaypointDistances; }
    public void setShowWaypointDistances(boolean value) { this.showWaypointDistances = value; }
    public boolean showRouteProgress() { return showRouteProgress; }
    public void setShowRouteProgress(boolean value) { this.showRouteProgress = value; }
    public double labelScale() { return labelScale; }
    public void setLabelScale(double value) { this.labelScale = value; }
    public double labelOpacity() { return labelOpacity; }
    public void setLabelOpacity(double value) { this.labelOpacity = value; }
    public int waypointSkipFadeMs() { return waypointSkipFadeMs; }
    public void setWaypointSkipFadeMs(int value) { this.waypointSkipFadeMs = value; }
    public boolean scaleWaypointTextWithDistance() { return scaleWaypointTextWithDistance; }
    public void setScaleWaypointTextWithDistance(boolean value) { this.scaleWaypointTextWithDistance = value; }
    public boolean matchWaypointTextToWaypointColor() { return matchWaypointTextToWaypointColor; }
    public void setMatchWaypointTextToWaypointColor(boolean value) { this.matchWaypointTextToWaypointColor = value; }
    public int labelTextColor() { return labelTextColor; }
    public void setLabelTextColor(int value) { this.labelTextColor = value; }
    public boolean labelColorForAllText() { return labelColorForAllText; }
    public void setLabelColorForAllText(boolean value) { this.labelColorForAllText = value; }
    public boolean colorSequenceWaypointsByRole() { return colorSequenceWaypointsByRole; }
    public void setColorSequenceWaypointsByRole(boolean value) { this.colorSequenceWaypointsByRole = value; }
    public int sequencePreviousWaypointColor() { return sequencePreviousWaypointColor; }
    public void setSequencePreviousWaypointColor(int value) { this.sequencePreviousWaypointColor = value; }
    public int sequenceCurrentWaypointColor() { return sequenceCurrentWaypointColor; }
    public void setSequenceCurrentWaypointColor(int value) { this.sequenceCurrentWaypointColor = value; }
    public int sequenceNextWaypointColor() { return sequenceNextWaypointColor; }
    public void setSequenceNextWaypointColor(int value) { this.sequenceNextWaypointColor = value; }
    public boolean showTracer() { return showTracer; }
    public void setShowTracer(boolean value) { this.showTracer = value; }
    public boolean dimSequenceContextWaypoints() { return dimSequenceContextWaypoints; }
    public void setDimSequenceContextWaypoints(boolean value) { this.dimSequenceContextWaypoints = value; }
    public boolean hideTracerOnStaticRoutes() { return hideTracerOnStaticRoutes; }
    public void setHideTracerOnStaticRoutes(boolean value) { this.hideTracerOnStaticRoutes = value; }
    public boolean hideWaypointsNearPlayer() { return hideWaypointsNearPlayer; }
    public void setHideWaypointsNearPlayer(boolean value) { this.hideWaypointsNearPlayer = value; }
    public double hideWaypointsNearRadius() { return hideWaypointsNearRadius; }
    public void setHideWaypointsNearRadius(double value) { this.hideWaypointsNearRadius = value; }
    public boolean hideWaypointLabelsNearPlayer() { return hideWaypointLabelsNearPlayer; }
    public void setHideWaypointLabelsNearPlayer(boolean value) { this.hideWaypointLabelsNearPlayer = value; }
    public double hideWaypointLabelsNearRadius() { return hideWaypointLabelsNearRadius; }
    public void setHideWaypointLabelsNearRadius(double value) { this.hideWaypointLabelsNearRadius = value; }
    public boolean showLabels() { return showLabels; }
    public void setShowLabels(boolean value) { this.showLabels = value; }
    public double labelMaxDistance() { return labelMaxDistance; }
    public void setLabelMaxDistance(double value) { this.labelMaxDistance = value; }
    public boolean showRouteLines() { return showRouteLines; }
    public void setShowRouteLines(boolean value) { this.showRouteLines = value; }
    public boolean useEtherwarpHeight() { return useEtherwarpHeight; }
    public void setUseEtherwarpHeight(boolean value) { this.useEtherwarpHeight = value; }
    public boolean lineOfSightOnly() { return lineOfSightOnly; }
    public void setLineOfSightOnly(boolean value) { this.lineOfSightOnly = value; }
    public int routeLineColor() { return routeLineColor; }
    public void setRouteLineColor(int value) { this.routeLineColor = value; }
    public boolean showLabelBackdrop() { return showLabelBackdrop; }
    public void setShowLabelBackdrop(boolean value) { this.showLabelBackdrop = value; }
    public boolean showLabelTextShadow() { return showLabelTextShadow; }
    public void setShowLabelTextShadow(boolean value) { this.showLabelTextShadow = value; }
    public double maxStaticWaypointRenderDistance() { return maxStaticWaypointRenderDistance; }
    public void setMaxStaticWaypointRenderDistance(double value) { this.maxStaticWaypointRenderDistance = value; }
    public double labelHeightOffset() { return labelHeightOffset; }
    public void setLabelHeightOffset(double value) { this.labelHeightOffset = value; }
    public BoxStyle boxStyle() { return boxStyle; }
    /**
     * A null argument is ignored and the previous style kept, so after afterLoad boxStyle is never
     * null.
     */
    public void setBoxStyle(BoxStyle value) { if (value != null) this.boxStyle = value; }
    public BeaconBeamMode beaconBeamMode() { return beaconBeamMode; }
    /**
     * Null is ignored here as well, keeping the current mode.
     */
    public void setBeaconBeamMode(BeaconBeamMode value) { if (value != null) this.beaconBeamMode = value; }
    public boolean beaconBeamExtendsBelowWaypoint() { return beaconBeamExtendsBelowWaypoint; }
    public void setBeaconBeamExtendsBelowWaypoint(boolean value) { this.beaconBeamExtendsBelowWaypoint = value; }
    public boolean useBeaconBeamTextures() { return useBeaconBeamTextures; }
    public void setUseBeaconBeamTextures(boolean value) { this.useBeaconBeamTextures = value; }
    public double routeMinRenderDistance() { return routeMinRenderDistance; }
    public void setRouteMinRenderDistance(double value) { this.routeMinRenderDistance = value; }
    public double routeMaxRenderDistance() { return routeMaxRenderDistance; }
    public void setRouteMaxRenderDistance(double value) { this.routeMaxRenderDistance = value; }
    public double routeLineWidth() { return routeLineWidth; }
    public void setRouteLineWidth(double value) { this.routeLineWidth = value; }
    public double routeLineOpacity() { return routeLineOpacity; }
    public void setRouteLineOpacity(double value) { this.routeLineOpacity = value; }
    public double beaconWidthScale() { return beaconWidthScale; }
    public void setBeaconWidthScale(double value) { this.beaconWidthScale = value; }
    public double beaconMotionSpeed() { return beaconMotionSpeed; }
    public void setBeaconMotionSpeed(double value) { this.beaconMotionSpeed = value; }
    public double tracerCenterGap() { return tracerCenterGap; }
    public void setTracerCenterGap(double value) { this.tracerCenterGap = value; }
    public double labelBackdropOpacity() { return labelBackdropOpacity; }
    public void setLabelBackdropOpacity(double value) { this.labelBackdropOpacity = value; }
    public double labelDetailDistance() { return labelDetailDistance; }
    public void setLabelDetailDistance(double value) { this.labelDetailDistance = value; }
    public double completedWaypointOpacity() { return completedWaypointOpacity; }
    public void setCompletedWaypointOpacity(double value) { this.completedWaypointOpacity = value; }
    public double currentWaypointOpacity() { return currentWaypointOpacity; }
    public void setCurrentWaypointOpacity(double value) { this.currentWaypointOpacity = value; }
    public double upcomingWaypointOpacity() { return upcomingWaypointOpacity; }
    public void setUpcomingWaypointOpacity(double value) { this.upcomingWaypointOpacity = value; }
    public double sequenceContextOpacity() { return sequenceContextOpacity; }
    public void setSequenceContextOpacity(double value) { this.sequenceContextOpacity = value; }
    public boolean routeLineDashed() { return routeLineDashed; }
    public void setRouteLineDashed(boolean value) { this.routeLineDashed = value; }
    public boolean tracerEdgeArrow() { return tracerEdgeArrow; }
    public void setTracerEdgeArrow(boolean value) { this.tracerEdgeArrow = value; }
    public boolean labelShowRouteName() { return labelShowRouteName; }
    public void setLabelShowRouteName(boolean value) { this.labelShowRouteName = value; }
    public boolean labelShowCoordinates() { return labelShowCoordinates; }
    public void setLabelShowCoordinates(boolean value) { this.labelShowCoordinates = value; }
    public boolean labelDetailOnDemand() { return labelDetailOnDemand; }
    public void setLabelDetailOnDemand(boolean value) { this.labelDetailOnDemand = value; }
    public boolean preventLabelOverlap() { return preventLabelOverlap; }
    public void setPreventLabelOverlap(boolean value) { this.preventLabelOverlap = value; }
    public boolean showWaypointRoleBadge() { return showWaypointRoleBadge; }
    public void setShowWaypointRoleBadge(boolean value) { this.showWaypointRoleBadge = value; }
    public String waypointIcon() { return waypointIcon; }
    /**
     * Null is stored as "", so callers can test isEmpty without a null check.
     */
    public void setWaypointIcon(String value) { this.waypointIcon = value == null ? "" : value; }
    public String waypointPaint() { return waypointPaint; }
    /**
     * Stores the paint code as given, with no cache invalidation, unlike
     * setWaypointPainterDefaultPaint.
     */
    public void setWaypointPaint(String value) { this.waypointPaint = value == null ? "" : value; }
    public boolean restartRouteWhenComplete() { return restartRouteWhenComplete; }
    public void setRestartRouteWhenComplete(boolean value) { this.restartRouteWhenComplete = value; }
    public boolean skipAheadMechanicEnabled() { return skipAheadMechanicEnabled; }
    public void setSkipAheadMechanicEnabled(boolean value) { this.skipAheadMechanicEnabled = value; }
    public boolean showWaypointChatShareButtons() { return showWaypointChatShareButtons; }
    public void setShowWaypointChatShareButtons(boolean value) { this.showWaypointChatShareButtons = value; }
    public boolean placeNewWaypointsBelowPlayer() { return placeNewWaypointsBelowPlayer; }
    public void setPlaceNewWaypointsBelowPlayer(boolean value) { this.placeNewWaypointsBelowPlayer = value; }
    public WaypointGroup.GradientMode importedRouteColorMode() { return importedRouteColorMode; }
    /**
     * Null is ignored, so the mode given to imported routes is never null after load.
     */
    public void setImportedRouteColorMode(WaypointGroup.GradientMode value) { if (value != null) this.importedRouteColorMode = value; }
    public int importedRouteDefaultColor() { return importedRouteDefaultColor; }
    public void setImportedRouteDefaultColor(int value) { this.importedRouteDefaultColor = value; }
    public String preferredStyleId() { return preferredStyleId; }
    /**
     * Null becomes "", which stands for no preferred saved style.
     */
    public void setPreferredStyleId(String value) { this.preferredStyleId = value == null ? "" : value; }
    public boolean crystalHollowsEnabled() { return crystalHollowsEnabled; }
    public void setCrystalHollowsEnabled(boolean value) { this.crystalHollowsEnabled = value; }
    public boolean crystalHollowsMinimap() { return crystalHollowsMinimap; }
    public void setCrystalHollowsMinimap(boolean value) { this.crystalHollowsMinimap = value; }
    public int crystalHollowsMinimapSize() { return crystalHollowsMinimapSize; }
    /**
     * Stored as requested; nothing here checks the size against the screen.
     */
    public void setCrystalHollowsMinimapSize(int value) { this.crystalHollowsMinimapSize = value; }
    public int crystalHollowsMinimapCorner() { return crystalHollowsMinimapCorner; }
    /**
     * Any int is accepted; only 0 to 3 are named in the field's comment.
     */
    public void setCrystalHollowsMinimapCorner(int value) { this.crystalHollowsMinimapCorner = value; }
    public boolean crystalHollowsMinimapLabels() { return crystalHollowsMinimapLabels; }
    public void setCrystalHollowsMinimapLabels(boolean value) { this.crystalHollowsMinimapLabels = value; }
    public boolean crystalHollowsShowRoughMarkers() { return crystalHollowsShowRoughMarkers; }
    public void setCrystalHollowsShowRoughMarkers(boolean value) { this.crystalHollowsShowRoughMarkers = value; }
    public double minimapScale() { return minimapScale; }
    public void setMinimapScale(double value) { this.minimapScale = value; }
    public boolean minimapCustomPosition() { return minimapCustomPosition; }
    public void setMinimapCustomPosition(boolean value) { this.minimapCustomPosition = value; }
    public double minimapPositionX() { return minimapPositionX; }
    /**
     * Stored as given, with no clamp to the 0 to 1 fraction range.
     */
    public void setMinimapPositionX(double value) { this.minimapPositionX = value; }
    public double minimapPositionY() { return minimapPositionY; }
    public void setMinimapPositionY(double value) { this.minimapPositionY = value; }

    /** The box style in effect: a marker drawn with no outline and no fill falls back to outlined. */
    public BoxStyle effectiveBoxStyle() {
        // FILLED with beaconOpacity 0.0 gives OUTLINED; FILLED with 0.25 stays FILLED; OUTLINED
        // and FILLED_OUTLINED always pass through unchanged.
        return boxStyle == BoxStyle.FILLED && beaconOpacity <= 0D ? BoxStyle.OUTLINED : boxStyle;
    }

    /** The painter's default paint, or null when none is set. */
    public WaypointPaint waypointPainterDefaultPaint() {
        // An unset paint is stored as "", and that empty code is what fromCode gets in that case.
        return WaypointPaint.fromCode(waypointPaint);
    }

    public void setWaypointPainterDefaultPaint(WaypointPaint paint) {
        // Null is stored as "", the same unset form the other setters use, and the caches are
        // cleared afterwards.
        waypointPaint = paint == null ? "" : paint.toCode();
        invalidateResolvedStyles();
    }

    public boolean crystalHollowsDetectionEnabled(String structureId) {
        // An id not in the list counts as enabled, including ids never seen before.
        return !crystalHollowsDetectionDisabled.contains(structureId);
    }

    public void setCrystalHollowsDetectionEnabled(String structureId, boolean enabled) {
        // Removing first keeps each id in the list at most once when it is disabled several times
        // through this method.
        crystalHollowsDetectionDisabled.remove(structureId);
        if (!enabled) crystalHollowsDetectionDisabled.add(structureId);
    }

    // ---- styles

    public WaypointStyle zoneStyle(String key) {
        // Reads go through style(), so a null or empty key gives WaypointStyle.EMPTY.
        return style(zoneStyles, key);
    }

    public void setZoneStyle(String key, WaypointStyle style) {
        // Writes go through putStyle, which also clears the style caches.
        putStyle(zoneStyles, key, style);
    }

    public Map<String, WaypointStyle> zoneStyles() {
        // Each call builds a fresh map of new WaypointStyle objects in stored order; changing the
        // returned map doesn't change the config.
        return styles(zoneStyles);
    }

    public WaypointStyle namedStyle(String id) {
        // Lookup by saved-style id, with the same empty-key and missing-entry fallbacks as zone
        // styles.
        return style(namedStyles, id);
    }

    public void setNamedStyle(String id, WaypointStyle style) {
        // Passing null or an empty style deletes the saved style instead of storing an empty one.
        putStyle(namedStyles, id, style);
    }

    public Map<String, WaypointStyle> namedStyles() {
        return styles(namedStyles);
    }

    public WaypointStyle crystalHollowsStyle(String structureId) {
        // Keyed by structure id; a structure with no stored look gives WaypointStyle.EMPTY.
        return style(crystalHollowsStyles, structureId);
    }

    public void setCrystalHollowsStyle(String structureId, WaypointStyle style) {
        putStyle(crystalHollowsStyles, structureId, style);
    }

    private static WaypointStyle style(Map<String, Map<String, String>> styles, String key) {
        // Both a null or empty key and a missing or empty stored map give the shared EMPTY style,
        // so callers never get null.
        if (key == null || key.isEmpty()) return WaypointStyle.EMPTY;
        Map<String, String> values = styles.get(key);
        return values == null || values.isEmpty() ? WaypointStyle.EMPTY : new WaypointStyle(values);
    }

    private void putStyle(Map<String, Map<String, String>> styles, String key, WaypointStyle style) {
        // An empty key is ignored without touching the caches.
        if (key == null || key.isEmpty()) return;
        // A null or empty style removes the entry, so the stored maps never hold empty styles.
        if (style == null || style.isEmpty()) styles.remove(key);
        else styles.put(key, new LinkedHashMap<>(style.values()));
        // Runs after every accepted edit, removals included, even when nothing was stored under
        // the key.
        invalidateResolvedStyles();
    }

    private static Map<String, WaypointStyle> styles(Map<String, Map<String, String>> styles) {
        Map<String, WaypointStyle> out = new LinkedHashMap<>();
        // Insertion order of the stored map is kept by using a LinkedHashMap.
        styles.forEach((key, values) -> out.put(key, new WaypointStyle(values)));
        return out;
    }

    /** Drops every cached style resolution. */
    public void invalidateResolvedStyles() {
        // The generation moves first, then both caches are emptied, so a stale result can be
        // spotted by its generation number as well as by its absence from the cache.
        styleGeneration++;
        groupStyles.clear();
        resolvedStyles.clear();
    }

    /** A copy to apply style layers to; it shares no caches with this config and is never saved. */
    public WaypointerConfig unsavedStyleCopy() {
        try {
            // Object.clone is shallow: the style maps and the detection list stay shared with this
            // config, so edits to them on the copy reach the original too.
            WaypointerConfig copy = (WaypointerConfig) super.clone();
            // Marks the copy as already resolved; no code path clears this flag.
            copy.resolvedStyleSnapshot = true;
            // Fresh caches keep results computed on the copy out of this config's caches, and the
            // other way round.
            copy.groupStyles = new ConcurrentHashMap<>();
            copy.resolvedStyles = new ConcurrentHashMap<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone never throws here; the wrapper only
            // satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Fills the transient state a config read from JSON lacks. */
    void afterLoad() {
        // A file can set a field to null, for example "boxStyle": null or an unknown enum name;
        // each line restores the field's default so getters never return null.
        if (groupStyles == null) groupStyles = new ConcurrentHashMap<>();
        if (resolvedStyles == null) resolvedStyles = new ConcurrentHashMap<>();
        if (zoneStyles == null) zoneStyles = new LinkedHashMap<>();
        if (namedStyles == null) namedStyles = new LinkedHashMap<>();
        if (crystalHollowsStyles == null) crystalHollowsStyles = new LinkedHashMap<>();
        if (crystalHollowsDetectionDisabled == null) crystalHollowsDetectionDisabled = new java.util.ArrayList<>();
        // The defaults here match the field initializers above, so a repaired config looks like a
        // fresh one.
        if (boxStyle == null) boxStyle = BoxStyle.FILLED_OUTLINED;
        if (beaconBeamMode == null) beaconBeamMode = BeaconBeamMode.CURRENT_ONLY;
        if (importedRouteColorMode == null) importedRouteColorMode = WaypointGroup.GradientMode.AUTO;
        if (waypointIcon == null) waypointIcon = "";
        if (waypointPaint == null) waypointPaint = "";
        if (preferredStyleId == null) preferredStyleId = "";
    }

    // ---- export options (kept between exports)

    public static boolean exportIncludeNames(WaypointerConfig config) {
        // Static accessors taking the config as an argument, each reading or writing one export
        // flag directly.
        return config.exportIncludeNames;
    }

    public static void setExportIncludeNames(WaypointerConfig config, boolean value) {
        // Stored directly; the value is saved with the rest of the config the next time saveConfig
        // runs.
        config.exportIncludeNames = value;
    }

    public static boolean exportIncludeColors(WaypointerConfig config) {
        return config.exportIncludeColors;
    }

    public static void setExportIncludeColors(WaypointerConfig config, boolean value) {
        // Same pattern as the names flag: no checks and no cache invalidation.
        config.exportIncludeColors = value;
    }

    public static boolean exportIncludeZone(WaypointerConfig config) {
        return config.exportIncludeZone;
    }

    public static void setExportIncludeZone(WaypointerConfig config, boolean value) {
        config.exportIncludeZone = value;
    }

    public static boolean exportIncludeRadii(WaypointerConfig config) {
        return config.exportIncludeRadii;
    }

    public static void setExportIncludeRadii(WaypointerConfig config, boolean value) {
        config.exportIncludeRadii = value;
    }

    public static boolean exportIncludeWaypointFlags(WaypointerConfig config) {
        return config.exportIncludeWaypointFlags;
    }

    public static void setExportIncludeWaypointFlags(WaypointerConfig config, boolean value) {
        config.exportIncludeWaypointFlags = value;
    }

    /**
     * Reads the last of the six export flags, all true by default.
     */
    public static boolean exportIncludeGroupMeta(WaypointerConfig config) {
        return config.exportIncludeGroupMeta;
    }

    public static void setExportIncludeGroupMeta(WaypointerConfig config, boolean value) {
        // Like the other export setters, it only takes effect on disk once saveConfig is called.
        config.exportIncludeGroupMeta = value;
    }
}
