/*
 * Keeps a map from player UUID to profile name to ProfileData (Maxwell tunings and Booster Cookie
 * expiry) in memory and mirrors it to a JSON file. init loads the file once and registers hooks
 * that write it back on disconnect or client stop, but only after markDirty was called. Callers
 * change the object returned by profile() and then call markDirty. A one-time import copies
 * profiles from a SkyHanni-shaped JSON object and saves at once.
 */
package dev.altevo.skyme.features.shinventory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Per-player, per-profile inventory data, stored in {@code shinventory-storage.json}.
 */
public final class ShInvStorage {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("shinventory-storage.json");

    /** A tuning entry: value, color, name and icon. */
    public static final class Tuning {
        /**
         * Empty-string defaults apply whenever a key is missing from the loaded JSON, because Gson
         * uses the no-argument constructor.
         */
        public String value = "";
        public String color = "";
        public String name = "";
        public String icon = "";

        public Tuning() {}

        public Tuning(String value, String color, String name, String icon) {
            this.value = value;
            this.color = color;
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Data for a profile.
     */
    public static final class ProfileData {
        /** Maxwell tunings. {@code null} = never seen. */
        @Nullable public List<Tuning> tunings = null;
        /** Booster Cookie expiry time. {@code 0} = unknown / none.*/
        public long boosterCookieExpiryTime = 0L;
    }

    /**
     * Holds the whole file's shape. importedFromSkyHanni is saved with the data, so the import
     * runs once across restarts, not once per session.
     */
    private static final class Root {
        boolean importedFromSkyHanni = false;
        /** Player uuid -> profile name -> data.*/
        Map<String, Map<String, ProfileData>> players = new LinkedHashMap<>();
    }

    /**
     * load replaces this object outright. Only init, save and importFromSkyHanni are synchronized,
     * so other callers read it without a lock.
     */
    private static Root root = new Root();
    /**
     * markDirty sets this flag and save clears it, so saveIfDirty writes only after a change.
     */
    private static boolean dirty = false;
    private static boolean initialized = false;
    private ShInvStorage() {}

    static synchronized void init() {
        if (initialized) return;
        // The flag is set before loading so that a second call cannot register the disconnect and
        // stop hooks twice.
        initialized = true;
        load();
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> saveIfDirty());
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> saveIfDirty());
    }

    /**
     * The active player's current profile's data. {@code null} when no profile
     * name is known or there is no player.
     */
    @Nullable
    public static ProfileData profile() {
        Minecraft mc = Minecraft.getInstance();
        String profile = MiscProfileStorage.profileName();
        // Returns before creating any entry, so nothing is stored under an empty profile name.
        if (profile.isEmpty() || mc.player == null) return null;
        String player = mc.player.getUUID().toString();
        // New maps and ProfileData are created on demand but not marked dirty. An untouched new
        // entry reaches disk only when some other change or an import triggers a save.
        return root.players.computeIfAbsent(player, k -> new LinkedHashMap<>())
                .computeIfAbsent(profile, k -> new ProfileData());
    }

    /** Marks the storage dirty.*/
    public static void markDirty() {
        dirty = true;
    }

    static void saveIfDirty() {
        if (dirty) save();
    }

    private static void load() {
        // With no file, the default empty Root stays in place.
        if (!Files.isRegularFile(PATH)) return;
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            // fromJson returns null for an empty file, and in that case the current Root is kept.
            if (loaded != null) root = loaded;
            // A file holding "players": null would otherwise leave a null map for profile() to
            // call computeIfAbsent on.
            if (root.players == null) root.players = new LinkedHashMap<>();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the SkyHanni inventory storage", e);
        }
    }

    static synchronized void save() {
        // The flag is cleared before writing, so a failed write is not retried until something
        // marks the storage dirty again.
        dirty = false;
        try {
            Files.createDirectories(PATH.getParent());
            Path tmp = PATH.resolveSibling("shinventory-storage.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // Writing to the .tmp sibling first and moving it over the target means a crash
            // mid-write leaves the old file whole.
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the SkyHanni inventory storage", e);
        }
    }

    static synchronized void importFromSkyHanni(@Nullable JsonObject sh) {
        // A null argument returns without setting the flag, so a later call can still import.
        // Malformed input sets the flag and is not tried again.
        if (root.importedFromSkyHanni || sh == null) return;
        root.importedFromSkyHanni = true;
        JsonObject storage = sh.get("storage") instanceof JsonObject o ? o : null;
        JsonObject players = storage != null && storage.get("players") instanceof JsonObject o ? o : null;
        if (players != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> playerEntry : players.entrySet()) {
                if (!(playerEntry.getValue() instanceof JsonObject player)) continue;
                if (!(player.get("profiles") instanceof JsonObject profiles)) continue;
                Map<String, ProfileData> target = root.players.computeIfAbsent(playerEntry.getKey(), k -> new LinkedHashMap<>());
                for (Map.Entry<String, com.google.gson.JsonElement> profileEntry : profiles.entrySet()) {
                    // Profiles already stored are never overwritten by imported data.
                    if (target.containsKey(profileEntry.getKey())) continue;
                    if (!(profileEntry.getValue() instanceof JsonObject prof)) continue;
                    ProfileData data = new ProfileData();
                    // tunings is set only when maxwell.tunings is an array and otherwise stays
                    // null. Non-object elements are skipped, so [{...}, 5] yields one tuning.
                    if (prof.get("maxwell") instanceof JsonObject maxwell
                            && maxwell.get("tunings") != null && maxwell.get("tunings").isJsonArray()) {
                        List<Tuning> list = new ArrayList<>();
                        for (com.google.gson.JsonElement element : maxwell.getAsJsonArray("tunings")) {
                            if (!(element instanceof JsonObject t)) continue;
                            list.add(new Tuning(string(t, "value"), string(t, "color"),
                                    string(t, "name"), string(t, "icon")));
                        }
                        data.tunings = list;
                    }
                    if (prof.get("bits") instanceof JsonObject bits
                            && bits.get("boosterCookieExpiryTime") != null && bits.get("boosterCookieExpiryTime").isJsonPrimitive()) {
                        data.boosterCookieExpiryTime = bits.get("boosterCookieExpiryTime").getAsLong();
                    }
                    target.put(profileEntry.getKey(), data);
                }
            }
        }
        // Saves even when nothing was copied, so the import flag persists.
        save();
    }

    private static String string(JsonObject o, String key) {
        com.google.gson.JsonElement e = o.get(key);
        // Missing, null, object or array values become "".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Re-imports from a raw SkyHanni JSON blob.*/
    public static void importForTesting(String shinventoryJson) {
        // Clearing the flag lets the import run again, but existing profiles are still kept.
        root.importedFromSkyHanni = false;
        importFromSkyHanni(JsonParser.parseString(shinventoryJson).getAsJsonObject());
    }
}
