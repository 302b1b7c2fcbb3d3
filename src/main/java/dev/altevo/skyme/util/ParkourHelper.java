/*
 * Tracks a player's progress through a fixed course of platforms and draws the next few of them in
 * the world. Both render and inParkour first call update, which stores as current the furthest
 * platform whose box centre is within range of the player. onFinish fires when current moves onto
 * the last index. Progress is not one-way: standing near an earlier platform moves current back.
 * The owner calls reset to start again.
 */
package dev.altevo.skyme.util;

import dev.altevo.skyme.util.render.WorldRender;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Guides the player along a parkour: a list of platforms (lower corners, {@code platformSize}
 * blocks across) walked in order, with optional shortcuts from one platform to a later one.
 * The player is on a platform within {@code detectionRange} blocks of its centre; the next
 * {@link #lookAhead} platforms are drawn with lines between them.
 */
public final class ParkourHelper {
    /** A jump from platform {@code from} straight to platform {@code to}. */
    public record ShortCut(int from, int to) {
    }

    /**
     * Lower corners, indexed in walking order. Both current and the shortcut indices refer to
     * positions in this list.
     */
    private final List<Vec3> locations;
    private final List<ShortCut> shortCuts;
    /**
     * Edge length of every platform box on all three axes, so each box is a cube growing from its
     * corner.
     */
    private final double platformSize;
    /**
     * Compared against the distance from the player's position to the cube's centre, which is
     * platformSize / 2 above the corner. With platformSize 1, a player standing on top is 0.5 from
     * the centre.
     */
    private final double detectionRange;
    /**
     * Runs inside update each time current moves onto the last platform from another index.
     */
    private final Runnable onFinish;

    /** Rainbow colours along the course instead of {@link #monochromeColor}. */
    public boolean rainbowColor = true;
    /** RGB colour of the platforms when not rainbow. */
    public int monochromeColor = 0x55FF55;
    /** How many platforms ahead are shown. */
    public int lookAhead = 2;
    /** Outlines the platforms as well as filling them. */
    public boolean outline = true;

    /** The platform the player reached last, -1 before the start. */
    private int current = -1;

    public ParkourHelper(List<Vec3> locations, List<ShortCut> shortCuts, double platformSize, double detectionRange,
                         Runnable onFinish) {
        // The copies keep later changes to the caller's lists from shifting the indices that
        // current and the shortcuts point at.
        this.locations = List.copyOf(locations);
        this.shortCuts = List.copyOf(shortCuts);
        this.platformSize = platformSize;
        this.detectionRange = detectionRange;
        this.onFinish = onFinish;
    }

    /** Back to the start, as after falling into the lava. */
    public void reset() {
        current = -1;
    }

    /** Whether the player is on the course, past the start and short of the end. */
    public boolean inParkour() {
        update();
        // The last platform counts as finished rather than on the course, so with 10 platforms
        // only indices 0 to 8 give true.
        return current >= 0 && current < locations.size() - 1;
    }

    /** Moves {@link #current} to the furthest platform the player stands on. */
    private void update() {
        Minecraft client = Minecraft.getInstance();
        // With no player or an empty course, current stays as it was.
        if (client.player == null || locations.isEmpty()) {
            return;
        }
        Vec3 player = client.player.position();
        // Scanning from the end makes the furthest platform in range win when several are close,
        // so landing after a shortcut counts at once.
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (box(i).getCenter().distanceTo(player) <= detectionRange) {
                // Assigning only on a change stops onFinish firing every frame while the player
                // stays on the last platform. Leaving it and coming back fires it again.
                if (i != current) {
                    current = i;
                    if (i == locations.size() - 1) {
                        onFinish.run();
                    }
                }
                return;
            }
        }
    }

    private AABB box(int index) {
        Vec3 corner = locations.get(index);
        // The box spans from the corner to corner plus platformSize on each axis, and its centre
        // is both the detection point and the line endpoint.
        return new AABB(corner.x, corner.y, corner.z,
                corner.x + platformSize, corner.y + platformSize, corner.z + platformSize);
    }

    private int color(int index) {
        // The hue steps 0.04 per platform and wraps every 25 platforms. The alpha byte is masked
        // off both from HSBtoRGB's result and from monochromeColor.
        return rainbowColor ? Color.HSBtoRGB((index * 0.04f) % 1f, 1f, 1f) & 0xFFFFFF : monochromeColor & 0xFFFFFF;
    }

    public void render(WorldRender render) {
        update();
        if (locations.isEmpty()) {
            return;
        }
        // Before the start (current -1), from and to are both 0, so only platform 0 is drawn.
        int from = Math.max(current, 0);
        // Clamped so the range never runs past the last platform; for example, current 7,
        // lookAhead 2 and 9 platforms give 7 to 8.
        int to = current < 0 ? 0 : Math.min(locations.size() - 1, current + lookAhead);
        for (int i = from; i <= to; i++) {
            float[] rgb = WorldRender.rgb(color(i));
            // The platform the player is on gets no box, only its line to the next one.
            if (i != current) {
                render.submitFilledBox(box(i), rgb, 0.5f, true);
                if (outline) {
                    render.submitOutlinedBox(box(i), rgb, 1f, true);
                }
            }
            // Lines join consecutive platforms inside the range, so the last platform drawn has no
            // outgoing line.
            if (i < to) {
                render.submitLinesFromPoints(new Vec3[]{box(i).getCenter(), box(i + 1).getCenter()}, rgb, 1f, 3f, true);
            }
        }
        for (ShortCut shortCut : shortCuts) {
            // A shortcut is drawn when its start lies in the visible range and its end is a later
            // platform that exists. Backward or out-of-range entries are skipped instead of
            // throwing.
            if (shortCut.from() >= from && shortCut.from() <= to && shortCut.to() > shortCut.from()
                    && shortCut.to() < locations.size()) {
                render.submitLinesFromPoints(new Vec3[]{box(shortCut.from()).getCenter(), box(shortCut.to()).getCenter()},
                        WorldRender.rgb(0xFFFF55), 1f, 2f, true);
            }
        }
    }
}
