package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Talks to the SkyMe Tools server on the caller's behalf. Screens ask for what
 * they need and get the JSON back; this class owns the HTTP client, the bearer
 * key, and answer caching, so the tabs stay free of transport concerns.
 */
public final class ToolsApi {
    private ToolsApi() {
    }

    static final String BASE = "https://tools-server.example/api/mod/";
    /** Answers are small JSON; anything bigger is rejected. */
    static final int MAX_ANSWER_BYTES = 2 << 20;

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER) // the bearer key must not follow a redirect elsewhere
            .build();

    /** Per-path answer cache: callers say how much staleness they tolerate. */
    private record Cached(long at, JsonElement body) {
    }

    /**
     * Keyed by path plus encoded query, so different params cache separately.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();
    /** Concurrent callers of the same path coalesce on the one in-flight
     *  request instead of dog-piling the server. */
    private record Waiter(Consumer<JsonElement> ok, Consumer<String> fail) {
    }

    private static final Map<String, List<Waiter>> IN_FLIGHT = new HashMap<>();
    /** Bumped whenever the key changes. A response from an older
     *  conversation must not paint over a newer one. */
    private static int generation = 0;
    /** The last failure and the last answer's status, for screens that present
     *  "your key stopped working" instead of a generic failure. */
    private static @Nullable String lastProblem;
    /**
     * 0 means no answer yet or unreachable.
     */
    private static int lastStatus;

    /**
     * Test seam: called instead of the network. Receives {@code "METHOD path"}
     * and the request body (or null), returns the body to answer with
     * (prefixed {@code "!"} to simulate a failure: {@code "!401 nope"}).
     */
    public static @Nullable BiFunction<String, @Nullable String, String> sinkForTesting;

    /** An ordered map for query parameters: query order follows insertion. */
    public static Map<String, String> params() {
        return new LinkedHashMap<>();
    }

    /**
     * GET a JSON path; callbacks run on the client thread with the parsed body.
     * A null or empty {@code params} map queries nothing.
     * {@code ttlSeconds} of staleness tolerated from cache.
     */
    public static void get(String path, Map<String, String> params, int ttlSeconds,
                           Consumer<JsonElement> ok, Consumer<String> fail) {
        String url = path + query(params);
        Cached hit = CACHE.get(url);
        // The ttl is widened to long before multiplying. A negative ttl never hits the cache.
        if (hit != null && System.currentTimeMillis() - hit.at <= ttlSeconds * 1000L) {
            try {
                ok.accept(hit.body);
            } catch (RuntimeException bad) {
                // An answer of unexpected shape must not crash the client thread.
                SkyMe.LOGGER.warn("[SkyMe] A SkyMe Tools answer couldn't be used: {}", bad.toString());
                fail.accept(tr("skyme.tools.badAnswer"));
            }
            return;
        }
        List<Waiter> waiting = IN_FLIGHT.get(url);
        // A caller joining an in-flight request shares its result; its own ttl plays no part.
        if (waiting != null) {
            waiting.add(new Waiter(ok, fail));
            return;
        }
        List<Waiter> created = new ArrayList<>();
        created.add(new Waiter(ok, fail));
        IN_FLIGHT.put(url, created);
        send("GET", url, null, parsed -> {
            // The cache is written before the waiters run, so a callback that calls get again sees
            // the fresh answer. Failures are never cached, so the next call retries.
            CACHE.put(url, new Cached(System.currentTimeMillis(), parsed));
            List<Waiter> done = IN_FLIGHT.remove(url);
            if (done != null) for (Waiter w : done) w.ok.accept(parsed);
        }, problem -> {
            List<Waiter> done = IN_FLIGHT.remove(url);
            if (done != null) for (Waiter w : done) w.fail.accept(problem);
        });
    }

    /** True when the last request was refused with 401: time to re-pair. */
    public static boolean keyRefused() {
        return lastStatus == 401;
    }

    /** The last failure in words for the status line (null when last fine). */
    public static @Nullable String lastProblem() {
        return lastProblem;
    }

    /** Start a new conversation: drop cached answers, pending requests and the
     *  last status and problem. */
    static void onKeyChanged() {
        // In-flight answers from the old key are dropped by finish. Their waiters, cleared here,
        // never get a callback.
        generation++;
        CACHE.clear();
        IN_FLIGHT.clear();
        lastStatus = 0;
        lastProblem = null;
    }

    /** Test-only reset between cases. */
    public static void resetForTesting() {
        onKeyChanged();
    }

    private static void send(String method, String path, @Nullable String body,
                             Consumer<JsonElement> ok, Consumer<String> fail) {
        String key = ToolsKey.get();
        if (key.isEmpty()) {
            // No key is treated as a refusal so keyRefused turns true and background polling
            // stops. lastProblem is left unchanged.
            lastStatus = 401;
            fail.accept(tr("skyme.tools.noKey"));
            return;
        }
        int gen = generation;

        if (sinkForTesting != null) {
            String fake = sinkForTesting.apply(method + " " + path, body);
            boolean err = fake != null && fake.startsWith("!");
            // Parse here, symmetric with the live path: tests must exercise the
            // same contract callers get (a non-JSON 200 is a bad answer).
            JsonElement parsed = parse(err ? fake.substring(fake.indexOf(' ') + 1) : fake);
            // The status comes from "!NNN". The text after the first space is parsed as the body,
            // and a null fake ends as a bad answer.
            finish(gen, err ? parseStatus(fake) : 200, parsed,
                    err ? errorText(parsed) : null, ok, fail);
            return;
        }

        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(BASE + path))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .header("Authorization", "Bearer " + key)
                .header("Accept", "application/json");
        if (body != null) {
            req.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            req.GET();
        }
        HTTP.sendAsync(req.build(), HttpResponse.BodyHandlers.ofInputStream())
                .orTimeout(40, TimeUnit.SECONDS)
                .whenComplete((response, error) -> {
                    // A transport error or timeout becomes status 0, reported as unreachable.
                    int status = error != null ? 0 : response.statusCode();
                    String text = null;
                    if (error == null) {
                        try (InputStream in = response.body()) {
                            // One byte over the limit is read so an oversized answer can be
                            // detected. Such an answer leaves text null and is handled like an
                            // unparsable one. MAX_ANSWER_BYTES is 2 << 20 = 2,097,152 bytes.
                            byte[] bytes = in.readNBytes(MAX_ANSWER_BYTES + 1);
                            if (bytes.length <= MAX_ANSWER_BYTES) {
                                text = new String(bytes, StandardCharsets.UTF_8);
                            }
                        } catch (Exception ignored) {
                            text = null;
                        }
                    }
                    JsonElement parsed = parse(text);
                    String problem = status != 200 ? errorText(parsed) : null;
                    // finish, and with it every callback, runs on the client thread.
                    Minecraft.getInstance().execute(() -> finish(gen, status, parsed, problem, ok, fail));
                });
    }

    private static @Nullable JsonElement parse(@Nullable String text) {
        if (text == null) return null;
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** A non-200 answer may still carry a useful {@code {"error": ...}} body. */
    private static @Nullable String errorText(@Nullable JsonElement parsed) {
        if (parsed != null && parsed.isJsonObject()
                && parsed.getAsJsonObject().get("error") instanceof JsonPrimitive p
                && p.isString()) {
            return clean(p.getAsString());
        }
        return null;
    }

    private static void finish(int gen, int status, @Nullable JsonElement parsed, @Nullable String problem,
                               Consumer<JsonElement> ok, Consumer<String> fail) {
        // gen was captured before the request. Any mismatch drops the answer without touching
        // lastStatus or calling either callback.
        if (gen != generation) return; // key changed meanwhile: this conversation ended
        lastStatus = status;
        if (status == 0) {
            lastProblem = tr("skyme.tools.unreachable");
            fail.accept(lastProblem);
            return;
        }
        if (status != 200) {
            lastProblem = (status == 401
                    ? tr("skyme.tools.keyRefused")
                    : problem != null ? problem : "HTTP " + status);
            fail.accept(lastProblem);
            return;
        }
        if (parsed == null) {
            lastProblem = tr("skyme.tools.badAnswer");
            fail.accept(lastProblem);
            return;
        }
        lastProblem = null;
        try {
            // A callback that throws gets reported through fail as a bad answer instead.
            ok.accept(parsed);
        } catch (RuntimeException bad) {
            // An answer of unexpected shape must not crash the client thread.
            SkyMe.LOGGER.warn("[SkyMe] A SkyMe Tools answer couldn't be used: {}", bad.toString());
            fail.accept(tr("skyme.tools.badAnswer"));
        }
    }

    /** Strip control/§ junk and cap length, so a server message renders as
     *  one tidy line. */
    static String clean(String text) {
        // "a\n§cb" becomes "a cb". The result is at most 160 characters plus the ellipsis.
        String v = text.replaceAll("[\\p{Cntrl}§]", " ").replaceAll("\\s+", " ").trim();
        return v.length() > 160 ? v.substring(0, 160) + "…" : v;
    }

    private static int parseStatus(String fake) {
        try {
            // "!401 nope" gives 401. "!abc" or a bare "!" gives 500.
            return Integer.parseInt(fake.substring(1, fake.indexOf(' ') > 0 ? fake.indexOf(' ') : fake.length()));
        } catch (RuntimeException bad) {
            return 500;
        }
    }

    /** Query string from an ordered params map, or "" when there is none. */
    static String query(Map<String, String> params) {
        // Each key and value is URL-encoded: {a: "x y"} gives "?a=x+y".
        if (params == null || params.isEmpty()) return "";
        StringJoiner j = new StringJoiner("&", "?", "");
        params.forEach((k, v) -> j.add(URLEncoder.encode(k, StandardCharsets.UTF_8)
                + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return j.toString();
    }

    private static String tr(String key) {
        // Resolved in the current language at call time.
        return Component.translatable(key).getString();
    }
}
