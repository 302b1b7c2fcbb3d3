package dev.altevo.skyme.features.mining;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsStructure;
import dev.altevo.skyme.features.waypointer.crystal.SightingConfidence;
import dev.altevo.skyme.features.waypointer.crystal.StructureSighting;
import dev.altevo.skyme.util.SkyblockState;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Shares Crystal Hollows place finds with other SkyMe players through a shared
 * waypoint service, keyed by lobby (server name and reset time), and relays
 * sightings heard from Skyblocker users.
 *
 * <p>Minecraft is touched only where the live clock and level are needed, so
 * the envelope building, the clock math, the plausibility table, the cache and
 * the reading of server answers can be exercised without a running client.
 */
public final class CrystalsSync {
    static final String ENDPOINT = "https://api.waypoint-share.example/v1/crystals/waypoints";

    /** Places whose own finds are shared as soon as they are found. */
    public static final Set<CrystalsLocation> AUTO = EnumSet.of(
            CrystalsLocation.JUNGLE_TEMPLE, CrystalsLocation.MINES_OF_DIVAN, CrystalsLocation.GOBLIN_QUEENS_DEN,
            CrystalsLocation.LOST_PRECURSOR_CITY, CrystalsLocation.KHAZAD_DUM
    );

    /** Places that may be shared, but never automatically on an own find. */
    public static final Set<CrystalsLocation> ASK = EnumSet.of(CrystalsLocation.FAIRY_GROTTO,
            CrystalsLocation.CORLEONE, CrystalsLocation.KING_YOLKAR, CrystalsLocation.DRAGONS_LAIR,
            CrystalsLocation.ODAWA, CrystalsLocation.KEY_GUARDIAN, CrystalsLocation.XALX);

    /** The only server names SkyMe may send to the service. A name that does
     *  not match is simply not shared. */
    static final Pattern SERVER_NAME = Pattern.compile("^(?:mini|mega)[0-9]{1,4}[A-Z]{1,4}$");

    /** Default clock value at which a lobby closes, in 50 ms ticks. */
    static final long LOBBY_TICKS = 24_000L * 26;

    /** Two observations of one named lobby at most this far apart are the same lobby. */
    static final long SAME_LOBBY_MILLIS = 3L * 3600_000L;

    /** Poll interval, in the units {@link #tick()} counts up. */
    private static final int POLL_TICKS = 600;
    /**
     * 64 KiB. A poll answer larger than this is not read.
     */
    private static final int MAX_ANSWER_BYTES = 64 * 1024;
    private static final int MAX_RETRIES = 3;

    /** Shared client with a bounded connect timeout. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** The current lobby, or {@code null} until one has been recognised. */
    private static @Nullable String lobbyServer = null;
    /**
     * 0 means no lobby is known. send() and post() refuse to work while it is 0.
     */
    private static long lobbyCloses = 0;

    /** What was last posted for this lobby: place to coordinates, used to
     *  suppress a re-send of the same coordinates. A failed POST evicts its
     *  entry so the place can be sent again. */
    private static final Map<CrystalsLocation, BlockPos> sent = new EnumMap<>(CrystalsLocation.class);

    /**
     * POSTs that failed transiently, queued to be tried again on the next
     * tick, up to {@link #MAX_RETRIES} times per place. Cleared on lobby
     * change like everything else here.
     */
    private static final Map<CrystalsLocation, BlockPos> retry = new EnumMap<>(CrystalsLocation.class);
    /**
     * Failed posts per place in this lobby, compared against MAX_RETRIES.
     */
    private static final Map<CrystalsLocation, Integer> retries = new EnumMap<>(CrystalsLocation.class);

    /** Set to {@link #POLL_TICKS} on a lobby change so the first poll happens
     *  right away rather than a full interval in. */
    private static int pollTicks = 0;
    /**
     * True while a GET is in flight. tick() starts no second poll meanwhile.
     */
    private static boolean polling = false;

    /** Sightings heard from Skyblocker users, awaiting relay to the service.
     *  One entry per place; the first one heard is kept. Cleared on lobby
     *  change like {@link #sent}. */
    private static final Map<CrystalsLocation, BlockPos> relay = new EnumMap<>(CrystalsLocation.class);
    private static boolean relayTurn = false;

    /** Places the service has reported for this lobby in its poll; these are
     *  not relayed. Cleared on lobby change. */
    private static final Set<CrystalsLocation> serverHas = EnumSet.noneOf(CrystalsLocation.class);

    /** One remembered find, and whether it came from another player. */
    record Remembered(BlockPos pos, boolean shared) {}

    /**
     * closes uses the same rounded epoch millis as lobbyCloses.
     */
    private record Lobby(String server, long closes, Map<CrystalsLocation, Remembered> places) {}

    /** Finds remembered per lobby, so a rejoin can restore them; lobbies that
     *  have closed are pruned. */
    private static final List<Lobby> LOBBIES = new ArrayList<>();

    /** Optional: when non-null we don't send things into the ether, we hand them to a sink for testing */
    private static @Nullable BiConsumer<String, String> sinkForTesting = null;

    /**
     * Only static state. No instances are made.
     */
    private CrystalsSync() {}

    static boolean shareOn() { return MiningUtil.config().crystalsWaypoints.shareWithSkyMePlayers; }
    static boolean receiveOn() { return MiningUtil.config().crystalsWaypoints.receiveFromSkyMePlayers; }

    /**
     * Epoch millis at which the current lobby closes, from the wall clock
     * {@code now} and the level's default clock. Returns 0 while there is no
     * level.
     */
    static long closesAt(long now) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        return closesAt(now, mc.level.getDefaultClockTime());
    }

    /** Pure core of {@link #closesAt(long)}, kept free of Minecraft for tests.
     *  Rounded to the nearest minute; 0 for a clock that has not started. */
    static long closesAt(long now, long clockTime) {
        // 0 means no lobby to callers, so a clock that has not started yields no lobby.
        if (clockTime <= 0) return 0;
        // Past the closing value the clock does not say when the lobby resets, so a fixed 144_000
        // ticks (2 h) is assumed. Example: clock 600_000 gives 624_000 - 600_000 = 24_000 ticks *
        // 50 ms = 20 min.
        long toReset = clockTime < LOBBY_TICKS ? LOBBY_TICKS - clockTime : 144_000L;
        long closes = now + toReset * 50L;
        // Rounding to the minute keeps the value steady from tick to tick. Example: 90_000 ms
        // rounds to 120_000.
        return Math.round(closes / 60_000.0) * 60_000L;
    }

    /** Periodic entry point: tracks the lobby, then retries, relays and polls. */
    static void tick() {
        // With both switches off, nothing runs, not even the Skyblocker tick.
        if (!shareOn() && !receiveOn()) return;
        String server = SkyblockState.serverName();
        long closes = closesAt(System.currentTimeMillis());
        // Without a level, or with a server name that does not match, the lobby is not tracked at
        // all.
        if (closes == 0 || !SERVER_NAME.matcher(server).matches()) return;
        // The closing time is recomputed every call, so a drift beyond SAME_LOBBY_MILLIS under the
        // same name counts as a new lobby.
        if (!server.equals(lobbyServer) || Math.abs(closes - lobbyCloses) > SAME_LOBBY_MILLIS) {
            lobbyServer = server;
            lobbyCloses = closes;
            sent.clear();
            retry.clear();
            retries.clear();
            pollTicks = POLL_TICKS;
            // A poll still in flight for the old lobby returns without clearing this flag, so it
            // must be cleared here or polling would stop.
            polling = false;
            relay.clear(); // per-lobby, like `sent`: start the new place relay fresh
            serverHas.clear();
            // A place already found in this lobby is marked again from the cache.
            restoreCached();
        }
        // Failed posts get their retry on the next tick.
        if (!retry.isEmpty() && shareOn()) {
            // Looping over a copy means anything put back into retry waits for a later tick.
            Map<CrystalsLocation, BlockPos> again = new EnumMap<>(retry);
            retry.clear();
            again.forEach(CrystalsSync::post);
        }
        // At most one relay every other tick, so a burst of sightings spreads out.
        relayTurn = !relayTurn;
        // This flips on every call, so relays go out on every second call.
        if (relayTurn && shareOn()) relayNext();
        // Hand the lobby and clock to the Skyblocker side.
        Minecraft ownMc = Minecraft.getInstance();
        if (ownMc.level != null) SkyblockerNetwork.tick(server, ownMc.level.getDefaultClockTime());
        // With POLL_TICKS at 600, a poll comes every 15th call, unless one is still in flight.
        pollTicks += 40;
        if (receiveOn() && pollTicks >= POLL_TICKS && !polling) {
            pollTicks = 0;
            poll();
        }
    }

    /** The cached entry for the current lobby, pruning closed ones first.
     *  {@code create} finds-or-creates the entry (the remember path); the
     *  restore read passes {@code false}, leaving no empty entry behind.
     *  Null while no lobby is known. */
    private static @Nullable Lobby cachedLobby(boolean create) {
        if (lobbyServer == null) return null;
        long now = System.currentTimeMillis();
        // Closed lobbies are pruned before the lookup, so a match is always still open.
        LOBBIES.removeIf(l -> l.closes < now);
        for (Lobby l : LOBBIES) {
            // The same matching rule that tick() uses to decide the lobby is unchanged.
            if (l.server.equals(lobbyServer) && Math.abs(l.closes - lobbyCloses) <= SAME_LOBBY_MILLIS) {
                return l;
            }
        }
        // The restore path must not leave an empty entry behind.
        if (!create) return null;
        var l = new Lobby(lobbyServer, lobbyCloses, new EnumMap<>(CrystalsLocation.class));
        LOBBIES.add(l);
        return l;
    }

    /** Caches one find for the current lobby. */
    static void remember(CrystalsLocation place, BlockPos pos, boolean shared) {
        var l = cachedLobby(true);
        // With no lobby known, the find is not cached.
        if (l == null) return;
        l.places.put(place, new Remembered(pos, shared));
    }

    /** Restore-on-rejoin: marks every cached find for this lobby again. */
    private static void restoreCached() {
        var l = cachedLobby(false);
        if (l == null) return;
        l.places.forEach((place, r) -> CrystalsLocationsManager.addRemembered(place, r.pos(), r.shared()));
    }

    /** An own find: always remembered, and sent right away for {@link #AUTO} places. */
    static void onOwnFind(CrystalsLocation place, BlockPos pos) {
        // The find is cached even when sharing is off or the place is not shared.
        remember(place, pos, false);
        if (AUTO.contains(place)) send(place, pos);
    }

    /** Shares a find with Skyblocker and the service, only while sharing is
     *  on, a lobby is known and the place is one of {@link #AUTO} or
     *  {@link #ASK}. */
    static boolean send(CrystalsLocation place, BlockPos pos) {
        if (!shareOn() || lobbyServer == null || lobbyCloses == 0) return false;
        if (!AUTO.contains(place) && !ASK.contains(place)) return false;
        // Skyblocker is told before post()'s duplicate check, so the return value reflects only
        // the service post.
        SkyblockerNetwork.publish(place, pos);
        return post(place, pos);
    }

    /** Takes a sighting heard from a Skyblocker user: shows it when receiving
     *  is on, and queues it for relay when sharing is on and neither SkyMe
     *  nor the service already holds the place. */
    static boolean fromSkyblocker(CrystalsLocation place, BlockPos pos) {
        boolean accepted = false;
        if (receiveOn() && CrystalsLocationsManager.addShared(place, pos, true)) {
            remember(place, pos, true);
            toWaypoints(place, pos, "skyblocker");
            accepted = true;
        }
        // Only the first sighting per place is queued.
        if (shareOn() && !sent.containsKey(place) && !serverHas.contains(place)
                && !CrystalsLocationsManager.isOwnFind(place)) {
            // putIfAbsent keeps the first sighting heard for a place.
            relay.putIfAbsent(place, pos);
        }
        return accepted;
    }

    /** Posts one queued sighting to the service, dropping queued places that
     *  no longer need a relay on the way. */
    private static void relayNext() {
        var it = relay.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            CrystalsLocation place = e.getKey();
            BlockPos pos = e.getValue();
            // Removed before the checks, so a skipped entry is gone for good. At most one post is
            // made per call.
            it.remove();
            // Re-check at fire time: an own find may have been sent since the
            // sighting was queued, or the service may have reported the place.
            if (sent.containsKey(place) || serverHas.contains(place)) continue;
            if (CrystalsLocationsManager.isOwnFind(place)) continue; // our truth wins
            post(place, pos);
            return;
        }
    }

    /**
     * Posts one place to the service for the current lobby, unless the same
     * coordinates were already sent. A transport failure, a 5xx or a 429
     * evicts the dedup entry and queues a retry. Returns whether a post was
     * made.
     */
    private static boolean post(CrystalsLocation place, BlockPos pos) {
        if (!shareOn() || lobbyServer == null || lobbyCloses == 0) return false;
        if (!AUTO.contains(place) && !ASK.contains(place)) return false;
        if (pos.equals(sent.get(place))) return false;
        // Marked as sent before the request goes out, so a second call while it is in flight is
        // suppressed.
        sent.put(place, pos);

        JsonObject envelope = new JsonObject();
        envelope.addProperty("server", lobbyServer);
        envelope.addProperty("closes", lobbyCloses);
        envelope.addProperty("place", place.name());
        envelope.addProperty("x", pos.getX());
        envelope.addProperty("y", pos.getY());
        envelope.addProperty("z", pos.getZ());
        String body = envelope.toString();

        // The sink gets the body instead of the network and counts as a post.
        if (sinkForTesting != null) {
            sinkForTesting.accept("POST", body);
            return true;
        }

        var request = HttpRequest.newBuilder(URI.create(ENDPOINT))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        // Captured so the callback can tell whether the lobby has changed since the request.
        String server = lobbyServer;
        // The body of a POST answer is never read; only the status matters.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, ex) -> {
                    // Transport failures, 5xx and 429 count as failed; any other answer stands.
                    boolean exhausted = ex != null
                            || response.statusCode() >= 500
                            || response.statusCode() == 429;
                    // Any other status, 4xx included, keeps the sent entry, so the same
                    // coordinates are not posted again in this lobby.
                    if (!exhausted) return;
                    // The maps are plain EnumMaps that tick() also uses, so the change is handed
                    // to the client thread.
                    Minecraft.getInstance().execute(() -> {
                        // A newer post for the same place, or a lobby change, wins, and this late
                        // failure is ignored. Only the server name is compared here, not the
                        // closing time.
                        if (!server.equals(lobbyServer) || !pos.equals(sent.get(place))) return;
                        // Counts are never reset within a lobby, so each place gets one first try
                        // and at most three retries, whatever its coordinates.
                        sent.remove(place);
                        // Queue for the next tick while retries remain.
                        if (retries.merge(place, 1, Integer::sum) <= MAX_RETRIES)
                            retry.put(place, pos);
                    });
                });
        return true;
    }

    private static void poll() {
        // lobbyServer is set here, since tick() only polls after a lobby has been recognised.
        String query = "server=" + URLEncoder.encode(CrystalsSync.lobbyServer, StandardCharsets.UTF_8)
                + "&closes=" + CrystalsSync.lobbyCloses;
        if (sinkForTesting != null) {
            sinkForTesting.accept("GET", query);
            return;
        }

        // Set only on the network path. The sink path never blocks later polls.
        polling = true;
        var request = HttpRequest.newBuilder(URI.create(ENDPOINT + "?" + query))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .GET()
                .build();
        String server = lobbyServer;
        long closes = lobbyCloses;
        // orTimeout caps the whole exchange at 15 s. When it fires, ex is set and the poll ends
        // like any other failure.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .orTimeout(15, TimeUnit.SECONDS)
                .whenComplete((response, ex) -> {
                    // Only a 200 answer within the size cap is decoded; anything
                    // else just ends this poll.
                    byte[] body = ex == null && response.statusCode() == 200 ? response.body() : null;
                    // An oversized answer is dropped whole, not cut down, since a cut JSON text
                    // would not parse.
                    String text = body != null && body.length <= MAX_ANSWER_BYTES
                        ? new String(body, StandardCharsets.UTF_8) : null;
                    Minecraft.getInstance().execute(() -> {
                        // The lobby may have changed while the poll was in flight;
                        // its answer belongs to the old lobby then.
                        if (!server.equals(lobbyServer) || closes != lobbyCloses) return;
                        // Cleared only for the lobby the poll was made for. A stale answer leaves
                        // the flag to tick()'s lobby change.
                        polling = false;
                        if (text != null) receive(text);
                    });
                });
    }

    /** Reads the service's answer for the lobby, of the shape
     *  {@code { "waypoints": [ { "place", "x", "y", "z" }, ... ] }}, and marks
     *  every plausible place it reports. Returns how many places were newly
     *  added. */
    static int receive(String json) {
        int seen = 0;
        try {
            // Malformed JSON throws a RuntimeException, caught below, and nothing is marked.
            var root = JsonParser.parseString(json);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("waypoints")
                    || !root.getAsJsonObject().get("waypoints").isJsonArray()) {
                return 0;
            }
            for (var entry : root.getAsJsonObject().getAsJsonArray("waypoints")) {
                if (!entry.isJsonObject()) continue;
                JsonObject mark = entry.getAsJsonObject();
                CrystalsLocation place = mark.get("place") instanceof JsonPrimitive p && p.isString()
                        ? placeOf(p.getAsString()) : null;
                Integer x = coordinate(mark, "x");
                Integer y = coordinate(mark, "y");
                Integer z = coordinate(mark, "z");
                if (place == null || x == null || y == null || z == null) continue;
                BlockPos pos = new BlockPos(x, y, z);
                // An entry that cannot be in the place's quadrant is dropped.
                if (!plausible(place, pos)) continue;
                // Recorded even when addShared returns false, so a place already shown is still
                // kept out of the relay.
                serverHas.add(place); // the service holds it: no relay
                if (CrystalsLocationsManager.addShared(place, pos)) {
                    remember(place, pos, true);
                    toWaypoints(place, pos, "skyme");
                    // Only places newly added are counted.
                    seen++;
                }
            }
        } catch (RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read shared Crystal Hollows waypoints: {}", e.getMessage());
        }
        return seen;
    }

    /** Adds a shared place to the Waypoints tracker when it is active; best effort. */
    private static void toWaypoints(CrystalsLocation place, BlockPos pos, String source) {
        try {
            var tracker = WaypointerClient.crystalHollowsTracker();
            if (tracker == null || !tracker.active()) return;
            // valueOf throws IllegalArgumentException for a place with no matching structure, and
            // the catch below handles it.
            var structure = CrystalHollowsStructure.valueOf(place.name());
            // Always SHARED_REMOTE, whatever the source.
            tracker.merge(new StructureSighting(structure, pos.getX(), pos.getY(), pos.getZ(),
                SightingConfidence.SHARED_REMOTE, source, System.currentTimeMillis()), false);
        } catch (RuntimeException | LinkageError e) {
            // Waypoints is optional; the place stays marked and remembered here.
            SkyMe.LOGGER.debug("[SkyMe] Shared place not added to Waypoints: {}",
                e.getClass().getSimpleName());
        }
    }

    private static @Nullable Integer coordinate(JsonObject mark, String axis) {
        if (!(mark.get(axis) instanceof JsonPrimitive number) || !number.isNumber()) return null;
        // Example: 12.0 is kept as 12, while 12.5 and 1024 give null.
        double raw = number.getAsDouble();
        // Whole numbers within 0..1023 only.
        return raw == Math.rint(raw) && raw >= 0 && raw < 1024 ? (int)raw : null;
    }

    /** The CrystalsLocation behind a wire {@code place} name, if it is one of
     *  {@link #AUTO} or {@link #ASK}. */
    static @Nullable CrystalsLocation placeOf(String name) {
        // Only AUTO and ASK are searched, so any other constant name, even a valid one, gives
        // null.
        for (CrystalsLocation l : AUTO) if (l.name().equals(name)) return l;
        for (CrystalsLocation l : ASK) if (l.name().equals(name)) return l;
        return null;
    }

    /**
     * Structural plausibility table: the position must be inside the Crystal
     * Hollows and, for places with a fixed quadrant, inside that quadrant.
     * Places without one are allowed anywhere.
     */
    static boolean plausible(CrystalsLocation place, BlockPos pos) {
        if (!CrystalsLocationsManager.checkInCrystals(pos)) return false;
        // The split is at 512 on both axes. Example: (600, 70, 300) is high x and low z, which
        // passes only for MINES_OF_DIVAN and CORLEONE.
        boolean low = pos.getX() < 512, lowZ = pos.getZ() < 512;
        return switch (place) {
            case JUNGLE_TEMPLE, ODAWA, KEY_GUARDIAN -> low && lowZ;
            case MINES_OF_DIVAN -> !low && lowZ;
            case GOBLIN_QUEENS_DEN, XALX -> low && !lowZ;
            case KING_YOLKAR -> low && !lowZ;
            case LOST_PRECURSOR_CITY -> !low && !lowZ;
            case CORLEONE -> !low && lowZ;
            // Of the shared places, FAIRY_GROTTO and DRAGONS_LAIR land here and are accepted
            // anywhere inside the Hollows.
            default -> true;
        };
    }

    /** Forgets the current lobby and its pending work. */
    static void reset() {
        // The LOBBIES cache is kept, so coming back to an open lobby can restore its finds.
        lobbyServer = null;
        lobbyCloses = 0;
        sent.clear();
        retry.clear();
        retries.clear();
        polling = false;
        relay.clear();
        serverHas.clear();
    }

    public static void setSinkForTesting(@Nullable BiConsumer<String, String> sinkForTesting) {
        CrystalsSync.sinkForTesting = sinkForTesting;
    }

    /** Skips the clock and join handling for tests: drops us into a lobby directly. */
    public static void setLobbyForTesting(@Nullable String server, long closes) {
        // Unlike a lobby change in tick(), this leaves the retry counts and poll state as they
        // are.
        lobbyServer = server;
        lobbyCloses = closes;
        sent.clear();
        relay.clear();
        serverHas.clear();
    }

    /** Relays the next queued Skyblocker sighting right now, bypassing the
     *  every-other-tick alternation of {@link #tick()}. It still consumes one
     *  queued entry and posts through {@link #post} (through the sink if set). */
    public static void relayNextForTesting() {
        relayNext();
    }

    public static long closesAtForTesting(long now, long clockTime) {
        return closesAt(now, clockTime);
    }

    public static int receiveForTesting(String json) {
        return receive(json);
    }

    public static boolean sendForTesting(CrystalsLocation place, BlockPos pos) {
        return send(place, pos);
    }

    public static void onOwnFindForTesting(CrystalsLocation place, BlockPos pos) {
        onOwnFind(place, pos);
    }

    public static void restoreForTesting() {
        restoreCached();
    }

    public static void clearCacheForTesting() {
        LOBBIES.clear();
    }

    public static boolean plausibleForTesting(CrystalsLocation place, BlockPos pos) {
        return plausible(place, pos);
    }

    public static boolean validServerNameForTesting(String server) {
        return SERVER_NAME.matcher(server).matches();
    }
}
