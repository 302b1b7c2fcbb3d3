/*
 * Turns trapper theodolite chat readings into circles and draws them. onChat appends to a static
 * list, render draws every entry, and resetCircles empties it. TrevorFeatures drives all three: it
 * forwards chat, draws when its config allows, and resets on a quest start or a trapper reset.
 */
package dev.altevo.skyme.features.misc.trevor;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Talbot's Theodolite readings drawn as circles: each reading ("The target is around 53 blocks
 * above/below, at a 30 degree angle!") becomes a circle of that radius around where the player
 * stood, at the target's height; the animal is where the circles meet. Cleared with
 * "/skyme clearTalbotCircles", on a new quest and on a world change.
 */
public final class TalbotCircles {
    private static final Pattern READING = Pattern.compile(
            "The target is around (?<distance>\\d+) blocks (?<direction>above|below), at a (?<angle>\\d+) degrees? angle!?");
    private static final int COLOUR = 0xFF55FFFF;

    /** One reading: where it was taken, its radius and the target's height. */
    record Circle(Vec3 centre, float radius) {}

    /**
     * Grows by one for each matching chat line until it is reset.
     */
    private static final List<Circle> CIRCLES = new ArrayList<>();

    private TalbotCircles() {}

    public static void resetCircles() {
        CIRCLES.clear();
    }

    static void onChat(String message) {
        Matcher matcher = READING.matcher(message);
        var player = Minecraft.getInstance().player;
        // find() accepts the reading anywhere in the message; nothing is added while there is no
        // player.
        if (!matcher.find() || player == null) return;
        double distance = Double.parseDouble(matcher.group("distance"));
        // The reading is split into vertical and horizontal parts. For example, 53 blocks at 30
        // degrees gives a height of 53·sin 30° = 26.5 and a radius of 53·cos 30° ≈ 45.9.
        double angle = Math.toRadians(Double.parseDouble(matcher.group("angle")));
        // "below" flips the sign, so the centre sits under the player.
        double height = distance * Math.sin(angle) * (matcher.group("direction").equals("below") ? -1 : 1);
        float radius = (float) (distance * Math.cos(angle));
        // The centre is the player's position when the message arrived, moved to the target's
        // height.
        CIRCLES.add(new Circle(player.position().add(0, height, 0), radius));
    }

    static void render(WorldRender render) {
        for (Circle circle : CIRCLES) {
            render.submitOutlinedCircle(circle.centre(), circle.radius(), 2f, 96, COLOUR, true);
        }
    }
}
