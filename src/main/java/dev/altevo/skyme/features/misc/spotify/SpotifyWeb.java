package dev.altevo.skyme.features.misc.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Controls playback on the Spotify account through the Web API.
 *
 * <p>Every request runs on a single daemon worker, so {@link #tick} never blocks the caller;
 * results land in volatile fields the panel reads.</p>
 */
public final class SpotifyWeb implements SpotifyRemote {
    private static final String API = "https://api.spotify.com/v1/me/player";

    /** Where the fallback client id is fetched from when no valid one is configured. */
    static final String APP_URL = "https://modhost.example/mod/spotify.json";

    /** Minimum interval between player reads. */
    private static final long PLAYER_MS = 1_000L;
    /**
     * Minimum interval between queue reads. A changed track forces one regardless
     * (see {@link #tick}).
     */
    private static final long QUEUE_MS = 4_000L;
    /** Most queue entries kept. */
    private static final int QUEUE_MAX = 12;
    /** Queue covers are an LRU of this many artworks. */
    private static final int COVERS_MAX = 24;
    /** A sanity cap on a JSON body. */
    private static final int MAX_BODY = 512 * 1024;
    /** A sanity cap on a cover image. */
    private static final int MAX_IMAGE = 256 * 1024;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * The account shares this client for its own requests.
     */
    private final SpotifyAccount account = new SpotifyAccount(http);
    /** Single and daemon: we want at most one request in flight, not a pool of them. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyMe Spotify web");
        thread.setDaemon(true);
        return thread;
    });
    /** A poll is in flight; {@link #tick} does nothing until it lands. */
    private final AtomicBoolean busy = new AtomicBoolean();
    /** The latest volume the user wants to reach; -1 = nothing pending. */
    private final AtomicInteger wantedVolume = new AtomicInteger(-1);

    private volatile int volume = -1;
    private volatile boolean supportsVolume;
    private volatile boolean premiumNeeded;
    private volatile boolean noDevice;
    private volatile List<SpotifyRemote.QueueItem> queue = List.of();
    private volatile boolean queueKnown;
    /** What we last polled the queue for — a change forces a re-read (see {@link #tick}). */
    private volatile String queueTrack = "";
    /**
     * Cover URL to decoded pixels, LRU-capped (access-ordered). A null value is a load in
     * flight or a failed load, {@code int[]} a cover. Guarded by its own monitor.
     */
    private final Map<String, int @Nullable []> covers = new LinkedHashMap<String, int @Nullable []>(16, 0.75f, true) {
        // This runs after each put. The map is access-ordered, so the least recently read or
        // written cover is dropped first once there are more than 24.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int @Nullable []> eldest) {
            // The map exists to cap growth; without this it only ever grows.
            return size() > COVERS_MAX;
        }
    };
    /** When the player was last read. */
    private long playerAt;
    /** Same, for the queue. */
    private long queueAt;
    /** Rate limited until this instant; polling stands down meanwhile. */
    private volatile long pausedUntil;
    /** The fallback client id, once {@link #APP_URL} has been read. */
    private volatile String serverClientId = "";
    /**
     * The earliest time a new fallback fetch may start.
     */
    private volatile long serverClientIdRetryAt;
    /** Spotify answered 403 to the last player read. */
    private volatile boolean notAllowed;
    private String clientId = "";
    private boolean shutDown;

    @Override
    public SpotifyAccount.Status status() {
        return account.status(clientId);
    }

    @Override
    @Nullable
    public String problem() {
        return account.problem();
    }

    @Override
    public int volume() {
        // Only meaningful while connected.
        return status() == SpotifyAccount.Status.CONNECTED ? volume : -1;
    }

    @Override
    public boolean supportsVolume() {
        return supportsVolume;
    }

    @Override
    public boolean premiumNeeded() {
        return premiumNeeded;
    }

    @Override
    public boolean noDevice() {
        return noDevice;
    }

    @Override
    public List<SpotifyRemote.QueueItem> queue() {
        return queue;
    }

    @Override
    public boolean queueKnown() {
        // The queue only means something while connected; queue() itself is not gated.
        return queueKnown && status() == SpotifyAccount.Status.CONNECTED;
    }

    @Override
    public int @Nullable [] cover(String url) {
        // get() on an access-ordered map reorders entries, so even reads must hold the lock.
        synchronized (covers) {
            return covers.get(url);
        }
    }

    @Override
    public boolean notAllowed() {
        // Gated on the account like volume().
        return notAllowed && status() == SpotifyAccount.Status.CONNECTED;
    }

    @Override
    public void connect(String configuredClientId) {
        // A configured id is used only if valid; otherwise the fetched fallback.
        clientId = effectiveClientId(configuredClientId);
        account.connect(clientId);
    }

    /**
     * The client id that will actually be sent: the configured one if valid, otherwise the
     * fallback if it has been fetched. {@code ""} means no fallback exists (yet).
     */
    private String effectiveClientId(@Nullable String configured) {
        // A null configured id is treated as empty.
        String chosen = configured == null ? "" : configured.strip();
        if (SpotifyAccount.validClientId(chosen)) {
            return chosen;
        }
        requestServerClientId();
        // This may still be "" while the fetch is pending. tick() resolves the id again on every
        // active tick, so a fallback that arrives later is picked up.
        return serverClientId;
    }

    /** Read {@link #APP_URL} once; retry only after a long backoff. */
    private void requestServerClientId() {
        long now = System.currentTimeMillis();
        if (!serverClientId.isEmpty() || now < serverClientIdRetryAt) {
            return;
        }
        // The ten-minute backoff is set before sending, so calls made while this request is in
        // flight return early instead of firing duplicates.
        serverClientIdRetryAt = now + 600_000L;
        HttpRequest request = HttpRequest.newBuilder(URI.create(APP_URL))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "SkyMe")
                .GET()
                .build();
        // Asynchronous so the calling thread is not blocked for the request's timeout.
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenAccept(response -> {
                    // A non-200 answer or a body over 4,096 characters is ignored. The backoff
                    // still applies, so the next try comes ten minutes later.
                    if (response.statusCode() != 200 || response.body().length() > 4_096) {
                        return;
                    }
                    try {
                        JsonElement parsed = JsonParser.parseString(response.body());
                        if (!parsed.isJsonObject()) {
                            return;
                        }
                        String id = text(parsed.getAsJsonObject(), "clientId");
                        if (SpotifyAccount.validClientId(id)) {
                            serverClientId = id;
                        }
                    } catch (RuntimeException e) {
                        // not JSON
                    }
                })
                .exceptionally(error -> null);
    }

    @Override
    public void disconnect() {
        account.disconnect();
        volume = -1;
        queue = List.of();
        queueKnown = false;
    }

    /**
     * Record the volume the user wants and send it on the worker. Only the latest pending
     * value is sent.
     */
    @Override
    public void setVolume(int percent) {
        // Clamp to 0–100. For example, 150 becomes 100 and -5 becomes 0.
        wantedVolume.set(Math.max(0, Math.min(100, percent)));
        // Every call queues a task, but sendVolume() claims the value with getAndSet(-1). A burst
        // of calls therefore sends only the latest value, and the later tasks find -1 and return.
        submit(this::sendVolume);
    }

    /**
     * Called every client tick. Never blocks: every poll goes to the single worker, and
     * {@link #busy} keeps at most one in flight. {@code wantQueue} gates the queue read for
     * displays that do not show it; a change of {@code currentTrack} forces a queue re-read.
     */
    @Override
    public void tick(String configuredClientId, boolean active, boolean wantQueue, String currentTrack) {
        if (shutDown) {
            return;
        }
        // Only resolve the id while the Web API is in use.
        if (active) {
            // Note that clientId is overwritten here even when the account is not connected.
            clientId = effectiveClientId(configuredClientId);
        }
        if (!active || status() != SpotifyAccount.Status.CONNECTED) {
            return;
        }
        long now = System.currentTimeMillis();
        // While rate limited or while a poll is in flight, nothing is scheduled.
        if (now < pausedUntil || busy.get()) {
            return;
        }
        // The queue is read when its interval has elapsed or the track differs from the one it was
        // last read for.
        boolean readQueue = wantQueue
                && (now - queueAt >= QUEUE_MS || !currentTrack.equals(queueTrack));
        boolean readPlayer = now - playerAt >= PLAYER_MS;
        if (!readPlayer && !readQueue) {
            return;
        }
        // Advance the clocks at scheduling time, not on completion.
        if (readPlayer) {
            playerAt = now;
        }
        if (readQueue) {
            queueAt = now;
            queueTrack = currentTrack;
        }
        // Set before submitting, so the next tick cannot schedule a second poll before the worker
        // starts. The task clears it in its finally block.
        busy.set(true);
        if (!submit(() -> {
            try {
                if (readPlayer) {
                    readPlayer();
                }
                if (readQueue) {
                    readQueue();
                }
            } finally {
                busy.set(false);
            }
        })) {
            // If the worker refused the task, that finally block never runs, so clear the flag
            // here.
            busy.set(false);
        }
    }

    @Override
    public void shutdown() {
        // Stops tick() from scheduling further work.
        shutDown = true;
        // This interrupts any request in flight. request() and loadCover() restore the interrupt
        // flag and give up.
        worker.shutdownNow();
        account.shutdown();
    }

    /** Returns false if the worker refused (shutdown race) so the caller's busy flag is freed. */
    private boolean submit(Runnable task) {
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void readPlayer() {
        Response response = request("GET", API, null);
        if (response == null) {
            return;
        }
        // Any answer other than 403 clears the flag.
        notAllowed = response.status == 403;
        if (notAllowed) {
            return;
        }
        // The stored volume is left unchanged here. volume() still reports it while connected.
        if (response.status == 204) {
            // Connected, but there is no active device.
            noDevice = true;
            supportsVolume = false;
            return;
        }
        if (response.status != 200 || response.json == null) {
            return;
        }
        JsonObject device = object(response.json, "device");
        if (device == null) {
            return;
        }
        noDevice = false;
        // A device that omits the field is assumed to support volume.
        supportsVolume = bool(device, "supports_volume", true);
        JsonElement percent = device.get("volume_percent");
        // Don't let a poll undo a volume change that has not been sent yet.
        if (percent != null && percent.isJsonPrimitive()
                && percent.getAsJsonPrimitive().isNumber() && wantedVolume.get() < 0) {
            volume = Math.max(0, Math.min(100, percent.getAsInt()));
        }
    }

    private void readQueue() {
        Response response = request("GET", API + "/queue", null);
        if (response == null || response.status != 200 || response.json == null) {
            // Keep the previous list rather than blanking it.
            return;
        }
        JsonElement tracks = response.json.get("queue");
        List<SpotifyRemote.QueueItem> built = new ArrayList<>();
        if (tracks != null && tracks.isJsonArray()) {
            JsonArray array = tracks.getAsJsonArray();
            // Stop once the list is full.
            for (JsonElement element : array) {
                if (built.size() >= QUEUE_MAX) {
                    break;
                }
                if (!element.isJsonObject()) {
                    continue;
                }
                SpotifyRemote.QueueItem item = SpotifyRemote.QueueItem.of(element.getAsJsonObject());
                if (item != null) {
                    built.add(item);
                }
            }
        }
        // Publish an immutable copy through the volatile field, so readers never see a list that
        // is half built.
        queue = List.copyOf(built);
        queueKnown = true;
        // Fetch the covers ahead of time, on this worker.
        for (SpotifyRemote.QueueItem item : built) {
            // This runs inside the poll task, so busy stays set until every cover has loaded or
            // failed. Up to 12 cover fetches can delay the next poll.
            loadCover(item.coverUrl());
        }
    }

    private void sendVolume() {
        int percent = wantedVolume.getAndSet(-1);
        if (percent < 0) {
            return;
        }
        // The empty body is deliberate: request() only honours the method when the body is
        // non-null. With null it would send a GET.
        Response response = request("PUT", API + "/volume?volume_percent=" + percent, "");
        if (response == null) {
            return;
        }
        // All three 2xx codes count as accepted. On any other answer the wanted value has already
        // been consumed and is not resent.
        if (response.status == 200 || response.status == 202 || response.status == 204) {
            volume = percent;
            premiumNeeded = false;
        } else if (response.status == 403) {
            premiumNeeded = true;
        } else if (response.status == 404) {
            noDevice = true;
        }
    }

    /**
     * Decode {@code url} into the cache, once. Allowed to block: it already runs on the
     * worker. Only Spotify's image host is accepted.
     */
    private void loadCover(@Nullable String url) {
        // Null URLs, and URLs from any other host or scheme, are not fetched and are not cached.
        if (url == null || !url.startsWith("https://i.scdn.co/")) {
            return;
        }
        // Atomic test-and-insert so a URL is fetched only once.
        synchronized (covers) {
            if (covers.containsKey(url)) {
                return;
            }
            // The null placeholder means cover() returns null both while a load is in flight and
            // after a load fails.
            covers.put(url, null); // "in flight"
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "SkyMe")
                .GET()
                .build();
        try {
            HttpResponse<byte[]> response = http.send(
                    request, HttpResponse.BodyHandlers.ofByteArray());
            // The placeholder stays, so a non-200 or oversized image is not fetched again unless
            // the entry is evicted.
            if (response.statusCode() != 200 || response.body().length > MAX_IMAGE) {
                return;
            }
            int[] pixels = SpotifyCover.decode(response.body());
            synchronized (covers) {
                // This put also counts as an access and can evict the least recently used cover.
                covers.put(url, pixels);
            }
        } catch (IOException | RuntimeException e) {
            // No artwork is a fine outcome; the null entry stays, so it is not retried every
            // poll of a track that simply has none available.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A received answer: its status and, if the body was a JSON object, that object. */
    private record Response(int status, @Nullable JsonObject json) {}

    /**
     * One call with one 401 retry. Returns {@code null} on any transport/auth failure or rate
     * limit, and a {@link Response} for every other answer we actually received.
     */
    private @Nullable Response request(String method, String url, @Nullable String putBody) {
        // Two attempts: the second is made only after a 401 on the first, with a fresh token.
        for (int attempt = 0; attempt < 2; attempt++) {
            String token = account.accessToken(clientId);
            if (token == null) {
                return null;
            }
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(6))
                    .header("Authorization", "Bearer " + token)
                    .header("User-Agent", "SkyMe");
            // The method is used only when a body is supplied. With a null body the request is
            // always a GET.
            HttpRequest request = (putBody == null ? builder.GET()
                    : builder.method(method,
                            HttpRequest.BodyPublishers.ofString(putBody, StandardCharsets.UTF_8)))
                    .build();
            HttpResponse<String> response;
            try {
                response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // Name the exception class so different failures can be told apart in the log.
                SkyMe.LOGGER.debug("[SkyMe] Spotify Controller: {} {} failed ({})",
                        method, path(url), e.getClass().getSimpleName());
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            // A 401 on the second attempt is not retried. It is returned as a normal Response with
            // status 401.
            if (response.statusCode() == 401 && attempt == 0) {
                account.tokenRejected();
                continue;
            }
            if (response.statusCode() == 429) {
                // Retry-After is clamped to 1–300 seconds, and 5 seconds is used when the header
                // is missing. For example, 900 pauses for 300,000 ms.
                long seconds = response.headers().firstValueAsLong("Retry-After").orElse(5);
                pausedUntil = System.currentTimeMillis() + Math.max(1, Math.min(300, seconds)) * 1_000L;
                return null;
            }
            JsonObject json = null;
            String body = response.body();
            // Bound what a broken response can cost to parse.
            if (body != null && !body.isEmpty() && body.length() <= MAX_BODY) {
                try {
                    JsonElement parsed = JsonParser.parseString(body);
                    if (parsed.isJsonObject()) {
                        json = parsed.getAsJsonObject();
                    }
                } catch (RuntimeException e) {
                    // Not JSON: nothing to read, but the status is still meaningful.
                }
            }
            return new Response(response.statusCode(), json);
        }
        // Not reached: the second attempt always returns inside the loop.
        return null;
    }

    /** A URL's path without its query string, for logging. */
    private static String path(String url) {
        // This drops the query string. For example, ".../volume?volume_percent=40" becomes
        // ".../volume".
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    // --- defensive JSON access: every Spotify field is optional ---

    @Nullable
    static JsonObject object(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return "";
        }
        // Drop control characters and the formatting sign, and cap the length at 300.
        String raw = value.getAsString();
        StringBuilder clean = new StringBuilder(Math.min(raw.length(), 300));
        for (int i = 0; i < raw.length() && clean.length() < 300; i++) {
            char c = raw.charAt(i);
            // Keeps characters from space upward, except DEL and '§'.
            if (c >= ' ' && c != 0x7F && c != '§') {
                clean.append(c);
            }
        }
        // Stripping happens after the 300-character cap, so the result can be shorter than 300
        // even when the input was longer.
        return clean.toString().strip();
    }
}
