package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jspecify.annotations.Nullable;

/**
 * Dungeon and Kuudra run state: the floor and tier come from the scoreboard, start and completion
 * from chat.
 */
public final class ShDungeonApi {

    private static final Pattern FLOOR = Pattern.compile(" [⏣\ue067] The Catacombs \\((?<floor>.*)\\)");
    static final Pattern DUNGEON_COMPLETE =
            Pattern.compile("\\s+(?:Master Mode )?The Catacombs - (?:Floor [IV]{1,3}|Entrance)");
    private static final Pattern MORT_START =
            Pattern.compile("\\[NPC] Mort: Here, I found this map when I first entered the dungeon\\.");
    private static final Pattern KUUDRA_TIER = Pattern.compile(" ⏣ Kuudra's Hollow \\(T(?<tier>\\d+)\\)");
    /**
     * Requires one colour code at the start, then optional whitespace and further codes before the
     * text.
     */
    private static final Pattern KUUDRA_COMPLETE = Pattern.compile("§.\\s*(?:§.)*KUUDRA DOWN!");
    static final Pattern DUNGEON_PUZZLE = Pattern.compile("\\s*(?:Puzzles: \\((?<amount>\\d+)\\))");

    private static final List<String> KUUDRA_TIERS = List.of("basic", "hot", "burning", "fiery", "infernal");

    private static final List<Consumer<String>> START = new ArrayList<>();
    private static final List<Consumer<String>> COMPLETE = new ArrayList<>();
    private static final List<IntConsumer> KUUDRA_COMPLETE_LISTENERS = new ArrayList<>();

    private static @Nullable String dungeonFloor = null;
    /** Test injection for the tab list; null means the live tab list. */
    private static @Nullable List<String> tabLinesForTesting = null;
    private static @Nullable Integer kuudraTier = null;
    private static boolean initialized = false;

    private ShDungeonApi() {}

    public static void init() {
        // Guards against registering the tick, world and chat listeners twice.
        if (initialized) return;
        initialized = true;

        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            // Cleared on world change so a floor or tier from the previous world cannot fire
            // callbacks in the next.
            dungeonFloor = null;
            kuudraTier = null;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                readScoreboard();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] SkyHanni dungeon state failed", e);
            }
        });

        ShChatEvents.onAllow(ShDungeonApi::onChat);
    }

    public static void onDungeonStart(Consumer<String> callback) {
        START.add(callback);
    }

    public static void onDungeonComplete(Consumer<String> callback) {
        COMPLETE.add(callback);
    }

    /** Listeners receive the Kuudra tier read from the scoreboard. */
    public static void onKuudraComplete(IntConsumer callback) {
        KUUDRA_COMPLETE_LISTENERS.add(callback);
    }

    public static boolean inDungeon() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isInDungeon();
    }

    public static boolean inDungeonHub() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("dungeon_hub");
    }

    /** The floor read from the scoreboard; null until one is seen in the current world. */
    public static @Nullable String dungeonFloor() {
        return dungeonFloor;
    }

    /** Index of the tier name, 0 for "basic" up to 4 for "infernal"; -1 if unknown. */
    public static int kuudraRunTierNumber(@Nullable String runTier) {
        // Matches the lowercase names exactly. For example, "hot" gives 1 but "Hot" gives -1.
        return KUUDRA_TIERS.indexOf(runTier);
    }

    private static void readScoreboard() {
        if (!SkyblockState.isOnSkyblock()) return;

        for (String line : SkyblockState.scoreboard()) {
            // The line is stripped and then given one leading space, so the pattern's leading
            // space matches however the scoreboard line is indented.
            Matcher floorMatcher = FLOOR.matcher(" " + line.strip());
            // The floor follows any change on the scoreboard. The Kuudra tier below is kept from
            // its first match until the world changes.
            if (floorMatcher.matches() && !floorMatcher.group("floor").equals(dungeonFloor)) {
                dungeonFloor = floorMatcher.group("floor");
            }

            if (kuudraTier == null) {
                Matcher tierMatcher = KUUDRA_TIER.matcher(" " + line.strip());
                if (tierMatcher.matches()) kuudraTier = Integer.parseInt(tierMatcher.group("tier"));
            }
        }
    }

    /**
     * Kuudra completion is matched on the formatted message; dungeon start and completion on the
     * colour-stripped message, and only once a floor is known.
     */
    private static void onChat(ShChatEvents.AllowEvent event) {
        // Local copies keep one chat message working against a single value of each field.
        Integer tier = kuudraTier;
        // A Kuudra completion is ignored until a tier has been read in this world.
        if (tier != null && KUUDRA_COMPLETE.matcher(event.message).matches()) {
            for (IntConsumer callback : KUUDRA_COMPLETE_LISTENERS) callback.accept(tier);
        }

        String floor = dungeonFloor;
        // Before the scoreboard shows a floor, start and completion messages are dropped.
        if (floor == null) return;
        if (MORT_START.matcher(event.cleanMessage).matches()) {
            for (Consumer<String> callback : START) callback.accept(floor);
        }
        if (DUNGEON_COMPLETE.matcher(event.cleanMessage).matches()) {
            for (Consumer<String> callback : COMPLETE) callback.accept(floor);
        }
    }

    /**
     * Colour code for a dungeon class level, in steps of five levels.
     */
    public static String classLevelColor(int level) {
        // Each threshold is the lower bound of its step. For example, level 37 gives "§d" and
        // level 4 gives "§7".
        if (level >= 50) return "§c§l";
        if (level >= 45) return "§c";
        if (level >= 40) return "§6";
        if (level >= 35) return "§d";
        if (level >= 30) return "§9";
        if (level >= 25) return "§b";
        if (level >= 20) return "§2";
        if (level >= 15) return "§a";
        if (level >= 10) return "§e";
        if (level >= 5) return "§f";
        return "§7";
    }

    /** The plain lines of the current tab list, or the test injection when set. */
    public static List<String> tabLines() {
        // The injected list itself is returned, not a copy.
        if (tabLinesForTesting != null) return tabLinesForTesting;
        List<String> lines = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Without a connection the result is an empty list.
        if (minecraft.getConnection() == null) return lines;
        for (PlayerInfo entry : minecraft.getConnection().getListedOnlinePlayers()) {
            String line = TabListText.plain(entry);
            // Entries with no plain text are left out rather than added as blank lines.
            if (line == null) continue;
            lines.add(line);
        }
        return lines;
    }

    /** Replaces {@link #tabLines()}'s source; null restores reading the live tab list. */
    public static void setTabLinesForTesting(@Nullable List<String> lines) {
        tabLinesForTesting = lines;
    }

    /** Test injection for the run-state fields that are otherwise read from the scoreboard. */
    public static void setFloorForTesting(@Nullable String floor, @Nullable Integer tier) {
        dungeonFloor = floor;
        kuudraTier = tier;
    }
}
