/*
 * Builds a HUD line about the next Jacob's farming contest from two sources: SkyBlock calendar
 * inventories, which give exact start days and crops, and the tab-list contest widget, which is
 * only a rough fallback. Contests read from the calendar are kept in CombatProfileStorage,
 * collected per SkyBlock year and sorted by start time. Every 20 client ticks the handler runs a
 * one-time stale-year check, copies the widget lines into simpleDisplay, then rebuilds display
 * from the stored contests. currentDisplay prefers display and falls back to the widget lines.
 * Chat, title and sound warnings share one lastWarningTime so they are rate-limited.
 */
package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.combat.CombatHud.Line;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage.JacobContest;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.shinventory.ShSkyBlockTime;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Shows information about the player's next jacob's farming contest on a HUD.
 */
public final class NextJacobContest {
    /** The SkyMe HUD element id of this display. */
    public static final String HUD_ID = "garden_next_jacob_contest";
    /**
     * Shown by the widget fallback, by drawDisplay when no contest is left but a year boundary is
     * near, and by nextContestText for a contest that ends more than 80 minutes from now.
     */
    private static final String CLOSE_TO_NEW_YEAR_TEXT = "§7Close to new SB year!";

    /** Maximum contests that can occur during one year. */
    private static final int MAX_CONTESTS_PER_YEAR = 124;

    /** Length of one contest. */
    private static final long CONTEST_DURATION = 1_200_000L;

    /** SkyBlock month and year out of the inventory title. */
    static final Pattern MONTH = Pattern.compile(
            "(?<month>(?:\\w+ )?(?:Summer|Spring|Winter|Autumn)), Year (?<year>\\d+)");

    /** The day number. */
    static final Pattern DAY = Pattern.compile("Day (?<day>\\d+)");

    /**
     * One crop row inside the calendar day tooltip, with an optional boost marker in front.
     */
    static final Pattern CROP = Pattern.compile("^\\s*(?:○|(?<boosted>[\uE051☘])) (?<crop>.+)$");

    /** The 'xs/xm/xh left' part of the widget's header line. */
    static final Pattern TIME_LEFT = Pattern.compile("Jacob's Contest: (?<timeleft>\\d+[smh]+) left");
    /**
     * Finds the widget header in any form. TIME_LEFT matches only the header variant that carries
     * a remaining time.
     */
    static final Pattern WIDGET = Pattern.compile("Jacob's Contest:.*");

    /**
     * Built from stored contests by update. When it is empty, currentDisplay shows simpleDisplay
     * instead.
     */
    private static List<Line> display = List.of();
    /**
     * Lines copied from the tab widget, replaced on each readWidget call.
     */
    private static List<Line> simpleDisplay = List.of();
    /**
     * Epoch millis of the last warning. Starting at 0 lets the first warning through.
     */
    private static long lastWarningTime = 0L;
    private static int ticks = 0;
    /**
     * Makes onConfigLoad run only once, on the first throttled tick.
     */
    private static boolean loaded = false;

    /**
     * Set by init and null before it.
     */
    static CombatHud hud;

    private NextJacobContest() {}

    private static GardenExtrasConfig.JacobContest config() {
        return GardenExtras.config().jacobContest;
    }

    /** Registers events and the HUD element. */
    public static void init() {
        CombatProfileStorage.init();
        // The HUD pulls live lines from currentDisplay, editor lines from preview, and visibility
        // from the display flag and isEnabled.
        hud = new CombatHud(HUD_ID, "skyme.gardenExtras.hud.jacobContest",
                NextJacobContest::currentDisplay, NextJacobContest::preview,
                () -> config().display, NextJacobContest::isEnabled, false, false, 1.0f, 4, 4);

        // The calendar is parsed only once the inventory is fully opened, so every day item is
        // present in the map.
        MiscInventory.onFullyOpened(inventory -> GardenExtras.safe("next jacob contest",
                () -> onInventoryFullyOpened(inventory.title, inventory.items())));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With 20 client ticks per second, the body runs about once a second.
            if (++ticks % 20 != 0) {
                return;
            }
            GardenExtras.safe("next jacob contest", () -> {
                // This runs before the enabled check, so stale contests are dropped even while the
                // display is off.
                if (!loaded) {
                    onConfigLoad();
                }
                if (!isEnabled()) {
                    return;
                }
                // The widget is read first because it may change the next contest's boosted crop,
                // which update then shows.
                readWidget(GardenExtras.tabLines());
                update(System.currentTimeMillis());
            });
        });
    }

    private static List<Line> currentDisplay() {
        // For example, before any calendar read display is empty, so the widget lines are shown.
        return display.isEmpty() ? simpleDisplay : display;
    }

    private static List<JacobContest> knownContests() {
        return CombatProfileStorage.knownJacobContests();
    }

    private static void onConfigLoad() {
        loaded = true;

        List<JacobContest> contests = knownContests();
        if (contests.isEmpty()) {
            return;
        }

        // Discard the contests from another SkyBlock year.
        if (ShSkyBlockTime.fromMillis(contests.getFirst().startTime + CONTEST_DURATION).year()
                != ShSkyBlockTime.now().year()) {
            // The list is sorted, so its first entry's end time gives the stored year. A mismatch
            // with the current year clears all entries.
            CombatProfileStorage.setKnownJacobContests(List.of());
        }
    }

    /**
     * Returns the next jacob contest.
     */
    @Nullable
    public static JacobContest nextContest(long now) {
        JacobContest next = null;
        for (JacobContest contest : knownContests()) {
            // Finished contests are skipped, but a running one still qualifies. With start 0, now
            // 1,199,999 keeps it and now 1,200,000 skips it.
            if (contest.startTime + CONTEST_DURATION <= now) {
                continue;
            }
            // Keeps the earliest start without relying on list order. On equal start times, the
            // first one seen wins.
            if (next != null && contest.startTime >= next.startTime) {
                continue;
            }
            next = contest;
        }
        return next;
    }

    /**
     * Parses the SkyBlock calendar when opened.
     */
    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        // Unlike isEnabled, this has no garden check, so the calendar is read anywhere SkyBlock
        // features are active.
        if (!config().display || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }

        Matcher matcher = MONTH.matcher(title);
        // The whole title must match. For example, "Early Spring, Year 300" yields month "Early
        // Spring" and year 300.
        if (!matcher.matches()) {
            return;
        }

        int month = ShSkyBlockTime.monthByName(matcher.group("month"));
        // A month name that is not recognised gives 0, and the inventory is ignored.
        if (month == 0) {
            return;
        }

        readCalendar(items.values(), Integer.parseInt(matcher.group("year")), month);
    }

    /**
     * Reads the Jacob contest entries from the calendar. The contest times found here are
     * accumulated per SkyBlock year.
     */
    static void readCalendar(Iterable<ItemStack> stacks, int year, int month) {
        // Works on a copy, which is stored back in one call at the end.
        List<JacobContest> contests = new ArrayList<>(knownContests());

        // Discard the accumulated contests when a new sky block year begins.
        if (!contests.isEmpty() && year != ShSkyBlockTime.fromMillis(
                contests.getFirst().startTime + CONTEST_DURATION).year()) {
            // For example, opening a Year 301 calendar while Year 300 contests are stored starts
            // the list over.
            contests.clear();
        }

        // A full year is already stored, so nothing is added and no update runs.
        if (contests.size() == MAX_CONTESTS_PER_YEAR) {
            return;
        }

        // Used to skip days already stored and days repeated within this read.
        Set<Long> startTimes = new HashSet<>();
        for (JacobContest contest : contests) {
            startTimes.add(contest.startTime);
        }

        // Remembered so the completion message fires only when this read reaches the maximum.
        int oldSize = contests.size();

        for (ItemStack stack : stacks) {
            // An item counts as a contest day only if some cleaned lore line mentions the contest.
            List<String> lore = MiscItems.cleanLore(stack);
            boolean isFarmingContest = false;
            for (String line : lore) {
                if (line.contains("Jacob's Farming Contest")) {
                    isFarmingContest = true;
                    break;
                }
            }
            if (!isFarmingContest) {
                continue;
            }

            // The item name must be exactly "Day N".
            Matcher matcher = DAY.matcher(MiscItems.cleanName(stack));
            if (!matcher.matches()) {
                continue;
            }

            long startTime = new ShSkyBlockTime(
                    year, month, Integer.parseInt(matcher.group("day"))).toMillis();

            String boostedCrop = null;
            List<String> crops = new ArrayList<>();
            for (String loreLine : lore) {
                Matcher cropMatcher = CROP.matcher(loreLine);
                if (!cropMatcher.matches()) {
                    continue;
                }

                // Crops are stored by enum constant name, and cropsText maps them back with
                // valueOf. Unknown crop names are dropped.
                GardenCrop crop = GardenCrop.byName(cropMatcher.group("crop"));
                if (crop == null) {
                    continue;
                }

                crops.add(crop.name());
                // If several rows carry a boost marker, the last one wins.
                if (cropMatcher.group("boosted") != null) {
                    boostedCrop = crop.name();
                }
            }

            // Because of short-circuiting, a day with no known crops is not added to startTimes. A
            // repeated day keeps its stored entry unchanged.
            if (crops.isEmpty() || !startTimes.add(startTime)) {
                continue;
            }

            contests.add(new JacobContest(startTime, crops, boostedCrop));
        }

        // Sorting keeps getFirst as the earliest contest, which the year checks rely on.
        contests.sort(Comparator.comparingLong(c -> c.startTime));
        CombatProfileStorage.setKnownJacobContests(contests);

        if (oldSize < MAX_CONTESTS_PER_YEAR && contests.size() == MAX_CONTESTS_PER_YEAR) {
            SkyMe.message(Component.literal(
                    "§aRead all 124 Jacob's Contests of this SkyBlock year from the calendar."));
        }

        // Refreshes the HUD right away instead of waiting for the next throttled tick.
        update(System.currentTimeMillis());
    }

    /**
     * Looks for the 'Jacob's Contest:' widget in the tab list and shows its lines as a simple
     * display. A crop marked as boosted in the widget updates the boosted crop of the next known
     * contest while that contest has not started yet.
     */
    static void readWidget(List<String> lines) {
        List<String> widgetLines = new ArrayList<>();

        // Only the first header is used. At most the three lines after it are taken, stopping at
        // the first line that is neither a crop row nor a "Starts In" line.
        for (int i = 0; i < lines.size(); i++) {
            if (!WIDGET.matcher(lines.get(i)).matches()) {
                continue;
            }

            widgetLines.add(lines.get(i));
            for (int j = i + 1; j < lines.size() && j <= i + 3; j++) {
                if (CROP.matcher(lines.get(j)).matches()
                        || lines.get(j).startsWith("Starts In")) {
                    widgetLines.add(lines.get(j));
                } else {
                    break;
                }
            }
            break;
        }

        if (widgetLines.isEmpty()) {
            // With no widget in the tab list, the fallback is cleared.
            simpleDisplay = List.of();
            return;
        }

        List<Line> displayLines = new ArrayList<>();
        for (String line : widgetLines) {
            displayLines.add(Line.of("§e" + line));
        }

        long now = System.currentTimeMillis();
        // Near a year boundary the close-to-new-year text replaces the prompt to open the
        // calendar.
        if (isCloseToNewYear(now)) {
            displayLines.add(Line.of(CLOSE_TO_NEW_YEAR_TEXT));
        } else {
            displayLines.add(Line.of("§cOpen calendar for"));
            displayLines.add(Line.of("§cmore exact data!"));
        }
        simpleDisplay = displayLines;

        JacobContest contest = nextContest(now);
        // Boost updates need a known upcoming contest. A header with a time left marks a contest
        // already under way, so it is skipped.
        if (contest == null || TIME_LEFT.matcher(widgetLines.getFirst()).matches()) {
            return;
        }

        for (String line : widgetLines) {
            Matcher matcher = CROP.matcher(line);
            if (!matcher.matches() || matcher.group("boosted") == null) {
                continue;
            }

            GardenCrop crop = GardenCrop.byName(matcher.group("crop"));
            // The stored contest object is changed in place. The storage is marked dirty only when
            // the boosted crop actually changes.
            if (crop != null && !crop.name().equals(contest.boostedCrop)) {
                contest.boostedCrop = crop.name();
                CombatProfileStorage.markDirty();
            }
        }
    }

    /** Checks whether a new SkyBlock year is close (within 30 minutes). */
    static boolean isCloseToNewYear(long timeMillis) {
        ShSkyBlockTime time = ShSkyBlockTime.fromMillis(timeMillis);
        // The current year's bounds are the real-time millis of day 1 of month 1 in this year and
        // the next.
        long yearStarts = new ShSkyBlockTime(time.year(), 1, 1).toMillis();
        long yearEnds = new ShSkyBlockTime(time.year() + 1, 1, 1).toMillis();

        long timespan = 30 * 60_000L;
        // True within 30 real minutes after the year starts or before it ends. For example, 10
        // minutes after the start gives 600,000 < 1,800,000.
        return timeMillis - yearStarts < timespan || yearEnds - timeMillis < timespan;
    }

    static void update(long now) {
        display = drawDisplay(now);
    }

    private static List<Line> drawDisplay(long now) {
        JacobContest contest = nextContest(now);
        // With nothing read yet, an empty result lets currentDisplay fall back to the widget
        // lines.
        if (knownContests().isEmpty()) {
            return List.of();
        } else if (contest != null) {
            return List.of(Line.of(nextContestText(contest, now)));
        } else if (isCloseToNewYear(now)) {
            return List.of(Line.of(CLOSE_TO_NEW_YEAR_TEXT));
        } else {
            // Contests are stored, but every one of them has ended.
            return List.of(Line.of("§cOpen calendar to read Jacob contest times!"));
        }
    }

    /**
     * Builds the information about one contest, whether it is running right now or upcoming. An
     * upcoming contest may also be warned about in chat, as a title and with a sound.
     */
    static String nextContestText(JacobContest contest, long now) {
        long endTime = contest.startTime + CONTEST_DURATION;

        boolean running = contest.startTime <= now && endTime > now;
        // Measured to the contest's end first. A running contest ends within 20 minutes, so only
        // upcoming ones can pass the 80-minute limit.
        long duration = endTime - now;
        if (duration > 80 * 60_000L) {
            // For example, a contest starting in 70 minutes ends in 90 minutes, which is over 80,
            // so the close-to-new-year text is shown instead.
            return CLOSE_TO_NEW_YEAR_TEXT;
        }

        StringBuilder text = new StringBuilder();
        if (running) {
            text.append("§aActive: ");
        } else {
            text.append("§eNext: ");
            // Called on every update of an upcoming contest. warnAbout applies its own time and
            // rate limits.
            warnAbout(contest, now);
            // An upcoming contest counts down to its start, a running one to its end. A start 5
            // minutes away shows 5m, not the 25m left until it ends.
            duration = contest.startTime - now;
        }

        text.append(cropsText(contest));
        text.append(" §7(§b")
                .append(GardenExtras.formatDuration(duration, 0, 6))
                .append("§7)");
        return text.toString();
    }

    /**
     * A colored list of a contest's crops, with the boosted one in gold.
     */
    public static String cropsText(JacobContest contest) {
        StringBuilder text = new StringBuilder();
        for (String cropName : contest.crops) {
            // Adds a gray separator before every crop after the first.
            if (!text.isEmpty()) {
                text.append("§7, ");
            }
            GardenCrop crop = cropOf(cropName);
            // Falls back to the stored name when it is not an enum constant.
            text.append(cropName.equals(contest.boostedCrop) ? "§6" : "§a")
                    .append(crop != null ? crop.cropName : cropName);
        }
        return text.toString();
    }

    @Nullable
    private static GardenCrop cropOf(String cropName) {
        try {
            // Stored names are enum constant names, so valueOf is used here rather than byName.
            return GardenCrop.valueOf(cropName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void warnAbout(JacobContest contest, long now) {
        long durationUntil = contest.startTime - now;
        // warnTime is in seconds. With warnTime 60, a start 45 s away gives 60,000 > 45,000, so
        // the warning may fire.
        boolean timing = config().warnTime * 1000L > durationUntil;
        if (!config().warn || !timing) {
            return;
        }

        // At most one warning per warnTime window. After the contest starts, it counts as running
        // and warnAbout is no longer called.
        if (now - lastWarningTime < config().warnTime * 1000L) {
            return;
        }
        lastWarningTime = now;

        SkyMe.message(Component.literal("§eNext farming contest: " + cropsText(contest)));
        TitleContainer.addTitle(new Title(Component.literal("§eFarming Contest!")), 60);

        Minecraft client = Minecraft.getInstance();
        // Passes the warning sound id together with a lambda that plays a UI note-block pling at
        // volume and pitch 1.
        SkyMeSounds.play(SkyMeSound.JACOB_CONTEST_WARNING,
                () -> client.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 1f)));
    }

    private static List<Line> preview() {
        // Fixed sample for the HUD editor. It shows the boosted crop in gold.
        return List.of(Line.of("§eNext: §aWheat§7, §6Carrot§7, §aCactus §7(§b12m 3s§7)"));
    }

    static boolean isEnabled() {
        if (!config().display || !SkyblockState.skyblockFeaturesActive()) {
            return false;
        }
        // Visible in the garden, or anywhere on SkyBlock when showOutsideGarden is set.
        return GardenExtras.inGarden()
                || (config().showOutsideGarden && SkyblockState.isOnSkyblock());
    }

    public static CombatHud hudForTesting() {
        return hud;
    }

    /** Feeds the inventory reading logic without needing to open the SkyBlock calendar. */
    public static void readCalendarForTesting(String title, Map<Integer, ItemStack> items) {
        // Goes through the same display and SkyBlock checks as a real calendar, so those must pass
        // for anything to be read.
        onInventoryFullyOpened(title, items);
    }

    /** Feeds the tab widget reading logic and immediately updates the displayed contest. */
    public static void readWidgetForTesting(List<String> lines, long now) {
        readWidget(lines);
        // update uses the given time, while readWidget still reads the system clock for its own
        // checks.
        update(now);
    }

    /** Builds the text describing the next known contest. */
    @Nullable
    public static String nextContestTextForTesting(long now) {
        JacobContest contest = nextContest(now);
        // Null when no unfinished contest is stored.
        return contest == null ? null : nextContestText(contest, now);
    }
}
