/*
 * Every 100 client ticks, the tick handler checks whether a sync is due. It gathers local records
 * from the feature modules and, on a background thread, fetches the server map for the profile,
 * but only on the first sync for that profile. It then works out, in each direction, the values
 * that beat the other side and uploads local improvements after a signed challenge. The result
 * returns to the client thread through finish, which stores the server map, merges taken values
 * and schedules the next check from the outcome status. A separate cached lookup fetches other
 * players' records.
 */
package dev.altevo.skyme.features.records;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.capes.CapeHttp;
import dev.altevo.skyme.features.capes.CapeImages;
import dev.altevo.skyme.features.capes.CapeSync;
import dev.altevo.skyme.features.dungeons.f7.TerminalTimes;
import dev.altevo.skyme.features.dungeons.hud.DungeonSplitsHud;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.kuudra.splits.KuudraSplits;
import dev.altevo.skyme.features.misc.hannimisc.LimboTimeTracker;
import dev.altevo.skyme.features.slayer.timer.SlayerTimer;
import dev.altevo.skyme.util.SkyblockState;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Syncs personal records (dungeon splits, Kuudra splits, slayer times, terminal times and limbo)
 * with the records API. The better of the local and the server value wins in both directions;
 * server values are merged into local records, never substituted for them.
 *
 * <p>Uploads are signed with a session proof for a server challenge and are best-effort. Parsing
 * is strict: unknown keys and out-of-range values are dropped. The sync follows the API sync
 * option; a development client only syncs against a test stub.
 */
public final class RecordSync {

    private static final String BASE = "https://api.records-service.example/records";
    private static final String PROOF_LABEL = "skyme-records-v1";
    /**
     * The serverId from the challenge must be exactly 40 lowercase hex characters before it is
     * signed or placed in the POST URL.
     */
    private static final Pattern CHALLENGE = Pattern.compile("^[0-9a-f]{40}$");
    /**
     * Profile ids are checked after dashes are stripped and the text is lowercased, so 32 hex
     * characters remain.
     */
    private static final Pattern PROFILE = Pattern.compile("^[0-9a-f]{32}$");
    /**
     * Whole numbers only, so fractional, signed or exponent forms are rejected instead of parsed.
     */
    private static final Pattern WHOLE_NUMBER = Pattern.compile("^[0-9]{1,15}$");

    /**
     * Bounds a believable value must fall within, so a bad server answer cannot plant a local
     * record that real play could never beat.
     */
    private static final long MIN_MILLIS = 50;
    /**
     * 7,200,000 ms is two hours, the cap for every key other than limbo and the "t." terminal
     * keys.
     */
    private static final long MAX_RUN_MILLIS = 2 * 60 * 60 * 1000;
    /**
     * 600,000 ms, the cap for keys starting with "t.".
     */
    private static final long MAX_TERMINAL_MILLIS = 10 * 60 * 1000;

    /** Ten years of limbo, in seconds. */
    private static final long MAX_LIMBO_SECONDS = 10 * 365 * 24 * 60 * 60L;
    private static final String LIMBO = "limbo";

    /**
     * Ticks are counted before any other check, so the rest of the gate runs at most once per 100
     * ticks, about every five seconds at 20 ticks per second.
     */
    private static final int CHECK_TICKS = 100;
    private static final long POLL_MILLIS = 60_000;
    /**
     * The retry delay doubles on each RETRY: 60 s, 120 s, 240 s and so on, up to the 30-minute
     * cap.
     */
    private static final long FIRST_BACKOFF_MILLIS = 60_000;
    private static final long MAX_BACKOFF_MILLIS = 30 * 60_000;
    private static final long LIMITED_MILLIS = 5 * 60_000;
    /** Upper bound on the size of a records answer. */
    private static final int MAX_ANSWER_BYTES = 64 * 1024;
    /** Lookup cache entries kept before the cache is cleared. */
    private static final int MAX_LOOKUPS = 32;
    private static final long LOOKUP_MILLIS = 10 * 60_000;

    /**
     * Outcome statuses that finish turns into a next-check time or a session-wide upload stop.
     */
    private static final int OK = 0;
    private static final int RETRY = 1;
    private static final int LIMITED = 2;
    private static final int STOP = 3;

    /**
     * A lazily built key set; volatile so a set built on one thread is seen complete on others.
     */
    private static volatile @Nullable Set<String> keys;
    /**
     * The profile whose server map is held in remote; any other profile makes the next sync fetch
     * the server first.
     */
    private static @Nullable String syncedProfile;
    /**
     * The last known server map, reused as the server state so later syncs for the same profile
     * skip the GET.
     */
    private static Map<String, Long> remote = Map.of();
    /**
     * True from the start of an exchange until finish runs; tick skips while it is set.
     */
    private static volatile boolean running;
    /**
     * Set only by a STOP outcome and cleared only by resetForTesting.
     */
    private static boolean uploadsOff;
    private static long nextCheck;
    private static long backoff = FIRST_BACKOFF_MILLIS;
    private static int ticks;

    /**
     * A null server means no server map was obtained; take holds server values that beat local
     * ones when the exchange ran.
     */
    private record Outcome(@Nullable Map<String, Long> server, Map<String, Long> take, int status) {}

    private RecordSync() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(RecordSync::tick);
    }

    /**
     * The LinkedHashSet keeps the modules' keys in insertion order, with limbo last.
     */
    public static Set<String> keys() {
        Set<String> result = keys;
        if (result == null) {
            result = new LinkedHashSet<>(DungeonSplitsHud.recordKeysForSync());
            result.addAll(KuudraSplits.recordKeysForSync());
            result.addAll(SlayerTimer.recordKeysForSync());
            result.addAll(TerminalTimes.recordKeysForSync());
            result.add(LIMBO);
            keys = result;
        }
        return result;
    }

    /**
     * For example, a "t." key at 700,000 fails (over 600,000), a run key at 30 fails (below 50),
     * and limbo at 0 fails (below 1).
     */
    public static boolean valid(String key, long value) {
        if (!keys().contains(key)) {
            return false;
        }
        // limbo is a seconds total, not a time trial, so it has its own range.
        if (key.equals(LIMBO)) {
            return value >= 1 && value <= MAX_LIMBO_SECONDS;
        }
        long cap = key.startsWith("t.") ? MAX_TERMINAL_MILLIS : MAX_RUN_MILLIS;
        return value >= MIN_MILLIS && value <= cap;
    }

    /**
     * Lower time wins; for limbo the larger value wins.
     * Shared by both directions of the merge so they can never disagree about what "better" means.
     */
    static boolean better(String key, long value, @Nullable Long than) {
        if (than == null) {
            return true;
        }
        // Ties are not better, so an equal value is neither taken nor pushed, and a key can never
        // land in both directions at once.
        return key.equals(LIMBO) ? value > than : value < than;
    }

    /**
     * For example, candidates {k: 100} against {k: 120} keep k. For limbo, {limbo: 50} against
     * {limbo: 40} keeps it. A key missing from the other map is always kept.
     */
    private static Map<String, Long> improved(Map<String, Long> candidates, Map<String, Long> than) {
        Map<String, Long> result = new HashMap<>();
        candidates.forEach((key, value) -> {
            if (better(key, value, than.get(key))) {
                result.put(key, value);
            }
        });
        return result;
    }

    /** The undashed lowercase profile id, or null when it is malformed or all zeros. */
    static @Nullable String undashed(String profile) {
        // For example, "AB12-…" becomes "ab12…". An id of all zeros is rejected even though it
        // matches the pattern.
        String hex = profile.replace("-", "").toLowerCase(Locale.ROOT);
        return PROFILE.matcher(hex).matches() && !hex.equals("0".repeat(32)) ? hex : null;
    }

    /**
     * Later putAll calls overwrite earlier ones if keys collide; limbo is added only when the
     * personal best is positive.
     */
    private static Map<String, Long> collect(String profile) {
        Map<String, Long> values = new HashMap<>(DungeonSplitsHud.recordsForSync(profile));
        values.putAll(SlayerTimer.recordsForSync(profile));
        values.putAll(KuudraSplits.recordsForSync());
        values.putAll(TerminalTimes.recordsForSync());
        long personalBest = LimboTimeTracker.personalBestForSync();
        if (personalBest > 0) {
            values.put(LIMBO, personalBest);
        }
        // local data is checked too: stray keys and out-of-range values are never sent.
        values.entrySet().removeIf(entry -> !valid(entry.getKey(), entry.getValue()));
        return values;
    }

    /**
     * Each module gets the whole map and picks its own keys. Limbo is narrowed to int, which holds
     * any valid value, since the cap of 315,360,000 is below Integer.MAX_VALUE.
     */
    private static void merge(String profile, Map<String, Long> values) {
        DungeonSplitsHud.mergeRecordsForSync(profile, values);
        SlayerTimer.mergeRecordsForSync(profile, values);
        KuudraSplits.mergeRecordsForSync(values);
        TerminalTimes.mergeRecordsForSync(values);
        Long limbo = values.get(LIMBO);
        if (limbo != null) {
            LimboTimeTracker.mergePersonalBestForSync(limbo.intValue());
        }
    }

    private static void tick(Minecraft mc) {
        if (++ticks < CHECK_TICKS) {
            return;
        }
        ticks = 0;
        // A sync already in flight, the option being off, or being off Skyblock all end the check
        // here; the tick counter has already been reset.
        if (running || !SkyMeConfigManager.get().api.syncRecords || !SkyblockState.isOnSkyblock()) {
            return;
        }
        // a dev client only syncs against a test stub.
        if (FabricLoader.getInstance().isDevelopmentEnvironment() && CapeHttp.stubForTesting == null) {
            return;
        }
        long now = Util.getMillis();
        if (now < nextCheck) {
            return;
        }
        String profile = ItemsChatState.profileId();
        if (undashed(profile) == null) {
            return;
        }
        // The next check is set before syncing, so a thrown error still waits a full poll; finish
        // can push it further for RETRY or LIMITED.
        nextCheck = now + POLL_MILLIS;
        try {
            sync(mc, profile);
        } catch (RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Record sync failed: {}", e.getClass().getSimpleName());
        }
    }

    /** Render thread. */
    private static void sync(Minecraft mc, String profile) {
        String undashed = undashed(profile);
        if (undashed == null) {
            return;
        }
        // A fresh sync passes a null known map, which makes exchange GET the server records.
        boolean fresh = !undashed.equals(syncedProfile);
        Map<String, Long> local = collect(profile);
        Map<String, Long> have = remote;
        // Without a fresh fetch, only uploads could happen, so the sync ends early when uploads
        // are off or no local value beats remote.
        if (!fresh && (uploadsOff || improved(local, have).isEmpty())) {
            return; // nothing could flow in either direction
        }
        // The uuid is read on this thread before the work moves to the background.
        UUID uuid = mc.getUser().getProfileId();
        boolean allowUploads = !uploadsOff;
        running = true;
        CompletableFuture.supplyAsync(
                        () -> exchange(uuid, undashed, local, fresh ? null : have, allowUploads))
                .whenComplete((outcome, error) -> {
                    // An exception or a null outcome becomes a RETRY with no server map and
                    // nothing to take.
                    Outcome result = outcome != null ? outcome : new Outcome(null, Map.of(), RETRY);
                    // finish is posted to the client thread, so every shared field except LOOKUPS
                    // is written there.
                    mc.execute(() -> finish(undashed, profile, result));
                });
    }

    private static Outcome exchange(UUID uuid, String profile, Map<String, Long> local,
            @Nullable Map<String, Long> known, boolean allowUploads) {
        Map<String, Long> server = known;
        try {
            if (server == null) {
                CapeHttp.Response response = CapeHttp.get(
                        BASE + "?uuid=" + UndashedUuid.toString(uuid) + "&profile=" + profile,
                        MAX_ANSWER_BYTES);
                // HTTP 429 means rate-limited; any other non-OK status is retried with backoff.
                if (response.status() == 429) {
                    return new Outcome(null, Map.of(), LIMITED);
                }
                if (!response.ok()) {
                    return new Outcome(null, Map.of(), RETRY);
                }
                server = parse(response);
            }
            Map<String, Long> take = improved(server, local);
            Map<String, Long> push = improved(local, server);
            // take is still returned when nothing is pushed or uploads are disabled, so server
            // improvements merge regardless.
            if (push.isEmpty() || !allowUploads) {
                return new Outcome(server, take, OK);
            }
            // an upload failure still merges what was already fetched.
            try {
                return upload(uuid, profile, push, server, take);
            } catch (IOException | RuntimeException e) {
                return new Outcome(server, take, RETRY);
            }
        } catch (IOException | RuntimeException e) {
            // server is still the known map here, or null if the fetch or parse failed; take is
            // empty in either case.
            return new Outcome(server, Map.of(), RETRY);
        }
    }

    private static Outcome upload(UUID uuid, String profile, Map<String, Long> push,
            Map<String, Long> server, Map<String, Long> take) throws IOException {
        CapeHttp.Response response = CapeHttp.get(BASE + "/challenge", 4096);
        if (response.status() == 429) {
            return new Outcome(server, take, LIMITED);
        }
        if (!response.ok()) {
            return new Outcome(server, take, RETRY);
        }
        // A missing or non-string serverId throws, which exchange turns into RETRY with server and
        // take kept.
        String serverId = JsonParser.parseString(response.text()).getAsJsonObject()
                .get("serverId").getAsString();
        if (!CHALLENGE.matcher(serverId).matches()) {
            return new Outcome(server, take, RETRY);
        }
        JsonObject records = new JsonObject();
        push.forEach(records::addProperty);
        JsonObject body = new JsonObject();
        body.addProperty("profile", profile);
        body.add("records", records);
        String json = body.toString();
        // The digest covers the exact JSON string that is sent, so the proof is tied to this body.
        String digest = CapeImages.sha256(json.getBytes(StandardCharsets.UTF_8));
        Map<String, String> headers = CapeSync.proof(PROOF_LABEL + "|" + digest, serverId, uuid);
        // An empty header map means no proof was produced, which stops uploads for the session.
        if (headers.isEmpty()) {
            return new Outcome(server, take, STOP);
        }
        CapeHttp.Response response2 = CapeHttp.send(new CapeHttp.Request(
                "POST", URI.create(BASE + "?serverId=" + serverId), json, headers), MAX_ANSWER_BYTES);
        if (response2.ok()) {
            // The POST answer becomes the new server map, so remote reflects what the server now
            // holds; if parsing it throws, exchange returns RETRY.
            return new Outcome(parse(response2), take, OK);
        }
        if (response2.status() == 429) {
            return new Outcome(server, take, LIMITED);
        }
        // For example, 400 or 403 leads to STOP, while 409 and any 5xx lead to RETRY.
        boolean stop = response2.status() < 500 && response2.status() != 409;
        return new Outcome(server, take, stop ? STOP : RETRY);
    }

    /** Render thread. */
    private static void finish(String undashed, String profile, Outcome outcome) {
        running = false;
        // A null server leaves syncedProfile and remote unchanged, so a never-synced profile stays
        // fresh on the next try.
        if (outcome.server != null) {
            syncedProfile = undashed;
            remote = outcome.server;
        }
        if (!outcome.take.isEmpty()) {
            // re-filtered against current local values, so a value beaten in the meantime is not applied.
            try {
                // take was computed off-thread from a snapshot; only values still better than
                // current local records are merged.
                Map<String, Long> takeIt = improved(outcome.take, collect(profile));
                merge(profile, takeIt);
                SkyMe.LOGGER.info("[SkyMe] Record sync: took over {} better value(s) from SkyMe's server", takeIt.size());
            } catch (RuntimeException e) {
                SkyMe.LOGGER.warn("[SkyMe] Record sync: could not merge: {}", e.getClass().getSimpleName());
            }
        }
        long now = Util.getMillis();
        // OK only resets the backoff, keeping the poll time set in tick. STOP leaves nextCheck
        // alone. A RETRY at a 60 s backoff waits 60 s and sets the backoff to 120 s.
        if (outcome.status == OK) {
            backoff = FIRST_BACKOFF_MILLIS;
        } else if (outcome.status == STOP) {
            uploadsOff = true; // no further uploads this session
        } else if (outcome.status == LIMITED) {
            nextCheck = now + LIMITED_MILLIS;
        } else {
            nextCheck = now + backoff;
            backoff = Math.min(MAX_BACKOFF_MILLIS, backoff * 2);
        }
    }

    static Map<String, Long> parse(CapeHttp.Response response) {
        JsonObject body = JsonParser.parseString(response.text()).getAsJsonObject();
        // A missing or non-object "records" throws; every caller catches it as a RuntimeException.
        if (!(body.get("records") instanceof JsonObject records)) {
            throw new IllegalArgumentException("no records");
        }
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
            JsonElement value = entry.getValue();
            // The number check plus the regex rejects strings, 1.5, -3 and 1e3; 15 digits always
            // fit in a long.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    && WHOLE_NUMBER.matcher(value.getAsString()).matches()) {
                long millis = value.getAsLong();
                if (valid(entry.getKey(), millis)) {
                    result.put(entry.getKey(), millis);
                }
            }
            // other shapes are skipped rather than failing the whole answer
        }
        return result;
    }

    /**
     * Maps "uuid/profile" to the parsed records and the time they were fetched.
     */
    private static final Map<String, Map.Entry<Map<String, Long>, Long>> LOOKUPS =
            new ConcurrentHashMap<>();

    /**
     * Fetches another player's records for a profile, with the same opt-in as the sync. Answers
     * are cached for {@link #LOOKUP_MILLIS}; the callback runs on the client thread and only for
     * a non-empty result.
     */
    public static void lookup(UUID uuid, String profile, Consumer<Map<String, Long>> onFound) {
        String undashed = undashed(profile);
        if (undashed == null || !SkyMeConfigManager.get().api.syncRecords) {
            return;
        }
        if (FabricLoader.getInstance().isDevelopmentEnvironment() && CapeHttp.stubForTesting == null) {
            return;
        }
        String key = UndashedUuid.toString(uuid) + "/" + undashed;
        Map.Entry<Map<String, Long>, Long> cached = LOOKUPS.get(key);
        // A cached empty result also suppresses refetching for ten minutes, but the callback is
        // not run for it.
        if (cached != null && Util.getMillis() - cached.getValue() < LOOKUP_MILLIS) {
            if (!cached.getKey().isEmpty()) {
                onFound.accept(cached.getKey());
            }
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Concurrent lookups for the same key can each fetch; the last put wins.
        CompletableFuture.runAsync(() -> {
            try {
                CapeHttp.Response response = CapeHttp.get(
                        BASE + "?uuid=" + UndashedUuid.toString(uuid) + "&profile=" + undashed,
                        MAX_ANSWER_BYTES);
                if (response.ok()) {
                    Map<String, Long> values = parse(response);
                    // the cache is bounded by clearing it once full
                    if (LOOKUPS.size() >= MAX_LOOKUPS) {
                        LOOKUPS.clear();
                    }
                    LOOKUPS.put(key, Map.entry(values, Util.getMillis()));
                    if (!values.isEmpty()) {
                        mc.execute(() -> onFound.accept(values));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // lookups are best-effort
            }
        });
    }

    /**
     * keys and ticks are not reset here.
     */
    public static void resetForTesting() {
        syncedProfile = null;
        remote = Map.of();
        uploadsOff = false;
        running = false;
        nextCheck = 0;
        backoff = FIRST_BACKOFF_MILLIS;
        LOOKUPS.clear();
    }

    /**
     * Runs sync directly, bypassing tick's timing, option and environment checks.
     */
    public static void syncForTesting(String profile) {
        sync(Minecraft.getInstance(), profile);
    }

    public static boolean runningForTesting() {
        return running;
    }

    public static Map<String, Long> localForTesting(String profile) {
        return collect(profile);
    }
}
