/*
 * Registers a world-render callback that walks the active groups each frame. It filters their
 * waypoints by mode, progress, distance and proximity, resolves each one's look through
 * WaypointStyles, and submits boxes, beams, labels and tracers to WorldRender. A route-wide look,
 * resolved without a waypoint, styles the connecting line, which is submitted once per sequence
 * after its points are collected. Colours combine the group's paint or gradient with sequence role
 * colours.
 */
package dev.altevo.skyme.features.waypointer.render;

import dev.altevo.skyme.features.waypointer.config.WaypointStyles;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.SequenceRoleColor;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.core.WaypointVisibility;
import dev.altevo.skyme.features.waypointer.text.AmpersandFormatting;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the shown routes in the world with each waypoint's resolved look: its box, beacon beam,
 * label, the line through a sequence and a tracer to the current target.
 */
public final class WaypointRenderer {
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;

    public WaypointRenderer(ActiveGroupManager manager, WaypointerConfig config) {
        this.manager = manager;
        this.config = config;
    }

    public void install() {
        // WorldRender is initialised before the callback is added to it.
        WorldRender.init();
        WorldRender.register(this::render);
    }

    private void render(WorldRender engine) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player there is no eye position to measure distances from, so nothing is
        // drawn.
        if (player == null) return;
        Vec3 eye = player.getEyePosition();
        for (WaypointGroup group : manager.activeGroups()) {
            if (group.isEmpty()) continue;
            // Resolved with a null waypoint to get the route-wide look used for the route line.
            WaypointerConfig routeLook = WaypointStyles.resolve(config, group, null);
            List<Vec3> line = new ArrayList<>();
            // A sequence route set to show all waypoints is drawn like a static one: every
            // waypoint is shown, distance culling applies, and there is no current target.
            boolean sequence = group.loadMode() == WaypointGroup.LoadMode.SEQUENCE && !group.showAllWaypoints();
            for (int i = 0; i < group.size(); i++) {
                if (!shown(group, i, sequence)) continue;
                Waypoint waypoint = group.get(i);
                WaypointerConfig look = WaypointStyles.resolve(config, group, waypoint);
                Vec3 centre = new Vec3(waypoint.centerX(), waypoint.centerY(), waypoint.centerZ());
                double distanceSq = centre.distanceToSqr(eye);
                // Distance culling applies only outside sequence mode. Squares are compared to
                // avoid a root, so a limit of 64 becomes 4096.
                if (!sequence && distanceSq > sq(look.maxStaticWaypointRenderDistance())) continue;
                if (look.hideWaypointsNearPlayer() && WaypointVisibility.isHiddenNearPlayer(waypoint, player.getX(), player.getY(),
                        player.getZ(), WaypointVisibility.squaredRadius(look.hideWaypointsNearRadius()))) continue;
                // The route line connects only the waypoints that passed every filter, in index
                // order.
                line.add(centre);
                int color = color(look, group, i, waypoint);
                // Only a sequence has a current waypoint. It gets the current opacity and may get
                // a tracer.
                boolean current = sequence && i == group.currentIndex();
                draw(engine, look, group, i, waypoint, centre, color, current, distanceSq);
                // The tracer takes the waypoint's own colour when matching is on, and the
                // configured tracer colour otherwise.
                if (current && look.showTracer() && !(group.loadMode() == WaypointGroup.LoadMode.STATIC && look.hideTracerOnStaticRoutes())) {
                    engine.submitLineFromCursor(centre, WorldRender.rgb(look.matchTracerToWaypointColor() ? color : look.tracerColor()),
                            (float) look.tracerOpacity(), (float) look.tracerThickness());
                }
            }
            // The line needs at least two points and is skipped when its opacity is zero.
            if (sequence && routeLook.showRouteLines() && routeLook.routeLineOpacity() > 0 && line.size() > 1) {
                engine.submitLinesFromPoints(line.toArray(Vec3[]::new), WorldRender.rgb(routeLook.routeLineColor()),
                        (float) routeLook.routeLineOpacity(), (float) routeLook.routeLineWidth(), true);
            }
        }
    }

    /** A sequence shows its current target with its sub-waypoints and the next main waypoint; a static route its unreached ones. */
    private static boolean shown(WaypointGroup group, int index, boolean sequence) {
        // Disabled waypoints are never drawn in either mode.
        if (group.get(index).isDisabled()) return false;
        // Outside sequence mode, static routes hide reached waypoints, and every other load mode
        // shows all of them.
        if (!sequence) return group.loadMode() != WaypointGroup.LoadMode.STATIC || !group.isStaticWaypointReached(index);
        int current = group.currentIndex();
        // A finished sequence, whose current index has reached its size, shows nothing.
        if (current >= group.size()) return false;
        int parent = group.activeSubwaypointParentIndex();
        // The next main waypoint is found from the active sub-waypoint parent, or from the current
        // waypoint when the parent index is negative.
        int next = group.childEndExclusive(parent < 0 ? current : parent);
        // The current waypoint, every waypoint whose parent main index equals the active parent,
        // and the next main waypoint are shown.
        return index == current || group.parentMainIndex(index) == parent || index == next;
    }

    private static int color(WaypointerConfig look, WaypointGroup group, int index, Waypoint waypoint) {
        // Painted or gradient groups use the group's per-index colour, and manual unpainted groups
        // use the style's waypoint colour. SequenceRoleColor may then swap in the previous,
        // current or next role colour when that option is on.
        int own = group.paintEnabled() || group.gradientMode() != WaypointGroup.GradientMode.MANUAL
                ? group.colorAt(index) : WaypointStyles.waypointColor(look, group, waypoint);
        return SequenceRoleColor.resolve(group, index, look.colorSequenceWaypointsByRole(),
                look.sequencePreviousWaypointColor(), look.sequenceCurrentWaypointColor(), look.sequenceNextWaypointColor(), own);
    }

    private static void draw(WorldRender engine, WaypointerConfig look, WaypointGroup group, int index, Waypoint waypoint,
            Vec3 centre, int color, boolean current, double distanceSq) {
        float[] rgb = WorldRender.rgb(color);
        // Half the box edge. Scale 1 gives 0.5, a full block; a tiny waypoint gives 0.2. The value
        // never drops below 0.05, so the box never vanishes.
        double half = Math.max(0.05, 0.5 * look.waypointMarkerScale() * (waypoint.hasFlag(Waypoint.FLAG_TINY) ? 0.4 : 1.0));
        AABB box = new AABB(centre.x - half, centre.y - half, centre.z - half, centre.x + half, centre.y + half, centre.z + half);
        // Through-wall drawing is off when either the config or the waypoint asks for line of
        // sight.
        boolean throughWalls = !look.lineOfSightOnly() && !waypoint.hasFlag(Waypoint.FLAG_LINE_OF_SIGHT);
        // Box fill and outline opacities are multiplied by this, so upcoming waypoints can be
        // fainter than the current one.
        float opacity = (float) (current ? look.currentWaypointOpacity() : look.upcomingWaypointOpacity());
        WaypointerConfig.BoxStyle style = look.effectiveBoxStyle();
        // Every style except OUTLINED fills the box, and FLAG_FILLED forces a fill even for
        // outlined boxes. The fill alpha is beaconOpacity times the role opacity.
        if (style != WaypointerConfig.BoxStyle.OUTLINED || waypoint.hasFlag(Waypoint.FLAG_FILLED)) {
            engine.submitFilledBox(box, rgb, (float) look.beaconOpacity() * opacity, throughWalls);
        }
        // The outline is drawn for every style except FILLED, unless its opacity is zero.
        if (style != WaypointerConfig.BoxStyle.FILLED && look.waypointOutlineOpacity() > 0) {
            engine.submitOutlinedBox(box, WorldRender.rgb(look.matchWaypointOutlineToWaypointColor() ? color : look.waypointOutlineColor()),
                    (float) look.waypointOutlineOpacity() * opacity, (float) look.waypointOutlineThickness(), throughWalls);
        }
        boolean beam = switch (look.beaconBeamMode()) {
            case OFF -> false;
            case CURRENT_ONLY -> current;
            case ALL_VISIBLE -> true;
        };
        // FLAG_NO_BEACON suppresses the beam for one waypoint whatever the beam mode.
        if (beam && !waypoint.hasFlag(Waypoint.FLAG_NO_BEACON)) {
            engine.submitBeaconBeam(new net.minecraft.core.BlockPos(waypoint.x(), waypoint.y(), waypoint.z()), rgb);
        }
        // Labels are built only within labelMaxDistance, and an empty label is not submitted.
        if (look.showLabels() && distanceSq <= sq(look.labelMaxDistance())) {
            Component label = label(look, group, index, waypoint, distanceSq);
            if (!label.getString().isEmpty()) {
                engine.submitText(label, centre.add(0, look.labelHeightOffset(), 0), (float) look.labelScale(), true);
            }
        }
    }

    private static Component label(WaypointerConfig look, WaypointGroup group, int index, Waypoint waypoint, double distanceSq) {
        StringBuilder text = new StringBuilder();
        // A name takes priority. Otherwise the index label is used when numbering is on; failing
        // both, the label starts empty.
        if (look.showWaypointNames() && waypoint.hasName()) text.append(AmpersandFormatting.translate(waypoint.name()));
        else if (look.numberUnnamedWaypoints()) text.append(group.displayIndexLabel(index));
        if (WaypointLabelAppearance.showDetail(look, distanceSq, false)) {
            // Detail parts appear only when showDetail allows them at this distance. Distance is
            // shown in rounded metres, so a squared distance of 150 gives 12m.
            if (look.showWaypointDistances()) text.append(text.isEmpty() ? "" : " ").append(Math.round(Math.sqrt(distanceSq))).append('m');
            if (look.labelShowRouteName()) text.append(" (").append(group.name()).append(')');
            if (look.labelShowCoordinates()) text.append(' ').append(waypoint.x()).append(", ").append(waypoint.y()).append(", ").append(waypoint.z());
        }
        return Component.literal(text.toString()).withColor(look.labelTextColor());
    }

    private static double sq(double value) {
        return value * value;
    }
}
