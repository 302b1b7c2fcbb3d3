/*
 * Tracks the blocks placed in the Living Cave. onBlockChange records bedrock and black wool
 * placements, mapping each position to whether the block is the moving kind, and drops it when it
 * is replaced by something else. onParticle uses the map to hide nearby enchanted-hit particles,
 * and onRenderWorld fills moving blocks and outlines static ones. glowColor colours mobs whose
 * name marks them as defenders. onSecondPassed empties the map once the player is outside the
 * Living Cave.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Living Cave defence blocks: blocks a defender mob places (static bedrock, moving black wool) are
 * tracked from block changes and highlighted; their enchanted-hit particles can be hidden; the
 * defender mobs glow.
 */
final class LivingCaveDefenseBlocks {
    static final String STATIC_BLOCK = "bedrock";
    static final String MOVING_BLOCK = "black_wool";

    /** Block position → true when moving. */
    private static final Map<Vec3, Boolean> blocks = new LinkedHashMap<>();

    private LivingCaveDefenseBlocks() {
    }

    static RiftMountainConfig.DefenseBlock config() {
        return RiftMountain.config().livingCave.defenseBlock;
    }

    /**
     * Matches any name containing either word.
     */
    static boolean isCorrectMob(String name) {
        return name.contains("Defender") || name.contains("Defense");
    }

    static void onBlockChange(BlockPos pos, String before, String now) {
        if (!RiftApi.inLivingCave()) return;
        Vec3 location = RiftMountain.vec(pos);
        // A block that changes kind overwrites its entry, so bedrock turning into black wool flips
        // the value from false to true.
        if (now.equals(STATIC_BLOCK)) blocks.put(location, false);
        else if (now.equals(MOVING_BLOCK)) blocks.put(location, true);
        else if (before.equals(STATIC_BLOCK) || before.equals(MOVING_BLOCK)) blocks.remove(location);
    }

    /** True hides an enchanted-hit particle on a tracked block. */
    static boolean onParticle(ParticleType<?> type, Vec3 position) {
        if (!config().enabled || !config().hideParticles || type != ParticleTypes.ENCHANTED_HIT) return false;
        for (Vec3 block : blocks.keySet()) {
            // 2.25 is 1.5 squared, so particles within 1.5 blocks of a tracked block's centre are
            // hidden.
            if (block.add(0.5, 0.5, 0.5).distanceToSqr(position) < 2.25) return true;
        }
        return false;
    }

    static void onSecondPassed() {
        if (!RiftApi.inLivingCave()) blocks.clear();
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().enabled) return;
        for (Map.Entry<Vec3, Boolean> entry : blocks.entrySet()) {
            // Moving blocks get a filled colour; static blocks get only their edges drawn.
            if (entry.getValue()) RiftMountain.drawColor(render, entry.getKey(), config().color, -1f, false);
            else RiftMountain.drawEdges(render, entry.getKey(), config().color, 3, false);
        }
    }

    static int glowColor(Entity entity) {
        if (!config().enabled || !RiftApi.inLivingCave() || !isCorrectMob(entity.getName().getString())) return 0;
        // The defenders glow in the same configured colour as the blocks.
        return config().color;
    }

    static int movingCountForTesting() {
        // Counts only moving blocks; staticCountForTesting counts the rest.
        return (int) blocks.values().stream().filter(moving -> moving).count();
    }

    static int staticCountForTesting() {
        return (int) blocks.values().stream().filter(moving -> !moving).count();
    }

    static void resetForTesting() {
        blocks.clear();
    }
}
