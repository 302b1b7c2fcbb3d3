/*
 * Counts client ticks from DUNGEON_STARTED in runTicks. Each chat line that matches the first
 * not-yet-recorded split stores the current count in CURRENT. DUNGEON_ENDED adds the Total, merges
 * better times into the per-floor bests and stops the count. CURRENT is kept, so the last run
 * stays on screen until the next start. The sync methods hand out and take in the stored bests in
 * milliseconds under d.<floor>.<split> keys.
 */
package dev.altevo.skyme.features.dungeons.hud;

import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Times the parts of a dungeon run from the chat lines that mark them (blood opened and cleared,
 * boss entered, the F7 phases, run end), shows each split beside its personal best, and keeps the
 * bests per floor and profile through {@link DungeonSplitBests}. Split times are client ticks from the
 * run start.
 */
public final class DungeonSplitsHud extends HudElement {
    public static final String HUD_ID = "dungeon_splits";

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final int PADDING = 3;
    /**
     * Boss line prefixes that mark boss entry on any floor; on F7 the entry is Maxor's first line.
     */
    private static final String[] FLOOR_BOSSES = {"Bonzo", "Scarf", "The Professor", "Thorn", "Livid", "Sadan", "Maxor"};
    /** Split name and the start of the chat line that ends it, in run order. */
    private static final String[][] SPLITS = {
            {"Blood Open", "[BOSS] The Watcher: "},
            {"Blood Clear", "[BOSS] The Watcher: You have proven yourself. You may pass."},
            {"Boss Entry", null},
            {"Maxor", "[BOSS] Storm: "},
            {"Storm", "[BOSS] Goldor: Who dares trespass into my domain?"},
            {"Terminals", "The Core entrance is opening!"},
            {"Goldor", "[BOSS] Necron: You went further than any human before, congratulations."},
            {"Necron", "[BOSS] Necron: All this, for nothing..."},
    };

    /**
     * -1 while no run is timed; counting and chat matching happen only when it is 0 or more.
     */
    private static long runTicks = -1;
    /**
     * Maps split name to tick count. Insertion order makes the HUD list splits in the order they
     * happened.
     */
    private static final Map<String, Long> CURRENT = new LinkedHashMap<>();

    private DungeonSplitsHud() {
        super(HUD_ID, Component.translatable("skyme.hud.dungeonSplits"));
    }

    public static void init() {
        DungeonSplitBests.init();
        HudManager.register(new DungeonSplitsHud());
        DungeonEvents.DUNGEON_STARTED.register(() -> {
            CURRENT.clear();
            runTicks = 0;
        });
        DungeonEvents.DUNGEON_ENDED.register(() -> {
            // An end without a recorded start saves nothing.
            if (runTicks < 0) return;
            CURRENT.put("Total", runTicks);
            saveBests();
            runTicks = -1;
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (runTicks >= 0) runTicks++;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay messages are ignored, and matching runs only during a timed run, guarded by
            // DungeonsUtil.safe.
            if (!overlay && runTicks >= 0) DungeonsUtil.safe("dungeon splits", () -> onChat(message.getString().strip()));
        });
    }

    static void onChat(String line) {
        for (String[] split : SPLITS) {
            // Recorded splits are skipped and the first match returns, so one chat line records at
            // most one split. Array order only decides which split a line matches first. If the
            // Blood Clear line is the first Watcher line, it is taken as Blood Open, because that
            // prefix is tested first.
            if (CURRENT.containsKey(split[0])) continue;
            boolean hit = split[1] != null ? line.startsWith(split[1]) : isBossEntry(line);
            if (hit) {
                CURRENT.put(split[0], runTicks);
                return;
            }
        }
    }

    private static boolean isBossEntry(String line) {
        for (String boss : FLOOR_BOSSES) {
            if (line.startsWith("[BOSS] " + boss + ": ")) return true;
        }
        return false;
    }

    private static String floor() {
        return DungeonScore.getCurrentFloor();
    }

    /** Keeps every split of the run that beat (or set) the floor's best. */
    private static void saveBests() {
        // get() returns the live map, so computeIfAbsent adds the floor entry in place; put
        // persists everything only when some split improved.
        Object2ObjectMap<String, Object2LongMap<String>> all = DungeonSplitBests.get();
        Object2LongMap<String> bests = all.computeIfAbsent(floor(), key -> new Object2LongOpenHashMap<>());
        boolean changed = false;
        for (Map.Entry<String, Long> split : CURRENT.entrySet()) {
            // A split is stored when the floor has none yet or when the new count is strictly
            // lower. A tie keeps the old value and does not cause a save.
            if (!bests.containsKey(split.getKey()) || bests.getLong(split.getKey()) > split.getValue()) {
                bests.put(split.getKey(), split.getValue().longValue());
                changed = true;
            }
        }
        if (changed) DungeonSplitBests.put(all);
    }

    private static List<String> lines(boolean preview) {
        List<String> lines = new ArrayList<>();
        if (preview) {
            lines.add("§cBlood Open: §f0:32.50 §7(0:30.10)");
            lines.add("§4Blood Clear: §f1:40.00 §7(1:35.25)");
            return lines;
        }
        // Null for a floor with no bests yet, in which case no best is shown in brackets.
        Object2LongMap<String> bests = DungeonSplitBests.get().get(floor());
        for (Map.Entry<String, Long> split : CURRENT.entrySet()) {
            String best = bests != null && bests.containsKey(split.getKey()) ? " §7(" + format(bests.getLong(split.getKey())) + ")" : "";
            lines.add("§e" + split.getKey() + ": §f" + format(split.getValue()) + best);
        }
        // The running-time line appears only while a run is timed.
        if (runTicks >= 0) lines.add("§7Time: §f" + format(runTicks));
        return lines;
    }

    /** Ticks as m:ss.cc. */
    static String format(long ticks) {
        // One tick is 50 ms: 650 ticks give 32,500 ms and read 0:32.50. Minutes are not capped at
        // 59, and hours are not split out.
        long millis = ticks * 50;
        return String.format(Locale.ROOT, "%d:%02d.%02d", millis / 60000, millis / 1000 % 60, millis / 10 % 100);
    }

    /** Sync keys: "d.<floor>.<split>" for every floor and split. */
    public static List<String> recordKeysForSync() {
        List<String> keys = new ArrayList<>();
        // Floors E, then F1, M1, F2 through M7: 15 floors, each with 8 splits plus Total, for 135
        // keys.
        List<String> floors = new ArrayList<>(List.of("E"));
        for (int i = 1; i <= 7; i++) {
            floors.add("F" + i);
            floors.add("M" + i);
        }
        for (String floorName : floors) {
            for (String[] split : SPLITS) keys.add("d." + floorName + "." + split[0]);
            keys.add("d." + floorName + ".Total");
        }
        return keys;
    }

    /** The given profile's bests in milliseconds, under the sync keys. */
    public static Map<String, Long> recordsForSync(String profile) {
        Map<String, Long> out = new HashMap<>();
        // false is passed so reading never creates a profile; a missing profile gives an empty
        // map.
        JsonObject data = DungeonSplitBests.profile(profile, false);
        if (data == null) return out;
        for (Map.Entry<String, JsonElement> group : data.entrySet()) {
            if (!group.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> split : group.getValue().getAsJsonObject().entrySet()) {
                try {
                    // Stored values are ticks, and multiplying by 50 gives milliseconds. A value
                    // getAsLong can't read, such as a nested object, lands in the catch.
                    out.put("d." + group.getKey() + "." + split.getKey(), split.getValue().getAsLong() * 50);
                } catch (Exception ignored) {
                    // A malformed value is left out.
                }
            }
        }
        return out;
    }

    /** Stores synced bests (milliseconds) for the profile as ticks. */
    public static void mergeRecordsForSync(String profile, Map<String, Long> values) {
        JsonObject data = null;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("d.")) continue;
            // The group is the text between "d." and the next dot, and the split is everything
            // after that dot: "d.F7.Boss Entry" gives group F7 and split Boss Entry.
            int dot = key.indexOf('.', 2);
            if (dot < 0) continue;
            // The profile is fetched, and created if needed, only once a well-formed key is seen.
            // Input without one neither creates data nor saves.
            if (data == null) data = DungeonSplitBests.profile(profile, true);
            if (data == null) return;
            String group = key.substring(2, dot);
            // A missing group, or one holding a non-object, is replaced by an empty object before
            // writing.
            if (!data.has(group) || !data.get(group).isJsonObject()) data.add(group, new JsonObject());
            // Overwrites what is stored without comparing. Milliseconds are divided by 50 with
            // truncation, so 32,525 ms becomes 650 ticks.
            data.getAsJsonObject(group).addProperty(key.substring(dot + 1), entry.getValue() / 50);
        }
        if (data != null) DungeonSplitBests.save();
    }

    @Override
    public boolean isEnabled() {
        return DungeonsUtil.config().dungeonSplits;
    }

    @Override
    public boolean shouldRender() {
        // Stays visible after a run ends, because CURRENT is kept until the next start.
        return DungeonsUtil.isInDungeons() && (runTicks >= 0 || !CURRENT.isEmpty());
    }

    @Override
    public int width(boolean preview) {
        int width = 0;
        for (String line : lines(preview)) width = Math.max(width, CLIENT.font.width(line));
        return width + 2 * PADDING;
    }

    @Override
    public int height(boolean preview) {
        return Math.max(1, lines(preview).size()) * 10 + 2 * PADDING;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        graphics.fill(0, 0, width(preview), height(preview), 0x90000000);
        int y = PADDING;
        for (String line : lines(preview)) {
            graphics.text(CLIENT.font, Component.literal(line), PADDING, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        return 4;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return screenH / 2 + 4;
    }
}
