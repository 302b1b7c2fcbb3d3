package dev.altevo.skyme.features.dungeons.core;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The dungeons engine's world hooks: block state updates, server ticks, entity deaths and teleports.
 * Periodic work that doesn't need to be instant goes through {@link DungeonsUtil#scheduleCyclic} instead.
 */
public final class DungeonsWorldEvents {

    private DungeonsWorldEvents() {}

    /**
     * -1 is the "none seen yet" value, so the first ping after a join fires unless its id is -1.
     */
    private static int lastPingId = -1;

    /** Reset the ping edge detection on (re)joining — a stale id would hide the first tick. */
    public static void init() {
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> lastPingId = -1);
    }

    @FunctionalInterface
    public interface BlockStateUpdate {
        /**
         * oldState can be null, so listeners must handle it.
         */
        void onBlockStateUpdate(BlockPos pos, @Nullable BlockState oldState, BlockState newState);
    }

    @FunctionalInterface
    public interface ServerTick {
        void onTick();
    }

    @FunctionalInterface
    public interface EntityDeath {
        void onEntityDeath(Entity entity);
    }

    @FunctionalInterface
    public interface Teleport {
        void onTeleport(@Nullable BlockPos from, BlockPos to);
    }

    /**
     * A block at {@code pos} changed. {@code newState} is the block now; {@code oldState} is the prior
     * state, or {@code null} if it isn't known.
     */
    public static final Event<BlockStateUpdate> BLOCK_STATE_UPDATE =
            EventFactory.createArrayBacked(BlockStateUpdate.class, listeners -> (pos, oldState, newState) -> {
                // Listeners run in registration order. Nothing isolates them here, so one that
                // throws stops the listeners after it.
                for (BlockStateUpdate listener : listeners) listener.onBlockStateUpdate(pos, oldState, newState);
            });

    /**
     * The server's tick, detected client-side: fired by {@link #onPing} whenever the ping id changes.
     */
    public static final Event<ServerTick> SERVER_TICK =
            EventFactory.createArrayBacked(ServerTick.class, listeners -> () -> {
                for (ServerTick listener : listeners) listener.onTick();
            });

    /** An entity has died or been removed. */
    public static final Event<EntityDeath> ENTITY_DEATH =
            EventFactory.createArrayBacked(EntityDeath.class, listeners -> entity -> {
                for (EntityDeath listener : listeners) listener.onEntityDeath(entity);
            });

    /** The player teleported from {@code from} (if known) to {@code to}. */
    public static final Event<Teleport> TELEPORT =
            EventFactory.createArrayBacked(Teleport.class, listeners -> (from, to) -> {
                for (Teleport l : listeners) l.onTeleport(from, to);
            });

    /**
     * @param ping the server's ping id. If this differs from the last one we
     *             saw it must mean the server is ticking.
     */
    public static void onPing(int ping) {
        // Only a change counts. With ids A, A, B, A the ticks fire on the first A, on B and on the
        // last A.
        if (ping != lastPingId) {
            // Stored before invoking, so a listener that calls onPing with the same id doesn't
            // fire again.
            lastPingId = ping;
            SERVER_TICK.invoker().onTick();
        }
    }
}
