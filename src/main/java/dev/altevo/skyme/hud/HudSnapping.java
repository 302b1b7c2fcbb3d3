package dev.altevo.skyme.hud;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/**
 * What an element passing near another element, an alignment line, or the screen edge does to it
 * during a drag. Every method here is a pure function of its inputs. The grid gives organic drags a
 * clean resting place; near another element the grid is ignored entirely, so two elements meet flush.
 */
public final class HudSnapping {
    private HudSnapping() {}

    /** How close, in screen pixels, an element has to be before it edge-jumps onto a target. */
    public static final int SNAP_DISTANCE = 6;
    /** The invisible grid an unattracted drag settles onto, in screen pixels. */
    public static final int GRID = 10;

    /** {@code pos} after snapping one axis, and the red guide line it snapped to (or -1). */
    public record Result(int pos, int guide) {}

    /**
     * Moves {@code pos} (an {@code size}-wide extent on an axis {@code container} wide) onto its closest
     * target, measured from its start, center or end. If no target is within {@link #SNAP_DISTANCE},
     * it settles onto the grid instead.
     */
    public static Result snap(int pos, int size, int container, IntList targets) {
        // These are the offsets of the start, center and end from pos. For size 30 they are 0, 15
        // and 30.
        double[] anchors = {0, size / 2.0, size};
        double bestDist = Double.MAX_VALUE;
        int bestPos = pos, bestGuide = -1;
        for (double anchor : anchors) {
            for (int t = 0; t < targets.size(); t++) {
                int target = targets.getInt(t);
                double d = Math.abs(pos + anchor - target);
                // The comparison is strict, so on a tie the earlier anchor and the earlier target
                // win. Screen lines come before element lines.
                if (d < bestDist) {
                    bestDist = d;
                    // This is the position that puts this anchor on the target. With pos 97, size
                    // 30 and target 130, the end is 3 away, so pos becomes 100.
                    bestPos = (int) Math.round(target - anchor);
                    bestGuide = target;
                }
            }
        }
        // The distance limit includes exactly SNAP_DISTANCE.
        if (bestDist <= SNAP_DISTANCE) return new Result(clamp(bestPos, size, container), bestGuide);

        // Grid. Every alignment on the axis is a candidate: start, center, or end, whichever is
        // closest to a grid line.
        double bestGridDist = Double.MAX_VALUE;
        for (double anchor : anchors) {
            double position = pos + anchor;
            // Example with pos 97 and size 30. The start is 3 from 100, the center 112 is 2 from
            // 110, and the end is 3 from 130. The center wins, so pos becomes 95.
            double rounded = Math.round(position / GRID) * (long) GRID;
            if (Math.abs(position - rounded) < bestGridDist) {
                bestGridDist = Math.abs(position - rounded);
                bestPos = (int) Math.round(rounded - anchor);
            }
        }
        // Grid snaps report no guide, so no line is drawn.
        return new Result(clamp(bestPos, size, container), -1);
    }

    /** A scale snapped to a target, and which guide line it snapped to so the editor can draw one. */
    public record ScaleResult(
            float scale,
            /** The edge guide it snapped to, or -1. */
            int guideX,
            int guideY,
            int sameSize,
            /** Whether {@link #sameSize} matched the element's width rather than its height. */
            boolean sameWidth) {}

    /**
     * Snaps {@code scale} by what its edge lands on, growing toward the far edge. Right and bottom
     * anchored elements grow leftward and upward. Targets are ranked by how far they move that edge:
     * screen and element alignment lines, then the width or height of another element.
     *
     * <p>A target that would give a size of zero or less is skipped. If nothing is within
     * {@link #SNAP_DISTANCE}, the moving edge settles onto the grid.</p>
     */
    public static ScaleResult snapScale(
            float scale,
            int naturalWidth,
            int naturalHeight,
            int x,
            int y,
            boolean right,
            boolean bottom,
            int screenWidth,
            int screenHeight,
            List<HudManager.Bounds> elements) {
        float best = scale;
        // The start is just above SNAP_DISTANCE, so only a target within it replaces the unsnapped
        // scale. Distances are the pixels the moving edge travels.
        double bestDist = SNAP_DISTANCE + 0.001;
        int guideX = -1, guideY = -1, sameSize = -1;
        boolean sameWidth = false;
        IntList xTargets = targets(screenWidth, elements, true);
        IntList yTargets = targets(screenHeight, elements, false);
        for (int t = 0; t < xTargets.size(); t++) {
            int target = xTargets.getInt(t);
            // With x 100, target 160 and naturalWidth 40, the width is 60 and the scale is 1.5. A
            // target behind the anchored edge gives a width of 0 or less and is skipped.
            int width = right ? x - target : target - x; // the width that puts the far edge on this target
            if (width > 0 && naturalWidth > 0) {
                float candidate = (float) width / naturalWidth;
                double d = Math.abs(candidate - scale) * naturalWidth;
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                    guideX = target;
                    guideY = -1;
                    sameSize = -1;
                }
            }
        }
        // Ties keep the earlier winner: x lines, then y lines, then same-size matches.
        for (int t = 0; t < yTargets.size(); t++) {
            int target = yTargets.getInt(t);
            int height = bottom ? y - target : target - y;
            if (height > 0 && naturalHeight > 0) {
                float candidate = (float) height / naturalHeight;
                double d = Math.abs(candidate - scale) * naturalHeight;
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                    guideX = -1;
                    guideY = target;
                    sameSize = -1;
                }
            }
        }
        // Here sameSize is the index into elements, and sameWidth tells which dimension matched.
        for (int i = 0; i < elements.size(); i++) {
            HudManager.Bounds box = elements.get(i);
            if (naturalWidth > 0 && box.width() > 0) {
                float candidate = (float) box.width() / naturalWidth;
                double d = Math.abs(candidate - scale) * naturalWidth;
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                    guideX = guideY = -1;
                    sameSize = i;
                    sameWidth = true;
                }
            }
            if (naturalHeight > 0 && box.height() > 0) {
                float candidate = (float) box.height() / naturalHeight;
                double d = Math.abs(candidate - scale) * naturalHeight;
                if (d < bestDist) {
                    bestDist = d;
                    best = candidate;
                    guideX = guideY = -1;
                    sameSize = i;
                    sameWidth = false;
                }
            }
        }
        if (bestDist <= SNAP_DISTANCE) return new ScaleResult(best, guideX, guideY, sameSize, sameWidth);

        // Grid. The moving edge is put on the nearest grid line.
        double bestGridDist = Double.MAX_VALUE;
        // Width is tried first. Height replaces it only if its edge is strictly closer to a grid
        // line. If neither gives a positive size, the scale stays as it was. With x 100, scale 1.3
        // and width 40, the edge 152 goes to 150, so the scale becomes 1.25.
        if (naturalWidth > 0) {
            double edge = right ? x - scale * naturalWidth : x + scale * naturalWidth;
            double rounded = Math.round(edge / GRID) * (long) GRID;
            double width = right ? x - rounded : rounded - x;
            if (width > 0 && Math.abs(edge - rounded) < bestGridDist) {
                bestGridDist = Math.abs(edge - rounded);
                best = (float) (width / naturalWidth);
            }
        }
        if (naturalHeight > 0) {
            double edge = bottom ? y - scale * naturalHeight : y + scale * naturalHeight;
            double rounded = Math.round(edge / GRID) * (long) GRID;
            double height = bottom ? y - rounded : rounded - y;
            if (height > 0 && Math.abs(edge - rounded) < bestGridDist) best = (float) (height / naturalHeight);
        }
        return new ScaleResult(best, -1, -1, -1, false);
    }

    /**
     * A key size step: moves {@code scale} by {@code delta}, but stops early at the closest scale
     * within the step where the element's width or height matches another element's.
     *
     * @return the new scale, the index of the element it matched (or -1), and 1 if it matched on width
     */
    public static float[] matchSizeStep(
            float scale, float delta, int naturalWidth, int naturalHeight, List<HudManager.Bounds> elements) {
        boolean grow = delta > 0;
        // With no match, the full step is taken.
        float best = scale + delta;
        int index = -1;
        boolean onWidth = false;
        for (int i = 0; i < elements.size(); i++) {
            HudManager.Bounds box = elements.get(i);
            for (int axis = 0; axis < 2; axis++) {
                int natural = axis == 0 ? naturalWidth : naturalHeight;
                int edge = axis == 0 ? box.width() : box.height();
                if (natural <= 0 || edge <= 0) continue;
                float candidate = (float) edge / natural;
                // A size within 0.005 of the current scale is ignored, so repeated key presses
                // move off a size that already matches. The 0.0001 lets a match at the very end of
                // the step survive float rounding.
                boolean match = grow
                        ? candidate > scale + 0.005f && candidate <= scale + delta + 0.0001f
                        : candidate < scale - 0.005f && candidate >= scale + delta - 0.0001f;
                // The closest match to the current scale wins. The 0.0002 lets a match right at
                // the end of the step beat the plain step: 1.0 + 0.1 against a candidate of 1.1
                // records the match.
                if (match && Math.abs(candidate - scale) < Math.abs(best - scale) + (index < 0 ? 0.0002f : 0)) {
                    best = candidate;
                    index = i;
                    onWidth = axis == 0;
                }
            }
        }
        // The index is returned as a float, and -1 means no match.
        return new float[] {best, index, onWidth ? 1 : 0};
    }

    /**
     * Every interesting alignment on one axis of the screen or an element: the edges and the center
     * of either one.
     */
    public static IntList targets(int screenSize, List<HudManager.Bounds> elements, boolean horizontal) {
        IntList targets = new IntArrayList();
        // Screen lines come first, so they win ties in snap.
        targets.add(0);
        targets.add(screenSize / 2);
        targets.add(screenSize);
        for (HudManager.Bounds element : elements) {
            int position = horizontal ? element.x() : element.y();
            int size = horizontal ? element.width() : element.height();
            targets.add(position);
            // The center is rounded down. A width of 25 puts it 12 in.
            targets.add(position + size / 2);
            targets.add(position + size);
        }
        return targets;
    }

    /** Keeps {@code position} so the whole extent stays inside the container. */
    private static int clamp(int position, int size, int container) {
        // If the extent is bigger than the container, it is pinned at 0. With container 320 and
        // size 50, the range is 0 to 270.
        return Math.clamp(position, 0, Math.max(0, container - size));
    }
}
