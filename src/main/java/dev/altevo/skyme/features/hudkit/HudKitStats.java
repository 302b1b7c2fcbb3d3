package dev.altevo.skyme.features.hudkit;

import dev.altevo.skyme.features.misc.TpsCounter;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.debugchart.LocalSampleLogger;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Session statistics behind the HUD Kit widgets: click and CPS counters, the playtime tick, the
 * stopwatch, the combat target, and the rolling graph samplers.
 */
public final class HudKitStats {
    private HudKitStats() {}

    // Mouse

    private static final Deque<Long> leftClicks = new ArrayDeque<>();
    /**
     * Press times in ms, oldest first. They are pruned only when cps reads them.
     */
    private static final Deque<Long> rightClicks = new ArrayDeque<>();

    /** Records presses made while no screen is open; button 0 is left, 1 is right. */
    public static void onMouseButton(int button, boolean press) {
        // Releases, other buttons and presses made while a screen is open are ignored.
        if (!press || Minecraft.getInstance().gui.screen() != null) return;
        long now = System.currentTimeMillis();
        if (button == 0) leftClicks.addLast(now);
        else if (button == 1) rightClicks.addLast(now);
    }

    /** Clicks per second over the last second. */
    public static int cps(boolean left) {
        // The pinned array is indexed as fps 0, tps 1, ping 2, left CPS 3 and right CPS 4.
        if (fixedForTesting != null) return left ? fixedForTesting[3] : fixedForTesting[4];
        Deque<Long> q = left ? leftClicks : rightClicks;
        long cutoff = System.currentTimeMillis() - 1000L;
        while (!q.isEmpty() && q.peekFirst() < cutoff) q.removeFirst();
        return q.size();
    }

    // Ping / TPS / FPS, read from Minecraft's own data. Each accessor honours `fixedForTesting`
    // so a test can pin its value.

    public static int fps() {
        if (fixedForTesting != null) return fixedForTesting[0];
        return Minecraft.getInstance().getFps();
    }

    /** Server tick rate, or {@code null} while unknown, as measured by {@link TpsCounter}. */
    public static @Nullable Double tps() {
        // TPS is pinned in tenths, so 195 reads as 19.5.
        if (fixedForTesting != null) return fixedForTesting[1] / 10.0;
        return TpsCounter.tps();
    }

    /** Round-trip latency in ms, the mean of the recent ping logger samples, or -1 when unknown. */
    public static int ping() {
        if (fixedForTesting != null) return fixedForTesting[2];
        Minecraft mc = Minecraft.getInstance();
        LocalSampleLogger ping = mc.getDebugOverlay().getPingLogger();
        int n = ping.size();
        if (n > 0) {
            // This averages at most the last 20 samples. With 50 samples it uses indices 30 to 49.
            int window = Math.min(n, PING_SAMPLES);
            long total = 0;
            for (int i = n - window; i < n; i++) total += ping.get(i);
            return (int) (total / window);
        }
        // Without logger samples, fall back to the tab-list latency.
        if (mc.getConnection() != null && mc.player != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            // A latency of 0 counts as unknown.
            if (info != null && info.getLatency() > 0) return info.getLatency();
        }
        return -1;
    }

    /**
     * Pinned statistics for tests: {@code [fps, tpsTenths, ping, cpsL, cpsR]}, or {@code null} to
     * read the live values.
     */
    static int @Nullable [] fixedForTesting = null;

    public static void setFixedForTesting(int @Nullable [] values) {
        fixedForTesting = values;
    }

    /** Advance the playtime and hurt tracking, and sample the graphs every fifth tick. */
    static void tick(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (mc.level != null && mc.player != null) {
            // lastTick is reset to -1 outside a world, so the first tick back adds no time.
            if (lastTick > 0) {
                // A gap counts for at most one second, so a pause or lag spike adds little.
                long dt = Math.min(1000, Math.max(0, now - lastTick));
                sessionMs += dt;
                HudKitStorage.addPlaytime(dt);
            }
            lastTick = now;
            trackHurt(mc.player);
        } else {
            lastTick = -1;
        }
        // The five tick counter runs even outside a world, but it only samples when the net graph
        // is enabled and the kit is active.
        if (++graphTicks >= 5) {
            graphTicks = 0;
            if (HudKit.config().netGraph.enabled && HudKit.active()) sampleGraph();
        }
    }

    // Session, stopwatch, combat

    private static long sessionMs = 0;
    private static long lastTick = -1;

    private static boolean stopwatchRunning = false;
    private static long stopwatchStart = 0;
    private static long stopwatchStored = 0;

    private static WeakReference<LivingEntity> target = new WeakReference<>(null);
    private static long lastHit = 0;
    private static double lastReach = -1;
    private static int combo = 0;
    private static int lastHurtTime = 0;

    public static long sessionMs() { return sessionMs; }

    public static void toggleStopwatch() {
        if (stopwatchRunning) {
            // Stored time accumulates across pauses until resetStopwatch.
            stopwatchStored += System.currentTimeMillis() - stopwatchStart;
            stopwatchRunning = false;
        } else {
            stopwatchStart = System.currentTimeMillis();
            stopwatchRunning = true;
        }
    }

    public static void resetStopwatch() {
        stopwatchRunning = false;
        stopwatchStored = 0;
    }

    public static boolean stopwatchRunning() { return stopwatchRunning; }

    public static long stopwatchMs() {
        return stopwatchStored + (stopwatchRunning ? System.currentTimeMillis() - stopwatchStart : 0);
    }

    /** Freeze the stopwatch at an exact reading, for tests. */
    public static void setStopwatchForTesting(long ms) {
        stopwatchRunning = false;
        stopwatchStored = ms;
    }

    /** Called for each attack, so the reach is the player-to-target distance. */
    static void onAttack(Entity target) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        long now = System.currentTimeMillis();
        Vec3 eyes = player.getEyePosition();
        // The exact crosshair hit point is used when it is on this target. Otherwise the nearest
        // point on its box is used, which gives 0 when the eyes are inside the box.
        if (mc.hitResult instanceof EntityHitResult hit && hit.getEntity() == target) {
            lastReach = eyes.distanceTo(hit.getLocation());
        } else {
            AABB box = target.getBoundingBox();
            Vec3 nearest = new Vec3(Math.clamp(eyes.x, box.minX, box.maxX),
                    Math.clamp(eyes.y, box.minY, box.maxY),
                    Math.clamp(eyes.z, box.minZ, box.maxZ));
            lastReach = eyes.distanceTo(nearest);
        }
        // More than 2000 ms since the last hit restarts the combo at 1.
        combo = (now - lastHit > COMBO_TIMEOUT_MS) ? 1 : combo + 1;
        lastHit = now;
        // A non-living target still updates reach and combo, but it keeps the previous target.
        if (target instanceof LivingEntity living) HudKitStats.target = new WeakReference<>(living);
    }

    /** A rising hurt time means you took a hit, which breaks the combo. */
    private static void trackHurt(LocalPlayer player) {
        int hurt = player.hurtTime;
        // Combo is also cleared here on timeout, not only on the next attack.
        if (hurt > lastHurtTime) combo = 0;
        lastHurtTime = hurt;
        if (System.currentTimeMillis() - lastHit > COMBO_TIMEOUT_MS) combo = 0;
    }

    /** The last attacked living entity while it is not removed and was hit within
     * {@code keepSeconds}, else {@code null}. */
    public static @Nullable LivingEntity target(int keepSeconds) {
        LivingEntity entity = target.get();
        if (entity == null || entity.isRemoved()) return null;
        // Multiplying as a long keeps a large keepSeconds from overflowing an int.
        if (System.currentTimeMillis() - lastHit > keepSeconds * 1000L) return null;
        return entity;
    }

    public static double lastReach() { return lastReach; }

    public static int combo() { return combo; }

    /** Inject a fake combat state, for tests. */
    public static void setCombatForTesting(@Nullable LivingEntity entity, double reach, int hits) {
        target = new WeakReference<>(entity);
        lastHit = System.currentTimeMillis();
        lastReach = reach;
        combo = hits;
    }

    // Graph samplers
    // Ring buffers of GRAPH_SAMPLES entries: graphHead is the next slot to write, graphCount how
    // many slots hold a sample.
    public static final int GRAPH_SAMPLES = 300;
    static final float[] graphFps = new float[GRAPH_SAMPLES];
    static final float[] graphPing = new float[GRAPH_SAMPLES];
    static final float[] graphTps = new float[GRAPH_SAMPLES];
    static int graphCount = 0;
    static int graphHead = 0;
    private static int graphTicks = 0;

    private static void sampleGraph() {
        Double tps = tps();
        graphFps[graphHead] = fps();
        // An unknown ping of -1 and an unknown TPS are both stored as 0.
        graphPing[graphHead] = Math.max(0, ping());
        graphTps[graphHead] = tps == null ? 0 : tps.floatValue();
        // The head wraps and the count saturates at 300. After 305 samples the head is 5, and
        // index 5 holds the oldest sample.
        graphHead = (graphHead + 1) % GRAPH_SAMPLES;
        graphCount = Math.min(GRAPH_SAMPLES, graphCount + 1);
    }

    /** Force {@code ticks} samples of whatever the statistics currently read, for tests, so a pinned
     * {@link #fixedForTesting} value actually reaches the graph. */
    public static void sampleGraphForTesting(int ticks) {
        for (int i = 0; i < ticks; i++) sampleGraph();
    }

    private static final int PING_SAMPLES = 20;
    private static final long COMBO_TIMEOUT_MS = 2000L;
}
