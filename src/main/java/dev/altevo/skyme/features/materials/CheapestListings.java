package dev.altevo.skyme.features.materials;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.features.tools.ToolsApi;
import dev.altevo.skyme.features.tools.ToolsKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Which auction listing currently sells a material cheapest, fetched from the Tools backend quote call
 * ({@code ToolsApi.get("market/quote", …)}) when a Tools key is set.
 * {@link Material#buyCommand} is the fallback whenever no listing is known.
 */
final class CheapestListings
{
    /**
     * An auction id must be exactly 32 lowercase hex characters. Anything else is cached as
     * "nobody sells it".
     */
    private static final Pattern AUCTION_ID = Pattern.compile("[0-9a-f]{32}");
    /**
     * Ids outside this character set, or longer than 80 characters, are never requested.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[A-Z0-9_:;+-]{1,80}");
    /**
     * An answer stays fresh for 3 minutes (180,000 ms), whether or not a seller was found.
     */
    private static final long KEEP_MS = 3 * 60_000;

    /** {@code null} id = looked up, nobody sells it. An entry only counts while fresh. */
    private static final Map<String, Entry> CACHE = new HashMap<>();

    private record Entry(@Nullable String auctionId, long at)
    {
    }

    private CheapestListings()
    {
    }

    /** The cheapest fresh listing for an item, or null (not looked up, stale, or nobody sells it). */
    static @Nullable String lowestId(String apiId)
    {
        Entry e = CACHE.get(apiId);
        // An entry exactly KEEP_MS old still counts as fresh.
        return e != null && System.currentTimeMillis() - e.at <= KEEP_MS ? e.auctionId : null;
    }

    /** Batch-fetch cheapest listings for items without a fresh answer; only when a Tools key is set. */
    static void want(Collection<String> apiIds)
    {
        if (!ToolsKey.isSet())
        {
            return;
        }
        Set<String> need = new LinkedHashSet<>();
        long now = System.currentTimeMillis();
        for (String id : apiIds)
        {
            Entry e = CACHE.get(id);
            // Null ids are skipped, and so are ids with a fresh entry. A stale entry is fetched
            // again.
            if (id != null && ITEM_ID.matcher(id).matches() && (e == null || now - e.at > KEEP_MS))
            {
                need.add(id);
            }
            // At most 40 ids go in one request. The rest wait for a later call, since they are
            // still uncached or stale.
            if (need.size() >= 40)
            {
                // at most 40 ids per request
                break;
            }
        }
        if (need.isEmpty())
        {
            return;
        }
        var params = ToolsApi.params();
        params.put("ids", String.join(",", need));
        // Failures are ignored and cache nothing, so the same ids are asked for again on the next
        // call.
        ToolsApi.get("market/quote", params, 60, body ->
        {
            if (body instanceof JsonObject quotes)
            {
                // Every requested id gets an entry stamped at response time. An id missing from
                // the reply is cached as null, meaning nobody sells it.
                long stamp = System.currentTimeMillis();
                for (String id : need)
                {
                    String auction = quotes.get(id) instanceof JsonObject q && q.get("lowId") instanceof JsonPrimitive p && p.isString()
                            ? p.getAsString() : null;
                    // Validate here: the id is interpolated into /viewauction, and a misbehaving backend must not smuggle a command string.
                    CACHE.put(id, new Entry(auction != null && AUCTION_ID.matcher(auction).matches() ? auction : null, stamp));
                }
            }
        }, e -> { });
    }

    /** The command a buy button runs: the cheapest listing's {@code /viewauction} for a single auction item where known, else {@link Material#buyCommand}. */
    static @Nullable String command(Material.Market market, String name, String apiId, long amount)
    {
        // Only a single auction item uses a listing. Larger amounts and bazaar items always go to
        // buyCommand.
        if (market == Material.Market.AUCTION && amount == 1)
        {
            String id = lowestId(apiId);
            if (id != null)
            {
                return "viewauction " + id;
            }
        }
        return Material.buyCommand(market, name);
    }

    static void resetForTesting()
    {
        CACHE.clear();
    }
}
