package dev.altevo.skyme.features.capes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.update.UpstreamWatcher;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Maintainer only alert for new official mod capes. Fetches the capes.me cape
 * list and diffs it against the catalog's official hashes; each cape no pack
 * resolves yet is added to the catalog and announced once.
 *
 * <p>Gated on {@link UpstreamWatcher#isMaintainer()}, and runs on the first join
 * of a launch.
 */
public final class OfficialCapeWatcher {
    private static final String LIST = "https://capes.me/api/capes";
    /**
     * 1 << 20 caps the response at 1,048,576 bytes.
     */
    private static final int MAX_BYTES = 1 << 20;

    /** Already looked up this launch, so rejoining a server never fetches the list again. */
    private static boolean checked;

    private OfficialCapeWatcher() {
    }

    /** One mod cape capes.me lists that no catalog pack resolves. */
    record Found(String type, String id, String name, String url, String namemc) {
    }

    static void joined() {
        // checked is set before the fetch, so a failed fetch is not retried until the next launch.
        if (checked || !UpstreamWatcher.isMaintainer()) {
            return;
        }
        checked = true;
        // The known hashes are read on the calling thread before the async work starts.
        List<String> known = CapeCatalog.officialHashes();
        // Fetching and parsing run off the client thread. Any IO or runtime failure, including a
        // top-level value that is not an array, yields an empty list. The report runs back on the
        // client thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                CapeHttp.Response response = CapeHttp.get(LIST, MAX_BYTES);
                return response.ok() ? findNew(response.text(), known) : List.<Found>of();
            } catch (IOException | RuntimeException ignored) {
                return List.<Found>of();
            }
        }).thenAccept(found -> Minecraft.getInstance().execute(() -> report(found)));
    }

    /** The mod capes in {@code json} whose url resolves to none of {@code known} hashes. */
    static List<Found> findNew(String json, List<String> known) {
        Set<String> have = new HashSet<>(known);
        List<Found> found = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            try {
                JsonObject cape = element.getAsJsonObject();
                if (cape.has("hidden") && cape.get("hidden").getAsBoolean()) {
                    continue;
                }
                String url = cape.get("url").getAsString();
                String mainHash = CapeCatalog.mojangHash(url);
                // URLs with no recognizable hash are skipped along with already known ones.
                if (mainHash == null || have.contains(mainHash)) {
                    continue;
                }
                // a cape whose alternate url a pack already ships is not new
                boolean fromAlt = false;
                if (cape.has("alts") && cape.get("alts").isJsonArray()) {
                    for (JsonElement alt : cape.getAsJsonArray("alts")) {
                        fromAlt |= have.contains(CapeCatalog.mojangHash(alt.getAsString()));
                    }
                }
                if (fromAlt) {
                    continue;
                }
                // type falls back to the main hash, and title falls back to type.
                String type = cape.has("type") ? cape.get("type").getAsString() : mainHash;
                String title = cape.has("title") ? cape.get("title").getAsString() : type;
                // Lowercases, drops apostrophes, turns non-alphanumeric runs into "_" and trims
                // edge underscores. For example, "Founder's Cape!" becomes "founders_cape".
                String key = title.toLowerCase(Locale.ROOT).replace("'", "")
                    .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
                // An empty or overlong key is replaced by "new_" plus the first 12 characters of
                // the hash.
                if (key.isEmpty() || key.length() > 40) {
                    key = "new_" + mainHash.substring(0, 12);
                }
                String namemc = "";
                if (cape.has("namemcIds") && cape.get("namemcIds").isJsonArray()
                    && !cape.getAsJsonArray("namemcIds").isEmpty()) {
                    namemc = cape.getAsJsonArray("namemcIds").get(0).getAsString();
                }
                // Only the first NameMC id is kept, and only if it is 1 to 32 lowercase hex
                // characters. Otherwise it is left empty and no link is built.
                found.add(new Found(type, key, title, url, namemc.matches("^[0-9a-f]{1,32}$") ? namemc : ""));
            } catch (RuntimeException ignored) {
                // one malformed entry should not lose the rest
            }
        }
        return found;
    }

    private static void report(List<Found> found) {
        List<String> acknowledged = Capes.config().acknowledgedOfficial;
        boolean any = false;
        for (Found cape : found) {
            // added to the catalog every time, announced only once
            CapeCatalog.addNewOfficial(cape.id(), cape.name(), cape.url(), cape.namemc());
            // Acknowledgement is keyed on the cape type, not the derived id.
            if (acknowledged.contains(cape.type())) {
                continue;
            }
            any = true;
            MutableComponent line = Component.translatable("skyme.capes.newOfficial",
                    Component.literal(cape.name()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GRAY);
            if (!cape.namemc().isEmpty()) {
                String link = "https://namemc.com/cape/" + cape.namemc();
                line.append(" ").append(Component.literal("[NameMC]").withStyle(style -> style
                    .withColor(ChatFormatting.AQUA)
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(link)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(link)))));
            }
            SkyMe.message(line);
        }
        // The config is written only if something was announced. Then every found type is recorded
        // once, without duplicates.
        if (any) {
            SkyMeConfigManager.update(data -> {
                for (Found cape : found) {
                    if (!data.capes.acknowledgedOfficial.contains(cape.type())) {
                        data.capes.acknowledgedOfficial.add(cape.type());
                    }
                }
            });
        }
    }
}
