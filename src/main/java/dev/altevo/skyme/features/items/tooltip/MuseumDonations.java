package dev.altevo.skyme.features.items.tooltip;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.containers.museum.MuseumItemCache;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The local record of which items each player+profile pair has donated to the museum. Players can
 * view multiple profiles, hence the second dimension. The record is built by intercepting the
 * click that confirms a donation in the Confirm Donation screen, where the player can see exactly
 * what gets donated.
 * <p>
 * The data is a Map keyed by the player ID. Its values are Maps keyed by the profile ID, each holding
 * the set of donated item IDs. In the end it is a Map&lt;String, Map&lt;String, Set&lt;String&gt;&gt;&gt;.
 */
public final class MuseumDonations {
    /**
     * The title of the screen where donations get confirmed.
     */
    public static final String DONATION_CONFIRMATION_SCREEN_TITLE = "Confirm Donation";

    /*
     * The container slot of the button that confirms a donation.
     */

    private static final int CONFIRM_DONATION_BUTTON_SLOT = 20;

    /*
     * General utils to read and write the data.
     */

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Both files live under the "skyme" folder in the Fabric config directory.
     */
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path PATH = CONFIG_DIR.resolve("skyme").resolve("museum_cache.json");
    private static final Path RESYNC_PATH = CONFIG_DIR.resolve("skyme").resolve("museum_resync.json");
    /**
     * Player UUID without dashes, then profile ID, then donated item IDs. The loaded map is copied
     * into a HashMap so computeIfAbsent can add to it.
     */
    private static Map<String, Map<String, Set<String>>> cache = new HashMap<>();
    private static Map<String, Map<String, Long>> lastResync = new HashMap<>();

    /**
     * Nothing for this utility class to do when instantiated.
     */
    private MuseumDonations() {
        // This intentionally does nothing.
    }

    /**
     * Loads the cache from the disk.
     */
    public static void init() {
        load();
    }

    /**
     * Loads the cache from the disk.
     * <p>
     * First the museum cache we save is read, if present. If it can't be read, an error is logged.
     * Then Skyblocker's cache is merged in, and if that added anything, the result is saved as our own.
     * Lastly, the resync times are read, if present.
     */
    private static void load() {
        // Attempt to load the cache from our file.
        if (Files.isRegularFile(PATH)) {
            try (Reader in = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                Map<String, Map<String, Set<String>>> collected = GSON.fromJson(
                    in, new TypeToken<Map<String, Map<String, Set<String>>>>() {}.getType());
                // Gson returns null for an empty file, which keeps the empty map.
                if (collected != null) cache = new HashMap<>(collected);
            } catch (Exception e) {
                // The file couldn't be read.
                SkyMe.LOGGER.error("[SkyMe] Failed to load the museum cache", e);
            }
        }
        // Attempt to collect the data from Skyblocker's museum file.
        if (importSkyblockerCache(CONFIG_DIR.resolve("skyblocker").resolve("museum_item_cache.json"))) {
            // The import only adds IDs, so this merges with the cache loaded above and never
            // replaces it. The save runs only when something new was added.
            save();
        }
        // The resync times are read after the import's save. At that point lastResync is still
        // empty, so that save leaves the resync file untouched.
        if (Files.isRegularFile(RESYNC_PATH)) {
            try (Reader in = Files.newBufferedReader(RESYNC_PATH, StandardCharsets.UTF_8)) {
                Map<String, Map<String, Long>> lastResyncLoaded = GSON.fromJson(
                    in, new TypeToken<Map<String, Map<String, Long>>>() {}.getType());
                if (lastResyncLoaded != null) lastResync = new HashMap<>(lastResyncLoaded);
            } catch (Exception e) {
                // The file couldn't be read.
                SkyMe.LOGGER.error("[SkyMe] Failed to load the museum resync times", e);
            }
        }
    }

    /**
     * Attempts to load and then read Skyblocker's museum cache file. This file has the player as the
     * first layer, then the profile, and the last layer containing json objects of all the information.
     * Of that, the only information needed is the set of collected item IDs. Those are added to our map,
     * which {@link #load} saves when this returns true.
     * @param path the Skyblocker file location
     * @return true if any new item ID was added, false if not
     */
    static boolean importSkyblockerCache(Path path) {
        // Without the file nothing is imported and load does not save.
        if (!Files.isRegularFile(path)) return false;

        boolean changed = false;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> player :
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                // Non-object players and profiles without collectedItemIds are skipped rather than
                // failing the import.
                if (!player.getValue().isJsonObject()) continue;
                for (Map.Entry<String, JsonElement> profile : player.getValue().getAsJsonObject().entrySet()) {
                    if (!profile.getValue().isJsonObject()
                        || !profile.getValue().getAsJsonObject().has("collectedItemIds")) continue;
                    // A profile entry is created even for an empty array, so hasCurrentProfile is
                    // then true for it.
                    Set<String> ids = cache.computeIfAbsent(player.getKey(), k -> new HashMap<>())
                        .computeIfAbsent(profile.getKey(), k -> new LinkedHashSet<>());
                    for (JsonElement id : profile.getValue().getAsJsonObject().getAsJsonArray("collectedItemIds")) {
                        // Only IDs not already stored set changed, so a repeat import causes no
                        // save.
                        changed |= ids.add(id.getAsString());
                    }
                }
            }
        } catch (Exception e) {
            // IDs added before a failure stay in the cache, and the return value still reports
            // them.
            SkyMe.LOGGER.warn("[SkyMe] Could not read Skyblocker's museum cache", e);
        }
        return changed;
    }

    /**
     * Writes the cache file, and the resync times file when there are any.
     */
    private static void save() {
        write(PATH, cache, "museum cache");
        // With no resync times, any existing resync file is left as it is.
        if (!lastResync.isEmpty()) write(RESYNC_PATH, lastResync, "museum resync times");
    }

    /**
     * Writes a value to the config file as JSON, through a temporary file.
     * @param path the target path
     * @param value the JSON value to write to the file
     * @param description what is written, for the error log
     */
    private static void write(Path path, Object value, String description) {
        try {
            Files.createDirectories(path.getParent());
            // Writing to a temporary file and moving it over the target means a failed write never
            // replaces the old file. A failed move is only logged.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, out);
            }
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the {}", description, e);
        }
    }

    /**
     * Returns the current player's UUID without dashes.
     * @return the player's UUID
     */
    public static String playerUuid() {
        // Dashes are removed so the UUID matches the player keys in the cache and in Skyblocker's
        // file.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    /**
     * Returns the donated item IDs of the current profile, empty when no profile is known or nothing
     * is stored for it.
     */
    private static Set<String> current() {
        String profileId = ItemsChatState.profileId();
        if (profileId.isEmpty()) return Set.of();
        Map<String, Set<String>> profiles = cache.get(playerUuid());
        if (profiles == null) return Set.of();
        return profiles.getOrDefault(profileId, Set.of());
    }

    /**
     * Checks if an item is part of the donated items.
     * @param itemId the item's identifier
     * @return true if the item is already donated, false if not
     */
    public static boolean hasItemInMuseum(String itemId) {
        // replace removes every "STARRED_", so a starred item counts as donated when its base ID
        // is.
        return current().contains(itemId.replace("STARRED_", ""));
    }

    /**
     * Updates the stored data for the current profile. The update is based on the click made in the Confirm Donation screen.
     * @param slot the clicked slot index
     * @param slots the screen's slots, holding the items being donated
     */
    public static void handleClick(int slot, NonNullList<Slot> slots) {
        // Only the confirm button records donations. Other clicks in the screen change nothing.
        if (slot != CONFIRM_DONATION_BUTTON_SLOT) return;

        String profileId = ItemsChatState.profileId();
        if (profileId.isEmpty()) return;
        // The profile entry is created before scanning, so a confirm click with no items still
        // marks the profile as stored and saves it.
        Set<String> collected = cache.computeIfAbsent(playerUuid(), k -> new HashMap<>())
            .computeIfAbsent(profileId, k -> new LinkedHashSet<>());

        // Scans the first 17 slots for the items being donated.
        for (int index = 0; index < 17 && index < slots.size(); index++) {
            ItemStack itemStack = slots.get(index).getItem();
            if (itemStack.isEmpty()) continue;
            String itemId = ItemsItemUtils.getItemId(itemStack);
            if (itemId.isEmpty()) continue;
            // One donated item can stand for several collected IDs.
            collected.addAll(MuseumItemCache.collectedIdsFor(itemId));
        }

        // Every confirm click writes both files.
        save();
    }

    /**
     * Whether there is a stored data for the current profile, even on an empty museum. This can be used to
     * determine whether or not a prompt should be made requesting initial data.
     * @return true if the profile was stored, false if not
     */
    public static boolean hasCurrentProfile() {
        String profileId = ItemsChatState.profileId();
        if (profileId.isEmpty()) return false;
        Map<String, Set<String>> profiles = cache.get(playerUuid());
        return profiles != null && profiles.containsKey(profileId);
    }

    /**
     * Returns the donated item IDs of the current profile, for use elsewhere.
     */
    public static Set<String> collectedItemIds() {
        // The view is read-only. When it wraps the stored set, it shows later donations.
        return Collections.unmodifiableSet(current());
    }

    /**
     * Stores a player and profile pair's donated item IDs, called when a sync has finished.
     * @param player the player the sync was run from
     * @param profileId the UUID of the profile which has been synced
     * @param items the set of donated item IDs
     * @param resyncTime the time which the data was synced
     */
    public static void put(String player, String profileId, Set<String> items, long resyncTime) {
        // The items are copied, so later changes to the caller's set do not reach the cache. This
        // replaces the profile's set instead of merging into it.
        cache.computeIfAbsent(player, k -> new HashMap<>()).put(profileId, new LinkedHashSet<>(items));
        lastResync.computeIfAbsent(player, k -> new HashMap<>()).put(profileId, resyncTime);
        save();
    }

    /**
     * Marks a profile as read with an empty set, without overwriting data already stored for it. The
     * resync time is only recorded when the profile was added.
     * @param player the player the sync was run from
     * @param profileId the profile UUID
     * @param resyncTime the current time, milliseconds since the epoch
     */
    public static void putEmptyIfAbsent(String player, String profileId, long resyncTime) {
        Map<String, Set<String>> profiles = cache.computeIfAbsent(player, k -> new HashMap<>());
        // An existing profile keeps both its IDs and its resync time.
        if (profiles.containsKey(profileId)) return;
        profiles.put(profileId, new LinkedHashSet<>());
        lastResync.computeIfAbsent(player, k -> new HashMap<>()).put(profileId, resyncTime);
        save();
    }

    /**
     * Gets the time of the last museum data sync for the current profile.
     * @return time of last museum sync
     */
    public static long lastResync() {
        Map<String, Long> profileMap = lastResync.get(playerUuid());
        if (profileMap == null) return 0L;
        String profileId = ItemsChatState.profileId();
        // With no profile known, "" is looked up, which normally yields 0.
        return profileMap.getOrDefault(profileId, 0L);
    }

    /**
     * Overwrites the current player's donations for a profile, for tests.
     */
    public static void setForTesting(String profileId, Set<String> items) {
        // This only changes memory. Nothing is saved and no resync time is recorded.
        cache.computeIfAbsent(playerUuid(), k -> new HashMap<>()).put(profileId, new LinkedHashSet<>(items));
    }
}
