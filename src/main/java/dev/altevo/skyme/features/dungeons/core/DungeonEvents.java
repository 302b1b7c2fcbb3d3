/*
 * Declares three Fabric array-backed events. The invoker of each one calls every registered
 * listener in turn, passing each to DungeonsUtil.safe with a label. Firing code calls invoker() on
 * the event, and RareRoomAlert is one listener of ROOM_MATCHED.
 */
package dev.altevo.skyme.features.dungeons.core;

import dev.altevo.skyme.features.dungeons.secrets.Room;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * The dungeon run's life cycle: the run starting (fired by {@link dev.altevo.skyme.features.dungeons.score.DungeonScore}),
 * the run ending, and a room being recognised (fired by {@link dev.altevo.skyme.features.dungeons.secrets.DungeonManager}).
 */
public final class DungeonEvents {
    private DungeonEvents() {}

    @FunctionalInterface
    public interface DungeonStarted {
        void onDungeonStarted();
    }

    @FunctionalInterface
    public interface DungeonEnded {
        void onDungeonEnded();
    }

    @FunctionalInterface
    public interface RoomMatched {
        void onRoomMatched(Room room);
    }

    public static final Event<DungeonStarted> DUNGEON_STARTED =
            EventFactory.createArrayBacked(DungeonStarted.class, listeners -> () -> {
                // Each listener is passed to safe on its own, labelled with the event's name,
                // rather than the whole loop being wrapped once.
                for (DungeonStarted listener : listeners) DungeonsUtil.safe("dungeon started", listener::onDungeonStarted);
            });

    public static final Event<DungeonEnded> DUNGEON_ENDED =
            EventFactory.createArrayBacked(DungeonEnded.class, listeners -> () -> {
                for (DungeonEnded listener : listeners) DungeonsUtil.safe("dungeon ended", listener::onDungeonEnded);
            });

    public static final Event<RoomMatched> ROOM_MATCHED =
            EventFactory.createArrayBacked(RoomMatched.class, listeners -> room -> {
                // safe takes a no-argument action, so the room is captured in a fresh lambda for
                // each listener.
                for (RoomMatched listener : listeners) DungeonsUtil.safe("room matched", () -> listener.onRoomMatched(room));
            });
}
