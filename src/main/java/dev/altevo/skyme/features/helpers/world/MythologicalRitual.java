/*
 * Keeps static state fed by several hooks. Particle packets, through onParticleSafely, record
 * burrows by block; while a trail is open they also add lava-drip points to a list and a
 * regression. Using the spade closes any open trail and opens a new one, and dig messages in chat
 * remove the burrow nearest the player. A level change clears the burrows, the guess and the
 * previous line. finishTrail fits a line to the trail and intersects it with the previous throw's
 * line to set the guess, and a render callback draws every burrow and the guess as waypoints.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Mythological ritual (Diana): burrows found by their particles get waypoints (start, mob, treasure);
 * each Ancestral Spade throw's lava-drip trail is fitted to a line, and where the last two lines
 * cross is marked as the guessed next burrow. Digging a burrow out removes the nearest one.
 */
public final class MythologicalRitual {
    static final String SPADE = "ANCESTRAL_SPADE";
    /**
     * Drips that arrive more than 3000 ms after the throw close the trail instead of extending it.
     */
    static final long TRAIL_MS = 3000;

    enum BurrowType {
        START(0xFF55FF55, "Start"), MOB(0xFFFF5555, "Mob"), TREASURE(0xFFFFAA00, "Treasure");

        final int color;
        final String label;

        BurrowType(int color, String label) {
            this.color = color;
            this.label = label;
        }
    }

    /**
     * Keyed by block, so a repeat particle on the same block overwrites its type; insertion order
     * sets the drawing order.
     */
    private static final Map<BlockPos, BurrowType> burrows = new LinkedHashMap<>();
    private static final List<Vec3> trail = new ArrayList<>();
    /**
     * Fitted to the (x, z) of each drip; its slope is read as change in z per change in x.
     */
    private static final BurrowMath.Regression regression = new BurrowMath.Regression();
    /**
     * The line from the throw before; a guess needs two lines.
     */
    private static BurrowMath.@Nullable Line previousLine = null;
    private static @Nullable BlockPos guess = null;
    /**
     * 0 means no trail is open, so lava drips are ignored.
     */
    private static long trailStart = 0;

    private MythologicalRitual() {
    }

    static boolean enabled() {
        return WorldHelpers.config().mythologicalRitual.enableMythologicalRitualHelper && SkyblockState.skyblockFeaturesActive();
    }

    public static void init() {
        WorldRender.register(MythologicalRitual::render);
        // A level change clears the burrows, guess and line, but not an open trail.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            burrows.clear();
            guess = null;
            previousLine = null;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Runs only on the client side and always returns PASS, so the item use goes ahead.
            if (level.isClientSide() && enabled() && SPADE.equals(MiscItems.internalName(player.getItemInHand(hand)))) startTrail();
            return InteractionResult.PASS;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            String text = message.getString();
            // Matches plain substrings of the message text; overlay messages are ignored.
            if (!overlay && (text.contains("You dug out a Griffin Burrow!") || text.contains("You finished the Griffin burrow chain!"))) removeNearest();
        });
    }

    static void startTrail() {
        // The open trail is closed first, so a throw made before the window ran out still adds its
        // line.
        finishTrail();
        trail.clear();
        regression.clear();
        trailStart = System.currentTimeMillis();
    }

    /** Turns the collected trail into a line and intersects it with the previous one. */
    static void finishTrail() {
        // With fewer than two drips no line is made and previousLine is left as it was; the trail
        // is cleared by the next startTrail.
        if (trail.size() < 2) return;
        Vec3 first = trail.getFirst();
        Vec3 last = trail.getLast();
        double slope = regression.getSlope();
        double endX = last.x;
        // The line runs from the first drip to last.x along the fitted slope. Example: first at x
        // = 0, z = 0 and last at x = 10 with slope 0.5 give the end (10, 5). A NaN slope falls
        // back to the last drip's own z.
        double endZ = Double.isNaN(slope) ? last.z : first.z + slope * (last.x - first.x);
        BurrowMath.Line line = new BurrowMath.Line(first.x, first.z, endX, endZ, 1e-9);
        if (previousLine != null) {
            double[] point = line.intersection(previousLine);
            // The intersection gives x and z, and the first drip's y supplies the height. When
            // there is no intersection, the old guess stays.
            if (point != null) guess = BlockPos.containing(point[0], first.y, point[1]);
        }
        // Each line becomes the previous one, so the guess always comes from the last two throws.
        previousLine = line;
        trail.clear();
    }

    /** The particle hook: exceptions are logged, never passed to the packet handler. */
    public static void onParticleSafely(ClientboundLevelParticlesPacket packet) {
        try {
            onParticle(packet);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Mythological ritual particle handling failed", e);
        }
    }

    static void onParticle(ClientboundLevelParticlesPacket packet) {
        // Works only in the "hub" mode.
        if (!enabled() || !SkyblockState.mode().equals("hub")) return;
        ParticleType<?> type = packet.getParticle().getType();
        Vec3 position = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        if (type == ParticleTypes.DRIPPING_LAVA && trailStart > 0) {
            // The first drip after the window closes the trail and is itself discarded.
            if (System.currentTimeMillis() - trailStart > TRAIL_MS) {
                finishTrail();
                trailStart = 0;
                return;
            }
            trail.add(position);
            regression.addData(position.x, position.z);
            return;
        }
        BurrowType burrow = type == ParticleTypes.ENCHANTED_HIT ? BurrowType.START
                : type == ParticleTypes.CRIT ? BurrowType.MOB
                : type == ParticleTypes.ENCHANT ? BurrowType.TREASURE : null;
        // Other particle types, and packets with fewer than 4 particles, are ignored.
        if (burrow == null || packet.getCount() < 4) return;
        // The burrow block is taken one below the particle's height.
        BlockPos pos = BlockPos.containing(position.x, position.y - 1, position.z);
        burrows.put(pos, burrow);
        // A burrow found within x + z distance 3 of the guess clears it. Example: guess (10, 10)
        // and burrow (12, 11) give 2 + 1 = 3, which is below 4, so the guess is cleared.
        if (guess != null && Math.abs(guess.getX() - pos.getX()) + Math.abs(guess.getZ() - pos.getZ()) < 4) guess = null;
    }

    static void removeNearest() {
        var player = Minecraft.getInstance().player;
        if (player == null || burrows.isEmpty()) return;
        BlockPos nearest = null;
        for (BlockPos pos : burrows.keySet()) {
            // Compares squared distances from block centres to the player; on a tie, the burrow
            // first in order is kept.
            if (nearest == null || Vec3.atCenterOf(pos).distanceToSqr(player.position()) < Vec3.atCenterOf(nearest).distanceToSqr(player.position())) nearest = pos;
        }
        burrows.remove(nearest);
    }

    private static void render(WorldRender render) {
        if (!enabled()) return;
        for (Map.Entry<BlockPos, BurrowType> entry : burrows.entrySet()) {
            // Builds fresh waypoints each frame from the map, so removed burrows stop showing at
            // once.
            new Waypoint(entry.getKey(), entry.getValue().label, entry.getValue().color, Waypoint.Type.WAYPOINT).render(render);
        }
        if (guess != null) new Waypoint(guess, "Guess", 0xFFAA00AA, Waypoint.Type.WAYPOINT).render(render);
    }
}
