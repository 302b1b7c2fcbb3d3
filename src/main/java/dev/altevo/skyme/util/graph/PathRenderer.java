/*
 * Turns a Graph's nodes into a dense polyline and draws it each frame. Node positions are moved to
 * block centres and resampled about every half block with a Catmull-Rom spline, and each sample
 * records once whether it sits in water. updateNearSegment recomputes per-call state: the distance
 * left to the target, how far along visible points the near curve reaches, and which samples near
 * a water/non-water boundary are flagged as peek. render reads that state, so updateNearSegment
 * should run first. It draws a quadratic Bézier from an anchor by the player to that distance
 * along the path, straight segments for the rest, a line from the last node to the target and a
 * filled box there.
 */
package dev.altevo.skyme.util.graph;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Renders the pathfinding route as a smooth curve close to the player, followed by
/// straight line segments further away.
public final class PathRenderer {
    /**
     * Spacing of the spline samples; also the lower bound for the near-curve length and the
     * divisor for the peek radius.
     */
    private static final double SUBDIVISION_STEP = 0.5;
    /**
     * Upper bound on the arc length covered by the near curve.
     */
    private static final double CURVE_RADIUS = 8.0;
    /**
     * Added to the standing eye height, so the non-eye anchor sits 0.62 above the player's feet.
     */
    private static final double ANCHOR_Y_OFFSET = -1.0;
    private static final double ANCHOR_FORWARD_DIST = 0.7;
    private static final double CONTROL_POINT_SCALE = 0.5;
    private static final double TANGENT_LOOKAHEAD = 1.5;
    private static final int NEAR_LINE_WIDTH = 6;
    private static final int FAR_LINE_WIDTH = 4;
    /**
     * Divided by the sample spacing this gives 8 samples marked as peek on each side of a water
     * boundary.
     */
    private static final double PEEK_DISTANCE = 4.0;
    private static final int BEZIER_SEGMENTS = 30;
    private static final double STANDING_EYE_HEIGHT = 1.62;
    /**
     * Margin added on every side of the waypoint box before it is submitted.
     */
    private static final double EXPAND = 0.0020000000949949026;
    public final Graph path;
    private final int color;
    private final Vec3 targetLocation;
    private final List<PathPoint> pathPoints;
    /// Total arc length of the near-player Bézier — set by [#updateNearSegment]; read by [#findBezierEnd].
    private double nearCurveLength = 0;
    /// Distance from the player along the path to the target.
    private double remainingDistance = 0;
    /**
     * Number of drawLine calls in the last render; every Bézier adds BEZIER_SEGMENTS to it.
     */
    private int lastFrameSegments = 0;

    /**
     * Water flags are read from the client level once, here; with no level loaded every sample
     * counts as dry.
     */
    public PathRenderer(Graph path, int color, Vec3 targetLocation) {
        this.path = path;
        this.color = color;
        this.targetLocation = targetLocation;
        List<Vec3> nodePositions = new ArrayList<>();
        for (GraphNode node : path.nodes()) {
            nodePositions.add(addHalf(node.position));
        }
        List<PathPoint> points = new ArrayList<>();
        for (Vec3 pos : subdividePositions(nodePositions)) {
            points.add(new PathPoint(pos, isWater(pos)));
        }
        this.pathPoints = points;
    }

    public double remainingDistance() {
        return this.remainingDistance;
    }

    public int lastFrameSegmentsForTesting() {
        return this.lastFrameSegments;
    }

    public void render(WorldRender render) {
        this.lastFrameSegments = 0;
        this.renderPathSegments(render);
        GraphNode node = this.path.last();
        if (node == null) {
            return;
        }
        // Uses the far width and takes its visibility from the last sample's peek flag.
        this.drawLine(render, addHalf(node.position), addHalf(this.targetLocation), FAR_LINE_WIDTH, !this.pathPoints.getLast().isPeek);
        drawWaypointFilled(render, this.targetLocation, this.color);
    }

    private void renderPathSegments(WorldRender render) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // Interpolated with the partial tick so the anchor follows the camera smoothly between
        // ticks.
        Vec3 eye = exactPlayerEyeLocation(player);
        Vec3 start = calculateEyePos(player, eye);
        if (this.pathPoints.isEmpty()) {
            return;
        }
        if (this.pathPoints.size() == 1) {
            this.renderSingleNodeCurve(render, eye, start, this.pathPoints.getFirst());
            return;
        }
        // Arc length is measured from the player's projection onto the polyline, so the curve list
        // starts there and continues with every later sample.
        Projection projection = this.projectOntoPath(eye);
        int nextIdx = projection.nextIdx();
        List<Vec3> curvePoints = new ArrayList<>();
        curvePoints.add(projection.pos());
        for (int i = nextIdx; i < this.pathPoints.size(); i++) {
            curvePoints.add(this.pathPoints.get(i).pos);
        }
        // A curve end's index maps back to pathPoints: curvePoints[j] equals pathPoints[nextIdx +
        // j - 1]. With nextIdx 5, an end on the first segment reports index 5, the sample the
        // curve is heading to.
        var bezierEnd = findBezierEnd(curvePoints, nextIdx);
        if (bezierEnd == null) {
            return;
        }
        // Pushes the anchor 0.7 blocks toward the curve end so the curve does not start inside the
        // player.
        Vec3 curveStart = start.add(bezierEnd.pos().subtract(eye).normalize().scale(ANCHOR_FORWARD_DIST));
        // Tangent is a unit vector; scale its length to CONTROL_POINT_SCALE × anchor span to place
        // the control point.
        double handleLength = curveStart.distanceTo(bezierEnd.pos()) * CONTROL_POINT_SCALE;
        // Placing the control point behind the end along the path tangent makes the curve meet the
        // path smoothly; an anchor 6 blocks from the end gives a 3-block handle.
        Vec3 controlPoint = bezierEnd.pos().subtract(bezierEnd.tangent().scale(handleLength));
        // With the camera in water the curve and its joining line are drawn with visible false.
        boolean visible = !isRenderingUnderwater();
        this.drawBezier2(render, curveStart, controlPoint, bezierEnd.pos(), NEAR_LINE_WIDTH, visible);
        if (bezierEnd.nextIdx() > this.pathPoints.size() - 1) {
            return;
        }
        PathPoint nextPoint = this.pathPoints.get(bezierEnd.nextIdx());
        // Joins the curve end to the sample it lies before; if the end landed exactly on that
        // sample this line has zero length.
        this.drawLine(render, bezierEnd.pos(), nextPoint.pos, NEAR_LINE_WIDTH, visible && !nextPoint.isPeek);
        // Each remaining segment is drawn with visible false when either endpoint is flagged peek.
        for (int i = bezierEnd.nextIdx(); i < this.pathPoints.size() - 1; i++) {
            PathPoint from = this.pathPoints.get(i);
            PathPoint to = this.pathPoints.get(i + 1);
            this.drawLine(render, from.pos, to.pos, NEAR_LINE_WIDTH, !from.isPeek && !to.isPeek);
        }
    }

    /// Draws the approach curve when the path consists of a single point.
    private void renderSingleNodeCurve(WorldRender render, Vec3 eye, Vec3 start, PathPoint point) {
        Vec3 pos = point.pos;
        Vec3 dir = pos.subtract(eye).normalize();
        Vec3 curveStart = start.add(dir.scale(ANCHOR_FORWARD_DIST));
        // The eye→node direction doubles as the end tangent for the approach handle.
        this.drawBezier2(render, curveStart,
                pos.subtract(dir.scale(curveStart.distanceTo(pos) * CONTROL_POINT_SCALE)),
                pos, NEAR_LINE_WIDTH, !isRenderingUnderwater());
    }

    /// Follows the path for [TANGENT_LOOKAHEAD] blocks from `start` and returns the direction
    /// towards the point reached, giving a stable tangent at `start`.
    private Vec3 walkTangent(List<Vec3> points, int startIdx, Vec3 start) {
        // With 0.5-block samples the walk covers three steps and returns the direction to the
        // point 1.5 blocks ahead.
        double remaining = TANGENT_LOOKAHEAD;
        Vec3 current = start;
        for (int j = startIdx; j < points.size(); j++) {
            Vec3 next = points.get(j);
            double step = current.distanceTo(next);
            // The lookahead ends inside this segment, so stop partway along it.
            if (step >= remaining) {
                return current.add(next.subtract(current).normalize().scale(remaining))
                        .subtract(start).normalize();
            }
            remaining -= step;
            current = next;
        }
        // When the points run out before covering the lookahead window, point from the start
        // toward the last sample. If both coincide (or nearly so), normalize() would yield NaNs,
        // so fall back to the direction of the last segment.
        return current.distanceToSqr(start) > 1.0E-4
                ? current.subtract(start).normalize()
                : points.getLast().subtract(points.get(points.size() - 2)).normalize();
    }

    /// Walks along [points] accumulating arc length up to [nearCurveLength]. Returns the position
    /// and path tangent at that distance, or `null` if there are fewer than two points.
    private @Nullable CurveEnd findBezierEnd(List<Vec3> points, int startIndex) {
        double travelled = 0;
        CurveEnd end = null;
        // If nearCurveLength exceeds the whole list, the loop ends and the last point is returned
        // with its last segment's direction.
        for (int j = 1; j < points.size(); j++) {
            Vec3 prev = points.get(j - 1);
            Vec3 next = points.get(j);
            double segLength = prev.distanceTo(next);
            double remainingCurve = this.nearCurveLength - travelled;
            // Example: with a length of 8 and 7.6 already travelled, a 0.5 segment is cut 0.4 in
            // and the tangent is walked from there.
            if (segLength >= remainingCurve) {
                Vec3 endPos = prev.add(next.subtract(prev).normalize().scale(remainingCurve));
                return new CurveEnd(endPos, walkTangent(points, j, endPos), startIndex + j - 1);
            }
            travelled += segLength;
            end = new CurveEnd(next, next.subtract(prev).normalize(), startIndex + j - 1);
        }
        return end;
    }

    /**
     * Checks every segment and keeps the earliest on ties; nextIdx is the index of the winning
     * segment's end sample. Needs at least two samples.
     */
    private Projection projectOntoPath(Vec3 point) {
        double bestDistSq = Double.MAX_VALUE;
        Vec3 bestPos = this.pathPoints.getFirst().pos;
        int bestNext = 1;
        for (int i = 0; i < this.pathPoints.size() - 1; i++) {
            Vec3 closest = nearestPointOnLine(point, this.pathPoints.get(i).pos, this.pathPoints.get(i + 1).pos);
            double distanceToSqr = point.distanceToSqr(closest);
            if (distanceToSqr < bestDistSq) {
                bestDistSq = distanceToSqr;
                bestPos = closest;
                bestNext = i + 1;
            }
        }
        return new Projection(bestPos, bestNext);
    }

    public void updateNearSegment() {
        for (PathPoint pathPoint : this.pathPoints) {
            // Peek flags are rebuilt from scratch on each call.
            pathPoint.isPeek = false;
        }
        Vec3 playerPos = GraphUtils.playerPosition();
        // Chosen by straight distance to the samples, not by projection onto segments.
        int closestIdx = findClosestIndex(this.pathPoints, playerPos);
        this.remainingDistance = this.calculateDistance(closestIdx, playerPos);
        // Walk from the closest point forward, accumulating arc length while points are
        // visible. The first hidden point ends the walk.
        double curveLen = 0;
        // Stops at the first sample blocked by block colliders or 150 or more blocks from the eye;
        // the length is clamped to CURVE_RADIUS.
        for (int i = closestIdx + 1; i < this.pathPoints.size(); i++) {
            if (!canBeSeen(this.pathPoints.get(i).pos)) {
                break;
            }
            curveLen += this.pathPoints.get(i - 1).pos.distanceTo(this.pathPoints.get(i).pos);
            if (curveLen >= CURVE_RADIUS) {
                curveLen = CURVE_RADIUS;
                break;
            }
        }
        // Kept at least one sample spacing, so a hidden next sample still gives a 0.5-block curve.
        this.nearCurveLength = Math.max(curveLen, SUBDIVISION_STEP);
        int peekRadius = (int) (PEEK_DISTANCE / SUBDIVISION_STEP);
        // Scans from one before the closest sample; a transition between 20 and 21 marks samples
        // 13 to 29. The scan stops at the first transition whose sample cannot be seen.
        for (int idx = Math.max(0, closestIdx - 1); idx < this.pathPoints.size() - 1; idx++) {
            if (this.pathPoints.get(idx).isWater != this.pathPoints.get(idx + 1).isWater) {
                if (!canBeSeen(this.pathPoints.get(idx).pos)) break;
                int from = Math.max(0, idx + 1 - peekRadius);
                int to = Math.min(this.pathPoints.size() - 1, idx + 1 + peekRadius);
                for (int k = from; k <= to; k++) {
                    this.pathPoints.get(k).isPeek = true;
                }
            }
        }
    }

    /**
     * Straight line from the player to the sample, plus arc length to the last sample, plus the
     * gap from there to the target's centre.
     */
    private double calculateDistance(int idx, Vec3 playerPos) {
        double rawDistance = this.pathPoints.get(idx).pos.distanceTo(playerPos);
        for (int j = idx; j < this.pathPoints.size() - 1; j++) {
            rawDistance += this.pathPoints.get(j).pos.distanceTo(this.pathPoints.get(j + 1).pos);
        }
        return rawDistance + this.pathPoints.getLast().pos.distanceTo(addHalf(this.targetLocation));
    }

    /// Returns the squared distance from the player to the nearest subdivided path point.
    public double nearestPathDistanceSq() {
        // No samples means no distance, reported as the largest double.
        if (this.pathPoints.isEmpty()) {
            return Double.MAX_VALUE;
        }
        Vec3 playerPos = GraphUtils.playerPosition();
        double minDistSq = Double.MAX_VALUE;
        for (PathPoint point : this.pathPoints) {
            minDistSq = Math.min(minDistSq, point.pos.distanceToSqr(playerPos));
        }
        return minDistSq;
    }

    // Catmull-Rom spline interpolation — generates smooth curves through path nodes.
    private static Vec3 catmullRomPoint(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double t) {
        // Uniform Catmull-Rom: t = 0 returns p1 and t = 1 returns p2, so every node stays on the
        // curve.
        double t2 = t * t;
        double t3 = t2 * t;
        Vec3 a = p1.scale(2.0);
        Vec3 b = p2.subtract(p0).scale(t);
        Vec3 c = p0.scale(2.0).subtract(p1.scale(5.0)).add(p2.scale(4.0)).subtract(p3).scale(t2);
        Vec3 d = p1.scale(3.0).subtract(p0).subtract(p2.scale(3.0)).add(p3).scale(t3);
        return a.add(b).add(c).add(d).scale(0.5);
    }

    private static List<Vec3> subdividePositions(List<Vec3> points) {
        // Fewer than two positions are returned unchanged.
        if (points.size() < 2) return points;
        List<Vec3> result = new ArrayList<>();
        result.add(points.getFirst());
        for (int i = 0; i < points.size() - 1; i++) {
            // At the ends the missing neighbour is replaced by the endpoint itself.
            Vec3 p0 = i - 1 >= 0 ? points.get(i - 1) : points.get(i);
            Vec3 p1 = points.get(i);
            Vec3 p2 = points.get(i + 1);
            Vec3 p3 = i + 2 < points.size() ? points.get(i + 2) : points.get(i + 1);
            // A 2.3-block segment gives 4 samples at t = 0.25 to 1.0, the last equal to the next
            // node; a zero-length segment still gives one.
            int steps = Math.max((int) (p1.distanceTo(p2) / SUBDIVISION_STEP), 1);
            for (int s = 1; s <= steps; s++) {
                result.add(catmullRomPoint(p0, p1, p2, p3, s / (double) steps));
            }
        }
        return result;
    }

    /**
     * Ties keep the earlier index; an empty list returns 0.
     */
    private static int findClosestIndex(List<PathPoint> points, Vec3 playerPos) {
        int closest = 0;
        double bestDist = Double.MAX_VALUE;
        for (int k = 0; k < points.size(); k++) {
            double distanceTo = points.get(k).pos.distanceTo(playerPos);
            if (distanceTo < bestDist) {
                bestDist = distanceTo;
                closest = k;
            }
        }
        return closest;
    }

    /// Shifts a block-corner position to the block centre.
    private static Vec3 addHalf(Vec3 pos) {
        return pos.add(0.5, 0.5, 0.5);
    }

    /**
     * Projects onto the segment and clamps t to [0, 1]; a zero-length segment returns its start.
     */
    private static Vec3 nearestPointOnLine(Vec3 point, Vec3 segStart, Vec3 segEnd) {
        Vec3 segment = segEnd.subtract(segStart);
        Vec3 toPoint = point.subtract(segStart);
        double lengthSqr = segment.lengthSqr();
        double t = 0.0;
        if (lengthSqr != 0.0) {
            t = Math.clamp(toPoint.dot(segment) / lengthSqr, 0.0, 1.0);
        }
        return segment.scale(t).add(segStart);
    }

    private static boolean isWater(Vec3 pos) {
        ClientLevel world = Minecraft.getInstance().level;
        return world != null && world.getBlockState(BlockPos.containing(pos))
                .is(Blocks.WATER);
    }

    private static boolean canBeSeen(Vec3 target) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) return false;
        // Uses the tick position, not the interpolated one used for drawing.
        Vec3 eye = player.position().add(0.0, player.getEyeHeight(), 0.0);
        if (eye.distanceTo(target) >= 150.0) return false;
        // The ray tests block colliders and ignores fluids; a miss means nothing is in the way.
        return minecraft.level.clip(new ClipContext(eye, target,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .getType() == HitResult.Type.MISS;
    }

    private static Vec3 exactPlayerEyeLocation(LocalPlayer player) {
        var dt = Minecraft.getInstance().getDeltaTracker();
        float gameTimeDeltaPartialTick = dt.getGameTimeDeltaPartialTick(true);
        // A dead player is not interpolated; the last tick position is used.
        Vec3 playerPos = player.isAlive()
                ? player.getPosition(gameTimeDeltaPartialTick)
                : player.position();
        return playerPos.add(0.0, (double) player.getEyeHeight(), 0.0);
    }

    private static Vec3 calculateEyePos(LocalPlayer player, Vec3 eye) {
        // With the config option on, the anchor is 2 blocks along the look vector; otherwise it is
        // derived from the feet, so crouching or swimming does not move it.
        if (SkyMeConfigManager.get().crimsonStorage.pathfind.startFromEye) return eye.add(player.getLookAngle().scale(2));
        double eyeY = eye.y - player.getEyeHeight() + STANDING_EYE_HEIGHT;
        return new Vec3(eye.x, eyeY + ANCHOR_Y_OFFSET, eye.z);
    }

    private static boolean isRenderingUnderwater() {
        return Minecraft.getInstance().gameRenderer.mainCamera().getFluidInCamera() == FogType.WATER;
    }

    private void drawLine(WorldRender render, Vec3 from, Vec3 to, int width, boolean visible) {
        // Alpha comes from the colour's top byte; 0x80 gives about 0.5. The visible flag is
        // inverted before being passed on.
        this.lastFrameSegments += 1;
        render.submitLinesFromPoints(new Vec3[]{from, to}, WorldRender.rgb(this.color),
                (this.color >>> 24) / 255.0f, width, !visible);
    }

    private void drawBezier2(WorldRender render, Vec3 p0, Vec3 p1, Vec3 p2, int width, boolean visible) {
        // Draws the curve as BEZIER_SEGMENTS chords from t = s/30 to (s+1)/30.
        for (int s = 0; s < BEZIER_SEGMENTS; s++) {
            this.drawLine(render, bezierPoint((float) s / BEZIER_SEGMENTS, p0, p1, p2),
                    bezierPoint((float) (s + 1) / BEZIER_SEGMENTS, p0, p1, p2), width, visible);
        }
    }

    /**
     * Quadratic Bézier; the weights are computed in float precision.
     */
    private static Vec3 bezierPoint(float t, Vec3 p0, Vec3 p1, Vec3 p2) {
        float oneMinusT = 1.0f - t;
        float tSq = t * t;
        float oneMinusTSq = oneMinusT * oneMinusT;
        return new Vec3(
                oneMinusTSq * p0.x + 2.0f * oneMinusT * t * p1.x + tSq * p2.x,
                oneMinusTSq * p0.y + 2.0f * oneMinusT * t * p1.y + tSq * p2.y,
                oneMinusTSq * p0.z + 2.0f * oneMinusT * t * p1.z + tSq * p2.z);
    }

    static void drawWaypointFilled(WorldRender render, Vec3 pos, int color) {
        // Opacity rises with squared camera distance: 10 blocks gives 0.1 + 0.5 = 0.6, and from
        // about 13.4 blocks it is 1.0; the floor is 0.2.
        float distanceFade = Math.clamp(
                0.1f + 0.005f * (float) WorldRender.camera().position().distanceToSqr(pos), 0.2f, 1.0f);
        // A unit box with pos as its minimum corner, filled with the colour dimmed to 90 percent.
        AABB aabb = new AABB(pos.x, pos.y, pos.z, pos.x + 1.0, pos.y + 1.0, pos.z + 1.0)
                .inflate(EXPAND);
        float[] fs = WorldRender.rgb(color);
        render.submitFilledBox(aabb,
                new float[]{fs[0] * 0.9f, fs[1] * 0.9f, fs[2] * 0.9f},
                ((color >>> 24) / 255.0f) * distanceFade,
                true);
    }

    private record Projection(Vec3 pos, int nextIdx) {
    }

    /**
     * nextIdx is the pathPoints index of the sample at or just after the curve end.
     */
    private record CurveEnd(Vec3 pos, Vec3 tangent, int nextIdx) {
    }

    /**
     * isWater is fixed at construction; isPeek is rewritten by each updateNearSegment call and
     * read while drawing.
     */
    private static final class PathPoint {
        final Vec3 pos;
        final boolean isWater;
        boolean isPeek = false;

        PathPoint(Vec3 pos, boolean isWater) {
            this.pos = pos;
            this.isWater = isWater;
        }
    }
}
