/*
 * Counts powder and chest loot while the player is in the mining areas. init routes non-overlay
 * chat to onChat and saves when the client stops. onChat adds powder gains to the session array.
 * During a short window opened by a chest message, it merges the following reward lines into the
 * rewards map. onTabListUpdated fills totals from the tab list separately. The rewards map is read
 * from disk lazily by ensureLoaded, which must run before anything reads or merges it, and save
 * writes it back only after that load.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

/**
 * Powder mining: powder gained this session (from "You received +N Gemstone Powder" and chest
 * rewards) with the totals from the tab list, and the items from treasure chests after a
 * "CHEST LOCKPICKED" (or, when natural chests count, "LOOT CHEST COLLECTED") message, kept in
 * {@code config/skyme/powder_mining_tracker.json}; profit is the rewards at their current prices.
 */
public final class PowderMiningTracker {
    public static final List<String> POWDERS = List.of("Mithril", "Gemstone", "Glacite");
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("powder_mining_tracker.json");
    /**
     * Matches "You received +1,234 Gemstone Powder" as well as "+1,234 Gemstone Powder"; the
     * prefix and the plus sign are optional.
     */
    static final Pattern POWDER_GAIN = Pattern.compile("^(?:You received )?\\+?(?<amount>[\\d,]+) (?<powder>Mithril|Gemstone|Glacite) Powder$");
    /**
     * A reward line such as "Treasurite x12" gives item Treasurite and amount 12; without " x" the
     * amount is taken as 1. The lazy item group leaves the optional count to the suffix.
     */
    static final Pattern REWARD = Pattern.compile("^(?<item>[A-Za-z' -]+?)(?: x(?<amount>[\\d,]+))?$");
    static final Pattern TAB_TOTAL = Pattern.compile("^\\s*(?<powder>Mithril|Gemstone|Glacite)(?: Powder)?: (?<amount>[\\d,]+)$");
    static final long REWARD_WINDOW_MS = 2000;

    /**
     * Both arrays are indexed in POWDERS order.
     */
    private static final long[] session = new long[POWDERS.size()];
    private static final long[] totals = new long[POWDERS.size()];
    private static Map<String, Integer> rewards = new LinkedHashMap<>();
    private static long rewardsUntil = 0;
    /**
     * Set once the file has been read or tried; save skips while it is false, so a never-loaded
     * empty map cannot overwrite the saved rewards.
     */
    private static boolean loaded = false;

    private PowderMiningTracker() {
    }

    static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped.
            if (!overlay) onChat(MiscText.removeColor(message.getString()).strip());
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> save());
    }

    static boolean inMines() {
        String mode = SkyblockState.mode();
        return SkyblockState.skyblockFeaturesActive() && (mode.equals("mining_3") || mode.equals("crystal_hollows") || mode.equals("mineshaft"));
    }

    static void onChat(String text) {
        if (!inMines()) return;
        // && binds tighter than ||, so LOOT CHEST COLLECTED only opens the window when natural
        // chests are counted.
        if (text.equals("CHEST LOCKPICKED") || IslandHuds.config().countNaturalChestsInTracker && text.equals("LOOT CHEST COLLECTED")) {
            // Reward lines arriving in the next 2000 ms are attributed to this chest.
            rewardsUntil = System.currentTimeMillis() + REWARD_WINDOW_MS;
            return;
        }
        Matcher powder = POWDER_GAIN.matcher(text);
        if (powder.matches()) {
            session[POWDERS.indexOf(powder.group("powder"))] += Long.parseLong(powder.group("amount").replace(",", ""));
            return;
        }
        // Outside the window nothing is counted, and blank lines and the REWARDS heading are not
        // items.
        if (System.currentTimeMillis() > rewardsUntil || text.isEmpty() || text.startsWith("REWARDS")) return;
        Matcher reward = REWARD.matcher(text);
        if (!reward.matches()) return;
        int amount = reward.group("amount") == null ? 1 : MiscText.formatInt(reward.group("amount"));
        // Loading before the merge adds new loot to the saved counts; merging first would be lost
        // when the later load replaced the map.
        ensureLoaded();
        rewards.merge(reward.group("item"), amount, Integer::sum);
    }

    /** Reads the totals from the tab list's Powders lines ("Mithril: 123,456"). */
    static void onTabListUpdated() {
        TabWidgets.Widget widget = TabWidgets.get("Powders");
        if (widget == null) return;
        for (Component line : widget.lines()) {
            Matcher matcher = TAB_TOTAL.matcher(MiscText.removeColor(line.getString()));
            // indexOf cannot return -1 here because the pattern accepts only the three POWDERS
            // names; a later line for the same powder overwrites an earlier one.
            if (matcher.matches()) totals[POWDERS.indexOf(matcher.group("powder"))] = Long.parseLong(matcher.group("amount").replace(",", ""));
        }
    }

    public static long sessionPowder(int index) {
        return session[index];
    }

    public static long totalPowder(int index) {
        return totals[index];
    }

    public static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        // With no file, the empty map stays and loaded remains true, so the first save creates the
        // file.
        if (!Files.isRegularFile(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            Map<String, Integer> read = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Integer>>() { }.getType());
            // Gson yields null for an empty file, which keeps the current map.
            if (read != null) rewards = read;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", FILE, e);
        }
    }

    static void save() {
        if (!loaded) return;
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                new Gson().toJson(rewards, writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save {}", FILE, e);
        }
    }

    /** The tracked rewards not hidden by the filter, by name. */
    public static Object2IntMap<Component> getShownRewards() {
        ensureLoaded();
        Object2IntMap<Component> shown = new Object2IntLinkedOpenHashMap<>();
        List<String> filter = IslandHuds.config().powderTrackerFilter;
        rewards.forEach((name, amount) -> {
            // Filter entries must equal the stored item name exactly.
            if (!filter.contains(name)) shown.put(Component.literal(name), (int) amount);
        });
        return shown;
    }

    /** The rewards at their current prices (unpriced items count 0). */
    public static double getProfit() {
        ensureLoaded();
        double profit = 0;
        for (Map.Entry<String, Integer> entry : rewards.entrySet()) {
            String id = CombatUtils.internalNameFromItemName(entry.getKey());
            // Each reward is priced by its internal name; names without one add nothing, and
            // unpriced ones add 0 via orElse(0). E.g. 12 of an item at 500 coins adds 6000.
            if (id != null) profit += PriceService.getItemPrice(id).orElse(0) * entry.getValue();
        }
        return profit;
    }

    public static double profit() {
        return getProfit();
    }
}
