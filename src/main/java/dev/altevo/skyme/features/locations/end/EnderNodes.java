/*
 * Finds ender nodes from witch-particle packets and draws waypoints on them. onParticle counts
 * particles per block and makes a block a node once it reaches five, stamping the time. The render
 * callback is registered only when the first qualifying particle arrives; it prunes stale or mined
 * nodes and trims the counts before drawing. Both maps are static state keyed by block position.
 */
package dev.altevo.skyme.features.locations.end;

import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;
import dev.altevo.skyme.features.locations.LocationsConfig;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

/**
 * Ender nodes: a block surrounded by repeated witch particles is an ender node; it gets a waypoint
 * in the configured style until it turns to air (mined) or goes quiet for 10 s.
 */
public final class EnderNodes {
    static final int PARTICLES_NEEDED = 5;
    static final long FORGET_MS = 10_000;

    /**
     * Particle count per block, held in a one-element array so it can be bumped in place without
     * putting it back.
     */
    private static final Map<BlockPos, int[]> counts = new LinkedHashMap<>();
    /**
     * Node position mapped to the time of its latest particle since it reached the threshold.
     */
    private static final Map<BlockPos, Long> nodes = new LinkedHashMap<>();
    private static boolean registered = false;

    private EnderNodes() {
    }

    static LocationsConfig.TheEnd config() {
        return LocationsFeatures.config().end;
    }

    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        if (!config().enableEnderNodeHelper || !LocationsFeatures.isInTheEnd() || packet.getParticle().getType() != ParticleTypes.WITCH) return;
        if (!registered) {
            registered = true;
            WorldRender.register(EnderNodes::render);
        }
        // The particle's coordinates are floored to the block that contains it.
        BlockPos pos = BlockPos.containing(Math.floor(packet.getX()), Math.floor(packet.getY()), Math.floor(packet.getZ()));
        var level = Minecraft.getInstance().level;
        // Particles over air, or with no level loaded, are not counted.
        if (level == null || level.getBlockState(pos).isAir()) return;
        int[] count = counts.computeIfAbsent(pos, p -> new int[1]);
        // Every particle after the fifth refreshes the timestamp, so a node stays while it keeps
        // emitting and is dropped 10 s after its last one.
        if (++count[0] >= PARTICLES_NEEDED) nodes.put(pos, System.currentTimeMillis());
    }

    private static void render(WorldRender render) {
        long now = System.currentTimeMillis();
        var level = Minecraft.getInstance().level;
        // Pruning runs on every frame even with the feature off, so nodes don't linger; with no
        // level loaded, all nodes are dropped.
        nodes.entrySet().removeIf(entry -> now - entry.getValue() > FORGET_MS || level == null || level.getBlockState(entry.getKey()).isAir());
        // Counts of blocks that aren't nodes are removed only while the map holds more than 256
        // entries, which keeps it bounded.
        counts.keySet().removeIf(pos -> !nodes.containsKey(pos) && counts.size() > 256);
        if (!config().enableEnderNodeHelper || !config().waypoint || !LocationsFeatures.isInTheEnd()) return;
        for (BlockPos pos : nodes.keySet()) new Waypoint(pos, "", 0x80AA00AA, config().enderNodeWaypointType).render(render);
    }
}
