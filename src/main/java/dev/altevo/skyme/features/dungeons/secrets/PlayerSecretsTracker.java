/*
 * Records each party member's secret count when a dungeon starts, looks it up again when the
 * dungeon ends, and posts the difference for each player to chat. onStart reads up to five tablist
 * names and seeds a TrackedRun with -1 placeholders that async lookups fill in later. If a run
 * ended within the reuse window, it copies known counts from that run instead of querying again.
 * onEnd takes and clears the current run and re-queries every tracked name. Once all lookups
 * finish, it reports on the client thread and stores the new counts as lastRun. The lookup
 * function can be swapped, and setLookupForTesting resets all shared state.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.api.HypixelApi;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Tracks how many secrets each party member found during a dungeon run, using Hypixel player API lookups. */
public final class PlayerSecretsTracker {
    /**
     * Five minutes in milliseconds, which is 300,000.
     */
    private static final long REUSE_MS = 5 * 60_000L;

    /**
     * Null when no run is active or when the feature was off at start, which makes onEnd report
     * failure.
     */
    private static volatile @Nullable TrackedRun currentRun;
    /**
     * Counts from the previous run's end, with lastRunEnded as its epoch-millisecond time;
     * together they decide reuse in onStart.
     */
    private static volatile @Nullable TrackedRun lastRun;
    private static volatile long lastRunEnded = 0L;

    /** uuid to secret count. swapped out by tests. */
    static Function<UUID, CompletableFuture<Integer>> lookup = PlayerSecretsTracker::fetchSecrets;

    private PlayerSecretsTracker() {
    }

    public static void init() {
        DungeonEvents.DUNGEON_STARTED.register(() -> DungeonsUtil.safe("secrets tracker start", PlayerSecretsTracker::onStart));
        DungeonEvents.DUNGEON_ENDED.register(() -> DungeonsUtil.safe("secrets tracker end", PlayerSecretsTracker::onEnd));
    }

    private static boolean enabled() {
        return DungeonsUtil.config().playerSecretsTracker;
    }

    static void onStart() {
        if (!enabled()) return;
        TrackedRun run = new TrackedRun();
        TrackedRun last = lastRun;
        // Example: if the last run ended at T and this one starts at T+240,000 ms, 240,000 <=
        // 300,000, so counts are reused; at T+360,000 ms they are not.
        boolean reuse = last != null && System.currentTimeMillis() <= lastRunEnded + REUSE_MS;
        for (int i = 1; i <= 5; i++) {
            String name = playerNameAt(i);
            if (name.isEmpty()) continue;
            // A stored -1 means the earlier lookup failed or never returned, so that name is
            // queried again instead.
            if (reuse && last.secrets.getOrDefault(name, -1) >= 0) {
                // reuse the count from a run that ended recently instead of querying again
                run.secrets.put(name, last.secrets.get(name));
            } else {
                run.secrets.put(name, -1); // lookup pending
                UUID uuid = uuidOf(name);
                if (uuid != null) {
                    // A failed lookup leaves the -1 placeholder in place; the callback writes from
                    // whichever thread completes the future.
                    lookup.apply(uuid).thenAccept(secrets -> run.secrets.put(name, secrets)).exceptionally(error -> null);
                }
            }
        }
        currentRun = run;
    }

    static void onEnd() {
        if (!enabled()) return;
        TrackedRun run = currentRun;
        if (run == null) {
            SkyMe.message(Component.translatable("skyme.dungeons.secretsTracker.failFeedback").withColor(0xFF5555));
            return;
        }
        // Cleared before the end lookups complete, so a dungeon starting meanwhile gets its own
        // run.
        currentRun = null;
        Map<String, CompletableFuture<Integer>> completions = new LinkedHashMap<>();
        for (String name : run.secrets.keySet()) {
            UUID uuid = uuidOf(name);
            // Each future here always completes with a value: an unknown uuid or a failed request
            // yields -1.
            completions.put(name, uuid == null
                    ? CompletableFuture.completedFuture(-1)
                    : lookup.apply(uuid).exceptionally(error -> -1));
        }
        CompletableFuture.allOf(completions.values().toArray(CompletableFuture[]::new))
                .thenRun(() -> Minecraft.getInstance().execute(() -> {
                    TrackedRun fresh = new TrackedRun();
                    for (var entry : completions.entrySet()) {
                        String name = entry.getKey();
                        int after = entry.getValue().join();
                        // Example: before 120 and after 127 reports 7 found. If the start lookup
                        // never landed, before is still -1 and the player is shown as "?".
                        int before = run.secrets.getOrDefault(name, -1);
                        fresh.secrets.put(name, after);
                        sendResult(name, after >= 0 && before >= 0 ? after - before : -1);
                    }
                    // Failed lookups are stored as -1, so the next run queries those names again.
                    lastRun = fresh; // kept so a run started shortly after can reuse these counts
                    lastRunEnded = System.currentTimeMillis();
                }));
    }

    private static void sendResult(String name, int found) {
        DungeonClass clazz = DungeonPlayerManager.getClassFromPlayer(name);
        MutableComponent nameComponent = Component.literal(name)
                .append(" (" + clazz.displayName() + ")")
                .withColor(clazz != DungeonClass.UNKNOWN ? clazz.color() : 0xF57542);
        MutableComponent secrets = Component.literal(found >= 0 ? String.valueOf(found) : "?")
                .withColor(0xAAAAAA);
        SkyMe.message(Component.translatable("skyme.dungeons.secretsTracker.feedback", nameComponent, secrets));
    }

    private static String playerNameAt(int index) {
        Matcher player = DungeonPlayerManager.getPlayerFromTab(index);
        // An empty string when the tab slot has no matching player; onStart skips it.
        return player != null ? player.group("name") : "";
    }

    /** the uuid for a player name, from the dungeon roster first, then tablist entries. */
    static @Nullable UUID uuidOf(String name) {
        UUID fromRoster = DungeonPlayerManager.getPlayer(name)
                .map(DungeonPlayerManager.DungeonPlayer::uuid).orElse(null);
        if (fromRoster != null) return fromRoster;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return null;
        PlayerInfo info = connection.getPlayerInfo(name);
        return info != null ? info.getProfile().id() : null;
    }

    private static CompletableFuture<Integer> fetchSecrets(UUID uuid) {
        // The uuid is sent without dashes, in 32-hex-digit form.
        String id = uuid.toString().replace("-", "");
        return HypixelApi.get("/v2/player?uuid=" + id, Duration.ofSeconds(5), HypixelApi.Need.NOW)
                .thenApply(PlayerSecretsTracker::secretsFromPlayer);
    }

    /** secrets from a /v2/player response, 0 when absent. */
    static int secretsFromPlayer(JsonObject response) {
        // A missing player object or achievement yields 0, not -1, so such a player counts as a
        // known zero.
        JsonObject player = response.has("player") && response.get("player").isJsonObject()
                ? response.getAsJsonObject("player") : null;
        JsonObject achievements = player != null && player.has("achievements")
                ? player.getAsJsonObject("achievements") : null;
        return achievements != null && achievements.has("skyblock_treasure_hunter")
                ? achievements.get("skyblock_treasure_hunter").getAsInt() : 0;
    }

    private static final class TrackedRun {
        /**
         * Concurrent map because lookup callbacks write to it while the client thread reads it.
         */
        final Map<String, Integer> secrets = new ConcurrentHashMap<>();
    }

    /** test seams */
    public static void setLookupForTesting(@Nullable Function<UUID, CompletableFuture<Integer>> fetcher) {
        // Passing null restores the real Hypixel fetcher.
        lookup = fetcher != null ? fetcher : PlayerSecretsTracker::fetchSecrets;
        currentRun = null;
        lastRun = null;
        lastRunEnded = 0L;
    }

    public static int secretsFromPlayerForTesting(JsonObject response) {
        return secretsFromPlayer(response);
    }

    public static List<String> trackedForTesting() {
        TrackedRun run = currentRun;
        return run == null ? List.of() : List.copyOf(run.secrets.keySet());
    }
}
