/*
 * Builds the Records page from a profile member's JSON in one pass of the constructor. Each
 * section collects rows and becomes a Card only if it has any, which Combat always does. Each
 * section also gives its headline row to compactRows and a short text to summary. The Network
 * Level row stays a COOKIE placeholder that the caller swaps through cookieRow once the player
 * endpoint answers. addSynced may be called later, and more than once, to add or replace the card
 * of synced times.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Records page's content: cards of personal bests read from the profile (dungeon floor times,
 * Kuudra runs, combat highs), a row from the player endpoint, and SkyMe's own synced split times.
 */
public final class HomeRecordsData {
    private static final int LABEL = 0xFFE6EAF0;
    private static final int MUTED = 0xFFA3ACB9;
    private static final int VALUE = 0xFFFFC857;
    private static final String[] KUUDRA_KEYS = {"none", "hot", "burning", "fiery", "infernal"};
    private static final String[] KUUDRA_NAMES = {"Basic", "Hot", "Burning", "Fiery", "Infernal"};

    public enum Kind { HEADER, VALUE, COOKIE }

    /** One line of a card; a COOKIE row waits for the player endpoint (see {@link #cookieRow}). */
    public record Row(Kind kind, @Nullable Supplier<ItemStack> icon, String label, String value,
                      int labelColor, int valueColor, List<Component> tooltip) {
        /**
         * Headers carry an empty value, so they read as their label alone.
         */
        public String testText() {
            return value.isEmpty() ? label : label + " " + value;
        }
    }

    public record Card(Supplier<ItemStack> icon, String title, String right, List<Row> rows) {}

    /**
     * This list stays mutable after construction because addSynced removes and appends cards.
     */
    public final List<Card> cards = new ArrayList<>();
    public final List<Row> compactRows = new ArrayList<>();
    public final boolean hasProfileData;
    public final String summary;

    public HomeRecordsData(JsonObject hypixelProfile, JsonObject playerProfile) {
        // True when either section exists, whether or not any record was found in it.
        this.hasProfileData = playerProfile.has("dungeons") || playerProfile.has("player_stats");
        List<String> summaryParts = new ArrayList<>();

        // Dungeons: the fastest S+ clear of each floor, normal and Master Mode.
        List<Row> dungeonRows = new ArrayList<>();
        for (String type : new String[]{"catacombs", "master_catacombs"}) {
            boolean master = type.startsWith("master");
            // A fastest-time map that is missing, not an object, or empty skips the whole group,
            // header included.
            JsonObject fastest = PvJson.get(playerProfile, "dungeons.dungeon_types." + type + ".fastest_time_s_plus")
                    instanceof JsonObject o ? o : null;
            if (fastest == null || fastest.isEmpty()) continue;
            dungeonRows.add(header(master ? "Master Mode S+" : "Catacombs S+"));
            // Copying into a TreeMap lists floors in sorted key-string order instead of JSON
            // order.
            for (String floor : new TreeMap<>(fastest.asMap()).keySet()) {
                long millis = PvJson.getLong(fastest, floor, 0);
                // Missing or zero times are skipped.
                if (millis <= 0) continue;
                // Floor names work like this: master "7" gives "M7", normal "3" gives "F3", and
                // normal "0" gives "Entrance" with no number.
                String name = (master ? "M" : floor.equals("0") ? "Entrance" : "F") + (floor.equals("0") && !master ? "" : floor);
                dungeonRows.add(value(null, name, time(millis)));
            }
        }
        if (!dungeonRows.isEmpty()) {
            cards.add(new Card(() -> new ItemStack(Items.WITHER_SKELETON_SKULL), "Dungeons", "fastest S+", List.copyOf(dungeonRows)));
            // The last row, normally the final floor of the last group, feeds both compactRows and
            // the summary. When both groups exist, that row comes from Master Mode, e.g. "M7 S+
            // 5:12.450".
            Row last = dungeonRows.getLast();
            compactRows.add(last);
            summaryParts.add(last.label() + " S+ " + last.value());
        }

        // Kuudra: runs per tier.
        List<Row> kuudraRows = new ArrayList<>();
        // KUUDRA_KEYS and KUUDRA_NAMES line up by index, with key "none" shown as "Basic". Tiers
        // without runs are left out.
        for (int tier = 0; tier < KUUDRA_KEYS.length; tier++) {
            long runs = PvJson.getLong(playerProfile, "nether_island_player_data.kuudra_completed_tiers." + KUUDRA_KEYS[tier], 0);
            if (runs > 0) kuudraRows.add(value(null, KUUDRA_NAMES[tier], PvKit.full(runs) + " runs"));
        }
        if (!kuudraRows.isEmpty()) {
            cards.add(new Card(() -> new ItemStack(Items.MAGMA_CREAM), "Kuudra", "completions", List.copyOf(kuudraRows)));
            // The last tier with runs, the highest one listed, becomes the compact row and the
            // summary part, e.g. "Infernal" followed by its run count.
            compactRows.add(kuudraRows.getLast());
            summaryParts.add(kuudraRows.getLast().label() + " " + kuudraRows.getLast().value());
        }

        // Combat highs and totals.
        List<Row> combatRows = new ArrayList<>();
        // Each combat stat is added only when positive, in this fixed order.
        double crit = PvJson.getDouble(playerProfile, "player_stats.highest_critical_damage", 0);
        if (crit > 0) combatRows.add(value(() -> new ItemStack(Items.DIAMOND_SWORD), "Highest crit", PvKit.compact(crit)));
        double damage = PvJson.getDouble(playerProfile, "player_stats.highest_damage", 0);
        if (damage > 0) combatRows.add(value(() -> new ItemStack(Items.IRON_SWORD), "Highest hit", PvKit.compact(damage)));
        long kills = PvJson.getLong(playerProfile, "player_stats.kills.total", 0);
        if (kills > 0) combatRows.add(value(() -> new ItemStack(Items.BONE), "Kills", PvKit.full(kills)));
        long deaths = PvJson.getLong(playerProfile, "player_stats.deaths.total", 0);
        if (deaths > 0) combatRows.add(value(() -> new ItemStack(Items.SKELETON_SKULL), "Deaths", PvKit.full(deaths)));
        // This row is always added, so the Combat card exists even with no positive stat. Its "…"
        // value stays until cookieRow replaces it.
        combatRows.add(new Row(Kind.COOKIE, () -> new ItemStack(Items.COOKIE), "Network Level", "…", LABEL, MUTED, List.of()));
        cards.add(new Card(() -> new ItemStack(Items.GOLDEN_SWORD), "Combat", "", List.copyOf(combatRows)));
        // The crit row is added first, so getFirst() is the crit row exactly when crit > 0.
        if (crit > 0) compactRows.add(combatRows.getFirst());

        // Empty when neither dungeons nor Kuudra produced rows.
        this.summary = String.join(" · ", summaryParts);
    }

    /** Adds SkyMe's synced records (split times by key, limbo in seconds) as their own card. */
    public void addSynced(Map<String, Long> times) {
        // Removes an earlier synced card first, so a second call replaces it and an empty map only
        // removes it.
        cards.removeIf(card -> card.title().equals("SkyMe records"));
        if (times.isEmpty()) return;
        List<Row> rows = new ArrayList<>();
        String group = null;
        // Sorting puts keys with the same prefix next to each other, so each prefix gets one
        // header, emitted when the prefix changes.
        for (Map.Entry<String, Long> entry : new TreeMap<>(times).entrySet()) {
            String key = entry.getKey();
            // The prefix is the text before the first dot, or the whole key when there is no dot.
            String prefix = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            if (!prefix.equals(group)) {
                group = prefix;
                rows.add(header(switch (prefix) {
                    case "d" -> "Dungeon splits";
                    case "s" -> "Slayer bosses";
                    case "k" -> "Kuudra splits";
                    case "t" -> "Terminals";
                    default -> "Other";
                }));
            }
            // For example, "d.boss.kill" gets prefix "d" (Dungeon splits) and label "boss kill".
            // The key "limbo" has no dot, so it lands under "Other" and shows as whole seconds.
            // Every other value is read as milliseconds.
            String label = key.contains(".") ? key.substring(key.indexOf('.') + 1).replace('.', ' ') : key;
            rows.add(value(null, label, key.equals("limbo") ? PvKit.full(entry.getValue()) + " s" : time(entry.getValue())));
        }
        cards.add(new Card(() -> new ItemStack(Items.CLOCK), "SkyMe records", "synced", List.copyOf(rows)));
    }

    /** A COOKIE row once the player endpoint answered: the network level, or why it's missing. */
    public static Row cookieRow(Row row, @Nullable JsonObject playerResponse, @Nullable String playerError, boolean loaded) {
        // An error wins even when a response is present, and the value shows "?".
        if (playerError != null) {
            return new Row(row.kind(), row.icon(), row.label(), "?", row.labelColor(), MUTED,
                    List.of(Component.literal(playerError).withStyle(ChatFormatting.GRAY)));
        }
        // Until the answer is loaded, the placeholder row comes back unchanged.
        if (!loaded || playerResponse == null) return row;
        // A missing networkExp reads as -1, so any negative value means absent.
        double exp = PvJson.getDouble(playerResponse, "player.networkExp", -1);
        if (exp < 0) {
            return new Row(row.kind(), row.icon(), row.label(), "–", row.labelColor(), MUTED,
                    List.of(Component.literal("Not in the player data").withStyle(ChatFormatting.GRAY)));
        }
        // Hypixel's network level curve: level = (sqrt(2 * exp + 30625) / 50) - 2.5, starting at 1.
        double level = Math.sqrt(2 * exp + 30625) / 50 - 2.5;
        // For example, exp 0 gives sqrt(30625) = 175, and 175 / 50 - 2.5 = 1.00. Exp 10000 gives
        // sqrt(50625) = 225, which is 2.00. Locale.US keeps the decimal point a dot.
        return new Row(row.kind(), row.icon(), row.label(), String.format(Locale.US, "%.2f", level), row.labelColor(), VALUE,
                List.of(Component.literal(PvKit.full(exp) + " network XP").withStyle(ChatFormatting.GRAY)));
    }

    private static Row header(String label) {
        return new Row(Kind.HEADER, null, label, "", MUTED, MUTED, List.of());
    }

    private static Row value(@Nullable Supplier<ItemStack> icon, String label, String value) {
        return new Row(Kind.VALUE, icon, label, value, LABEL, VALUE, List.of());
    }

    /** 312450 ms gives "5:12.450". */
    private static String time(long millis) {
        // Minutes never roll into hours, so 3,725,000 ms gives "62:05.000", and 65,005 ms gives
        // "1:05.005".
        return String.format(Locale.US, "%d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000);
    }
}
