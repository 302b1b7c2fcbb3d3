/*
 * Tracks glowing mushrooms from particle packets. onParticle records the block under each
 * entity-effect particle with the time it was seen. The world render pass drops stale entries and
 * draws a filled box on each remaining one. The map is touched only by these two methods.
 */
package dev.altevo.skyme.features.locations.barn;

import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

/**
 * Glowing mushrooms (Mushroom Desert): a mushroom giving off entity-effect particles is glowing;
 * it is highlighted until it is picked or stops glowing for 5 s.
 */
public final class GlowingMushrooms {
    static final long FORGET_MS = 5000;
    private static final Map<BlockPos, Long> glowing = new LinkedHashMap<>();

    private GlowingMushrooms() {
    }

    static boolean enabled() {
        return LocationsFeatures.config().barn.enableGlowingMushroomHelper && LocationsFeatures.isInFarm();
    }

    public static void init() {
        WorldRender.register(GlowingMushrooms::render);
    }

    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        if (!enabled() || packet.getParticle().getType() != ParticleTypes.ENTITY_EFFECT) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        // The particle position is floored to its block. Only blocks whose id path ends in
        // "mushroom" count, and a repeat particle just refreshes the time.
        BlockPos pos = BlockPos.containing(packet.getX(), packet.getY(), packet.getZ());
        String block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getPath();
        if (block.endsWith("mushroom")) glowing.put(pos, System.currentTimeMillis());
    }

    private static void render(WorldRender render) {
        long now = System.currentTimeMillis();
        var level = Minecraft.getInstance().level;
        // Pruning runs before the enabled check, so entries still expire while the feature is off.
        // With no level every entry is dropped, and an air block means the mushroom was picked. A
        // mushroom last seen at t is dropped on the first frame after t + 5000 ms.
        glowing.entrySet().removeIf(entry -> now - entry.getValue() > FORGET_MS || level == null || level.getBlockState(entry.getKey()).isAir());
        if (!enabled() || !SkyblockState.skyblockFeaturesActive()) return;
        for (BlockPos pos : glowing.keySet()) render.submitFilledBox(pos, WorldRender.rgb(0xFFFF55), 0.5f, true);
    }
}
