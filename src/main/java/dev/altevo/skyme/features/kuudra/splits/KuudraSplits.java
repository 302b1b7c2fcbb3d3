package dev.altevo.skyme.features.kuudra.splits;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.kuudra.core.KuudraRunState;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * Kuudra run splits: times each phase of a run from the chat messages that mark it, keeps
 * per-tier personal bests and a run history, and shows a Split / Time / PB / Avg table as
 * a HUD element.
 */
public final class KuudraSplits extends HudElement {
    public static final String HUD_ID = "kuudra_splits";

    /** The kuudra-start message; a run's splits are set up on seeing it. */
    static final String START_MESSAGE = "Starting in 1 second.";

    /**
     * Elle's chat lines, matched whole against the formatting-stripped message; any change in
     * wording from the server stops that split from firing.
     */
    private static final Pattern START = Pattern.compile(
            "^\\[NPC] Elle: Okay adventurers, I will go and fish up Kuudra!$");
    private static final Pattern SUPPLIES_DONE = Pattern.compile(
            "^\\[NPC] Elle: OMG! Great work collecting my supplies!$");
    private static final Pattern BALLISTA = Pattern.compile(
            "^\\[NPC] Elle: Phew! The Ballista is finally ready! It should be strong enough to tank Kuudra's blows now!$");
    /**
     * The lookahead drops Elle's own "eaten" line, so only a player name of 1 to 16 characters can
     * close the Eaten phase.
     */
    private static final Pattern EATEN = Pattern.compile(
            "^(?!Elle has been eaten by Kuudra!$)(.{1,16}) has been eaten by Kuudra!$");
    private static final Pattern POD = Pattern.compile(
            "^(.{1,16}) destroyed one of Kuudra's pods!$");
    private static final Pattern KILLED = Pattern.compile(
            "^\\[NPC] Elle: POW! SURELY THAT'S IT! I don't think he has any more in him!$");
    private static final Pattern END = Pattern.compile(
            "^\\[NPC] Elle: Good job everyone. A hard fought battle come to an end. Let's get out of here before we run into any more trouble!$");

    /** The key the run total is stored (and shown) under. */
    private static final String TOTAL = "Total";

    /**
     * A split is stamped when its regex matches. Its name labels the segment that starts at that
     * message and runs until the next split, so START opens "Supplies". The fields are mutable, so
     * each run needs fresh instances.
     */
    static final class Split {
        final Pattern regex;
        final String name;
        final String color;
        /**
         * 0 means not reached; every "reached" check in this class tests time, not ticks.
         */
        long time; // 0 = not reached yet (system millis)
        long ticks; // tick counter at hit time, 0 = not reached

        Split(Pattern regex, String name, String color) {
            this.regex = regex;
            this.name = name;
            this.color = color;
        }
    }

    /**
     * One displayed row: a split's time and tick-time, with {@code isCurrent} flagging the
     * still-running one (rendered yellow).
     */
    record Row(String name, String color, long time, long tickTime, boolean isCurrent) {}

    /**
     * Always replaced wholesale, never edited in place. An empty list means no run: nothing is
     * matched and the HUD is hidden.
     */
    private static List<Split> splits = List.of();
    /** The current run's tier, fixed at kuudra-start -- all records are per-tier. */
    private static int runTier;

    /**
     * Server ticks counted alongside the millisecond timer. Zeroed at kuudra-start and on
     * world change so it counts this run.
     */
    private static long tickCounter;
    /**
     * Compared by identity each tick to spot a world change.
     */
    private static @Nullable ClientLevel lastLevel;

    private KuudraSplits() {
        super(HUD_ID, Component.translatable("skyme.hud.kuudraSplits"));
    }

    /**
     * Builds new Split objects on every call, so each run starts with all times at zero.
     */
    private static List<Split> t5Splits() {
        return List.of(
                new Split(START, "Supplies", "§2"),
                new Split(SUPPLIES_DONE, "Build", "§b"),
                new Split(BALLISTA, "Eaten", "§d"),
                new Split(EATEN, "Stun", "§c"),
                new Split(POD, "DPS", "§4"),
                new Split(KILLED, "Cleared", "§4"),
                new Split(END, "Total", "§f"));
    }

    /**
     * Tiers 1 to 4 have no Eaten or DPS phases, so their Stun segment runs straight from the
     * Ballista message to the kill.
     */
    private static List<Split> otherSplits() {
        return List.of(
                new Split(START, "Supplies", "§2"),
                new Split(SUPPLIES_DONE, "Build", "§b"),
                new Split(BALLISTA, "Stun", "§c"),
                new Split(KILLED, "Cleared", "§4"),
                new Split(END, "Total", "§f"));
    }

    public static void init() {
        HudManager.register(new KuudraSplits());

        // Only server ticks advance this, so the tick column measures server time rather than wall
        // time.
        DungeonsWorldEvents.SERVER_TICK.register(() -> tickCounter++);

        // Always returns true, so chat is only observed and never hidden. Action-bar text is
        // skipped, and formatting is stripped so the patterns see plain text.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, actionBar) -> {
            if (!actionBar) {
                KuudraUtil.safe("kuudra splits", () ->
                        onChat(ChatFormatting.stripFormatting(message.getString())));
            }
            return true;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A new or null level drops the run and hides the HUD until the next kuudra-start.
            if (client.level != lastLevel) {
                lastLevel = client.level;
                splits = List.of();
                tickCounter = 0;
            }
        });
    }

    static void onChat(@Nullable String plain) {
        if (plain == null) return;
        if (plain.equals(START_MESSAGE)) {
            startRun();
            return;
        }
        onSplitMessage(plain);
    }

    static void startRun() {
        tickCounter = 0;
        // No Kuudra, no splits.
        if (!KuudraUtil.isInKuudra()) {
            splits = List.of();
            return;
        }
        runTier = KuudraRunState.tier();
        // Any tier outside 1 to 5 yields no splits, so that run is not timed.
        splits = switch (runTier) {
            case 5 -> t5Splits();
            case 1, 2, 3, 4 -> otherSplits();
            default -> List.of();
        };
    }

    /** Stamp the matching split and report the segment it closes. */
    private static void onSplitMessage(String plain) {
        Split hit = null;
        for (Split split : splits) {
            if (split.regex.matcher(plain).matches()) {
                hit = split;
                break;
            }
        }
        // Only the first match per split counts. Repeated pod or "eaten" messages, and repeats of
        // any line, never restamp a split.
        if (hit == null || hit.time != 0) return;

        hit.time = clock.getAsLong();
        hit.ticks = tickCounter;
        int index = splits.indexOf(hit);
        if (index == 0) return; // first split is the run start

        Split prev = splits.get(index - 1);
        // Seconds for the segment that just ended, which carries the previous split's name; for
        // example, 1000 ms to 26400 ms gives 25.4.
        float diff = (hit.time - prev.time) / 1000f;
        // The last split closes the run; its segment is reported in finishRun together with the
        // total.
        if (index == splits.size() - 1) {
            finishRun(splits, index, diff);
        } else {
            personalBest(prev.name, prev.color, diff, "§6" + prev.color + prev.name + " §7took §6");
        }
    }

    /**
     * The final split: record the run right away, then report the last segment plus the run
     * total after a short delay.
     */
    private static void finishRun(List<Split> sequence, int runIndex, float diff) {
        // Rows are taken now, so the delayed summary shows the times as they stood at the end, not
        // as they stand after the delay.
        List<Row> all = rows(sequence);
        recordRun(all);
        Scheduler.schedule(() -> KuudraUtil.safe("kuudra splits summary", () -> {
            if (all.isEmpty()) return;
            // runIndex - 1 is the segment that the final message closed.
            Split last = sequence.get(runIndex - 1);
            personalBest(last.name, last.color, diff, "§6" + last.color + last.name + " §7took §6");
            // The last row holds first split to end, i.e. the run total.
            float total = all.getLast().time() / 1000f;
            personalBest(TOTAL, "", total, "§6Total time §7took §6");
            if (!KuudraUtil.config().splitsChat) return;
            for (int i = 0; i < all.size(); i++) {
                Row row = all.get(i);
                // The final row is always labelled Total, whatever the split's own name.
                String name = i == all.size() - 1 ? TOTAL : row.color() + row.name();
                chat("§6" + name + " §7took §6" + formatTime(row.time()) + "§7.");
            }
        }), 10);
    }

    // --- records ---

    /** Every record key, for join-time sync: "k.T{tier}.{split}". */
    public static List<String> recordKeysForSync() {
        List<String> keys = new ArrayList<>();
        for (int tier = 1; tier <= 5; tier++) {
            // 5 tiers × 7 names gives 35 keys such as "k.T3.Stun". Split names that a tier lacks
            // are included too.
            for (String split : List.of("Supplies", "Build", "Eaten", "Stun", "DPS", "Cleared", TOTAL)) {
                keys.add("k." + "T" + tier + "." + split);
            }
        }
        return keys;
    }

    /** Local personal bests on the same scale as {@link #recordKeysForSync()} (ms here, s on disk). */
    public static Map<String, Long> recordsForSync() {
        var out = new HashMap<String, Long>();
        // Store tier keys are already "T1".."T5", so only "k." is prefixed. Seconds are rounded to
        // ms, so 25.4 becomes 25400.
        KuudraSplitsStore.get().personalBests.forEach((tier, splits) -> {
            if (splits == null) return;
            splits.forEach((split, secs) -> {
                if (secs != null) out.put("k." + tier + "." + split, (long) Math.round(secs * 1000f));
            });
        });
        return out;
    }

    /** Store the given records as personal bests. Ms here, s on disk. */
    public static void mergeRecordsForSync(Map<String, Long> values) {
        boolean changed = false;
        for (var entry : values.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("k.T")) continue;
            // Reads one character, so only single-digit tiers parse.
            char tier = key.charAt(3);
            java.util.Map<String, Float> pbs = KuudraSplitsStore.personalBests(tier - '0');
            // Strips "k.T3." to leave the split name. A synced value replaces the local one even
            // when it is slower.
            pbs.put(key.substring("k.T".length() + 2), entry.getValue() / 1000f);
            changed = true;
        }
        if (changed) KuudraSplitsStore.save();
    }

    /**
     * Announce a timed split with the old PB beside it, recording it when faster -- per tier.
     */
    static void personalBest(String split, String color, float time, String prefix) {
        Map<String, Float> bests = KuudraSplitsStore.personalBests(runTier);
        // A missing PB reads as 9999 s, so the first time for a split always counts as new. Ties
        // keep the old PB.
        float pb = bests.getOrDefault(split, 9999f);
        String extra;
        if (pb > time) {
            // bests is the store's live map, so this put changes the saved records.
            bests.put(split, time);
            KuudraSplitsStore.save();
            extra = "§7(§d§lNew PB§r§7) Old PB was §8" + pb;
        } else {
            extra = "§8(§7" + pb + "§8)";
        }
        if (KuudraUtil.config().splitsChat) {
            chat(prefix + time + "s§7! " + extra);
        }
    }

    /** Persist the finished run into the history ring buffer (for the averages column). */
    private static void recordRun(List<Row> rows) {
        KuudraSplitsStore.Run run = new KuudraSplitsStore.Run();
        run.tier = runTier;
        run.date = clock.getAsLong();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Row order follows the split list; the last row is stored under TOTAL so it matches
            // the personal-best key.
            run.splits.put(i == rows.size() - 1 ? TOTAL : row.name(), row.time());
        }
        KuudraSplitsStore.addRun(run);
        KuudraSplitsStore.save();
    }

    private static void chat(String text) {
        SkyMe.message(Component.literal(text));
    }

    // --- rendering ---

    /** "Done" after the final split, otherwise the name of the latest reached split. */
    public static @Nullable String currentSplitName() {
        // Read once so every check below applies to the same list, even if splits is reassigned.
        List<Split> list = splits;
        if (list.isEmpty()) return null;
        if (list.getLast().time != 0) return "Done";
        // Starts below the final split, which was handled above, and walks back to the latest one
        // stamped.
        for (int i = list.size() - 2; i >= 0; i--) {
            if (list.get(i).time != 0) return list.get(i).name;
        }
        return null;
    }

    /**
     * The table rows as deltas between consecutive recorded splits; the still-running
     * segment is measured up to now and flagged current, and the last row holds the total
     * since the first split.
     */
    static List<Row> rows(List<Split> list) {
        if (list.isEmpty()) return List.of();
        // No split reached yet: a zero row per split.
        if (list.getFirst().time == 0) {
            List<Row> skeleton = new ArrayList<>();
            for (Split split : list) {
                skeleton.add(new Row(split.name, split.color, 0, 0, false));
            }
            return skeleton;
        }

        Split latest = list.getLast();
        // Before the end, the total and the running segment are measured up to now.
        long latestTime = latest.time != 0 ? latest.time : clock.getAsLong();
        long latestTicks = latest.ticks != 0 ? latest.ticks : tickCounter;

        int newest = list.size() - 1;
        long[] times = new long[list.size()];
        long[] ticks = new long[list.size()];
        // The last row is the total, e.g. a first split at 1000 and now at 110450 gives 109450 ms.
        times[newest] = latestTime - list.getFirst().time;
        ticks[newest] = latestTicks - list.getFirst().ticks;

        int currentIndex = -1; // the still-running segment, shown yellow
        // Row i runs from split i to split i+1. The first unreached next split makes row i the
        // running one; rows after it stay 0.
        for (int i = 0; i < newest; i++) {
            Split next = list.get(i + 1);
            if (next.time == 0) {
                times[i] = latestTime - list.get(i).time;
                ticks[i] = latestTicks - list.get(i).ticks;
                currentIndex = i;
                break;
            }
            times[i] = next.time - list.get(i).time;
            ticks[i] = next.ticks - list.get(i).ticks;
        }

        List<Row> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Split split = list.get(i);
            out.add(new Row(split.name, split.color, times[i], ticks[i], i == currentIndex));
        }
        return out;
    }

    /**
     * The text table: a header row, then one row per drawn split. Every entry carries its
     * color code, so toggling columns never shifts a column's color. With {@code sample},
     * fixed numbers stand in for a live run so the element can be placed anywhere.
     */
    static List<String[]> table(boolean sample) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"§7Split", "§7Time", "§7PB", "§7Avg"});

        if (sample) {
            rows.add(new String[]{"§2Supplies", "§f25.40s" + tickText(25.4f), "§a23.10s", "§726.0s"});
            rows.add(new String[]{"§bBuild", "§f19.85s" + tickText(19.85f), "§a17.20s", "§721.4s"});
            rows.add(new String[]{"§cStun", "§e1m 4.20s" + tickText(64.2f), "§a58.90s", "§71m 6.1s"});
            rows.add(new String[]{"§fTotal", "§e1m 49.45s" + tickText(109.45f), "§a1m 42.33s", "§71m 51.7s"});
            return rows;
        }

        List<Row> list = rows(splits);
        if (list.isEmpty()) return rows;

        Map<String, Float> bests = KuudraSplitsStore.personalBests(runTier);
        Map<String, Long> averages = averages(runTier);
        boolean done = splits.getLast().time != 0;
        for (int i = 0; i < list.size(); i++) {
            Row row = list.get(i);
            boolean total = i == list.size() - 1;
            // Segments not yet started have zero time and are not drawn.
            if (row.time() == 0) continue;
            String name = total ? TOTAL : row.name();
            // Yellow while still running: the current segment, or the total before the run ends
            String timeText = (row.isCurrent() || (total && !done) ? "§e" : "§f")
                    + formatTime(row.time()) + tickText(row.tickTime() / 20f);
            Float pb = bests.get(name);
            Long avg = averages.get(name);
            rows.add(new String[]{
                    (total ? "§f" : row.color()) + name,
                    timeText,
                    pb == null ? "§8-" : "§a" + formatTime(Math.round(pb * 1000f)),
                    avg == null || avg < 0 ? "§8-" : "§7" + formatTime(avg, 1)});
        }
        return rows;
    }

    private static String tickText(float seconds) {
        // Empty when tick time is off, so callers can append the result unconditionally.
        if (!KuudraUtil.config().splitsTickTime) return "";
        return " §8(§7" + String.format(Locale.US, "%.2f", seconds) + "§8)";
    }

    private static String title(boolean sample) {
        int tier = sample ? 5 : runTier;
        int runs = sample ? 12 : runCount(tier);
        return "§c§lKuudra T" + tier + " §r§8· §7" + runs + (runs == 1 ? " run" : " runs");
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Per-column max widths over a table. */
    private static int[] columnWidths(List<String[]> table) {
        // Every table row must have exactly 4 entries.
        int[] widths = new int[4];
        for (String[] row : table) {
            for (int i = 0; i < 4; i++) {
                widths[i] = Math.max(widths[i], font().width(row[i]));
            }
        }
        return widths;
    }

    @Override
    public boolean isEnabled() {
        return KuudraUtil.config().splitsHud;
    }

    @Override
    public boolean shouldRender() {
        // in Kuudra, with a run live
        return KuudraUtil.isInKuudra() && !splits.isEmpty() && splits.getFirst().time != 0;
    }

    @Override
    public int width(boolean sample) {
        int[] widths = columnWidths(table(sample));
        // Four columns with three gaps, plus 4 px padding on each side.
        int table = widths[0] + widths[1] + widths[2] + widths[3] + (4 - 1) * COLUMN_GAP;
        return Math.max(table, font().width(title(sample))) + 8;
    }

    @Override
    public int height(boolean sample) {
        // title row + the table rows
        return (table(sample).size() + 1) * ROW_HEIGHT + 6;
    }

    @Override
    public void render(GuiGraphicsExtractor gfx, boolean sample, float partialTick) {
        List<String[]> table = table(sample);
        int width = width(sample);
        int height = height(sample);
        // dark backing + thin accent outline
        gfx.fill(0, 0, width, height, 0xBF000000);
        gfx.outline(0, 0, width, height, ARGB.opaque(0xF7510F));
        // tier + run count, centered over the table
        gfx.centeredText(font(), Component.literal(title(sample)), width / 2, 4, 0xFFFFFFFF);

        int[] widths = columnWidths(table);
        int y = TITLE_HEIGHT + 4;
        for (String[] row : table) {
            int x = 4;
            for (int col = 0; col < 4; col++) {
                // name left-aligned, the stats right-aligned -- vertically lined up
                int cx = col == 0 ? x : x + widths[col] - font().width(row[col]);
                gfx.text(font(), Component.literal(row[col]), cx, y, 0xFFFFFFFF);
                x += widths[col] + COLUMN_GAP;
            }
            y += ROW_HEIGHT;
        }
    }

    static final int ROW_HEIGHT = 11;
    private static final int TITLE_HEIGHT = ROW_HEIGHT;

    static final int COLUMN_GAP = 6;

    /**
     * Per-tier, per-split running average over the run history ring buffer. {@code -1} means
     * no samples -- shown as a dash, never a fake 0.
     */
    static Map<String, Long> averages(int tier) {
        Map<String, long[]> sums = new LinkedHashMap<>(); // split -> {total, count}
        for (KuudraSplitsStore.Run run : KuudraSplitsStore.get().history) {
            if (run.tier != tier) continue;
            run.splits.forEach((split, time) -> {
                long[] acc = sums.computeIfAbsent(split, k -> new long[2]);
                acc[0] += time;
                // Integer mean, truncated: 25400 and 26601 give 26000.
                acc[1]++;
            });
        }
        Map<String, Long> out = new LinkedHashMap<>();
        sums.forEach((split, acc) -> out.put(split, acc[1] == 0 ? -1L : acc[0] / acc[1]));
        return out;
    }

    /** Completed runs of a tier in the history -- the title's run count. */
    static int runCount(int tier) {
        int count = 0;
        for (KuudraSplitsStore.Run run : KuudraSplitsStore.get().history) {
            if (run.tier == tier) count++;
        }
        return count;
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int contentWidth) {
        return 4;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int contentHeight) {
        // 38% of the screen height down the left edge.
        return Math.round(screenHeight * 0.38f);
    }

    // --- test hooks ---

    static LongSupplier clock = System::currentTimeMillis;

    public static void resetForTesting(LongSupplier clock) {
        KuudraSplits.clock = clock;
        splits = List.of();
        tickCounter = 0;
        runTier = 0;
        KuudraSplitsStore.clearForTesting();
    }

    public static void chatForTesting(String plain) {
        onChat(plain);
    }

    public static void addTicksForTesting(long ticks) {
        tickCounter += ticks;
    }

    /** The rendered table as plain rows joined by single spaces, for snapshot tests. */
    public static List<String> tableForTesting() {
        return table(false).stream().map(row -> String.join(" ", row)).toList();
    }

    public static @Nullable Float personalBestForTesting(int tier, String split) {
        return KuudraSplitsStore.personalBests(tier).get(split);
    }

    public static int historySizeForTesting() {
        return KuudraSplitsStore.get().history.size();
    }

    // --- time formatting ---

    /** Seconds with two decimals ("1.90s"), prefixed by minutes and hours when reached ("1m 2.00s"). */
    public static String formatTime(long millis) {
        return formatTime(millis, 2);
    }

    static String formatTime(long millis, int decimals) {
        // Zero prints "0s" with no decimals.
        if (millis == 0) return "0s";
        long total = millis;
        // For example, 3723450 ms gives "1h 2m 3.45s". A zero minutes part is left out even when
        // there are hours.
        int hours = (int) (total / 3_600_000);
        total -= hours * 3_600_000L;
        int minutes = (int) (total / 60_000);
        total -= minutes * 60_000L;
        float seconds = total / 1000f;
        return (hours > 0 ? hours + "h " : "")
                + (minutes > 0 ? minutes + "m " : "")
                + String.format(Locale.US, "%." + decimals + "f", seconds) + "s";
    }
}
