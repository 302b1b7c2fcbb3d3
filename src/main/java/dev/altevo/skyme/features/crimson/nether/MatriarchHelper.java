/*
 * Scans for the pearls every ten client ticks and draws them every frame. scan fills the shared
 * PEARLS list with the player-head armor stands near the Matriarch, and render boxes each one and
 * draws a line through their head points in the order route gives. PEARLS is replaced on every
 * scan, so render only sees the latest scan's stands and skips any removed since.
 */
package dev.altevo.skyme.features.crimson.nether;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The Heavy Pearls around the Matriarch: the skull stands near her are boxed, and a line runs from the
 * player through them (straight to the nearest, or in the shortest order when so configured).
 */
public final class MatriarchHelper {
    private static final double MATRIARCH_RANGE = 20.0;
    /**
     * Only scan writes it and only render reads it. It is emptied at the start of every scan, so
     * turning the feature off or losing the Matriarch clears the drawing.
     */
    private static final List<ArmorStand> PEARLS = new ArrayList<>();
    private static int ticks;

    private MatriarchHelper() {
    }

    private static ShFishingCrimsonConfig.Matriarch config() {
        return SkyMeConfigManager.get().shFishingCrimson.matriarch;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Scanning runs once every 10 ticks rather than every tick.
            if (++ticks % 10 == 0) scan(client);
        });
        WorldRender.register(MatriarchHelper::render);
    }

    private static void scan(Minecraft client) {
        PEARLS.clear();
        if (!config().enabled || !CrimsonIsleReputationHelper.inCrimsonIsle() || client.level == null || client.player == null) return;
        ArmorStand matriarch = null;
        // Searches named armor stands within 48 blocks of the player's box; if several names
        // contain "Matriarch", the last one found wins.
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, client.player.getBoundingBox().inflate(48), ArmorStand::hasCustomName)) {
            if (stand.getName().getString().contains("Matriarch")) matriarch = stand;
        }
        if (matriarch == null) return;
        // Pearls are the unnamed stands wearing a player head within 20 blocks of the Matriarch's
        // box.
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, matriarch.getBoundingBox().inflate(MATRIARCH_RANGE),
                stand -> !stand.hasCustomName() && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD))) {
            PEARLS.add(stand);
        }
    }

    /** The pearls in the order to collect them from {@code start}: nearest first, or nearest-next each time. */
    static List<Vec3> route(Vec3 start, List<Vec3> pearls, boolean shortest) {
        // Works on a copy, so the caller's list is not changed; an empty input gives an empty
        // route.
        List<Vec3> left = new ArrayList<>(pearls);
        List<Vec3> route = new ArrayList<>();
        Vec3 at = start;
        while (!left.isEmpty()) {
            Vec3 from = at;
            Vec3 next = left.stream().min(Comparator.comparingDouble(pearl -> pearl.distanceToSqr(from))).orElseThrow();
            route.add(next);
            left.remove(next);
            // Without shortest, at stays at start, so pearls are ordered only by their distance
            // from start. With it, each pick is the pearl nearest the previous pick. E.g. from x=0
            // with pearls at x=5, x=10 and x=-6, the plain order is 5, -6, 10 and the shortest
            // order is 5, 10, -6.
            if (shortest) at = next;
        }
        return route;
    }

    private static void render(WorldRender render) {
        var player = Minecraft.getInstance().player;
        if (PEARLS.isEmpty() || player == null) return;
        List<Vec3> positions = new ArrayList<>();
        for (ArmorStand pearl : PEARLS) {
            if (pearl.isRemoved()) continue;
            // The line targets a point 1.5 blocks above the stand's position.
            Vec3 head = pearl.position().add(0, 1.5, 0);
            positions.add(head);
            if (config().highlight) {
                // The box is raised 1.2 blocks and shrunk by 0.1 on each side. Its alpha comes
                // from the colour's top byte, e.g. 0x80 gives about 0.5.
                render.submitFilledBox(pearl.getBoundingBox().move(0, 1.2, 0).inflate(-0.1), WorldRender.rgb(config().highlightColor),
                        ((config().highlightColor >>> 24) & 0xFF) / 255f, true);
            }
        }
        // Because positions is not empty, route has at least one point, which the subList below
        // needs.
        if (!config().line || positions.isEmpty()) return;
        List<Vec3> route = route(player.getEyePosition(), positions, config().useShortestDistance);
        List<Vec3> points = new ArrayList<>();
        points.add(player.getEyePosition());
        // The simple line runs only from the eyes to the first pearl of the route.
        points.addAll(config().simpleLine ? route.subList(0, 1) : route);
        render.submitLinesFromPoints(points.toArray(Vec3[]::new), WorldRender.rgb(config().lineColor),
                ((config().lineColor >>> 24) & 0xFF) / 255f, 2.0F, true);
    }
}
