/*
 * Keeps this client in a waypoint-sharing relay for the current Crystal Hollows lobby. A caller's
 * tick passes the lobby id and world time, and each tick advances one step of a small state
 * machine: sign in with the profile key to get a bearer token, open a web socket with that token,
 * then subscribe to the lobby and send any queued places. Incoming text is gathered by Listener on
 * the socket's thread into INBOX, then parsed on the client thread by clientTick and handle, which
 * pass valid places to CrystalsSync. The generation counter marks which connection attempt is
 * current. Failures back off step by step, and a client error stops all attempts until the feature
 * is switched off and on again.
 */
package dev.altevo.skyme.features.mining;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

import org.jspecify.annotations.Nullable;

/**
 * Shares and receives Crystal Hollows waypoints through Skyblocker's waypoint relay. Signs in with
 * the player's profile key, then subscribes to the current lobby over a web socket.
 */
public final class SkyblockerNetwork {

    /**
     * The sign-in endpoint, which answers a signed request with a bearer token and its issue and
     * expiry times.
     */
    static final String AUTH_URL = "https://hysky.de/api/aaron/authenticate";
    static final URI WS_URL = URI.create("wss://ws.hysky.de");
    /**
     * Sent as "service" in every payload; incoming messages must carry the same value or handle
     * ignores them.
     */
    static final String SERVICE = "CRYSTAL_WAYPOINTS";

    /** The world day by which a lobby is counted as closed. */
    private static final long LOBBY_DAYS = 26;
    /** One Minecraft day in real time. */
    private static final long MILLIS_PER_DAY = 20 * 60 * 1000;

    /**
     * 65,536 characters. Listener applies it while joining fragments, and handle applies it again.
     */
    static final int MAX_MESSAGE = 64 * 1024;
    /**
     * The inbox holds at most 64 messages; clientTick drains at most a quarter of that, 16, per
     * tick.
     */
    private static final int MAX_QUEUED = 64;
    /**
     * 16,384 bytes; a longer sign-in answer is refused before it is parsed.
     */
    private static final int MAX_AUTH_ANSWER = 16 * 1024;
    /** Without a tick from the Crystal Hollows for this long, the session is left. */
    private static final long IDLE_MILLIS = 20_000;
    /**
     * How often the room is subscribed to again: the answer to a subscribe is how other players'
     * waypoints arrive.
     */
    static final long RESYNC_MILLIS = 60_000;
    /** Publishing is off; only a test with a sink may switch it on. */
    static final boolean PUBLISHING = false;

    /**
     * Publishing also needs PUBLISHING or this flag, and this flag works only together with
     * sinkForTesting.
     */
    private static boolean publishingForTesting = false;

    /** The characters a token may have; anything else is refused. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._~+/=-]{1,8192}");

    /**
     * One client serves both the sign-in POST and the web socket. The NORMAL redirect policy
     * follows redirects, but not from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Filled by Listener on the socket's thread and drained by clientTick on the client thread.
     * INBOX_SIZE keeps the count so the cap can be checked without walking the queue.
     */
    private static final ConcurrentLinkedQueue<String> INBOX = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger INBOX_SIZE = new AtomicInteger();

    /**
     * Places waiting to be published, kept in the order they were queued. putIfAbsent in publish
     * keeps the first position given for a place.
     */
    private static final Map<CrystalsLocation, BlockPos> pending = new LinkedHashMap<>();
    /**
     * Both sets are per lobby and are cleared by leaveLobby. A place in either set is never queued
     * or sent again in that lobby.
     */
    private static final Set<CrystalsLocation> published = EnumSet.noneOf(CrystalsLocation.class);
    private static final Set<CrystalsLocation> received = EnumSet.noneOf(CrystalsLocation.class);

    /**
     * Null until a sign-in succeeds. It is cleared when a refresh is due and on every failure,
     * which forces a fresh sign-in.
     */
    private static @Nullable String token = null;
    private static long tokenRefreshAt = 0;
    /**
     * A sign-in in flight. signIn polls it once per tick instead of blocking the client thread.
     */
    private static @Nullable CompletableFuture<Token> signingIn = null;

    /**
     * Volatile because send completions on other threads compare their captured socket with it.
     */
    private static volatile @Nullable WebSocket socket = null;
    private static @Nullable CompletableFuture<WebSocket> connecting = null;
    /**
     * Raised by connect and closeSocket. A Listener or connect completion whose attempt number no
     * longer matches is stale and does nothing.
     */
    private static volatile int generation = 0;
    /**
     * The tail of the chain of sends. Each new send waits for it, so frames never overlap on the
     * socket.
     */
    private static CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    private static @Nullable String lobby = null;
    /**
     * The epoch-second close time sent with each subscribe, computed once when the lobby changes.
     */
    private static long lobbyClosesSeconds = 0;
    /**
     * The lobby the relay was last told about. Null means no subscription is active, or the socket
     * was closed.
     */
    private static @Nullable String subscribed = null;
    private static long subscribedAt = 0;
    /**
     * Set from a send completion on another thread. The next tick reads it and reconnects.
     */
    private static volatile boolean sendFailed = false;
    /**
     * Updated by every tick. clientTick leaves the relay once this is more than IDLE_MILLIS old.
     */
    private static long lastActive = 0;

    /**
     * Epoch millis before which tick makes no new attempt.
     */
    private static long nextAttempt = 0;
    /**
     * The backoff step. Only a connection that opens resets it to zero.
     */
    private static int failures = 0;
    /**
     * Set by a refused client error. Only an off-to-on switch in clientTick clears it.
     */
    private static boolean denied = false;
    private static boolean warned = false;
    /**
     * The result of on() at the previous client tick, used to spot the off-to-on switch.
     */
    private static boolean wasOn = false;
    /** What last went wrong, for tests. */
    private static String lastCause = "none";

    /** Where messages go instead of the socket, for tests. */
    private static @Nullable Consumer<String> sinkForTesting = null;

    /**
     * A token and the epoch millis at which tick must throw it away and sign in again.
     */
    private record Token(String value, long refreshAt) {

        // The value is a credential: it must never reach a log file or a crash report.
        @Override
        public String toString() {
            return "Skyblocker token [redacted]";
        }
    }

    /**
     * Carries a non-200 sign-in status, so statusOf can find it in a wrapped exception chain.
     */
    private static final class Refused extends RuntimeException {

        final int status;

        Refused(int status) {
            // No stack trace: this is expected and its message is exactly "HTTP xxx".
            super("HTTP " + status, null, false, false);
            this.status = status;
        }
    }

    private SkyblockerNetwork() {
    }

    /**
     * Hooks the client tick, which drains the inbox and checks for idleness. Disconnecting from a
     * server and stopping the client both leave the relay.
     */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(SkyblockerNetwork::clientTick);
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> leave());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> leave());
    }

    /** On only while the relay is enabled and either sharing or receiving is. */
    static boolean on() {
        // Read again on every call, so changing the config takes effect at the next tick.
        final var config = MiningUtil.config().crystalsWaypoints;
        return config.skyblockerNetwork && (config.shareWithSkyMePlayers || config.receiveFromSkyMePlayers);
    }

    /**
     * When the lobby closes, in epoch seconds: the days left until world day 26, counted in real
     * time from now.
     */
    static long closesSeconds(long currentTimeMillis, long worldTime) {
        // Each world day is 24,000 ticks. For worldTime 48,000: day is 2, daysLeft is 24, which
        // adds 28,800,000 ms, so a now of 1,000,000 ms gives 29,800 seconds. A negative day, or
        // day 26 or later, counts the full 26 days.
        final long day = worldTime / 24_000;
        final long daysLeft = day >= 0 && day < LOBBY_DAYS ? LOBBY_DAYS - day : LOBBY_DAYS;
        return (currentTimeMillis + daysLeft * MILLIS_PER_DAY) / 1000;
    }

    /**
     * True only for the expected host and its subdomains, apart from one excluded subdomain. The
     * check ignores case, a port and a trailing dot, so "Host.:25565" is compared as "host".
     */
    private static boolean onHypixel(Minecraft client) {
        final ServerData server = client.getCurrentServer();
        if (server == null) {
            return false;
        }
        var address = server.ip.toLowerCase(Locale.ROOT).split(":", 2)[0];
        if (address.endsWith(".")) {
            address = address.substring(0, address.length() - 1);
        }
        return (address.equals("hypixel.net") || address.endsWith(".hypixel.net"))
                && !address.equals("alpha.hypixel.net");
    }

    /**
     * Called with the current lobby id. Each call does at most one of: leave, switch lobby, sign
     * in, back off, connect or subscribe. The steps that follow need several ticks to finish.
     */
    static void tick(String newLobby, long worldTime) {
        final Minecraft client = Minecraft.getInstance();
        if (!on() || client.level == null) {
            leave();
            return;
        }
        final long now = System.currentTimeMillis();
        lastActive = now;

        // Leaving first sends an unsubscribe for the old lobby and clears its per-lobby sets
        // before the new id is stored.
        if (!newLobby.equals(lobby)) {
            leaveLobby();
            lobby = newLobby;
            lobbyClosesSeconds = closesSeconds(now, worldTime);
        }

        // With a test sink there is no network, so the sign-in and connect steps are skipped.
        if (sinkForTesting != null) {
            subscribe();
            return;
        }
        // Only on Hypixel, and only when Skyblocker itself isn't installed.
        if (FabricLoader.getInstance().isModLoaded("skyblocker") || !onHypixel(client)) {
            return;
        }
        if (denied || now < nextAttempt) {
            return;
        }
        // The socket was opened with the old token, so it is closed too. A new token and a new
        // connection follow on later ticks.
        if (token != null && now >= tokenRefreshAt) {
            // The connection was opened with the old token.
            closeSocket();
            token = null;
        }
        if (token == null) {
            signIn(client, now);
            return;
        }
        // Read once into a local, because the volatile field can change between the checks below.
        var sock = socket;
        if (sock != null && sendFailed) {
            // A send failed: reconnect.
            SkyMe.LOGGER.info("[SkyMe] Skyblocker's waypoint socket stopped answering: connecting again");
            closeSocket();
            sock = null;
            // Marked so the reconnect below waits for a retry.
            subscribed = lobby;
        }
        // A socket closed by the far end is treated like a missing one.
        if (sock == null || sock.isInputClosed() || sock.isOutputClosed()) {
            if (subscribed != null) {
                // The connection was lost: back off before connecting again.
                subscribed = null;
                retryLater(now);
                return;
            }
            if (connecting == null) {
                connect(now);
            }
            return;
        }
        subscribe();
    }

    /**
     * The first call starts the key preparation and token request. Later calls return until it is
     * done, then store the token or record the failure. join throws a CompletionException or
     * CancellationException, and both are RuntimeExceptions.
     */
    private static void signIn(Minecraft client, long now) {
        if (signingIn == null) {
            final var uuid = client.getUser().getProfileId();
            signingIn = client.getProfileKeyPairManager().prepareKeyPair()
                    .thenCompose(maybe -> requestToken(maybe.orElse(null), uuid))
                    .orTimeout(30, TimeUnit.SECONDS);
            return;
        }
        if (!signingIn.isDone()) {
            return;
        }
        final var finished = signingIn;
        signingIn = null;
        try {
            final var issued = finished.join();
            token = issued.value();
            tokenRefreshAt = issued.refreshAt();
            lastCause = "none";
        } catch (RuntimeException e) {
            failed(statusOf(e), causeOf(e), now);
        }
    }

    /**
     * Fails early with a short IllegalStateException message when there is no key, the key has
     * expired, or signing throws. causeOf reports these messages as they are.
     */
    private static CompletableFuture<Token> requestToken(@Nullable ProfileKeyPair keyPair, UUID uuid) {
        if (keyPair == null || uuid == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("no profile key"));
        }
        final var data = keyPair.publicKey().data();
        if (data.hasExpired()) {
            return CompletableFuture.failedFuture(new IllegalStateException("profile key expired"));
        }
        final String body;
        try {
            body = tokenRequest(uuid, data, signRandom(keyPair),
                    SharedConstants.getCurrentVersion().name());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(new IllegalStateException("couldn't sign"));
        }
        final var request = HttpRequest.newBuilder(URI.create(AUTH_URL))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", userAgent())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        // Taken before sending, so the refresh time is measured from the request and not from the
        // server's clock.
        final long requestedAt = System.currentTimeMillis();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            // Any status other than 200 becomes a Refused, so failed can tell client errors from
            // others.
            if (response.statusCode() != 200) {
                throw new Refused(response.statusCode());
            }
            final byte[] body0 = response.body();
            if (body0 == null || body0.length > MAX_AUTH_ANSWER) {
                throw new IllegalStateException("bad sign-in answer");
            }
            return parseToken(new String(body0, StandardCharsets.UTF_8), requestedAt);
        });
    }

    /** Signs 16 random bytes with the profile's private key. */
    private static byte[][] signRandom(ProfileKeyPair keyPair) throws Exception {
        final byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        final var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.privateKey());
        signature.update(random);
        return new byte[][]{random, signature.sign()};
    }

    /** The sign-in request body. */
    static String tokenRequest(UUID uuid, ProfilePublicKey.Data data, byte[][] signedRandom, String minecraftVersion) {
        final var b64 = Base64.getEncoder();
        final var keyPair = new JsonObject();
        keyPair.addProperty("uuid", uuid.toString());
        // The public key uses the MIME encoder, which wraps lines at 76 characters. All other
        // fields use plain Base64.
        keyPair.addProperty("publicKey", Base64.getMimeEncoder().encodeToString(data.key().getEncoded()));
        keyPair.addProperty("publicKeySignature", b64.encodeToString(data.keySignature()));
        keyPair.addProperty("expiresAt", data.expiresAt().toEpochMilli());
        final var signature = new JsonObject();
        signature.addProperty("original", b64.encodeToString(signedRandom[0]));
        signature.addProperty("signed", b64.encodeToString(signedRandom[1]));
        final var root = new JsonObject();
        root.add("keyPair", keyPair);
        root.add("signedData", signature);
        root.addProperty("mod", "skyblocker");
        root.addProperty("minecraftVersion", minecraftVersion);
        root.addProperty("modVersion", SkyMe.VERSION);
        return root.toString();
    }

    /**
     * Shortened by five minutes: the clocks are not the server's, and a token that expires mid
     * lobby would cost a whole reconnect.
     */
    static Token parseToken(String answer, long requestedAt) {
        final var json = JsonParser.parseString(answer).getAsJsonObject();
        final String value = json.get("token").getAsString();
        final long lifetime = json.get("expiresAt").getAsLong() - json.get("issuedAt").getAsLong();
        // The pattern keeps the token to a limited character set, so the Authorization header
        // built in connect holds only those characters.
        if (!TOKEN.matcher(value).matches() || lifetime <= 6 * 60 * 1000) {
            // A lifetime no longer than the margin fires the refresh during the sign-in itself.
            throw new IllegalStateException("bad sign-in answer");
        }
        return new Token(value, requestedAt + lifetime - 5 * 60 * 1000);
    }

    private static String userAgent() {
        return "Skyblocker/" + SkyMe.VERSION + " (" + SharedConstants.getCurrentVersion().name() + "; SkyMe)";
    }

    /**
     * Opens the socket asynchronously. The completion is moved onto the client thread with
     * execute, so it can touch the shared fields without racing tick.
     */
    private static void connect(long now) {
        // The new generation makes any earlier Listener and connect completion stale.
        final int attempt = ++generation;
        final String auth = "Bearer " + token;
        // java.net.http supplies the web socket handshake headers itself.
        connecting = HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", auth)
                .header("User-Agent", userAgent())
                .buildAsync(WS_URL, new Listener(attempt))
                .orTimeout(20, TimeUnit.SECONDS);
        connecting.whenComplete((made, error) -> Minecraft.getInstance().execute(() -> {
            if (attempt != generation) {
                if (made != null) {
                    // A stale attempt: drop its socket.
                    made.abort();
                }
                return;
            }
            // Cleared only by the current attempt. A stale completion must not wipe a newer
            // attempt's future.
            connecting = null;
            if (error != null) {
                failed(statusOf(error), causeOf(error), System.currentTimeMillis());
                return;
            }
            socket = made;
            sendFailed = false;
            // A fresh chain, so the new socket's first send does not wait on anything queued for
            // an older socket.
            sendChain = CompletableFuture.completedFuture(null);
            failures = 0;
            nextAttempt = 0;
            SkyMe.LOGGER.info("[SkyMe] Connected to Skyblocker's Crystal Hollows waypoints");
        }));
        // No new attempt for 15 seconds unless this one succeeds.
        nextAttempt = now + 15_000;
    }

    /**
     * Subscribes to the lobby if that is still needed, resubscribes every RESYNC_MILLIS, then
     * sends the queued places. Each step stops if its send is refused, and the next tick tries it
     * again.
     */
    private static void subscribe() {
        if (lobby == null) {
            return;
        }
        final long now = System.currentTimeMillis();
        // Subscribe again now and then to get the room's waypoints again.
        if (lobby.equals(subscribed) && now - subscribedAt >= RESYNC_MILLIS) {
            // An unsubscribe followed by a subscribe makes the relay answer with the room's places
            // again.
            if (!send(payload("unsubscribe", lobby, null))) {
                return;
            }
            subscribed = null;
        }
        if (!lobby.equals(subscribed)) {
            final var message = new JsonObject();
            // The lobby's close time in epoch seconds, from closesSeconds.
            message.addProperty("timestamp", lobbyClosesSeconds);
            if (!send(payload("subscribe", lobby, message))) {
                return;
            }
            subscribed = lobby;
            subscribedAt = now;
        }
        if (!CrystalsSync.shareOn()) {
            pending.clear();
            return;
        }
        // Iterates over a copy, because entries are removed inside the loop. Each entry is taken
        // off the queue whether or not its send is accepted.
        for (final var entry : new ArrayList<>(pending.entrySet())) {
            pending.remove(entry.getKey());
            if (published.contains(entry.getKey()) || received.contains(entry.getKey())) {
                continue;
            }
            final var message = new JsonObject();
            message.addProperty("name", entry.getKey().name());
            final var coordinates = new JsonArray();
            coordinates.add(entry.getValue().getX());
            coordinates.add(entry.getValue().getY());
            coordinates.add(entry.getValue().getZ());
            message.add("coordinates", coordinates);
            if (send(payload("publish", lobby, message))) {
                published.add(entry.getKey());
            }
        }
    }

    /** Queues a place to publish, once per lobby and only if nobody has sent it to us. */
    static void publish(CrystalsLocation location, BlockPos position) {
        if (!PUBLISHING && !(publishingForTesting && sinkForTesting != null)) {
            // Publishing only happens in a test that has a sink.
            return;
        }
        if (lobby == null || !on() || !CrystalsSync.shareOn()
                || published.contains(location) || received.contains(location)) {
            return;
        }
        pending.putIfAbsent(location, position);
        if (lobby != null && lobby.equals(subscribed)) {
            subscribe();
        }
    }

    /** One relay message for this service. */
    static String payload(String type, String roomId, @Nullable JsonElement message) {
        final var root = new JsonObject();
        root.addProperty("type", type);
        root.addProperty("service", SERVICE);
        root.addProperty("serverId", roomId);
        if (message != null) {
            root.add("message", message);
        }
        return root.toString();
    }

    /** Sends are chained so they go out one at a time, in the order they were made. */
    private static boolean send(String out) {
        if (sinkForTesting != null) {
            sinkForTesting.accept(out);
            return true;
        }
        final var sock = socket;
        if (sock == null || sock.isOutputClosed()) {
            return false;
        }
        // handle turns an earlier failure into null, so one failed send does not block every later
        // one.
        sendChain = sendChain.handle((v, error) -> null)
                .thenCompose(v -> sock.sendText(out, true))
                .orTimeout(15, TimeUnit.SECONDS)
                .whenComplete((w, error) -> {
                    // Only a failure on the socket that is still current counts. A socket already
                    // replaced must not force the new one to reconnect.
                    if (error != null && sock == socket) {
                        sendFailed = true;
                    }
                });
        return true;
    }

    /**
     * Runs on every client tick, including outside the Crystal Hollows. It handles up to 16 queued
     * messages, resets the refusal on an off-to-on switch, and leaves once tick has not run for
     * IDLE_MILLIS.
     */
    private static void clientTick(Minecraft client) {
        for (int i = 0; i < MAX_QUEUED / 4; i++) {
            final String message = INBOX.poll();
            if (message == null) {
                break;
            }
            INBOX_SIZE.decrementAndGet();
            handle(message);
        }

        // Switching it on clears an earlier refusal and waiting time.
        final boolean onNow = on();
        if (onNow && !wasOn) {
            denied = false;
            warned = false;
            nextAttempt = 0;
        }
        wasOn = onNow;

        if ((lobby != null || socket != null || connecting != null)
                && System.currentTimeMillis() - lastActive > IDLE_MILLIS) {
            // Nothing has ticked this for a while: leave.
            leave();
        }
    }

    /**
     * Returns how many places CrystalsSync accepted. Nothing is read without a lobby. A message is
     * ignored if its type or service is missing, if the service differs, or if it carries a
     * serverId other than the lobby.
     */
    static int handle(String data) {
        if (lobby == null || data.length() > MAX_MESSAGE) {
            return 0;
        }
        int imported = 0;
        try {
            final var tree = JsonParser.parseString(data);
            if (!tree.isJsonObject()) {
                return 0;
            }
            final var root = tree.getAsJsonObject();
            if (!(root.get("type") instanceof JsonPrimitive type)
                    || !(root.get("service") instanceof JsonPrimitive service)
                    || !SERVICE.equals(service.getAsString())) {
                return 0;
            }
            if (root.get("serverId") instanceof JsonPrimitive serverId
                    && !lobby.equals(serverId.getAsString())) {
                return 0;
            }
            final var message = root.get("message");
            final var places = new ArrayList<JsonElement>();
            switch (type.getAsString()) {
                // An initial message carries an array of up to 64 places. A response carries a
                // single place.
                case "initialMessage" -> {
                    if (message == null || !message.isJsonArray() || message.getAsJsonArray().size() > 64) {
                        return 0;
                    }
                    message.getAsJsonArray().forEach(places::add);
                }
                case "response" -> places.add(message);
                default -> {
                    // Other message types carry nothing to import.
                    return 0;
                }
            }
            for (final var element : places) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                final var place = element.getAsJsonObject();
                final var location = place.get("name") instanceof JsonPrimitive name && name.isString()
                        ? CrystalsSync.placeOf(name.getAsString()) : null;
                final var position = position(place.get("coordinates"));
                if (location == null || position == null || !CrystalsSync.plausible(location, position)) {
                    SkyMe.LOGGER.info("[SkyMe] Skipped a Skyblocker place: {} at {} ({})",
                            place.get("name"), place.get("coordinates"), location == null
                                    ? "unknown place" : position == null ? "bad coordinates" : "outside its part of the Crystal Hollows");
                    continue;
                }
                // A place counts as received even when CrystalsSync declines it, so it is never
                // published for this lobby.
                received.add(location);
                pending.remove(location);
                if (CrystalsSync.fromSkyblocker(location, position)) {
                    imported++;
                }
            }
        } catch (RuntimeException expected) {
            SkyMe.LOGGER.debug("[SkyMe] Skipped a Skyblocker waypoint message: {}", expected.getMessage());
        }
        return imported;
    }

    /** Three whole numbers from 0 to 1023; anything else is refused. */
    private static @Nullable BlockPos position(@Nullable JsonElement element) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() != 3) {
            return null;
        }
        final int[] coordinates = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(element.getAsJsonArray().get(i) instanceof JsonPrimitive number) || !number.isNumber()) {
                return null;
            }
            final double value = number.getAsDouble();
            if (value != Math.rint(value) || value < 0 || value >= 1024) {
                return null;
            }
            coordinates[i] = (int) value;
        }
        return new BlockPos(coordinates[0], coordinates[1], coordinates[2]);
    }

    /**
     * Records the cause, drops the socket and token, and schedules a retry. Only a 4xx other than
     * 408 or 429 sets denied, and the chat warning is shown once per off-to-on cycle.
     */
    private static void failed(int status, String cause, long now) {
        lastCause = cause;
        closeSocket();
        token = null;
        if (status >= 400 && status < 500 && status != 408 && status != 429) {
            // A client error other than a timeout or rate limit: stop trying until switched on again.
            denied = true;
            final Minecraft client = Minecraft.getInstance();
            if (!warned && client.player != null) {
                warned = true;
                client.player.sendSystemMessage(SkyMe.prefix().append(
                        Component.translatable("skyme.mining.crystalsWaypoints.skyblockerRefused", status)));
            }
        }
        SkyMe.LOGGER.info("[SkyMe] Skyblocker's Crystal Hollows waypoints unavailable ({})", cause);
        retryLater(now);
    }

    private static void retryLater(long now) {
        // A down relay is not hammered: 15s, then up to five minutes.
        nextAttempt = now + Math.min(300_000L, 15_000L << Math.min(failures++, 5));
    }

    /**
     * Walks the cause chain for a Refused status or a handshake response status, and returns 0
     * when neither is found. The self-cause check stops a chain that points back to itself.
     */
    private static int statusOf(Throwable error) {
        for (var cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof Refused refused) {
                return refused.status;
            }
            if (cause instanceof WebSocketHandshakeException handshake) {
                return handshake.getResponse().statusCode();
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return 0;
    }

    /** What the last attempt died of: the HTTP status, our own message, or the exception's class. */
    private static String causeOf(Throwable error) {
        final int status = statusOf(error);
        if (status != 0) {
            return "HTTP " + status;
        }
        var cause = error;
        // The innermost cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // IllegalStateException messages are the short fixed texts this class throws. Any other
        // exception is reported only by its class name.
        return cause instanceof IllegalStateException ? String.valueOf(cause.getMessage())
                : cause.getClass().getSimpleName();
    }

    /**
     * Sends an unsubscribe while a socket is still there; send returns false without one. It then
     * clears all per-lobby state, so the next lobby can receive and publish every place again.
     */
    private static void leaveLobby() {
        if (subscribed != null) {
            send(payload("unsubscribe", subscribed, null));
        }
        subscribed = null;
        lobby = null;
        pending.clear();
        published.clear();
        received.clear();
    }

    /** Leaves the lobby, closes the socket and cancels any sign-in. */
    static void leave() {
        leaveLobby();
        closeSocket();
        if (signingIn != null) {
            signingIn.cancel(true);
            signingIn = null;
        }
    }

    /**
     * The generation bump makes the Listener and any pending connect stale, and clearing the inbox
     * drops messages from the old socket. Callers that need subscribed must set it again after
     * this call.
     */
    private static void closeSocket() {
        generation++;
        subscribed = null;
        if (connecting != null) {
            connecting.cancel(true);
            connecting = null;
        }
        final var toClose = socket;
        socket = null;
        if (toClose != null) {
            // After anything already in flight, and timed too: a connection that has died must
            // not hold this up.
            sendChain.handle((v, error) -> null)
                    .thenCompose(v -> toClose.sendClose(WebSocket.NORMAL_CLOSURE, "Left the Crystal Hollows"))
                    .orTimeout(5, TimeUnit.SECONDS)
                    .whenComplete((v, error) -> toClose.abort());
        }
        sendChain = CompletableFuture.completedFuture(null);
        INBOX.clear();
        INBOX_SIZE.set(0);
    }

    /** HttpClient hands text in pieces; these are joined before anything is read. */
    private static final class Listener implements WebSocket.Listener {

        private final int attempt;
        private final StringBuilder parts = new StringBuilder();
        private boolean tooLong = false;

        Listener(int attempt) {
            this.attempt = attempt;
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            if (!tooLong) {
                // Once a message grows past MAX_MESSAGE, the rest of its fragments are thrown away
                // and the flag resets at the last fragment.
                if (parts.length() + data.length() > MAX_MESSAGE) {
                    tooLong = true;
                    parts.setLength(0);
                } else {
                    parts.append(data);
                }
            }
            if (last) {
                // A complete message is queued only for the current attempt and while the inbox
                // holds fewer than 64 messages. Otherwise it is dropped.
                if (!tooLong && attempt == generation && INBOX_SIZE.get() < MAX_QUEUED) {
                    INBOX.add(parts.toString());
                    INBOX_SIZE.incrementAndGet();
                }
                parts.setLength(0);
                tooLong = false;
            }
            // Asks for the next message. The default onOpen asked for the first one, so without
            // this the socket would stop delivering.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            // A binary frame is not for us.
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
            SkyMe.LOGGER.info("[SkyMe] Skyblocker's waypoint socket closed ({})", statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            // The class, never the text.
            SkyMe.LOGGER.info("[SkyMe] Skyblocker's waypoint socket failed ({})", error.getClass().getSimpleName());
        }
    }

    /** Lets a test receive what would be sent. Null resets it. */
    public static void setSinkForTesting(@Nullable Consumer<String> sink) {
        sinkForTesting = sink;
        if (sink == null) {
            leaveLobby();
        }
    }

    /** Lets a test publish; it still needs a sink. */
    public static void setPublishingForTesting(boolean enabled) {
        publishingForTesting = enabled;
    }

    /** The resync interval waited out, for a test that has the room watching. */
    public static void resyncForTesting() {
        subscribedAt = 0;
    }

    public static void tickForTesting(String newLobby, long worldTime) {
        tick(newLobby, worldTime);
    }

    public static int handleForTesting(String data) {
        return handle(data);
    }

    public static long closesSecondsForTesting(long now, long worldTime) {
        return closesSeconds(now, worldTime);
    }

    public static String tokenRequestForTesting(UUID uuid, ProfilePublicKey.Data data, byte[][] signedRandom) {
        return tokenRequest(uuid, data, signedRandom, "26.2");
    }

    /**
     * Returns the token's length and refresh time as "length@refreshAt", so the value itself is
     * never exposed.
     */
    public static String parseTokenForTesting(String answer, long requestedAt) {
        final var token = parseToken(answer, requestedAt);
        return token.value().length() + "@" + token.refreshAt();
    }

    public static String lastCauseForTesting() {
        return lastCause;
    }
}
