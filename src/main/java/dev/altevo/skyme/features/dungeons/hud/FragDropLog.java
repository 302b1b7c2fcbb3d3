/*
 * Tracks loot for each frag run. onRunStart opens a Run window, onGained and onChat add drops to
 * it, and onRunEnd folds it into the persisted Data history and updates the dry and drop streak
 * counters. The history is read lazily from a JSON file on first use and written back after each
 * finished run. The Hud draws the rows built by lines(), sizes itself from them, and by default
 * places itself under the element with id "dungeon_frag_runs". Gains and chat that arrive while no
 * window is open are ignored, so onRunStart must come first.
 */
package dev.altevo.skyme.features.dungeons.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * Frag Run loot tracking: giant fragments and rare-drop chat observed in the run
 * window. Keeps the last 200 runs, reports dry streaks and shows the latest 5.
 */
public final class FragDropLog {
    public static final String HUD_ID = "dungeon_frag_drops";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Not final so resetForTesting can point it at a temporary file.
     */
    static Path file = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("frag_drop_log.json");
    /**
     * Caps only the stored list; totalRuns keeps counting past it, so row numbers keep rising
     * after old runs are trimmed.
     */
    private static final int KEEP_RUNS = 200;
    private static final int SHOWN_RUNS = 5;

    /** Giant fragment item IDs → display names. */
    static final Map<String, String> FRAGMENT_NAMES = Map.of(
            "GIANT_FRAGMENT_LASER", "L.A.S.R.'s Eye",
            "GIANT_FRAGMENT_BIGFOOT", "Bigfoot's Lasso",
            "GIANT_FRAGMENT_DIAMOND", "Diamante's Handle",
            "GIANT_FRAGMENT_BOULDER", "Jolly Pink Rock");

    /** Rare-drop chat broadcasts; the "item" group is the dropped item's name. */
    static final Pattern RARE_DROP = Pattern.compile(
            "^(?:RARE|VERY RARE|CRAZY RARE|INSANE|PET|PRAY TO RNGESUS|RNGESUS INCARNATE) DROP! (?:\\(\\d+x\\) )?(?<item>.+?)(?: \\(\\+\\d+% ✯ Magic Find\\))?$");

    /**
     * time is stored with the run but never shown. The LinkedHashMap keeps drops in arrival order,
     * which is the order the HUD lists them in.
     */
    static final class Run {
        long time;
        /** Drop label → count. Fragments by display name, the rest by chat item name. */
        final Map<String, Integer> drops = new LinkedHashMap<>();
    }

    /**
     * Gson serialises this class field by field, so the field names are the JSON keys; renaming
     * one stops existing files from loading that value.
     */
    static final class Data {
        List<Run> runs = new ArrayList<>();
        int totalRuns;
        /** Consecutive dropless runs since the last drop. */
        int runsSinceDrop;
        /** Consecutive runs that dropped; resets on a dry run. */
        int dropStreak;
        int bestDropStreak;
        /**
         * The largest runsSinceDrop ever reached; it only changes on a dry run.
         */
        int longestDry;
    }

    private static Data data = new Data();
    /**
     * Never persisted, so a window still open when the client exits is lost.
     */
    private static @Nullable Run current;
    private static boolean loaded = false;

    private FragDropLog() {}

    public static void init() {
        load();
        HudManager.register(new Hud());
    }

    private static boolean enabled() {
        return DungeonsUtil.config().fragDropLog;
    }

    /** Opens a new run window, replacing any window still open. */
    static void onRunStart(long time) {
        // While the feature is disabled no window opens, so later gains and chat are dropped.
        if (!enabled()) {
            return;
        }
        Run run = new Run();
        run.time = time;
        // An earlier open window is discarded here without being counted as a run.
        current = run;
    }

    /** A gained fragment, merged into the open window. */
    static void onGained(String fragment, int amount) {
        Run run = current;
        if (run == null) {
            return;
        }
        // Unknown IDs are kept under their raw ID. For example, onGained("GIANT_FRAGMENT_BOULDER",
        // 2) called twice leaves "Jolly Pink Rock" → 4.
        run.drops.merge(FRAGMENT_NAMES.getOrDefault(fragment, fragment), amount, Integer::sum);
    }

    static void onChat(String content) {
        Run run = current;
        if (run == null) {
            return;
        }
        Matcher matcher = RARE_DROP.matcher(content);
        // matches() needs the whole line to fit. "RARE DROP! (2x) Foo (+120% ✯ Magic Find)" yields
        // item "Foo", because the lazy group lets the optional suffix be stripped. Each matching
        // line adds 1, whatever the (Nx) prefix says.
        if (matcher.matches()) {
            run.drops.merge(matcher.group("item"), 1, Integer::sum);
        }
    }

    /** Closes the window, folds it into the history and persists it. */
    static void onRunEnd() {
        Run run = current;
        // Cleared before the null check, so a second onRunEnd call does nothing.
        current = null;
        if (run == null) {
            return;
        }
        // Loads first so that a saved history that was never read is not overwritten by the empty
        // default.
        load();
        // Newest first; lines() relies on index 0 being the latest run.
        data.runs.addFirst(run);
        while (data.runs.size() > KEEP_RUNS) {
            data.runs.removeLast();
        }
        data.totalRuns++;
        // Any drop label, fragment or chat item, makes the run count as a drop. Example: with
        // runsSinceDrop 2 and longestDry 2, a dry run gives 3 and 3, and dropStreak goes back to
        // 0.
        if (run.drops.isEmpty()) {
            data.runsSinceDrop++;
            data.dropStreak = 0;
            data.longestDry = Math.max(data.longestDry, data.runsSinceDrop);
        } else {
            data.runsSinceDrop = 0;
            data.dropStreak++;
            data.bestDropStreak = Math.max(data.bestDropStreak, data.dropStreak);
        }
        save();
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried and data keeps its
        // defaults.
        loaded = true;
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Data read = GSON.fromJson(reader, Data.class);
            if (read != null) {
                // A file holding an explicit null for runs would otherwise leave later code with a
                // null list.
                if (read.runs == null) {
                    read.runs = new ArrayList<>();
                }
                // Drops entries that lines() and onRunEnd could not handle, because they call
                // drops methods and read list entries without checks.
                read.runs.removeIf(run -> run == null || run.drops == null);
                data = read;
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", file, e);
        }
    }

    private static void save() {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save {}", file, e);
        }
    }

    /** The HUD's text rows; sample rows when previewing. */
    static List<String> lines(boolean preview) {
        if (preview) {
            return List.of(
                    "§7Since last drop: §f3 runs",
                    "§7Drop streak: §a0 §8(best §a4§8)",
                    "§7Longest dry: §c11 runs",
                    "§7#42 —",
                    "§7#41 —",
                    "§7#40 —",
                    "§7#39 §dJolly Pink Rock",
                    "§7#38 §dL.A.S.R.'s Eye§7, §6Necron's Handle");
        }
        load();
        List<String> lines = new ArrayList<>();
        // Uses the singular only for exactly 1, so 0 reads "0 runs".
        lines.add("§7Since last drop: §f" + data.runsSinceDrop + (data.runsSinceDrop == 1 ? " run" : " runs"));
        lines.add("§7Drop streak: §a" + data.dropStreak + " §8(best §a" + data.bestDropStreak + "§8)");
        lines.add("§7Longest dry: §c" + data.longestDry + (data.longestDry == 1 ? " run" : " runs"));
        for (int i = 0; i < Math.min(SHOWN_RUNS, data.runs.size()); i++) {
            Run run = data.runs.get(i);
            StringBuilder row = new StringBuilder("§7#");
            // Numbers count down from totalRuns. With 42 runs recorded the rows read #42 to #38,
            // even once older runs have been trimmed.
            row.append(data.totalRuns - i).append(" ");
            if (run.drops.isEmpty()) {
                row.append("—");
            } else {
                boolean first = true;
                for (var drop : run.drops.entrySet()) {
                    if (!first) {
                        row.append("§7, ");
                    }
                    first = false;
                    // Fragments are purple; other drops are gold.
                    row.append(FRAGMENT_NAMES.containsValue(drop.getKey()) ? "§d" : "§6").append(drop.getKey());
                    if (drop.getValue() > 1) {
                        row.append(" §7x").append(drop.getValue());
                    }
                }
            }
            lines.add(row.toString());
        }
        return lines;
    }

    static final class Hud extends HudElement {
        private static final int PADDING = 4;
        private static final int LINE = 10;

        Hud() {
            super(HUD_ID, Component.translatable("skyme.hud.fragDrops"));
        }

        @Override
        public boolean isEnabled() {
            return enabled();
        }

        @Override
        public boolean shouldRender() {
            // Shown only with SkyBlock features active and inside a dungeon or the dungeon hub.
            if (!SkyblockState.skyblockFeaturesActive()
                    || !(ShDungeonApi.inDungeon() || ShDungeonApi.inDungeonHub())) {
                return false;
            }
            load();
            // Only shown once a run has been tracked or one is open.
            return data.totalRuns > 0 || current != null;
        }

        private static Component title() {
            return Component.literal("Frag Drops").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
        }

        @Override
        public int width(boolean preview) {
            int width = CLIENT.font.width(title());
            for (String line : lines(preview)) {
                width = Math.max(width, CLIENT.font.width(line));
            }
            // Content is capped at 240 px plus padding on both sides; render truncates any row
            // that is longer.
            return Math.min(width, 240) + PADDING * 2;
        }

        @Override
        public int height(boolean preview) {
            // One extra row for the title.
            return (lines(preview).size() + 1) * LINE + PADDING * 2;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
            int width = width(preview);
            int height = height(preview);
            graphics.fill(0, 0, width, height, 0xBF000000);
            graphics.outline(0, 0, width, height, ARGB.opaque(0xFF55FF));

            graphics.centeredText(CLIENT.font, title(), width / 2, PADDING, 0xFFFFFFFF);
            int y = PADDING + LINE;
            for (String line : lines(preview)) {
                // A long item name must not spill past the box.
                String fitted = CLIENT.font.width(line) > width - PADDING * 2
                        ? CLIENT.font.plainSubstrByWidth(line, width - PADDING * 2 - 6) + "…"
                        : line;
                graphics.text(CLIENT.font, Component.literal(fitted), PADDING, y, 0xFFFFFFFF);
                y += LINE;
            }
        }

        /**
         * Returns null when no element with that id is registered, which sends the default
         * position to its own fallback.
         */
        private static HudManager.@Nullable Bounds fragRuns() {
            for (HudElement element : HudManager.elements()) {
                if (element.id.equals("dungeon_frag_runs")) {
                    return HudManager.bounds(element, false);
                }
            }
            return null;
        }

        private boolean fitsBelow(HudManager.Bounds runs, int screenHeight) {
            // The other HUD's bounds are on-screen sizes, so this element's height is scaled by
            // its own stored scale before the two are compared.
            int realHeight = Math.round(height(false) * HudManager.position(this).scale);
            return runs.y() + runs.height() + 4 + realHeight <= screenHeight;
        }

        /** Anchored under the Frag Runs HUD. */
        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            HudManager.Bounds runs = fragRuns();
            if (runs == null || fitsBelow(runs, screenHeight)) {
                // Right-aligned 4 px from the screen edge, matching the Frag Runs column when it
                // stacks below.
                return screenWidth - width - 4;
            }
            // No room below the Frag Runs HUD: sit to its left instead.
            return Math.max(0, runs.x() - width - 4);
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int width) {
            HudManager.Bounds runs = fragRuns();
            if (runs == null) {
                // With no Frag Runs HUD to follow, the element starts 55% of the way down the
                // screen.
                return Math.round(screenHeight * 0.55f);
            }
            // Sits 4 px below the Frag Runs HUD when it fits; otherwise it lines up with that
            // HUD's top, next to the left-hand x that defaultX picks.
            return fitsBelow(runs, screenHeight) ? runs.y() + runs.height() + 4 : runs.y();
        }
    }

    /** Test seam: point at a temp file and wipe all state. */
    public static void resetForTesting(Path filePath) {
        file = filePath;
        data = new Data();
        current = null;
        // Clearing loaded makes the next access read from the new file.
        loaded = false;
    }

    /** Test seam — the recap rows for the current run history. */
    public static List<String> linesForTesting() {
        return lines(false);
    }
}
