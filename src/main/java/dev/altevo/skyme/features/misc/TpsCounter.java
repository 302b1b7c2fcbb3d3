/*
 * Estimates the server's ticks per second from the time between SERVER_TICK events, keeping the
 * newest 100 intervals in milliseconds and averaging them. A world change clears the samples and
 * starts a five-second wait, during which tps() returns null so the text shows a countdown. The
 * /tps client command prints the formatted value and, if the wait is still running, schedules a
 * second message for after it ends. All state is static and shared by every caller.
 */
package dev.altevo.skyme.features.misc;

import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;

import org.jspecify.annotations.Nullable;

public final class TpsCounter {
    private TpsCounter() {
    }
    /**
     * Wait in milliseconds after a world change before a TPS value is reported.
     */
    private static final long WORLD_SWITCH_DELAY = 5000;
    private static final Deque<Double> msPerTick = new ArrayDeque<>();
    /**
     * -1 means no tick has been seen since the last reset, so the first tick only stores a
     * timestamp and no interval is recorded.
     */
    private static long lastServerTickNanos = -1L;
    private static long worldSwitch = System.currentTimeMillis();
    /**
     * Once the window is full, the oldest interval is dropped for each new one.
     */
    private static final int SAMPLES = 100; // ~5s @ 20 TPS
    public static void init() {
        DungeonsWorldEvents.SERVER_TICK.register(TpsCounter::onServerTick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((mc, level) -> onWorldChange());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) ->
            dispatcher.register(ClientCommands.literal("tps")
                .executes(literalCommandContext -> { tpsCommand(); return 1;})
                )
            );
    }

    // Called from the SERVER_TICK event; records the interval since the previous tick in ms.
    static void onServerTick() {
        final long now = System.nanoTime();
        if (lastServerTickNanos >= 0L) {
            // Nanoseconds become fractional milliseconds, so a gap of 50,000,000 ns is stored as
            // 50.0.
            msPerTick.addLast((now - lastServerTickNanos) / 1_000_000.0);
            while (msPerTick.size() > SAMPLES) msPerTick.removeFirst();
        }
        lastServerTickNanos = now;
    }
    static void onWorldChange() {
        msPerTick.clear(); lastServerTickNanos = -1L;
        worldSwitch = System.currentTimeMillis();
    }
    public static @Nullable Double tps() {
        if (System.currentTimeMillis() - worldSwitch < WORLD_SWITCH_DELAY) {
            return null;
        }

        // 0 rather than null: the wait has passed but there is nothing to measure yet.
        if (msPerTick.isEmpty() || lastServerTickNanos < 0) return 0D;
        // No tick for a full second counts as a stalled server and reports 0.
        if (System.nanoTime() - lastServerTickNanos >= 1_000_000_000L) return 0D;
        // Average ms/tick over the sample window.
        double avgMs = msPerTick.stream().mapToDouble(Double::doubleValue).average().orElse(0D);
        // An average of 50 ms gives 20 TPS, and an average of 62.5 ms gives 16.
        double tps = 1000.0 / avgMs;
        if (!Double.isFinite(tps)) return 0D;        // division by zero, etc.
        // Ticks that arrive bunched together make intervals shorter than 50 ms, so the average can
        // exceed 20 without this cap.
        return Math.clamp(tps, 0.0, 20.0);
    }
    public static long msSinceLastServerTick() {
        if (lastServerTickNanos < 0L) return -1L;               // -1 = unknown/not seen yet
        return (System.nanoTime() - lastServerTickNanos) / 1_000_000L;
    }

    static String tpsString() {
        Double tps = tps();
        if (SkyblockState.mode().equals("limbo")) return "§eTPS: §4N/A §7(Limbo)";
        if (tps == null) {
            // Rounds up, so 1,200 ms left becomes (1200 + 999) / 1000 = 2 seconds.
            long secondsLeft = (WORLD_SWITCH_DELAY - (System.currentTimeMillis() - worldSwitch) + 999) /1000;
            return "§eTPS: §fCalculating... §7(" + secondsLeft + "s)";
        }
        return "§eTPS: " + color(tps) + String.format("%.1f", tps);
    }
    private static void tpsCommand() {
        if (!SkyblockState.isOnHypixel()) {
            ShChat.chat("§cThis command only works on Hypixel!");
            return;
        }
        ShChat.chat(tpsString());
        long msLeft = WORLD_SWITCH_DELAY - (System.currentTimeMillis() - worldSwitch);
        if (msLeft > 0) {
            // The delay is msLeft divided by 50, plus 21, so 3,000 ms left gives 81.
            Scheduler.schedule(() -> ShChat.chat(tpsString()), ((int)(msLeft / 50)) + 21);
        }
    }
    public static String color(double tps) {
        String tpsString;
        if (tps > 19.8) {
            tpsString = "§2";  // Dark green
        } else if (tps > 19.0) {
            tpsString = "§a";  // Green
        } else if (tps > 17.5) {
            tpsString = "§6";  // Gold
        } else if (tps > 12.0) {
            tpsString = "§c";  // Red
        } else {
            tpsString = "§4";  // Dark red
        }
        return tpsString;
    }

    // Fills the samples with a fixed interval, formats the result, then resets the state.
    public static String tpsForTesting(double msPerInterval, int ticks) {
        onWorldChange();
        // Moves the world switch time back by the full wait, so tps() skips the null countdown.
        worldSwitch -= WORLD_SWITCH_DELAY;
        for (int i = 0; i < ticks; i++) msPerTick.addLast(msPerInterval);
        // A fresh timestamp keeps the one-second stall check from returning 0.
        lastServerTickNanos = System.nanoTime();
        String tpsString = tpsString();
        // Clears the test samples again, which also restarts the wait for real ticks.
        onWorldChange();
        return tpsString;
    }
}
