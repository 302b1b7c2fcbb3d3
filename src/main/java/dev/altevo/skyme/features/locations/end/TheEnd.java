/*
 * Counts zealot kills and Summoning Eyes in the End through three Fabric events. Attacking an
 * entity whose name contains "Zealot" records its entity id, and when that entity unloads with
 * zero health it counts as a kill. The special zealot chat line counts an eye. Each update reads
 * the current stats through EndProfileStats and stores a new EndStats record in their place.
 */
package dev.altevo.skyme.features.locations.end;

import dev.altevo.skyme.features.locations.LocationsFeatures;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The End: zealots the player hit that then die count as kills (and toward the next Summoning Eye);
 * "A special Zealot has spawned nearby!" counts an eye. Stats are kept per profile by {@link EndProfileStats}.
 */
public final class TheEnd {
    static final String SPECIAL_ZEALOT = "A special Zealot has spawned nearby!";

    /** Zealot kills, kills since the last eye, and eyes. */
    public record EndStats(int totalZealotKills, int zealotsSinceLastEye, int eyes) {
        /**
         * A supplier, so each caller gets its own zero record.
         */
        public static final Supplier<EndStats> EMPTY = () -> new EndStats(0, 0, 0);
    }

    /**
     * Entity ids of zealots the player attacked; an id leaves the set when its entity unloads,
     * whether it died or not.
     */
    private static final Set<Integer> hitZealots = new HashSet<>();

    private TheEnd() {
    }

    public static void init() {
        EndProfileStats.init();
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (level.isClientSide() && LocationsFeatures.isInTheEnd() && isZealot(target)) hitZealots.add(target.getId());
            // PASS leaves the attack itself to go ahead as usual.
            return InteractionResult.PASS;
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            // remove runs first so the id is dropped even when the entity unloads alive; only a
            // hit zealot that unloads with health at or below zero counts.
            if (hitZealots.remove(entity.getId()) && entity instanceof LivingEntity living && living.getHealth() <= 0) onZealotKilled();
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar messages are ignored, and the line must equal SPECIAL_ZEALOT exactly once
            // formatting and surrounding spaces are stripped.
            if (!overlay && LocationsFeatures.isInTheEnd() && SPECIAL_ZEALOT.equals(ChatFormatting.stripFormatting(message.getString()).strip())) onEye();
        });
    }

    static boolean isZealot(Entity entity) {
        // Matches any entity whose displayed name contains "Zealot", special ones included.
        return entity.getName().getString().contains("Zealot");
    }

    static void onZealotKilled() {
        EndStats stats = EndProfileStats.computeIfAbsent();
        // Bumps both the total and the since-last-eye count: (100, 7, 2) becomes (101, 8, 2).
        EndProfileStats.put(new EndStats(stats.totalZealotKills() + 1, stats.zealotsSinceLastEye() + 1, stats.eyes()));
    }

    static void onEye() {
        EndStats stats = EndProfileStats.computeIfAbsent();
        // An eye resets the since-last-eye count and adds one eye: (101, 8, 2) becomes (101, 0,
        // 3).
        EndProfileStats.put(new EndStats(stats.totalZealotKills(), 0, stats.eyes() + 1));
    }

    public static EndStats stats() {
        return EndProfileStats.computeIfAbsent();
    }
}
