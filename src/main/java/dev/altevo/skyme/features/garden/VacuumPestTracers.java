package dev.altevo.skyme.features.garden;

import dev.altevo.skyme.features.garden.extras.GardenExtras;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Tracers from the crosshair to pest heads while holding a vacuum, coloured by distance: green
 * for the closest, yellow near, orange mid, red far. Pest heads are recognised with
 * {@link GardenGlowAdder#isPestHead}.
 */
public final class VacuumPestTracers {
    /** Every internal id Hypixel gives a vacuum we want tracers for. */
    public static final Set<String> VACUUM_IDS = Set.of(
            "SKYMART_VACUUM",
            "SKYMART_TURBO_VACUUM",
            "SKYMART_HYPER_VACUUM",
            "TURBOMAX_VACUUM",
            "INFINI_VACUUM",
            "INFINI_VACUUM_HOOVERIUS");

    /**
     * distance is the straight-line distance in blocks from the player's eye to point; width is
     * the line thickness.
     */
    public record Tracer(Vec3 point, int colour, float width, double distance) {}

    // Tracer colours (player eye -> pest head). Closest is green and drawn last
    // (frontmost); farther pests step near -> mid -> far in colour and thickness.
    static final int CLOSEST = 0x55FF55;
    /**
     * Pests after the nearest use NEAR under 20 blocks, MID from 20 to under 40, and FAR at 40 and
     * beyond.
     */
    static final int NEAR = 0xFFFF55;
    static final int MID = 0xFFAA00;
    static final int FAR = 0xFF5555;
    static final float CLOSEST_WIDTH = 4f;

    private VacuumPestTracers() {}

    public static void init() {
        WorldRender.register(w -> GardenExtras.safe("vacuum pest tracers", () -> render(w)));
    }

    private static GardenConfig.PestTracers config() { return GardenFeatures.config().pestTracers; }

    public static boolean holdingVacuum() {
        // Either the held item's id is a listed vacuum, or GardenExtras reports a vacuum in hand.
        return VACUUM_IDS.contains(GardenExtras.heldItemId()) || GardenExtras.hasVacuumInHand();
    }

    /** Tracers from the player's eyes to every pest head, nearest first. */
    public static List<Tracer> tracers(float partialTick) {
        List<Tracer> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // Every disabled or unready case returns an empty list, never null.
        if (!config().enabled || !GardenFeatures.isInGarden() || mc.level == null || mc.player == null
                || !holdingVacuum()) return out;
        Vec3 eye = mc.player.getEyePosition(partialTick);
        List<Vec3> heads = new ArrayList<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof ArmorStand stand && stand.isAlive() && GardenGlowAdder.isPestHead(stand)) {
                heads.add(head(stand, partialTick));
            }
        }
        // Squared distance gives the same order without a square root.
        heads.sort(Comparator.comparingDouble(eye::distanceToSqr));
        for (int i = 0; i < heads.size(); i++) {
            Vec3 point = heads.get(i);
            double distance = eye.distanceTo(point);
            // After sorting, index 0 is the nearest pest, so exactly one tracer is green whenever
            // any pest is seen. A lone pest 50 blocks away is still green and 4 wide.
            if (i == 0) {
                out.add(new Tracer(point, CLOSEST, CLOSEST_WIDTH, distance));
            } else if (distance < 20) {
                out.add(new Tracer(point, NEAR, 2.5f, distance));
            } else if (distance < 40) {
                out.add(new Tracer(point, MID, 2.0f, distance));
            } else {
                out.add(new Tracer(point, FAR, 1.5f, distance));
            }
        }
        return out;
    }

    private static Vec3 head(ArmorStand stand, float partialTick) {
        // Aim near the top of the armor stand's bounding box.
        return stand.getPosition(partialTick).add(0, stand.getBbHeight() * 0.86, 0);
    }

    private static void render(WorldRender w) {
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        List<Tracer> lines = tracers(partialTick);
        // Nearest last so the green closest line stays frontmost.
        for (int i = lines.size() - 1; i >= 0; i--) {
            Tracer tracer = lines.get(i);
            w.submitLineFromCursor(tracer.point(), WorldRender.rgb(tracer.colour()), 1.0f, tracer.width());
            if (config().distanceLabels) {
                // Labels grow with distance so far ones stay readable: up to 5 blocks the scale is
                // 1, and at 30 blocks it is 6.
                float scale = Math.max((float) tracer.distance() / 5.0f, 1.0f);
                // Bold the closest pest's number.
                var label = Component.literal(Math.round(tracer.distance()) + "m").withColor(tracer.colour());
                // i indexes the nearest-first list, so 0 is the closest pest.
                if (i == 0) label = label.copy().withStyle(ChatFormatting.BOLD);
                // The label sits half a block above the tracer's end point.
                w.submitText(label, tracer.point().add(0, 0.5, 0), scale, -6.0f, true);
            }
        }
    }
}
