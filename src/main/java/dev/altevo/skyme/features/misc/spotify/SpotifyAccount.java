/*
 * Runs the device's Spotify sign-in and keeps its tokens. connect opens a one-shot loopback HTTP
 * server and a timeout, then sends the browser to Spotify's authorize page with a SHA-256
 * challenge and a random state. callback checks the state, trades the code and verifier for tokens
 * through postToken, and accept stores them and writes the client ID and refresh token to the JSON
 * file. accessToken then hands out the cached access token or refreshes it, and a refused refresh
 * signs the player out. status loads the file on first use; after shutdown ends the shared timer
 * thread, connect can no longer schedule its work.
 */
package dev.altevo.skyme.features.misc.spotify;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The device's own Spotify sign-in, for the Game Menu: a PKCE flow whose redirect is
 * caught on {@code 127.0.0.1}. The refresh token and the player's Client ID live in
 * {@code config/skyme/spotify-account.json}; access tokens and the challenge verifier
 * live in memory only. The redirect catcher listens on loopback only; token requests
 * go to Spotify's accounts service.
 */
public final class SpotifyAccount {

    /** Port of the one-shot loopback redirect catcher while a sign-in waits for its callback. */
    public static final int PORT = 43117;

    /** What the player pastes into their app's Redirect URIs. */
    public static final String REDIRECT_URI = "http://127.0.0.1:" + PORT + "/callback";

    private static final String AUTHORIZE = "https://accounts.spotify.com/authorize";
    private static final String TOKEN = "https://accounts.spotify.com/api/token";
    /**
     * Space-separated; enc turns the space into %20 for the authorize URL.
     */
    private static final String SCOPES = "user-read-playback-state user-modify-playback-state";
    /**
     * Holds only the client ID and refresh token, the two Stored fields.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("skyme").resolve("spotify-account.json");

    /**
     * Three minutes for the browser redirect to arrive before the sign-in ends as timedOut.
     */
    private static final long SIGN_IN_MS = 180_000L;
    /**
     * Exactly 32 hex characters in either case; validClientId strips first, so surrounding spaces
     * pass.
     */
    private static final Pattern CLIENT_ID = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Gson GSON = new Gson();
    /**
     * Source of the verifier and state bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpClient http;
    /**
     * One daemon thread runs the loopback server's handlers, the timeout and the delayed server
     * stops, so a callback and a timeout never run at the same moment.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyMe Spotify sign-in");
        thread.setDaemon(true);
        return thread;
    });

    // Cached from the credentials file once, written whenever it changes.
    private volatile @Nullable String clientId;
    private volatile @Nullable String refreshToken;

    // In memory only; never saved.
    private volatile @Nullable String accessToken;
    /**
     * Wall-clock milliseconds at which the access token expires; zero when there is none.
     */
    private volatile long accessExpiresAt;

    /**
     * True from a successful bind in connect until stopServer or shutdown; it blocks a second
     * connect and makes status report SIGNING_IN.
     */
    private volatile boolean signingIn;
    /**
     * One of portBusy, timedOut, denied, failed or signedOut.
     */
    private volatile @Nullable String problem;
    private @Nullable HttpServer server;
    /**
     * Set before the first read so the file is read at most once per instance, even when it is
     * missing or unreadable.
     */
    private boolean loaded;

    /**
     * Matches the order of checks in status: an invalid ID wins over a running sign-in, which wins
     * over a stored connection.
     */
    public enum Status {
        /** The configured Client ID doesn't even look like one; say so before anything happens. */
        NO_CLIENT_ID,
        DISCONNECTED,
        SIGNING_IN,

        /** Connected, under the configured Client ID (which can change the next instant). */
        CONNECTED
    }

    SpotifyAccount(HttpClient http) {
        this.http = http;
    }

    /**
     * A 32-hex ID with a trailing newline passes because it is stripped; 31 or 33 characters, a
     * letter g, or null all fail.
     */
    public static boolean validClientId(@Nullable String clientId) {
        return clientId != null && CLIENT_ID.matcher(clientId.strip()).matches();
    }

    /**
     * CONNECTED needs a refresh token saved under the configured ID, compared ignoring case, so
     * editing the ID in the config shows DISCONNECTED without touching the file.
     */
    public synchronized Status status(String configuredClientId) {
        load();

        String configured = configuredClientId.strip();

        if (!validClientId(configured)) {
            return Status.NO_CLIENT_ID;
        }

        if (signingIn) {
            return Status.SIGNING_IN;
        }

        if (refreshToken != null && configured.equalsIgnoreCase(clientId)) {
            return Status.CONNECTED;
        }

        return Status.DISCONNECTED;
    }

    /** The key of the last sign-in problem, or {@code null}; cleared when the next sign-in starts. */
    public @Nullable String problem() {
        return problem;
    }

    /** Opens the browser on Spotify's sign-in; opening a second one while one waits is ignored. */
    public synchronized void connect(String configuredClientId) {
        String clientId = configuredClientId.strip();

        if (!validClientId(clientId) || signingIn) {
            return;
        }

        // Cleared only once a new flow may start, so an ignored click keeps the last problem on
        // show.
        problem = null;

        // 64 random bytes give an 86-character base64url verifier, inside PKCE's 43 to 128 range;
        // 24 bytes give a 32-character state.
        String verifier = randomToken(64);
        String state = randomToken(24);
        // Only the challenge goes to the browser; the verifier travels later with the code
        // exchange.
        String challenge = base64Url(sha256(verifier));

        try {
            // Bind to the IPv4 loopback address only.
            HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT), 0);

            // The handler captures this flow's client ID, verifier and state, so it finishes the
            // sign-in it was opened for even if the configured ID changes meanwhile.
            server.createContext("/callback", exchange -> callback(exchange, clientId, verifier, state));
            server.setExecutor(timer);
            server.start();
            this.server = server;
        } catch (IOException exception) {
            // Any IOException from creating or binding ends here, and signingIn stays false.
            problem = "portBusy";
            SkyMe.LOGGER.warn("[SkyMe] Spotify Controller: can't listen on 127.0.0.1:{} for the sign-in ({})",
                PORT, exception.toString());
            return;
        }

        signingIn = true;
        // Kept so the timeout can tell whether the server it guards is still the current one.
        HttpServer opened = this.server;

        timer.schedule(() -> {
            synchronized (this) {
                // A callback that already finished has cleared signingIn, and a later sign-in has
                // its own server, so the timeout does nothing then.
                if (signingIn && server == opened) {
                    problem = "timedOut";
                    stopServer();
                }
            }
        }, SIGN_IN_MS, TimeUnit.MILLISECONDS);

        String url = AUTHORIZE
            + "?client_id=" + enc(clientId)
            + "&response_type=code"
            + "&redirect_uri=" + enc(REDIRECT_URI)
            + "&code_challenge_method=S256"
            + "&code_challenge=" + enc(challenge)
            + "&state=" + enc(state)
            + "&scope=" + enc(SCOPES);

        // Opened only after the server listens, so the redirect always has somewhere to land.
        Util.getPlatform().openUri(URI.create(url));
    }

    /**
     * Also clears problem, so a caller that wants a problem shown, like refresh, sets it
     * afterwards.
     */
    public synchronized void disconnect() {
        stopServer();
        refreshToken = null;
        accessToken = null;
        accessExpiresAt = 0;
        clientId = null;
        problem = null;

        try {
            Files.deleteIfExists(FILE);
        } catch (IOException exception) {
            SkyMe.LOGGER.warn("[SkyMe] Spotify Controller: couldn't delete {} ({})", FILE.getFileName(), exception.toString());
        }
    }

    /**
     * A usable access token for the configured Client ID, or {@code null} when the
     * controller is disconnected, offline, or Spotify just refused the refresh.
     */
    @Nullable String accessToken(String configuredClientId) {
        if (status(configuredClientId) != Status.CONNECTED) {
            return null;
        }

        String token = accessToken;

        // Renews 30 seconds early: a token accepted with expires_in 3600 is reused for 3570
        // seconds.
        if (token != null && System.currentTimeMillis() < accessExpiresAt - 30_000L) {
            return token;
        }

        // A blocking network call on the calling thread, made without holding the lock.
        return refresh();
    }

    /** Spotify refused a token it handed out; don't hand it out again. */
    void tokenRejected() {
        // The refresh token stays, so the next accessToken call refreshes instead of reusing this
        // token.
        accessToken = null;
        accessExpiresAt = 0;
    }

    private @Nullable String refresh() {
        // Read once into locals so a concurrent disconnect can't change them between the check and
        // the request.
        String clientId = this.clientId;
        String refreshToken = this.refreshToken;

        if (clientId == null || refreshToken == null) {
            return null;
        }

        JsonObject response = postToken("grant_type=refresh_token"
            + "&refresh_token=" + enc(refreshToken)
            + "&client_id=" + enc(clientId));

        // Network or parse failure: stay connected so a later call can retry.
        if (response == null) {
            return null;
        }

        if (response.has("error")) {
            String error = string(response, "error");

            // Any other error code returns null but keeps the stored refresh token.
            if ("invalid_grant".equals(error) || "invalid_client".equals(error)) {
                // Revoked or mismatched: forget both, so the menu offers Connect again.
                synchronized (this) {
                    // The lock is reentrant, so the synchronized disconnect runs inside this
                    // block; signedOut is set after it because disconnect clears problem.
                    disconnect();
                    problem = "signedOut";
                }
            }

            return null;
        }

        return accept(response, clientId);
    }

    /**
     * Runs on the timer thread for every request to /callback; only the first one with the right
     * state can finish the flow, since each finishing path calls stopServer, which clears
     * signingIn.
     */
    private void callback(HttpExchange exchange, String clientId, String verifier, String state) throws IOException {
        // A missing or oversized query gives an empty map, which fails the state check.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String code;

        // The state check comes first: only the flow we opened gets to decide anything.
        synchronized (this) {
            if (!signingIn || !state.equals(query.get("state"))) {
                respond(exchange, 400, "This sign-in link isn't valid any more. Start again from the Game Menu.");
                return;
            }
        }

        code = query.get("code");

        if (code == null || code.isBlank()) {
            synchronized (this) {
                // access_denied and denied both become denied; any other missing-code case becomes
                // failed.
                problem = "denied".equals(query.get("error")) || "access_denied".equals(query.get("error"))
                    ? "denied" : "failed";
                stopServer();
            }

            respond(exchange, 200, "SkyMe wasn't connected to Spotify. You can close this tab.");
            return;
        }

        // Sent outside the lock so status stays answerable during the request; the redirect URI
        // and verifier must match the ones behind the authorize URL.
        JsonObject response = postToken("grant_type=authorization_code"
            + "&code=" + enc(code)
            + "&redirect_uri=" + enc(REDIRECT_URI)
            + "&client_id=" + enc(clientId)
            + "&code_verifier=" + enc(verifier));
        boolean connected = response != null && !response.has("error")
            && accept(response, clientId) != null;

        synchronized (this) {
            if (!connected) {
                problem = "failed";
            }

            stopServer();
        }

        // Sent before the delayed stop that stopServer scheduled, which is why that stop waits a
        // second.
        respond(exchange, 200, connected
            ? "SkyMe is connected to your Spotify. You can close this tab and go back to Minecraft."
            : "Spotify didn't accept the sign-in. Check the Client ID and the redirect address in your Spotify app, then try again.");
    }

    /**
     * Returns null and changes nothing when access_token is missing or isn't a string.
     */
    private @Nullable String accept(JsonObject response, String clientId) {
        String access = string(response, "access_token");

        if (access == null) {
            return null;
        }

        // Defaults to 3600 seconds; the line below clamps it to 60..86400, so expires_in 10 counts
        // as 60 seconds and 100000 as 86400.
        long expiresIn = response.has("expires_in") && response.get("expires_in").isJsonPrimitive()
            ? response.get("expires_in").getAsLong() : 3600;
        String refresh = string(response, "refresh_token");

        synchronized (this) {
            accessToken = access;
            accessExpiresAt = System.currentTimeMillis() + Math.max(60, Math.min(86_400, expiresIn)) * 1000L;
            this.clientId = clientId;

            // Keep the current refresh token when the response doesn't carry a new one.
            if (refresh != null) {
                refreshToken = refresh;
            }

            problem = null;
            // Saved under the lock, so the file gets the same client ID and refresh token just
            // set.
            save();
        }

        return access;
    }

    /** Posts one token request to Spotify. */
    private @Nullable JsonObject postToken(String form) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TOKEN))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("User-Agent", "SkyMe")
            .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
            .build();

        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Bodies over 64 Ki characters are dropped unparsed.
            if (response.body().length() > 64 * 1024) {
                return null;
            }

            JsonElement parsed = JsonParser.parseString(response.body());
            // The HTTP status isn't checked: OAuth error bodies carry an error field, which the
            // callers test.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException exception) {
            // Timeouts and malformed JSON both end here as a null response.
            SkyMe.LOGGER.debug("[SkyMe] Spotify Controller: token request failed ({})", exception.getClass().getSimpleName());
            return null;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Callers hold the lock; clearing signingIn here makes later callbacks and the pending timeout
     * do nothing.
     */
    private void stopServer() {
        signingIn = false;

        HttpServer old = server;
        server = null;

        // Stopped a second later, after the response page has been sent.
        if (old != null) {
            timer.schedule(() -> old.stop(0), 1, TimeUnit.SECONDS);
        }
    }

    /** Stops the redirect catcher and the timer thread. */
    public synchronized void shutdown() {
        // Stops the server at once, unlike stopServer, since the timer that would run a delayed
        // stop ends right after.
        HttpServer old = server;
        server = null;
        signingIn = false;

        if (old != null) {
            old.stop(0);
        }

        // Also drops any pending timeout and delayed stop.
        timer.shutdownNow();
    }

    /**
     * Called only from status, under the lock.
     */
    private void load() {
        if (loaded) {
            return;
        }

        loaded = true;

        if (!Files.isRegularFile(FILE)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            Stored stored = GSON.fromJson(reader, Stored.class);

            // The stored pair is taken only when both parts look valid; otherwise the device
            // starts disconnected.
            if (stored != null && validClientId(stored.clientId) && stored.refreshToken != null && !stored.refreshToken.isBlank()) {
                clientId = stored.clientId;
                refreshToken = stored.refreshToken;
            }
        } catch (IOException | RuntimeException exception) {
            // A torn or hand-mangled file: sign in again instead of crashing on it.
            SkyMe.LOGGER.warn("[SkyMe] Spotify Controller: couldn't read {}; connect Spotify again", FILE.getFileName());
        }
    }

    /**
     * Writes a .tmp sibling and moves it over the file atomically, so readers see the old file or
     * the new one, not half of each.
     */
    private void save() {
        Stored stored = new Stored();
        stored.clientId = clientId;
        stored.refreshToken = refreshToken;

        try {
            Files.createDirectories(FILE.getParent());
            Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");

            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                GSON.toJson(stored, writer);
            }

            Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            SkyMe.LOGGER.warn("[SkyMe] Spotify Controller: couldn't save {} ({})", FILE.getFileName(), exception.toString());
        }
    }

    /**
     * Wraps one message in a small dark page; no-store keeps the browser from caching it.
     */
    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] page = ("<!doctype html><meta charset=utf-8><title>SkyMe</title>"
            + "<body style=\"font:16px system-ui;background:#121212;color:#eee;display:grid;place-items:center;height:90vh\">"
            + "<p>" + text + "</p>").getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, page.length);

        try (OutputStream body = exchange.getResponseBody()) {
            body.write(page);
        }
    }

    /**
     * Pairs without = or with an empty key are skipped, a repeated key keeps its last value, and a
     * query over 4096 characters gives an empty map; state=a%2Bb&code= yields state a+b and an
     * empty code.
     */
    private static Map<String, String> query(@Nullable String raw) {
        Map<String, String> result = new HashMap<>();

        if (raw == null || raw.length() > 4096) {
            return result;
        }

        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');

            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        return result;
    }

    /**
     * Null unless the member is a JSON string; numbers, objects and arrays give null.
     */
    private static @Nullable String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
            ? element.getAsString() : null;
    }

    /**
     * The scopes become user-read-playback-state%20user-modify-playback-state.
     */
    private static String enc(String value) {
        // Spaces become %20 rather than `+`.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Base64url text of the given number of random bytes, four characters per three bytes,
     * unpadded.
     */
    private static String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return base64Url(data);
    }

    private static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] sha256(String value) {
        try {
            // The verifier is base64url text, so ASCII covers all of it.
            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this exception is not expected to
            // occur.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Gson maps these two fields by name to the keys of the JSON file.
     */
    private static final class Stored {

        @Nullable String clientId;
        @Nullable String refreshToken;

    }

}
