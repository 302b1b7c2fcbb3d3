/*
 * Polls a lowest BIN price table on each client tick, but only while the player is on SkyBlock and
 * at least one registered demand returns true. tick acts as a small state machine. The first
 * demanded tick starts a download, and each success or failure arms a tick countdown to the next
 * one. Losing demand clears the countdown and the error flag but keeps the last data. Requests run
 * on virtual threads with one retry and are parsed off-thread. The result is then handed to the
 * client thread, which swaps the volatile map and notifies listeners. API_ERROR limits the error
 * and recovery chat messages to one per state change.
 */
package dev.altevo.skyme.util.price;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMaps;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class SbaLowestBinPrices {
    public static final String URL = "https://api.eliteskyblock.com/resources/auctions/neu.gz";

    /**
     * Evaluates to 120 seconds.
     */
    private static final int UPDATE_INTERVAL_SECONDS = Math.max(2 * 60, 60);
    /**
     * At 20 ticks per second this is (120 + 1) * 20 = 2420 ticks between the end of one download
     * and the start of the next.
     */
    private static final int UPDATE_DELAY_TICKS = (UPDATE_INTERVAL_SECONDS + 1) * 20;
    /**
     * One retry, so each download makes at most two attempts.
     */
    private static final int MAX_RETRY_COUNT = 1;
    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .executor(EXECUTOR)
            .build();
    private static final List<BooleanSupplier> DEMAND = new CopyOnWriteArrayList<>();
    private static final List<Runnable> UPDATE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean API_ERROR = new AtomicBoolean(false);

    private static volatile Object2DoubleMap<String> data = Object2DoubleMaps.emptyMap();
    /**
     * -1 means nothing is scheduled, and the next demanded tick downloads at once.
     */
    private static int nextUpdateTicks = -1;
    /**
     * These three fields are touched only on the client thread, from tick and from the completion
     * handler, which runs on the Minecraft executor.
     */
    private static boolean downloading = false;
    private static boolean active = false;

    /**
     * extraString is a substring that lookupWithFallback strips from apiItemId when the exact id
     * has no price.
     */
    public record ResolvedItemId(String apiItemId, @Nullable String extraString) {
    }

    private SbaLowestBinPrices() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                tick();
            } catch (Exception e) {
                ItemsErrors.log("SBA lowest BIN polling", e);
            }
        });
    }

    public static void addDemand(BooleanSupplier demand) {
        DEMAND.add(demand);
    }

    public static void onUpdate(Runnable listener) {
        UPDATE_LISTENERS.add(listener);
    }

    private static boolean demanded() {
        if (!SkyblockState.isOnSkyblock()) return false;
        // Any single true supplier is enough. Suppliers are asked every tick in registration order
        // until one returns true.
        for (BooleanSupplier d : DEMAND) if (d.getAsBoolean()) return true;
        return false;
    }

    private static void tick() {
        if (!demanded()) {
            // The reset happens once, on the change from demanded to not demanded.
            if (active) {
                active = false;
                nextUpdateTicks = -1;
                API_ERROR.set(false);
            }
            return;
        }

        active = true;
        // While a download is in flight the countdown is paused rather than decremented.
        if (downloading) return;
        if (nextUpdateTicks < 0) {
            startDownload();
        } else if (--nextUpdateTicks <= 0) {
            nextUpdateTicks = -1;
            startDownload();
        }
    }

    private static void startDownload() {
        downloading = true;
        HttpRequest request = HttpRequest.newBuilder(URI.create(URL))
                .timeout(Duration.ofSeconds(120))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .GET()
                .build();
        sendRequestWithRetry(request, MAX_RETRY_COUNT)
                .thenApply(body -> parse(body, isGzipUrl(URL)))
                .whenCompleteAsync((parsed, throwable) -> {
                    // The flag is cleared before handling, so a failure still lets the next
                    // download be scheduled.
                    downloading = false;
                    if (throwable != null) {
                        failed(throwable);
                    } else {
                        completed(parsed);
                    }
                }, Minecraft.getInstance());
    }

    @SuppressWarnings("java:S3655")
    private static CompletableFuture<byte[]> sendRequestWithRetry(HttpRequest request, int retriesLeft) {
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenCompose(response -> {
                    // A non-200 status becomes a failure, which the handler below retries like a
                    // network error.
                    if (response.statusCode() != 200) {
                        return CompletableFuture.failedFuture(new IOException("HTTP Error Code: " + response.statusCode()));
                    }
                    return CompletableFuture.completedFuture(response.body());
                })
                .exceptionallyCompose(throwable -> {
                    // With retriesLeft 1, the second call gets 0, and its failure propagates
                    // unchanged.
                    return retriesLeft > 0
                            ? sendRequestWithRetry(request, retriesLeft - 1)
                            : CompletableFuture.failedFuture(throwable);
                });
    }

    private static void completed(Object2DoubleMap<String> parsed) {
        // The whole map is replaced in one write, so lookups never see a half-filled table.
        data = Object2DoubleMaps.unmodifiable(parsed);
        SkyMe.LOGGER.debug("[SkyMe] SBA lowest BIN data loaded with '{}' entries", parsed.size());

        // The recovery message appears only if an error message was shown earlier.
        if (API_ERROR.compareAndSet(true, false)) {
            SkyMe.message(Component.translatable("skyme.items.dungeonProfit.sbaPrices.apiUpdated", "Lowest BIN").withStyle(ChatFormatting.GREEN));
        }

        // Each listener is isolated, so one throwing does not stop the others or the rescheduling
        // below.
        for (Runnable listener : UPDATE_LISTENERS) {
            try {
                listener.run();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] SBA lowest BIN update listener failed", e);
            }
        }
        scheduleNextUpdate();
    }

    private static void failed(Throwable throwable) {
        // The CompletionException wrapper is removed so the log shows the real cause.
        Throwable cause = throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;

        if (API_ERROR.compareAndSet(false, true)) {
        SkyMe.message(Component.translatable(
                    "skyme.items.dungeonProfit.sbaPrices.apiError", "Lowest BIN"
                ).withStyle(ChatFormatting.RED));
        }
        SkyMe.LOGGER.error("[SkyMe] Failed to fetch SBA lowest BIN data from {}: {}", URL, cause.toString());
        scheduleNextUpdate();
    }

    private static void scheduleNextUpdate() {
        // If demand ended during the download, active is false and nothing is scheduled. The next
        // demanded tick then downloads right away.
        nextUpdateTicks = active ? UPDATE_DELAY_TICKS : -1;
    }

    private static boolean isGzipUrl(String url) {
        return url.endsWith(".gz") || url.endsWith(".gzip");
    }

    public static Object2DoubleMap<String> parse(byte[] bytes, boolean gzip) {
        // A gzip payload is streamed through decompression, and a plain payload is decoded as
        // UTF-8 in one go.
        try (Reader reader = gzip
                ? new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes)), StandardCharsets.UTF_8))
                : new StringReader(new String(bytes, StandardCharsets.UTF_8))) {
            return read(new JsonReader(reader));
        } catch (IOException e) {
            // Wrapping in an unchecked exception lets a read error fail the future and reach
            // failed().
            throw new JsonParseException(e);
        }
    }

    private static Object2DoubleMap<String> read(JsonReader reader) throws IOException {
        // A top-level JSON null is rejected. The payload must otherwise be a single object mapping
        // ids to numbers.
        if (reader.peek() == JsonToken.NULL) {
            throw new JsonParseException("Lowest BIN data was null");
        }

        Object2DoubleOpenHashMap<String> parsed = new Object2DoubleOpenHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String id = reader.nextName();
            // One non-numeric value rejects the whole payload. A repeated id keeps its last value.
            if (reader.peek() != JsonToken.NUMBER) {
                throw new JsonParseException("Expected double but was " + reader.peek() + " at path " + reader.getPath());
            }
            parsed.put(id, reader.nextDouble());
        }
        reader.endObject();

        // The table is trimmed to its final size, since it is kept until the next update.
        parsed.trim();
        return parsed;
    }

    public static boolean hasData() {
        // False until a non-empty payload has loaded, and also after an empty one.
        return !data.isEmpty();
    }

    public static double lookupWithFallback(ResolvedItemId itemId) {
        Object2DoubleMap<String> prices = data;
        String apiItemId = itemId.apiItemId();
        // -1 is the not-found value and is also returned if both lookups miss.
        double price = prices.getOrDefault(apiItemId, -1D);

        String extraString = itemId.extraString();
        if (extraString != null && price == -1D) {
            // For example, apiItemId "A_X" with extraString "_X" falls back to "A". replace
            // removes every occurrence, not only a suffix.
            price = prices.getOrDefault(apiItemId.replace(extraString, ""), -1D);
        }

        return price;
    }

    public static void setTestData(Object2DoubleMap<String> newData) {
        // Used by tests to install prices without a download.
        data = Object2DoubleMaps.unmodifiable(newData);
    }
}
