/*
 * Keeps a cached copy of the current SkyBlock mayor's perk names, minister and mayor name, read
 * from the public Hypixel election endpoint. A cyclic tick decides when a request is due. The
 * blocking HTTP call runs on the common async pool, and parsing, publishing and scheduling the
 * next fetch run on the Minecraft client executor. Other code reads the volatile snapshot through
 * the getters, and the callback given to init runs each time the perks are replaced or cleared.
 * Once the computed election time passes, the perks and minister are dropped and a new fetch is
 * set shortly after.
 */
package dev.altevo.skyme.features.dungeons.score;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.SkyblockState;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

public final class DungeonsMayor {
    private static final String ELECTION_URL = "https://api.hypixel.net/v2/resources/skyblock/election";

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    // Refresh every hour while the perks are known
    private static final long REFRESH_MILLIS = 60 * 60 * 1000L;
    /**
     * Wait before trying again after a failed request or an unreadable response.
     */
    private static final long RETRY_MILLIS = 5 * 60 * 1000L;

    // Epoch of the SkyBlock calendar
    private static final long SKYBLOCK_EPOCH = 1560275700000L;
    // One SkyBlock year, 446400 seconds
    private static final long YEAR_MILLIS = 446400 * 1000L;

    // Offset of the election within a SkyBlock year
    private static final long ELECTION_OFFSET_MILLIS = 24 * 4400 * 1000L;

    // Delay before the first request after an election
    private static final long AFTER_ELECTION_MILLIS = 5 * 60 * 1000L;

    /**
     * The snapshot is written on the client executor and read from elsewhere, hence volatile. An
     * empty perk list means unknown or cleared.
     */
    private static volatile List<String> activePerks = List.of();
    private static volatile @Nullable Minister minister = null;
    private static volatile String mayorName = "";

    /**
     * nextFetch is the earliest time for the next request; it starts at 0, so the first eligible
     * tick fetches. nextElection is the expected election time, or 0 when unknown. fetching blocks
     * a second request while one is in flight.
     */
    private static long nextFetch;
    private static long nextElection;
    private static boolean fetching;

    public record Minister(String name, String perkName, String perkDescription) {
    }

    private static Runnable onChange = () -> {
    };

    private DungeonsMayor() {
    }

    public static void init(final Runnable onChange) {
        // The callback is stored before scheduling so that the first tick already uses it.
        DungeonsMayor.onChange = onChange;
        DungeonsUtil.scheduleCyclic("mayor perks", DungeonsMayor::tick, 20);
    }

    public static List<String> getActivePerks() {
        return activePerks;
    }

    public static @Nullable Minister getMinister() {
        return minister;
    }

    public static String getMayorName() {
        return mayorName;
    }

    /**
     * Allows to set the mayor name ahead of time.
     */
    public static void setMayorNameForTesting(final String mayorName) {
        DungeonsMayor.mayorName = mayorName;
    }

    /**
     * Allows to set the mayor minister ahead of time.
     */
    public static void setMinisterForTesting(final @Nullable Minister minister) {
        DungeonsMayor.minister = minister;
    }

    /**
     * Uses the time's position inside the repeating SkyBlock year. Example: a phase 1000 ms past
     * the offset gives YEAR_MILLIS - 1000, almost a full year, and a phase 1000 ms before it gives
     * 1000. A phase equal to the offset gives 0.
     */
    static long millisUntilNextElection(final long timeMillis) {
        long phase = (timeMillis - SKYBLOCK_EPOCH) % YEAR_MILLIS;
        return phase > ELECTION_OFFSET_MILLIS ? YEAR_MILLIS - phase + ELECTION_OFFSET_MILLIS : ELECTION_OFFSET_MILLIS - phase;
    }

    private static void tick() {
        final long currentTimeMillis = System.currentTimeMillis();
        // After the expected election the cached perks and minister are stale, so they are
        // dropped, the callback runs, and the next request waits AFTER_ELECTION_MILLIS. Setting
        // nextElection to 0 makes this branch run only once per election.
        if (nextElection != 0 && currentTimeMillis >= nextElection) {
            nextFetch = nextElection + AFTER_ELECTION_MILLIS;
            nextElection = 0;
            activePerks = List.of();
            minister = null;
            onChange.run();
        }
        if (!SkyblockState.isOnSkyblock() || fetching || currentTimeMillis < nextFetch) {
            return;
        }
        fetching = true;
        // The result is handed to the Minecraft client executor, so state updates and onChange run
        // there and not on the pool thread.
        CompletableFuture.supplyAsync(DungeonsMayor::fetch)
            .whenCompleteAsync((json, error) -> {
                fetching = false;
                List<String> perks = null;
                if (error == null && json != null) {
                    try {
                        // Perks are parsed first, and parsePerks throws on a failed or mayor-less
                        // response. Any parse exception becomes error, so it takes the retry path.
                        perks = parsePerks(json);
                        minister = parseMinister(json);
                        mayorName = parseMayorName(json);
                    } catch (RuntimeException e) {
                        error = e;
                    }
                }
                if (error != null || perks == null) {
                    SkyMe.LOGGER.warn("[SkyMe] Failed to get the SkyBlock mayor, retrying in 5 minutes", error);
                    nextFetch = System.currentTimeMillis() + RETRY_MILLIS;
                    return;
                }
                final long now = System.currentTimeMillis();
                activePerks = perks;
                nextElection = now + millisUntilNextElection(now);
                // Refresh hourly, but no later than shortly after the coming election. Example: an
                // election 20 minutes away gives a next fetch in 25 minutes instead of 60.
                nextFetch = Math.min(now + REFRESH_MILLIS, nextElection + AFTER_ELECTION_MILLIS);
                onChange.run();
            }, Minecraft.getInstance());
    }

    /**
     * Uses a 15 second request timeout. A non-200 status, an I/O failure or an interrupt becomes
     * an IllegalStateException, which reaches the completion stage as its error.
     */
    private static JsonObject fetch() {
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(ELECTION_URL))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                .GET()
                .build();
            final HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the mayor or minister object is missing or the minister has no name. A
     * missing perk name or description becomes an empty string.
     */
    static @Nullable Minister parseMinister(final JsonObject json) {
        final JsonObject mayor = json.getAsJsonObject("mayor");
        final JsonObject minister = mayor == null ? null : mayor.getAsJsonObject("minister");
        if (minister == null || !minister.has("name")) {
            return null;
        }
        final JsonObject perk = minister.getAsJsonObject("perk");
        final String perkName = perk != null && perk.has("name") ? perk.get("name").getAsString() : "";
        final String perkDescription = perk != null && perk.has("description") ? perk.get("description").getAsString() : "";
        return new Minister(minister.get("name").getAsString(), perkName, perkDescription);
    }

    static String parseMayorName(final JsonObject json) {
        final JsonObject mayor = json.getAsJsonObject("mayor");
        return mayor != null && mayor.has("name") ? mayor.get("name").getAsString() : "";
    }

    /**
     * Collects the mayor's perk names, skipping entries that are not objects or have no name, then
     * appends the minister's perk name if it has one. Throws when success is absent or false, or
     * when there is no mayor object. The returned list is unmodifiable.
     */
    static List<String> parsePerks(final JsonObject json) {
        final List<String> perks = new ArrayList<>();
        if (!json.has("success") || !json.get("success").getAsBoolean()) {
            throw new IllegalStateException("Request failed!");
        }
        final JsonObject mayor = json.getAsJsonObject("mayor");
        if (mayor == null) {
            throw new IllegalStateException("No mayor object found in response!");
        }
        if (mayor.has("perks")) {
            for (final JsonElement perk : mayor.getAsJsonArray("perks")) {
                if (perk.isJsonObject() && perk.getAsJsonObject().has("name")) {
                    perks.add(perk.getAsJsonObject().get("name").getAsString());
                }
            }
        }
        final JsonObject minister = mayor.getAsJsonObject("minister");
        if (minister != null && minister.has("perk") && minister.getAsJsonObject("perk").has("name")) {
            perks.add(minister.getAsJsonObject("perk").get("name").getAsString());
        }
        return List.copyOf(perks);
    }
}
