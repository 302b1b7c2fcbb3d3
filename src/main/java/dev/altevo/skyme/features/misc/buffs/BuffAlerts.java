package dev.altevo.skyme.features.misc.buffs;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.misc.tablist.TabListParser;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

/**
 * Watches the God Potion and Booster Cookie timers in the tab list and alerts — chat text, a title and a
 * sound — as each buff runs low or runs out.
 */
public final class BuffAlerts {

    // God Potion — tab list ("God Potion: 23h 15m") and footer ("You have a God Potion active! 23h 15m").
    static final Pattern GOD_POT_TAB = Pattern.compile("God Potion: (?<time>[dhms0-9 ]+)");
    static final Pattern GOD_POT_FOOTER = Pattern.compile("You have a God Potion active! (?<time>[\\w ]+)");

    /**
     * Separates a digit from the unit letter attached to it, so every number and unit becomes its
     * own token: "1d 23h" becomes "1 d 23 h". Capital M stays distinct from m because unitMillis
     * reads it as months.
     */
    private static final Pattern UNIT_SPLIT = Pattern.compile("(\\d)([smhdMy])");
    private static final int POLL_TICKS = 20; // 1 Hz
    private static final int TITLE_TICKS = 60; // ~3 s on screen each
    // How long a buff must keep reading "inactive" before it's treated as expired.
    private static final long INACTIVE_CONFIRM_MS = 3_000L;
    // Minutes-remaining thresholds, descending, that each fire one alert once crossed.
    static final int[] STAGES = {180, 60, 30, 10};

    /** Per-buff tracking state and the list of alerts fired for it. */
    static final class Tracker {
        final String name;
        final String shortName;
        final ChatFormatting color;
        final SkyMeSound sound;
        private final BooleanSupplier enabled;
        // Whether a buff is currently running, and when it's expected to end.
        boolean active;
        /**
         * Wall-clock millis. 0 means no expiry is known.
         */
        long expiry;
        // How many minutes-remaining stages have already been alerted this buff.
        int stagesAlerted;
        // Most recent reading passed to update(): the millis remaining ({@code >=0}) or a negative sentinel —
        // see INACTIVE / UNKNOWN.
        long lastReading = UNKNOWN;
        // First time this buff read INACTIVE in the current streak; -1 = not currently reading inactive.
        private long inactiveSince = -1L;
        // Every alert fired for this buff, oldest first ("low" or "out").
        final List<String> alerts = new ArrayList<>();

        Tracker(String name, String shortName, ChatFormatting color, SkyMeSound sound, BooleanSupplier enabled) {
            this.name = name;
            this.shortName = shortName;
            this.color = color;
            this.sound = sound;
            this.enabled = enabled;
        }

        /** Estimated milliseconds left, or -1 if this buff isn't currently running (for the buffs HUD). */
        long remaining(long now) {
            // An unknown expiry (0) counts as not running. A passed expiry gives 0, never a
            // negative value.
            return active && expiry > 0 ? Math.max(0, expiry - now) : -1L;
        }

        void reset() {
            lastReading = UNKNOWN;
            active = false;
            expiry = 0L;
            stagesAlerted = 0;
            inactiveSince = -1L;
        }

        /**
         * Feed one reading ({@link #UNKNOWN}, {@link #INACTIVE}, or the millis remaining) taken at {@code now},
         * with the {@code precision} of that reading. Fires the stage alerts as they're crossed, and the expiry
         * alert if the buff was running and has now run out.
         */
        void update(long reading, long precision, long now) {
            // Recorded before any early return, so left() can tell INACTIVE from UNKNOWN even for
            // a buff that was never tracked.
            lastReading = reading;
            if (reading >= 0) {
                inactiveSince = -1L; // a positive reading breaks any inactivity streak
                long newExpiry = now + reading;
                // A jump forward well past the current expiry means the buff was extended — alert the stages again.
                if (active && newExpiry > expiry + Math.max(precision, 600_000L)) {
                    stagesAlerted = 0;
                }
                // Keep the current expiry while the new one stays within the reading's precision, unless the
                // reading is minute-precise or finer.
                if (!active || expiry <= 0 || Math.abs(newExpiry - expiry) > precision || precision <= 60_000L) {
                    expiry = newExpiry;
                }
                active = true;
                checkStages(now);
                return;
            }
            if (!active) {
                return; // never tracked — nothing to expire
            }
            // Only a positive reading clears inactiveSince. UNKNOWN readings in between neither
            // break nor restart the streak.
            if (reading == INACTIVE) {
                // A single "not active" reading may be a misread; only expire once it has persisted for the
                // confirm window.
                if (expiry > 0 && expiry - now > 2L * 60_000L) {
                    return; // far from expired yet — trust the expiry; don't start/advance the grace window
                }
                if (inactiveSince < 0) { // first inactive tick with the buff still (near) active
                    inactiveSince = now;
                }
                if (now - inactiveSince < INACTIVE_CONFIRM_MS) { // still inside the confirm window
                    return;
                }
                // else: the INACTIVE streak has lasted past the confirm window — expire it.
            } else { // UNKNOWN
                // An unreadable tick expires the buff only after the stored expiry has passed.
                // With expiry 0 it never expires this way.
                if (expiry == 0 || now < expiry) {
                    checkStages(now); // not yet expired; an unknown reading can't expire us, but keep stage state fresh
                    return;
                }
            }
            // reset() clears active first, so the "out" alert fires once and later ticks stop at
            // the !active return.
            reset();
            fire(true, 0L);
        }

        // Alert each minutes-remaining stage as it's crossed — a single update that jumps several thresholds
        // fires just one alert, for the deepest stage reached. reset() between buffs starts stagesAlerted at 0.
        private void checkStages(long now) {
            long left = expiry - now;
            if (left <= 0) {
                return;
            }
            // Counts every threshold at or above the time left, whatever the array order. Example:
            // 45 min left crosses 180 and 60, giving 2. With none alerted yet, one alert fires and
            // both stages are marked done.
            int crossed = 0;
            for (int minutes : STAGES) {
                if (left <= minutes * 60_000L) {
                    crossed++;
                }
            }
            if (crossed > stagesAlerted) {
                // This is set even when alerts are disabled, so turning them on later doesn't
                // replay stages already passed.
                stagesAlerted = crossed;
                fire(false, left);
            }
        }

        /**
         * Estimated milliseconds left, for sign-choosing HUD display: a positive buff's remaining millis, or a
         * negative sentinel mirroring {@link #lastReading} — {@link #INACTIVE} if the buff read "not active",
         * or {@link #UNKNOWN} otherwise (never read, or the last read couldn't be interpreted).
         */
        long left(long now) {
            if (active) {
                return Math.max(0, expiry - now);
            }
            return lastReading == INACTIVE ? INACTIVE : UNKNOWN;
        }

        /**
         * A disabled buff keeps tracking. Only the history entry, chat, title and sound are
         * skipped.
         */
        private void fire(boolean empty, long left) {
            if (!enabled.getAsBoolean()) {
                return;
            }
            alerts.add(empty ? "out" : "low");
            BuffAlerts.alert(this, empty, left);
        }
    }

    /** Sentinel {@link #update} received for a buff reading "not active" — see {@link #INACTIVE_CONFIRM_MS}. */
    public static final long INACTIVE = -1L;
    /** Sentinel {@link #update} received for a reading that couldn't be interpreted as a time or "not active". */
    public static final long UNKNOWN = -2L;
    // The units-of-change precision of the most recent millis-remaining reading, so a later reading is only
    // treated as a real change if it moved by more than that. Starts at 1 second.
    private static long lastPrecision = 1_000L;
    /**
     * These trackers are static, so their state lasts for the whole client session until a profile
     * change, an expiry or resetForTesting clears it.
     */
    static final Tracker GOD_POTION = new Tracker("God Potion", "God Potion", ChatFormatting.RED,
            SkyMeSound.GOD_POTION_ALERT, () -> BuffAlerts.config().godPotionAlert);
    static final Tracker BOOSTER_COOKIE = new Tracker("Booster Cookie", "Cookie", ChatFormatting.GOLD,
            SkyMeSound.BOOSTER_COOKIE_ALERT, () -> BuffAlerts.config().cookieAlert);

    private static int ticks = 0;
    private static String lastProfileId = "";
    // The titles shown by the most recent alert; removed when the next alert shows its own.
    private static List<Title> shown = List.of();

    private BuffAlerts() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Counts client ticks and polls on every 20th. At 20 ticks a second, the 3 s inactive
            // window spans about three polls.
            if (++ticks % POLL_TICKS != 0) {
                return;
            }
            try {
                tick(minecraft);
            } catch (Exception exception) {
                // Never let a failed read kill the client tick.
                SkyMe.LOGGER.error("[SkyMe] Buff alerts failed", exception);
            }
        });
    }

    private static void tick(Minecraft minecraft) {
        if (!SkyblockState.isOnSkyblock() || minecraft.player == null) {
            return;
        }
        // Start tracking afresh when the profile changes.
        String profile = ItemsChatState.profileId();
        // A null profile keeps the current state. Because lastProfileId starts empty, the first
        // known profile also resets both trackers. This runs before the Rift check, so it still
        // applies there.
        if (profile != null && !profile.equals(lastProfileId)) {
            lastProfileId = profile;
            GOD_POTION.reset();
            BOOSTER_COOKIE.reset();
        }
        // Buffs aren't read while in the Rift.
        if (SkyblockState.mode().equals("rift")) {
            return;
        }
        update(tabLines(minecraft), System.currentTimeMillis());
    }

    private static List<String> tabLines(Minecraft minecraft) {
        List<String> lines = new ArrayList<>();
        for (PlayerInfo player : DungeonsTabList.getPlayerList()) {
            String text = TabListText.text(player);
            if (text != null) {
                lines.add(clean(text));
            }
        }
        Component footer = TabListParser.footer(minecraft);
        if (footer != null) {
            // The footer is a single component, so it is split to match each row on its own.
            for (String line : LegacyText.getFormattedText(footer).split("\n")) {
                lines.add(clean(line));
            }
        }
        return lines;
    }

    private static String clean(String line) {
        // Formatting is stripped and the line trimmed because the patterns use matches() against
        // the whole line.
        String stripped = ChatFormatting.stripFormatting(line);
        return stripped == null ? "" : stripped.trim();
    }

    /** Reads both buffs from one tick's tab list and footer lines and feeds them to their trackers. */
    static void update(List<String> lines, long now) {
        // Each reading must go to its tracker before the next reading is taken. Both readers
        // overwrite the shared lastPrecision, and a sentinel reading leaves it at whatever the
        // previous parse set.
        long god = godPotionReading(lines);
        GOD_POTION.update(god, lastPrecision, now);
        long cookie = cookieReading(lines);
        BOOSTER_COOKIE.update(cookie, lastPrecision, now);
    }

    /**
     * The millis remaining on the active God Potion, or a sentinel — {@link #UNKNOWN} if its time couldn't be
     * read, {@link #INACTIVE} if an "Active Effects" line appeared without a God Potion line, or
     * {@link #UNKNOWN} if neither appeared. Sets {@link #lastPrecision}.
     */
    static long godPotionReading(List<String> lines) {
        boolean sawBuffLine = false;
        for (String line : lines) {
            Matcher matcher = GOD_POT_TAB.matcher(line);
            // The tab form is tried first. The footer form accepts any word characters, so a
            // worded time such as "Less than an hour" reaches millisRemaining.
            if (!matcher.matches()) {
                matcher = GOD_POT_FOOTER.matcher(line);
            }
            if (matcher.matches()) {
                long remaining = millisRemaining(matcher.group("time"));
                // The first God Potion line decides. A zero or unreadable time counts as UNKNOWN
                // rather than INACTIVE, so it can't start the expiry window.
                return remaining > 0 ? remaining : UNKNOWN;
            }
            // Scanning continues past this line, since the God Potion line may come later.
            if (line.startsWith("Active Effects")) {
                sawBuffLine = true; // the effects section is shown, so a missing God Potion line means it's not active
            }
        }
        return sawBuffLine ? INACTIVE : UNKNOWN;
    }

    /**
     * Mirrors {@link #godPotionReading} for the Booster Cookie: the millis remaining, or a sentinel —
     * {@link #INACTIVE} if the buff reads "not active" (or the long-form alternative "Not active! Obtain booster
     * cookies from the..." string), or {@link #UNKNOWN} if no cookie line appeared or its time couldn't be read.
     */
    static long cookieReading(List<String> lines) {
        String timeString = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // There are two layouts: "Cookie Buff: 3d 4h" on one line, or a "Cookie Buff" header
            // with the time on the next line. A later cookie line overwrites an earlier one.
            if (line.startsWith("Cookie Buff:")) {
                timeString = line.replace("Cookie Buff: ", "");
                // The tab list shows the cookie as "INACTIVE" when no cookie is running.
                if (timeString.contains("INACTIVE")) {
                    return INACTIVE;
                }
            } else if (line.startsWith("Cookie Buff") && i + 1 < lines.size()) {
                // That next line is scanned again on the following iteration. If it is the "Not
                // active!" text, the method returns INACTIVE instead.
                timeString = lines.get(i + 1);
            }
            // The other inactive string from the widget.
            if (line.startsWith("Not active! Obtain booster cookies from the")) {
                return INACTIVE;
            }
        }
        if (timeString == null) {
            return UNKNOWN;
        }
        long remaining = millisRemaining(timeString);
        return remaining > 0 ? remaining : UNKNOWN;
    }

    /** Parses a whole Hypixel time run like "1d 23h 58m 54s" into millis (e.g. {@code 23h 15m} → 23.25h). */
    static long millisRemaining(String text) {
        // Hour precision means repeated worded readings keep the first 10-minute expiry until the
        // drift exceeds an hour.
        if ("Less than an hour".equals(text)) {
            lastPrecision = 3_600_000L;
            return 600_000L; // treat it as 10 minutes left
        }
        // Colour codes are removed before the unit split. Example: "1d 23h 58m 54s" gives the
        // tokens 1 d 23 h 58 m 54 s, so 86,400,000 + 82,800,000 + 3,480,000 + 54,000 = 172,734,000
        // ms, with 1 s precision.
        String[] parts = UNIT_SPLIT.matcher(text.replaceAll("§.", "")).replaceAll("$1 $2").trim().split(" +");
        long millis = 0L;
        lastPrecision = Long.MAX_VALUE;
        try {
            // Tokens are read as number/unit pairs. A trailing unpaired token is ignored, and an
            // unknown unit adds 0 and leaves the precision unchanged.
            for (int i = 0; i + 1 < parts.length; i += 2) {
                millis += unitMillis(parts[i + 1], Long.parseLong(parts[i]));
                long unit = unitMillis(parts[i + 1], 1L);
                if (unit > 0) {
                    lastPrecision = Math.min(lastPrecision, unit);
                }
            }
            if (lastPrecision == Long.MAX_VALUE) {
                lastPrecision = 1_000L;
            }
            return millis;
        } catch (NumberFormatException exception) {
            // One non-numeric token makes the whole text unreadable. Callers turn the 0 into
            // UNKNOWN.
            return 0L;
        }
    }

    private static long unitMillis(String unit, long value) {
        // Commas are dropped so a token like "d," still matches. Capital M is tested before
        // lowercasing, which would turn it into minutes.
        String u = unit.replace(",", "");
        if (u.equals("M")) {
            return value * 30L * 24 * 60 * 60 * 1000;
        }
        return switch (u.toLowerCase(Locale.ROOT)) {
            // Months here are 30 days, so a year is 360 days.
            case "y", "year", "years" -> value * 12L * 30 * 24 * 60 * 60 * 1000;
            case "mo", "month", "months" -> value * 30L * 24 * 60 * 60 * 1000;
            case "d", "day", "days" -> value * 24L * 60 * 60 * 1000;
            case "h", "hour", "hours" -> value * 60L * 60 * 1000;
            case "m", "minute", "minutes" -> value * 60L * 1000;
            case "s", "second", "seconds" -> value * 1000L;
            default -> 0L;
        };
    }

    /** Formats a countdown coarsely, showing at most the two largest units. */
    public static String format(long millis) {
        // Examples: 90,061,000 ms gives "1d 1h", 3,725,000 gives "1h 2m", 59,999 gives "59s", and
        // a negative value gives "0s". Smaller units are dropped, not rounded.
        long seconds = Math.max(0, millis / 1000);
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return seconds + "s";
    }

    private static void alert(Tracker tracker, boolean empty, long left) {
        MutableComponent heading = Component.literal(tracker.name + (empty ? " Ran Out!" : " Running Low!"))
                .withStyle(tracker.color, ChatFormatting.BOLD);
        MutableComponent detail = Component
                .literal(empty ? "Your " + tracker.name + " expired!" : "Ends in " + format(left))
                .withStyle(ChatFormatting.YELLOW);
        SkyMe.message(Component.empty().append(heading.copy()).append(Component.literal(" ")).append(detail));

        MutableComponent title = Component.literal(tracker.shortName + (empty ? " Ran Out!" : " Low!"))
                .withStyle(tracker.color, ChatFormatting.BOLD);
        MutableComponent subtitle = Component.literal(empty ? "Expired" : format(left) + " left")
                .withStyle(ChatFormatting.YELLOW);

        // The previous alert's titles are removed first, so a new alert replaces them rather than
        // stacking.
        shown.forEach(TitleContainer::removeTitle);
        shown = List.of(new Title(title), new Title(subtitle));
        shown.forEach(t -> TitleContainer.addTitle(t, TITLE_TICKS));

        Minecraft minecraft = Minecraft.getInstance();
        // Without a player only the sound is skipped. The chat message and titles have already
        // been sent.
        if (minecraft.player != null) {
            SkyMeSounds.play(tracker.sound,
                    () -> minecraft.player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f,
                            tracker.sound.samplePitch));
        }
    }

    /** Current buff alert config. */
    static BuffAlertsConfig config() {
        return SkyMeConfigManager.get().misc.buffAlerts;
    }

    // Milliseconds left on the God Potion/Booster Cookie, or INACTIVE/UNKNOWN if it isn't running — fed to the
    // buffs HUD summary.
    public static long godPotionLeft(long now) {
        return GOD_POTION.left(now);
    }

    public static long cookieLeft(long now) {
        return BOOSTER_COOKIE.left(now);
    }

    // The configured warn thresholds, in minutes.
    public static int godPotionWarnMinutes() {
        return config().godPotionWarnMinutes;
    }

    public static int cookieWarnMinutes() {
        return config().cookieWarnMinutes;
    }

    // Milliseconds left on the running God Potion/Booster Cookie, or -1 if it isn't running.
    public static long godPotionRemaining() {
        return GOD_POTION.remaining(System.currentTimeMillis());
    }

    public static long cookieRemaining() {
        return BOOSTER_COOKIE.remaining(System.currentTimeMillis());
    }

    // Test hook.
    public static void updateForTesting(List<String> lines, long now) {
        update(lines, now);
    }

    public static List<List<String>> alertsForTesting() {
        // Copies, so the returned lists don't change as more alerts fire.
        return List.of(List.copyOf(GOD_POTION.alerts), List.copyOf(BOOSTER_COOKIE.alerts));
    }

    public static void resetForTesting() {
        // Also clears the alert history, which reset() keeps. lastPrecision, the tick counter,
        // lastProfileId and shown are left unchanged.
        for (Tracker tracker : List.of(GOD_POTION, BOOSTER_COOKIE)) {
            tracker.reset();
            tracker.alerts.clear();
        }
    }

    public static List<Title> shownForTesting() {
        return shown;
    }
}
