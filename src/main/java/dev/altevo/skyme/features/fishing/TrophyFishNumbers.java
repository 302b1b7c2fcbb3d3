package dev.altevo.skyme.features.fishing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Adds catch numbers to the trophy fish chat message on the Crimson Isle.
 *
 * <p>Every catch is counted per fish and per rarity, and the message is rewritten to read
 * <code>TROPHY FISH! You caught your 25th Steamy Flyfish DIAMOND! (64th)</code>,
 * where <code>64th</code> is the total number of catches of that fish over all rarities.
 *
 * <p>The counts are also taken from the Odger trophy fish menu: one lore line per rarity of each fish,
 * reading <code>BRONZE ✔ (25,000)</code> if the fish was caught at that rarity or
 * <code>BRONZE ✖</code> if not.
 *
 * <p>Counted per player and profile, saved to <code>config/skyme/trophy_fish_counts.json</code>.
 */
public final class TrophyFishNumbers {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Where the counts live. Can be pointed somewhere else by the game tests. */
    private static Path file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("trophy_fish_counts.json");

    private TrophyFishNumbers() {}

    /** A lore line on an Odger page, e.g <code>BRONZE ✔ (25,000)</code> or <code>DIAMOND ✖</code>. */
    private static final Pattern ODGER_RANK = Pattern.compile("(?: +)?(?<rarity>.*) ✔ \\((?<amount>.*)\\)");
    private static final Pattern ODGER_RANK_EMPTY = Pattern.compile("(?: +)?(?<rarity>.*) ✖");

    /** profile -> fish internal name -> rarity -> times caught. */
    private static Map<String, Map<String, Map<String, Integer>>> counts = new LinkedHashMap<>();

    /**
     * loaded means the file has been read once. dirty means counts changed since the last save.
     */
    private static boolean loaded = false;
    private static boolean dirty = false;

    /** Set by the game tests to use a fixed profile key. */
    private static @Nullable String profileForTesting = null;

    /** Hooks the chat message and the Odger page, and saves on disconnect and shutdown. */
    public static void init() {
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            // Action bar messages pass through unchanged.
            if (overlay) return message;
            // Any failure is logged and the original is returned, so the chat message is never
            // lost.
            try {
                Component rewritten = onChat(message);
                return rewritten != null ? rewritten : message;
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Trophy fish numbers failed", e);
                return message;
            }
        });
        MiscInventory.onFullyOpened(inventory -> onInventory(inventory.title, inventory.items()));
        // Saving is gated by dirty, so when both hooks fire the second one writes nothing unless
        // counts changed in between.
        ClientPlayConnectionEvents.DISCONNECT.register((a, b) -> save());
        ClientLifecycleEvents.CLIENT_STOPPING.register((a) -> save());
    }

    private static boolean enabled() {
        return SkyMeConfigManager.get().fishing.trophyFishNumbers;
    }

    /**
     * Rewrites the trophy fish chat message, see {@link #rewrite(String)}.
     *
     * @param component the incoming chat message
     * @return the rewritten message, or {@code null} if it is none of ours
     */
    static @Nullable Component onChat(Component component) {
        // null tells the caller to keep the original message.
        if (!enabled() || !SkyblockState.skyblockFeaturesActive() || !SkyblockState.mode().equals("crimson_isle")) return null;

        String message = MiscText.chatMessage(component);
        Matcher matcher = CrimsonIsleReputationHelper.TROPHY_FISH_PATTERN.matcher(message);
        return !matcher.matches() ? null : rewrite(message);
    }

    /**
     * Rewrites the trophy fish chat message and counts the catch.
     *
     * @param content the text of the chat message
     * @return the rewritten message, or {@code null} if it is none of ours
     */
    static @Nullable Component rewrite(String content) {
        // Matched again because the tests call this directly, without going through onChat.
        Matcher matcher = CrimsonIsleReputationHelper.TROPHY_FISH_PATTERN.matcher(content);
        if (!matcher.matches()) return null;

        String fish = matcher.group("displayName");
        String displayRarity = matcher.group("displayRarity");
        /* the rarity is matched with the colour codes removed */
        TrophyFishData.TrophyRarity rarity = TrophyFishData.TrophyRarity.getByName(MiscText.removeColor(displayRarity));
        if (rarity == null) return null;

        /* '§k' can appear in the name, so it is dropped to avoid duplicate entries */
        String name = TrophyFishData.internalName(fish.replace("§k", ""));
        Map<String, Integer> fishRarities = profile().computeIfAbsent(name, ignored -> new LinkedHashMap<>());
        // merge returns the new count, which is 1 for a first catch, so a fish seen 24 times at
        // this rarity now reads 25.
        int catches = fishRarities.merge(rarity.name(), 1, Integer::sum);
        dirty = true;

        /* total catches of this fish over all rarities */
        int fishesCaught = 0;
        // Runs after the merge, so the total includes this catch: BRONZE 30, SILVER 9, GOLD 0 and
        // DIAMOND 25 give 64.
        for (int c : fishRarities.values()) fishesCaught += c;

        // displayRarity keeps its colour codes, so the rarity shows in its own colour.
        return Component.literal("§6\ue02a §6§lTROPHY FISH!§r §fYou caught your " + catches + ordinal(catches)
                + " " + fish + " " + displayRarity + "§r§f! §7(" + fishesCaught + ordinal(fishesCaught) + ")");
    }

    /**
     * Reads the counts from the Odger trophy fish page.
     *
     * <p>One lore line per rarity of each fish, either <code>BRONZE ✖</code> for nothing caught,
     * or <code>BRONZE ✔ (25,000)</code> with the count in the parentheses. Lines with an unreadable
     * count or an unknown rarity are skipped.
     */
    static void onInventory(String title, Map<Integer, ItemStack> items) {
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!TrophyFishData.ODGER_INVENTORY.matcher(title).matches()) return;

        Map<String, Map<String, Integer>> countsInProfile = profile();
        // Items with no matching lore line add nothing, not even an empty fish entry.
        for (ItemStack item : items.values()) {
            String fish = TrophyFishData.internalName(MiscItems.cleanName(item));
            for (String line : MiscItems.cleanLore(item)) {
                int amount;
                String rarityName;
                Matcher match = ODGER_RANK.matcher(line);
                if (match.matches()) {
                    rarityName = match.group("rarity");
                    try {
                        // Commas are stripped, so "25,000" becomes 25000. Anything that does not
                        // parse or does not fit in an int skips the line.
                        amount = Integer.parseInt(match.group("amount").replace(",", "").trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else {
                    // Tried only after ODGER_RANK fails. A ✖ line stores 0 and wipes any earlier
                    // count for that rarity.
                    match = ODGER_RANK_EMPTY.matcher(line);
                    if (!match.matches()) continue;
                    rarityName = match.group("rarity");
                    amount = 0;
                }

                // Only known rarities are kept. trim drops whitespace left around the captured
                // rarity.
                TrophyFishData.TrophyRarity rarity = TrophyFishData.TrophyRarity.getByName(rarityName.trim());
                if (rarity == null) continue;
                // put replaces the stored count, so the Odger page overrides whatever chat
                // counting gave. The keys are the enum names, the same ones rewrite uses.
                countsInProfile.computeIfAbsent(fish, ignored -> new LinkedHashMap<>()).put(rarity.name(), amount);
                dirty = true;
            }
        }
    }

    /** English ordinal suffix; eleven to thirteen take "th". */
    static String ordinal(int number) {
        // Checked first so 11, 12, 13, 111 and 112 get "th", while 21, 22 and 23 still get "st",
        // "nd" and "rd".
        if (number % 100 >= 11 && number % 100 <= 13) return "th";
        return switch (number % 10) {
            case 1 -> "st";
            case 2 -> "nd";
            case 3 -> "rd";
            default -> "th";
        };
    }

    /** The counts for the current player and profile. */
    private static Map<String, Map<String, Integer>> profile() {
        // Must run before counts is used, since load replaces the whole map.
        load();

        String key = profileForTesting;
        if (key == null) {
            Minecraft mc = Minecraft.getInstance();
            String user = mc.player != null ? mc.player.getUUID().toString() : "unknown";
            String profile = MiscProfileStorage.profileName();
            // The key is player UUID, a slash and profile name. The profile name is lower-cased so
            // case differences share one entry, and a missing player or profile name becomes
            // "unknown".
            key = user + "/" + (profile.isEmpty() ? "unknown" : profile.toLowerCase(Locale.ROOT));
        }
        return counts.computeIfAbsent(key, ignored -> new LinkedHashMap<>());
    }

    private static void load() {
        if (loaded) return;
        // Set before reading, so a missing or unreadable file is tried only once and the counts
        // stay empty.
        loaded = true;
        if (!Files.isRegularFile(file)) return;

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Map<String, Map<String, Integer>>> read = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Map<String, Integer>>>>() {}.getType());
            // An empty file gives null from Gson and keeps the empty map.
            if (read != null) counts = new LinkedHashMap<>(read);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the trophy fish counts", e);
        }
    }

    static void save() {
        if (!dirty) return;
        // Cleared before writing, so a failed write is not retried until the counts change again.
        dirty = false;
        try {
            Files.createDirectories(file.getParent());
            // newBufferedWriter truncates an existing file, so every save rewrites the whole map.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(counts, writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save the trophy fish counts", e);
        }
    }

    /* ------------------------------------------------- game tests ------------------------------------------------- */

    /**
     * Sets the profile key and the counts file, for the game tests only. The counts are cleared and read again.
     *
     * @param profile the profile key to use, {@code null} to read it from the game again
     * @param target  the file to store the counts in, {@code null} for the default file
     */
    public static void setProfileForTesting(@Nullable String profile, @Nullable Path target) {
        profileForTesting = profile;
        if (target != null) {
            file = target;
            // Both branches drop the counts and clear loaded, so the next profile() reads from the
            // chosen file.
            loaded = false;
            counts = new LinkedHashMap<>();
        } else {
            file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("trophy_fish_counts.json");
            loaded = false;
            counts = new LinkedHashMap<>();
        }
    }

    /** The rewrite of a chat message, see {@link #rewrite(String)}, for the game tests only. */
    public static @Nullable Component rewriteForTesting(String content) {
        return rewrite(content);
    }

    /** Goes through an Odger page, see {@link #onInventory(String, Map)}, for the game tests only. */
    public static void odgerForTesting(Map<Integer, ItemStack> items) {
        // The title must match ODGER_INVENTORY for the page to be read.
        onInventory("Trophy Fish", items);
    }

    /** Writes the counts right away, for the game tests only. */
    public static void saveForTesting() {
        // Forces a write even when nothing changed.
        dirty = true;
        save();
    }
}
