/*
 * Keeps a JSON file of per-player, per-profile data under the config directory and tracks which
 * SkyBlock profile the client is on. All data lives in one static tree: player UUID string, then
 * profile name, then ProfileData. init() must run first; it loads the file and registers chat,
 * tick, disconnect and shutdown handlers. The profile name comes from chat lines or a tab-list
 * entry, and listeners are told when it changes. Edits only set a dirty flag, and the tree is
 * written later. Two one-time imports copy data from skyhanni/config.json in the game directory,
 * each guarded by a flag saved in the tree.
 */
package dev.altevo.skyme.features.misc.skyhannidata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.commands.OpenLastStorage;
import dev.altevo.skyme.util.AsyncFileWriter;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jspecify.annotations.Nullable;

public final class MiscProfileStorage {

    /**
     * Pretty printing keeps the saved file readable by hand, and disabling HTML escaping writes
     * characters such as < and > literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("misc-profile-storage.json");

    /**
     * Must match the whole trimmed entry. The name group is greedy over word characters and
     * whitespace, so "Profile: Apple ♲" captures "Apple " with a trailing space, which
     * checkTabList trims.
     */
    private static final Pattern TAB_PROFILE = Pattern.compile("Profile: (?<profile>[\\w\\s]+)(?:[♲Ⓑ☀]+)?");

    /**
     * Called in registration order on every profile change. The list is not synchronized, so
     * listeners should be registered before profile changes start arriving.
     */
    private static final List<Consumer<String>> PROFILE_JOIN = new ArrayList<>();

    /**
     * Replaced wholesale by load(); an empty profileName means the profile is not yet known.
     */
    private static Root root = new Root();
    private static String profileName = "";
    private static boolean dirty = false;
    private static boolean initialized = false;
    /**
     * Counts client ticks since init and drives the 20-tick and 200-tick schedules below.
     */
    private static int ticks = 0;

    private MiscProfileStorage() {
    }

    /**
     * The initialized flag makes repeat calls no-ops, so handlers are never registered twice.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        load();

        // Overlay (action bar) messages are ignored, and the handler always returns true so chat
        // is never suppressed. Text is lowercased and stripped of color before matching, which is
        // the form onChat expects.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) {
                return true;
            }
            try {
                onChat(MiscText.removeColor(MiscText.chatMessage(message)).toLowerCase(Locale.ROOT));
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Profile detection failed", exception);
            }
            return true;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            try {
                // Every 20 ticks, about once a second at normal tick rate, the tab list is
                // scanned, and only while on SkyBlock.
                if (ticks % 20 == 0 && SkyblockState.isOnSkyblock()) {
                    checkTabList(client);
                }
                // A dirty tree is flushed at most every 200 ticks, so many edits in a row cause
                // one write.
                if (dirty && ticks % 200 == 0) {
                    save();
                }
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Profile storage tick failed", exception);
            }
        });

        // Clearing profileName on disconnect makes the next detection count as a change, so
        // listeners fire again even when the player rejoins the same profile.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            if (dirty) {
                save();
            }
            profileName = "";
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            if (dirty) {
                save();
            }
        });
    }

    /**
     * Registers a listener invoked whenever the active SkyBlock profile changes.
     */
    public static void onProfileJoin(Consumer<String> listener) {
        PROFILE_JOIN.add(listener);
    }

    /**
     * Takes an already lowercased, color-free line. Example: "your profile was changed to: banana
     * (co-op)" becomes "banana" after removing the prefix and the co-op tag and trimming.
     */
    static void onChat(String message) {
        if (!SkyblockState.isOnHypixel()) {
            return;
        }
        if (message.startsWith("your profile was changed to:")) {
            setProfile(message.replace("your profile was changed to:", "").replace("(co-op)", "").trim());
        }
        if (message.startsWith("you are playing on profile:")) {
            setProfile(message.replace("you are playing on profile:", "").replace("(co-op)", "").trim());
        }
    }

    /**
     * Only the first tab entry that matches the pattern is used; the loop returns after it even
     * when setProfile ignores the value.
     */
    private static void checkTabList(Minecraft client) {
        if (client.getConnection() == null) {
            return;
        }
        for (PlayerInfo info : client.getConnection().getListedOnlinePlayers()) {
            String text = TabListText.plain(info);
            if (text == null) {
                continue;
            }
            text = text.trim();
            Matcher matcher = TAB_PROFILE.matcher(text);
            if (!matcher.matches()) {
                continue;
            }
            String groupProfile = matcher.group("profile").toLowerCase(Locale.ROOT).trim();
            // In rift mode the captured name is reversed character by character before use, so
            // "elppa" becomes "apple".
            if (SkyblockState.mode().equals("rift")) {
                groupProfile = new StringBuilder(groupProfile).reverse().toString();
            }
            setProfile(groupProfile);
            return;
        }
    }

    /**
     * Empty names and the current name are ignored, so listeners fire only on a real change. Each
     * listener is called on the calling thread, and a failure is logged without stopping the rest.
     */
    private static void setProfile(String profile) {
        if (profile.isEmpty() || profile.equals(profileName)) {
            return;
        }
        profileName = profile;
        for (Consumer<String> listener : PROFILE_JOIN) {
            try {
                listener.accept(profile);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Profile join listener failed", exception);
            }
        }
    }

    /**
     * Returns the active SkyBlock profile name, or an empty string when unknown.
     */
    public static String profileName() {
        return profileName;
    }

    /**
     * Creates missing player and profile entries on demand but does not mark the tree dirty.
     * Callers that change the returned data must call markDirty() for it to be saved on the next
     * 200-tick flush. Returns null while the profile is unknown or there is no player.
     */
    @Nullable
    public static ProfileData profileSpecific() {
        Minecraft client = Minecraft.getInstance();
        if (profileName.isEmpty() || client.player == null) {
            return null;
        }
        return root.players.computeIfAbsent(client.player.getUUID().toString(), ignored -> new PlayerData())
                .profiles.computeIfAbsent(profileName, ignored -> new ProfileData());
    }

    /**
     * Goes through playerSpecific, so reading also creates an empty player entry when none exists.
     */
    @Nullable
    public static String fameRank() {
        PlayerData playerData = playerSpecific();
        return playerData != null ? playerData.fameRank : null;
    }

    /**
     * Does nothing without a player; otherwise stores the rank and schedules a save.
     */
    public static void setFameRank(String fameRank) {
        PlayerData playerData = playerSpecific();
        if (playerData == null) {
            return;
        }
        playerData.fameRank = fameRank;
        markDirty();
    }

    @Nullable
    private static PlayerData playerSpecific() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return null;
        }
        return root.players.computeIfAbsent(client.player.getUUID().toString(), ignored -> new PlayerData());
    }

    /**
     * Only flags the tree; the write happens at the next 200-tick boundary, on disconnect or on
     * client stop.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Goes through setProfile, so the same empty and duplicate checks apply and listeners fire as
     * they would on real detection.
     */
    public static void setProfileForTesting(String profile) {
        setProfile(profile);
    }

    /**
     * A missing file keeps the default empty tree. Gson can leave fields null when the JSON holds
     * explicit nulls, so the players map, each profiles map and every profile are repaired after
     * loading. The loaded tree replaces root only when parsing returns a non-null result.
     */
    private static void load() {
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Root loaded = GSON.fromJson(reader, Root.class);
            if (loaded != null) {
                root = loaded;
            }
            if (root.players == null) {
                root.players = new LinkedHashMap<>();
            }
            for (PlayerData playerData : root.players.values()) {
                if (playerData.profiles == null) {
                    playerData.profiles = new LinkedHashMap<>();
                }
                for (ProfileData profileData : playerData.profiles.values()) {
                    profileData.fillNulls();
                }
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load misc profile storage", exception);
        }
    }

    /**
     * dirty is cleared before the tree is serialized on the calling thread, and the text is handed
     * to AsyncFileWriter. An edit made after this point sets the flag again and is picked up by a
     * later save.
     */
    public static synchronized void save() {
        dirty = false;
        try {
            AsyncFileWriter.write(PATH, GSON.toJson(root), "[SkyMe] Failed to save misc profile storage");
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save misc profile storage", exception);
        }
    }

    /**
     * Copies quiver and attribute-shard data once. Player keys that are not UUIDs and profiles
     * this store already has are skipped. A profile is added only if it has an arrows or
     * attributeShards object. The flag is set and saved only after a full pass, so a failed import
     * is tried again on the next call.
     */
    public static synchronized void importFromSkyHanni(Path gameDir) {
        if (root.importedFromSkyHanni) {
            return;
        }
        Path skyhanniConfig = gameDir.resolve("skyhanni/config.json");
        if (!Files.isRegularFile(skyhanniConfig)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(skyhanniConfig, StandardCharsets.UTF_8)) {
            JsonObject storage = getObject(JsonParser.parseReader(reader).getAsJsonObject(), "storage");
            JsonObject players = getObject(storage, "players");
            if (players == null) {
                return;
            }
            int imported = 0;
            for (Map.Entry<String, JsonElement> playerEntry : players.entrySet()) {
                if (!isUuid(playerEntry.getKey()) || !playerEntry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject profiles = getObject(playerEntry.getValue().getAsJsonObject(), "profiles");
                if (profiles == null) {
                    continue;
                }
                PlayerData playerData = root.players.computeIfAbsent(playerEntry.getKey(), ignored -> new PlayerData());
                for (Map.Entry<String, JsonElement> profileEntry : profiles.entrySet()) {
                    if (playerData.profiles.containsKey(profileEntry.getKey())) {
                        continue;
                    }
                    JsonObject profileObject = profileEntry.getValue().getAsJsonObject();
                    ProfileData profileData = new ProfileData();

                    JsonObject arrows = getObject(profileObject, "arrows");
                    if (arrows != null) {
                        // The current arrow is read only when it is a primitive; a JSON null or an
                        // object is skipped.
                        if (arrows.get("currentArrow") != null && arrows.get("currentArrow").isJsonPrimitive()) {
                            profileData.arrows.currentArrow = arrows.get("currentArrow").getAsString();
                        }
                        JsonObject amounts = getObject(arrows, "arrowAmount");
                        if (amounts != null) {
                            for (Map.Entry<String, JsonElement> arrowEntry : amounts.entrySet()) {
                                profileData.arrows.arrowAmount.put(arrowEntry.getKey(), arrowEntry.getValue().getAsInt());
                            }
                        }
                    }
                    JsonObject shards = getObject(profileObject, "attributeShards");
                    if (shards != null) {
                        for (Map.Entry<String, JsonElement> shardEntry : shards.entrySet()) {
                            if (!shardEntry.getValue().isJsonObject()) {
                                continue;
                            }
                            JsonObject shardObject = shardEntry.getValue().getAsJsonObject();
                            AttributeShardData shardData = new AttributeShardData();
                            // Missing counts default to 0 and a missing enabled flag to true,
                            // matching AttributeShardData's defaults.
                            shardData.amountSyphoned = shardObject.has("amountSyphoned") ? shardObject.get("amountSyphoned").getAsInt() : 0;
                            shardData.amountInBox = shardObject.has("amountInBox") ? shardObject.get("amountInBox").getAsInt() : 0;
                            shardData.enabled = !shardObject.has("enabled") || shardObject.get("enabled").getAsBoolean();
                            profileData.attributeShards.put(shardEntry.getKey(), shardData);
                        }
                    }
                    // Profiles with neither section are not stored, so the count reflects only
                    // profiles that carried quiver or shard data.
                    if (arrows != null || shards != null) {
                        playerData.profiles.put(profileEntry.getKey(), profileData);
                        imported++;
                    }
                }
            }
            root.importedFromSkyHanni = true;
            save();
            SkyMe.LOGGER.info("[SkyMe] Imported quiver / attribute shard data of {} SkyHanni profile(s)", imported);
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni profile storage", exception);
        }
    }

    /**
     * A second one-time import with its own flag, so it also runs for files where the first import
     * has already been done. Unlike the first, it fills existing profiles and creates missing
     * ones. Fields that already hold data are kept.
     */
    public static synchronized void importBitsAndStorageFromSkyHanni(Path gameDir) {
        if (root.importedBitsFromSkyHanni) {
            return;
        }
        Path skyhanniConfig = gameDir.resolve("skyhanni/config.json");
        if (!Files.isRegularFile(skyhanniConfig)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(skyhanniConfig, StandardCharsets.UTF_8)) {
            JsonObject storage = getObject(JsonParser.parseReader(reader).getAsJsonObject(), "storage");
            JsonObject players = getObject(storage, "players");
            if (players == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> playerEntry : players.entrySet()) {
                if (!isUuid(playerEntry.getKey()) || !playerEntry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject playerObject = playerEntry.getValue().getAsJsonObject();
                PlayerData playerData = root.players.computeIfAbsent(playerEntry.getKey(), ignored -> new PlayerData());
                // The fame rank is copied only when this store has none, so a locally recorded
                // rank is never overwritten.
                if (playerData.fameRank == null && playerObject.get("fameRank") != null && playerObject.get("fameRank").isJsonPrimitive()) {
                    playerData.fameRank = playerObject.get("fameRank").getAsString();
                }
                JsonObject profiles = getObject(playerObject, "profiles");
                if (profiles == null) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> profileEntry : profiles.entrySet()) {
                    if (!profileEntry.getValue().isJsonObject()) {
                        continue;
                    }
                    JsonObject profileObject = profileEntry.getValue().getAsJsonObject();
                    ProfileData profileData = playerData.profiles.computeIfAbsent(profileEntry.getKey(), ignored -> new ProfileData());
                    // Profiles created here or loaded earlier are repaired first, so bits and
                    // lastStorage are non-null below.
                    profileData.fillNulls();

                    JsonObject bits = getObject(profileObject, "bits");
                    // -1 in both counters means bits were never recorded locally, so any data
                    // already present blocks the import.
                    if (bits != null && profileData.bits.bits == -1 && profileData.bits.bitsAvailable == -1) {
                        if (bits.has("bits")) {
                            profileData.bits.bits = bits.get("bits").getAsInt();
                        }
                        if (bits.has("bitsAvailable")) {
                            profileData.bits.bitsAvailable = bits.get("bitsAvailable").getAsInt();
                        }
                        if (bits.has("boosterCookieExpiryTime") && bits.get("boosterCookieExpiryTime").isJsonPrimitive()) {
                            profileData.bits.boosterCookieExpiryTime = bits.get("boosterCookieExpiryTime").getAsLong();
                        }
                        if (bits.has("museumMilestone") && bits.get("museumMilestone").isJsonPrimitive()) {
                            profileData.bits.museumMilestone = bits.get("museumMilestone").getAsInt();
                        }
                    }
                    JsonObject lastStorage = getObject(profileObject, "lastStorage");
                    // A null page means no last storage has been recorded, and only then are type
                    // and page taken from the import.
                    if (lastStorage != null && profileData.lastStorage.page == null) {
                        if (lastStorage.has("type") && lastStorage.get("type").isJsonPrimitive()) {
                            profileData.lastStorage.type = lastStorage.get("type").getAsString();
                        }
                        if (lastStorage.has("page") && lastStorage.get("page").isJsonPrimitive()) {
                            profileData.lastStorage.page = lastStorage.get("page").getAsInt();
                        }
                    }
                }
            }
            root.importedBitsFromSkyHanni = true;
            save();
            SkyMe.LOGGER.info("[SkyMe] Imported bits / last storage data from SkyHanni");
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni bits / last storage data", exception);
        }
    }

    /**
     * Relies on UUID.fromString rejecting malformed text, which filters out non-player keys under
     * players.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Accepts a null parent and returns null for a missing key or a non-object value. This lets
     * lookups chain, for example getObject(storage, "players") when storage itself was absent.
     */
    @Nullable
    private static JsonObject getObject(@Nullable JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Serialized by Gson using its field names; the import flags are saved with the data, so each
     * import runs once per file.
     */
    private static final class Root {
        boolean importedFromSkyHanni = false;
        boolean importedBitsFromSkyHanni = false;
        Map<String, PlayerData> players = new LinkedHashMap<>();
    }

    /**
     * Profiles are keyed by the lowercased profile name that setProfile stored.
     */
    private static final class PlayerData {
        Map<String, ProfileData> profiles = new LinkedHashMap<>();
        @Nullable
        String fameRank = null;
    }

    /**
     * Public fields are read and written directly by callers and serialized by Gson, so renaming
     * one changes the file format.
     */
    public static final class ProfileData {
        public ArrowsStorage arrows = new ArrowsStorage();
        public Map<String, AttributeShardData> attributeShards = new LinkedHashMap<>();
        public BitsStorage bits = new BitsStorage();
        public LastStorage lastStorage = new LastStorage();
        public TrapperData trapperData = new TrapperData();
        public List<BazaarOrderData> bazaarOrders = new ArrayList<>();
        public List<AuctionWatchData> auctionWatches = new ArrayList<>();

        /**
         * Besides replacing null containers, it drops null elements from both lists so callers can
         * iterate them without null checks.
         */
        void fillNulls() {
            if (auctionWatches == null) {
                auctionWatches = new ArrayList<>();
            }
            auctionWatches.removeIf(Objects::isNull);
            if (bazaarOrders == null) {
                bazaarOrders = new ArrayList<>();
            }
            bazaarOrders.removeIf(Objects::isNull);
            if (bits == null) {
                bits = new BitsStorage();
            }
            if (lastStorage == null) {
                lastStorage = new LastStorage();
            }
            if (arrows == null) {
                arrows = new ArrowsStorage();
            }
            if (arrows.arrowAmount == null) {
                arrows.arrowAmount = new LinkedHashMap<>();
            }
            if (attributeShards == null) {
                attributeShards = new LinkedHashMap<>();
            }
            if (trapperData == null) {
                trapperData = new TrapperData();
            }
            if (trapperData.animalRarities == null) {
                trapperData.animalRarities = new LinkedHashMap<>();
            }
        }
    }

    /**
     * -1 in bits and bitsAvailable marks values never seen; the bits import checks for this.
     */
    public static final class BitsStorage {
        public int bits = -1;
        public int bitsAvailable = -1;
        @Nullable
        public Long boosterCookieExpiryTime = null;
        @Nullable
        public Integer museumMilestone = null;
    }

    public static final class LastStorage {
        /**
         * Stored as the enum constant's name string.
         */
        public String type = "ENDER_CHEST";
        @Nullable
        public Integer page = null;

        /**
         * Falls back to ENDER_CHEST when the stored name is null or names no constant, so a
         * damaged file still yields a usable type.
         */
        public OpenLastStorage.StorageType type() {
            try {
                return OpenLastStorage.StorageType.valueOf(type);
            } catch (IllegalArgumentException | NullPointerException exception) {
                return OpenLastStorage.StorageType.ENDER_CHEST;
            }
        }
    }

    public static final class TrapperData {
        public int questsDone = 0;
        public int peltsGained = 0;
        public int killedAnimals = 0;
        public int selfKillingAnimals = 0;
        public Map<String, Integer> animalRarities = new LinkedHashMap<>();
    }

    public static final class BazaarOrderData {
        public boolean sell;
        public String item = "";
        public String productId = "";
        public int amount;
        public double price;
        public int filled;
        public int claimed;
        public boolean full;
        public long setupTotal;
        public boolean outbidAlerted;
        public int alertedFilled;
        public long alertedAt;

        /**
         * Clamped at zero: filled 3 with claimed 5 gives 0, not -2.
         */
        public int claimable() {
            return Math.max(0, filled - claimed);
        }
    }

    public static final class AuctionWatchData {
        public String apiId = "";
        public String item = "";
        public double price;
        public double unitPrice;
        public long listedAt;
        public boolean alerted;
    }

    public static final class ArrowsStorage {
        @Nullable
        public String currentArrow = null;
        public Map<String, Integer> arrowAmount = new LinkedHashMap<>();
    }

    public static final class AttributeShardData {
        public int amountSyphoned = 0;
        public int amountInBox = 0;
        public boolean enabled = true;

        /**
         * Returns an independent instance, so changing the copy leaves this one unchanged.
         */
        public AttributeShardData copy() {
            AttributeShardData copy = new AttributeShardData();
            copy.amountSyphoned = amountSyphoned;
            copy.amountInBox = amountInBox;
            copy.enabled = enabled;
            return copy;
        }

        /**
         * Value equality over the three fields; hashCode uses the same fields, so equal shards
         * hash equally in maps and sets.
         */
        @Override
        public boolean equals(Object object) {
            return object instanceof AttributeShardData other
                    && amountSyphoned == other.amountSyphoned
                    && amountInBox == other.amountInBox
                    && enabled == other.enabled;
        }

        @Override
        public int hashCode() {
            return Objects.hash(amountSyphoned, amountInBox, enabled);
        }
    }
}
